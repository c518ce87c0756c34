/*
 * Removes dialog 3 from the activity and shows a toast saying that the track info could not be
 * loaded.
 */
package com.mivorio.dev847738.app989449;

import android.widget.Toast;

final class Podcast_1611070871_013703dabaToastRunnable implements Runnable {
  final Podcast_1611070871_013703daba activity;
  
  Podcast_1611070871_013703dabaToastRunnable(Podcast_1611070871_013703daba activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
