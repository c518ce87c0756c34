/*
 * Listener for HttpMetadataTask results. Successful track info goes to the owner's showTrackInfo
 * with the same item. Errors only record the failing URL, and only for codes -3 and -1.
 */
package com.mivorio.dev847738.app989449;

final class TrackInfoMediaListener implements HttpMetadataTask.MediaListener {
    final Podcast_1611070291_4c2e44c6d4 owner;
    final AudioItem item;

    TrackInfoMediaListener(Podcast_1611070291_4c2e44c6d4 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int e) {
        if (e == -3 || e == -1) {
            // Keep track of the URL that failed
            owner.lastBadHtmlUrl = url;
        }
    }
}
