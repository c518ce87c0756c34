/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action. A
 * load reads a file through a Playlist.PlaylistLoader and checks its age. An expand builds a new
 * playlist from four string-array resources through a Playlist.PlaylistExpander. A save writes the
 * cached playlist to a file. The static cachedPlaylist carries a loaded or expanded playlist from
 * one request, and one service instance, to the next. Each status change goes through
 * updateStatus, which sets a field and also persists the value to shared preferences for the
 * static helpers to read back. Cancel requests are caught in onStartCommand, which Android calls
 * on the main thread, and there they flag the running loader or expander.
 */
package com.mivorio.dev847738.app989449;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1611071986_037a3ff439_PlaylistManager extends IntentService {

    /**
     * Request actions share the prefix returned by getActionPrefix; only ACTION_CANCEL is public,
     * and createLoadIntent builds the load request.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, sent through LocalBroadcastManager, so only receivers inside this app
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR = "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.broadcast.ERROR";

    /**
     * Shared by every service instance and by package code through the static accessors; a
     * successful load or expand replaces it, and save and expand read it.
     */
    private static Playlist cachedPlaylist;
    /**
     * Key under which updateStatus persists the latest PlaylistStatus name, in the preferences
     * file named by PREFS_NAME.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Used by load & save
    public static final String EXTRA_FILENAME = "com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, the one-day default applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Used by expansion
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is non-empty; the expanded playlist is then written to
     * that file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() on NOT_LOADED and ERROR broadcasts, so receivers can tell why
     * a request failed.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS";

    /**
     * Written on the worker thread and read from the main thread in onStartCommand and onDestroy,
     * hence volatile; savePlaylist also reuses this field for its own loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request, and never cleared, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Podcast_1611071986_037a3ff439_PlaylistManager() {
        super("Podcast_1611071986_037a3ff439_PlaylistManager");
    }

    //
    // Android system callbacks
    //

    @Override
    public void onCreate() {
        super.onCreate();

        // Results are sent as local broadcasts.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Flags any unfinished loader or expander as cancelled when the service is torn down, so that
     * work stops reporting success.
     */
    @Override
    public void onDestroy() {
        // A save runs through the loader field too, so the loader is left alone while SAVING,
        // letting the file write finish.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while
     * onHandleIntent is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued here; onHandleIntent ignores it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lets package code supply or replace the playlist that a later expand or save will use.
     */
    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Only one intent is handled at a time. Each branch sets a status first, and every exit path
     * sends exactly one broadcast, except a save, which broadcasts from savePlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: when the extra is missing, maxAge is 86400000, so a file saved 10 hours
                // ago (age 36000000 ms) still counts as fresh.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // An empty or null filename never reaches the loader; it ends as ERROR_LOADING
                // with an error broadcast that carries no filename.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // Any cancellation seen here turns the result into CANCELLED_LOADING plus an error
                // broadcast. That includes the service flag, the loader's own state, or an
                // expander left from an earlier expand on this instance.
                if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is replaced only on a successful, uncancelled load.
                        cachedPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(bcastIntent);
                    } else {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // When the loader failed without an exception, the status is still LOADING
                        // at this point.
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bcastIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the cached playlist; with nothing cached, it ends as
                // ERROR_EXPANDING with an error broadcast that carries no id.
                Playlist current = cachedPlaylist;
                if(current != null) {
                    String id = current.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips building the expander
                    // entirely.
                    if(cancelled){
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, current.id);
                        return;
                    } else if(current != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expanded playlist keeps the current id and title; the four lines
                            // below copy over the remaining header fields.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);

                            if(expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the playlist's own fields over to the expanded playlist
                                expander.description = current.description;
                                expander.link = current.link;
                                expander.author = current.author;
                                expander.imageUrl = current.imageUrl;

                                // The four arrays come from the resource ids passed in the intent;
                                // each id defaults to 0 when its extra is absent.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expander is
                    // reported as cancelled even if it returned a playlist.
                    if(expander != null && expander.isCancelled()){
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; only then is the cache replaced and the
                        // EXPANDED broadcast sent.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            cachedPlaylist = playlist;
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(bcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast has gone out, so receivers
                        // hear of the expansion before it is written to disk.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Reached only when cachedPlaylist was null at the start of the expand.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is cached now; a null cache or filename ends as
                // ERROR_SAVING in savePlaylist.
                savePlaylist(cachedPlaylist,  intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    //
    // Loads & expansion
    //

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Replaces the loader field, so cancel requests and onDestroy act on this load.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured against the moment the
                // request began.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;

                    // Example with maxAge 86400000: a timestamp 25 hours old gives age 90000000,
                    // which is STALE. A timestamp in the future gives a negative age, which is
                    // also STALE. Either way the playlist stays null.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh, uncancelled, unfailed load produces a playlist, and
                        // AudioService hears of it before the caller broadcasts.
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a general load error, and
                // the caller then sends NOT_LOADED.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reports its own outcome, either SAVED with a saved broadcast or ERROR_SAVING with an error
     * broadcast; callers do not broadcast for it.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // The field is set to a loader wrapping the playlist, so onDestroy's SAVING check sees
        // this loader and leaves it uncancelled.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                // Any IOException from the write falls through to the shared ERROR_SAVING path
                // below.
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    //
    // Status
    //

    private void updateStatus(PlaylistStatus status) {
        // The field feeds the status extras in broadcasts; the persisted copy serves readStatus in
        // other components.
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it returns the last value
     * written by updateStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(preferences != null && preferences.contains(PREF_STATUS)){
            // The stored text is turned back into a constant by enum name, matching the name()
            // written by saveStatusPref.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        return Podcast_1611071986_037a3ff439_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it reflects the last request of any service instance, not a
     * live check.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = Podcast_1611071986_037a3ff439_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = Podcast_1611071986_037a3ff439_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //
    // Utilities
    //

    static Intent createLoadIntent(Context context, String filename) {
        // Targets this service explicitly, with ACTION_LOAD and no data URI.
        Intent i = new Intent(ACTION_LOAD, null, context, Podcast_1611071986_037a3ff439_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so the file loads whatever its age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Sent only after loader.save returns without throwing.
     */
    private void broadcastSaved(String filename){
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bcastIntent);
    }

    /**
     * The filename and id extras are added only when non-null; the status extra is always present.
     */
    private void broadcastError(final String filename, final String id){
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(id != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(bcastIntent);
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which use
     * a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.";
    }
}
