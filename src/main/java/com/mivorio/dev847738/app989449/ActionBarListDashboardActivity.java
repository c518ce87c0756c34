/*
 * Abstract list dashboard base whose subclasses must handle item clicks.
 */
package com.mivorio.dev847738.app989449;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
        implements AdapterView.OnItemClickListener
{
}
