/*
 * Shows a podcast episode list and drives its playback and downloads through two bound services:
 * an audio playback service and an audio cache service. onCreate either builds the playlist at
 * once from resource arrays or asks the playlist manager service to load or expand it. That answer
 * comes back as a local broadcast, and PlaylistManagerReceiver then swaps in the new playlist,
 * syncs it with the audio service and rebuilds the list. onStart binds both services and registers
 * four local receivers, and onStop saves the playlist, cancels the cache task, unbinds and
 * unregisters, so the two must stay paired. CacheStatusTask brings each episode's cache entry in
 * line with stored files and player state, while the context menu, options menu and transport
 * buttons turn user choices into service intents.
 */
package com.mivorio.dev847738.app989449;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev847738.app989449.AudioService.PlaybackState;
import com.mivorio.dev847738.app989449.CacheItem.CacheStatus;
import com.mivorio.dev847738.app989449.Playlist.AdvanceReason;
import com.mivorio.dev847738.app989449.Playlist.RepeatMode;
import com.mivorio.dev847738.app989449.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to EpisodeAdapter as three of its constructor arguments in setUpList,
 * so the adapter and its view holders call back into openEpisode, populateContextMenu and the
 * other listener methods here.
 */
public class Podcast_1610990882_32255073da extends MivorioActivity
		implements
			View.OnClickListener,
			EpisodeViewHolder.EpisodeClickListener,
			EpisodeViewHolder.ContextMenuListener,
			EpisodeAdapter.AdapterItemListener,
			EpisodeAdapter.AdapterCallbacks
{
	/**
	 * Name of the shared preferences file where setRepeatMode stores the repeat mode. This is
	 * separate from the activity's own getPreferences file, which holds the list position.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev847738.app989449.SoundBoardActivity";
	/**
	 * saveListPosition writes these three keys into the activity's own preferences.
	 * restoreListPosition reads back the list index under LIST_INDEX_KEY.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAY_MODE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	/**
	 * Playlist file handed to the playlist manager on every load, save and expand, and to the load
	 * intent built in createPlayIntent.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast_1610990882_32255073da_playlist.json";

	/**
	 * The cache service first selects the shared file and then merges this screen's own file into
	 * it. A LOADED broadcast naming either file triggers a new cache status pass.
	 */
	private static final String CACHE_FILENAME = "Podcast_1610990882_32255073da_cache.dat";
	private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * These values serve both as context menu group ids and as permission request codes, so
	 * onRequestPermissionsResult can switch on them. They must stay distinct from the MENU_GROUP
	 * values.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;
	/**
	 * Each context menu item carries its action as the group id and the list position as the item
	 * id. onContextItemSelected switches on the group id.
	 */
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * When false, populateContextMenu offers neither of the two download entries.
	 */
	private static boolean downloadsEnabled = true;

	private static MivorioActivity.ParentChecker activityHelper =
			new MivorioActivity.ParentChecker();

	/**
	 * Track info fields are filled by applyTrackInfo and shown by onPrepareDialog for dialog 2.
	 * They are written into the saved state, so an open info dialog keeps its content across
	 * recreation.
	 */
	String trackTitle;
	String trackShoutcast;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackDescription;
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState,
	 * reapplied in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. A non-null value means a fetch is under way; it is
	 * saved as a parcelable, and onCreate uses its presence to force a playlist load with a
	 * maximum age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task. It is cancelled by the progress dialog's cancel listener and by
	 * onDestroy, and cleared once a result or error is handled.
	 */
	LoadTask loadTask;
	/**
	 * URI of the last live stream whose metadata came back as bad content. isNewHtml compares
	 * against it so that stream is not fetched again. It is written from a handler-posted runnable
	 * and read when dialog 3 is prepared.
	 */
	volatile String lastBadHtml;
	/**
	 * The last text passed to setTrackTitle. It is saved and restored so an error message shown in
	 * the title survives recreation.
	 */
	private String statusText;
	private boolean playlistExpandable;

	/**
	 * True only on a fresh launch that did not come from a notification. It is cleared once
	 * autoplay has been considered, either in setUpList or in onServiceConnected, so playback
	 * starts at most once.
	 */
	private boolean shouldAutoPlay;

	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean activityRetained;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * refreshItem is the toolbar refresh item, or null when the menu has not been built or refresh
	 * is not offered. startProgressOnReady records a request to show the refresh indicator made
	 * before that item existed.
	 */
	private MenuItem refreshItem;
	private boolean startProgressOnReady;
	private boolean refreshNeeded;
	boolean showingTrackInfo;

	private Playlist playlist;

	/**
	 * These hold a sound action (RINGTONE, NOTIFICATION or ALARM) and its list position across the
	 * confirm dialog, the permission request and the write settings screen. A value of -1 means
	 * nothing is pending.
	 */
	private int pendingAction = -1;
	private int pendingIndex = -1;

	/**
	 * Reloaded from the preferences screen each time in onStart, so changes made there take effect
	 * on return.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private int customWindowColor = -536870913;
	private int customStatusBarColor = -536870913;

	/**
	 * These flags gate the ringtone, notification and alarm cases in onContextItemSelected. When a
	 * flag is false, the selection is still consumed and returns true without doing anything.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * showShareContext controls both adding and handling the share context entry. showShareOption
	 * decides whether the toolbar share item is pinned as an action or removed.
	 */
	private boolean showShareContext = true;
	private boolean showShareOption = true;
	/**
	 * The phase of the blinker. Each run applies the current value and then flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created during construction on the main thread, so runnables posted to it from metadata task
	 * callbacks run on the UI thread, where dialogs can be changed.
	 */
	private final Handler handler = new Handler();

	/**
	 * All receivers here are registered with this local manager, so they only receive broadcasts
	 * sent inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1610990882_32255073da_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fetched before anything else because onStart registers every receiver through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1610990882_32255073da_activity_title);
		// The list's transport bar (audio_main's music_controls stub), whose buttons call onClick.
		((ViewStub) findViewById(R.id.music_controls)).inflate();

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a track info fetch was in flight at save time. Together with showingTrackInfo,
		// this makes the playlist load below use a maximum age of 0.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Each key read here must match the one written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				gettingTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status or error text back into the title view of the new layout.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// The intent's track is read only on a fresh start, so a rotation does not play the
			// same track again.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a launch from a notification, or any recreation with saved state, gives false,
		// so onServiceConnected and setUpList will not start track 0.
		shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist to PlaylistManagerReceiver. The expandable flag is worked out
		// only on a fresh start, because otherwise it was restored above.
		if (Podcast_1610990882_32255073da_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast_1610990882_32255073da_track_types,
					R.array.Podcast_1610990882_32255073da_track_files);
				// refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item, which
				// is only offered for an expandable list.
				refreshNeeded = playlistExpandable; 
			}
			if (Podcast_1610990882_32255073da_PlaylistManager.isExpanding(this))
			{
				// The menu usually does not exist yet at this point, so this only sets
				// startProgressOnReady, and onCreateOptionsMenu replays it.
				startRefreshIndicator();
			}

		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast_1610990882_32255073da_track_types,
				R.array.Podcast_1610990882_32255073da_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. It is passed as the maximum age in
				// milliseconds and drops to 0 while track info is showing or being fetched.
				long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 86400000l;
				loadPlaylist(maxAge);
			}
			else
			{
				// A list that cannot be expanded is built right here from the resource arrays and
				// shown at once, with no round trip through the manager.
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.id = "Podcast_1610990882_32255073da/podcast_playlist_9";
				Playlist.PlaylistExpander loaded = expander.addTracks(this,
					R.array.Podcast_1610990882_32255073da_track_files,
					R.array.Podcast_1610990882_32255073da_track_titles,
					R.array.Podcast_1610990882_32255073da_track_descriptions,
					R.array.Podcast_1610990882_32255073da_track_types);
				// These are the same id, load mode, repeat mode and class name that expandPlaylist
				// uses, so both paths produce playlists with the same identity and settings.
				loaded.loadMode = Playlist.PlaylistLoadMode.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = RepeatMode.OFF;
				loaded.className = "com.mivorio.dev847738.app989449.Podcast_1610990882_32255073da_Episode";
				playlist = loaded.build();

				setUpList();
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout =
				(LinearLayout)findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad loads the same banner into the same layout again.
		AdHelper.loadBanner(this, layout);

		Display display = ((WindowManager)getSystemService(
			Context.WINDOW_SERVICE)).getDefaultDisplay();

		// getDefaultDisplay may return null; in that case displayRotation stays -1.
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

	}

	private static String getEventName()
	{
		// Yields "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read on every start so a mode changed on the preferences screen takes effect on return.
		playerType = PodcastPreferences.getPlayMode(this);

		// audioBinding stops a second bind while the first connection is still pending. onStop
		// unbinds when either flag is set, which keeps binds and unbinds paired.
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			// The cache service is started as well as bound, through the application context, so
			// it keeps running as a started service after onStop unbinds this activity.
			Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START",
					null, this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.selectFile(SHARED_CACHE_FILENAME);
			audioCacheService.loadAndMerge(CACHE_FILENAME);
		}
		// Each receiver is created and registered only when null. onStop unregisters it and sets
		// it back to null, so every start and stop pair registers each receiver exactly once.
		if (cacheReceiver == null)
		{
			IntentFilter audioCacheFilter =
					new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, audioCacheFilter);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = 
				new IntentFilter("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev847738.app989449.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter listManagerFilter = new IntentFilter(
				"com.mivorio.dev847738.app989449.Podcast_1610990882_32255073da.PlaylistManager.broadcast.PLAYLIST_LOADED");
			listManagerFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1610990882_32255073da.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			listManagerFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1610990882_32255073da.PlaylistManager.broadcast.PLAYLIST_SAVED");
			listManagerFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1610990882_32255073da.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			listManagerFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1610990882_32255073da.PlaylistManager.broadcast.ERROR");
			listManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, listManagerFilter);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			// Only an expandable list is refreshed on return. EXPANDED asks the manager to expand
			// again, SAVED reloads with a one-day maximum age, and any other status does nothing.
			AdHelper.refresh();

			PlaylistStatus status =
					Podcast_1610990882_32255073da_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000l);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service)
		{
			// The binder carries a reference to the service object, so its methods are called
			// directly rather than through intents.
			audioService =
					(AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;
			// If the service already holds a non-empty copy of this playlist, that copy is
			// adopted, so the list shows the service's live current index and state. If the
			// service has no playlist or an empty one, it gets ours. A different non-empty
			// playlist in the service is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist backgroundPlaylist = audioService.getPlaylist();
				if (backgroundPlaylist != null && backgroundPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(backgroundPlaylist))
					{
						playlist = backgroundPlaylist;
						audioService.playerType = 2;
						audioService.setUseCache(true);
						EpisodeAdapter adapter =
							(EpisodeAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(backgroundPlaylist);

					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}

				// A new pass is started now because the playing state can only be read once the
				// service is known.
				startCacheStatusTask();

				// An explicit track from the launching intent wins over the default of track 0.
				// Both are consumed here so a later reconnect doesn't start playback again. As in
				// setUpList, playback starts only when the service is stopped, or paused on another
				// list.
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playing);
				// Example: AutoPlayTrack 3 with the service stopped plays track 3; with the
				// service paused on this same list nothing starts. In both cases the request is
				// cleared.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					shouldAutoPlay = false;
				}
				else
				{
					if (shouldAutoPlay)
					{
						if (canAutoPlay)
							playTrack(0);
						shouldAutoPlay = false;
					}
				}
			}
			// Rebuilds the menu so onPrepareOptionsMenu can recompute whether the current-track
			// item is visible.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here; audioService keeps its reference until onDestroy.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// Loading finishes asynchronously. The cache service reports it with a LOADED
			// broadcast, and AudioCacheServiceReceiver answers that by starting another status
			// pass.
			audioCacheService.selectFile(SHARED_CACHE_FILENAME);
			audioCacheService.loadAndMerge(CACHE_FILENAME);

			if (audioService != null && playlist != null)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					audioService.setUseCache(true);
				}
			}

			// The adapter may not exist yet while the playlist is loading. In that case setUpList
			// hands the cache service over when it creates the adapter.
			EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheControl(audioCacheService);

			startCacheStatusTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// audioCacheService itself stays set until onStop clears it; only the adapter's cache
			// control is dropped here.
			cacheControl = null;
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheControl(null);
		}
	};

	// Toggles the visibility of the current time text
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// The flag is flipped after it is applied, so the first run, with the flag false,
				// hides the text and the next run shows it.
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and time text once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has no position, and the time text reads
					// 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The updater reschedules itself 1000 ms later only while audio plays. Once
					// playback pauses or stops the chain ends, and a new post is needed to start
					// it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * A raw AsyncTask: doInBackground returns a Boolean that says whether any cache entry changed,
	 * and onPostExecute redraws the list only when it did and the task was not cancelled.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		public CacheStatusTask()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] arg0)
		{
			// The field is read once, so the whole pass uses a single reference even if onStop
			// clears the field in the meantime.
			AudioCacheService audioCacheService = Podcast_1610990882_32255073da.this.audioCacheService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null)
			{
				// Download permission is read once per pass, not once per item.
				boolean download = ConnectivityHelper.isWifiConnected();
				if (audioService != null)
				{
					// Bring the cache state of every item in line with the
					// stored files and the player's current state.
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is not playing this list, the current item is an empty
					// item, so matches finds no current entry and no item keeps a playing status.
					AudioItem currentPlayingItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; i++) 
					{
						// cancel(true) from startCacheStatusTask or onStop ends the loop between
						// items. The changes made so far still stand, but onPostExecute does not
						// redraw after a cancel.
						if (isCancelled())
							break;
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String track = item.uri;
							boolean currentItem = item.matches(currentPlayingItem);
							if (audioCacheService.isEntryPresent(track))
							{
								CacheItem info = audioCacheService.getCacheItem(track);
								if (info.downloaded)
								{
									// An entry whose file no longer exists has its cached flag
									// cleared.
									boolean stored =
										isFileCached(info.fileName);
									if (!stored)
									{
										audioCacheService.setItemFlag(track, false);
										changed = true;
									}
								}
								else if (info.status == CacheStatus.DOWNLOADED)
								{
									boolean stored =
										isFileCached(info.fileName);
									if (stored)
									{
										audioCacheService.setItemFlag(track, true);
									}
									else
									{
										audioCacheService.setItemStatus(track, CacheStatus.NONE);
									}
									changed = true;
								}

								CacheStatus status = info.status;
								// Queued items are downloaded only on Wi-Fi, and only when they
								// are remote and not live streams.
								if (download &&
									status == CacheStatus.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										audioCacheService.downloadFile(item.uri, false);
									}
								} 
								else if ((status == CacheStatus.PLAYING ||
										status == CacheStatus.STREAMING) &&
										(!playing || !currentItem))
								{
									audioCacheService.setItemStatus(track, CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current item's status is set from the service's state on every
							// pass, even without a cache entry. As a result, each pass during
							// playback or pause reports a change and redraws the list.
							if (playing && currentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setItemStatus(track, CacheStatus.STREAMING);
										changed = true;
									}
									else
									{
										audioCacheService.setItemStatus(track, CacheStatus.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setItemStatus(track, CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the stored files are checked
					int count = playlist.size();
					for (int i = 0; i < count; i++) 
					{
						if (isCancelled())
							break;
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String track = item.uri;
							if (audioCacheService.isEntryPresent(track))
							{
								CacheItem info = audioCacheService.getCacheItem(track);
								if (info.downloaded)
								{
									boolean stored =
										isFileCached(info.fileName);
									if (!stored)
									{
										audioCacheService.setItemFlag(track, false);
										changed = true;
									}
								}
								else
								{
									if (info.status == CacheStatus.DOWNLOADED)
									{
										boolean stored =
											isFileCached(info.fileName);
										if (stored)
										{
											audioCacheService.setItemFlag(track, true);
										}
										else
										{
											audioCacheService.setItemStatus(track, CacheStatus.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// The boolean is autoboxed into the Boolean that onPostExecute unboxes.
			return changed;
		}
	}

	private CacheStatusTask cacheStatusTask;

	private void startCacheStatusTask()
	{
		// Each call cancels the earlier task and starts a new one, so onStop cancels the only
		// one left.
		if (cacheStatusTask != null)
			cacheStatusTask.cancel(true);
		cacheStatusTask = new CacheStatusTask();
		if (cacheStatusTask != null)
			cacheStatusTask.execute(new Void[0]);
	}

	/**
	 * audioService is set in onServiceConnected and cleared in onDestroy. audioCacheService is set
	 * in its own onServiceConnected and cleared in onStop. The flags describe the binding state of
	 * each connection.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private AudioService audioService;
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;
	private AudioCacheControl cacheControl;

	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Every broadcast is dropped unless the audio service is playing this screen's playlist, so
	 * state from another list's playback never reaches this view.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action))
			{
				// The state and player type are read, but this handler only redraws the list.
				String stateName = intent
					.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action))
			{
				// onStop drops seekBar, so it is looked up again from the layout on the first
				// position update after a restart.
				if (seekBar == null)
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
					// audioService is non-null here because isPlayingThisPlaylist checked it
					// above. The maximum is reset from the service's duration on every update, so
					// it follows track changes.
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter
							.formatMillis(position));
				}
			}
			else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Changes to the now-playing text and track changes do not alter this screen.
				return;
			}
			else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// The error goes through setTrackTitle, so it is also kept in statusText and
					// survives recreation.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Unlike the audio receiver, this one reacts whether or not this list is the one playing.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
						playlist.indexOfUri(fromUri);
				}
			}
			else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action))
			{
				// A toast appears only when the deleted URI belongs to this playlist.
				String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						int index = playlist.indexOfUri(fromUri);
						if (index != -1)
						{
							Toast.makeText(Podcast_1610990882_32255073da.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(
						"com.mivorio.dev847738.app989449.extra.FILENAME");
				if (filename != null)
				{
					// Only a load of the shared file or this screen's file starts a status pass;
					// other cache files are ignored.
					if (filename.equals(SHARED_CACHE_FILENAME) ||
						filename.equals(CACHE_FILENAME))
					{
						startCacheStatusTask();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast_1610990882_32255073da.this, errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private SeekBar seekBar;
	private TextView currentTimeView;
	private int toolbarSwatch;

	int labelStyle = -1;

	private int autoPlayTrack = -1;
	private int displayRotation = -1;

	/**
	 * Sends an expand request to the playlist manager. First an empty playlist with this screen's
	 * id and settings is placed as the manager's current playlist. The resource array ids are
	 * passed so the manager can fill the list, and SAVE_AFTER_EXPANDING asks it to store the
	 * result under PLAYLIST_FILENAME. The answer arrives as PLAYLIST_EXPANDED or as an ERROR
	 * broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1610990882_32255073da.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast_1610990882_32255073da_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.id = "Podcast_1610990882_32255073da/podcast_playlist_9";
		expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.className = "com.mivorio.dev847738.app989449.Podcast_1610990882_32255073da_Episode";

		Podcast_1610990882_32255073da_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast_1610990882_32255073da_track_files);
		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast_1610990882_32255073da_track_titles);
		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast_1610990882_32255073da_track_descriptions);
		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast_1610990882_32255073da_track_types);

		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);

		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);

		startRefreshIndicator();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position is saved on every pause, so it is ready in preferences before any
		// later setUpList.
		saveListPosition();
		activityRetained = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout =
				(LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// No save is started while the manager is already saving or expanding, so requests do not
		// overlap. An expansion already saves its result because of SAVE_AFTER_EXPANDING.
		if (playlistExpandable &&
				!Podcast_1610990882_32255073da_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		// The task is cancelled before the services are unbound, so it stops reading them.
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (audioBound || audioBinding)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheControl(null);

		// The save is requested while the cache service reference is still set; it is cleared just
		// below once the service is unbound.
		AudioCacheService.requestSave(this, audioCacheService);
		if (this.cacheBound || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The title view and seek bar are dropped and looked up again lazily in setTrackTitle and
		// the position handler.
		trackTitleView = null;
		seekBar = null;

		this.stopRefreshIndicator();
	}

	@Override
	public void onDestroy()
	{
		// Cancelling here stops a metadata fetch that outlives the screen; its result would
		// otherwise go to a destroyed activity.
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the info dialog is
		// showing. Otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView =
				trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The adapter is created once, with this activity as its listener and the current cache
	 * service, which may still be null. Later calls only swap in the playlist and, when bound, the
	 * cache service. The saved scroll position is then restored and autoplay is decided by the
	 * same rule as in onServiceConnected.
	 */
	private void setUpList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			EpisodeAdapter adapter = new EpisodeAdapter(this, this, this, playlist,
				audioCacheService, R.layout.podcast_list_row_podcast_1610990882_32255073da);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCacheControl(audioCacheService);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			// Example: autoPlayTrack 2 while the service is paused on another list plays track 2.
			// Paused on this list, nothing starts. The request is cleared in both cases.
			if (autoPlayTrack >= 0)
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playing))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!shouldAutoPlay)
					return;
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playing))
				{
					playTrack(0);
				}
			}
			// Reached after either branch, so autoplay is tried only once, even when the service
			// state blocked it.
			shouldAutoPlay = false;
		}
	}

	@Override
	public final void openEpisode(int position)
	{

		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0)
			return;
		
		Intent intent = new Intent(this, Podcast_1610990882_32255073da_Episode.class);

		// CLEAR_TOP brings an existing episode screen to the top instead of stacking a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("TRACK_INDEX", position);

		// The episode screen gets its playlist through the manager's static current slot rather
		// than through the intent.
		Podcast_1610990882_32255073da_PlaylistManager.setCurrentPlaylist(playlist);

		// The launch runs through the ad helper, so an interstitial may be shown first.
		AdHelper.runWithInterstitial(this,
				new EpisodeLaunchAction(this, intent));
	}

	/**
	 * Sets the playlist's current index first, then reads the item through the adapter. If there
	 * is no adapter, item or service, only the index moves and nothing plays. Otherwise the
	 * service gets the playlist and a play intent with the index, plus any stored progress for
	 * resuming, and is bound if it is not bound yet.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ?
			(AudioItem) adapter.getItem(index) : null;

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);

				audioService.playerType = 2;
				audioService.setUseCache(true);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", index);
				if (audioCacheService != null)
				{
					int progress = audioCacheService.getItemProgress(item.uri);
					// A stored progress of 0 or more is sent as SEEK_TO, so playback resumes where
					// it left off. A rewound item, with progress 0, starts from the beginning.
					if (progress >= 0)
						intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", progress);
				}
				startService(intent);
				if (trackTitleView != null)
				{
					trackTitleView = null;
				}
				// The same play intent is used to bind, so a service started before any connection
				// existed is still connected to this screen.
				if (!audioBound)
				{
					audioBinding = true;
					bindService(intent, audioConnection,
						Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its enum name under
	 * REPEAT_MODE in PREFS_NAME. commit writes synchronously. A toast appears only when a message
	 * is given.
	 */
	private void setRepeatMode(RepeatMode mode, String strId)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (strId != null && strId.length() > 0)
		{
			if (strId != null && strId.length() > 0)
			{
				// A single Toast is reused, so quick repeated taps replace the text instead of
				// queuing several toasts.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(strId);
					toast.show();
				}
			}
		}
	}

	private Toast toast = null;
	private Playlist.ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		if (mode != null)
			return mode;
		else if (playlist != null)
			return playlist.shuffleMode;
		else if (audioService != null)
			return audioService.getShuffleMode();
		else
			return ShuffleMode.SEQUENTIAL;
	}

	private void restoreListPosition()
	{
		// getPreferences uses a file tied to this activity class. A missing key gives position 0,
		// the top of the list.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 comes back when no row is fully visible, for example with an empty list, and is
			// stored as 0.
			int firstVisibleItem =
				layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItem == -1)
				firstVisibleItem = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX_KEY, firstVisibleItem);
					if (playlist != null)
					{
						// The playback state is stored by enum name, together with the current
						// index.
						editor.putString(PLAY_MODE_KEY, playlist.state.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (showShareOption)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(
						R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for an expandable list. Saving it in refreshItem lets
		// startRefreshIndicator expand its action view, and a request made before the menu existed
		// is replayed here.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady)
			{
				startRefreshIndicator();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The current-track item is shown only when the service is playing this list and the list
		// has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			if (playlist == null || audioService == null)
			{
				item.setVisible(false);
			}
			else
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				item.setVisible(playing && index != -1);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// True only when both the service and the playlist exist and the service holds this same
		// playlist. The receivers and transport buttons use it to tell this list's playback from
		// another's.
		return (audioService != null && playlist != null) 
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Opens the episode screen for the playing track directly, without the
				// interstitial that openEpisode goes through. With no current track, a toast is
				// shown instead.
				if (playlist != null && audioService != null)
				{
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (playing && index != -1)
					{
						Intent intent = new Intent(this, Podcast_1610990882_32255073da_Episode.class);
	
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
						intent.putExtra("TRACK_INDEX", index);
	
						Podcast_1610990882_32255073da_PlaylistManager.setCurrentPlaylist(playlist);
	
						startActivity(intent);
						handled = true;
					}
					else
					{
						Toast.makeText(Podcast_1610990882_32255073da.this,
							R.string.no_current_track, Toast.LENGTH_LONG).show();
						handled = true;
					}
				}
				else
				{
					Toast.makeText(Podcast_1610990882_32255073da.this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
			}
			break;
			case R.id.preferences :
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
			}
			break;
			case R.id.refresh:
			{
				// The scroll position is saved first, so setUpList can restore it when the
				// expanded list arrives.
				saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast_1610990882_32255073da");
				Analytics.trackEvent("Podcast", "Refresh", null);

				handled = true;
			}
			break;
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;
			case R.id.share:
			{
				// The message uses the service's now-playing text, unless it is empty or the
				// no-track string, followed by the playing item's URI. Without a current track in
				// the service, the playlist's current item is used. An empty result falls back to
				// the formatted label.
				String message = "";

				if (audioService != null &&
						audioService.hasCurrentTrack()
						)
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0
							&& !trackName.equals(getString(R.string.no_track)))
					{
						message =
							getString(R.string.listening_to, trackName);
					}

					AudioItem playing = audioService.getCurrentItem();
					if (playing != null)
					{
						if (message.length() > 0)
							message = message + " ";
						message = message + playing.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						message = getNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (message.length() == 0)
				{
					String labelText = AudioLabelFormatter.getLabel(this, labelStyle);
					message = getString(R.string.listening_to, labelText);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
			}
			break;
			case R.id.shuffle_mode_off:
			{
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			}
			break;
			case R.id.shuffle_mode_on:
			{
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			}
			break;
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stop is sent to the service whatever playlist it is playing.
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			}
			break;

		}

		if (handled)
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Each entry is added with the list position as its item id and the action as its group. Which
	 * entries appear depends on whether the item is remote and uncached or local and cached, on
	 * its cache status, and on whether it is the current item of a playing list.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null)
		{
			// This branch is for remote items not yet in the cache; the else branch covers local
			// or cached items.
			if (item != null &&  item.isRemote() && !item.isLocalFile() &&
				!audioCacheService.isCached(item.uri))
			{
				if (downloadsEnabled)
				{
					String filename = item.uri;
					CacheStatus status;
					// The assignment inside the expression runs before the later comparisons, so
					// status holds the item's status. An item counts as downloadable unless it is
					// QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
					boolean isDownloadable = audioCacheService != null &&
							(status = audioCacheService.getItemStatus(filename)) != CacheStatus.QUEUED &&
							status != CacheStatus.DOWNLOADING &&
							status != CacheStatus.DOWNLOADED &&
							status != CacheStatus.PLAYING;
					if (isDownloadable)
					{
						// Download-and-play is left out while the item is streaming; plain
						// download is still offered.
						if (audioCacheService.getItemStatus(item.uri) != CacheStatus.STREAMING)
							menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0,
								R.string.audio_context_menu_download_and_play);
						menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					}
				}

				String filename = item.uri;
				boolean isDownloading = (audioCacheService != null && audioCacheService.getItemStatus(filename) == CacheStatus.DOWNLOADING);

				if (isDownloading)
					menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);

				filename = item.uri;
				CacheStatus streamStatus;
				// Streaming is offered unless the item is already streaming, downloading,
				// downloaded or playing.
				boolean isStreamable =
					audioCacheService != null &&
					(streamStatus = audioCacheService.getItemStatus(filename)) != CacheStatus.STREAMING &&
					streamStatus != CacheStatus.DOWNLOADING &&
					streamStatus != CacheStatus.DOWNLOADED &&
					streamStatus != CacheStatus.PLAYING;

				if (isStreamable)
					menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);

				// Pause needs the item to be the current one of this list and audio to be playing.
				// Stop and rewind also allow a paused state.
				boolean playing = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean selected = playing && playlist.isCurrentIndex(position);
				boolean enabled = selected && audioService.isPlaying();
				if (enabled)
					menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);

				enabled = selected && (audioService.isPlaying() || audioService.isPaused());
				if (enabled)
				{
					menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// When this item is not active, rewind is offered if it has saved progress, so
					// its next play starts over.
					if (audioCacheService.getItemProgress(item.uri) > 0)
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				boolean playing = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean selected = playing && playlist.isCurrentIndex(position);
				// For local or cached items the buttons follow the playlist's own state rather
				// than the service's.
				PlaybackState state = playlist.state;
	
				// Play is offered unless this item is the selected one and the list state is
				// Playing.
				boolean enabled = !selected || state != PlaybackState.Playing;
				if (enabled)
					menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);

				if (selected)
				{
					enabled = state == PlaybackState.Playing
							|| state == PlaybackState.Preparing;
					if (enabled)
						menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);

					enabled = state != PlaybackState.Stopped;
					if (enabled)
						menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					if (audioCacheService.getItemProgress(item.uri) > 0)
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}

				if (item != null)
				{
					String filename = item.uri;
					// Delete is offered only for items actually in the cache, not for bundled
					// local files.
					boolean cached = audioCacheService.isCached(filename);
					if (cached)
						menu.add(MENU_GROUP_DELETE_FROM_CACHE, position, 0,
							R.string.audio_context_menu_delete);
				}
			}
		}

		// Share does not depend on the cache service, so it is added even when that service is not
		// bound.
		if (showShareContext)
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the list position; -1 means no row, and handling goes to the
		// superclass.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int action = item.getGroupId();
		switch (action)
		{
			case RINGTONE:
				if (ringtoneEnabled)
				{
					// If system settings can already be written, the storage permission step comes
					// next. Otherwise the user is first sent to the write settings screen, and
					// onActivityResult resumes from there.
					if (canWriteSettings())
					{
						applyWithStoragePermission(RINGTONE, index);
					}
					else
					{
						applyWithSettingsPermission(RINGTONE, index);
					}
				}
			break;
			case NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						applyWithStoragePermission(NOTIFICATION, index);
					}
					else
					{
						applyWithSettingsPermission(NOTIFICATION, index);
					}
				}
			break;
			case ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						applyWithStoragePermission(ALARM, index);
					}
					else
					{
						applyWithSettingsPermission(ALARM, index);
					}
				}
			break;
			case MENU_GROUP_SHARE:
				if (showShareContext)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem trackInfo =
							playlist.getItem(index);
						if (trackInfo != null)
						{

							String message = getNowPlayingText(trackInfo);
							if (message.length() == 0)
							{
								String labelText =
									AudioLabelFormatter.getLabel(
										this, labelStyle);
								message = getString(R.string.listening_to, labelText);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
			break;
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem infoItem = playlist.getItem(index);
					if (infoItem != null)
					{
						trackInfoItem = infoItem;
						// Shows progress dialog 3. Its onPrepareDialog starts the metadata fetch
						// for trackInfoItem.
						showDialog(3);
					}
				}
			break;
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem infoItem = playlist.getItem(index);
					if (infoItem != null && infoItem.isRemote() && !infoItem.type.isLiveStream())
					{
						// A fresh request code keeps each track's pending intent separate.
						// PendingIntent matching ignores extras, so reusing a code would replace
						// an earlier track's intent.
						final int requestCode = RequestCodeSource.next();
						PendingIntent pendingIntent = getPlayPendingIntent(
							this, playlist, index, infoItem.title, requestCode);
						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								// A bound cache service is called directly. Otherwise the same
								// request goes out as a DOWNLOAD intent, with the pending intent
								// as its autoplay action.
								audioCacheService.startDownload(infoItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", infoItem.uri);
								intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast_1610990882_32255073da");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
			break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem infoItem = playlist.getItem(index);
					if (infoItem != null && infoItem.isRemote() && !infoItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(infoItem.uri, false);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", infoItem.uri);
							intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			break;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem infoItem = playlist.getItem(index);
					if (infoItem != null)
						audioCacheService.cancelDownload(infoItem.uri);
				}
			break;
			case MENU_GROUP_STREAM:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast_1610990882_32255073da");
			break;
			case MENU_GROUP_PLAY:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast_1610990882_32255073da");
			break;
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null)
				{
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);

					if (playing)
					{
						audioService.playerType = 2;
						audioService.setUseCache(true);
						Intent intent =
							new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());

						startService(intent);
					}
				}
			break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null)
				{
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);

					if (playing)
					{
						audioService.playerType = 2;
						audioService.setUseCache(true);
						Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
				}
			break;
			case MENU_GROUP_REWIND:
			{
				boolean refresh = false;
				// When the item is the current one of a playing list, the service seeks to 0. In
				// every refreshing case the stored progress is reset to 0, so playTrack later
				// sends SEEK_TO 0 for it.
				if (audioService != null && playlist != null)
				{
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);

					if (playing)
					{
						refresh = true;
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);
					}
					else if (audioCacheService != null)
					{
						refresh = true;
					}
				}
				if (refresh && audioCacheService != null)
				{
					// playlist is non-null here, because refresh can only be true inside the null
					// check above.
					String url = playlist.getUri(index);
					audioCacheService.setItemProgress(url, 0);
				}

				if (refresh)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
			case MENU_GROUP_DELETE_FROM_CACHE:
				if (playlist != null)
				{
					AudioItem infoItem = playlist.getItem(index);
					if (infoItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(infoItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", infoItem.uri);
							startService(intent);
						}
					}
				}
			break;
			default :
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds a PLAY intent for the audio service with the track index, player type, playlist id,
	 * the manager's action prefix and an optional title. It also attaches a PendingIntent for the
	 * manager's load intent over PLAYLIST_FILENAME, under a fresh request code.
	 */
	static private Intent createPlayIntent(Context context,
		Playlist playlist, int index, String title)
	{
		Intent playService = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY",
			null, context, AudioService.class);
		playService.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", index);
		playService.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			playService.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_ID",
				playlist.id);
		}
		playService.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast_1610990882_32255073da_PlaylistManager.getActionPrefix());

		if (title != null && !title.isEmpty())
			playService.putExtra("com.mivorio.dev847738.app989449.extra.TITLE", title);

		Intent loadIntent =
			Podcast_1610990882_32255073da_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);

		PendingIntent loadPending = PendingIntent.getService(
			context, RequestCodeSource.next(),
			loadIntent, 0);

		playService.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_LOAD_INTENT", loadPending);

		return playService;
	}

	/**
	 * Wraps the play intent as a service PendingIntent under the caller's request code;
	 * download-and-play passes it to the cache service as the autoplay action.
	 */
	static PendingIntent getPlayPendingIntent(Context context,
		Playlist playlist, int index, String title, int requestCode)
	{
		return PendingIntent.getService(context,
			requestCode, createPlayIntent(context, playlist, index, title),
			0);
	}

	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Records the pending action, then checks storage permission. If it is missing, either a
	 * rationale dialog or a direct request follows, and the method returns with the pending values
	 * kept for onRequestPermissionsResult. If it is granted, the sound is set at once and the
	 * pending values are cleared.
	 */
	private void applyWithStoragePermission(int action, int index)
	{
		pendingAction = action;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
							switch (whichButton)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingAction = -1;
									pendingIndex = -1;
								break;
								case DialogInterface.BUTTON_POSITIVE:
									// pendingAction holds the same value as action, so the request
									// code is one of RINGTONE, NOTIFICATION or ALARM.
									ActivityCompat.requestPermissions(
										Podcast_1610990882_32255073da.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingAction);
								break;
								default:
									pendingAction = -1;
									pendingIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingAction = -1;
							pendingIndex = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					action);
			}
			// The early return keeps pendingAction and pendingIndex for the permission callback.
			return;
		}
		else
		{
			switch (action)
			{
				case RINGTONE :
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
				case NOTIFICATION :
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case ALARM :
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		pendingAction = -1;
		pendingIndex = -1;
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One click listener serves both buttons and tells them apart by the button code it
		// receives.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		// The request code is the sound action. A grant sets the sound for pendingIndex, and the
		// pending values are cleared in every case, including unknown codes.
		switch (requestCode)
		{
			case RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
			break;
			case NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;
			case ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
			break;
			default:
				super.onRequestPermissionsResult(requestCode,
					permissions, grantResults);
			break;
		}

		pendingAction = -1;
		pendingIndex = -1;
	}

	/**
	 * Explains why settings access is needed, then opens the system write settings screen for this
	 * package with request code 50. Cancel or dismissal clears the pending action.
	 */
	private void applyWithSettingsPermission(int action, int index)
	{
		pendingAction = action;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					switch (whichButton)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingAction = -1;
							pendingIndex = -1;
						break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev847738.app989449"));
							startActivityForResult(intent, 50);
						break;
						default:
							pendingAction = -1;
							pendingIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingAction = -1;
					pendingIndex = -1;
				}
			}
		);
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before API 23 (M) there is no runtime check, so settings count as writable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			canWrite = Settings.System.canWrite(this);
		return canWrite; 
	}

	private void showTrackInfo(
		final AudioItem trackInfoItem, final TrackInfo trackInfo)
	{
		// These fields are cleared at once, while the dialog work is posted to the handler,
		// because this method is also called from metadata callbacks off the UI thread.
		loadTask = null;
		this.trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed, the info fields are filled, and the info
					// dialog is shown with its scroll reset to the top.
					removeDialog(3);
					applyTrackInfo(trackInfoItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if (isNewHtml(trackInfoItem.uri))
						Analytics.trackEvent("Podcast", "Show Track Info",
							"Valid 7.html");
					else
						Analytics.trackEvent("Podcast", "Show Track Info",
							"Invalid 7.html");
				}
			});
		}
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		// The view is looked up lazily, because onStop and playTrack drop it.
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(
				R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(
					R.id.time_current);

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the
	// current track if the service is playing the same list
	private void syncPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.logState();
				// Callers assign the field before calling, so this compares the service's list
				// with the new one. When they differ but are the same playlist, the service's
				// current index is carried over. If that index does not point at the playing item,
				// the item is searched for by identity and then by URI.
				if (!current.equals(playlist))
				{
					if (!current.isSamePlaylist(newPlaylist))
						return;
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							index = newPlaylist.indexOf(playingItem);
							// Example: the service plays item Y, but its list's index 4 points at
							// item X. Y's position in the new list is used. If Y is not found, the
							// new list keeps its own index.
							if (index == -1)
								index = newPlaylist.indexOfUri(playingItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the service's playback state, so the rows show it correctly,
				// before the service is handed the list.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev847738.app989449.Podcast_1610990882_32255073da.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// This is worked out before the field is replaced. It is true when the service has
				// no playlist or holds the same one as the old list, and in that case the service
				// is given the new list below.
				boolean playing = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat mode carries over from the old list to the new one; with no old list it
				// is OFF.
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast_1610990882_32255073da_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);

					setUpList();

					// A loaded list is saved back right away. An expanded one is not, since the
					// manager already saves after expanding.
					savePlaylist();

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev847738.app989449.Podcast_1610990882_32255073da.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// If no usable stored copy exists, the list is built fresh by expanding the
				// resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev847738.app989449.Podcast_1610990882_32255073da.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				boolean playing = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast_1610990882_32255073da_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);

					setUpList();

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				// The refresh indicator is stopped even when the manager supplied no playlist.
				stopRefreshIndicator();
			}
			else if ("com.mivorio.dev847738.app989449.Podcast_1610990882_32255073da.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			else if ("com.mivorio.dev847738.app989449.Podcast_1610990882_32255073da.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				String status = intent.getStringExtra(
					"com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
					// Only an expansion error stops the refresh indicator.
					PlaylistStatus playlistStatus = 
						PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						break;
						case ERROR_LOADING:
						break;
						case ERROR_EXPANDING:
							stopRefreshIndicator();
						break;
						default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev847738.app989449.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Continues a pending sound action after returning from the
	 * write settings screen.
	 */
	@Override
	public void onActivityResult(int requestCode,
		int resultCode,
		Intent data)
	{
		// Code 50 matches applyWithSettingsPermission. Once settings can be written, the pending
		// action goes on to the storage permission step; if not, it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingAction != -1)
					if (pendingIndex != -1)
						applyWithStoragePermission(pendingAction, pendingIndex);
			}
			else
			{
				pendingAction = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneCapable()
	{
		// Without a TelephonyManager the device counts as phone capable; a phone type of NONE
		// makes it incapable.
		boolean capable = true;
		TelephonyManager manager = 
			(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null)
			capable = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return capable;
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index gives an item, the
	 * item is not a live stream, and, for a ringtone, that the device can take calls. Only then is
	 * SetRingtoneService started. Example: a device without telephony can set a notification sound
	 * but gets a toast for a ringtone.
	 */
	private void setAsSound(int index, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();
					}
					else if (isPhoneCapable() ||
						(type != RingtoneManager.TYPE_RINGTONE))
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_ITEM", item);
						// The playlist's folder is passed along with the item, so the service can
						// find bundled audio.
						intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type)
	{
		String typeName;
		// Only the three RingtoneManager types are expected; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
			break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
			break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * The request is asynchronous, and the result arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED. The latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1610990882_32255073da.PlaylistManager.action.LOAD",
				null, this, Podcast_1610990882_32255073da_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1610990882_32255073da.PlaylistManager.action.SAVE",
				null, this, Podcast_1610990882_32255073da_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		// The manager reads the playlist to save from its static current slot, so that slot is set
		// just before the service is started.
		Podcast_1610990882_32255073da_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isFileCached(String filename)
	{
		AudioCacheService cache = audioCacheService;
		// A missing service or an empty file name counts as not cached. Otherwise the path comes
		// from the cache service and is checked on disk.
		if (cache != null && filename != null && filename.length() > 0)
		{
			File file = new File(cache.getItemPath(filename));
			return file.exists();
		}
		return false;
	}

	private void startRefreshIndicator()
	{
		// With the menu item present, its action view is expanded now. Without it, the request is
		// remembered for onCreateOptionsMenu and saved in the instance state.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressOnReady = false;
		}
		else
		{
			startProgressOnReady = true;
		}
	}

	private void stopRefreshIndicator()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressOnReady = false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor)
	{
		// -1 means no swatch, and the previous value is kept.
		if (swatch != -1)
		{
			this.toolbarSwatch = swatch;
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// Play sends the playlist's current index, or 0 with no playlist, and always hands
				// the service this playlist first.
				intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast_1610990882_32255073da");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next go to the service only while it plays this list. Otherwise they
			// just move this playlist's current index and redraw the rows, without starting
			// playback.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Podcast_1610990882_32255073da.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Podcast_1610990882_32255073da.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = ShuffleMode.SHUFFLE;
				CharSequence cs = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
				CharSequence cs = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
			// the new mode.
			RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			String strRepeat = null;
			switch (repeatMode)
			{
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					strRepeat = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, strRepeat);
				break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					strRepeat = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, strRepeat);
				break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					strRepeat = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, strRepeat);
				break;
				default:
				break;
			}
		}
	}


	/**
	 * Example: title "Ep 1", no album, artist "Host" and a date give "Ep 1 (Host, <abbreviated
	 * date>) <uri>", wrapped by the listening_to string. An item without a title gives its URI
	 * alone, and a null item gives empty text, still wrapped.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null && item.title != null && item.title.length() > 0)
		{
			text = item.title;

			boolean hasAlbum = item.album != null && item.album.length() > 0;
			boolean hasArtist = item.artist != null && item.artist.length() > 0;
			boolean hasDate = item.date != null && item.date.length() > 0;
			if (hasAlbum || hasArtist || hasDate)
			{
				text += " (";

				if (hasAlbum)
				{
					text += item.album;
					if (hasArtist)
					{
						text += ", " + item.artist;
					}
					if (hasDate)
					{
						text +=
							", " +
							DateUtils.formatDateTime(this,
								DateParser.parse(item.date).getTime(),
									DateUtils.FORMAT_ABBREV_ALL |
									DateUtils.FORMAT_SHOW_DATE);
					}
				}
				else if (hasArtist)
				{
					text += item.artist;
					if (hasDate)
					{
						text +=
							", " +
							DateUtils.formatDateTime(this,
								DateParser.parse(item.date).getTime(),
									DateUtils.FORMAT_ABBREV_ALL |
									DateUtils.FORMAT_SHOW_DATE);
					}
				}
				else if (hasDate)
				{
					text +=
						DateUtils.formatDateTime(this,
							DateParser.parse(item.date).getTime(),
								DateUtils.FORMAT_ABBREV_ALL |
								DateUtils.FORMAT_SHOW_DATE);
				}
				text += ")";
			}
			if (text.length() > 0)
				text += " ";
			text += item.uri;
		}
		else if (item != null && item.uri != null && item.uri.length() > 0)
		{
			text = item.uri;
		}
		return getString(R.string.listening_to, text);
	}

	private boolean isNewHtml(String uri)
	{
		if (uri != null)
		{
			// A null URI is never treated as new. Any other URI is new unless it equals the one
			// last marked as bad.
			return !uri.equals(lastBadHtml);
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 is the track info dialog and dialog 3 the progress dialog. Both are managed
		// dialogs, created once and reused until removeDialog, while onPrepareDialog runs before
		// each showing.
		Dialog dialog;
		switch (id)
		{
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dlg, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
				.create();
			break;
			case 3:

				dialog = new ProgressDialog(this);
				ProgressDialog progress = (ProgressDialog)dialog;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling acts only while a fetch is running. It stops the task and
						// removes the dialog, so the next request builds a fresh one.
						if (loadTask != null)
						{
							loadTask.cancel(true);
							loadTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			break;
			default:
				dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Nothing is filled once the dialog has been dismissed and the flag cleared.
			if (!showingTrackInfo)
				return;
			if (trackInfoView != null)
			{
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					if (trackTitle == null || trackTitle.length() == 0)
						title.setText(getString(R.string.track_has_no_title));
					else
						title.setText(trackTitle);
				}
				// Each section follows the same pattern: heading, divider and text are shown
				// together when the value is non-empty and hidden with GONE otherwise, so empty
				// sections take no space.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artist != null)
					{
						artist.setText(trackArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artist != null)
						artist.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (album != null)
					{
						album.setText(trackAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (album != null)
						album.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (year != null)
					{
						year.setText(trackYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (year != null)
						year.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcast != null)
					{
						shoutcast.setText(trackShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcast != null)
						shoutcast.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (description != null)
					{
						description.setText(trackDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
						    // The scroll is posted, so it runs after the text has been laid out
						    // and the saved offset can be reached.
						    scrollView.post(new Runnable()
						    {
						        @Override
						        public void run()
						        {
							    scrollView.scrollTo(0, trackInfoScrollY);
							}
						    });
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (description != null)
						description.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// The fetch depends on the item type. A live stream is queried over HTTP unless its
			// URI was marked bad, a bundled asset is read through its file descriptor, and
			// anything else is read as a stream. With no item, the dialog is removed and an error
			// is logged.
			final AudioItem trackInfoItem = this.trackInfoItem;
			if (trackInfoItem != null)
			{
				if (trackInfoItem.type.isLiveStream())
				{
					if (isNewHtml(trackInfoItem.uri))
					{
						this.trackInfoItem = trackInfoItem;
						HttpMetadataTask.MediaListener listener = new HttpMetadataTask.MediaListener()
						{
							@Override
							public void onTrackInfo(TrackInfo trackInfo)
							{
								// After a failure this is the empty info, which shows the item
								// title alone.
								showTrackInfo(trackInfoItem, trackInfo);
							}

							@Override
							public void onError(String url, final int result)
							{
								loadTask = null;
								Podcast_1610990882_32255073da.this.trackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											// Only a bad-content error marks the URI, so other
											// errors allow a retry next time.
											if (result == HttpMetadataTask.ERROR_BAD_CONTENT)
												lastBadHtml = trackInfoItem.uri;
											Analytics.trackEvent("Podcast", "Show Track Info",
												"Error (Icecast error '" + result + "')");
										}
									});
								}
							}
						};
						HttpMetadataTask task = new HttpMetadataTask(listener);
						loadTask = task;
						task.execute(new String[]{ trackInfoItem.uri });
						return;
					}
					// A stream already marked bad skips the network and shows the item title
					// alone.
					showTrackInfo(trackInfoItem, TrackInfo.empty());
					return;
				}

				this.trackInfoItem = trackInfoItem;
				MediaMetadataListener listener = new MediaMetadataListener()
				{
					@Override
					public void onMetadata(TrackMetadata metadata)
					{
						// The tags are not shown: applyTrackInfo blanks artist, album and year.
						if (metadata != null)
						{
							showTrackInfo(trackInfoItem, TrackInfo.empty());
							return;
						}

						// A null result takes the error path and still shows the item's own title
						// and description.
						loadTask = null;
						Podcast_1610990882_32255073da.this.trackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									showTrackInfo(trackInfoItem, null);
									Analytics.trackEvent("Podcast", "Show Track Info",
										"Error (later Id3 >2.3)");
								}
							});
						}
					}
				};
				if (trackInfoItem.isAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(listener);
					loadTask = task;
					try
					{
						String uri = trackInfoItem.uri;
						String prefix = playlist.folder;
						// Example: folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3"; a null
						// or empty folder leaves the URI as it is.
						String path = prefix != null && !"".equals(prefix) ? prefix + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						return;
					}
					catch(IOException botch)
					{
						// If the asset cannot be opened, the item is shown without tags and the
						// failure is logged with its URI.
						botch.printStackTrace();

						loadTask = null;
						this.trackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									showTrackInfo(trackInfoItem, null);
									Analytics.trackEvent("Podcast", "Show Track Info",
										"Error (FileNotFound: " + trackInfoItem.uri + ")");
								}
							});
						}
						return;
					}
				}
				StreamMetadataTask task =
						new StreamMetadataTask(listener);
				loadTask = task;
				task.execute(new String[]{ trackInfoItem.uri });
				return;
			}
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
			Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
		}
	}

	private void applyTrackInfo(AudioItem item, final TrackInfo trackInfo)
	{
		// Any null TrackInfo, or the shared empty instance (compared by reference), shows only the
		// item title with an empty stream section.
		if (trackInfo == null || trackInfo == TrackInfo.empty())
		{
			trackTitle = item.title;
			trackShoutcast = "";
		}
		else
		{
			// The platform line separator joins the lines. The song title follows the item title
			// after a blank line, and the stream section holds five lines: status, current and
			// unique listeners, peak, maximum and bitrate.
			String crlf = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0)
			{
				trackTitle = item.title + crlf + crlf +
					trackInfo.getSongTitle();
			}
			else
			{
				trackTitle = item.title;
			}
			trackShoutcast = getString(
				trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + 
				crlf +
				getString(R.string.metadata_current_listeners,
					trackInfo.currentListeners, trackInfo.uniqueListeners) + crlf +
				getString(R.string.metadata_peak_listeners,
					trackInfo.peakListeners) + crlf +
				getString(R.string.metadata_max_listeners,
					trackInfo.maxListeners) + crlf +
				getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		// Artist, album and year are blanked on every call, so onPrepareDialog hides those
		// sections; the description always comes from the item.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}
}
