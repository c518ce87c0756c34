package com.mivorio.dev847738.app989449;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a podcast's Episode screen from its list, as the action that follows an interstitial ad
 * (AdHelper.runWithInterstitial).
 */
public class EpisodeLaunchAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public EpisodeLaunchAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
