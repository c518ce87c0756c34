/*
 * Runnable that shows track info built only from the audio item's own title and description, with
 * the artist, album, year and shoutcast fields blanked. It first closes the loading dialog and
 * clears the owner's current task and pending item.
 */
package com.mivorio.dev847738.app989449;

final class TrackInfoFallbackRunnable implements Runnable {
    final Podcast_1611070291_4c2e44c6d4 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Podcast_1611070291_4c2e44c6d4 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Remove loading dialog
        owner.removeDialog(3); // loading

        // Show track info
        owner.currentTask = null;

        owner.pendingItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);

        // The event label records that this fallback path was taken.
        Analytics.trackEvent("Podcast", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
