package com.mivorio.dev847738.app989449;

/**
 * Fills the activity's track info fields once metadata has loaded, then shows dialog 2.
 */
final class Podcast_1611071986_037a3ff439$16
        implements MediaMetadataListener {

    final Podcast_1611071986_037a3ff439 this$0;
    final AudioItem val$item;

    Podcast_1611071986_037a3ff439$16(Podcast_1611071986_037a3ff439 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;

        // Without metadata, artist, album and year are blank, not null.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog(2), so the dialog is built while the flag is true.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The label tells this path apart from the fallback that had no metadata.
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
