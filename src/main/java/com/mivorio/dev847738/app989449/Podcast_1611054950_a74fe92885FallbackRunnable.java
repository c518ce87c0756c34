/*
 * Dismisses the owner's dialog 3 and shows dialog 2 with the item's title and description in its
 * place. Before that, it clears the owner's current task and pending item and shows the pause
 * button. The other track fields are blanked, the scroll position is reset, and an analytics event
 * is logged.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611054950_a74fe92885FallbackRunnable
	implements Runnable
{
	final Podcast_1611054950_a74fe92885 owner;
	final AudioItem item;

	Podcast_1611054950_a74fe92885FallbackRunnable(final Podcast_1611054950_a74fe92885 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
			
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.replacePlayButtonWithPauseButton();
		
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
