/*
 * Dismisses the owner's dialog 3 and shows a long toast saying track info could not be obtained,
 * using the owner as the toast's context.
 */
package com.mivorio.dev847738.app989449;

import android.widget.Toast;

final class Podcast_1611054950_a74fe92885ToastRunnable
	implements Runnable
{
	final Podcast_1611054950_a74fe92885 owner;
	
	Podcast_1611054950_a74fe92885ToastRunnable(final Podcast_1611054950_a74fe92885 owner)
		{ this.owner = owner; }

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
