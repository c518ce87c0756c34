/*
 * Loads, expands and saves a playlist in the background, handling one queued request at a time and
 * reporting each outcome through local broadcasts. The intent's action picks the load, expand or
 * save branch of onHandleIntent. File work goes through a Playlist.PlaylistLoader in loadPlaylist
 * and savePlaylist, while expansion builds a new playlist with a Playlist.PlaylistExpander from
 * string-array resources. Every step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll it through the static status helpers. The static
 * currentPlaylist is read by expand and save and replaced by load and expand, and cancel intents
 * are acted on in onStartCommand before they are queued.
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

public class Podcast_1611071720_d6e99d30d5_PlaylistManager
        extends IntentService {

    /**
     * Expander of the latest expand request. It is volatile because the main thread reads it in
     * onStartCommand and onDestroy to cancel it while the worker thread uses it.
     */
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Loader of the latest load or save, replaced on each call so that a cancel from the main
     * thread reaches the one currently running.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Last status set through setStatus, also sent as EXTRA_STATUS in error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent and never cleared in this class, so later load and expand requests
     * handled by the same instance also report a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared with callers of setCurrentPlaylist and getCurrentPlaylist and
     * outlives a single service instance.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which must run before any broadcast is sent.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast_1611071720_d6e99d30d5_PlaylistManager() {
        // The name is passed to IntentService, which uses it to name its worker thread.
        super("Podcast_1611071720_d6e99d30d5_PlaylistManager");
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

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish, and any other pending or running loader is
        // cancelled by setting its cancelState field.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the request in progress.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, a cancel included, is still queued here for onHandleIntent, where a cancel
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and ends with ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked from three sources: the flag, the loader, and any
                    // expander left over from an expand request.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        // broadcast existing/loaded playlist
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is switched before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Reached when no playlist came back without a cancel. The status is then
                        // whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING if the loader reported failure without throwing.
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current playlist, so a load must have set it first,
                // otherwise the request ends with ERROR_EXPANDING.
                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    Playlist playlist;
                    final String currentPlaylistId = oldPlaylist.id;
                    // Missing resource-id extras default to 0, so callers must supply all four
                    // ids.
                    final int playlistFileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. For example, with the flag true and no
                    // filename, saveAfterExpanding is true and savePlaylist then ends with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion began skips the expander entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendErrorBroadcast(null, oldPlaylist.id);
                        playlist = null;
                    } else {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expanded playlist keeps the old id and name and takes the old
                            // description, image, author and link.
                            builder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                            if (builder != null) {
                                final String[] files = resources.getStringArray(playlistFileResId);
                                final String[] titles = resources.getStringArray(playlistTitlesResId);
                                final String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
                                final String[] titleTypes = resources.getStringArray(trackTypesResId);
                                builder.description = oldPlaylist.description;
                                builder.imageUrl = oldPlaylist.imageUrl;
                                builder.author = oldPlaylist.author;
                                builder.link = oldPlaylist.link;

                                // The four arrays are handed to the expander as they are, and
                                // build produces the new playlist.
                                playlist = builder.expand(files, titles, descriptions, titleTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancel that landed while expand and build were running is detected here,
                    // after the work is done, and the result is dropped.
                    if (builder != null && builder.isCancelled()) {
                        // cancel issued before completed
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                    } else if (playlist != null) {
                        // EXPANDED is only a passing status when saveAfterExpanding is true,
                        // because savePlaylist then overwrites it with SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called with the expanded playlist before currentPlaylist is switched to
                        // it.
                        AudioService.onPlaylistExpanded(playlist);

                        // broadcast expanded playlist
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // This switch happens after AudioService.onPlaylistExpanded, so that
                            // callback still sees the old playlist as current.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // save new playlist?
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                    }
                } else {
                    // No current playlist means there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // currentPlaylist may be null here, in which case savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The new loader is published to the field before load starts, so a cancel can reach it
        // mid-load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            Playlist playlist = null;

            try {
                // The time is taken before loading, so age is measured from the start of the
                // request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long curAge = now - loader.timestamp;

                    // For example, with the default maximum of 86400000 ms and a timestamp two
                    // days old, curAge is 172800000, which is above the maximum, so the result is
                    // STALE and null. A negative age, from a future timestamp, is stale as well,
                    // and a maximum of 0 turns the check off.
                    if (maxAgeMillis > 0 && (curAge < 0 || curAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // load playlist
                        playlist = loader.getPlaylist(Podcast_1611071720_d6e99d30d5_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent
                        // broadcasts it or makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            // Null unless the load succeeded and passed the age check.
            return playlist;
        } else {
            return null;
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails without touching the loader.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the playlist to be written. Storing it in the field lets onDestroy
            // see a save in progress and leave it running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    // SAVED is set before the broadcast, so receivers polling getStatus already
                    // see it.
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is mirrored to shared preferences, so other components can read it
        // through getStatus without binding to the service.
        saveStatus(TOTAL_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(TOTAL_PREFERENCES, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor prefsEdit = prefs.edit();

            if (prefsEdit != null) {
                prefsEdit.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current as soon as setStatus returns.
                prefsEdit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws if the stored text does not
     * name a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(TOTAL_PREFERENCES, MODE_PRIVATE);

        if (prefs != null && prefs.contains(TOTAL_STATUS)) {
            // The default passed to getString is never used here, because contains was checked
            // first.
            status = PlaylistStatus.valueOf(prefs.getString(TOTAL_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only while a load or an expansion is under way, since every finished outcome stores a
     * different status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING also covers the start of a save that follows an expansion.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast_1611071720_d6e99d30d5_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the max age check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    private void sendSavedBroadcast(String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read when the broadcast is built, so setStatus must run before
        // sendErrorBroadcast, as every caller here does.
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    /**
     * The prefix is shared by the action and broadcast names, while the extras use their own
     * separate prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    public static final String EXTRA_FILENAME = "com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = "com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Name of the preferences file holding the status under the key TOTAL_STATUS.
     */
    public static final String TOTAL_PREFERENCES = "com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5.PlaylistManager";

    public static final String TOTAL_STATUS = "STATUS";
}
