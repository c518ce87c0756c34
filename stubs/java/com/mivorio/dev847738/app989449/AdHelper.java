package com.mivorio.dev847738.app989449;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ad is ever shown. A banner request leaves its container empty,
 * and an interstitial runs the action that follows it at once.
 */
public final class AdHelper {
    private static final String TAG = "AdHelper";

    private AdHelper() {
    }

    /** Asks for a banner ad in the container; the stand-in shows none. */
    public static void loadBanner(Activity activity, LinearLayout container) {
        Log.i(TAG, "no banner ad for " + activity.getClass().getSimpleName());
    }

    /** Asks again for the ads of a screen that comes back; the stand-in has none to show. */
    public static void refresh() {
        Log.i(TAG, "no ads to refresh");
    }

    /** Shows an interstitial ad, then runs the action; the stand-in has no ad and runs it at once. */
    public static void runWithInterstitial(Activity activity, Runnable action) {
        Log.i(TAG, "no interstitial ad for " + activity.getClass().getSimpleName());
        action.run();
    }
}
