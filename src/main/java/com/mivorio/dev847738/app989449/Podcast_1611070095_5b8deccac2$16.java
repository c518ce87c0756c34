package com.mivorio.dev847738.app989449;

final class Podcast_1611070095_5b8deccac2$16 implements MediaMetadataListener {
	final Podcast_1611070095_5b8deccac2 this$0;
	final AudioItem val$item;

	Podcast_1611070095_5b8deccac2$16(Podcast_1611070095_5b8deccac2 audioActivity, AudioItem audioItem) {
		super();
		this.this$0 = audioActivity;
		this.val$item = audioItem;
	}

	/**
	 * Null metadata sets artist, album and year to empty strings, so values from an earlier track
	 * are not shown. Dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public void onMetadata(TrackMetadata metadata) {
		this$0.removeDialog(3);
		this$0.currentLoader = null;
		this$0.trackInfoTitle = val$item.title;
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrack = null;
		this$0.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}

}
