/*
 * Removes dialog 3 and shows the unable_to_get_track_info message in a long toast on the owning
 * activity.
 */
package com.mivorio.dev847738.app989449;

import android.widget.Toast;

final class Podcast_1611070417_01f515ed5bToastRunnable implements Runnable
{
	final Podcast_1611070417_01f515ed5b owner;
	
	Podcast_1611070417_01f515ed5bToastRunnable(Podcast_1611070417_01f515ed5b paramPodcast_1611070417_01f515ed5b)
	{
		this.owner = paramPodcast_1611070417_01f515ed5b;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
