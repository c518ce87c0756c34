/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught in onStartCommand on the main thread, so they can flag work that is
 * already running. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, and the static readStatus helpers read it back from other components. Results go
 * out as local broadcasts. The loaded or expanded playlist is kept in the static lastPlaylist,
 * which EXPAND uses as its base and SAVE writes out, so a LOAD (or setLastPlaylist) has to come
 * before either.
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

public class Podcast_1611054720_ef80d61f89_PlaylistManager
	extends IntentService
{
	private static final String LOAD_ACTION = "com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.broadcast.ERROR";

	private static final String FILENAME_EXTRA = "com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_EXTRA = "com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev847738.app989449.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS_EXTRA = "com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS";
	private static final String FILES_ID_EXTRA = "com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_ID_EXTRA = "com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_ID_EXTRA = "com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_ID_EXTRA = "com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager";

	/**
	 * Static, so it is shared by every instance of the service. It is set just before the LOADED
	 * and EXPANDED broadcasts, so receivers can fetch the playlist with getLastPlaylist.
	 */
	private static Playlist lastPlaylist = null;
	
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile. savePlaylist also stores its saving task in this field.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * Set by a CANCEL intent on the main thread, then checked by the worker after a load and
	 * before an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix()
		{ return "com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager."; }
	
	/**
	 * broadcastError also reads this for its STATUS extra, so every error path sets the status
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static void setLastPlaylist(Playlist pl)
		{ lastPlaylist = pl; }
	static Playlist getLastPlaylist()
		{ return lastPlaylist; }
	
    public Podcast_1611054720_ef80d61f89_PlaylistManager()
		{ super("Podcast_1611054720_ef80d61f89_PlaylistManager"); }

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, loadTask holds the save task created in savePlaylist, so it is left alone
		// and only a real load is cancelled. An expansion is cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING)
		{
			if (loadTask != null)
			{
				if ((loadTask.isPending()) || (loadTask.isRunning()))
					loadTask.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
			}
		}
		if (expandTask != null)
		{
			if ((expandTask.isPending()) || (expandTask.isRunning()))
			{
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
    {
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent joins the worker queue. A
			// cancel therefore reaches the tasks that onHandleIntent is still running, instead of
			// waiting behind them.
			if (CANCEL_ACTION.equals(action))
			{
				cancelled = true;
				if (loadTask != null)
					loadTask.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
				if (expandTask != null)
				{
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
    protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// With no extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				// createLoadIntent passes 0, which turns off the age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, 24 * 60 * 60 * 1000);
				if (fileName != null && !(fileName.equals("")))
				{
					Playlist pl = loadPlaylist(fileName, maxAgeMillis);
					// Checked after loading, because a CANCEL may arrive while the load runs; a
					// playlist that did load is then discarded. expandTask keeps its value from
					// any earlier EXPAND handled by this instance, and if that task was cancelled,
					// this load also ends as cancelled.
					if (cancelled || ((loadTask != null) && (loadTask.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (expandTask != null && (expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (pl != null)
					{
						if (pl != null)
						{
							// Tell the world that the Playlist is loaded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = pl;
							broadcast.putExtra(FILENAME_EXTRA, fileName);
							broadcast.putExtra(PLAYLIST_ID_EXTRA, pl.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// Reached when nothing was cancelled but no playlist came back, meaning
						// the file was stale, missing or failed to load.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set in loadPlaylist(), such as STALE or NOT_FOUND. If
						// the loader failed without throwing, it is ERROR_LOADING.
						broadcast.putExtra(STATUS_EXTRA, status.name());
						broadcast.putExtra(FILENAME_EXTRA, fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// A null or empty file name fails at once, without starting a loader. A null
					// name is left out of the error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion builds on the playlist last loaded or expanded. If there is none,
				// the outer else below reports ERROR_EXPANDING with neither a file name nor an id.
				Playlist originalPlaylist = lastPlaylist;
				Playlist pl = null;
				if (originalPlaylist != null)
				{
					final String playlistId = originalPlaylist.id;
					// Each id names a string array resource. The four arrays are passed to expand
					// in the order files, titles, descriptions, track types.
					final int expansionFilesId = intent.getIntExtra(FILES_ID_EXTRA, 0);
					final int expansionTitlesId = intent.getIntExtra(TITLES_ID_EXTRA, 0);
					final int expansionDescriptionsId = intent.getIntExtra(DESCRIPTIONS_ID_EXTRA, 0);
					final int expansionTrackTypesId = intent.getIntExtra(TRACK_TYPES_ID_EXTRA, 0);
					final String fileName = intent.getStringExtra(FILENAME_EXTRA);
					// Only an empty name turns saving off here. A null name with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(fileName)) && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
					// A cancel received earlier in this instance stops the expansion before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else
					{
						if (originalPlaylist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								expandTask = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
								if (expandTask != null)
								{
									String[] fileNames = res.getStringArray(expansionFilesId);
									String[] titles = res.getStringArray(expansionTitlesId);
									String[] descriptions = res.getStringArray(expansionDescriptionsId);
									String[] trackTypes = res.getStringArray(expansionTrackTypesId);
									// The expander starts with only the original's id and title,
									// so the remaining metadata is copied in for the built
									// playlist to keep.
									expandTask.description = originalPlaylist.description;
									expandTask.imageUrl = originalPlaylist.imageUrl;
									expandTask.author = originalPlaylist.author;
									expandTask.link = originalPlaylist.link;
									pl = expandTask
										.expand(fileNames, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}
					
					// Checked after expand returns, since a cancel from the main thread can stop
					// the expander partway through.
					if ((expandTask != null) && (expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (pl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the expanded playlist, before lastPlaylist is replaced by it.
						AudioService.onPlaylistExpanded(pl);
						// Tell the world that the Playlist is expanded
						if (pl != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = pl;
							broadcast.putExtra(PLAYLIST_ID_EXTRA, pl.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so receivers learn of the
						// expansion even if the save then fails.
						if (saveAfterExpanding)
							savePlaylist(pl, fileName);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				// Saves whatever lastPlaylist holds at this moment. A null playlist, or a null or
				// empty name, ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Returns the playlist only when it loaded, was not cancelled and is fresh. Every other
	 * outcome returns null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING. A
	 * load that was cancelled without failing leaves the status at LOADING, and the caller then
	 * sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, long maxAgeMillis)
	{
		Playlist pl = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null)
		{
			try
			{
				// Taken before load, so the time spent reading the file does not add to the age.
				final long datenow = System.currentTimeMillis();
				loadTask.load(this, fileName);
				if (!loadTask.isCancelled() && !(loadTask.isFailed()))
				{
					long age = datenow - loadTask.timestamp;
					// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
					// before now, the age is 90,000,000, so the result is STALE. A timestamp after
					// now gives a negative age, which is also STALE. A max age of 0 or less
					// accepts any age.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						pl = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// lastPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(pl);
					}
				}
				else if (loadTask.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Reuses loadTask for the save, which is why onDestroy skips cancelling it while the status is
	 * SAVING. Success returns early after the SAVED broadcast. Every failure, including a null
	 * playlist or a null or empty name, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, final String filename)
	{
		if ((pl != null) && (filename != null) && !(filename.equals("")))
		{
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(pl);
			if (loadTask != null)
			{
				try
				{
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field serves this instance and broadcastError. The preference lets other components read
	 * the status through readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatusPref("STATUS", newStatus);
	}
	
	private void putStatusPref(final String key, final PlaylistStatus value)
	{
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, 0);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after this sees the
				// new value.
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, 0);
		if (sp != null)
		{
			if (sp.contains("STATUS"))
				result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Builds an explicit intent for this service. Starting it queues a LOAD that accepts the file
	 * however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Podcast_1611054720_ef80d61f89_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}
	
	private void broadcastSaved(final String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Either id may be null, and a null id is left out of the broadcast. The STATUS extra holds
	 * whatever status was set last, so callers set the status first.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (fileName != null)
		{
			intent.putExtra(FILENAME_EXTRA, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
