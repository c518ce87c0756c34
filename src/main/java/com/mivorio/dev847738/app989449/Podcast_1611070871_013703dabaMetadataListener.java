/*
 * Receives a track's metadata, copies artist, album and year into the activity's track-info fields
 * together with the item's own title and description, clears the pending load, resets the scroll
 * position, opens the track-info dialog and logs an analytics event.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611070871_013703dabaMetadataListener implements MediaMetadataListener {
  final Podcast_1611070871_013703daba activity;
  
  final AudioItem item;
  
  Podcast_1611070871_013703dabaMetadataListener(Podcast_1611070871_013703daba activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata) {
    this.activity.removeDialog(3);
    this.activity.loadTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // Null metadata gives empty strings, so a track with no tags does not show values left from an
    // earlier track.
    if (paramTrackMetadata != null) {
      this.activity.trackInfoArtist = paramTrackMetadata.artist;
      this.activity.trackInfoAlbum = paramTrackMetadata.album;
      this.activity.trackInfoYear = paramTrackMetadata.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    } 
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
  }
}
