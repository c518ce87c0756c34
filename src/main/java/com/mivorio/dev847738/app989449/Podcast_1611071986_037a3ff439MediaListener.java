package com.mivorio.dev847738.app989449;

/**
| * Live-stream info callback tied to one activity and one item; the result goes back to the
 * activity together with that item.
 */
final class Podcast_1611071986_037a3ff439MediaListener
        implements HttpMetadataTask.MediaListener {

    final Podcast_1611071986_037a3ff439 owner;
    final AudioItem item;

    Podcast_1611071986_037a3ff439MediaListener(Podcast_1611071986_037a3ff439 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String message, int statusCode) {
        // only status codes -3 and -1 keep the message
        if (statusCode == -3 || statusCode == -1) {
            // Other codes leave lastBadHtml as it was.
            this.owner.lastBadHtml = message;
        }
    }
}
