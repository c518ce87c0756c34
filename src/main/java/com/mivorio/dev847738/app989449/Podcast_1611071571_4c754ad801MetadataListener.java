/*
 * Receives the metadata for one AudioItem and copies it into the track-info fields of the
 * Podcast_1611071571_4c754ad801 owner, taking title and description from the item itself, then
 * removes dialog 3, shows dialog 2 and records an analytics event.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611071571_4c754ad801MetadataListener implements MediaMetadataListener {
    final Podcast_1611071571_4c754ad801 owner;
    final AudioItem item;

    Podcast_1611071571_4c754ad801MetadataListener(Podcast_1611071571_4c754ad801 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        // Clearing the task and pending item marks the lookup finished; the shoutcast text and
        // scroll position are reset so nothing from an earlier track remains.
        this.owner.infoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings rather than null.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
