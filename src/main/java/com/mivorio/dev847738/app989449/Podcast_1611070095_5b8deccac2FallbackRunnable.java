/*
 * Fallback for one AudioItem whose metadata could not be read: it closes dialog 3, clears the
 * owner's loader and pending track, shows dialog 2 with only the item's title and description, and
 * logs its own analytics label.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611070095_5b8deccac2FallbackRunnable implements Runnable {
	final Podcast_1611070095_5b8deccac2 owner;
	final AudioItem item;
	
	Podcast_1611070095_5b8deccac2FallbackRunnable(Podcast_1611070095_5b8deccac2 audioActivity, AudioItem audioItem) {
		super();
		this.owner = audioActivity;
		this.item = audioItem;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.currentLoader = null;
		owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
