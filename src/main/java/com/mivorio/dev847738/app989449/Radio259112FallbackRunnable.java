package com.mivorio.dev847738.app989449;

/**
 * Used when no metadata can be read; dialog 2 then shows only the item's title and description.
 */
final class Radio259112FallbackRunnable implements Runnable {
    private final Radio259112 radio;
    private final AudioItem item;

    Radio259112FallbackRunnable(final Radio259112 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);

        this.radio.stopTrackInfoTask();
        this.radio.updateControls();

        // Only the item's own title and description are known
        this.radio.trackTitle = this.item.title;
        // Cleared so fields from an earlier track are not shown.
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackGenre = "";
        this.radio.trackComment = "";
        this.radio.trackDescription = this.item.description;

        this.radio.updateArtwork();

        this.radio.trackInfoReady = true;

        // Show partial track info
        this.radio.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }

}
