/*
 * Fills the activity's track-info fields from an item's metadata once it arrives, clears the
 * track-info task and item, removes dialog 3 and shows dialog 2 with the results.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611071986_037a3ff439MetadataListener
        implements MediaMetadataListener {

    final Podcast_1611071986_037a3ff439 owner;
    final AudioItem item;

    Podcast_1611071986_037a3ff439MetadataListener(Podcast_1611071986_037a3ff439 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;

        // Null metadata gives empty artist, album and year rather than values from an earlier
        // item; title and description always come from the item.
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
        // Logged with the MediaMetadata label, apart from the error path.
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
