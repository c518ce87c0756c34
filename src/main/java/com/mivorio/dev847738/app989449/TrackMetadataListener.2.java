package com.mivorio.dev847738.app989449;

final class TrackMetadataListener implements MediaMetadataListener {
    TrackMetadataListener(Podcast_1611071245_40396a0322 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        podcast.removeDialog(3);

        // Reset first so that nothing from a previously shown track remains.
        podcast.resetTrackInfo();

        podcast.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are blanked rather than left holding earlier
        // values.
        if (metadata != null) {
            podcast.trackInfoArtist = metadata.artist;
            podcast.trackInfoAlbum = metadata.album;
            podcast.trackInfoYear = metadata.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        // Populate only after every field is set, then refresh and show dialog 2.
        podcast.populateTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.refreshTrackInfoView();
        // dialog 2 shows the track info
        podcast.showDialog(2);

        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
    final Podcast_1611071245_40396a0322 podcast;
    final AudioItem item;
}
