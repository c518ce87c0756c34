/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and
 * shoutcast left empty, clears the load task and pending item, removes dialog 3 and shows dialog
 * 2.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611070417_01f515ed5bFallbackRunnable implements Runnable
{
	final Podcast_1611070417_01f515ed5b owner;
	final AudioItem item;
	
	Podcast_1611070417_01f515ed5bFallbackRunnable(Podcast_1611070417_01f515ed5b paramPodcast_1611070417_01f515ed5b, AudioItem paramAudioItem)
	{
		this.owner = paramPodcast_1611070417_01f515ed5b;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);

		owner.loadTask = null;
		owner.pendingInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// The analytics label marks this path apart from the metadata listener's.
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
