/*
 * Loads one named cache file per request on the IntentService's worker thread. It reports the
 * outcome only as a local broadcast, so callers wait for the action rather than a return value.
 * The merge flag is only passed back for the receiver to act on.
 */
package com.mivorio.dev847738.app989449;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file named FILENAME into a new cache map and registers it under that name
 * (AudioCacheService.registerCacheMap), then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.mivorio.dev847738.app989449.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.mivorio.dev847738.app989449.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev847738.app989449.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The result carries the filename and the merge flag (false when absent) even when loading
        // fails, so a receiver can tell which request it answers.
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        try {
            // registerCacheMap runs only after load returns, so a file that fails partway never
            // replaces the registered map.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result.setAction(PREFIX + "LOADED");
        } catch (FileNotFoundException e) {
            result.setAction(PREFIX + "FILE_NOT_FOUND");
        } catch (IOException | IllegalArgumentException e) {
            result.setAction(PREFIX + "ERROR").putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
