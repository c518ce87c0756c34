package com.mivorio.dev847738.app989449;

/**
 * Bound to one AudioItem. HTTP track info is shown for that item.
 */
final class Podcast_1611070095_5b8deccac2$15 implements HttpMetadataTask.MediaListener {
	final Podcast_1611070095_5b8deccac2 this$0;
	final AudioItem val$item;
	
	Podcast_1611070095_5b8deccac2$15(Podcast_1611070095_5b8deccac2 audioActivity, AudioItem audioItem) {
		super();
		this.this$0 = audioActivity;
		this.val$item = audioItem;
	}

	@Override
	public void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL in lastBadHtml. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this$0.lastBadHtml = url;
		}
	}

	@Override
	public void onTrackInfo(TrackInfo track) {
		this$0.showTrackInfo(val$item, track);
	}
}
