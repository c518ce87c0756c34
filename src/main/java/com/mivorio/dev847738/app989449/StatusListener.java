package com.mivorio.dev847738.app989449;

/**
 * Told when an item of an AudioCacheMap changes its status.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
