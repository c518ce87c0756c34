/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev847738.app989449;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable
{
	final Podcast_1611071720_d6e99d30d5 owner;
	
	TrackInfoToastRunnable(Podcast_1611071720_d6e99d30d5 self)
	{
		owner = self;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
