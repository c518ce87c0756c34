package com.mivorio.dev847738.app989449;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast in place of the track info.
 */
final class Podcast_1611071986_037a3ff439$18 implements Runnable {

    final Podcast_1611071986_037a3ff439 this$0;

    Podcast_1611071986_037a3ff439$18(Podcast_1611071986_037a3ff439 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
