/*
 * Removes dialog 3 from the podcast and shows a long toast with the unable_to_get_track_info
 * string, using the podcast as the Context.
 */
package com.mivorio.dev847738.app989449;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    UnableToGetTrackInfoTask(Podcast_1611071245_40396a0322 podcast) {this.podcast = podcast;}
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    final Podcast_1611071245_40396a0322 podcast;
}
