/*
 * Receives the result of one item's metadata lookup and shows it on the activity. Title and
 * description come from the item; artist, album and year come from the metadata, or are blank
 * strings when it is null. Then, with the scroll reset, dialog 2 is shown and an analytics event
 * is logged.
 */
package com.mivorio.dev847738.app989449;

final class TrackMetadataListener implements MediaMetadataListener {
	final Podcast_1611071082_2b9d2e6ed9 activity;
	final AudioItem item;

	TrackMetadataListener(Podcast_1611071082_2b9d2e6ed9 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(3);
		// The lookup is over: its task and item are cleared first.
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
