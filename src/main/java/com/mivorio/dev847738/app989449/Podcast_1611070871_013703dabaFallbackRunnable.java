/*
 * A Runnable that builds the track-info dialog from the item's title and description alone, blanks
 * artist, album, year and shoutcast, clears the activity's pending load, and logs the fallback
 * analytics event.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611070871_013703dabaFallbackRunnable implements Runnable {
  final Podcast_1611070871_013703daba activity;
  
  final AudioItem item;
  
  Podcast_1611070871_013703dabaFallbackRunnable(Podcast_1611070871_013703daba activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.loadTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // These fields are blanked so values left from an earlier track do not appear in the dialog.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
