/*
 * Fills the activity's track-info fields from an item's metadata, clears the load task and pending
 * item, removes dialog 3 and shows dialog 2; title and description come from the item in every
 * case.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611070417_01f515ed5bMetadataListener implements MediaMetadataListener
{
	final Podcast_1611070417_01f515ed5b owner;
	final AudioItem item;
	
	Podcast_1611070417_01f515ed5bMetadataListener(Podcast_1611070417_01f515ed5b paramPodcast_1611070417_01f515ed5b, AudioItem paramAudioItem)
	{
		this.owner = paramPodcast_1611070417_01f515ed5b;
		this.item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		
		owner.loadTask = null;
		owner.pendingInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings, so nothing from an earlier
		// item remains.
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
