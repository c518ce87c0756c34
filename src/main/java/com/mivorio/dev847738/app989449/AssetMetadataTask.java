/*
 * Reads a bundled track's tags in the background. The retriever is pointed at the asset's byte
 * range, StreamMetadataTask does the reading, and deliver hands the result to the listener.
 */
package com.mivorio.dev847738.app989449;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track, executed with its AssetFileDescriptor (closed here). */
public class AssetMetadataTask extends LoadTask<AssetFileDescriptor, TrackMetadata> {
    private final MediaMetadataListener listener;

    public AssetMetadataTask(MediaMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because the descriptor can cover a larger file, and
            // the asset is only the region starting at getStartOffset.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return StreamMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            // A data source the retriever rejects gives null rather than an exception.
            return null;
        } finally {
            StreamMetadataTask.release(retriever);
            try {
                // The descriptor is closed even on failure, after the retriever is released.
                files[0].close();
            } catch (IOException ignored) {
                // nothing was written, so nothing is lost
            }
        }
    }

    @Override
    protected void deliver(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
