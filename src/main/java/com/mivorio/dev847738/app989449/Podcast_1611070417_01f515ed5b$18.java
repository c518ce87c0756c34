package com.mivorio.dev847738.app989449;

import android.widget.Toast;

final class Podcast_1611070417_01f515ed5b$18 implements Runnable
{
	final Podcast_1611070417_01f515ed5b this$0;
	
	Podcast_1611070417_01f515ed5b$18(Podcast_1611070417_01f515ed5b paramPodcast_1611070417_01f515ed5b)
	{
		this.this$0 = paramPodcast_1611070417_01f515ed5b;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Tells the user that no track info could be shown after dialog 3 is removed.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
