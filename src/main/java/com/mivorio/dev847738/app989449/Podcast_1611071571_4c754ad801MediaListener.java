/*
 * Routes an HTTP track-info lookup back to its owner for one bound AudioItem: onTrackInfo hands
 * that item and the result to showTrackInfo, while onError can only change lastBadHtml.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611071571_4c754ad801MediaListener implements HttpMetadataTask.MediaListener {
    final Podcast_1611071571_4c754ad801 owner;
    final AudioItem item;

    Podcast_1611071571_4c754ad801MediaListener(Podcast_1611071571_4c754ad801 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int extra) {
        // Only codes -3 and -1 store the message on the owner. Every other code is ignored.
        if (extra == -3 || extra == -1) {
            this.owner.lastBadHtml = message;
        }
    }
}
