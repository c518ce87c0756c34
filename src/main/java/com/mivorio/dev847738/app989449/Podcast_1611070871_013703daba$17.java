package com.mivorio.dev847738.app989449;

final class Podcast_1611070871_013703daba$17 implements Runnable {
  final Podcast_1611070871_013703daba activity;
  
  final AudioItem item;
  
  Podcast_1611070871_013703daba$17(Podcast_1611070871_013703daba activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Podcast_1611070871_013703daba.access$3800(this.activity);
    Podcast_1611070871_013703daba.access$4000(this.activity);
    // Metadata could not be read. Only the item's title and path are used. The rest is blanked so
    // nothing from an earlier track remains.
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackGenre = "";
    this.activity.trackComment = "";
    this.activity.trackPath = this.item.path;
    Podcast_1611070871_013703daba.access$3600(this.activity);
    this.activity.trackInfoLoaded = true;
    this.activity.showDialog(2);
    // This label tells this path apart from the MediaMetadata one.
    Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
