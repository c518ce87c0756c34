/*
 * Handles a finished media-metadata read for one AudioItem: it closes dialog 3, clears the owner's
 * currentTask and pendingItem, fills the owner's track fields from the item and the metadata, then
 * swaps the play button for pause and shows dialog 2.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611054950_a74fe92885MetadataListener
	implements MediaMetadataListener
{
	final Podcast_1611054950_a74fe92885 owner;
	final AudioItem item;
	
	Podcast_1611054950_a74fe92885MetadataListener(final Podcast_1611054950_a74fe92885 owner,
									 final AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Dialog 3 is removed before dialog 2 is shown below.
		owner.removeDialog(3);
		
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;

		// Null metadata blanks artist, album and year, so no earlier track's values remain.
		if (metadata != null)
		{
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.replacePlayButtonWithPauseButton();
		owner.showDialog(2);
		// This label separates this path from the other track-info paths in analytics.
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
