/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads, ringtone setting
 * and track info through two bound services and several local broadcasts. onCreate builds the
 * playlist straight from four string-array resources, or, when those resources call for expansion,
 * asks the playlist manager service to load a saved JSON copy and falls back to expanding it;
 * results come back to PlaylistManagerReceiver, which installs the list, syncs it with the audio
 * service and refreshes the adapter. The service and receiver fields are set in onStart, when both
 * services are bound and four receivers registered, and onStop unbinds and unregisters them.
 * CacheRefreshTask checks cache entries against files on disk and against the playing item,
 * rerunning whenever either service connects or a cache file loads. Context menu groups, options
 * items and transport buttons all end in start intents or direct calls on those services.
 */
package com.mivorio.dev847738.app989449;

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

import com.mivorio.dev847738.app989449.CacheItem.CacheStatus;
import com.mivorio.dev847738.app989449.Playlist.AdvanceReason;
import com.mivorio.dev847738.app989449.Playlist.PlaylistLoadMode;
import com.mivorio.dev847738.app989449.Playlist.RepeatMode;
import com.mivorio.dev847738.app989449.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives row clicks and context-menu requests through the EpisodeViewHolder and EpisodeAdapter
 * callbacks, and transport-bar clicks through View.OnClickListener. Each of these paths ends in a
 * start intent or a direct call on the bound audio or cache service.
 */
public class Podcast_1611071245_40396a0322 extends MivorioActivity implements
	View.OnClickListener,
	EpisodeViewHolder.EpisodeClickListener,
	EpisodeViewHolder.ContextMenuListener,
	EpisodeAdapter.AdapterItemListener,
	EpisodeAdapter.AdapterCallbacks
{
	/**
	 * Static, so one value is shared by every instance; populateContextMenu adds the download and
	 * download-and-play entries for a remote, uncached track only while this is true.
	 */
	private static boolean downloadMenuEnabled = true;

	/**
	 * One checker is shared by all instances; isParentReachable asks it about the "material" key
	 * with this activity as context.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The names come from a string-array resource, so the parent list can change through
		// resources alone.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1611071245_40396a0322_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/** The set ringtone receiver. */
	private SetRingtoneReceiver ringtoneReceiver;
	/** The playlist manager receiver. */
	private PlaylistManagerReceiver playlistReceiver;

	/** The broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	/** The refresh task. */
	private CacheRefreshTask refreshTask;

	/** The track info view. */
	private View trackInfoView;

	/**
	 * Track info dialog state. loadTrackInfo fills these, onPrepareDialog renders them, and
	 * onSaveInstanceState and onCreate carry them across recreation, so a rotated dialog shows the
	 * same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info the progress dialog is fetching. It is parcelled under "GettingTrackInfo",
	 * so an activity recreated mid-fetch finds it again and onPrepareDialog restarts the fetch;
	 * loadTrackInfo, the dialog's cancel listener and onDestroy clear it.
	 */
	AudioItem pendingItem;

	/**
	 * Metadata task currently running, if any. onDestroy and the progress dialog's cancel listener
	 * cancel it, and loadTrackInfo drops the reference once a result arrives.
	 */
	LoadTask currentTask;

	/**
	 * Uri checked by isNewTrackHtml: a live stream whose uri equals it skips the HTTP metadata
	 * fetch and goes straight to empty track info. The volatile modifier makes writes from any
	 * thread visible to readers; here it is only restored from and written to the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expanding. The playlist then goes through the manager
	 * service (load, save and expand broadcasts) and the refresh action is offered; when false
	 * onCreate builds the playlist directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Fresh launches that did not come from a notification autoplay track 0 once. Whichever of
	 * refreshAdapter and the audio service connection first has both a playlist and a service
	 * clears this flag, whether or not playback started.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set while the activity hands over state for a configuration change; onPause resets it to
	 * false.
	 */
	private boolean configurationChanging;

	/** Track list. */
	protected RecyclerView recyclerView;
	/** Recycler view layout manager. */
	protected LinearLayoutManager layoutManager;

	/** The menu item for the refresh action. */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * starts the spinner when this is set, and startRefreshProgress and stopRefreshProgress clear
	 * it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when false.
	 * Saved and restored across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog should be up. The dialog's OK and cancel handlers clear it,
	 * and during onCreate it forces a zero max age on the playlist load.
	 */
	boolean showingTrackInfo;

	/** Current playlist. */
	private Playlist playlist;

	private AudioCacheControl pendingInfoSource;

	/**
	 * Looked up lazily on first use. onStop clears seekBar and trackTitleView and playTrack clears
	 * trackTitleView, so the next use looks them up in the current layout again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;

	private TextView trackTitleView;

	private int toolbarColor;

	/** Track index last selected from context menu. */
	int selectedIndex = -1;

	/**
	 * Ringtone action (1 ringtone, 2 notification, 3 alarm, the same numbers as the context
	 * groups) and its track index, kept across the permission dialogs and the trip through system
	 * settings. -1 in either means nothing is pending; each denial, cancel and completion resets
	 * both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Reread from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Created once and reused, so a new repeat-mode message replaces the text of the existing
	 * toast instead of queuing another one behind it.
	 */
	private Toast toast = null;

	private int lastSavedX = -536870913;
	private int lastSavedY = -536870913;

	/**
	 * audioServiceBinding is set before bindService and audioServiceBound when the connection
	 * arrives. onStart checks both so it never binds twice, and onStop unbinds when either is set,
	 * which covers a bind whose connection has not arrived yet.
	 */
	private AudioService audioService;
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;

	/** Reference to the cache service. */
	private AudioCacheService audioCacheService;
	/** Whether the cache service is bound or not. */
	private boolean cacheServiceBound;
	/** Whether the cache service is in the process of binding. */
	private boolean cacheServiceBinding;

	/** The cache broadcast receiver. */
	private AudioCacheServiceReceiver cacheReceiver;

	/** The audio service broadcast receiver. */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Gates context group 1 (set as ringtone); while false, selecting that group does nothing yet
	 * onContextItemSelected still reports it handled.
	 */
	private boolean repeatOffMenuEnabled = false;
	/**
	 * Gates context group 2 (set as notification sound), in the same way as group 1.
	 */
	private boolean repeatOneMenuEnabled = false;
	/**
	 * Gates context group 3 (set as alarm sound), in the same way as group 1.
	 */
	private boolean repeatAllMenuEnabled = false;

	/**
	 * Gates the share entry (group 4) that populateContextMenu adds last, and its handling in
	 * onContextItemSelected.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * True shows share as an always-visible toolbar action with its icon; false removes the item
	 * from the options menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Visibility blinkTask applies on its next run; the runnable flips it after each run, so the
	 * time text alternates between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;
	
	/**
	 * Created with the activity on the main thread, so posts run there; loadTrackInfo and the
	 * metadata error paths use it to reach dialogs and fields.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastDisplayRotation = -1;

	/**
	 * Track to autoplay, read from the "AutoPlayTrack" extra only when there is no saved state, so
	 * a recreated activity never replays it. -1 means none. It takes precedence over
	 * autoPlayOnStart, and both are cleared together once used.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Asks the playlist manager service to rebuild the playlist from the four track string arrays
	 * and save the result. The expander's descriptor (id, manual load mode, shuffle mode, repeat
	 * off, episode class) is set as the manager's current playlist before the intent is sent. The
	 * outcome arrives as PLAYLIST_EXPANDED or as an ERROR broadcast carrying ERROR_EXPANDING, and
	 * either one stops the spinner started at the end.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Podcast_1611071245_40396a0322_PlaylistManager.class);

		// Describe the playlist to expand
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same id as the playlist onCreate builds from resources when no expansion is needed.
		expander.id = "Podcast_1611071245_40396a0322/podcast_playlist_17";
		expander.loadMode = PlaylistLoadMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.className = "com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322_Episode";
		Podcast_1611071245_40396a0322_PlaylistManager.setCurrentPlaylist(expander.build());

		// Only resource ids travel in the intent; the manager reads the arrays itself.
		expandIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1611071245_40396a0322_track_files);
		expandIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1611071245_40396a0322_track_titles);
		expandIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1611071245_40396a0322_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1611071245_40396a0322_track_types);

		expandIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611071245_40396a0322_playlist.json");
		// Because saving is requested here, PlaylistManagerReceiver does not save again on
		// PLAYLIST_EXPANDED.
		expandIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		// If the options menu does not exist yet, this only sets startProgressWhenReady and the
		// spinner starts once the menu is created.
		startRefreshProgress();
	}

	/**
	 * Binds the current playlist to the list, then runs any pending autoplay. The first call
	 * creates the adapter with the playlist and whatever cache service is bound; later calls swap
	 * in the playlist and, when bound, the cache control. Without a RecyclerView nothing at all
	 * happens.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			EpisodeAdapter adapter = new EpisodeAdapter(
				this, // context
				this, // ClickListener
				this, // ContextMenuListener
				playlist, // Playlist
				audioCacheService,
				R.layout.podcast_list_row_podcast_1611071245_40396a0322);

			recyclerView.setAdapter(adapter);
		}
		else
		{
			// The adapter stays the same object, so rows keep their views while the playlist
			// underneath changes.
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					adapter.setCacheControl(audioCacheService);
				}
			}
		}

		// Runs after every adapter update, so a reloaded or expanded playlist scrolls back to the
		// row that saveScrollPosition stored.
		restoreScrollPosition();

		// Autoplay needs both playlist and service and starts only if the service is stopped, or
		// paused on a different playlist. For example, a service paused on this playlist keeps its
		// pause and the autoplay is dropped. The flags are cleared either way, so autoplay happens
		// at most once per launch.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean isPlaylistTheCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean currentIsStopped = audioService.isStopped();

				if (currentIsStopped || (audioService.isPaused() && ! isPlaylistTheCurrent))
				{
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{
				boolean isPlaylistTheCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean currentIsStopped = audioService.isStopped();

				if (currentIsStopped || (audioService.isPaused() && ! isPlaylistTheCurrent))
				{
					playTrack(0);
				}

				autoPlayOnStart = false;
			}
		}
	}
	
	@Override
	public final void openEpisode(int index)
	{
		// Negative indexes come from rows with no position and are ignored.
		if (index < 0)
		{
			return;
		}

		Intent i = new Intent(this, Podcast_1611071245_40396a0322_Episode.class);
		// With CLEAR_TOP an episode screen already in the task is brought forward and anything
		// above it closed, instead of stacking a second one.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		i.putExtra("TRACK_INDEX", index);
		// The episode activity gets the playlist through this static handoff; only the index
		// travels as an extra.
		Podcast_1611071245_40396a0322_PlaylistManager.setCurrentPlaylist(playlist);

		// The launch goes through AdHelper with an interstitial action rather than a direct
		// startActivity.
		AdHelper.runWithInterstitial(this, new EpisodeLaunchAction(this, i));
	}

	/**
	 * Applies a repeat mode to the service and the playlist, persists it, and optionally tells the
	 * user. Either target may be missing; the preference write happens regardless.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Stored in a named shared preferences file rather than this activity's own preferences.
		SharedPreferences wmbPreference = getSharedPreferences("com.mivorio.dev847738.app989449.SoundBoardActivity", Context.MODE_PRIVATE);
		if (wmbPreference != null)
		{
			SharedPreferences.Editor editor = wmbPreference.edit();
			if (editor != null)
			{
				// Stored by enum name under "REPEAT_MODE"; commit writes synchronously before any
				// toast appears.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Options-menu choices pass null and stay silent; only the repeat indicator in onClick
		// passes a message.
		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Returns SEQUENTIAL on every call: the local starts as SEQUENTIAL, so the playlist and
	 * service fallbacks below are not reached. Callers use the result to stamp new and reloaded
	 * playlists.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fetched first because onStart registers all four receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1611071245_40396a0322_activity_title);
		// The list's transport bar (audio_main's music_controls stub), whose buttons call onClick.
		((ViewStub) findViewById(R.id.music_controls)).inflate();

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip a relayout when the adapter contents change; the
		// adapter itself is attached later by refreshAdapter.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Whether track info was showing or being fetched when the state was saved.
		boolean trackInfoPending = false;
		// Restores what onSaveInstanceState wrote; the key names must match that method exactly.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A parcelled item means a fetch was in flight, which also counts as pending track
			// info for the load below.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Putting the status text back restores the last message, such as a service error, in
			// the title view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Spinner, refresh-item and expandability flags are restored before the playlist logic
			// below reads them.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		boolean fromNotification = false;
		if (i != null)
		{
			if (savedInstanceState == null)
			{
				// getIntExtra returns -1 when the extra is absent, meaning no autoplay track.
				autoPlayTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = i.getBooleanExtra("fromNotification", false);
		}
		// A relaunch from the notification or a recreated activity never autoplays.
		autoPlayOnStart = (savedInstanceState == null && ! fromNotification);

		// When the manager is already loading or expanding, no new request is sent; its pending
		// broadcast will deliver the playlist. Only the flags and spinner are set up here.
		if (! Podcast_1611071245_40396a0322_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1611071245_40396a0322_track_types, R.array.Podcast_1611071245_40396a0322_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Try loading the playlist. If it is not available, it will be expanded.
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || trackInfoPending)
				{
					maxAgeMillis = 0L;
				}
				// Loads the saved JSON through the manager, passing 24 hours (86400000 ms) as the
				// max age, or 0 while track info is showing or pending. A PLAYLIST_NOT_LOADED
				// reply falls back to expandPlaylist.
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// with the same id and settings as expandPlaylist, and shown at once; the manager
				// service is not involved and nothing is saved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast_1611071245_40396a0322/podcast_playlist_17";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
					R.array.Podcast_1611071245_40396a0322_track_files,
					R.array.Podcast_1611071245_40396a0322_track_titles,
					R.array.Podcast_1611071245_40396a0322_track_descriptions,
					R.array.Podcast_1611071245_40396a0322_track_types);
				resourceExpander.loadMode = PlaylistLoadMode.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.className = "com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322_Episode";
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes expandability here; after recreation the saved flags
			// stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1611071245_40396a0322_track_types, R.array.Podcast_1611071245_40396a0322_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Expanding (not just loading) shows the refresh spinner, which the later
			// PLAYLIST_EXPANDED broadcast stops.
			if (Podcast_1611071245_40396a0322_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// getDefaultDisplay can return null, in which case the rotation stays -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastDisplayRotation = display.getRotation();
		}
	}

    private static String buildEventName()
    {
        // Returns "podcast_event".
        String className = "Podcast".toLowerCase();
        return className + "_event";
    }

	@Override
	public void onStart()
	{
		super.onStart();

		// The play mode is reread on each start, so a change made in the preferences screen
		// applies on return.
		playbackMode = PodcastPreferences.getPlayMode(this);

		// Binding to the audio service allows us to call methods and get notifications.
		if (! audioServiceBound
			&& ! audioServiceBinding)
		{
			// Set before bindService, so a second onStart during the asynchronous bind does not
			// bind again.
			audioServiceBinding = true;

			Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
			// The PLAYER_TYPE extra is the same value this screen assigns to
			// audioService.playerType everywhere.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (! cacheServiceBound
			&& ! cacheServiceBinding)
		{
			cacheServiceBinding = true;

			Intent cacheIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises its priority while bound.
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheServiceBound && audioCacheService != null)
		{
			// Already bound: select the shared cache file and merge this activity's file again,
			// the same two steps in the same order as on connection. LOADED broadcasts for those
			// file names rerun the cache refresh.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast_1611071245_40396a0322_cache.dat");
		}

		// Register receiver for cache broadcasts.
		if (cacheReceiver == null)
		{
			// Each receiver is created only when null, and onStop unregisters and nulls it, so
			// each start registers it once.
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		// Register receiver for audio broadcasts.
		if (audioServiceReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		// Register receiver for the ringtone service
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev847738.app989449.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Register receiver for the playlist manager
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists go through the manager; a resource-built list is left as it
		// is.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			// The manager's saved status decides: EXPANDED triggers a fresh expansion, SAVED
			// reloads the JSON with the 24-hour max age, and any other status leaves the current
			// playlist alone.
			PlaylistStatus playlistStatus = Podcast_1611071245_40396a0322_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				long maxAgeMillis = 86400000L;
				loadPlaylist(maxAgeMillis);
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
	
	@Override
	public void onPause()
	{
		super.onPause();

		// Saved here so refreshAdapter can scroll back after the activity returns or the playlist
		// reloads.
		saveScrollPosition();

		this.configurationChanging = false;
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
	public void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving or expanding; an expansion started here was
		// asked to save its own result.
		if (playlistExpandable && ! Podcast_1611071245_40396a0322_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// An unfinished cache refresh is cancelled; its loop checks isCancelled between items, and
		// a cancelled AsyncTask gets onCancelled instead of onPostExecute.
		if (refreshTask != null)
		{
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Unbinds even if the connection has not arrived yet. The flags are cleared here because
		// onServiceDisconnected is not called for an explicit unbind.
		if (audioServiceBound || audioServiceBinding)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// Rows drop the cache control before the cache service is unbound below.
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheControl(null);
		}

		// Asked to save while audioCacheService still holds the bound service; the field is nulled
		// a few lines later.
		AudioCacheService.requestSave(this, audioCacheService);

		if (cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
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

		// Cleared so the next use looks the views up again.
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner and clears the pending request, so an expansion still running will
		// not restart it.
		stopRefreshProgress();
	}

	@Override
	public void onDestroy()
	{
		// Cancels an in-flight metadata fetch and drops the pending item and the service reference
		// before the activity goes away.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is under way; onPause clears the flag.
		configurationChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    super.onSaveInstanceState(savedInstanceState);

	    // Save the user's current UI state
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog's ScrollView. When the dialog is not
		// showing, no offset is saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// statusText is restored in onCreate and written back to the title view.
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
	    super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's
	 * current track when the new playlist replaces the one being played.
	 */
	private void syncServicePlaylist(Playlist newerPlaylist)
	{
		// Nothing happens without a service or a new playlist.
		if (audioService != null && newerPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.logState();
				// Callers assign the field before calling, so playlist already holds the new list
				// here and this compares the service's list with it. When they are equal, only the
				// playback state is copied.
				if (! servicePlaylist.equals(playlist))
				{
					// The new playlist isn't the old one. Only go on if it replaces the service's playlist.
					if (! servicePlaylist.isSamePlaylist(newerPlaylist))
					{
						// A service playing some other playlist is left untouched.
						return;
					}

					// Move the service's current position to the new playlist.
					int newIndex = servicePlaylist.getCurrentIndex();
					// Starts from the service's current index and keeps it while the service's
					// item there is still its current item. Otherwise the current item is looked
					// up in the new list, by item and then by uri. Example: service index -1 while
					// playing uri X, with X at position 5 in the new list, so the new list's index
					// becomes 5.
					if (newIndex == -1
						|| ! AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							newIndex = newerPlaylist.indexOf(currentItem);
							if (newIndex == -1)
							{
								newIndex = newerPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							newIndex = -1;
						}
					}

					// An index that is not valid in the new list leaves the new list's own index
					// untouched.
					if (newerPlaylist.isValidIndex(newIndex))
					{
						newerPlaylist.setCurrentIndex(newIndex);
					}
				}

				// The service's playback state is copied whenever the service already had a
				// playlist.
				newerPlaylist.state = audioService.getState();
			}

			// Reached when the service had no playlist, or had the same one; any other playlist
			// returned earlier.
			audioService.setPlaylist(newerPlaylist);
			audioService.playerType = 2;
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Success and error replies from the ringtone service are both ignored.
			if ("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// No feedback needed.
			}
			else if ("com.mivorio.dev847738.app989449.SetRingtoneService.ERROR".equals(action))
			{
				// No feedback.
			}
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED both install the new playlist with
	 * the current repeat mode kept. Only LOADED saves it back, since expansion is requested with
	 * SAVE_AFTER_EXPANDING. NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the playlist about to be replaced: true when the service has no
				// playlist or plays the same one. Repeat mode also comes from the old list, so a
				// reload keeps the user's choice.
				boolean activelyPlaying = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newerPlaylist = Podcast_1611071245_40396a0322_PlaylistManager.getCurrentPlaylist();
				// A null current playlist from the manager leaves everything unchanged.
				if (newerPlaylist != null)
				{
					Podcast_1611071245_40396a0322.this.playlist = newerPlaylist;
					Podcast_1611071245_40396a0322.this.playlist.repeatMode = repeatMode;
					Podcast_1611071245_40396a0322.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Podcast_1611071245_40396a0322.this.playlist);

					refreshAdapter();
					// Writes the loaded list back, which also sets the manager's current playlist
					// to it.
					savePlaylist();

					// Installs the new list on the service when it was idle or already on this
					// playlist.
					if (activelyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// The goto-current-track item depends on the new list's current index.
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager could not load the saved file, the list is rebuilt from
				// resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED minus the save, since expandPlaylist asked the
				// manager to save after expanding.
				boolean activelyPlaying = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newerPlaylist = Podcast_1611071245_40396a0322_PlaylistManager.getCurrentPlaylist();
				if (newerPlaylist != null)
				{
					Podcast_1611071245_40396a0322.this.playlist = newerPlaylist;
					Podcast_1611071245_40396a0322.this.playlist.repeatMode = repeatMode;
					Podcast_1611071245_40396a0322.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Podcast_1611071245_40396a0322.this.playlist);

					refreshAdapter();

					if (activelyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusValue = intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS");
				if (statusValue != null)
				{
					// The status extra names a PlaylistStatus constant; valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							// Only a failed expansion has a spinner to stop; load and save errors
							// are silent.
							stopRefreshProgress();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Any cache status change redraws every row so their cache state stays current.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& playlist != null)
				{
					playlist.indexOfUri(fromUri);
				}
			}
			else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& playlist != null)
				{
					// The user is told only when the deleted file belongs to a track in this
					// playlist.
					int index = playlist.indexOfUri(fromUri);
					if (index != -1)
					{
						Toast.makeText(Podcast_1611071245_40396a0322.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
				// Only loads of the two files this activity selects and merges count; other cache
				// files are ignored.
				if (filename != null
					&& (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast_1611071245_40396a0322_cache.dat"))
					)
				{
					// A new refresh replaces any running one, so the newest cache contents get
					// checked.
					if (refreshTask != null)
					{
						refreshTask.cancel(true);
					}
					refreshTask = new CacheRefreshTask();
					if (refreshTask != null)
					{
						refreshTask.execute(new Void[0]);
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
				// Missing or empty messages produce no toast.
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast_1611071245_40396a0322.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every audio service broadcast is dropped unless the service is on this playlist,
			// whatever its playback state.
			if (! isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);

				// State changes only redraw the rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action))
			{
				int seekPosition;
				// Looked up lazily because onStop clears it.
				if (seekBar == null)
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					seekPosition = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
					// The max is reset from the service duration on every update, so a new track
					// resizes the bar before the position is applied.
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				}
			}
			else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// Errors replace the track title and become the saved statusText.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that brings cache entries for this playlist in line with files on disk and
	 * with what the audio service is playing, returning whether any entry changed. It reads the
	 * activity's fields once at the start, checks isCancelled before each item, and leaves row
	 * redraws to onPostExecute on the UI thread.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		public CacheRefreshTask()
		{
			super();
		}

		@Override
		protected final Object doInBackground(Object[] parms)
		{
			Podcast_1611071245_40396a0322 activity = Podcast_1611071245_40396a0322.this;

			Playlist playlist = activity.playlist;
			AudioCacheService audioCacheService = activity.audioCacheService;
			boolean changed = false;

			// With no playlist or no cache service there is nothing to check and the result is
			// false.
			if (playlist != null && audioCacheService != null)
			{
				// Queued downloads start only while ConnectivityHelper reports Wi-Fi.
				boolean wifiOnline = ConnectivityHelper.isWifiConnected();

				if (activity.audioService != null)
				{
					// An item can count as current only when the service holds this playlist.
					boolean isPlaylistTheCurrent = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = null;
					if (isPlaylistTheCurrent)
					{
						currentAudioItem = activity.audioService.getCurrentItem();
					}
					else
					{
						// A placeholder so matches() has an argument; each use of currentAudio
						// below is paired with isPlaylistTheCurrent.
						currentAudioItem = AudioItem.empty();
					}

					int maxLength = playlist.size();
					for (int i = 0; i < maxLength
						&& ! isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String fromUri = item.uri;
						boolean currentAudio = item.matches(currentAudioItem);

						// Tracks with no cache entry skip straight to the playing-status update
						// further down.
						if (audioCacheService.isEntryPresent(fromUri))
						{
							CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

							// A downloaded flag whose file is missing (null or empty file name, or
							// no file at the service's path) is cleared.
							if (cacheItem.downloaded)
							{
								boolean valid = true;
								if (audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0
									|| ! new File(audioCacheService.getItemPath(cacheItem.fileName)).exists())
								{
									valid = false;
								}
								if (! valid)
								{
									audioCacheService.setItemFlag(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheStatus.DOWNLOADED)
							{
								// Status DOWNLOADED without the flag: with the file present the
								// flag is set, without it the status falls back to NONE. Example:
								// a file deleted outside the app leaves status DOWNLOADED with no
								// file, so the entry becomes NONE and the row is redrawn.
								boolean valid = true;
								if (audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0
									|| ! new File(audioCacheService.getItemPath(cacheItem.fileName)).exists())
								{
									valid = false;
								}
								if (! valid)
								{
									audioCacheService.setItemStatus(fromUri, CacheStatus.NONE);
									changed = true;
								}
								else
								{
									audioCacheService.setItemFlag(fromUri, true);
									changed = true;
								}
							}

							CacheStatus cacheStatus = cacheItem.status;

							// Unless this is a queued item while on Wi-Fi, a PLAYING or STREAMING
							// status on anything but the service's current item is stale and
							// becomes STOPPED.
							if (! wifiOnline || cacheStatus != CacheStatus.QUEUED)
							{
								if (cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.STREAMING)
								{
									if (! isPlaylistTheCurrent || ! currentAudio)
									{
										audioCacheService.setItemStatus(fromUri, CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							else
							{
								// Start the queued download.
								if (item.isRemote() && ! item.type.isLiveStream())
								{
									// A queued remote, non-live item on Wi-Fi has its download
									// started here.
									audioCacheService.downloadFile(item.uri, false);
								}
							}
						}

						// The current item's status mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped service leaves the status
						// as it is.
						if (isPlaylistTheCurrent && currentAudio)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									audioCacheService.setItemStatus(fromUri, CacheStatus.STREAMING);
								}
								else
								{
									audioCacheService.setItemStatus(fromUri, CacheStatus.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								audioCacheService.setItemStatus(fromUri, CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the file checks run; no playback status is
					// touched and no queued download starts.
					int maxLength = playlist.size();
					for (int i = 0; i < maxLength
						&& ! isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String fromUri = item.uri;

						if (! audioCacheService.isEntryPresent(fromUri))
						{
							continue;
						}

						CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

						if (cacheItem.downloaded)
						{
							boolean valid = true;
							if (audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0
								|| ! new File(audioCacheService.getItemPath(cacheItem.fileName)).exists())
							{
								valid = false;
							}
							if (! valid)
							{
								audioCacheService.setItemFlag(fromUri, false);
								changed = true;
							}
						}
						else if (cacheItem.status == CacheStatus.DOWNLOADED)
						{
							boolean valid = true;
							if (audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0
								|| ! new File(audioCacheService.getItemPath(cacheItem.fileName)).exists())
							{
								valid = false;
							}
							if (! valid)
							{
								audioCacheService.setItemStatus(fromUri, CacheStatus.NONE);
								changed = true;
							}
							else
							{
								audioCacheService.setItemFlag(fromUri, true);
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// Boxed so onPostExecute can unbox it.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled task or an unchanged cache causes no redraw.
			if (! isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void restoreScrollPosition()
	{
		// Activity-private preferences; row 0 (the top) when nothing was saved.
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			int currentIndex = sharedPreferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(currentIndex);
			}
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// -1 when no row is fully visible, as with an empty list; it is stored as 0 then.
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == -1)
			{
				currentIndex = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor edit = sharedPreferences.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", currentIndex);

					if (playlist != null)
					{
						// The playlist's state name and current index are stored next to the
						// scroll row under "playerState" and "currentTrack".
						edit.putString("playerState", playlist.state.name());

						int currentTrackNumber = playlist.getCurrentIndex();
						edit.putInt("currentTrack", currentTrackNumber);
					}

					edit.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// With showShareAction false the share item is removed, so onOptionsItemSelected never
		// sees it.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only while needRefreshAction is set. Its reference is what the
		// spinner methods expand and collapse, so a spinner requested before the menu existed
		// starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the menu to the three-argument superclass overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Enable/disable features as appropriate in this method
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null)
		{
			// Hidden without a playlist or service; otherwise shown only when the service holds
			// this playlist and it has a current index. The supportInvalidateOptionsMenu calls
			// after binding and playlist changes rerun this.
			if (playlist == null || audioService == null)
			{
				gotoItem.setVisible(false);
			}
			else
			{
				boolean isPlaylistTheCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackNumber = playlist.getCurrentIndex();

				gotoItem.setVisible(isPlaylistTheCurrent && currentTrackNumber != -1);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Handle item selection
		boolean handled = true;
		// handled starts true; branches that defer set it false, and the superclass then gets the
		// item.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Opens the service's current episode directly, with no interstitial, unlike
				// openEpisode.
				if (playlist == null || audioService == null)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					return true;
				}

				boolean isPlaylistTheCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackNumber = playlist.getCurrentIndex();

				if (isPlaylistTheCurrent && currentTrackNumber != -1)
				{
					Intent i = new Intent(this, Podcast_1611071245_40396a0322_Episode.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					i.putExtra("TRACK_INDEX", currentTrackNumber);
					Podcast_1611071245_40396a0322_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(i);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.preferences:
			{
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			}

			case R.id.refresh:
			{
				// The row is saved first so refreshAdapter returns to it after the expanded list
				// arrives.
				saveScrollPosition();
				expandPlaylist();

				// Analytics event: refresh
				String eventName = buildEventName();
				String activityTitle = getActivityTitleForAnalytics();

				// Two refresh events are sent, one with this screen's label and one without.
				Analytics.trackEvent("Podcast", "Refresh", "Podcast_1611071245_40396a0322");
				Analytics.trackEvent("Podcast", "Refresh", null);
				break;
			}

			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
			{
				// Shuffling is not offered; leave the item to the superclass.
				ShuffleMode shuffleMode =
					(item.getItemId() == R.id.shuffle_mode_on)
						? ShuffleMode.SHUFFLE
						: ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat choices need a playlist; without one the superclass handles the item.
				// They pass no message, so no toast appears.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

			// Stop: stop playing if we can.
			case R.id.stop:
			{
				// Sends the service's stop action as a start intent, whatever playlist the service
				// is on.
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case R.id.share:
			{
				String shareMsg = "";
				// Share text: the now-playing text (unless it is the no_track placeholder)
				// followed by the current item's uri; failing that a description of the playlist's
				// current item; and if still empty, a label for selectedIndex.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
						&& ! nowPlaying.equals(getString(R.string.no_track)))
					{
						shareMsg = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (shareMsg.length() > 0)
						{
							shareMsg = shareMsg + " ";
						}

						shareMsg = shareMsg + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareMsg = describeTrack(playlist.getCurrentItem());
				}

				if (shareMsg.length() == 0)
				{
					shareMsg = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, selectedIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);

				startActivity(shareIntent);
				break;
			}

			default:
			{
				handled = false;
			}
		}

		// True for handled items, otherwise whatever the superclass returns.
		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both exist and the service holds the same playlist; playback state is not
		// checked, so a stopped service on this list still counts.
		if (audioService == null || playlist == null)
		{
			return false;
		}

		if (playlist.isSamePlaylist(audioService.getPlaylist()))
		{
			return true;
		}

		return false;
	}

	/**
	 * Starts the refresh progress, or remembers to start it once the menu item exists.
	 */
	private void startRefreshProgress()
	{
		// Without the item the request is remembered, and onCreateOptionsMenu starts it later.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress()
	{
		// Clearing the flag stops a later onCreateOptionsMenu from restarting the spinner.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Populate context menu.
	 *
	 * @param menu the menu
	 * @param index the index
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int index)
	{
		// Nothing is added for a missing playlist or an out-of-range index. Each entry's group id
		// names the action and its item id carries the track index, which onContextItemSelected
		// reads back.
		if (playlist == null)
		{
			return;
		}

		if (! playlist.isValidIndex(index))
		{
			return;
		}
		AudioItem selectedItem = playlist.getItem(index);

		if (selectedItem != null)
		{
			menu.setHeaderTitle(selectedItem.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Without a cache service only the share entry is offered.
		if (audioCacheService != null)
		{
			// Remote tracks that are not cached get download and stream actions; local or cached
			// ones get play and delete actions.
			if (selectedItem != null
				&& selectedItem.isRemote()
				&& ! selectedItem.isLocalFile()
				&& ! audioCacheService.isCached(selectedItem.uri))
			{
				if (downloadMenuEnabled)
				{
					// Download is offered unless the track is queued, downloading, downloaded or
					// playing. While streaming, plain download is offered but not
					// download-and-play.
					CacheStatus status = getCacheStatus(selectedItem);
					boolean downloadable = status != CacheStatus.QUEUED
						&& status != CacheStatus.DOWNLOADING
						&& status != CacheStatus.DOWNLOADED
						&& status != CacheStatus.PLAYING;

					if (downloadable)
					{
						if (getCacheStatus(selectedItem) != CacheStatus.STREAMING)
						{
							// Download and play
							menu.add(11, index, Menu.NONE,
									R.string.audio_context_menu_download_and_play);
						}

						// Download
						menu.add(12, index, Menu.NONE,
							R.string.audio_context_menu_download);
					}
				}

				// Cancel appears only while the track is downloading.
				boolean downloading = (getCacheStatus(selectedItem) == CacheStatus.DOWNLOADING);
				if (downloading)
				{
					// Cancel download
					menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}

				CacheStatus streamStatus = getCacheStatus(selectedItem);
				// Stream is offered unless streaming, downloading, downloaded or playing, so a
				// queued track can still be streamed.
				boolean streamable = streamStatus != CacheStatus.STREAMING
					&& streamStatus != CacheStatus.DOWNLOADING
					&& streamStatus != CacheStatus.DOWNLOADED
					&& streamStatus != CacheStatus.PLAYING;
				if (streamable)
				{
					// Stream
					menu.add(14, index, Menu.NONE,
							R.string.audio_context_menu_stream);
				}

				// Pause, stop and position-based rewind apply only to the service's current track
				// in this playlist.
				boolean isPlaylistTheCurrent = false;
				if (audioService != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(index))
						{
							isPlaylistTheCurrent = true;
						}
					}
				}

				if (isPlaylistTheCurrent && audioService.isPlaying())
				{
					// Pause
					menu.add(16, index, Menu.NONE,
						R.string.audio_context_menu_pause);
				}

				if (isPlaylistTheCurrent &&
					(audioService.isPlaying() || audioService.isPaused()))
				{
					// Stop
					menu.add(17, index, Menu.NONE,
						R.string.audio_context_menu_stop);

					if (audioService != null && audioService.getPosition() > 0)
					{
						// Rewind
						menu.add(18, index, Menu.NONE,
							R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// For other tracks, rewind appears only when the cache holds saved progress
					// above 0.
					int progress = audioCacheService.getItemProgress(selectedItem.uri);
					if (progress > 0)
					{
						menu.add(18, index, Menu.NONE,
							R.string.audio_context_menu_rewind);
					}
				}
			}
			else
			{
				boolean isPlaylistTheCurrent = false;
				if (audioService != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(index))
						{
							isPlaylistTheCurrent = true;
						}
					}
				}

				// Local and cached tracks use the playlist's own state instead of asking the
				// service. Example: the current track in Paused state gets Play, Stop and, with a
				// position above 0, Rewind, but not Pause.
				AudioService.PlaybackState playbackStatus = playlist.state;

				if (! isPlaylistTheCurrent
					|| playbackStatus != AudioService.PlaybackState.Playing)
				{
					// Play
					menu.add(15, index, Menu.NONE,
							R.string.audio_context_menu_play);
				}

				if (isPlaylistTheCurrent)
				{
					if (playbackStatus == AudioService.PlaybackState.Playing
						|| playbackStatus == AudioService.PlaybackState.Preparing)
					{
						menu.add(16, index, Menu.NONE,
							R.string.audio_context_menu_pause);
					}

					if (playbackStatus != AudioService.PlaybackState.Stopped)
					{
						menu.add(17, index, Menu.NONE,
							R.string.audio_context_menu_stop);
					}

					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(18, index, Menu.NONE,
							R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					int progress = audioCacheService.getItemProgress(selectedItem.uri);
					if (progress > 0)
					{
						menu.add(18, index, Menu.NONE,
							R.string.audio_context_menu_rewind);
					}
				}

				if (selectedItem != null)
				{
					String uri = selectedItem.uri;
					// Delete appears only when a cached copy exists.
					if (audioCacheService.isCached(uri))
					{
						// Delete
						menu.add(19, index, Menu.NONE,
								R.string.audio_context_menu_delete);
					}
				}
			}
		}

		// Share goes last for every valid track while enabled.
		if (shareMenuEnabled)
		{
			// Share
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * On context item selected.
	 *
	 * @param item the item
	 * @return true, if successful
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids here are the track indexes populateContextMenu set; -1 marks items from
		// elsewhere, which go to the superclass.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId)
		{
			// Set as ringtone
			case 1:
			{
				// Groups 1 to 3 first need write-settings access, then storage permission.
				// requestWriteSettings sends the user to system settings, and onActivityResult
				// resumes with the storage step.
				if (repeatOffMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(1, index);
					}
					else
					{
						requestWriteSettings(1, index);
					}
				}
				break;
			}

			// Set as notification sound
			case 2:
			{
				if (repeatOneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, index);
					}
					else
					{
						requestWriteSettings(2, index);
					}
				}
				break;
			}

			// Set as alarm sound
			case 3:
			{
				if (repeatAllMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, index);
					}
					else
					{
						requestWriteSettings(3, index);
					}
				}
				break;
			}

			// Share
			case 4:
			{
				// Shares a description of the chosen row; a missing playlist or item shows an
				// error toast instead.
				if (shareMenuEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null)
						{
							String shareMsg = describeTrack(selectedItem);

							if (shareMsg.length() == 0)
							{
								shareMsg = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, selectedIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}

			// Show track info
			case 6:
			{
				// Showing the progress dialog is what starts the fetch: onPrepareDialog reads
				// pendingItem and launches a metadata task.
				if (playlist != null)
				{
					AudioItem audioItemWithInfo = playlist.getItem(index);
					if (audioItemWithInfo != null)
					{
						pendingItem = audioItemWithInfo;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			}

			// Download and play
			case 11:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);

					// Live streams and local tracks cannot be downloaded, so nothing happens for
					// them.
					if (selectedItem != null
						&& selectedItem.isRemote()
						&& ! selectedItem.type.isLiveStream())
					{
						// Each call takes a code from RequestCodeSource.next(); PendingIntents
						// that differ only in request code are distinct, so separate codes keep
						// each download's autoplay intent apart.
						int requestCode = RequestCodeSource.next();
						PendingIntent autoplayIntent = createPlayPendingIntent(this, playlist, index, selectedItem.title, requestCode);
						if (autoplayIntent != null)
						{
							// Uses the bound service when there is one, else starts the service
							// with the same data as extras.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent newIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								newIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", selectedItem.uri);
								newIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
								newIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", autoplayIntent);

								startService(newIntent);
							}

							// Analytics event: play
							String eventName = buildEventName();
							String activityTitle = getActivityTitleForAnalytics();

							// The play event is recorded only when the download was requested.
							Analytics.trackEvent("Podcast", "Play", "Podcast_1611071245_40396a0322");
						}
						else
						{
							Toast.makeText(Podcast_1611071245_40396a0322.this,
								R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Download
			case 12:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);

					if (selectedItem != null
						&& selectedItem.isRemote()
						&& ! selectedItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							// A plain download has no autoplay intent.
							audioCacheService.downloadFile(selectedItem.uri, false);
						}
						else
						{
							Intent newIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							newIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", selectedItem.uri);
							newIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);

							startService(newIntent);
						}
					}
				}
				break;
			}

			// Cancel download
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(index);

					if (selectedItem != null)
					{
						// Cancelling needs the bound service; there is no start-intent fallback
						// here.
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}

			// Stream
			case 14:
			{
				// Stream and Play share playTrack.
				playTrack(index);

				// Analytics event: play
				String eventName = buildEventName();
				String activityTitle = getActivityTitleForAnalytics();

				Analytics.trackEvent("Podcast", "Play", "Podcast_1611071245_40396a0322");
				break;
			}

			// Play
			case 15:
			{
				playTrack(index);

				// Analytics event: play
				String eventName = buildEventName();
				String activityTitle = getActivityTitleForAnalytics();

				Analytics.trackEvent("Podcast", "Play", "Podcast_1611071245_40396a0322");
				break;
			}

			// Pause
			case 16:
			{
				// Pause and stop act only on the service's current track in this playlist, after
				// setting the player type and enabling the cache.
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index))
				{
					audioService.playerType = 2;
					audioService.setUseCache(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;
			}

			// Stop
			case 17:
			{
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index))
				{
					audioService.playerType = 2;
					audioService.setUseCache(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}

			// Rewind
			case 18:
			{
				// Rewind seeks the current track to 0 and resets its saved progress; for any other
				// track only the saved progress is reset, which needs the cache service.
				boolean handled = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						handled = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						handled = true;
					}

					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			// Delete
			case 19:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);

					if (selectedItem != null)
					{
						// Deletes through the bound service, or starts the service with a DELETE
						// intent when unbound.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(selectedItem.uri);
						}
						else
						{
							Intent newIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							newIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", selectedItem.uri);

							startService(newIntent);
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Every handled group reports true, including gated groups that did nothing.
		return true;
	}

	/**
	 * Wraps buildPlayIntent's intent in a service PendingIntent. With flags 0 a PendingIntent
	 * matching an earlier one (same request code and intent) is returned unchanged with its old
	 * extras, so callers need distinct codes for distinct extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
	{
		Intent startIntent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
		PendingIntent pendingResult = PendingIntent.getService(context, requestCode, startIntent, 0);

		return pendingResult;
	}

	/**
	 * Builds the PLAY intent: track index, player type, the playlist id when there is a playlist,
	 * the manager's action prefix, and a title only when non-empty. It also carries a
	 * PendingIntent for the manager's LOAD of the playlist JSON, with its own request code.
	 */
	static private Intent buildPlayIntent(Context context, Playlist playlist, int trackNumber, String trackTitle)
	{
		Intent startIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, context, AudioService.class);
		startIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackNumber);
		startIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			startIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_ID", playlist.id);
		}
		startIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1611071245_40396a0322_PlaylistManager.getActionPrefix());
		if (trackTitle != null && ! trackTitle.isEmpty())
		{
			startIntent.putExtra("com.mivorio.dev847738.app989449.extra.TITLE", trackTitle);
		}

		Intent loadIntent = Podcast_1611071245_40396a0322_PlaylistManager.createLoadIntent(context, "Podcast_1611071245_40396a0322_playlist.json");
		startIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeSource.next(), loadIntent, 0));

		return startIntent;
	}

	private void playTrack(int index)
	{
		// The track becomes the playlist's current one even when no service is bound and nothing
		// plays.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			// The item comes from the adapter, so playing needs an attached adapter as well as a
			// bound service.
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			boolean updateState = true;
			audioService.setUseCache(updateState);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", index);

			// If a cache service is available, see if this track has a resume point.
			// If so, pass it to the service.
			if (audioCacheService != null)
			{
				// A non-negative saved progress is sent as SEEK_TO, so 0 is sent too; a negative
				// value sends no seek.
				int resumePosition = audioCacheService.getItemProgress(item.uri);
				if (resumePosition >= 0)
				{
					intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", resumePosition);
				}
			}

			startService(intent);
			trackTitleView = null;
			// If the connection dropped, the service is rebound using the play intent itself.
			if (! audioServiceBound)
			{
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	void loadTrackInfo(AudioItem item, TrackInfo trackInfo)
	{
		// Clears the fetch state at once, then posts the UI work to uiHandler: the progress dialog
		// is removed, the track info fields are filled and the info dialog shown.
		currentTask = null;

		pendingItem = null;

		if (uiHandler != null)
		{
			final TrackInfo info = trackInfo;
			final AudioItem currentItem = item;

			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);

					// Null or empty info gives a title-only dialog with no status section.
					if (info == null || info == TrackInfo.empty())
					{
						trackInfoTitle = currentItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String separator = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0)
						{
							// Example: item title "Episode 1" and song title "Intro" give "Episode
							// 1", a blank line, then "Intro".
							trackInfoTitle = currentItem.title
								+ separator + separator
								+ info.getSongTitle();
						}
						else
						{
							trackInfoTitle = currentItem.title;
						}

						StringBuilder shoutcastBuilder = new StringBuilder();
						// Status block, one value per line: online when streamStatus is non-zero,
						// then current and unique listeners, peak, max and bitrate.
						shoutcastBuilder.append(getString((info.streamStatus != 0) ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline));
						shoutcastBuilder.append(separator);
						shoutcastBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						shoutcastBuilder.append(separator);
						shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						shoutcastBuilder.append(separator);
						shoutcastBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						shoutcastBuilder.append(separator);
						shoutcastBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));

						trackInfoShoutcast = shoutcastBuilder.toString();
					}

					// Artist, album and year are emptied, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = currentItem.description;

					// A newly shown dialog starts scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// The analytics label records whether the uri differs from lastBadHtml.
					if (isNewTrackHtml(currentItem.uri))
					{
						// Valid HTML.
						Analytics.trackEvent("Podcast", "Show Track Info", "Valid 7.html");
					}
					else
					{
						Analytics.trackEvent("Podcast", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	private boolean isNewTrackHtml(String item)
	{
		// True for any non-null uri other than lastBadHtml; with lastBadHtml null every non-null
		// uri passes.
		return (item != null) && ! item.equals(lastBadHtml);
	}

	/**
	 * Managed dialog ids for showDialog and removeDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
		// runs before every show.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// OK and cancel both clear the flag, so the saved state no longer
							// reports the dialog as showing.
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialoginterface)
						{
							showingTrackInfo = false;
						}
					}).
					create();
			}

			case DIALOG_GET_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next request builds a fresh one.
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;

							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Each section (artist, album, year, status, description) is hidden with its heading
			// and divider when its text is empty, and shown with the text otherwise. The title
			// always shows, with a placeholder when empty.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0)
				{
					if (artistTitle != null)
					{
						artistTitle.setVisibility(View.GONE);
					}

					if (artistDivider != null)
					{
						artistDivider.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (artistTitle != null)
					{
						artistTitle.setVisibility(View.VISIBLE);
					}

					if (artistDivider != null)
					{
						artistDivider.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View albumTitle = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
				{
					if (albumTitle != null)
					{
						albumTitle.setVisibility(View.GONE);
					}

					if (albumDivider != null)
					{
						albumDivider.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (albumTitle != null)
					{
						albumTitle.setVisibility(View.VISIBLE);
					}

					if (albumDivider != null)
					{
						albumDivider.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View yearTitle = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0)
				{
					if (yearTitle != null)
					{
						yearTitle.setVisibility(View.GONE);
					}

					if (yearDivider != null)
					{
						yearDivider.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (yearTitle != null)
					{
						yearTitle.setVisibility(View.VISIBLE);
					}

					if (yearDivider != null)
					{
						yearDivider.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
				{
					if (shoutcastTitle != null)
					{
						shoutcastTitle.setVisibility(View.GONE);
					}

					if (shoutcastDivider != null)
					{
						shoutcastDivider.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (shoutcastTitle != null)
					{
						shoutcastTitle.setVisibility(View.VISIBLE);
					}

					if (shoutcastDivider != null)
					{
						shoutcastDivider.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0)
				{
					if (descriptionTitle != null)
					{
						descriptionTitle.setVisibility(View.GONE);
					}

					if (descriptionDivider != null)
					{
						descriptionDivider.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (descriptionTitle != null)
					{
						descriptionTitle.setVisibility(View.VISIBLE);
					}

					if (descriptionDivider != null)
					{
						descriptionDivider.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The saved offset is applied after layout through post, and only when
							// a description is shown.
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
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO)
		{
			// This is where the fetch starts, so each showing of the progress dialog starts a new
			// fetch for pendingItem.
			AudioItem itemToLoad = pendingItem;
			if (itemToLoad != null)
			{
				// Live streams fetch HTTP metadata unless the uri equals lastBadHtml, which goes
				// straight to empty info.
				if (itemToLoad.type.isLiveStream())
				{
					if (isNewTrackHtml(itemToLoad.uri))
					{
						pendingItem = itemToLoad;
						// The listener is built with this activity and the item.
						HttpMetadataTask.MediaListener listener = new Podcast_1611071245_40396a0322MediaListener(this, itemToLoad);
						HttpMetadataTask httpTask = new HttpMetadataTask(listener);
						currentTask = httpTask;
						httpTask.execute(new String[]{itemToLoad.uri});
					}
					else
					{
						loadTrackInfo(itemToLoad, TrackInfo.empty());
					}
				}
				else
				{
					// Load local track info.
					pendingItem = itemToLoad;
					MediaMetadataListener listener = new Podcast_1611071245_40396a0322MetadataListener(this, itemToLoad);

					// Asset tracks open a file descriptor from the app's assets; other local
					// tracks are read by uri with StreamMetadataTask.
					if (itemToLoad.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						currentTask = assetTask;
						try
						{
							final String trackUri = itemToLoad.uri;
							// Without a playlist the folder is unknown, so the fetch fails as an
							// unreadable asset does. A non-empty audioFolder is prefixed, so folder
							// "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
							if (playlist == null)
							{
								throw new IOException("No playlist");
							}
							String audioFolder = playlist.folder;
							String assetPath = (audioFolder == null || "".equals(audioFolder)) ?
								trackUri : audioFolder + "/" + trackUri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e)
						{
							// Any failure to open clears the fetch state and posts the fallback
							// runnable for this item.
							e.printStackTrace();

							currentTask = null;
							pendingItem = null;
							if (uiHandler != null)
							{
								uiHandler.post(new Podcast_1611071245_40396a0322FallbackRunnable(this, itemToLoad));
							}
						}
					}
					else
					{
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						currentTask = streamTask;
						streamTask.execute(new String[]{itemToLoad.uri});
					}
				}
			}
			else
			{
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed and a toast says so.
				if (uiHandler != null)
				{
					// The missing item is also recorded as an analytics error.
					uiHandler.post(new UnableToGetTrackInfoTask(this));
				}

				Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to the service, cast the IBinder and get the service instance.
			ServiceBinder typedBinderObject = (ServiceBinder) service;
			// The binder carries the service instance, read through its serviceReference.
			audioService = (AudioService) typedBinderObject.serviceReference.get();

			audioServiceBound = true;

			if (playlist != null && audioService != null)
			{
				// Try to initialize the service with our playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by ours. A playlist that
				// isSamePlaylist with ours is adopted instead, so the activity and the service share one
				// instance, with its index and state. Any other playlist stays with the service.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service gets this playlist with the cache enabled.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					boolean updateState = true;
					audioService.setUseCache(updateState);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// The activity switches to the service's own instance, so index and state
					// changes made by the service show up in the list.
					playlist = servicePlaylist;
					audioService.playerType = 2;
					boolean updateState = true;
					audioService.setUseCache(updateState);

					EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A bound service changes which item counts as current, so the cache refresh
				// reruns.
				if (refreshTask != null)
				{
					refreshTask.cancel(true);
				}
				refreshTask = new CacheRefreshTask();
				if (refreshTask != null)
				{
					refreshTask.execute(new Void[0]);
				}

				// As in refreshAdapter, autoplay never interrupts active playback. Whichever of
				// the two runs first with both playlist and service available consumes the flags.
				boolean isPlaylistTheCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				// Computed once here, unlike refreshAdapter, which computes it per branch; the
				// outcome is the same.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! isPlaylistTheCurrent);
				if (autoPlayTrackIndex >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}

			// Updates the goto-current-track item now that a service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioServiceBound = false;
		}
	};

	/** Defines callbacks for cache service binding, passed to bindService(). */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to the service, cast the IBinder and get the service instance.
            ServiceBinder typedBinderObject = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) typedBinderObject.serviceReference.get();

            cacheServiceBound = true;

            // The main cache file is selected before this activity's file is merged into it;
            // LOADED broadcasts for either file name also rerun the refresh.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1611071245_40396a0322_cache.dat");
            // Cache use is switched on only when the service is on this playlist.
            if (audioService != null && playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setUseCache(true);
                }
            }

			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				// Rows get the cache control as soon as the service arrives, before the refresh
				// finishes.
				adapter.setCacheControl(audioCacheService);
			}

			if (refreshTask != null)
			{
				refreshTask.cancel(true);
			}
			refreshTask = new CacheRefreshTask();
			if (refreshTask != null)
			{
				refreshTask.execute(new Void[0]);
			}
		}

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Rows lose the cache control; audioCacheService itself is cleared only in onStop.
            cacheServiceBound = false;
			pendingInfoSource = null;

			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheControl(null);
			}
        }
    };

	/** Toggles the visibility of the current time text. */
	private Blinker blinkTask = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// Does nothing until setCurrentTime has looked up the time view.
			if (currentTimeView != null)
			{
				if (titleBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = ! titleBlinkVisible;
			}
		}
	});

	/** Updates the seek bar and the current time while the service plays. */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 sets progress -1 and shows "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Reposts itself every 1000 ms through the seek bar while playing, so updates
					// stop on pause or stop, or once onStop clears seekBar.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast_1611071245_40396a0322.this.positionUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Last text put in the track title view; saved and restored so messages survive recreation.
	 */
	private String statusText;

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						// Play installs this playlist on the service and plays its current index,
						// which may be -1 when none is set; without a playlist index 0 is sent.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;

						Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackToPlayIndex;
						if (playlist != null)
						{
							trackToPlayIndex = playlist.getCurrentIndex();
						}
						else
						{
							trackToPlayIndex = 0;
						}

						startIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackToPlayIndex);
						startIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
						startService(startIntent);

						// Analytics event: play
						String eventName = buildEventName();
						String activityTitle = getActivityTitleForAnalytics();

						Analytics.trackEvent("Podcast", "Play", "Podcast_1611071245_40396a0322");
					}
					break;
				}

				case R.id.pause:
				{
					if (audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}

				case R.id.prev:
				{
					// With the service on this playlist, prev and next go to the service;
					// otherwise only the playlist cursor moves and rows redraw, and nothing plays.
					if (isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						// The manual advance reason is passed even though nothing plays here.
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.indicator_shuffle:
				{
					ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == ShuffleMode.SEQUENTIAL)
					{
						shuffleMode = ShuffleMode.SHUFFLE;
					}
					else
					{
						shuffleMode = ShuffleMode.SEQUENTIAL;
					}

					int stringResId = (shuffleMode == ShuffleMode.SHUFFLE) ?
						R.string.audio_shuffle_is_on :
						R.string.audio_shuffle_is_off;
					String message = getString(stringResId);
					break;
				}

				case R.id.indicator_repeat:
				{
					// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
					// with a toast; without a playlist the cycle starts from OFF.
					RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
					if (repeatMode == RepeatMode.OFF)
					{
						repeatMode = RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode,
							getString(R.string.repeating_current_song));
					}
					else if (repeatMode == RepeatMode.ONE_TRACK)
					{
						repeatMode = RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode,
							getString(R.string.repeating_all_songs));
					}
					else if (repeatMode == RepeatMode.ALL_TRACKS)
					{
						repeatMode = RepeatMode.OFF;
						setRepeatMode(repeatMode,
							getString(R.string.repeat_is_off));
					}

					break;
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The reply reaches PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent loadIntent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.action.LOAD",
			null,
			this,
			Podcast_1611071245_40396a0322_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611071245_40396a0322_playlist.json");
		loadIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(loadIntent);
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast_1611071245_40396a0322_PlaylistManager.class);

			saveIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611071245_40396a0322_playlist.json");

			// The manager receives the list to save through its static current playlist, set just
			// before the SAVE intent; the PLAYLIST_SAVED reply is ignored.
			Podcast_1611071245_40396a0322_PlaylistManager.setCurrentPlaylist(playlist);

			startService(saveIntent);
	}

	/**
	 * Sets the track title.
	 *
	 * @param text the new track title
	 */
	private void setTrackTitle(String text)
	{
		// Recorded first so the text is saved even when the view cannot be found.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		// Looked up on first use and kept afterwards.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private boolean canWriteSettings()
	{
		// Check for write settings permission.
		boolean granted = true;
		// Before API 23 there is no runtime check, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			granted = Settings.System.canWrite(this);
		}

		return granted;
	}

    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        // Stored first so onActivityResult can continue with the same action and track.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Request permission (this should bring up system settings)
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// OK opens the system write-settings screen for this package, and the
						// result returns with code 50; any other button or a cancel clears the
						// pending request.
						intent.setData(Uri.parse("package:com.mivorio.dev847738.app989449"));
						startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;

						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    /**
     * Used only with startActivityForResult and matched in onActivityResult; the ringtone codes 1
     * to 3 come back through onRequestPermissionsResult instead.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

	private void requestStoragePermission(int requestCode, int trackIndex)
	{
		// Request codes 1 to 3 match the context groups and map to the ringtone, notification and
		// alarm types below.
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;

		// Since Android 6.0 the user has to grant storage access at runtime.
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// Check to see if we should explain permission to the user
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// With a rationale to show, the system request is sent only after OK, using the
				// stored code.
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Podcast_1611071245_40396a0322.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;

								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// We already have storage permission; do the action now.
			switch (requestCode)
			{
				// Already granted: act at once, then clear the pending request.
				case 1:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by which.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.
			setMessage(message).
			setPositiveButton(android.R.string.ok, dialogListener).
			setNegativeButton(android.R.string.cancel, dialogListener).
			setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// The stored track is used because the result carries only the code. Pending state is
			// cleared after every result, including codes passed to the superclass.
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted, do the action again.
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted, do the action again.
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted, do the action again.
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
	                                Intent data)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_CODE_WRITE_SETTINGS:
			{
				// Back from system settings: if access is now granted and a request is pending,
				// continue to the storage permission step; otherwise drop the request.
				if (canWriteSettings())
				{
					if (pendingPermissionRequest != -1
						&& pendingPermissionTrack != -1)
					{
						requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}

				break;
			}

			default:
				break;
		}

		// The superclass sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneHardware()
	{
		// Assumed present when no TelephonyManager is available.
		boolean hasPhoneHardware = true;
		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			hasPhoneHardware = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasPhoneHardware;
	}

	private void setRingtone(int trackIndex, int type)
	{
		// Check to see if device has external storage.
		if (isExternalStorageMounted())
		{
			// Checks in order: storage mounted, playlist present, valid index, not a live stream,
			// and for ringtones a phone radio. Only then does SetRingtoneService get the item,
			// folder and type; its reply goes to SetRingtoneReceiver.
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ?
					playlist.getItem(trackIndex) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else if (! hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_TYPE", type);

						startService(serviceIntent);
					}
				}
				else
				{
					Toast.makeText(Podcast_1611071245_40396a0322.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Podcast_1611071245_40396a0322.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		String ringtoneType;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE :
				ringtoneType = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				ringtoneType = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM :
				ringtoneType = getString(R.string.alarm_sound);
				break;
			default:
				// Any type other than the three RingtoneManager constants throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return ringtoneType;
	}

	static private boolean isExternalStorageMounted()
	{
		boolean mediaMounted = false;
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only media gives false.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			mediaMounted = true;
		}

		return mediaMounted;
	}

	private CacheStatus getCacheStatus(AudioItem item)
	{
		// NONE without a cache service; a null item passes a null uri on.
		CacheStatus cacheStatus = CacheStatus.NONE;
		if (audioCacheService != null)
		{
			String itemUri = (item != null) ? item.uri : null;

			cacheStatus = audioCacheService.getItemStatus(itemUri);
		}

		return cacheStatus;
	}

	private String describeTrack(AudioItem item)
	{
		// Builds the title, then album, artist and date in parentheses in that order, then the
		// uri, all wrapped by listening_to. Example: title "Episode 1", album "Season 2", no
		// artist or date, uri "u" give "Episode 1 (Season 2) u". Without a title the uri alone is
		// used; without either the empty string is wrapped.
		String shareMsg = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null
				&& title.length() > 0)
			{
				String description = null;

				shareMsg = title;

				String album = item.album;
				String artist = item.artist;
				String year = item.date;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					description = shareMsg + " (";

					if (hasAlbum)
					{
						description = description + album;

						if (hasArtist)
						{
							description = description + ", " + artist;
						}

						if (hasYear)
						{
							// Dates are parsed by DateParser and formatted abbreviated, date only.
							description = description + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasArtist)
					{
						description = description + artist;

						if (hasYear)
						{
							description = description + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasYear)
					{
						description = description + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}

					description += ")";
					shareMsg = description;
				}

				if (shareMsg.length() > 0)
				{
					shareMsg += " ";
				}

				shareMsg += item.uri;
			}
			else if (item.uri != null
				&& item.uri.length() > 0)
			{
				shareMsg = item.uri;
			}
		}

		shareMsg = getString(R.string.listening_to, shareMsg);

		return shareMsg;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int bodyTextColorInt)
	{
		// -1 means no colour was found, so the previous toolbar colour is kept.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Same "Podcast" category as this screen's trackEvent calls.
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
}
