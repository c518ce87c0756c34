package com.mivorio.dev847738.app989449;

import android.util.Log;

/**
 * Stand-in for the analytics service: each event is written to the log and sent nowhere.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
