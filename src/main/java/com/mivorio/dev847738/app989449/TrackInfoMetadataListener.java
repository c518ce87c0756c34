package com.mivorio.dev847738.app989449;

final class TrackInfoMetadataListener implements MediaMetadataListener {
    final Podcast_1611070291_4c2e44c6d4 owner;
    final AudioItem item;

    TrackInfoMetadataListener(Podcast_1611070291_4c2e44c6d4 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void on(TrackMetadata trackMetadata) {
        // Remove loading dialog
        owner.removeDialog(3); // loading

        // Show track info
        Podcast_1611070291_4c2e44c6d4.access$3800(owner);

        owner.trackInfoTitle = item.title;
        // Without metadata, the fields become empty strings rather than keeping values from a
        // previous track.
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // There is no shoutcast field in the metadata, so it is always blank here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast_1611070291_4c2e44c6d4.access$3600(owner);

        owner.showingTrackInfo = true;

        Podcast_1611070291_4c2e44c6d4.access$4000(owner);
        owner.showDialog(2); // track info

        // The label "MediaMetadata" separates this path from the fallback path in analytics.
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
