package com.mivorio.dev847738.app989449;

/** Receives the tags AssetMetadataTask or StreamMetadataTask read; null when none could be. */
public interface MediaMetadataListener {
    void onMetadata(TrackMetadata metadata);
}
