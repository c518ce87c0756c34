/*
 * Once an item's metadata arrives, fills the activity's track-info fields from it and the item,
 * clears the current loader and pending track, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611070095_5b8deccac2MetadataListener implements MediaMetadataListener {
	final Podcast_1611070095_5b8deccac2 owner;
	final AudioItem item;

	Podcast_1611070095_5b8deccac2MetadataListener(Podcast_1611070095_5b8deccac2 audioActivity, AudioItem audioItem) {
		super();
		this.owner = audioActivity;
		this.item = audioItem;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.currentLoader = null;
		owner.trackInfoTitle = item.title;
		// With no metadata, artist, album and year become empty strings, so values from an earlier
		// item are not kept.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
		// Logged with the MediaMetadata label, apart from other track-info paths.
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}

}
