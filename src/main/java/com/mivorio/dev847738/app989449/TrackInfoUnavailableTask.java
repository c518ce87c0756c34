/*
 * Removes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev847738.app989449;

import android.widget.Toast;

final class TrackInfoUnavailableTask implements Runnable {

	final Podcast_1611071082_2b9d2e6ed9 activity;
	
	TrackInfoUnavailableTask(Podcast_1611071082_2b9d2e6ed9 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
