/*
 * Fills the podcast's track-info fields from the AudioItem alone. It removes the
 * DIALOG_GET_TRACK_INFO dialog, clears the pending task and item, and blanks the artist, album,
 * year and shoutcast fields. Then it shows DIALOG_TRACK_INFO scrolled to the top and logs an
 * analytics event.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611071245_40396a0322FallbackRunnable implements Runnable {
    Podcast_1611071245_40396a0322FallbackRunnable(Podcast_1611071245_40396a0322 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    @Override
    public final void run() {
        podcast.removeDialog(Podcast_1611071245_40396a0322.DIALOG_GET_TRACK_INFO);
        podcast.currentTask = null;
        podcast.pendingItem = null;

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // dialog 2 shows the track info
        podcast.showDialog(Podcast_1611071245_40396a0322.DIALOG_TRACK_INFO);

        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
    final Podcast_1611071245_40396a0322 podcast;
    final AudioItem item;
}
