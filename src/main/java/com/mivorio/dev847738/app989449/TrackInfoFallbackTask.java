/*
 * Fallback for when a track's metadata cannot be read: it clears the pending lookup on the
 * activity, fills the track info from the item's own title and description, blanks the other
 * fields, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev847738.app989449;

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
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
