/*
 * Handles the metadata result for one AudioItem. It closes dialog 3, clears the owner's pending
 * lookup, fills the owner's trackInfo fields, shows dialog 2 and logs an analytics event. Null
 * metadata gives an empty artist, album and year.
 */
package com.mivorio.dev847738.app989449;

final class MediaMetadataCallback implements MediaMetadataListener
{
	final Podcast_1611071720_d6e99d30d5 owner;
	final AudioItem item;
	
	MediaMetadataCallback(Podcast_1611071720_d6e99d30d5 self, AudioItem item)
	{
		owner = self;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		// Show the track information dialog
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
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
		// Shoutcast text is always cleared here, so none from an earlier lookup stays in the
		// dialog.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent(
				"Podcast",
				"Show Track Info",
				"MediaMetadata");
	}

}
