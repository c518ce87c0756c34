package com.mivorio.dev847738.app989449;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev847738.app989449.CacheItem.CacheStatus;
import com.mivorio.dev847738.standin.StandInServer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String APP = "com.mivorio.dev847738.app989449.";
    private static final String EXTRA = APP + "extra.";
    private static final String TONE = StandInServer.BASE_URL + "/audio/tone.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The services started so far, by class name: later intents go to the same instance. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Every broadcast heard, as the screens' receivers hear them. */
    private final List<Intent> heard = new ArrayList<>();
    private int startId;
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
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCacheSaver.broadcast.SAVED"}) {
            filter.addAction(APP + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager and the cache registry are static: leave them as found. */
    @After
    public void stop() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** Starts and binds the cache service as a screen does, and selects the shared cache file. */
    private AudioCacheService bindCache() throws Exception {
        Intent intent = new Intent(APP + "AudioCache.action.START", null, app, AudioCacheService.class);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent)
                .create().startCommand(0, ++startId);
        services.put(AudioCacheService.class.getName(), controller);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(intent);
        AudioCacheService cache = binder.serviceReference.get();
        cache.selectFile("audio_cache.dat");
        start(shadowOf(app).getNextStartedService()); // the loader of that file
        return cache;
    }

    /** Android starts a service on startService; Robolectric only records the intent, so this does it. */
    private void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Starts the services asked for and runs the main looper until done (the workers run on their own threads). */
    private void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                start(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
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
            if (uri.equals(error.getStringExtra(EXTRA + "FILE"))) {
                return error.getStringExtra(EXTRA + "ERROR_MESSAGE");
            }
        }
        return null;
    }

    @Test
    public void downloadShowsProgressCachesTheFileFindsItAgainAndDeletesIt() throws Exception {
        AudioCacheService cache = bindCache();
        assertTrue(cache.downloadFile(TONE, false));
        assertEquals(CacheStatus.QUEUED, cache.getItemStatus(TONE));
        runUntil(() -> cache.isCached(TONE));

        assertEquals(CacheStatus.DOWNLOADED, cache.getItemStatus(TONE));
        File file = new File(cache.getItemPath(TONE));
        byte[] served = Files.readAllBytes(new File(StandInServer.DATA, "audio/tone.wav").toPath());
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        List<Intent> progress = heard("FileDownloader.broadcast.PROGRESS");
        Intent last = progress.get(progress.size() - 1);
        assertEquals(served.length, last.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(served.length, last.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(file.getPath(), heard("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // the finished download saved the shared cache file
        runUntil(() -> heard("AudioCacheSaver.broadcast.SAVED").size() == 1);

        // a second request finds the file in the cache
        assertTrue(cache.downloadFile(TONE, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheStatus.READY, cache.getItemStatus(TONE));
        assertEquals(file.getPath(), heard("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));

        assertTrue(cache.deleteCachedFile(TONE));
        runUntil(() -> heard("AudioCache.broadcast.DELETED").size() == 1);
        assertFalse(file.exists());
        assertFalse(cache.isCached(TONE));
        assertEquals(CacheStatus.READY, cache.getItemStatus(TONE));
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        AudioCacheService cache = bindCache();
        cache.downloadFile(TONE, false);
        Intent download = shadowOf(app).getNextStartedService();
        cache.cancelDownload(TONE);
        // the cancel reaches the downloader while the download waits in its queue
        start(shadowOf(app).getNextStartedService());
        start(download);
        runUntil(() -> cache.getItemStatus(TONE) == CacheStatus.CANCELLED);
        assertFalse(cache.isCached(TONE));
        assertFalse(new File(cache.getItemPath(TONE)).exists());
        assertFalse(new File(cache.getItemPath(TONE) + ".part").exists());
    }

    @Test
    public void anHttpErrorOrAWebPageEndsInError() throws Exception {
        AudioCacheService cache = bindCache();
        String missing = StandInServer.BASE_URL + "/audio/missing.wav";
        String page = StandInServer.BASE_URL + "/audio/moved.html";
        cache.downloadFile(missing, false);
        cache.downloadFile(page, false);
        runUntil(() -> cache.getItemStatus(missing) == CacheStatus.ERROR && cache.getItemStatus(page) == CacheStatus.ERROR);

        assertEquals("The server answered 404 Not Found", errorMessage(missing));
        assertEquals("Not an audio file (text/html)", errorMessage(page));
        assertFalse(new File(cache.getItemPath(page)).exists());
        assertFalse(cache.isCached(page));
    }

    @Test
    public void mapReportsStatusChangesKeepsProgressAndDropsTheLeastRecentItemWithItsFile() throws Exception {
        List<String> changes = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        assertEquals(-1, map.getProgress("a"));
        assertFalse(map.contains("a"));
        map.setProgressAndStatus("a", 1500, CacheStatus.PAUSED);
        map.setStatus("a", CacheStatus.PAUSED);
        assertEquals(1500, map.getProgress("a"));
        assertEquals("[a PAUSED]", changes.toString());

        File file = new File(map.createItemPath(TONE));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setItemPath(TONE, file.getPath());
        assertFalse(map.isCached(TONE));
        assertEquals(TONE, map.getItemLocation(TONE));
        map.setDownloaded(TONE, true);
        assertEquals(file.getPath(), map.getItemLocation(TONE));

        // merging: the other map's item wins; a third item drops the least recently used one, file and all
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("a", CacheStatus.STOPPED);
        map.mergeFrom(other);
        assertEquals(CacheStatus.STOPPED, map.getStatus("a"));
        assertEquals(-1, map.getProgress("a"));
        map.setStatus("b", CacheStatus.QUEUED);
        assertFalse(map.contains(TONE));
        runUntil(() -> !deleted.isEmpty());
        assertEquals("[" + TONE + " true]", deleted.toString());
        assertFalse(file.exists());
    }

    @Test
    public void aSectionsCacheFileIsSavedThenLoadedAndMergedIntoTheSharedOne() throws Exception {
        AudioCacheMap section = new AudioCacheMap(8, null);
        section.setItemPath("a", "/cache/a.wav");
        section.setDownloaded("a", true);
        section.setProgressAndStatus("a", 1500, CacheStatus.DOWNLOADED);
        section.setStatus("b", CacheStatus.QUEUED);
        AudioCacheService.registerCacheMap("Section_cache.dat", section);
        start(new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "Section_cache.dat"));
        runUntil(() -> heard("AudioCacheSaver.broadcast.SAVED").size() == 1);
        AudioCacheService.registerCacheMap("Section_cache.dat", null);

        AudioCacheService cache = bindCache();
        cache.setItemStatus("c", CacheStatus.PAUSED);
        cache.loadAndMerge("Section_cache.dat");
        runUntil(() -> cache.isEntryPresent("a") && !app.getFileStreamPath("Section_cache.dat").exists());
        CacheItem a = cache.getCacheItem("a");
        assertEquals("/cache/a.wav", a.localPath);
        assertTrue(a.downloaded);
        assertEquals(CacheStatus.DOWNLOADED, a.status);
        assertEquals(1500, cache.getItemProgress("a"));
        assertEquals(CacheStatus.QUEUED, cache.getItemStatus("b"));
        assertEquals(CacheStatus.PAUSED, cache.getItemStatus("c"));
    }
}
