/*
 * Listener that fills the owner's track-info fields from media metadata, then swaps the loading
 * dialog for the track-info dialog and logs an analytics event. Title and description always come
 * from the audio item; artist, album and year come from the metadata when it is present.
 */
package com.mivorio.dev847738.app989449;

final class TrackInfoMetadataListener implements MediaMetadataListener {
    final Podcast_1611070291_4c2e44c6d4 owner;
    final AudioItem item;

    TrackInfoMetadataListener(Podcast_1611070291_4c2e44c6d4 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Remove loading dialog
        owner.removeDialog(3); // loading

        // Show track info
        owner.currentTask = null;

        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with these three fields set to empty strings
        // rather than null.
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.pendingItem = null;
        owner.showDialog(2); // track info

        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
