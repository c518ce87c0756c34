/*
 * Reads the artist, album, genre and year tags with a MediaMetadataRetriever in the background and
 * hands the result to the listener through deliver. When the source cannot be read, the listener
 * gets null instead.
 */
package com.mivorio.dev847738.app989449;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file that is not bundled, executed with its URL (a web address or
 * a path on the device).
 */
public class StreamMetadataTask extends LoadTask<String, TrackMetadata> {
    private final MediaMetadataListener listener;

    public StreamMetadataTask(MediaMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web URLs go through the overload that takes request headers, here an empty map;
            // anything else is treated as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is freed even when null is
            // returned.
            release(retriever);
        }
    }

    @Override
    protected void deliver(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }

    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // released either way
        }
    }
}
