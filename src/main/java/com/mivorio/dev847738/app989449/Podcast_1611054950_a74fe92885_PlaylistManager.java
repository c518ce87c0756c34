/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time. It reports each outcome through local broadcasts. Every status change is
 * mirrored into shared preferences so other components can query progress through the static read
 * helpers. The static currentPlaylist is the state these steps share: a successful load or expand
 * replaces it, and expand and save read it. A cancel request is handled on the main thread in
 * onStartCommand, where it flags the in-flight task, and onHandleIntent checks those flags after
 * the work returns.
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

public class Podcast_1611054950_a74fe92885_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * setStatus keeps it in step with the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and is shared with anything calling
	 * getCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread after a load or
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile so a task created on the worker thread is visible to onStartCommand and onDestroy
	 * for cancellation; savePlaylist also stores its saver here.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	
	public Podcast_1611054950_a74fe92885_PlaylistManager() {
		super("Podcast_1611054950_a74fe92885_PlaylistManager");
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
		// During a save loadTask holds the saver (see savePlaylist), so the SAVING check leaves an
		// in-progress save running.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
			loadTask.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach a task
		// that onHandleIntent is still running; super still queues the cancel intent, and
		// onHandleIntent then does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null)
					loadTask.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
				if (expandTask != null)
					expandTask.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60*60*24);
				// With a null file name the error broadcast carries no file name extra, since
				// sendErrorBroadcast only adds non-null values.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// Cancellation is checked only after the load returns, so a playlist that was
					// read successfully is still discarded and reported as CANCELLED_LOADING.
					if (cancelled 
							|| (loadTask != null && loadTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on an uncancelled, successful load.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reports failure
							// without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				} else {
					String playlistId =  playlist.id;
					// All four array ids must be supplied; a missing one defaults to 0, which
					// Resources.getStringArray rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty file name is filtered here; a null one still reaches
					// savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title, and
							// the lines below copy over its author, image, description and link
							// before the resource tracks are added.
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expandTask != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = expandTask;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// A cancel that arrives during expansion throws away the expanded playlist,
					// even though it was built.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist before currentPlaylist
							// is replaced and before the broadcast is sent.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The status then moves on from EXPANDED to SAVING and ends as SAVED
							// or ERROR_SAVING, so readers see the save as the last step.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, fileName);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded or expanded yet, savePlaylist gets null and
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// If in onHandleIntent, then in background thread, so
				// cancel stuff in onStartCommand instead
			}
		}
	}

	/**
	 * Returns null on every failure path and records the reason in status; only the FRESH path
	 * notifies AudioService.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The clock is read before loading, so age is measured from the request time and
				// not from when the read finishes.
				long now = System.currentTimeMillis();
				loadTask.load(this, fileName);
				if (loadTask.isCancelled() || loadTask.isFailed())
					return null;
				// Example: now = 10,000,000 and timestamp = 9,000,000 give an age of 1,000,000 ms,
				// which is under the 86,400,000 default, so the playlist is fresh; a timestamp
				// later than now gives a negative age and is treated as stale.
				long fileAgeMilliseconds = now - loadTask.timestamp;
				// A max age of zero or less disables the staleness check
				if (maxAgeMilliseconds > 0L && (fileAgeMilliseconds < 0 || fileAgeMilliseconds > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist loaded = loadTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loaded);
				return loaded;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		} else
			return null;
	}
	
	/**
	 * The saver is stored in loadTask, so a cancel from onStartCommand can flag it.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		if (playlistToSave == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(playlistToSave);
			if (loadTask == null)
				return;
			try {
				loadTask.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(fileName, null);
			}
		}
	}
	
	/**
	 * commit is synchronous on this worker thread, so once setStatus returns, readStatus in
	 * another component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus value) {
		// The preference file name must match the one in readStatus; mode 0 is MODE_PRIVATE.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored. The stored value outlives the service, so it
	 * reports the last status set, not whether work is running. valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885.PlaylistManager", 0);
		if (prefs != null && prefs.contains(STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Passing a maximum age of 0 makes loadPlaylist skip its staleness check entirely.
	 */
	static Intent createLoadIntent(Context c, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Podcast_1611054950_a74fe92885_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Load regardless of the file's age
		return intent;
	}

	private void sendSavedBroadcast(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status extra is read when the broadcast is sent, so callers set the failure status
	 * first.
	 */
	private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * All action and broadcast names below are built from this prefix, while the extras use a
	 * different, fixed prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885" + ".PlaylistManager.";
	}

	static private final String STATUS = "STATUS";
	static public final String EXTRA_FILENAME = "com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME";
	static public final String EXTRA_FILES_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static public final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static public final String EXTRA_STATUS = "com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS";
	static public final String EXTRA_PLAYLIST_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.PLAYLIST_ID";
	static public final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static public final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static public final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static public final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static public final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static public final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static public final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static public final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
}
