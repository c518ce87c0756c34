package com.mivorio.dev847738.app989449;

final class Podcast_1611071245_40396a0322MetadataListener implements MediaMetadataListener {
    Podcast_1611071245_40396a0322MetadataListener(Podcast_1611071245_40396a0322 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        podcast.removeDialog(Podcast_1611071245_40396a0322.DIALOG_GET_TRACK_INFO);

        // The lookup is over: its task and item are cleared first.
        podcast.currentTask = null;
        podcast.pendingItem = null;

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

        // Once every field is set the dialog starts at the top; the controls are refreshed and
        // dialog 2 is shown.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // dialog 2 shows the track info
        podcast.showDialog(Podcast_1611071245_40396a0322.DIALOG_TRACK_INFO);

        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
    final Podcast_1611071245_40396a0322 podcast;
    final AudioItem item;
}
