/*
 * Fills Radio259112's track-info fields from fetched metadata and opens dialog 2. The title and
 * description always come from the AudioItem, and the artist, album and year come from the
 * metadata. The pending dialog 3, task and selection are cleared first.
 */
package com.mivorio.dev847738.app989449;

final class Radio259112MetadataListener implements MediaMetadataListener {
    private final Radio259112 radio;
    private final AudioItem item;

    Radio259112MetadataListener(final Radio259112 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.radio.removeDialog(3);

        this.radio.infoTask = null;
        this.radio.selectedItem = null;

        // Track info shown by the dialog
        this.radio.trackInfoTitle = this.item.title;

        // With null metadata the three fields become empty strings, and the dialog still opens.
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        this.radio.trackInfoScrollY = 0;

        this.radio.showingTrackInfo = true;
        // Runs after showingTrackInfo is set to true, so the controls see the dialog as showing.
        this.radio.updateControls();
        this.radio.showDialog(2);

        Analytics.trackEvent("Radio",
                "Show Track Info",
                "MediaMetadata");
    }
}
