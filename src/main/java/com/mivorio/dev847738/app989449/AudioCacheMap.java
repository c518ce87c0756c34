package com.mivorio.dev847738.app989449;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's items, by the URI of their remote file. It holds at most its size in items:
 * past that the least recently used item is dropped, and its cached file deleted and reported to
 * the FileDeleteListener. Status changes are reported to the StatusListener. The methods may be
 * called from the screens' background tasks and the cache's worker services as well as the main
 * thread.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A map of size 0: it never holds an item. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Written first in a cache file; a file of another version is not read. */
    private static final int FILE_VERSION = 1;

    StatusListener statusListener;
    FileDeleteListener fileDeleteListener;

    private final int maxSize;
    /** In access order, so the first entry is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, FileDeleteListener fileDeleteListener) {
        this.maxSize = maxSize;
        this.fileDeleteListener = fileDeleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.maxSize)
                    return false;
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    /** A dropped item takes its cached file with it. */
    private void deleteFile(final CacheItem item) {
        if (!item.downloaded || item.localPath.length() == 0 || !new File(item.localPath).exists())
            return;
        new DeleteFileTask(new DeleteFileTask.DeleteResultListener() {
            @Override
            public void onResult(boolean success) {
                FileDeleteListener listener = fileDeleteListener;
                if (listener != null)
                    listener.onFileDeleted(item.fileName, item.localPath, success);
            }
        }).execute(item.localPath);
    }

    /** The key's item, added when missing. */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /** True when the key's file is completely downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the key's item, or an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /** The path of the key's cached copy, or "" when it has none. */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.localPath : "";
    }

    public synchronized void setItemPath(String key, String path) {
        itemFor(key).localPath = path;
    }

    /**
     * A path in the cache directory for the key's file: the URI's file name after a hash of the
     * whole URI, so that two URIs ending in the same name get two files.
     */
    public String createItemPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null)
            name = "audio";
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /** Where the key's audio plays from: its cached file when complete, else the URI. */
    public synchronized String getItemLocation(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded ? item.localPath : key;
    }

    /** The app's folder for downloaded audio on external storage. */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev847738.app989449/files/audio_cache").getAbsolutePath();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /** The StatusListener hears of the change only when the status differs from the old one. */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            changed = item.status != status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    /** The stored playback position in milliseconds, or -1 when none is stored. */
    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Takes in the other map's items; where both hold a key, the other map's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        List<CacheItem> copies = other.copyItems();
        synchronized (this) {
            for (CacheItem item : copies)
                items.put(item.fileName, item);
        }
    }

    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values())
            copies.add(new CacheItem(item));
        return copies;
    }

    /**
     * Writes the items to the app's file of that name (audio_cache.dat, Section_cache.dat): the
     * format version, the count, then for each item, least recently used first, its URI, path,
     * downloaded flag, status name and progress.
     */
    void save(Context context, String filename) throws IOException {
        List<CacheItem> copies = copyItems();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(FILE_VERSION);
            out.writeInt(copies.size());
            for (CacheItem item : copies) {
                out.writeUTF(item.fileName);
                out.writeUTF(item.localPath);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads a file written by save into a new map of the default size. Throws
     * FileNotFoundException when there is no such file, IllegalArgumentException for an unknown
     * status.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (in.readInt() != FILE_VERSION)
                throw new IOException("Not a cache file of this version: " + filename);
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.localPath = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                cache.items.put(item.fileName, item);
            }
            return cache;
        } finally {
            in.close();
        }
    }
}
