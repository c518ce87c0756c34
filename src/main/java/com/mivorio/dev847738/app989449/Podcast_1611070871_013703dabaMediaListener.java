/*
 * Routes an HTTP track-info lookup back to its activity for one bound AudioItem: onTrackInfo
 * passes that item with the result to showTrackInfo, and onError can only set lastBadHtml.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611070871_013703dabaMediaListener implements HttpMetadataTask.MediaListener {
  final Podcast_1611070871_013703daba activity;
  
  final AudioItem item;
  
  Podcast_1611070871_013703dabaMediaListener(Podcast_1611070871_013703daba activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 keep the message. Any other code leaves lastBadHtml unchanged.
    if (paramInt == -3 || paramInt == -1)
      this.activity.lastBadHtml = paramString; 
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.activity.showTrackInfo(this.item, paramTrackInfo);
  }
}
