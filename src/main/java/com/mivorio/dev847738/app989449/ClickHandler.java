package com.mivorio.dev847738.app989449;

import android.view.View;

/** Receives the taps on the items of a bound list: the home's rows and its drawer's cards. */
public interface ClickHandler {
    void onClick(View view, ItemViewModel item);
}
