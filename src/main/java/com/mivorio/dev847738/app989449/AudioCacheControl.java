package com.mivorio.dev847738.app989449;

/**
 * What the list screens' adapters read from the download cache for each row.
 */
public interface AudioCacheControl {
    int getItemProgress(String uri);

    CacheItem.CacheStatus getItemStatus(String uri);
}
