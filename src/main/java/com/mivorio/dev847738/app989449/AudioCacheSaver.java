package com.mivorio.dev847738.app989449;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCacheMap) to the app's
 * file of that name, then broadcasts SAVED or ERROR with the FILENAME. AudioCacheService starts it
 * as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.mivorio.dev847738.app989449.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.mivorio.dev847738.app989449.extra.FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showSavingNotification(this, R.id.audio_cache_save_notification);
    }

    /** The notification of a cache file being written, which a foreground worker must show. */
    static void showSavingNotification(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename);
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        try {
            if (cache == null)
                throw new IOException("No cache registered under " + filename);
            cache.save(this, filename);
            result.setAction(PREFIX + "SAVED");
        } catch (IOException e) {
            result.setAction(PREFIX + "ERROR").putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
