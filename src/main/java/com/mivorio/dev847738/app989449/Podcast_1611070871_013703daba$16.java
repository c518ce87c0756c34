package com.mivorio.dev847738.app989449;

final class Podcast_1611070871_013703daba$16 implements MediaMetadataListener {
  final Podcast_1611070871_013703daba activity;
  
  final AudioItem item;
  
  Podcast_1611070871_013703daba$16(Podcast_1611070871_013703daba activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata) {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    this.activity.removeDialog(3);
    Podcast_1611070871_013703daba.access$3800(this.activity);
    // The title always comes from the item, never from the metadata.
    this.activity.trackTitle = this.item.title;
    // Null metadata blanks these fields so values from a track shown earlier are not kept.
    if (paramTrackMetadata != null) {
      this.activity.trackArtist = paramTrackMetadata.artist;
      this.activity.trackAlbum = paramTrackMetadata.album;
      this.activity.trackGenre = paramTrackMetadata.genre;
    } else {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    } 
    this.activity.trackComment = "";
    this.activity.trackPath = this.item.path;
    Podcast_1611070871_013703daba.access$3600(this.activity);
    this.activity.trackInfoLoaded = true;
    Podcast_1611070871_013703daba.access$4000(this.activity);
    this.activity.showDialog(2);
    Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
  }
}
