/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and
 * shoutcast empty, clears the info task and item, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611071571_4c754ad801FallbackRunnable implements Runnable {
    final Podcast_1611071571_4c754ad801 owner;
    final AudioItem item;

    Podcast_1611071571_4c754ad801FallbackRunnable(Podcast_1611071571_4c754ad801 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // Dialog 3 is removed before dialog 2 is shown, and the fields are set before showDialog.
        this.owner.showDialog(2);
        // The label separates this path from the metadata path in analytics.
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
