/*
 * Runnable that reports a failed track-info lookup on the owner by closing its loading dialog and
 * showing a long toast, using the owner as the toast's context.
 */
package com.mivorio.dev847738.app989449;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Podcast_1611070291_4c2e44c6d4 owner;

    TrackInfoFailureRunnable(Podcast_1611070291_4c2e44c6d4 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Remove loading dialog
        owner.removeDialog(3); // loading

        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
