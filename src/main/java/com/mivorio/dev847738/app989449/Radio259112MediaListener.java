/*
 * Adapts HttpMetadataTask results to Radio259112. Track info goes straight to showTrackInfoDialog
 * for the given item. Errors store the message text only for two specific codes.
 */
package com.mivorio.dev847738.app989449;

final class Radio259112MediaListener implements HttpMetadataTask.MediaListener {
    private final Radio259112 radio;
    private final AudioItem item;

    Radio259112MediaListener(final Radio259112 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.radio.showTrackInfoDialog(this.item, info);
    }

    @Override
    public final void onError(final String language, final int errno) {
        // Only error codes -3 and -1 keep their text
        if (errno == -3
                || errno == -1) {
            // For any other code the callback does nothing, so lastBad7Html keeps its earlier
            // value.
            this.radio.lastBad7Html = language;
        }
    }
}
