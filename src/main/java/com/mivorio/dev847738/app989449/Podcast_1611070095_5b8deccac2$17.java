package com.mivorio.dev847738.app989449;

final class Podcast_1611070095_5b8deccac2$17 implements Runnable {
	final Podcast_1611070095_5b8deccac2 this$0;
	final AudioItem val$item;
	
	Podcast_1611070095_5b8deccac2$17(Podcast_1611070095_5b8deccac2 audioActivity, AudioItem audioItem) {
		super();
		this.this$0 = audioActivity;
		this.val$item = audioItem;
	}

	@Override
	public void run() {
		this$0.removeDialog(3);
		this$0.currentLoader = null;
		this$0.pendingTrack = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
