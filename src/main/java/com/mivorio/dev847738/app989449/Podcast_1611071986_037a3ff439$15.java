package com.mivorio.dev847738.app989449;

/**
 * Download callback tied to one activity and one item; the finished result goes back to the
 * activity together with that item.
 */
final class Podcast_1611071986_037a3ff439$15
        implements DownloadManager.DownloadListener {

    final Podcast_1611071986_037a3ff439 this$0;
    final AudioItem val$item;

    Podcast_1611071986_037a3ff439$15(Podcast_1611071986_037a3ff439 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onFinished(DownloadResult result) {
        Podcast_1611071986_037a3ff439.access$2300(this.this$0, this.val$item, result);
    }

    @Override
    public final void onStatus(String message, int statusCode) {
        // only status codes -3 and -1 keep the message
        if (statusCode == -3 || statusCode == -1) {
            // Other codes leave lastBadHtml as it was.
            this.this$0.lastBadHtml = message;
        }
    }
}
