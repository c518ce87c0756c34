/*
 * Loads a saved playlist from a file, expands the current playlist from string-array resources and
 * saves it, reporting each outcome through local broadcasts. Requests run one at a time on the
 * IntentService worker thread in onHandleIntent. A cancel request is caught earlier, in
 * onStartCommand on the main thread, and marks the live loader and expander so that running work
 * can stop. The current playlist sits in a static field: load and expand replace it, while expand
 * and save read it, so a load or setCurrentPlaylist must come before them. Each step's status is
 * kept in a volatile field and also in SharedPreferences, where the static helpers can read it
 * without a service instance.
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

public class Podcast_1611070871_013703daba_PlaylistManager extends IntentService {
	
	/**
	 * Shared prefix for both the request actions and the broadcast actions, so all of them carry
	 * the same namespace.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev847738.app989449.".concat("Podcast_1611070871_013703daba.").concat("PlaylistManager.");
	public static final String ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD");
	public static final String ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND");
	public static final String ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE");
	public static final String ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");
	public static final String EXTRA_FILENAME = "com.mivorio.dev847738.app989449.".concat("PlaylistManager.extra.FILENAME");
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev847738.app989449.".concat("PlaylistManager.extra.PLAYLIST_ID");
	public static final String EXTRA_STATUS = "com.mivorio.dev847738.app989449.".concat("PlaylistManager.extra.STATUS");
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev847738.app989449.".concat("PlaylistManager.extra.MAX_AGE_MILLISECS");

	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX.concat("broadcast.PLAYLIST_EXPANDED");
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_LOADED");
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED");
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX.concat("broadcast.PLAYLIST_SAVED");
	public static final String ACTION_ERROR = ACTION_PREFIX.concat("broadcast.ERROR");
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev847738.app989449.".concat("PlaylistManager.extra.FILES_RES_ID");
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev847738.app989449.".concat("PlaylistManager.extra.TITLES_RES_ID");
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev847738.app989449.".concat("PlaylistManager.extra.DESCRIPTIONS_RES_ID");
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev847738.app989449.".concat("PlaylistManager.extra.TRACK_TYPES_RES_ID");
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev847738.app989449.".concat("PlaylistManager.extra.SAVE_AFTER_EXPANDING");

	public static final String PREFS_NAME = "com.mivorio.dev847738.app989449.".concat("Podcast_1611070871_013703daba.").concat("PlaylistManager");	
	public static final String PREF_STATUS = "STATUS";
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile. Set
	 * only through setStatus, which also writes it to preferences; broadcastError sends its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Kept in fields so that a cancel arriving on the main thread can reach the loader or expander
     * that onHandleIntent is running on the worker thread. savePlaylist also reuses the loader
     * field for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Static, so it outlives any one service instance; it is the input to expand and save and the
     * output of load and expand.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
	
	/**
	 * Set only by a cancel request; once set, any later load or expand on this instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;
    
    public Podcast_1611070871_013703daba_PlaylistManager() {
		super("Podcast_1611070871_013703daba_PlaylistManager");
	}

	public static String getActionPrefix() {
	      return ACTION_PREFIX;
	}
		    
	@Override
	public void onCreate() {
	    super.onCreate();
	    	    
	    // Get LocalBroadcastManager
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

    // Cancel any loading or expanding still in progress
    @Override
    public void onDestroy() {
    	// While saving, the loader field holds the saving loader, so it is left alone to let the
    	// write finish.
    	if (status != PlaylistStatus.SAVING && loader != null) {
        	if ( loader.isPending() || loader.isRunning()) {
        		loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
        	}
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    // A cancel request is handled here, before it is queued for onHandleIntent
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so cancel takes
    	// effect even while onHandleIntent is busy. The cancel intent is still passed to super and
    	// queued, and onHandleIntent then ignores it.
    	if (intent != null) {
        	final String action = intent.getAction();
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
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Extract parameters from the intent
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 × 60 × 60 × 1000 = 86,400,000 ms. createLoadIntent sends 0 instead, which
				// turns the age check in loadPlaylist off.
				long maxAgeMillisecs = 24 * 60 * 60 * 1000; // Default age is 24 hours
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
				// A missing or empty filename skips loading and goes straight to ERROR_LOADING.
				if ((filename != null && !"".equals(filename))) {
					// Attempt to load the playlist
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Stop if the service, the loader or the expander was cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// Set the loaded playlist as current
								final Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Podcast_1611070871_013703daba_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								localBroadcastManager.sendBroadcast(playlistLoadedIntent);								
							}
						} else {
							// Report error trying to load playlist
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point the status is whatever loadPlaylist left, such as
							// STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell the cases
							// apart.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);							
						}						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null) {
					final String playlistToExpandID = playlistToExpand.id;
					// Retrieve the parameters from the Intent
					int resourceRootFilenames = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x00000000);
					int resourceRootTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x00000000);
					int resourceRootDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x00000000);
					int resourceRootTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x00000000);
					final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);	
					// A null filename passes the empty-string test, so saving can still be
					// requested; savePlaylist then reports ERROR_SAVING.
					final boolean saveExpandedPlaylist = !"".equals(filenameToSave)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Expand the current playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// A new expander is stored in the field before work starts, so a
								// cancel arriving now can reach it. Id, image URL, description and
								// modification date are copied from the current playlist.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (expander != null) {
						    		String[] filenames = resources.getStringArray(resourceRootFilenames);
						    		String[] titles = resources.getStringArray(resourceRootTitles);
						    		String[] descriptions = resources.getStringArray(resourceRootDescriptions);
						    		String[] trackTypes = resources.getStringArray(resourceRootTrackTypes);
									expander.id = playlistToExpand.id;
									expander.imageUrl = playlistToExpand.imageUrl;
									expander.description = playlistToExpand.description;
									expander.dateModified = playlistToExpand.dateModified;
									expandedPlaylist = expander
											.expand(filenames, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// Stop if the expander was cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandID);
					} else {
						if (expandedPlaylist != null) {
							// AudioService is told about the expanded playlist first; the current
							// playlist is then replaced and the broadcast sent.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								// Set the expanded playlist as current
								final Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Podcast_1611070871_013703daba_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
								playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(playlistExpandedIntent);								
							}
							// Saving comes after the broadcast. savePlaylist moves the status on
							// to SAVING and then SAVED or ERROR_SAVING, replacing EXPANDED.
							if (saveExpandedPlaylist) {
								savePlaylist(expandedPlaylist, filenameToSave);
							}
						} else {
							// Report error trying to expand playlist
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistToExpandID);							
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			} else if (ACTION_SAVE.equals(action)){
				// Saves whatever is current; with no current playlist, or no filename,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				// Retrieve the filename from the Intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);	
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)){
				// Ignore
			}
		}
	}

	/**
	 * A fresh loader is made on each call. The result is null unless the file loads, is not
	 * cancelled or failed, and passes the age check; the status says which case occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Load the currently saved playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading does not add to the
				// file's age.
				long timeNow = System.currentTimeMillis();				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Check the age of the file
					long ageMillisecs = timeNow - loader.timestamp;
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds
					// the limit and the file is STALE. A negative age, meaning a timestamp in the
					// future, also counts as stale. maxAge ≤ 0 accepts any age.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// File is stale 
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh file is turned into a playlist; status FRESH is set and
						// AudioService is notified before returning.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} 
			} catch (FileNotFoundException e) {
				// File doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		return playlist;
	}

	/**
	 * isSaved is set true before the attempt and false on IOException. A null playlist or an empty
	 * filename leaves it false, so every failure path ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean isSaved = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
		    	isSaved = true;
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
						isSaved = false;
					}
				}
			}
		}
		if (!isSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
    
    /**
     * The field is updated first, so a broadcast sent right after carries the new status;
     * preferences are written after it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus(PREF_STATUS, status);
    }
    
    private void putStatus(String prefName, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
	        	// Store the enum by its name
	        	editor.putString(prefName, status.name());
	        	// commit writes synchronously on the worker thread, so a getStatus call made after
	        	// it returns sees the new value.
	        	editor.commit();
        	}
        }
    }
    
    /**
     * Reads preferences rather than the field, so callers need no service instance. The stored
     * status stays after the service ends. UNKNOWN is returned when the key is absent, and the
     * stored name is turned back into the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
        	if (settings.contains(PREF_STATUS)) {
        		statusValue = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }    			
    	return statusValue;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * A max age of 0 switches off the freshness check, so any saved file that loads is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context activity, String filename) {
        // Start the Service to load the playlist
		Intent loadIntent = new Intent(Podcast_1611070871_013703daba_PlaylistManager.ACTION_LOAD,
                null,
                activity, 
                Podcast_1611070871_013703daba_PlaylistManager.class);
    	loadIntent.putExtra(Podcast_1611070871_013703daba_PlaylistManager.EXTRA_FILENAME, filename);
    	loadIntent.putExtra(Podcast_1611070871_013703daba_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);					
	
	}
	
	/**
	 * Always carries the current status name. The filename and playlist ID are added only when
	 * non-null, so receivers must allow for either to be absent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		localBroadcastManager.sendBroadcast(intent);					
	}
}
