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
 * An {@link IntentService} subclass for loading, expanding and saving audio playlist on a
 * background thread and notify the UI of progress.
 * 
 */
public class Podcast_1611070095_5b8deccac2_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of this service: set after a successful load or expand, and read by
	 * EXPAND and SAVE. It outlives onDestroy for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	public static String getActionPrefix() {
		return "com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2.PlaylistManager.";
	}

	/**
	 * Static fields initialize in text order, so this must stay above the ACTION_ and BROADCAST_
	 * constants that concatenate it, or they would start with "null".
	 */
	public static final String ACTION_PREFIX = getActionPrefix();

	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev847738.app989449.PlaylistManager.";

	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Actions
	/**
	 * Action to load the specified playlist. A broadcast is sent when load is complete.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action to expand the specified playlist. A broadcast is sent when expand is
	 * complete.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action to save the specified playlist. A broadcast is sent when save is complete.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Action to cancel any currently running playlist process.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts
	/**
	 * Action for a broadcast after a playlist is loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * Action for a broadcast when a playlist is not loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action for a broadcast after a playlist is expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Action for a broadcast after a playlist is saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * Action for a broadcast when a playlist manager error occurs.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras
	/**
	 * Used with {@link #ACTION_LOAD} and {@link #ACTION_SAVE} as a String parameter
	 * containing the file name for a playlist.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Used with {@link #ACTION_LOAD} as a long parameter containing the number of
	 * milliseconds after which a playlist is stale.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	/**
	 * Used with {@link #ACTION_EXPAND} as the integer resource ID of a string array
	 * containing file items to expand.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/**
	 * Used with {@link #ACTION_EXPAND} as the integer resource ID of a string array
	 * containing title items to expand.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	/**
	 * Used with {@link #ACTION_EXPAND} as the integer resource ID of a string array
	 * containing description items to expand.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	/**
	 * Used with {@link #ACTION_EXPAND} as the integer resource ID of a string array
	 * containing track type items to expand.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	/**
	 * Used with {@link #ACTION_EXPAND} as a boolean parameter indicating the playlist
	 * should be saved after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used with {@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_EXPANDED}
	 * and {@link #BROADCAST_ERROR} as a String parameter containing the playlist ID.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Returned as a {@link #BROADCAST_ERROR} string parameter, representing the status of
	 * the playlist manager when the error occurred.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Status is also persisted here so other components can read it through readStatus without a
	 * reference to the running service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2.PlaylistManager";

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Only ever set to true, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Podcast_1611070095_5b8deccac2_PlaylistManager() {
		super("Podcast_1611070095_5b8deccac2_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(
				this);
	}

	@Override
	public void onDestroy() {
		// A loader running during SAVING is left alone so the save can finish. Any pending or
		// running expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			// Stop any current loading
			if (playlistLoader != null
					&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
			}
		}

		// Stop any current expanding
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches a load or
	 * expand already running in onHandleIntent. The CANCEL intent is still queued, but
	 * onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If cancel requested, stop loading and expanding
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles playlist actions. This runs on a background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Parameters
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) when the caller
				// sends no age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);

				Playlist playlist = null;
				// A null or empty name ends with ERROR_LOADING. The error broadcast then carries
				// no filename extra.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					// Invalid file name for loading
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation is checked after loading. A cancelled expander from an earlier
				// EXPAND on this instance also reports this load as cancelled.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// Broadcast playlist loaded event
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Save current playlist
						currentPlaylist = playlist;

						// Parameters
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);

						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// Reached when loadPlaylist returned null without a cancel, for example STALE
					// or NOT_FOUND. Receivers tell these apart by EXTRA_STATUS.
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Parameters
					loadedIntent.putExtra(EXTRA_STATUS, status.name());
					loadedIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(loadedIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Parameters
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					// Invalid playlist for expanding
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Each ID defaults to 0. Resources.getStringArray throws NotFoundException for an
				// unknown ID, so callers must supply all four arrays.
				int filesResArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResArrayId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null one passes this check, but
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterLoading = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Resources res = getResources();
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				} else if (playlist != null && res != null) {

					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (playlistExpander != null) {
						String[] filesArray = res
								.getStringArray(filesResArrayId);
						String[] titlesArray = res
								.getStringArray(titlesResArrayId);
						String[] descriptionsArray = res
								.getStringArray(descriptionsResArrayId);
						String[] trackTypesArray = res
								.getStringArray(trackTypesResArrayId);

						// Copy settings from the old playlist that still apply
						playlistExpander.currentIndex = playlist.getCurrentIndex();
						playlistExpander.shuffleMode = playlist.shuffleMode;
						playlistExpander.repeatMode = playlist.repeatMode;
						playlistExpander.currentPosition = playlist.currentPosition;

						// Expand
						playlist = playlistExpander.expand(filesArray,
								titlesArray, descriptionsArray, trackTypesArray)
								.build();
					} else {
						playlist = null;
					}
				} else {
					// No resources for expanding
					playlist = null;
				}

				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This is called before currentPlaylist is replaced below, and it receives the
					// newly expanded playlist.
					AudioService.onPlaylistExpanded(playlist);

					// Broadcast playlist expanded event
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Save current playlist
						currentPlaylist = playlist;

						// Parameters
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);

						broadcastManager.sendBroadcast(loadedIntent);
					}

					// The SAVED or save-error broadcast follows the EXPANDED broadcast.
					if (saveAfterLoading) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// If nothing has been loaded or expanded yet, this is null and savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The timestamp is taken before loading, so time spent loading does not count
				// toward the playlist's age.
				long timeMillis = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long lastUpdated = playlistLoader.timestamp;
					long elapsedTimeMillis = timeMillis - lastUpdated;

					// A maxAgeMillis of 0 or less accepts any age. A negative elapsed time
					// (lastUpdated in the future) counts as stale. For example, with the one-day
					// default, lastUpdated 25 h ago gives 90,000,000 > 86,400,000, so the result
					// is STALE and null.
					if (maxAgeMillis <= 0
							|| (elapsedTimeMillis >= 0 && elapsedTimeMillis <= maxAgeMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException, because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Invalid filename for saving
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces any earlier loader. onDestroy skips cancelling it while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			// Save feed
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field serves this instance; the persisted copy serves readStatus callers in other
	 * components.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus("STATUS", s);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// Get or create a SharedPreferences instance
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			// Get or create a SharedPreferences editor
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns. It runs on the worker thread from onHandleIntent.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws if the stored name is no longer a
	 * PlaylistStatus constant, so renaming constants affects saved values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get or create a SharedPreferences instance
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			// Read status
			if (settings.contains("STATUS")) {
				String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast_1611070095_5b8deccac2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 takes the maxAgeMillis <= 0 path in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Load
														// regardless
														// of age
		return intent;
	}

	private void broadcastSaved(String filename) {
		// Broadcast playlist saved event
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Parameters
		loadedIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(loadedIntent);
	}

	/**
	 * EXTRA_STATUS reports the status at send time, so callers call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_ERROR);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Parameters
		loadedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(loadedIntent);
	}

}
