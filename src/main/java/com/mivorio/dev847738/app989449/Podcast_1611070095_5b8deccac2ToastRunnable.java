/*
 * Failure path for a track-info lookup: it closes dialog 3 and shows a long toast instead of
 * opening a track-info dialog.
 */
package com.mivorio.dev847738.app989449;

import android.widget.Toast;

final class Podcast_1611070095_5b8deccac2ToastRunnable implements Runnable {
	final Podcast_1611070095_5b8deccac2 owner;

	Podcast_1611070095_5b8deccac2ToastRunnable(Podcast_1611070095_5b8deccac2 audioActivity) {
		super();
		this.owner = audioActivity;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
