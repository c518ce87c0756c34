/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist, expanding the
 * current one from string-array resources, and saving it, with each outcome reported by a local
 * broadcast. onHandleIntent picks a path by action: LOAD goes through loadPlaylist, EXPAND through
 * expandCurrentPlaylist and optionally savePlaylist, and SAVE straight to savePlaylist. Load and
 * expand results replace the static currentPlaylist, which is shared across the process and read
 * by later EXPAND and SAVE requests. Each stage goes through setStatus, which also writes the
 * status to SharedPreferences so the static is* helpers can query it without a service instance.
 * Cancellation arrives on the main thread in onStartCommand or onDestroy, while onHandleIntent
 * checks the flags only after each blocking step returns.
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

public class Podcast_1611071245_40396a0322_PlaylistManager extends IntentService {

	/**
	 * ACTION_CANCEL is acted on in onStartCommand instead, because IntentService runs queued
	 * intents one at a time and a cancel handled on the worker would only run after the work it
	 * targets.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them, each with
	 * CATEGORY_DEFAULT added.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.broadcast.ERROR";

	/**
	 * These keys use a shorter prefix than the actions and broadcasts, so they do not start with
	 * getActionPrefix().
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is stored here as the enum constant's name, and readStatus turns it back with
	 * valueOf.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Static, so every instance and every static caller sees the same playlist; it is written on
	 * the worker thread after a load or expand.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Set by ACTION_CANCEL and not cleared anywhere here, so once true every later LOAD or EXPAND
	 * on this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Podcast_1611071245_40396a0322_PlaylistManager() {
		super("Podcast_1611071245_40396a0322_PlaylistManager");
		// This in-memory value is not persisted until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(Playlist inCurrentPlaylist) {
		currentPlaylist = inCurrentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// No cancel is sent while SAVING, since savePlaylist puts a loader holding the playlist to
		// save into this field, and that save is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			// Cancellation marks the loader and expander so a load or expand in progress on the
			// worker can stop, then stopSelf() ends the service.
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

		// The cancel intent is still queued to the worker, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		boolean broadcastError = false;
		Playlist newPlaylist = null;
		String filename = null;

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is absent; createLoadIntent passes 0, which
			// turns the age check off.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist sets the status itself and returns null unless the saved file was
			// fresh.
			newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

			// Checked after the blocking load returns; the expander may be one left by an earlier
			// EXPAND on this instance.
			if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (newPlaylist != null) {
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast goes out, so a receiver calling getCurrentPlaylist
					// already sees the new playlist.
					Podcast_1611071245_40396a0322_PlaylistManager.currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}

			} else {
				// Broadcast that the playlist could not be loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is whatever loadPlaylist left, for example STALE or NOT_FOUND, so
				// receivers can tell why nothing loaded.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String id = null;

			// Expansion needs an existing playlist; without one the error broadcast carries
			// neither filename nor ID.
			if (currentPlaylist != null) {
				id = currentPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Each ID names a string-array resource that expandCurrentPlaylist reads.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// The save needs the flag set and a filename other than ""; a null filename passes
			// this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// A cancel that arrived before this point skips expansion entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else {
				newPlaylist = expandCurrentPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId);
			}

			// Catches a cancel from onStartCommand or onDestroy that came during expand().
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}

			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before currentPlaylist is replaced and before the EXPANDED
				// broadcast.
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Podcast_1611071245_40396a0322_PlaylistManager.currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}
				// Saving runs after the EXPANDED broadcast, so receivers get EXPANDED first and
				// then SAVED or ERROR.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError = true;
			}

			// Only set in the failed-expansion branch; earlier returns broadcast their own error.
			if (broadcastError) {
				broadcastError(null, id);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// SAVE always writes the current playlist; a null playlist or empty filename makes
			// savePlaylist broadcast ERROR_SAVING.
			newPlaylist = currentPlaylist;
			savePlaylist(newPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand()
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// A new loader per call replaces the field, so a cancel reaches the load now running.
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				// Taken before the load so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Cancelled or failed loads return null without changing the status;
				// onHandleIntent then decides between cancelled and not loaded.
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				// Example: now 10,000, timestamp 4,000 gives age 6,000, which is STALE under a max
				// age of 5,000; a timestamp of 12,000 gives −2,000, also STALE; a max age of 0
				// accepts both.
				long age = now - loader.timestamp;

				// A positive max age rejects saved playlists that are too old or dated in the future
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private Playlist expandCurrentPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist newPlaylist = null;
		if (currentPlaylist != null) {
			Resources res = getResources();
			if (res != null) {
				// Stored in the field so onStartCommand and onDestroy can cancel it; the new
				// playlist keeps the current ID and title.
				expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

				if (expander != null) {
					String[] filenames = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);

					// Copied so the expanded playlist keeps the current playlist's author, image,
					// description and link.
					expander.author = currentPlaylist.author;
					expander.imageUrl = currentPlaylist.imageUrl;
					expander.description = currentPlaylist.description;
					expander.link = currentPlaylist.link;

					newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
				}
			}
		}
		return newPlaylist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Any failed guard or an IOException falls through to ERROR_SAVING and an error broadcast
		// with the filename.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy checks for SAVING before
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error tail below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Every change is persisted at once, so another component calling readStatus sees the
		// latest stage, even after the service stops.
		this.status = newStatus;
		saveStatusPreference(PREF_KEY_STATUS, newStatus);
	}

	private void saveStatusPreference(String key, PlaylistStatus newStatus) {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit() writes synchronously, so the value is on disk before the next step
				// runs.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			if (settings.contains(PREF_KEY_STATUS)) {
				String statusName = settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	/**
	 * These read the persisted status, not a service field, so they work from any component
	 * holding a ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast_1611071245_40396a0322_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the age check in loadPlaylist, so a saved file of any age is
		// accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The current status name is always attached; filename and playlist ID are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.";
	}

}
