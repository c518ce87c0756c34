/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file through a Playlist.PlaylistLoader and keeps it only if it is recent enough. EXPAND
 * builds a new playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist to a file. Results go out as local broadcasts whose actions start with
 * getActionPrefix, and a successful load or expansion replaces the static currentPlaylist. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can read progress through readStatus.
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

public class Podcast_1611071082_2b9d2e6ed9_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets this, and nothing here clears it, so it lasts for the life of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast send this value's name, so setStatus
     * must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance; EXPAND and SAVE work on it, so a LOAD or
     * setCurrentPlaylist must come first.
     */
    private static Playlist currentPlaylist;
    public Podcast_1611071082_2b9d2e6ed9_PlaylistManager() {
        super("Podcast_1611071082_2b9d2e6ed9_PlaylistManager");
    }
    /**
     * Ends with a dot so suffixes such as "action.LOAD" form full action names; the preferences
     * file name is this string without that dot.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev847738.app989449.Podcast_1611071082_2b9d2e6ed9.PlaylistManager.";
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled, unless the status is SAVING, in
        // which case the loader is the one savePlaylist made and is left alone.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is caught here on the main thread because onHandleIntent takes queued intents
            // one at a time, so it could not reach work already in progress.
            if ((Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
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
        // The CANCEL intent is still passed to super and queued, and the last branch of
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
                // createLoadIntent passes 0, which loadPlaylist treats as no limit.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                // A null filename gives an ERROR broadcast with no FILENAME extra, while "" is
                // non-null and is sent as the FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // loadPlaylist runs to completion first, so cancellation is checked afterwards and
                // takes precedence over a playlist that did load.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before sending, so receivers calling
                        // getCurrentPlaylist already see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // With no cancellation and no playlist, status holds the reason loadPlaylist
                    // set: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader
                    // reported itself cancelled or failed.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if ((Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once, so every later step uses this snapshot; with
                // none, the outer else reports ERROR_EXPANDING without ids.
                final Playlist playlist = currentPlaylist;
                final String playlistId;
                Playlist expanded = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for one that does not, such as the 0 default.
                    final int filesId = intent.getIntExtra(
                            "com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra(
                            "com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra(
                            "com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra(
                            "com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test: with the flag true, savePlaylist later
                    // receives null and reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);
                                // The local copy shadows the field and reads it once.
                                final Playlist.PlaylistExpander expander = Podcast_1611071082_2b9d2e6ed9_PlaylistManager.this.expander;
                                // The source playlist's metadata is copied onto the expander
                                // before expand, so build() carries it into the new playlist.
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes precedence over a playlist that expand and build() still
                    // returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the new playlist before the broadcast goes out and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expanded);

                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast, and savePlaylist sets SAVING
                        // and then SAVED or ERROR_SAVING, so the stored status ends as a save
                        // status, not EXPANDED.
                        if (saveAfter) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, or a null or empty filename, savePlaylist only reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME"));
            } else if ((Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Handled in onStartCommand, not here
            }
        }
    }
    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * data is young enough; otherwise it returns null and the status records why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // Example: with a limit of 86,400,000 and a timestamp 25 hours old, age is
                    // 90,000,000, which exceeds the limit, so the status becomes STALE. A
                    // timestamp later than now gives a negative age, which is also STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                final PlaylistStatus newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                final PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }

        return newPlaylist;
    }
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to the error report below.
        if ((playlist != null) && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field, which is why onDestroy checks for SAVING before
            // cancelling that field.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error report, which is reached only on invalid input or
                // an IOException.
                return;
            } catch (IOException e) {
                // unable to save file
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so readStatus in another component sees the new value
        // once this returns.
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        // readStatus must open the same file name: the action prefix without its trailing dot.
        final SharedPreferences sharedPrefs = getSharedPreferences(
                Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getActionPrefix().substring(0, Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when no status was ever saved; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getActionPrefix().substring(0, Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    /**
     * Max age 0 disables the age check, so a load started from this intent accepts a playlist file
     * of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent service = new Intent(
                Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, context, Podcast_1611071082_2b9d2e6ed9_PlaylistManager.class);
        service.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", filename);
        service.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return service;
    }
    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }
    /**
     * The current status name is always sent; the filename and playlist id are added only when not
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
