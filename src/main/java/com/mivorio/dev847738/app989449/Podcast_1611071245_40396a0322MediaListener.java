/*
 * Passes results of an HttpMetadataTask to the podcast. Track info goes to loadTrackInfo with the
 * item this listener was made for, and an error stores its HTML only when the reason is -3 or -1.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611071245_40396a0322MediaListener implements HttpMetadataTask.MediaListener {
    Podcast_1611071245_40396a0322MediaListener(Podcast_1611071245_40396a0322 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo track) {
        podcast.loadTrackInfo(item, track);
    }
    @Override
    public final void onError(String badHtml, int reason) {
        // Any other reason leaves lastBadHtml unchanged.
        if ((reason == -3) || (reason == -1)) {
            podcast.lastBadHtml = badHtml;
        }
    }
    final Podcast_1611071245_40396a0322 podcast;
    final AudioItem item;
}
