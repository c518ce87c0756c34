package com.mivorio.dev847738.app989449;

import android.widget.Toast;

final class Podcast_1611070095_5b8deccac2$18 implements Runnable {
	final Podcast_1611070095_5b8deccac2 this$0;

	Podcast_1611070095_5b8deccac2$18(Podcast_1611070095_5b8deccac2 audioActivity) {
		super();
		this.this$0 = audioActivity;
	}

	@Override
	public void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
