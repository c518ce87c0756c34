package com.mivorio.dev847738.app989449;

/**
 * Fills the Podcast_1611071986_037a3ff439 owner's track-info fields from the AudioItem alone and
 * clears the pending task, then removes dialog 3, shows dialog 2 and records an analytics event.
 */
final class Podcast_1611071986_037a3ff439FallbackRunnable implements Runnable {

    final Podcast_1611071986_037a3ff439 owner;
    final AudioItem item;

    Podcast_1611071986_037a3ff439FallbackRunnable(Podcast_1611071986_037a3ff439 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // No metadata is read here, so artist, album, year and shoutcast are set to empty strings
        // rather than left as before.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // The event label marks this as the error path, unlike the MediaMetadata label.
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
