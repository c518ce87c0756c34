/*
 * Robolectric tests of AudioCacheService and AudioCacheSaver that drive them directly through a
 * Services helper and watch their local broadcasts. Each test starts StandInServer and registers
 * one receiver for the already-in-cache, error and saved actions, which collects every intent in
 * heard; heard(action) and errorMessage filter that list afterwards. Conditions are awaited with
 * services.runUntil, and services.destroy runs in @After before the receiver is unregistered.
 */
package com.mivorio.dev847738.app989449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev847738.app989449.CacheItem.CacheStatus;
import com.mivorio.dev847738.standin.StandInServer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download cache's rules below the screens (PodcastTest job 9 drives it from the screens). */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Actions and extra keys are the package name, a dot and a suffix: EXTRA + "FILE" is
     * "com.mivorio.dev847738.app989449.extra.FILE".
     */
    private static final String APP = "com.mivorio.dev847738.app989449.";
    private static final String EXTRA = APP + "extra.";
    private static final String TONE = StandInServer.BASE_URL + "/audio/tone.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    /** Every broadcast heard, as the screens' receivers hear them. */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    @Before
    public void listen() throws Exception {
        StandInServer.start();
        IntentFilter filter = new IntentFilter();
        // An intent filter matches only if it lists every category the intent carries, so DEFAULT
        // is added for broadcasts sent with that category; intents with no categories match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR",
                "AudioCacheSaver.broadcast.SAVED"}) {
            filter.addAction(APP + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager and the cache registry are static: leave them as found. */
    @After
    public void stop() {
        services.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** The cache service as a screen binds it, with the shared cache file selected. */
    private AudioCacheService bindCache() throws Exception {
        AudioCacheService cache = services.get(AudioCacheService.class);
        cache.selectFile("audio_cache.dat");
        services.deliver(); // the loader of that file
        return cache;
    }

    private List<Intent> heard(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : heard) {
            if ((APP + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private String errorMessage(String uri) {
        for (Intent error : heard("AudioCache.broadcast.ERROR")) {
            // The first ERROR broadcast for this URI wins; null means no error was heard for it.
            if (uri.equals(error.getStringExtra(EXTRA + "FILE"))) {
                return error.getStringExtra(EXTRA + "ERROR_MESSAGE");
            }
        }
        return null;
    }

    @Test
    public void aDownloadIsSavedInTheSharedCacheAndASecondRequestFindsIt() throws Exception {
        AudioCacheService cache = bindCache();
        assertTrue(cache.downloadFile(TONE, false));
        // The status is QUEUED as soon as downloadFile returns, before any background work has
        // run.
        assertEquals(CacheStatus.QUEUED, cache.getItemStatus(TONE));
        services.runUntil(() -> cache.isCached(TONE));
        assertEquals(CacheStatus.DOWNLOADED, cache.getItemStatus(TONE));
        // the finished download saved the shared cache file
        services.runUntil(() -> heard("AudioCacheSaver.broadcast.SAVED").size() == 1);

        // A second request for a cached URI is still accepted but answered from the cache: idling
        // the main looper delivers what was posted, leaving READY, no foreground notification and
        // an ALREADY_IN_CACHE broadcast whose TO_PATH is the cached file's path.
        assertTrue(cache.downloadFile(TONE, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheStatus.READY, cache.getItemStatus(TONE));
        assertNull(shadowOf(cache).getLastForegroundNotification()); // nothing is downloading
        assertEquals(cache.getItemPath(TONE),
                heard("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void anHttpErrorOrAWebPageEndsInError() throws Exception {
        AudioCacheService cache = bindCache();
        String missing = StandInServer.BASE_URL + "/audio/missing.wav";
        String page = StandInServer.BASE_URL + "/audio/moved.html";
        cache.downloadFile(missing, false);
        cache.downloadFile(page, false);
        services.runUntil(() -> cache.getItemStatus(missing) == CacheStatus.ERROR && cache.getItemStatus(page) == CacheStatus.ERROR);

        assertEquals("The server answered 404 Not Found", errorMessage(missing));
        assertEquals("Not an audio file (text/html)", errorMessage(page));
        // A failed download leaves no file at its path and does not count as cached.
        assertFalse(new File(cache.getItemPath(page)).exists());
        assertFalse(cache.isCached(page));
    }

    @Test
    public void aSectionsCacheFileIsSavedThenLoadedAndMergedIntoTheSharedOne() throws Exception {
        // A section's map with a finished item "a" (progress 1500) and a queued item "b",
        // registered under its file name so that the saver started with that FILENAME extra writes
        // it.
        AudioCacheMap section = new AudioCacheMap(8, null);
        section.setItemPath("a", "/cache/a.wav");
        section.setDownloaded("a", true);
        section.setProgressAndStatus("a", 1500, CacheStatus.DOWNLOADED);
        section.setStatus("b", CacheStatus.QUEUED);
        AudioCacheService.registerCacheMap("Section_cache.dat", section);
        services.start(new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "Section_cache.dat"));
        services.runUntil(() -> heard("AudioCacheSaver.broadcast.SAVED").size() == 1);
        // The name is set back to null once the file is saved, which leaves the static registry as
        // it was and gives the merge below only the file to go on.
        AudioCacheService.registerCacheMap("Section_cache.dat", null);

        AudioCacheService cache = bindCache();
        // "c" is in the shared cache before the merge, to show that merging keeps entries the file
        // does not hold.
        cache.setItemStatus("c", CacheStatus.PAUSED);
        cache.loadAndMerge("Section_cache.dat");
        // The merge is done once "a" has arrived and the section's file is gone from the app's
        // files directory.
        services.runUntil(() -> cache.isEntryPresent("a") && !app.getFileStreamPath("Section_cache.dat").exists());
        CacheItem a = cache.getCacheItem("a");
        assertEquals("/cache/a.wav", a.localPath);
        assertTrue(a.downloaded);
        assertEquals(CacheStatus.DOWNLOADED, a.status);
        assertEquals(1500, cache.getItemProgress("a"));
        assertEquals(CacheStatus.QUEUED, cache.getItemStatus("b"));
        assertEquals(CacheStatus.PAUSED, cache.getItemStatus("c"));
    }
}
