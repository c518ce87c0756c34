package com.mivorio.dev847738.app989449;

final class Podcast_1611071571_4c754ad801$16 implements MediaMetadataListener {
    final Podcast_1611071571_4c754ad801 owner;
    final AudioItem item;

    Podcast_1611071571_4c754ad801$16(Podcast_1611071571_4c754ad801 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        Podcast_1611071571_4c754ad801.resetTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and genre become empty strings rather than null.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoGenre = metadata.genre;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        Podcast_1611071571_4c754ad801.updateTrackInfo(this.owner);
        // Set only after every field is filled and just before the dialog is shown.
        this.owner.trackInfoReady = true;
        Podcast_1611071571_4c754ad801.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
