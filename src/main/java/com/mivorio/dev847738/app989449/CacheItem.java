package com.mivorio.dev847738.app989449;

import android.content.Context;

/**
 * The state of one remote audio file in the download cache, kept by an AudioCacheMap under the
 * file's URI.
 */
public class CacheItem {

    /**
     * Where an item is in its download and playback. The screens show it by its label.
     */
    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /** The item's key: the URI of the remote file. */
    public String fileName = "";
    /** The path of the cached copy; empty until a download is started. */
    public String localPath = "";
    /** True while the cached copy is complete. */
    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    /** Last playback position in milliseconds; -1 when none is stored. */
    public int progress = -1;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    CacheItem(CacheItem other) {
        fileName = other.fileName;
        localPath = other.localPath;
        downloaded = other.downloaded;
        status = other.status;
        progress = other.progress;
    }

    /** A new item with no key, for lookups that find nothing. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
