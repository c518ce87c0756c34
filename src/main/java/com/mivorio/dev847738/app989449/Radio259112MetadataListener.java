package com.mivorio.dev847738.app989449;

/**
 * Fills the radio's track fields for one item from media metadata, then shows dialog 2.
 */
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

        this.radio.stopTrackInfoTask();

        // Track info shown by the dialog
        this.radio.trackTitle = this.item.title;

        // Null metadata clears these fields so values from an earlier track do not remain.
        if (metadata != null) {
            this.radio.trackArtist = metadata.artist;
            this.radio.trackAlbum = metadata.album;
            this.radio.trackGenre = metadata.genre;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackGenre = "";
        }
        this.radio.trackComment = "";
        this.radio.trackDescription = this.item.description;

        this.radio.updateArtwork();

        // Set before updateControls so the controls see the info as ready.
        this.radio.trackInfoReady = true;
        this.radio.updateControls();
        this.radio.showDialog(2);

        Analytics.logEvent("Radio",
                "Show Track Info",
                "MediaMetadata");
    }
}
