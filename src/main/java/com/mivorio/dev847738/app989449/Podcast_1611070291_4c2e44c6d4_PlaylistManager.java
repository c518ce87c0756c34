/*
 * Runs playlist load, expand and save requests as an IntentService, so requests are handled off
 * the main thread one at a time, while a cancel request is caught earlier in onStartCommand. LOAD
 * reads a saved playlist through PlaylistLoader and checks its age. EXPAND builds a fuller
 * playlist from the static current playlist plus string-array resources through PlaylistExpander,
 * and may save the result. SAVE writes the current playlist to a file. Each step records its
 * PlaylistStatus in a field and in private shared preferences, which the static query methods
 * read, and reports its outcome as a local broadcast.
 */
package com.mivorio.dev847738.app989449;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev847738.app989449.Playlist.PlaylistExpander;
import com.mivorio.dev847738.app989449.Playlist.PlaylistLoader;
import com.mivorio.dev847738.app989449.Playlist.PlaylistLoader.LoadCancelState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1611070291_4c2e44c6d4_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread by setStatus and read in onDestroy on the main thread, hence
	 * volatile; its name is also copied into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; the main thread sets its cancelState from
	 * onStartCommand or onDestroy while the worker thread is using it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; the worker checks it after loading and before expanding.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives a single service instance: a load or expand stores its result here,
	 * and a later EXPAND or SAVE intent reads it.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast_1611070291_4c2e44c6d4_PlaylistManager()
	{
		super("Podcast_1611070291_4c2e44c6d4_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress keeps its loader untouched, so the file write is not marked
		// cancelled; the expander is cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning())) 
				loader.cancelState = LoadCancelState.CANCELLED;
		}
			
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// the loader and expander even while the worker is busy with an earlier request.
		if (intent != null)
		{
			if ("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
					loader.cancelState = LoadCancelState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The intent is still passed on, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				// Parse the loader parameters
				String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME");
				// A missing extra gives 86400000 ms; createLoadIntent sends 0, which turns the age
				// check off.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				// An empty or missing filename fails before any loader is created, and the error
				// broadcast carries ERROR_LOADING.
				if (filename == null || "".equals(filename))
				{		
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked after loading because a cancel arrives from the main thread while
				// loadPlaylist runs; a cancel wins over whatever the load produced.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{
					// Broadcast the load success
					if (playlist != null) 
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // The loaded playlist becomes the input for a later EXPAND or SAVE before
					    // listeners hear of it.
					    currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", filename);
					    broadcastIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else if (playlist == null)
				{
				    // A null result is already explained by the status that loadPlaylist set, such
				    // as STALE, NOT_FOUND or ERROR_LOADING, and this broadcast carries that
				    // status.
				    Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcastIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS", status.name());
				    broadcastIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", filename);
				    broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if ("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Parse the expander parameters
				Playlist raw = currentPlaylist;
				
				// EXPAND needs a playlist that an earlier LOAD, EXPAND or setCurrentPlaylist
				// stored; without one it fails with neither filename nor id.
				if (raw == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String rawId = raw.id;
				// Each id names a string-array resource; the four arrays are passed to expand in
				// this order.
				int filesResId = intent.getIntExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME");
				// Saving needs the extra to be true and the filename not to be empty; a null
				// filename passes this test, but savePlaylist then reports ERROR_SAVING.
				boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(
						"com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// Expand the playlist
				Playlist playlist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, raw.id);
					return;
				}
				else if (raw != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Stored in the field before use so a CANCEL on the main thread can reach
						// it during the expand.
						expander = new PlaylistExpander(raw.id, raw.title);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							PlaylistExpander expander2 = expander;
							// Metadata that the constructor does not take is copied from the raw
							// playlist, so the expanded playlist keeps it.
							expander2.sourceUrl = raw.sourceUrl;
							expander2.type = raw.type;
							expander2.description = raw.description;
							expander2.extra = raw.extra;
							playlist = expander2.expand(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation is tested before the null check, so a cancelled expand reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, rawId);
					return;
				}
				else if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, rawId);
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the new playlist before the broadcast goes out and
					// before any save.
					AudioService.onPlaylistExpanded(playlist);
				}

				// Broadcast the expansion success
				if (playlist != null) 
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    currentPlaylist = playlist;
				    broadcastIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				    broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Saving runs last, after currentPlaylist already holds the expanded playlist, and
				// sends its own saved or error broadcast.
				if (playlist != null && savePlaylist) savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the last load or expand left; a null playlist or an empty
				// filename ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.action.CANCEL".equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loaded and is fresh. Every other path returns null
	 * after setting a status, except a cancelled load, which leaves LOADING for the caller to
	 * replace. With a max age of 86400000 and a file stamped 90000000 ms ago, timeDiff exceeds the
	 * limit and the status becomes STALE. A stamp later than now gives a negative diff, which is
	 * also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long timeDiff = timestamp - loader.timestamp;
					if (maxAgeMillisecs > 0 && 
							(timeDiff < 0 || timeDiff > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				// This handler is reached before the IOException one because FileNotFoundException
				// is a subclass of it, so a missing file reports NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Writes through a new PlaylistLoader that wraps the playlist; this replaces the loader field,
	 * and onDestroy leaves it running because the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);				
					// Sent only after the write returned without an exception.
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Each status change is also stored, so the static getters, called with any context, can see
	 * the service's progress.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatusPreference("STATUS", status);
	}
	
	private void putStatusPreference(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
		    	editor.putString(key, status.name());
		    	// commit writes synchronously, so the stored status is on disk before the
		    	// request's next step runs.
		    	editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that names no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return  getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds an explicit LOAD intent for this service; the max age of 0 accepts a saved copy of
	 * any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.action.LOAD", null, 
				context, Podcast_1611070291_4c2e44c6d4_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The shared start of each action and broadcast name used here, which lets receivers match
	 * them.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.";
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", filename);
	    broadcastManager.sendBroadcast(broadcastIntent);

	}
	
	/**
	 * Failure and cancellation paths share this broadcast, and the status extra tells them apart;
	 * the filename and id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.broadcast.ERROR");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null)
	    	broadcastIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", filename);
	    if (playlistId != null)
	    	broadcastIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    broadcastManager.sendBroadcast(broadcastIntent);		
	}
}
