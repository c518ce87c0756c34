package com.mivorio.dev847738.app989449;

import android.widget.AdapterView;

/**
 * Marker base class: list screens get MivorioActivity behaviour and must implement onItemClick.
 */
public abstract class ActionBarListActivity extends MivorioActivity
        implements AdapterView.OnItemClickListener
{
}
