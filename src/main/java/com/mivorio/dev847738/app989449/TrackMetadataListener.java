package com.mivorio.dev847738.app989449;

/**
 * Fills the activity's track fields from the metadata and shows dialog 2 in place of dialog 3.
 */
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
		// Reset first so no field from the previous track survives.
		Podcast_1611071082_2b9d2e6ed9.resetTrackInfo(activity);
		activity.trackTitle = item.title;
		// Null metadata yields empty strings rather than null fields.
		if (metadata != null) {
			activity.artist = metadata.artist;
			activity.album = metadata.album;
			activity.year = metadata.year;
		}
		else
		{
			activity.artist = "";
			activity.album = "";
			activity.year = "";
		}
		activity.notes = "";
		activity.path = item.path;
		Podcast_1611071082_2b9d2e6ed9.applyTrackInfo(activity);
		activity.trackInfoVisible = true;
		Podcast_1611071082_2b9d2e6ed9.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
