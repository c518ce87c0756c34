/*
 * A Runnable that ends a track-info lookup with partial data. It drops dialog 3, clears the
 * pending task and selection, fills the track-info fields from the AudioItem alone, shows dialog 2
 * and logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev847738.app989449;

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

        this.radio.infoTask = null;
        this.radio.selectedItem = null;
        // Controls are refreshed before showingTrackInfo is set, so they still see the previous
        // value.
        this.radio.updateControls();

        // Only the item's own title and description are known
        this.radio.trackInfoTitle = this.item.title;
        // The other fields are blanked so that nothing from an earlier track shows in the dialog.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        this.radio.trackInfoScrollY = 0;

        this.radio.showingTrackInfo = true;

        // Show partial track info
        this.radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }

}
