package com.mivorio.dev847738.app989449;

/**
 * Fallback that shows track info with only the item's title and description when metadata could
 * not be read.
 */
final class Podcast_1611071986_037a3ff439$17 implements Runnable {

    final Podcast_1611071986_037a3ff439 this$0;
    final AudioItem val$item;

    Podcast_1611071986_037a3ff439$17(Podcast_1611071986_037a3ff439 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // Same event as the metadata path, but with a different label, so the two can be told
        // apart.
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
