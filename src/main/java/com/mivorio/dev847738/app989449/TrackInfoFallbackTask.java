package com.mivorio.dev847738.app989449;

/**
 * Shows track info with only title and path when metadata could not be read; the analytics label
 * records this case.
 */
final class TrackInfoFallbackTask implements Runnable {

	final Podcast_1611071082_2b9d2e6ed9 activity;
	final AudioItem item;
	
	TrackInfoFallbackTask(Podcast_1611071082_2b9d2e6ed9 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void  run() {
		// Same steps as TrackMetadataListener, except all metadata fields are empty.
		activity.removeDialog(3);
		Podcast_1611071082_2b9d2e6ed9.resetTrackInfo(activity);
		Podcast_1611071082_2b9d2e6ed9.prepareTrackInfoDialog(activity);
		activity.trackTitle = item.title;
		activity.artist = "";
		activity.album = "";
		activity.year = "";
		activity.notes = "";
        activity.path = item.path;
		Podcast_1611071082_2b9d2e6ed9.applyTrackInfo(activity);
		activity.trackInfoVisible = true;
		activity.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
