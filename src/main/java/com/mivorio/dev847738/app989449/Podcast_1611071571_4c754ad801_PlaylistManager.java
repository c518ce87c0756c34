/*
 * Runs playlist work as an IntentService, handling LOAD, EXPAND and SAVE intents one at a time on
 * its worker thread and reporting each outcome through local broadcasts. A successful load or
 * expand stores its playlist in the static loadedPlaylist, which a later EXPAND or SAVE reads, so
 * the order in which clients send intents matters. Each step records a PlaylistStatus in the
 * volatile field and in shared preferences, so other components can query progress through
 * getStatus and its helpers. A CANCEL intent is acted on in onStartCommand on the main thread,
 * because otherwise it would wait behind the intent being handled.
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

// A background service to sequentially load, (optionally) expand and save a playlist
public class Podcast_1611071571_4c754ad801_PlaylistManager extends IntentService
{
	// Private static variable to hold the in-memory loaded playlist
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread; it is also sent as
	 * the STATUS extra of every ERROR and PLAYLIST_NOT_LOADED broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set from onStartCommand on the main thread and checked by onHandleIntent on the worker
	 * thread; nothing resets it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	// Task attributes
	private volatile Playlist.PlaylistLoader loadTask;
	/**
	 * Each task field holds the most recent task so that CANCEL and onDestroy can flag it from the
	 * main thread; savePlaylist also reuses loadTask for saving.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	
	
	public Podcast_1611071571_4c754ad801_PlaylistManager()
	{
		super("Podcast_1611071571_4c754ad801_PlaylistManager");
	}

	// Replace the in-memory loaded playlist
	static void setLoadedPlaylist(Playlist playlist)
	{
		// Static, so the playlist outlives any one service instance and is shared with every
		// caller in the same process.
		loadedPlaylist = playlist;
	}
	
	// Make loadedPlaylist accessible to clients
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// All outcome broadcasts go through LocalBroadcastManager, so only receivers registered in
		// this app's process get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancelling here only flags the tasks; the worker thread sees the flag inside the task or
	 * through the isCancelled checks in onHandleIntent.
	 */
	@Override
	public void onDestroy()
	{
		// Unless saving, stop any load in progress
		if (status != PlaylistStatus.SAVING && loadTask != null)
		{
			if (loadTask.isPending() || loadTask.isRunning())
				loadTask.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;// Stop loading
		}
		if (expandTask != null)
		{
			if (expandTask.isPending() || expandTask.isRunning())
				expandTask.cancel();// Stop expanding
		}
		
		super.onDestroy();
	}

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier intent is still being handled; the CANCEL intent is still passed to super and
     * queued, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	String action;
    	
    	if (intent != null)
        {
	    	action = intent.getAction();
	    	if ("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.action.CANCEL".equals(action))
	    	{
	    		// Set a flag to halt the handler at key points
	    		cancelled = true;
	    		// Stop any tasks immediately
	    		if (loadTask != null)
		        	loadTask.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
		        if (expandTask != null)
		        	expandTask.cancel();
		        
		        // stopSelf leads to onDestroy, which repeats the cancellation for any task still
		        // pending or running.
		        stopSelf();
	    	}
        }
        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time; an action that matches none
	 * of the branches ends with no status change and no broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;
		String filename;
		long maxAgeMillis;
		
		if (intent == null)
			return;
		
    	action = intent.getAction();
		if ("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME");
			// When the extra is absent the limit defaults to 86400000 ms, which is 24 hours.
			maxAgeMillis = intent.getLongExtra(
					"com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

			// A missing or empty filename fails at once with ERROR_LOADING; when the name is null
			// the ERROR broadcast carries no FILENAME extra.
			if ((filename == null)|| "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked even when a playlist came back, so a late cancel still wins
			// and that playlist is dropped without being stored or broadcast.
			if (cancelled
					|| (loadTask != null && loadTask.isCancelled())
					|| (expandTask != null && expandTask.isCancelled()))
			{
				// User has cancelled task or service is terminating
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null)
			{
				// Save the loaded playlist in the static attribute
		        if (playlist != null)
		        {
					Intent bcast = new Intent();
					bcast.setAction("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.broadcast.PLAYLIST_LOADED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
		
					// loadedPlaylist is replaced before the broadcast is sent, so a receiver can
					// read it at once through getLoadedPlaylist.
					loadedPlaylist = playlist;
					bcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", filename);
					bcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(bcast);
		        }
			}
			else
			{
				Intent bcast = new Intent();
				bcast.setAction("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
	
				// STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING. It is ERROR_LOADING
				// also when the loader failed without throwing.
				bcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS", status.name());
				bcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(bcast);
			}
		}
		else if ("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.action.EXPAND".equals(action))
		{
			boolean saveOnceExpanded;
			
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on whatever LOAD, EXPAND or setLoadedPlaylist stored last; if nothing
			// is stored it ends in ERROR_EXPANDING with neither FILENAME nor PLAYLIST_ID in the
			// broadcast.
			Playlist fromPlaylist = loadedPlaylist;
			Playlist toPlaylist = null;
			String fromPlaylistID = null;
			String toPlaylistID = null;
			Resources res = null;
			String[] files = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;
			
			if (fromPlaylist != null)
			{
				fromPlaylistID = fromPlaylist.id;
				int filesId = intent.getIntExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME");
				// Saving needs a non-empty filename and the SAVE_AFTER_EXPANDING flag; a null
				// filename still passes this test and is then turned down by savePlaylist with
				// ERROR_SAVING.
				saveOnceExpanded = (!"".equals(filename)
						&& intent.getBooleanExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				boolean canExpand = true;

				// A CANCEL received before the expander is created ends the request with
				// CANCELLED_EXPANDING and the source playlist's id.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fromPlaylist.id);
					return;
				}
				else if (fromPlaylist == null)
					canExpand = false;
				else
				{
					res = getResources();
					if (res == null)
						canExpand = false;
				}

				if (canExpand)
				{
					// The new expander replaces any earlier one in expandTask, so CANCEL and
					// onDestroy act on this one.
					expandTask = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.title);
					if (expandTask != null)
					{
						// The four string-array resources are read by the ids from the intent and
						// passed to expand in that order; toPlaylist stays null when canExpand is
						// false.
						files = res.getStringArray(filesId);
						titles = res.getStringArray(titlesId);
						descriptions = res.getStringArray(descriptionsId);
						trackTypes = res.getStringArray(trackTypesId);
						// Carry the source playlist's properties over to the expanded one
						expandTask.title = fromPlaylist.title;
						expandTask.description = fromPlaylist.description;
						expandTask.author = fromPlaylist.author;
						expandTask.imageUrl = fromPlaylist.imageUrl;
						toPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				
				// A cancelled expansion is reported even if build returned a playlist, and that
				// playlist is then neither stored nor saved.
				if (expandTask != null && expandTask.isCancelled())
				{
					// User has cancelled task or service is terminating
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fromPlaylistID);
					return;
				}
				if (toPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist, which also becomes
					// loadedPlaylist below.
					AudioService.onPlaylistExpanded(toPlaylist);
					toPlaylistID = toPlaylist.id;
					if (toPlaylist != null)
					{
						// Broadcast the expanded playlist ID to the listener
						Intent bcast = new Intent();
						bcast.setAction("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
	
						loadedPlaylist = toPlaylist;
						bcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.PLAYLIST_ID", toPlaylistID);
						broadcastManager.sendBroadcast(bcast);
					}
					
					// The save runs after the PLAYLIST_EXPANDED broadcast, so listeners hear of
					// the new playlist before PLAYLIST_SAVED or an ERROR for the save;
					// savePlaylist moves the status from SAVING to SAVED or ERROR_SAVING.
					if (saveOnceExpanded)
						savePlaylist(toPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, fromPlaylistID);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.action.SAVE".equals(action))
		{
			// Should have an instance of the playlist in loadedPlaylist
			setStatus(PlaylistStatus.SAVING);
			// If loadedPlaylist is null or the filename is missing or empty, savePlaylist reports
			// ERROR_SAVING.
			filename = intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME");
			savePlaylist(loadedPlaylist, filename);
		}
		else if ("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.action.CANCEL".equals(action))
		{
			// Handled in onStartCommand above
		}
	}

	// Try to load the given playlist file. If the playlist is older than
	// maxAgeMillis, return null.
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Returns a playlist only when the load succeeds and is not stale; every other outcome
		// returns null and leaves the reason in status for the caller's broadcast.
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask == null)
			return null;
		
		try
		{
			// now is taken before loading, so the time spent reading the file does not count
			// toward the age.
			long now = System.currentTimeMillis();
			loadTask.load(this, filename);
			if (loadTask.isCancelled() || loadTask.isFailed())
			{
				setStatus(loadTask.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				return null;// Nothing to do
			}
			
			// Example: with maxAgeMillis 86400000 and a timestamp 25 hours back, age is 90000000,
			// which is over the limit, so STALE. A maxAgeMillis of 0 or less skips the test and
			// accepts any age, including a future timestamp.
			long age = now - loadTask.timestamp;
			if (maxAgeMillis > 0
					&& (age < 0 || age > maxAgeMillis))
			{
				// Stale: older than maxAgeMillis or dated in the future
				setStatus(PlaylistStatus.STALE);
			}
			else
			{
				playlist = loadTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the fresh playlist before onHandleIntent stores it and
				// broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// A missing file gives NOT_FOUND rather than ERROR_LOADING, so receivers can tell it
			// apart from a read failure.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	// Try to save the currently loaded playlist to the given file
	private void savePlaylist(Playlist loadedPlaylist, String filename)
	{
		// The parameter hides the static loadedPlaylist, so the playlist passed in is the one
		// saved; after EXPAND that is the new playlist.
		if (loadedPlaylist == null
				|| filename == null
				|| "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Saving goes through a PlaylistLoader built around the playlist and kept in loadTask;
			// because status is SAVING, onDestroy does not cancel it.
			loadTask = new Playlist.PlaylistLoader(loadedPlaylist);
			if (loadTask == null)
				return;
	
			try
			{
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The return skips the error path below, which is reached only when save throws an
				// IOException.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// Each change is also written with commit, which blocks until it is stored, so a getStatus
		// call from another component sees it right away.
		status = newStatus;
		// Make status persistent
		saveStatusToPrefs("STATUS", newStatus);
	}
	
	private void saveStatusToPrefs(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPref =
				getSharedPreferences("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager",
						MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The stored value outlives the service, so this reports the last step recorded, not whether
	 * the service is running; it is UNKNOWN only when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref =
				context.getSharedPreferences("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			if (sharedPref.contains("STATUS"))
				status = PlaylistStatus.valueOf(
						sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers look only at the persisted status; EXPANDED, SAVED, FRESH and every error or
	 * cancelled state make them return false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return
				(status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return
				(status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Builds an explicit LOAD intent for this service; a max age of 0 turns off the staleness
	 * check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.action.LOAD",
				null, context, Podcast_1611071571_4c754ad801_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);// Accept a playlist of any age
		
		return loadIntent;
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent bcast = new Intent();
		bcast.setAction("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.broadcast.PLAYLIST_SAVED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);

		bcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(bcast);
	}
	
	/**
	 * Every failure and cancellation uses this one ERROR action; callers set status first, so the
	 * STATUS extra says which case it was, and FILENAME and PLAYLIST_ID are added only when not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent bcast = new Intent();
		bcast.setAction("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);

		bcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			bcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			bcast.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(bcast);
	}

	/**
	 * The prefix matches this service's action and broadcast strings but not its extra keys, which
	 * start differently.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.";
	}
}
