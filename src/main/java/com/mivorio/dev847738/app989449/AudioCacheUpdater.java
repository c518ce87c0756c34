package com.mivorio.dev847738.app989449;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, at PATH) in the cache file AUDIO_CACHE_FILENAME
 * when that file is not the one AudioCacheService works with: in its registered map, or else in
 * the map read from the file (a new one when there is none), which it registers; then it writes
 * the file. It broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT...). AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED =
            "com.mivorio.dev847738.app989449.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String PREFIX = "com.mivorio.dev847738.app989449.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.mivorio.dev847738.app989449.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showSavingNotification(this, R.id.audio_cache_update_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                AudioCacheService.registerCacheMap(filename, cache);
            }
            cache.setItemPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.save(this, filename);
            result.setAction(PREFIX + "SAVED");
        } catch (IOException | IllegalArgumentException e) {
            result.setAction(PREFIX + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
