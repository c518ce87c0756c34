/*
 * Runs the audio download cache as an Android service. It keeps one active AudioCacheMap tied to
 * currentFile and starts the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services through intents, then reacts to their local broadcasts through four
 * inner receivers. Callers either bind to it, since onBind returns a ServiceBinder, or start it
 * with one of the AudioCache actions handled in onStartCommand. Status changes on the active map
 * reach statusChangeListener, which marks the cache dirty and rebroadcasts the change, and
 * saveIfChanged compares that time with the last confirmed save. Downloads are counted in
 * activeDownloads and pendingDownloads: the service stays in the foreground while any run, then
 * saves and drops the notification when the count returns to zero.
 */
package com.mivorio.dev847738.app989449;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl, so binders and other components can query and update item state.
 * Most accessors forward to cacheMap and fall back to a neutral value once onDestroy has set it to
 * null.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * @return default cache size for new AudioCacheMap instances
     */
    static int getDefaultCacheSize() {
        // Capacity passed to every AudioCacheMap this class creates: the field initializer, the
        // fallback in onCreate, and new maps made in switchToFile.
        return 1024;
    }

    /**
     * Set in onCreate. Every broadcast this service sends and every receiver it registers goes
     * through this in-process manager, so nothing here is delivered outside the app.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file that cacheMap belongs to, or empty when none is selected. Downloads
     * are tagged with it, and the receivers compare a broadcast's filename against it to decide
     * whether a result belongs to the active cache.
     */
    private String currentFile = "";
    /**
     * Filename of the save currently in flight. startSaver refuses a second save for the same
     * name, and saver broadcasts for any other name are ignored. It is emptied when that save
     * ends, whether saved, cancelled or failed.
     */
    private String pendingSaveFile;
    /**
     * Time of the last status change on the active cache, or of a merge or load that must be
     * saved. It is compared against lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set only when a save is confirmed, and set to the time that save started rather than the
     * time it finished. Changes made while the save was running therefore still count as unsaved.
     */
    private long lastSaveTime;
    /**
     * Recorded when a saver is started, and copied into lastSaveTime when the matching SAVED
     * broadcast arrives.
     */
    private long pendingSaveStartTime;
    /**
     * Filename of the loader run in flight. startLoader skips a repeat request for it, and loader
     * CANCELLED, ERROR and FILE_NOT_FOUND broadcasts are acted on only when they name it. Only one
     * name is tracked, so a new load replaces the tracked one.
     */
    private String loadingFile;
    /**
     * A load to start once the pending save ends. The saver receiver starts it on SAVED, CANCELLED
     * or ERROR, and startLoader clears it when it starts that file directly.
     */
    private String queuedLoadFile = "";

    /**
     * Each of the four receivers is created and registered once in onCreate and unregistered and
     * nulled in onDestroy. The null checks in onCreate keep a receiver from being registered
     * twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static and shared by every instance in the process, keyed by cache filename, so maps outlive
     * a destroyed service. It is created lazily in registerCacheMap; ConcurrentHashMap rejects
     * null keys and values, which is why callers filter out nulls before putting.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * URIs whose downloads this service is still tracking. Receivers reset it to null when it
     * empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused for every download notification. Each caller changes only the fields
     * it sets, and all other fields keep their previous values.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Incremented once per started download by showDownloadNotification, and decremented by the
     * terminal download and updater broadcasts for tracked downloads. It is clamped at zero;
     * reaching zero triggers a save and removes the foreground notification.
     */
    private int activeDownloads;

    // Broadcast the result of file deletes
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        // Called by an AudioCacheMap after it deletes a file: success sends a DELETED broadcast
        // with the key and path, and failure sends an ERROR broadcast carrying a localized message
        // that includes the path.
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Java runs field initializers in the order they appear, so deleteListener is already set when
     * it is passed here. Declaring this field above it would hand the map a null listener.
     * onCreate replaces the map only if it is null or the EMPTY sentinel.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    // Listen for any change in status
    private StatusListener statusChangeListener = new StatusListener() {
        // Installed on every map this service makes active. Each call refreshes lastChangeTime, so
        // the next saveIfChanged writes the cache. It then broadcasts STATUS_CHANGE with the
        // status name and key, and finally forwards to statusListener if one is set.
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            // Broadcast the status change
            broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.mivorio.dev847738.app989449.extra.STATUS", status.name())
                    .putExtra("com.mivorio.dev847738.app989449.extra.FILE", key));

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };
    /**
     * Optional extra listener, notified after the broadcast. It is consulted only when not null.
     */
    private StatusListener statusListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be obtained before anything else in onCreate, because the receiver registrations
        // below and statusChangeListener's broadcasts depend on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The network checks of the cache and the screens' cache tasks are asked with no Context
        ConnectivityHelper.init(this);

        // Create our notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Set up notification channel (Oreo and up)
        if (Build.VERSION.SDK_INT >= 26) {
            // Low importance, hidden on the lock screen, and no badge, lights or vibration, so
            // download progress shows quietly.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Covers a map that is missing or still the shared EMPTY sentinel. Any other map built by
        // the field initializer is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        // Without this listener, status changes on the initial map would neither broadcast nor
        // mark the cache dirty.
        cacheMap.statusListener = statusChangeListener;

        // Listens for the downloader's five outcomes (DOWNLOADING, DOWNLOADED, PROGRESS,
        // CANCELLED, ERROR). All are matched with CATEGORY_DEFAULT, which the senders must
        // include.
        if (downloaderReceiver == null) {
            // Create the receiver for FileDownload broadcasts
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev847738.app989449.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.mivorio.dev847738.app989449.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction(
                    "com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS");
            filter.addAction(
                    "com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED");
            filter.addAction(
                    "com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            // Create the receiver for Cache Saver broadcasts
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev847738.app989449.AudioCacheSaver.broadcast.SAVED");
            filter.addAction(
                    "com.mivorio.dev847738.app989449.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction(
                    "com.mivorio.dev847738.app989449.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from empty means startSaver's equals check never matches a real
                // filename until a save is actually pending.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Create the receiver for Cache Loader broadcasts
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev847738.app989449.AudioCacheLoader.broadcast.LOADED");
            filter.addAction(
                    "com.mivorio.dev847738.app989449.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction(
                    "com.mivorio.dev847738.app989449.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(
                    "com.mivorio.dev847738.app989449.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starting from empty means the first startLoader call for any non-empty name is
                // allowed.
                loadingFile = "";
            }
        }

        // Receives the results of AudioCacheUpdater, which records downloads that finished for a
        // cache other than the active one.
        if (updaterReceiver == null) {
            // Create the receiver for Cache Updater broadcasts
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev847738.app989449.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction(
                    "com.mivorio.dev847738.app989449.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction(
                    "com.mivorio.dev847738.app989449.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. An action that matches none of the five branches does
        // nothing, and the service still returns START_NOT_STICKY.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev847738.app989449.AudioCache.action.START")) {
            // Normal service start - do nothing

        } else if (action.equals("com.mivorio.dev847738.app989449.AudioCache.action.SAVE_CACHE")) {
            // Explicit request to save the cache
            String filename = intent.getStringExtra(
                    "com.mivorio.dev847738.app989449.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. If both are empty, saveCache
            // reaches startSaver, which returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;  // use the current filename

            // requestSave sets ONLY_IF_CHANGED so a save happens only when a change is newer than
            // the last confirmed save. Without the flag, the save is unconditional, apart from the
            // duplicate check in startSaver.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.mivorio.dev847738.app989449.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave())
                saveCache(filename);

        } else if (action.equals("com.mivorio.dev847738.app989449.AudioCache.action.LOAD_CACHE")) {
            // Explicit request to load a cache
            String filename = intent.getStringExtra(
                    "com.mivorio.dev847738.app989449.extra.FILENAME");
            // Uses the same fallback as the save branch. startLoader then ignores an empty name
            // and also a name that is already loading.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;  // fall through if no filename requested
            startLoader(filename);

        } else if (action.equals("com.mivorio.dev847738.app989449.AudioCache.action.SET_ITEM")) {
            // Nothing to do

        } else if (action.equals("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD")) {
            // Explicitly start a download
            String uri = intent.getStringExtra(
                    "com.mivorio.dev847738.app989449.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.mivorio.dev847738.app989449.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra(
                    "com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
            // The PendingIntent is passed along to the downloader and fired when the download
            // completes with AUTOPLAY set.
            PendingIntent playIntent = (PendingIntent) intent.getParcelableExtra(
                    "com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; callers that started the service learn the outcome
            // only through broadcasts.
            startDownload(uri, overwrite, play, playIntent);

        } else if (action.equals("com.mivorio.dev847738.app989449.AudioCache.action.DELETE")) {
            // Delete a file from the cache
            String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        // The system will not recreate this service after killing it, so state such as
        // activeDownloads and pendingDownloads is held only in memory.
        return Service.START_NOT_STICKY;  // restarts not necessary for this Service
    }

    /**
     * Lazily builds the shared download notification: ongoing, alert only once, and no timestamp.
     * It uses the system download icon on the "audio_cache" channel.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Ensure at least a generic Downloading type notification is available
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showDownloadNotification(Notification notification) {
        // startForeground with the same id replaces the existing notification. The count goes up
        // on every call.
        activeDownloads++;
        // The same notification id is used by the PROGRESS handler's notify call, so progress
        // updates replace this notification instead of adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the active map under currentFile only when isChangedSinceSave reports a newer change.
     * startSaver still skips an empty currentFile or a save already pending for it.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            long now = System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Saves cacheMap under the given name with no change check.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheSaver for one file. It silently skips an empty name, a null map, or a name
     * that already has a save pending.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null)
            return;

        // Don't start a second saver if already pending for same file
        if (filename.equals(pendingSaveFile))
            return;

        Intent i = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the filename, so the map is registered under that name first,
        // where getCacheMap can find it.
        registerCacheMap(filename, cache);
        i.putExtra("com.mivorio.dev847738.app989449.extra.FILENAME", filename);
        // Both values are set before the service starts. The SAVED handler turns
        // pendingSaveStartTime into lastSaveTime when the filename matches.
        pendingSaveFile = filename;
        pendingSaveStartTime = System.currentTimeMillis();
        // startForegroundService lets the saver start even while the app is in the background. On
        // API 26 and later, the started service is expected to call startForeground soon after.
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * Starts AudioCacheLoader for a file unless the name is empty or equal to loadingFile. The
     * outcome arrives through AudioCacheLoaderReceiver, which clears loadingFile.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0)
            return;

        // Don't start a second loader if already pending for same file
        if (filename.equals(loadingFile))
            return;

        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.mivorio.dev847738.app989449.extra.FILENAME", filename);
        loadingFile = filename;
        // A plain startService call here, unlike the saver, which uses startForegroundService.
        startService(i);

        // Clear the queued load for this file
        if (filename.equals(queuedLoadFile))
            queuedLoadFile = "";
    }

    /**
     * Static, so it can be called without a service instance. A non-null cache is stored or
     * replaces the previous map for that filename, a null cache removes the entry, and an empty
     * filename is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;

        // Create the map the first time.
        if (audioCaches == null)
            audioCaches = new ConcurrentHashMap<>();

        // Return if map not created.
        if (audioCaches == null)
            return;

        // Associate cache with filename.
        if (cache != null)
            audioCaches.put(filename, cache);

            // Unassociate cache from filename.
        else
            audioCaches.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0 && audioCaches != null ? audioCaches.get(filename) : null);
    }

    /**
     * Asks the loader to read another cache file and merge it into the active cache, with
     * MERGE_AND_DELETE set. fromFilename must not be null. loadingFile is not set, so these
     * requests are neither deduplicated nor affected by the loader's CANCELLED handling.
     */
    public final void loadAndMerge(String fromFilename) {
        if (fromFilename.length() <= 0)
            return;

        // Don't bother trying to load if flagged as not found in SharedPrefs
        boolean notFound = false;
        if (fromFilename.length() > 0) {
            // Mode 0 is MODE_PRIVATE. markNotFound writes the "notfound_" + filename key into this
            // same preferences file, which is how a merge that has already run or failed is
            // skipped here.
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", 0);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + fromFilename, false);
        }
        // Skipped when the file is flagged as not found, or when it is the active file, since
        // merging a cache into itself would do nothing.
        if (!notFound && !fromFilename.equals(currentFile)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev847738.app989449.extra.FILENAME", fromFilename);
            i.putExtra("com.mivorio.dev847738.app989449.extra.MERGE_AND_DELETE", true);
            startService(i);
        }
    }

    /**
     * Switch cache map to the specified file. If the new cacheMap is already
     * in memory, update it with the status from the current cache map.
     *
     * @param filename    Filename to switch to
     * @param updateItems If true, update new cache map pointer with items from old cache map
     */
    private void switchToFile(String filename, boolean updateItems) {
        // Create a new cache.  If the file already exists it will be loaded,
        // otherwise it will be created once changed and a save request is received.
        AudioCacheMap cache = getCacheMap(filename);
        // No map is in memory for this name, so a fresh one is created, given this service's
        // listeners and registered, and a load from disk is requested. updateItems has no effect
        // in this branch, so items from the previous map are not copied.
        if (cache == null) {
            // Create cache
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusChangeListener;
            registerCacheMap(filename, cache);

            // Request the loader for the new file.
            startLoader(filename);

        } else {
            // Set the new cache's status listener to the current one
            cache.fileDeleteListener = deleteListener;
            cache.statusListener = statusChangeListener;  // ensure downloads update status

            // Update the new cache with current items if requested
            if (updateItems && cacheMap != null && cache != cacheMap)
                cache.mergeFrom(cacheMap);
        }
        // cacheMap and currentFile are always updated together, because the receivers act on
        // cacheMap whenever a broadcast's filename equals currentFile.
        cacheMap = cache;
        currentFile = filename;
    }

    /**
     * Makes filename the active cache; filename must not be null. For example, with currentFile
     * "a" and a call for "b", the map for "a" is registered and saved, then "b" becomes active
     * without merging. With no current file, the switch merges whatever items the unnamed cache
     * already held.
     */
    public final void selectFile(String filename) {
        if (filename.length() <= 0)
            return;

        // Nothing to save the first time through.
        if (cacheMap != null) {
            // If the filenames don't change just return
            if (filename.equals(currentFile)) {
                // Same file as the active one: nothing is saved or reloaded.
                return;
            }

            // Just switch to the new file if nothing to save
            if (currentFile == null || currentFile.length() <= 0) {
                // Nothing has a name to be saved under yet, so the existing items are carried into
                // the new file's map instead.
                switchToFile(filename, true);
                return;
            }

            // Save to the current filename
            registerCacheMap(currentFile, cacheMap);  // ensure current cache is registered
            saveCache(currentFile);
        }

        // Switch to the specified file
        switchToFile(filename, false);
    }

    /**
     * For example, a save that started at 1000 leaves lastSaveTime at 1000. A status change at
     * 1200 makes this true, and a save confirmed with no later change makes it false.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * ArraySet ignores duplicates, so adding the same URI twice from startDownload and the
     * DOWNLOADING broadcast keeps one entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * False for a null uri or when nothing is pending.
     */
    final boolean isDownloadPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    public final boolean downloadFile(String from, boolean autoplay) {
        // Start a download without overwrite
        return startDownload(from, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, already on disk, or a download has been
     * started. It returns false for a null map, an empty URI, or no connectivity. Only the started
     * case increments activeDownloads and adds the URI to pendingDownloads.
     */
    public final boolean startDownload(String from,
                                       boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent) {
        // Already downloading, nothing more to do
        if (isDownloadPending(from))
            return true;

        // Verify input
        if (cacheMap == null || from == null || from.length() <= 0)
            return false;

        // Verify not already in cache unless a forced overwrite.
        if (!overwrite && cacheMap.isCached(from)) {
            // See if the file exists on disk
            String path = cacheMap.getItemPath(from);
            if (new File(path).exists()) {
                // Already cached
                cacheMap.setStatus(from, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(from, path);
                return true;
            }
        }

        // Checked after the cache test, so files already on disk are reported even while offline.
        if (!ConnectivityHelper.isConnected())
            return false;

        // Ensure at least a generic Downloading type notification is available
        showDownloadNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        // Update status
        cacheMap.setStatus(from, CacheItem.CacheStatus.QUEUED);

        // Ensure the cache directory exists
        File cacheDir = new File(cacheMap.getCacheDirectory());
        // The result is ignored; mkdirs also returns false when the directory already exists.
        cacheDir.mkdirs();

        // Create the download file structure
        String tmpfile = cacheMap.createItemPath(from);
        // The path created here is read back when filling TO_PATH, so the downloader writes to the
        // path that the map records for the item.
        cacheMap.setItemPath(from, tmpfile);

        // Go ahead and start the cache download
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(
                "com.mivorio.dev847738.app989449.extra.FROM_URI", from);
        downloadIntent.putExtra(
                "com.mivorio.dev847738.app989449.extra.TO_PATH", cacheMap.getItemPath(from));
        downloadIntent.putExtra(
                "com.mivorio.dev847738.app989449.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra(
                "com.mivorio.dev847738.app989449.extra.AUTOPLAY", autoplay);
        // Tags the download with the active cache's name. If the user selects another file before
        // it finishes, the DOWNLOADED handler sees a mismatch and passes the result to
        // AudioCacheUpdater.
        downloadIntent.putExtra(
                "com.mivorio.dev847738.app989449.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra(
                "com.mivorio.dev847738.app989449.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            downloadIntent.putExtra(
                    "com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", autoplayIntent);
        // The overwrite argument affects only the cache check above; the downloader is always sent
        // false here.
        downloadIntent.putExtra(
                "com.mivorio.dev847738.app989449.extra.OVERWRITE", false);
        // Downloads reported as text/html are refused, for example an HTML page returned in place
        // of audio.
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra(
                "com.mivorio.dev847738.app989449.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(downloadIntent);
        // Added after the downloader starts. The earlier isDownloadPending check then keeps a
        // second request for the same URI from starting another download.
        addPendingDownload(from);
        return true;
    }

    /**
     * Sends FileDownloader a CANCEL action, but only for items whose status is QUEUED or
     * DOWNLOADING. The status change and the release of the counters happen later, in
     * FileDownloaderReceiver's CANCELLED branch.
     */
    public final void cancelDownload(String from) {
        // Verify input
        if (cacheMap == null || from == null || from.length() <= 0)
            return;

        // Only queued or running downloads can be cancelled
        CacheItem.CacheStatus status = cacheMap.getStatus(from);
        if ((status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING)) {
            // Cancel the download
            Intent cancelIntent = new Intent(
                    "com.mivorio.dev847738.app989449.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra(
                    "com.mivorio.dev847738.app989449.extra.FROM_URI", from);
            cancelIntent.putExtra(
                    "com.mivorio.dev847738.app989449.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra(
                    "com.mivorio.dev847738.app989449.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(cancelIntent);
        }
    }

    /**
     * Returns false for invalid input, when offline, or when the item is not cached. It returns
     * true when there is nothing to delete, when the entry was reset because its file was already
     * gone, or when an asynchronous delete has started; the delete's outcome is broadcast later.
     */
    public final boolean deleteCachedFile(final String uri) {
        // Verify input
        if (cacheMap == null || uri == null || uri.length() <= 0)
            return false;
        if (!ConnectivityHelper.isConnected()|| !cacheMap.isCached(uri))
            return false;
        final String path = cacheMap.getItemPath(uri);
        // A cached entry with no path counts as success and is left unchanged.
        if (path == null || path.length() <= 0)
            return true;

        // The file is already gone, so the entry is reset to not downloaded and READY with no
        // delete task and no DELETED broadcast.
        if (!new File(path).exists()) {
            cacheMap.setDownloaded(uri, false);
            cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
            return true;
        }

        // DeleteFileTask runs asynchronously and reports back through onResult. Only a successful
        // delete resets the entry and broadcasts DELETED; a failure broadcasts ERROR and leaves
        // the entry unchanged.
        DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteResultListener() {
            @Override
            public final void onResult(boolean success) {
                if (success) {
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastDeleted(uri, path);
                } else {
                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                }

            }
        });
        task.execute(path);
        return true;
    }

    /**
     * This and the accessors below use cacheMap as it is at the time of the call. After onDestroy,
     * they return "", CacheItem.empty(), false, -1 or NONE, and the setters do nothing.
     */
    public final String getCacheDirectory() {
        return (cacheMap != null ? cacheMap.getCacheDirectory() : "");
    }

    public final CacheItem getCacheItem(String uri) {
        return (cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty());
    }

    public final boolean isEntryPresent(String uri) {
        return (cacheMap != null ? cacheMap.contains(uri) : false);
    }

    public final boolean isCached(String uri) {
        return (cacheMap != null ? cacheMap.isCached(uri) : false);
    }

    /**
     * The flag written here is the item's downloaded flag.
     */
    public final void setItemFlag(String uri, boolean flag) {
        if (cacheMap != null)
            cacheMap.setDownloaded(uri, flag);
    }

    @Override
    public final int getItemProgress(String uri) {
        return (cacheMap != null ? cacheMap.getProgress(uri) : -1);
    }

    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    @Override
    public final CacheItem.CacheStatus getItemStatus(String uri) {
        return (cacheMap != null ? cacheMap.getStatus(uri) : CacheItem.CacheStatus.NONE);
    }

    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(uri, status);
    }

    /**
     * Sets progress and status in one call on the map, instead of two separate setter calls.
     */
    public final void setItemState(String uri, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(uri, progress, status);
    }

    public final String getItemPath(String uri) {
        return (cacheMap != null ? cacheMap.getItemPath(uri) : "");
    }

    public final String getItemLocation(String uri) {
        return (cacheMap != null ? cacheMap.getItemLocation(uri) : "");
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no downloader, saver, loader or updater broadcast
        // can act on this instance during teardown. As a result, confirmation of the save started
        // below is never seen by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Just in case
        saveIfChanged();

        // Remove associated listeners
        if (cacheMap != null) {
            // Maps in the static table outlive this service. Clearing only the listeners that
            // belong to this instance stops later changes from calling into a destroyed service,
            // and leaves listeners set by other instances in place.
            cacheMap.statusListener = null;
            cacheMap.fileDeleteListener = null;
        }
        if (audioCaches != null) {
            for (AudioCacheMap map : audioCaches.values()) {
                if (map.statusListener == statusChangeListener)
                    map.statusListener = null;
                if (map.fileDeleteListener == deleteListener)
                    map.fileDeleteListener = null;
            }
        }
        // From here on, the public accessors return their defaults and startDownload,
        // cancelDownload and deleteCachedFile do nothing.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means the system calls onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true;    // return true to allow rebinding
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Announces a finished download with its source URI and local path. It is sent from the
     * downloader and updater receivers.
     */
    final void broadcastDownloaded(String from, String to) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", from)
                .putExtra("com.mivorio.dev847738.app989449.extra.TO_PATH", to));
    }

    /**
     * Sent by startDownload when the file is already on disk, in place of a download.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", from)
                .putExtra("com.mivorio.dev847738.app989449.extra.TO_PATH", to));
    }

    final void broadcastLoaded(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev847738.app989449.extra.FILENAME", filename));
    }

    /**
     * Used for both a cancelled save and a cancelled load; the FILENAME extra is the only way to
     * tell which file was affected.
     */
    final void broadcastCancelled(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev847738.app989449.extra.FILENAME", filename));
    }

    final void broadcastDeleted(String from, String to) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", from)
                .putExtra("com.mivorio.dev847738.app989449.extra.TO_PATH", to));
    }

    /**
     * The generic ERROR carries an empty FILE and no ERROR_MESSAGE. broadcastErrorMessage sends
     * the same action with both extras filled in, so listeners check for the message extra.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev847738.app989449.extra.FILE", ""));
    }

    final void broadcastErrorMessage(String uri, String errorMessage) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE", errorMessage)
                .putExtra("com.mivorio.dev847738.app989449.extra.FILE", uri));
    }

    /**
     * Static entry for components that may or may not hold a service reference. With a reference,
     * saveIfChanged runs directly. Without one, the service is started with SAVE_CACHE and
     * ONLY_IF_CHANGED and no filename, so it falls back to its own currentFile. A newly created
     * instance has no current file, so it saves nothing.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null)
            service.saveIfChanged();
        else {
            Intent requestIntent = new Intent(
                    "com.mivorio.dev847738.app989449.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            requestIntent.putExtra(
                    "com.mivorio.dev847738.app989449.extra.ONLY_IF_CHANGED", true);
            context.startService(requestIntent);
        }
    }

    /**
     * Writes the "notfound_" + filename flag read by loadAndMerge, so that file is never merged
     * again. apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putBoolean("notfound_" + filename, true);
                edit.apply();
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. Each branch acts on the active map only when the
     * download was tagged with currentFile or the map already holds the URI. The updater hand-off
     * in DOWNLOADED is the one step that runs for other caches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(
                    "com.mivorio.dev847738.app989449.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while the same cache file was active.
            // Downloads from another cache still reach the branches when the active map already
            // contains the URI.
            boolean isForCurrent = (filename != null && filename.equals(currentFile));

            if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Mark item as downloading and broadcast
                String from = intent.getStringExtra(
                        "com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isForCurrent || cacheMap.contains(from)) {
                        String to = intent.getStringExtra(
                                "com.mivorio.dev847738.app989449.extra.TO_PATH");
                        cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
                        // The URI is recorded as pending here as well. A download first seen
                        // through this broadcast therefore counts as pending for the checks that
                        // follow.
                        addPendingDownload(from);
                        broadcastManager.sendBroadcast(new Intent()
                                .setAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", from)
                                .putExtra("com.mivorio.dev847738.app989449.extra.TO_PATH", to));
                    }
                }
            }

            if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Mark item as downloaded and broadcast
                String from = intent.getStringExtra(
                        "com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isForCurrent || cacheMap.contains(from)) {
                        String to = intent.getStringExtra(
                                "com.mivorio.dev847738.app989449.extra.TO_PATH");
                        // The downloaded flag is set before the status, so listeners that react to
                        // DOWNLOADED already see the item flagged as downloaded.
                        cacheMap.setDownloaded(from, true);
                        cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
                        // Send the autoplay intent if requested
                        boolean play = intent.getBooleanExtra(
                                "com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                        if (play) {
                            PendingIntent playIntent = (PendingIntent) intent.getParcelableExtra(
                                    "com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT");
                            // A cancelled PendingIntent throws CanceledException, and it is
                            // ignored so the rest of the completion still runs.
                            if (playIntent != null)
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore this error
                                }
                        }

                        // Only update activeDownloads if this was counted as an active download.
                        boolean active = isForCurrent || isDownloadPending(from);

                        // Remove from pending downloads; harmless if not pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Broadcast download complete
                        broadcastDownloaded(from, to);

                        // Adjust active and cancel notification
                        if (active) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();  // save any changes
                                stopForeground(true);
                            }
                        }
                    }

                    // Let the updater record the download unless it belongs
                    // to the cache we're currently working with
                    if (!isForCurrent) {
                        // Ensure the filenames can be used before continuing
                        String to = intent.getStringExtra(
                                "com.mivorio.dev847738.app989449.extra.TO_PATH");
                        // All three values are passed on to the updater, so the broadcast is
                        // dropped if any of them is missing or empty.
                        if (filename == null || filename.isEmpty() ||
                                from == null || from.isEmpty() ||
                                to == null || to.isEmpty())
                            return;

                        // Hand the downloaded file to the cache updater
                        Intent updateIntent = new Intent(
                                "com.mivorio.dev847738.app989449.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra(
                                "com.mivorio.dev847738.app989449.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra(
                                "com.mivorio.dev847738.app989449.extra.KEY", from);
                        updateIntent.putExtra(
                                "com.mivorio.dev847738.app989449.extra.PATH", to);
                        // Started as a foreground service, like the saver, so it can run while the
                        // app is in the background.
                        ContextCompat.startForegroundService(AudioCacheService.this,
                                updateIntent);
                    }
                }
            }

            // Only refreshes the notification; it does not change the item's stored progress or
            // status.
            if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update the progress notification
                String from = intent.getStringExtra(
                        "com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isForCurrent || cacheMap.contains(from)) {
                        long progress = intent.getLongExtra(
                                "com.mivorio.dev847738.app989449.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra(
                                "com.mivorio.dev847738.app989449.extra.TOTAL_BYTES", 0);
                        String to = intent.getStringExtra(
                                "com.mivorio.dev847738.app989449.extra.TO_PATH");
                        // The notification text is the last path segment, trying '/' before '\\'.
                        // For example, "/cache/x/track.mp3" becomes "track.mp3". A path with no
                        // separator is shown whole.
                        String title = "";
                        if (to != null) {
                            title = to;
                            int posSlash = to.lastIndexOf('/');
                            if (posSlash < 0)
                                posSlash = to.lastIndexOf('\\');
                            if (posSlash >= 0)
                                title = to.substring(posSlash + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as the foreground notification, so the displayed
                        // notification is replaced in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Marks the item CANCELLED. Counters are released only for downloads tagged with
            // currentFile or still pending, so a cancel for an untracked download leaves
            // activeDownloads unchanged.
            if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download was cancelled
                String from = intent.getStringExtra(
                        "com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isForCurrent || cacheMap.contains(from)) {
                        cacheMap.setStatus(from, CacheItem.CacheStatus.CANCELLED);

                        // Release the download if it was counted as active
                        if (isForCurrent || isDownloadPending(from)) {
                            // Remove from pending downloads; harmless if not pending
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            // Adjust active and cancel notification
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();  // save any changes
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Marks the item ERROR, broadcasts the downloader's message when one is present and
            // the generic error otherwise, then releases the counters on the same terms as
            // CANCELLED.
            if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download failed
                String from = intent.getStringExtra(
                        "com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isForCurrent || cacheMap.contains(from)) {
                        cacheMap.setStatus(from, CacheItem.CacheStatus.ERROR);

                        // If an error message, broadcast it
                        String errorMsg = intent.getStringExtra(
                                "com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0)
                            broadcastErrorMessage(from, errorMsg);
                        else
                            broadcastError();

                        // Release the download if it was counted as active
                        if (isForCurrent || isDownloadPending(from)) {
                            // Remove from pending downloads; harmless if not pending
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            // Adjust active and cancel notification
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();  // save any changes
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts whose FILENAME equals pendingSaveFile. A result for any other name,
     * such as an older save whose pending name was since replaced, is ignored entirely.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev847738.app989449.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Cache was saved
                String filename = intent.getStringExtra(
                        "com.mivorio.dev847738.app989449.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // For example, a save started at 1000 that confirms at 1300 sets lastSaveTime
                    // to 1000. A status change at 1100 still counts as unsaved.
                    lastSaveTime = pendingSaveStartTime;
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev847738.app989449.extra.FILENAME", filename));
                    // Cleared before the queued load starts, so a new save of the same file can
                    // start once this one has ended.
                    pendingSaveFile = "";

                    // See if a load of a new file has been queued while save was pending
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
                return;
            }

            // A cancelled save leaves lastSaveTime unchanged, so the cache stays dirty and the
            // next saveIfChanged will try again.
            if ("com.mivorio.dev847738.app989449.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Cache was cancelled
                String filename = intent.getStringExtra(
                        "com.mivorio.dev847738.app989449.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }

                return;
            }

            // A failed save likewise keeps the cache dirty, sends the generic ERROR, and still
            // lets a queued load start.
            if ("com.mivorio.dev847738.app989449.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Error saving cache
                String filename = intent.getStringExtra(
                        "com.mivorio.dev847738.app989449.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. MERGE_AND_DELETE results come from loadAndMerge and
     * fold another file's cache into the active one. Plain results come from startLoader, and only
     * the one for currentFile is applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev847738.app989449.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Cache was loaded
                String filename = intent.getStringExtra(
                        "com.mivorio.dev847738.app989449.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev847738.app989449.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Nothing to merge if for the same
                    if (filename.equals(currentFile))
                        return;

                    // Nothing to do if the loaded cache isn't in memory
                    AudioCacheMap cache = getCacheMap(filename);
                    if (cache == null)
                        return;

                    // Set the loaded cache's status listener to the current one
                    cache.fileDeleteListener = deleteListener;
                    cache.statusListener = statusChangeListener;

                    // Update the loaded cache with current items if needed
                    if (cache != cacheMap && cacheMap != null)
                        cache.mergeFrom(cacheMap);

                    // Update cache pointer stuff to use the loaded cache map
                    cacheMap = cache;
                    // The merged map is registered under currentFile, so it now stands for the
                    // active file rather than the file it was loaded from.
                    registerCacheMap(currentFile, cacheMap);  // make sure current cache is known

                    // Delete the original cache file and don't attempt a future merge
                    File oldFile = getFileStreamPath(filename);
                    String oldFilePath = oldFile.getAbsolutePath();
                    if (oldFile.exists())
                        new DeleteFileTask(new NoOpDeleteListener(AudioCacheService.this, oldFilePath))
                                .execute(oldFilePath);
                    // Flagging the file and removing its entry from the static table means
                    // loadAndMerge will never pick it up again.
                    markNotFound(AudioCacheService.this, filename);
                    if (audioCaches != null)
                        audioCaches.remove(filename);

                    // Mark cache changed to ensure it gets saved
                    lastChangeTime = System.currentTimeMillis();

                    // Broadcast the load
                    broadcastLoaded(filename);
                    return;
                }

                // This is the current file
                if (filename.equals(currentFile)) {
                    // Handle the fact the cache is already loaded or now should
                    // be loaded for the current file.
                    switchToFile(filename, true);  // load right over top existing cache

                    // Clear the queued load for this file
                    if (filename.equals(queuedLoadFile))
                        queuedLoadFile = "";

                    // Mark cache changed to ensure it gets saved
                    lastChangeTime = System.currentTimeMillis();

                    // Broadcast the load
                    broadcastLoaded(filename);
                    // Cleared only after the switch. Clearing it earlier would let switchToFile
                    // start the same load again.
                    loadingFile = "";
                    return;
                }

                // At this point the loaded file is no longer the current file, ignore it.

                return;
            }

            // Only the load that is currently tracked is reported as cancelled.
            if ("com.mivorio.dev847738.app989449.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cache was cancelled
                String filename = intent.getStringExtra(
                        "com.mivorio.dev847738.app989449.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }

            // In merge mode, the source file is flagged so loadAndMerge stops asking for it;
            // markNotFound ignores a null or empty name. For the tracked plain load, the generic
            // ERROR is sent instead.
            if ("com.mivorio.dev847738.app989449.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // File not found.  When merging, mark as not found in shared prefs so we don't
                // try in the future.
                String filename = intent.getStringExtra(
                        "com.mivorio.dev847738.app989449.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev847738.app989449.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }

                return;
            }

            // Merge-mode errors are dropped without flagging the file, so a later loadAndMerge
            // will try that file again.
            if ("com.mivorio.dev847738.app989449.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Error loading cache
                String filename = intent.getStringExtra(
                        "com.mivorio.dev847738.app989449.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev847738.app989449.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    // For handling broadcasts when setting downloaded cache files
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * For example, a download tagged with another cache, whose URI the active map lacks, skips
         * the DOWNLOADED handling in the downloader receiver. It remains pending until the SAVED
         * branch here releases the counter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // File was updated
                String key = intent.getStringExtra(
                        "com.mivorio.dev847738.app989449.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                // Rebroadcast that the cache was updated
                String path = intent.getStringExtra(
                        "com.mivorio.dev847738.app989449.extra.PATH");
                // Fires the autoplay PendingIntent when AUTOPLAY is set, ignoring a cancelled
                // intent, just as the downloader receiver does.
                boolean play = intent.getBooleanExtra(
                        "com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                if (play) {
                    PendingIntent playIntent = (PendingIntent) intent.getParcelableExtra(
                            "com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT");
                    if (playIntent != null)
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore this error
                        }
                }

                // Only release the pending downloads stuff if this is a pending download.
                if (isDownloadPending(key)) {
                    // Remove from pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Broadcast download complete
                    broadcastDownloaded(key, path);

                    // Adjust active and cancel notification
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();  // save any changes
                        stopForeground(true);
                    }
                } else
                    broadcastDownloaded(key, path);
                return;
            }

            // A cancelled update releases the counters for a tracked download but sends no
            // broadcast of its own.
            if ("com.mivorio.dev847738.app989449.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // File handling was cancelled
                String key = intent.getStringExtra(
                        "com.mivorio.dev847738.app989449.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                // Only release the pending downloads stuff if this is a pending download.
                if (isDownloadPending(key)) {
                    // Remove from pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Adjust active and cancel notification
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();  // save any changes
                        stopForeground(true);
                    }
                }
                return;
            }

            // A failed update is handled like a cancelled one: counters are released for a tracked
            // download, and no AudioCache ERROR broadcast is sent from here.
            if ("com.mivorio.dev847738.app989449.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Error in handling file
                String key = intent.getStringExtra(
                        "com.mivorio.dev847738.app989449.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                // Only release the pending downloads stuff if this is a pending download.
                if (isDownloadPending(key)) {
                    // Remove from pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Adjust active and cancel notification
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();  // save any changes
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
