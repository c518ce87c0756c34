/*
 * Loads, expands and saves a single playlist in the background, and reports each outcome to the
 * rest of the app through local broadcasts. IntentService queues start intents and hands them one
 * at a time to onHandleIntent on a worker thread, which picks a branch by comparing the action
 * with getActionPrefix() plus an action suffix. A cancel action is caught earlier, on the main
 * thread, in onStartCommand, so it can reach a task that is already running. Playlists pass
 * between steps through the static loadedPlaylist: a successful load or expand stores it, and
 * expand and save read it, so expand or save only work after one of those has succeeded. Every
 * status change goes through setStatus, which also writes it to shared preferences so the static
 * helpers can report progress without a service instance.
 */
package com.mivorio.dev847738.app989449;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio259112_PlaylistManager extends IntentService {

    // Appended to getActionPrefix()
    private static final String BROADCAST_ACTION_BASE = "broadcast.";
    /**
     * Receivers match the full name, for example getActionPrefix() followed by "broadcast.ERROR".
     */
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";

    // Appended to getActionPrefix()
    private static final String ACTION_BASE = "action.";
    /**
     * onHandleIntent and onStartCommand match actions as getActionPrefix() plus these suffixes,
     * for example the prefix followed by "action.LOAD".
     */
    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    //Parameters
    private static final String EXTRA_BASE = "com.mivorio.dev847738.app989449.PlaylistManager.extra.";
    /**
     * A value of zero or below turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() so receivers can tell cancellation, staleness, absence and read errors
     * apart.
     */
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev847738.app989449.Radio259112.PlaylistManager";
    private static final String STATE_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic before widening to
     * long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; //1 Day

    //playlist communication
    private static Playlist loadedPlaylist = null;
    /**
     * Static, so the playlist outlives the service instance between intents and can be read or set
     * by other classes in the process.
     */
    static void setLoadedPlaylist(final Playlist playlist){loadedPlaylist = playlist;}
    static Playlist getLoadedPlaylist(){return loadedPlaylist;}

    //broadcasting
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    //playlist management
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these tasks on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set only by a cancel intent and never cleared, so once set it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    public Radio259112_PlaylistManager() {
        super("Radio259112_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist keeps its saver in loadTask, so while SAVING, marking loadTask cancelled
        // would abort the write.
        if(status != PlaylistStatus.SAVING) {
            //Don't interrupt saving.
            if ((loadTask != null) && (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
            }
        }
        // An expansion is cancelled whatever the status is.
        if((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean cancel = false;
        // Runs on the main thread as soon as the intent arrives, before it is queued behind work
        // already in onHandleIntent.
        if(intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                cancel = true;
            }
        }

        if(cancel) {
            cancelled = true;
            if (loadTask != null) {
                loadTask.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                // Stored before any work so isLoadingOrExpanding already reports true while the
                // file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename fails at once with ERROR_LOADING and no loader is
                // created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist read before the
                    // cancel arrived is dropped rather than broadcast.
                    if(cancelled ||
                            ((loadTask != null) && loadTask.isCancelled()) ||
                                ((expandTask != null) && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if(playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status sent here is whatever loadPlaylist last set: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported failure
                        // without throwing.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // A local copy, so a concurrent setLoadedPlaylist cannot swap the playlist between
                // the null check and its use.
                final Playlist savedPlaylist = loadedPlaylist;
                final String playlistId;
                if(savedPlaylist != null) {
                    playlistId = savedPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one passes this test, and
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before the resource arrays are read, so a cancel that arrived
                    // earlier skips the expansion work entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,savedPlaylist.id);
                        return;
                    }else if (savedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expandTask = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.title);
                            if (expandTask != null) {
                                final String[] files, titles, descriptions, trackTypes;
                                // The four arrays are passed to expand together; the metadata
                                // copied below gives the expanded playlist the same description,
                                // image, author and date as the saved one.
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expandTask.description = savedPlaylist.description;
                                expandTask.imageUrl = savedPlaylist.imageUrl;
                                expandTask.author = savedPlaylist.author;
                                expandTask.dateModified = savedPlaylist.dateModified;
                                expandedPlaylist = expandTask.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancellation during expand takes priority over any playlist it returned.
                    if(expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    }else if (expandedPlaylist != null){
                        // The order is deliberate: status and AudioService first, then the
                        // broadcast, which also stores the result in loadedPlaylist, then the
                        // optional save, so the file written is the expanded playlist and the
                        // final status is SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                } else {
                    playlistId = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
            } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when it was read and is fresh; otherwise returns null and leaves
     * the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs){
        Playlist result = null;
        loadTask = new Playlist.PlaylistLoader();
        if(loadTask != null) {
            boolean stale = false;
            try {
                final long now =  System.currentTimeMillis();
                loadTask.load(this, filename);
                if(!loadTask.isCancelled() && !loadTask.isFailed()) {
                    //Check staleness
                    final long dateProcessed = loadTask.timestamp;
                    final long age = now - dateProcessed;
                    // Example: maxAge 86,400,000 and a timestamp two days old give age
                    // 172,800,000, so it is STALE; a timestamp later than now gives a negative age
                    // and is also treated as stale.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        //Stale
                        stale = true;
                        setStatus(PlaylistStatus.STALE);
                    }
                    if (!stale) {
                        result = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch (IOException e){
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING
     * and broadcasts an error.
     */
    private void savePlaylist(final Playlist playlist, final String filename){
        if((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in loadTask so the SAVING check in onDestroy keeps the write from being
            // cancelled.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if(loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException during the
        // write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Every status change goes through here so the field and the stored copy always match.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATE_STATUS, status);
    }

    private void storeStatus(final String key, final PlaylistStatus playlistStatus){
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
            if (sharedEditor != null) {
                sharedEditor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the stored status is up to date before the
                // broadcast that usually follows.
                sharedEditor.commit();
            }
           }
    }

    /**
     * Gives UNKNOWN when no status has been stored yet in this preferences file.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if((sharedPreferences != null) && sharedPreferences.contains(STATE_STATUS)) {
            final String storedValue = sharedPreferences.getString(STATE_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(storedValue);
        }
        return result;
    }

    /**
     * These helpers read the stored status, so they work from any component whether or not the
     * service is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Every action and broadcast name starts with this string.
     */
    public static String getActionPrefix(){
        return "com.mivorio.dev847738.app989449.Radio259112.PlaylistManager.";
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null,
                context, Radio259112_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so any file that is read without error
        // counts as fresh.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before sending, so a receiver that calls getLoadedPlaylist finds the new
        // playlist.
        loadedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * filename and playlistId are only added when non-null, so a receiver has to treat either
     * extra as possibly absent.
     */
    private void broadcastError(final String filename, final String playlistId){
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

}
