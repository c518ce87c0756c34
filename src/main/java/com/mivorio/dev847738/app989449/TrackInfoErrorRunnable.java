/*
 * Shows track info for an AudioItem from the item alone. Title and description come from the item;
 * artist, album, year and shoutcast text are set empty. An analytics event labels the case as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev847738.app989449;

final class TrackInfoErrorRunnable implements Runnable
{
	final Podcast_1611071720_d6e99d30d5 owner;
	final AudioItem item;
	
	TrackInfoErrorRunnable(Podcast_1611071720_d6e99d30d5 self, AudioItem item)
	{
		owner = self;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Show the track information dialog
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent(
				"Podcast",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
