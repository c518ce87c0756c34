/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the volatile field and in SharedPreferences, so other components can poll it through readStatus
 * and the is* helpers without binding to the service. The loaded or expanded playlist is kept in a
 * static field that outlives any one service instance, and a later expand or save reads it from
 * there. A cancel intent is caught in onStartCommand on the main thread so it can stop a task that
 * the worker thread is still running.
 */
package com.mivorio.dev847738.app989449;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1611070417_01f515ed5b_PlaylistManager extends IntentService {
	/**
	 * Set before the loaded or expanded broadcast goes out, so receivers can read it through
	 * getCurrentPlaylist; save writes out whatever playlist it holds at that moment.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private static final String EXTRA_PREFIX = "com.mivorio.dev847738.app989449.PlaylistManager.extra.";
	private static final String ACTION_PREFIX = "com.mivorio.dev847738.app989449.Podcast_1611070417_01f515ed5b.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private LocalBroadcastManager broadcastManager;
	private static final String PREFERENCES_NAME = "com.mivorio.dev847738.app989449.Podcast_1611070417_01f515ed5b.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Mirrors the last value written by updateStatus; error and not-loaded broadcasts copy its
	 * name, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * Written on the main thread and read on the worker thread, hence volatile; once set it stays
	 * true for this service instance, so every later load or expand in the same instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelRequested;

	public Podcast_1611070417_01f515ed5b_PlaylistManager() {
		super("Podcast_1611070417_01f515ed5b_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save, loadTask holds the loader that is writing the file, so it is left alone
		// to let the save finish; the expand task is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null) { 
			    if(loadTask.isPending() || loadTask.isRunning()) {
				loadTask.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED; }
			}
		}
		
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel reaches the running task at
		// once instead of waiting behind it in the queue.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelRequested = true;
			if (loadTask != null) {
				loadTask.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED; }
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued through super, and onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day, but createLoadIntent sends 0, which turns the age check in
				// loadPlaylist off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				Playlist playlist = null;
				if ((filename == null) || ("".equals(filename))) {
		        	updateStatus(PlaylistStatus.ERROR_LOADING);
		            sendErrorBroadcast(filename, null);
		            return;
		         }
				playlist = loadPlaylist(filename, maxAgeMillisecs);

		        // Check to see if cancelled
		        if (cancelRequested 
		        	|| ((loadTask != null) && (loadTask.isCancelled()))
		                || ((expandTask != null) && (expandTask.isCancelled()))) {
		        	updateStatus(PlaylistStatus.CANCELLED_LOADING);
		            sendErrorBroadcast(filename, null);
		            return;
		        }

				// A null playlist here means loadPlaylist already set STALE, NOT_FOUND or
				// ERROR_LOADING, and the not-loaded broadcast below carries that status.
				if (playlist != null) {
					// Set current playlist
					if (playlist != null) {
						Intent loadedBroadcast = new Intent();
						loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedBroadcast.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = playlist;
						loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
						loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedBroadcast);
					}
					return;
				}
				Intent noPlaylistBroadcast = new Intent();
				noPlaylistBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				noPlaylistBroadcast.addCategory("android.intent.category.DEFAULT");
				noPlaylistBroadcast.putExtra(EXTRA_STATUS, status.name());
				noPlaylistBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(noPlaylistBroadcast);
				
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist partialPlaylist = currentPlaylist;
				if (partialPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = null;
				String filename = "";
				if (partialPlaylist != null) {
					playlistId = partialPlaylist.id;
				}
				
				// All four ids default to 0, so the caller must supply each one for getStringArray
				// to resolve it.
				int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				int typesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test, so saveAfterExpanding can still be true;
				// savePlaylist then rejects the null name and reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelRequested) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, partialPlaylist.id);
					return;
				} else if (partialPlaylist != null) {
					// Read resources
					final Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the partial playlist's id and title, takes its
						// other metadata, and then builds the full playlist from the four parallel
						// string arrays.
						expandTask = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
						if (expandTask != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(typesResId);
							expandTask.author = partialPlaylist.author;
							expandTask.imageUrl = partialPlaylist.imageUrl;
							expandTask.description = partialPlaylist.description;
							expandTask.link = partialPlaylist.link;
							expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
		        // Check to see if cancelled
		        if ((expandTask != null) && (expandTask.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	sendErrorBroadcast(null, playlistId);
		        	return;
		        }
		        if (expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before currentPlaylist is
					// replaced and the broadcast is sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent setCurrentPlaylistBroadcast = new Intent();
						setCurrentPlaylistBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						setCurrentPlaylistBroadcast.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = expandedPlaylist;
						setCurrentPlaylistBroadcast.putExtra(EXTRA_PLAYLIST_ID, 
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(setCurrentPlaylistBroadcast);
					}
					// The save runs inside the same handler call, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename); 
					}
		        } else {
		        	updateStatus(PlaylistStatus.ERROR_EXPANDING);
		        	sendErrorBroadcast(null, playlistId);
		        }
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
		        // ERROR_SAVING.
		        savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// began and not from after the file I/O.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				// Check to see if cancelled
				if ((loadTask.isCancelled()) || (loadTask.isFailed())) {
					return null;
				}
				long age = now - loadTask.timestamp;
				// A future timestamp (negative age) also counts as stale; for example, with a
				// one-day limit a file saved two days earlier gives an age of 172800000 ms, which
				// is more than 86400000, so the result is STALE.
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) { 
		    		updateStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = loadTask.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
        		updateStatus(PlaylistStatus.NOT_FOUND);
        		return null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_LOADING);
		return null;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
    		updateStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
         }
		updateStatus(PlaylistStatus.SAVING);
        // The save replaces loadTask with a loader that wraps the playlist, which is why onDestroy
        // skips cancelling loadTask while the status is SAVING.
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask == null) {
        	return;
        }
        try {
			loadTask.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
	        sendSavedBroadcast(filename);
	        return;
		} catch (IOException e) {
			e.printStackTrace();
		}
        updateStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
	}
	
	private void updateStatus(PlaylistStatus newStatus) {
		// The field and the stored value are updated together, so this service and other
		// components see the same status.
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so readStatus called right after this returns the
				// new value.
				edit.commit();
			}
			
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Without a stored key the result is UNKNOWN; a stored name must match a PlaylistStatus
		// constant, or valueOf throws.
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
				String name = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				value = PlaylistStatus.valueOf(name);
			}
		}
		return value;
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
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast_1611070417_01f515ed5b_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check, so any saved playlist is accepted no matter
		// how old it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent savedBroadcast = new Intent();
		savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		savedBroadcast.addCategory("android.intent.category.DEFAULT");
		savedBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedBroadcast);
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory("android.intent.category.DEFAULT");
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		// Filename and id are added only when present, so receivers must allow either extra to be
		// missing.
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcast);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
