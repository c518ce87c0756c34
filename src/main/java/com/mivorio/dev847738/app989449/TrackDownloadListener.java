package com.mivorio.dev847738.app989449;

/**
 * Passes track info on to the activity and, for some error codes, records the stream as bad.
 */
final class TrackDownloadListener implements HttpMetadataTask.MediaListener {

	final Podcast_1611071082_2b9d2e6ed9 activity;
	final AudioItem item;
	
	TrackDownloadListener(Podcast_1611071082_2b9d2e6ed9 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String error, int errorCode) {
		// Only these error codes keep the message
		switch (errorCode) {
		// Any other code leaves the activity's lastBadPage unchanged.
		case -3:
		case -1:
			activity.lastBadPage = error;
			break;
		}
	}
}
