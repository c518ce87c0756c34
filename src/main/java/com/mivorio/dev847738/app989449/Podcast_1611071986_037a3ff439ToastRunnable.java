/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast on the owning
 * activity.
 */
package com.mivorio.dev847738.app989449;

import android.widget.Toast;

final class Podcast_1611071986_037a3ff439ToastRunnable implements Runnable {

    final Podcast_1611071986_037a3ff439 owner;

    Podcast_1611071986_037a3ff439ToastRunnable(Podcast_1611071986_037a3ff439 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
