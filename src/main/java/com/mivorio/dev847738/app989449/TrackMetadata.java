package com.mivorio.dev847738.app989449;

/** The tags of an audio file, as AssetMetadataTask and StreamMetadataTask read them. */
public class TrackMetadata {
    public String artist;
    public String album;
    public String genre;
    public String year;
}
