/*
 * Passes HTTP metadata results for one audio item to its activity: track info goes to
 * showTrackInfo with that item.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611070095_5b8deccac2MediaListener implements HttpMetadataTask.MediaListener {
	final Podcast_1611070095_5b8deccac2 owner;
	final AudioItem item;
	
	Podcast_1611070095_5b8deccac2MediaListener(Podcast_1611070095_5b8deccac2 audioActivity, AudioItem audioItem) {
		super();
		this.owner = audioActivity;
		this.item = audioItem;
	}

	@Override
	public void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL in lastBadHtml; others are ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = url;
		}
	}

	@Override
	public void onTrackInfo(TrackInfo track) {
		owner.showTrackInfo(item, track);
	}
}
