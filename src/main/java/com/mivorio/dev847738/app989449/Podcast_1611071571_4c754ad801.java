/*
 * Shows one podcast's episode list in a RecyclerView with a transport bar, and sends playback,
 * download, sharing and ringtone requests to background services. The playlist is built directly
 * from string-array resources, or, when those resources are expandable, comes from the playlist
 * manager service. That service loads a saved JSON copy or expands and saves one, and reports back
 * through local broadcasts. onStart binds the audio and cache services and registers four
 * broadcast receivers; onStop saves the playlist, unbinds both services and unregisters the
 * receivers. Playback and cache state flow back through the receivers and CacheRefreshTask, which
 * match cache records against files on disk and redraw the adapter.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the row click, context-menu and adapter callback interfaces. openEpisode and
 * populateContextMenu are the overrides shown here, and refreshAdapter passes this activity three
 * times into the EpisodeAdapter constructor as those listeners.
 */
public class Podcast_1611071571_4c754ad801 extends MivorioActivity implements
		View.OnClickListener, EpisodeViewHolder.EpisodeClickListener, EpisodeViewHolder.ContextMenuListener,
		EpisodeAdapter.AdapterItemListener, EpisodeAdapter.AdapterCallbacks {

	//region Members
	private AudioService audioService;
	/**
	 * Last toolbar colour reported through onToolbarSwatchReady. A report of -1 is ignored, so an
	 * earlier colour is kept.
	 */
	private int toolbarSwatch;
	private AudioCacheControl cacheControl;
	protected RecyclerView recyclerView;
	/**
	 * Besides laying out the list, savePlayerState and restoreListPosition use it to store and
	 * restore the first fully visible row under the listIndex preference.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Bound download cache service. cacheServiceConnection sets it and onStop clears it. While it
	 * is null, download and delete requests fall back to startService intents that carry the item
	 * URI.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Looked up from R.id.time_current the first time setCurrentTimeText or the position receiver
	 * needs it, so it stays null until then.
	 */
	private TextView currentTimeView;
	/**
	 * Not assigned in this class. The share fallbacks pass its -1 default to
	 * AudioLabelFormatter.getLabel.
	 */
	int currentIndex = -1;
	/**
	 * Episode list that is shown and played. It is replaced when the manager broadcasts a loaded
	 * or expanded list, and by the service's own instance when both hold the same playlist. After
	 * each swap the adapter and the service have to be told.
	 */
	private Playlist playlist;
	private TextView trackTitleView;
	/**
	 * At most one reconciliation pass is kept. Each place that starts a new CacheRefreshTask
	 * cancels the previous one first, and onStop cancels and clears it.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Each receiver field is null while its receiver is unregistered. onStart creates and
	 * registers a receiver only when the field is null, and onStop unregisters it and sets the
	 * field back to null, so repeated starts never register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * URI that hasNewInfo treats as having nothing new. For it, the live-stream path shows empty
	 * info instead of starting another fetch. It is saved in the instance state, and volatile
	 * makes writes from other threads visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Metadata task fetching track info. It is cancelled when the progress dialog is cancelled or
	 * the activity is destroyed, and showTrackInfo sets it back to null when results arrive.
	 */
	LoadTask infoTask;
	/**
	 * Static gate for the download and download-and-play entries in the row context menu.
	 */
	private static boolean downloadOptionsEnabled = true;
	/**
	 * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only while
	 * it is set, and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the track-type and file resources must go through the playlist manager instead of
	 * being built in place. Saved so that recreation does not recompute it.
	 */
	private boolean playlistExpandable;
	/**
	 * True while track info dialog 2 is open. The OK button and a cancel reset it; it is saved
	 * with the instance state.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view. It is captured on save and reapplied after
	 * the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. If it is present after recreation, onCreate sets
	 * forceLoad, and the playlist load is then sent a zero age limit.
	 */
	AudioItem trackInfoItem;
	/**
	 * Text for the info dialog sections. An empty or null value hides that section's heading,
	 * divider line and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private LocalBroadcastManager broadcastManager;
	/**
	 * One Toast is reused for repeat-mode messages, so a new message replaces the text of the
	 * toast already shown instead of stacking another.
	 */
	private Toast toast = null;
	/**
	 * Last status or error line shown in the track title view. It is saved and shown again after
	 * recreation.
	 */
	private String statusText;
	private boolean retainingInstance;
	/**
	 * Sound type waiting on a permission (1 ringtone, 2 notification, 3 alarm) and its track, with
	 * -1 meaning none. Any cancel, negative answer or permission result resets both values.
	 */
	private int pendingAction = -1;
	private int pendingTrack = -1;
	/**
	 * Play mode read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True only for a fresh launch that did not come from a notification. The first point where
	 * both the playlist and the service are ready may play track 0, then clears it so this happens
	 * once.
	 */
	private boolean initialLoad;
    private int cachedFlags = 0xDFFFFFFF;
    private int cachedFlagsAlt = 0xDFFFFFFF;
    /**
     * cacheServiceStarted and audioServiceStarting mark a bind that was requested but has not
     * connected yet. They stop onStart from binding twice and still let onStop unbind a pending
     * connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    /**
     * Gate context-menu groups 1 to 3 (ringtone, notification sound, alarm). While a flag is
     * false, its group does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled controls the per-row share entry; showShareAction decides whether the toolbar
     * share item is pinned or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Shared checker, static so all instances of this screen use one object for parent
     * reachability.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the main thread, where views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation when the activity was created, or -1 if no default display was returned.
	 */
	private int lastRotation = -1;
	private SeekBar seekBar;
	/**
	 * Track index from the AutoPlayTrack extra on a fresh launch, with -1 meaning none. It is used
	 * once, by whichever of refreshAdapter or the audio service connection first sees both the
	 * playlist and the service.
	 */
	private int autoPlayTrackIndex = -1;

	// Toggles the current time text on each tick
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// blinkVisible holds the visibility to apply on the next call, so the first tick hides
			// the text and the second shows it again.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and current time while playing, once per second
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 means the service has none. The bar is still given -1 and
					// the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The update reschedules itself only while the service is playing, so pausing
					// or stopping ends the loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast_1611071571_4c754ad801.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};
	//endregion

	//region Activity Methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restores the saved state, then picks the playlist source. Expandable resources go
		// through the playlist manager service; plain ones are built in place and shown at once.
		// If the manager is already busy, onCreate only shows progress again.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1611071571_4c754ad801_activity_title);
		// The list's transport bar (audio_main's music_controls stub), whose buttons call onClick.
		((ViewStub) findViewById(R.id.music_controls)).inflate();

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set to true only when the activity is recreated with a track info lookup still pending;
		// in that case the playlist load gets a zero age limit.
		boolean forceLoad = false;


		// These keys must match onSaveInstanceState. A missing key gives null, false, or the
		// stated default (0 for the scroll offset).
		if (savedInstanceState != null) {			
			final boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			forceLoad = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Shows the last status line in the title view again after rotation.
			if (statusText != null) {
				showTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			forceLoad = false;
		}

		final Intent intent = getIntent();
		final boolean fromNotification;
		if (intent != null) {
			// The auto-play extra is read only on a fresh launch, so a rotation does not restart
			// the requested track.
			if (savedInstanceState == null) autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}

		// A launch from a notification never auto-plays track 0, because playback is presumed to
		// be already running.
		initialLoad = (savedInstanceState == null) && !fromNotification;

		// While the manager service is loading or expanding, its broadcast will deliver the
		// playlist, so no second request is started here.
		if (!Podcast_1611071571_4c754ad801_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast_1611071571_4c754ad801_track_types, R.array.Podcast_1611071571_4c754ad801_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, the oldest saved copy accepted. A limit of 0 is sent
				// instead when track info was showing or pending.
				final long maxAge = showingTrackInfo || forceLoad ? 0 : 86400000;
				loadPlaylist(maxAge);
			}
			else {
				// Plain resources are built directly into a Playlist with the same id, modes and
				// episode class name that expandPlaylist uses, then shown through refreshAdapter.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast_1611071571_4c754ad801/podcast_playlist_18";
				final Playlist.PlaylistExpander withItems = expander.addTracks(this,
						R.array.Podcast_1611071571_4c754ad801_track_files,
						R.array.Podcast_1611071571_4c754ad801_track_titles,
						R.array.Podcast_1611071571_4c754ad801_track_descriptions,
						R.array.Podcast_1611071571_4c754ad801_track_types
				);
				withItems.loadMode = Playlist.PlaylistLoadMode.MANUAL;
				withItems.shuffleMode = getShuffleMode();
				withItems.repeatMode = Playlist.RepeatMode.OFF;
				withItems.className = "com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801_Episode";
				playlist = withItems.build();
				refreshAdapter();
			}
		}
		else {
			// Only a fresh launch recomputes expandability here; after recreation the restored
			// flag is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast_1611071571_4c754ad801_track_types, R.array.Podcast_1611071571_4c754ad801_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows progress again if an expansion is still running. startProgress defers this
			// until the menu exists.
			if (Podcast_1611071571_4c754ad801_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner is loaded into contentAdLayout now, and loaded again in onDelayedAdLoad.
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);

		// getDefaultDisplay may return null, which leaves lastRotation at -1.
		final Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1611071571_4c754ad801_activity_title);
	}

	/**
	 * Lower-cases the literal before appending, giving "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared static checker under the key "material".
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent screens come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reread on each start, so a change made in the preferences screen applies on return.
		playerType = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound with BIND_AUTO_CREATE, not started, so binding alone
		// keeps it alive. audioServiceStarting blocks a second bind before the connection arrives.
		if (!audioServiceBound && !audioServiceStarting) {
			audioServiceStarting = true;
			final Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, Podcast_1611071571_4c754ad801.this, AudioService.class);
			// Player type 2 matches the playerType value this class gives the service everywhere
			// else.
			intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			final Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds it. BIND_IMPORTANT raises its process priority while it is bound.
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1611071571_4c754ad801_cache.dat");
        }

		// The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
		// this app process reach them. Each filter also requires CATEGORY_DEFAULT.
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev847738.app989449.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}

	@Override
	protected void onRestart() {
		// On return from another screen, an expandable playlist is refreshed. An EXPANDED status
		// re-expands it from the resources, a SAVED status reloads the saved file with a 24-hour
		// limit, and any other status leaves it alone.
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			final PlaylistStatus status = Podcast_1611071571_4c754ad801_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				final long maxAge = 86400000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}
	
	@Override
	public void onPause() {
		// Stores the list position, the playback state name and the current index before the
		// screen can be killed.
		super.onPause();

		savePlayerState();

		// onRetainCustomNonConfigurationInstance sets this flag during recreation, and each pause
		// clears it.
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only if the manager is not already saving or expanding.
		if (playlistExpandable) {
			if (!Podcast_1611071571_4c754ad801_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinds even when the connection has not arrived yet, because bindService was already
		// called and a pending binding must also be released.
		if (audioServiceBound || audioServiceStarting) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
		}

		// The adapter drops its cache reference before the cache service is unbound. requestSave
		// then receives the current reference, which is null if the service never connected.
		final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null) adapter.setCacheControl(null);
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so that showTrackTitle and the position receiver look the views up again after a
		// restart.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh indicator and drops any deferred progress request.
		stopProgress();
	}

	@Override
	public void onDestroy() {
		// Cancels any pending metadata fetch, and clears the item and the audio service reference,
		// which onStop leaves in place.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with a retained instance; onPause clears the
		// mark.
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The parcelable is written only while a lookup is pending. On restore, its presence is
		// what sets forceLoad.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing. Otherwise
		// no offset is written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// Asks the manager service to rebuild the playlist from the four string-array resources
		// and, through SAVE_AFTER_EXPANDING, to save it afterwards as JSON. First, a playlist
		// carrying this screen's id, modes and episode class is placed in the manager through
		// setLoadedPlaylist. The result arrives in PlaylistManagerReceiver as PLAYLIST_EXPANDED or
		// as an ERROR broadcast.
		final Intent serviceIntent = new Intent(
				"com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast_1611071571_4c754ad801_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast_1611071571_4c754ad801/podcast_playlist_18";
		expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = "com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801_Episode";
		Podcast_1611071571_4c754ad801_PlaylistManager.setLoadedPlaylist(expander.build());

		serviceIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1611071571_4c754ad801_track_files);
		serviceIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1611071571_4c754ad801_track_titles);
		serviceIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1611071571_4c754ad801_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1611071571_4c754ad801_track_types);
		serviceIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611071571_4c754ad801_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
		// stopProgress.
		startProgress();
	}

	private void refreshAdapter() {
		// Creates the adapter on the first call and afterwards only swaps its playlist and cache
		// service, so the RecyclerView keeps a single adapter across reloads.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1611071571_4c754ad801));
		}
		else {
			final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) adapter.setCacheControl(audioCacheService);
			}
		}

		// Scrolls to the saved listIndex on every refresh, or to row 0 when nothing is saved.
		restoreListPosition();

		// Auto-play needs both the playlist and the bound service. Whichever of this method or
		// onServiceConnected sees both first does it. Playback starts only if the service is
		// stopped, or is paused on a different playlist. Example: with the service paused on this
		// playlist and autoPlayTrackIndex 3, nothing plays, yet the index still goes back to -1
		// and initialLoad is cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				initialLoad = false;
			}
			else {
				// With no explicit track, only the first load of a fresh launch auto-plays, and it
				// starts at index 0.
				if (!initialLoad) return;

				final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}
    //endregion

    //region Service Connection and Receiver
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        
        // If the service holds no playlist, it receives this one. If it already holds the same
        // playlist, the activity adopts the service's instance instead, so both share one object
        // with its current index and state. A different playlist on the service is left untouched.
        public void onServiceConnected(ComponentName className, IBinder serviceIntent) {
            audioService = (AudioService) ((ServiceBinder) serviceIntent).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
	            final Playlist audioServicePlaylist = audioService.getPlaylist();
	            if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
	                audioService.setPlaylist(playlist);
	                audioService.playerType = 2;
	                audioService.setUseCache(true);
	            }
	            else {
	                final boolean playlistsAreSame = playlist.isSamePlaylist(audioServicePlaylist);
	                if (playlistsAreSame) {
	                    playlist = audioServicePlaylist;
	                    audioService.playerType = 2;
	                    audioService.setUseCache(true);
						final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
					}
	            }
	            // Starts a new cache reconciliation now that the playback state can be read.
	            if (cacheRefreshTask != null) cacheRefreshTask.cancel(true);
	            cacheRefreshTask = new CacheRefreshTask();
	            if (cacheRefreshTask != null) cacheRefreshTask.execute();

				// As in refreshAdapter, playback starts only if the service is stopped, or paused
				// on another playlist.
				final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playingThis);
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					initialLoad = false;
				}
				else if (initialLoad) {
					if (canAutoPlay) playTrack(0);
					initialLoad = false;
				}
            }

			// Rebuilds the options menu so that goto_current_track visibility reflects the
			// connected service.
			supportInvalidateOptionsMenu();
        }
        
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        
        public void onServiceConnected(ComponentName className, IBinder serviceIntent) {
            // Loads the shared cache file and merges this podcast's file into it. Cache use on the
            // audio service is enabled only when it plays this playlist. The service is then
            // handed to the adapter, and reconciliation runs again against the loaded records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceIntent).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1611071571_4c754ad801_cache.dat");
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) audioService.setUseCache(true);
			final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheControl(audioCacheService);
			if (cacheRefreshTask != null) cacheRefreshTask.cancel(true);
			cacheRefreshTask = new CacheRefreshTask();
			if (cacheRefreshTask != null) cacheRefreshTask.execute();
		}
        
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheControl = null;
			final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheControl(null);
		}
    };
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();
        	// Broadcasts about another playlist are ignored entirely, error messages included.
        	final boolean playingThis = isPlayingThisPlaylist();
        	if (!playingThis) return;

            if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
                final String state = serviceIntent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
            	final int playerType = serviceIntent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);

				// A state change redraws every row, so play and pause indicators follow the
				// service.
				final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
            else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    // The bar's maximum is reset from the service's duration on every update, so
                    // its scale follows track changes. The same position feeds
                    // TimeFormatter.formatMillis for the time label.
                    final int position = serviceIntent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
					if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
	                if (currentTimeView != null) {
						String timeText = TimeFormatter.formatMillis(position);
						currentTimeView.setText(timeText);
					}
				}
            }
            else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title and is kept in statusText, so it
                // survives recreation.
                final String message = serviceIntent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                if (message != null) showTrackTitle(message);
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();

            // A status change redraws all rows instead of locating the changed one.
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action)
            		|| "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = serviceIntent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) playlist.indexOfUri(fromUri);
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = serviceIntent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast_1611071571_4c754ad801.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
                // A LOADED broadcast for either cache file name may bring changed records, so
                // reconciliation runs again and the list is redrawn.
                String fileName = serviceIntent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1611071571_4c754ad801_cache.dat")) {
						if (cacheRefreshTask != null) cacheRefreshTask.cancel(true);
						cacheRefreshTask = new CacheRefreshTask();
						if (cacheRefreshTask != null) cacheRefreshTask.execute();
						final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors with an empty or missing message are not shown.
                String errorMessage = serviceIntent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1611071571_4c754ad801.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();
            if ("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev847738.app989449.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            final String action = serviceIntent.getAction();

            if ("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playingThis is also true when the service holds no playlist, so a newly loaded
                // list is pushed to an idle service. With no service bound, it is false.
                final boolean playingThis = (audioService == null) ? false :
						(audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat mode is carried over from the playlist being replaced, falling back to
				// OFF when there is none, because the loaded copy overwrites the field.
				final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Podcast_1611071571_4c754ad801_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylists copies the current index and state from the service's list
					// before refreshAdapter draws it. The loaded list is then saved back through
					// the manager.
					syncPlaylists(playlist);
					refreshAdapter();
					savePlaylist();
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
            }
            else if ("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved copy could be loaded, the playlist is expanded from the resources
				// instead.
				expandPlaylist();
            }
            else if ("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except no save is started here, because expandPlaylist
                // already asked the manager to save after expanding. This branch also ends the
                // progress indicator.
                final boolean playingThis = (audioService == null) ? false :
						(audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Podcast_1611071571_4c754ad801_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylists(playlist);
					refreshAdapter();
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				stopProgress();
            }
            else if ("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name, and valueOf throws
                // IllegalArgumentException for any name the enum lacks. Only an expansion error
                // ends the progress indicator.
                final String status = serviceIntent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    //endregion

	private void syncPlaylists(Playlist loadedPlaylist) {
		// Returns early when there is no service or no loaded list. When the service has no
		// playlist, the loaded one is handed over as is.
		if (audioService == null || loadedPlaylist == null) return;

		final Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {
			Playlist.logState();
			// Compares against the playlist field, which the callers have just set to the loaded
			// list.
			final boolean samePlaylist = currentPlaylist.equals(playlist);
			if (!samePlaylist) {
				if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) return;

				// If the service's list is another copy of this playlist, its current track is
				// carried over. The list's own index is used first; if that is -1 or points at a
				// different item than the one the service is playing, the item is looked up in the
				// loaded list. Example: index 4 on the service but another item playing gives the
				// index from getTrackIndex, which is applied only if it is valid.
				int newTrackIndex = currentPlaylist.getCurrentIndex();
				if (newTrackIndex == -1
						|| !AudioItem.areSame(currentPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
					newTrackIndex = getTrackIndex(loadedPlaylist, audioService.getCurrentItem());
				}

				if (loadedPlaylist.isValidIndex(newTrackIndex)) loadedPlaylist.setCurrentIndex(newTrackIndex);
			}
			// Playback state is copied whenever the service holds a playlist and the method has
			// not returned early.
			loadedPlaylist.state = audioService.getState();
		}

		// The loaded list always ends up on the service unless the earlier check found an
		// unrelated playlist.
		audioService.setPlaylist(loadedPlaylist);
		audioService.playerType = 2;
	}

	private int getTrackIndex(Playlist loadedPlaylist, AudioItem audioItem) {
		// Matches by item first, then by URI, so a rebuilt entry with the same address still
		// matches. Returns -1 for a null item or when nothing matches.
		if (audioItem != null) {
			int trackIndex = loadedPlaylist.indexOf(audioItem);
			if (trackIndex == -1) {
				trackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
			}
			return trackIndex;
		}
		return -1;
	}

    //region Private Methods
	@Override
	public final void openEpisode(int trackIndex) {
		// Negative indexes are ignored. The current playlist is placed in the manager's static
		// slot before launch, and the launch itself runs through AdHelper.runWithInterstitial.
		if (trackIndex < 0) return;

		final Intent intent = new Intent(this, Podcast_1611071571_4c754ad801_Episode.class);
        // CLEAR_TOP brings an existing episode screen back to the top instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast_1611071571_4c754ad801_PlaylistManager.setLoadedPlaylist(playlist);
		final EpisodeLaunchAction localAction = new EpisodeLaunchAction(this, intent);
		AdHelper.runWithInterstitial(this, localAction);
	}
	
	private void playTrack(int trackIndex) {
		// The index is set on the playlist before the adapter lookup. The service then receives
		// the whole playlist, with TRACK_INDEX naming the track.
		if (playlist != null) playlist.setCurrentIndex(trackIndex);

		final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Podcast_1611071571_4c754ad801.this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
            // The resume point comes from the progress the cache service saved for this URI.
            // Negative values mean no saved progress, and SEEK_TO is then left out.
            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getItemProgress(audioItem.uri);
                if (seekPosition >= 0) {
                    serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekPosition);
                }
            }
            startService(serviceIntent);

			// Cleared so the next status update looks the title view up again.
			trackTitleView = null;
            // If no connection has arrived yet, binds with the same intent so that
            // onServiceConnected runs.
            if (!audioServiceBound) {
                audioServiceStarting = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// Applies the mode to the service and the playlist, then stores its enum name under
		// REPEAT_MODE.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		// Uses a private preferences file named after SoundBoardActivity. commit writes
		// synchronously on the calling thread.
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev847738.app989449.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// A null or empty message skips the toast; the options menu passes null.
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		// Defaults to row 0 when no position was saved.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}

	private void savePlayerState() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible or
			// the list is empty, and that is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) position = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
    //endregion

    //region Menu Methods
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// With sharing enabled the share item is pinned to the toolbar with its icon; otherwise it
		// is removed from the menu.
		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only while needRefreshAction is set. A startProgress deferred
		// earlier is replayed now that refreshMenuItem exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible only when the service plays this playlist and the playlist
		// has a current index.
		final MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			final boolean showCurrent = (playlist == null || audioService == null) ? false :
					(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1);
			item.setVisible(showCurrent);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Opens the episode screen at the current track, but only when the service plays this
			// playlist and an index is set. Otherwise it shows a toast and reports the item as
			// handled.
			case R.id.goto_current_track:
			    if (playlist == null || audioService == null) {
			        Toast.makeText(Podcast_1611071571_4c754ad801.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				    return true;
			    }
			    else {
			        final boolean showCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			        final int currentTrackIndex = playlist.getCurrentIndex();
	                if (!showCurrent || currentTrackIndex == -1) {
	                    Toast.makeText(Podcast_1611071571_4c754ad801.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	                    return true;
	                }
	            }

				final Intent intent = new Intent(this, Podcast_1611071571_4c754ad801_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
				Podcast_1611071571_4c754ad801_PlaylistManager.setLoadedPlaylist(playlist);
				startActivity(intent);
				
				handled = true;
				break;

			case R.id.preferences:
	            startActivity(new Intent(this, PodcastPreferences.class));
	            return true;

			// Saves the list position first, then re-expands from the resources. Progress shows
			// until the expanded broadcast arrives.
			case R.id.refresh:
				savePlayerState();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast_1611071571_4c754ad801");
				Analytics.trackEvent("Podcast", "Refresh", null);
				
			    handled = true;
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
				
			case R.id.shuffle_mode_on:
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
				
			case R.id.shuffle_mode_off:
				final Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
				break;
				
			case R.id.share:
				// Share text is chosen in order: the service's now-playing text followed by the
				// current URI, then the playlist's current item through getListeningToText, then a
				// label for currentIndex. Example: now playing "Ep 5" at URI u gives
				// listening_to("Ep 5") + " " + u.
				String useThisTitle = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						useThisTitle = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (useThisTitle.length() > 0) useThisTitle = useThisTitle + " ";
						useThisTitle = useThisTitle + item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					useThisTitle = getListeningToText(playlist.getCurrentItem());
				}
				String shareText = useThisTitle;

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AudioLabelFormatter.getLabel(Podcast_1611071571_4c754ad801.this, currentIndex));
				}
				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				
				handled = true;
				break;
				
			// Stop is sent as a service intent built from the service's own stop action.
			case R.id.stop:
				if (audioService != null) {
				    final Intent intent2 = new Intent(audioService.getStopAction(), null,
						    Podcast_1611071571_4c754ad801.this, audioService.getClass());
				    startService(intent2);
				}
				handled = true;
				break;
		}
		// Unhandled items fall through to the superclass. So do repeat items chosen while no
		// playlist exists.
		return handled ? true : super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound, a playlist exists, and the service holds the same
		// playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		// Invalid positions get no menu. In each entry, the group id is the action code and the
		// item id is the row position, which onContextItemSelected reads back.
		if (playlist == null || !playlist.isValidIndex(position)) return;

		final AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Without a cache service only share can be offered. Remote items that are not cached get
		// download and stream choices; every other item gets play, pause, stop, rewind and delete.
		if (audioCacheService != null) {
			if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
				if (downloadOptionsEnabled) {
					final CacheItem.CacheStatus status = audioCacheService.getItemStatus(item.uri);
					// Download is offered only when the item is not queued, downloading,
					// downloaded or playing.
					final boolean canDownload = status != CacheItem.CacheStatus.QUEUED
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;

					if(canDownload) {
						// Download-and-play is withheld while the item is streaming, but a plain
						// download is still offered.
						final boolean isStreaming = audioCacheService.getItemStatus(item.uri) == CacheItem.CacheStatus.STREAMING;

						if(!isStreaming) {
				            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
			    		menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
                }

				final boolean isDownloading = (audioCacheService == null ? false : audioCacheService.getItemStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
				if (isDownloading) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				final CacheItem.CacheStatus streamStatus = audioCacheService.getItemStatus(item.uri);
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing.
				final boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
						&& streamStatus != CacheItem.CacheStatus.PLAYING;
				if (canStream) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
				// An entry counts as playing only when the service holds this playlist and this
				// row is its current index.
				final boolean playingThis = (audioService == null ? false : playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
				final boolean showPause = playingThis && audioService.isPlaying();
				if (showPause) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				// Stop needs an active or paused track, and rewind additionally needs a position
				// above 0.
				if (playingThis && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					// For rows that are not being played, rewind appears only when the cache holds
					// saved progress above 0 ms.
					final String uri = item.uri;
					final int milliSeconds = audioCacheService.getItemProgress(uri);
					if (milliSeconds > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
			}
			else {
				// For cached or local items, play is offered unless this row is the one playing.
				// Pause, stop and rewind follow the playlist's own state.
				final boolean playingThis = (audioService == null ? false : playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
				final AudioService.PlaybackState state = playlist.state;
				if (!playingThis || state != AudioService.PlaybackState.Playing) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if (playingThis) {
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					final String uri = item.uri;
					final int milliSeconds = audioCacheService.getItemProgress(uri);
					if (milliSeconds > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				// Delete is offered only when a cached copy exists.
				if (item != null && audioCacheService.isCached(item.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index and the group id is the action code, both set by
		// populateContextMenu. -1 marks items that did not come from that menu.
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		final int group = item.getGroupId();

		
		switch (group) {
            // Groups 1 to 3 first need system write-settings access and then storage permission
            // before setRingtone runs.
            case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) requestPermissionAndSet(1, index);
					else requestWriteSettingsPermission(1, index);
				}
				break;
            case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) requestPermissionAndSet(2, index);
					else requestWriteSettingsPermission(2, index);
				}
				break;
            case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) requestPermissionAndSet(3, index);
					else requestWriteSettingsPermission(3, index);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareText = getListeningToText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AudioLabelFormatter.getLabel(Podcast_1611071571_4c754ad801.this, currentIndex));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Only remote items that are not live streams can be downloaded.
						final boolean isPlayable = audioItem.isRemote();
						if (isPlayable && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets a new request code, so the system does not
							// reuse a matching earlier one that has other extras.
							final int requestCode = RequestCodeSource.next();
							final PendingIntent intent = createPlayPendingIntent(this, playlist, index,
									audioItem.title, requestCode);
							
							if (intent != null) {
								if (audioCacheService != null) {
									final boolean autoPlayWhenDownloadFinished = false;
									final boolean checkCacheFirst = true;
									audioCacheService.startDownload(audioItem.uri, autoPlayWhenDownloadFinished, checkCacheFirst,
											intent);
								}
								else {
									final Intent serviceIntent = new Intent(
											"com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI",
											audioItem.uri);
									serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY",
											true);
									serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT",
											intent);
									startService(serviceIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast_1611071571_4c754ad801");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						final boolean isPlayable = audioItem.isRemote();
						if (isPlayable && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								final boolean autoPlayWhenDownloadFinished = false;
								audioCacheService.downloadFile(audioItem.uri, autoPlayWhenDownloadFinished);
							}
							else {
								final Intent serviceIntent = new Intent(
										"com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI",
										audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY",
										false);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast_1611071571_4c754ad801");
				break;
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast_1611071571_4c754ad801");
				break;
			case 16:
				// Pause and stop act only on the row the service is playing from this playlist.
				final boolean isPlayingThis = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
				if (isPlayingThis) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							Podcast_1611071571_4c754ad801.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				final boolean isPlayingThis2 = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
				if (isPlayingThis2) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					final Intent intent = new Intent(audioService.getStopAction(), null,
							Podcast_1611071571_4c754ad801.this, audioService.getClass());
					startService(intent);
				}
				break;
			// Rewinds to 0. If this row is playing, the service seeks and the saved progress is
			// reset; otherwise only the saved progress is reset. The list is redrawn when either
			// happened.
			case 18:
				boolean modified = false;
				if (audioService != null && playlist != null) {
					final boolean isPlayingThis3 = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isPlayingThis3) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						final int playerPosition = 0;
						audioService.seekTo(playerPosition);
						modified = true;
						if (audioCacheService != null) {
							final String uri = playlist.getUri(index);
							audioCacheService.setItemProgress(uri, playerPosition);
						}
					}
					else if (audioCacheService != null) {
						final String uri = playlist.getUri(index);
						final int cachePosition2 = 0;
						audioCacheService.setItemProgress(uri, cachePosition2);
						modified = true;
					}
					if (modified) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							final Intent serviceIntent = new Intent(
									"com.mivorio.dev847738.app989449.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
	                        serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI",
                                    audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			// Stores the item and shows dialog 3, whose onPrepareDialog starts the metadata fetch.
			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}

	static PendingIntent createPlayPendingIntent(Context context, Playlist thePlaylist, int index, String sourceAudioName, int requestCode) {
		// Flags 0 means the system returns an existing matching PendingIntent unchanged, which is
		// why callers pass a new request code.
		final PendingIntent intent = PendingIntent.getService(context, requestCode,
				createPlayIntent(context, thePlaylist, index, sourceAudioName), 0);
		return intent;
	}

	private static Intent createPlayIntent(Context context, Playlist thePlaylist, int index, String sourceAudioName) {
		// The PLAY intent carries the track index, player type 2, the playlist id, the manager's
		// action prefix and an optional title.
		final Intent serviceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY",
                null, context, AudioService.class);
		serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", index);
		serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
		if (thePlaylist != null) {
		    serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_ID", thePlaylist.id);
		}
		serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1611071571_4c754ad801_PlaylistManager.getActionPrefix());
		
		if (sourceAudioName != null && !sourceAudioName.isEmpty()) {
		    serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.TITLE", sourceAudioName);
		}
		
		// Also attaches a PendingIntent that asks the manager to load the saved JSON playlist,
		// with its own new request code.
		final Intent loadIntent = Podcast_1611071571_4c754ad801_PlaylistManager.createLoadIntent(context, "Podcast_1611071571_4c754ad801_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context,
                        RequestCodeSource.next(),
						loadIntent, 0));

				
		return serviceIntent;
	}

	private void requestPermissionAndSet(int action, int trackIndex) {
		// The action code also serves as the permission request code, so
		// onRequestPermissionsResult knows which sound type to set. If storage is already granted,
		// the sound is set at once and the pending pair is cleared.
		pendingAction = action;
		pendingTrack = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When Android advises a rationale, a dialog explains the need first. Only its
			// positive button goes on to request the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast_1611071571_4c754ad801.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingAction);
								break;							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingAction = -1;
								pendingTrack = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingAction = -1;
						pendingTrack = -1;
					}
				};
				showPermissionDialog(message, selectListener, cancelListener);
			}
			else {
				// With no rationale needed, the request goes straight to the system, and the
				// action is used as the request code.
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						action);
			}
		}
		else {
            switch (action) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingAction = -1;
            pendingTrack = -1;
        }
	}

	private void showPermissionDialog(String friendlyReason, DialogInterface.OnClickListener setListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which switches on the button pressed. Dismissing the
		// dialog goes to the cancel listener.
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(friendlyReason)
				.setPositiveButton(android.R.string.ok, setListener)
				.setNegativeButton(android.R.string.cancel, setListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array, as after an interrupted request, counts as denied.
		switch (requestCode) {
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending pair is cleared after every result, including codes handed to the
		// superclass.
		pendingAction = -1;
		pendingTrack = -1;
	}

	private void requestWriteSettingsPermission(int action, int trackIndex) {
		// Write-settings access is granted only on the system settings screen, not through the
		// runtime permission dialog. The positive button opens that screen for this package, and
		// its result comes back to onActivityResult as request 50.
		pendingAction = action;
		pendingTrack = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev847738.app989449"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingAction = -1;
						pendingTrack = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingAction = -1;
				pendingTrack = -1;
			}
		};
		showPermissionDialog(message, selectListener, cancelListener);
	}

	private boolean canWriteSettings() {
		// Before Android M no such grant exists, so the check passes.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
	}

	//endregion
	
	//region Dialogs
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Runs in the background over every playlist item and brings its cache record in line with
		 * the disk and with live playback. The result is true when anything changed. Cancellation
		 * is checked before each item.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			final AudioCacheService audioCacheService = Podcast_1611071571_4c754ad801.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				// Queued items start downloading only while Wi-Fi is connected.
				final boolean connectedViaWifi = ConnectivityHelper.isWifiConnected();
				if (audioService != null) {
					final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					// Rows are compared against the service's current item only when it plays this
					// playlist, and otherwise against AudioItem.empty().
					final AudioItem currentAudioItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) continue;
						final String uri = audioItem.uri;
						final boolean isPlaying = audioItem.matches(currentAudioItem);
						// Items with no cache record skip the record checks, but the current item
						// can still have its status written below.
						if (audioCacheService.isEntryPresent(uri)) {
							final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								// A record flagged as downloaded keeps the flag only while its file
								// still exists. Otherwise the flag is cleared, so the row no longer
								// offers the local copy.
								final boolean okToStream = audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(audioCacheService.getItemPath(cacheItem.fileName)).exists());
								if (!okToStream) {
									audioCacheService.setItemFlag(uri, false);
									modified = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								final boolean okToPlay = audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(audioCacheService.getItemPath(cacheItem.fileName)).exists());
								if (okToPlay){
									audioCacheService.setItemFlag(uri, true);
								}
								else {
									audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
								}
								modified = true;
							}
							final CacheItem.CacheStatus cacheStatus = cacheItem.status;
							// Queued items are downloaded only when they are remote and not live
							// streams.
							if (connectedViaWifi && cacheStatus == CacheItem.CacheStatus.QUEUED) {
								final boolean isPlayable = audioItem.isRemote();
								if (isPlayable && !audioItem.type.isLiveStream()) {
									audioCacheService.downloadFile(audioItem.uri, false);
								}
							}
							else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
								if (!playingThis || !isPlaying) {
									audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
									modified = true;
								}

							}

						}
						// The current item's status is rewritten from the live service state on
						// each pass: STREAMING or PLAYING while it plays, PAUSED while it is
						// paused.
						if (playingThis && isPlaying) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
								}
								else {
									audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
								}
								modified = true;
							}
							else if (audioService.isPaused()) {
								audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
								modified = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service, only the downloaded flag and the DOWNLOADED
					// status are checked; play markers stay as they are.
					final int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) continue;
						final String uri = audioItem.uri;
						if (audioCacheService.isEntryPresent(uri)) {
							final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								final boolean okToStream = audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(audioCacheService.getItemPath(cacheItem.fileName)).exists());
								if (okToStream) {
									continue;
								}
								audioCacheService.setItemFlag(uri, false);
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								final boolean okToPlay = audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(audioCacheService.getItemPath(cacheItem.fileName)).exists());
								if (okToPlay){
									audioCacheService.setItemFlag(uri, true);
								}
								else {
									audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
								}
							}
							else continue;

							modified = true;
						}
					}
				}
			}

			// The boxed Boolean tells onPostExecute whether to redraw.
			return modified;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task or an unchanged cache leaves the list as it is.
			final boolean modified = (Boolean) result;
			if (!isCancelled() && modified) {
				if (recyclerView != null) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Fills in the track info for the given item and shows the track info dialog.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
		// Called when the metadata fetch finishes. The task and item references are cleared at
		// once, and the dialog text is built on the handler's thread.
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					// No info, either null or the empty sentinel compared by identity, shows only
					// the item title with no stream status block.
					if (trackInfo == null || trackInfo == TrackInfo.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else {
						// The block has five lines: online or offline (a nonzero streamStatus
						// means online), current and unique listeners, peak, maximum and bitrate.
						// The song title is added under the item title after two line separators
						// when it is not empty.
						final String EOL = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + EOL + EOL + trackInfo.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						StringBuilder sb = new StringBuilder()
								.append(getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(EOL)
								.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
								.append(EOL)
								.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
								.append(EOL)
								.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
								.append(EOL)
								.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));

						trackInfoShoutcast = sb.toString();
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					// The analytics label records whether the URI differed from lastBadHtml.
					if (hasNewInfo(audioItem.uri)) {
						Analytics.trackEvent("Podcast", "Show Track Info", "Valid 7.html");
					}
					else {
						Analytics.trackEvent("Podcast", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}
	
	private boolean hasNewInfo(String uri) {
		// False for a null URI or for the URI stored in lastBadHtml.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 inflates the info view once and keeps it in trackInfoView for onPrepareDialog.
		// Dialog 3 is an indeterminate spinner whose cancel aborts the fetch.
		Dialog dialog;

		switch(id) {
		case 2:
			// Dismissing the dialog by OK or cancel clears showingTrackInfo, so it is not reopened
			// after recreation.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						// The dialog is removed, so the next showDialog(3) builds a new one.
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
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case 2:
			// Each section hides its heading, divider line and text together when empty, and shows
			// all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					}
					else {
						titleText.setText(trackInfoTitle);
					}
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);

				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the text change is laid out,
						// restoring the saved offset.
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable() {
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
			break;
			
		case 3:
			// The fetch starts each time the progress dialog is shown. Live streams use
			// HttpMetadataTask unless hasNewInfo rejects the URI. Assets open an
			// AssetFileDescriptor under the playlist folder. Anything else uses StreamMetadataTask
			// on the URI.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (hasNewInfo(audioItem.uri)) {
						trackInfoItem = audioItem;
						final HttpMetadataTask.MediaListener shoutcastListener = new Podcast_1611071571_4c754ad801MediaListener(this, audioItem);
						final HttpMetadataTask shoutcastTask = new HttpMetadataTask(shoutcastListener);
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { audioItem.uri });
					}
					else {
						showTrackInfo(audioItem, TrackInfo.empty());
					}
					break;
				}

				trackInfoItem = audioItem;
				final MediaMetadataListener metadataListener = new Podcast_1611071571_4c754ad801MetadataListener(this, audioItem);
				if (audioItem.isAsset()) {
					final AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
					infoTask = assetTask;
					try {
						final String uri = audioItem.uri;
						final String folder = playlist.folder;
						// The asset path is the folder joined to the URI. Example: folder "audio"
						// and URI "a.mp3" give "audio/a.mp3"; a null or empty folder gives the URI
						// alone.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;

						if (handler != null) {
							handler.post(new Podcast_1611071571_4c754ad801FallbackRunnable(this, audioItem));
						}
					}
					break;
				}

				final StreamMetadataTask remoteTask = new StreamMetadataTask(metadataListener);
				infoTask = remoteTask;
				remoteTask.execute(new String[] { audioItem.uri });
			}
			else {
				// With no item to inspect, a toast runnable is posted and the error is recorded in
				// analytics.
				if (handler != null) {
					handler.post(new Podcast_1611071571_4c754ad801ToastRunnable(this));
				}
				Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int action, int resultCode, Intent data) {
		// Request 50 returns from the write-settings screen. The result code is ignored and the
		// grant is checked again directly; with a grant, the pending request resumes.
		switch (action) {
			case 50:
				if (canWriteSettings()) {
					if (pendingAction != -1 && pendingTrack != -1) {
						requestPermissionAndSet(pendingAction, pendingTrack);
					}
				}
				else {
					pendingAction = -1;
					pendingTrack = -1;
				}
				break;
		}
		super.onActivityResult(action, resultCode, data);
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as phone service, and only PHONE_TYPE_NONE reports
		// false.
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setRingtone(int trackIndex, int type) {
		// Requires mounted external storage, a valid index, an item that is not a live stream and,
		// for the ringtone type, a phone-capable device. Each failure shows its own toast, and a
		// pass hands the item and folder to SetRingtoneService.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final boolean isSelectable = playlist.isValidIndex(trackIndex);
				final AudioItem audioItem = isSelectable ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					final boolean isStreamOnly = audioItem.type.isLiveStream();
					if (!isStreamOnly) {
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
						else {
							final String message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
					else {
						final String typeName = getRingtoneTypeName(type);
						final String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
				else {
					final String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else {
				final String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
		else {
			final String typeName = getRingtoneTypeName(type);
			final String message = getString(R.string.unable_to_set_no_external_storage,
					typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to display names and throws
        // IllegalArgumentException for any other value.
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private static boolean isExternalStorageMounted() {
		// True only when the storage state is exactly MEDIA_MOUNTED; a read-only mount does not
		// count.
		boolean hasStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return hasStorage;
	}

	private String getListeningToText(AudioItem audioItem) {
		// Builds "title (album, artist, date) uri" and skips the missing parts. Example: title T,
		// artist A and a date give "T (A, date) uri", with the date formatted as an abbreviated
		// date only. With no title, the URI alone is used. With neither, an empty string goes into
		// listening_to.
		String itemToUse = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String date = audioItem.date;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				itemToUse = title;
				// The parenthesis is added only when at least one of album, artist or date is
				// present.
				if (hasAlbum || hasArtist || hasDate) {
					String itemTitle = title;
					itemTitle += " (";
					if (hasAlbum) {
						itemTitle += album;
						if (hasArtist) itemTitle += ", " + artist;
						if (hasDate) itemTitle += ", " + DateUtils.formatDateTime(this,
								DateParser.parse(date).getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					else if (hasArtist) {
						itemTitle += artist;
						if (hasDate) itemTitle += ", " + DateUtils.formatDateTime(this,
								DateParser.parse(date).getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					else if (hasDate) {
						itemTitle += DateUtils.formatDateTime(this,
								DateParser.parse(date).getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					itemTitle += ")";
					itemToUse = itemTitle;
				}
				// A space and the URI always follow the title part.
				if (itemToUse.length() > 0) itemToUse = itemToUse + " ";
				itemToUse = itemToUse + audioItem.uri;
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					itemToUse = audioItem.uri;
				}
			}
		}
		String useThisTitle = getString(R.string.listening_to, itemToUse);
		return useThisTitle;
	}

	@Override
	public void onClick(View clickedOn) {
		// Views without a matching id are ignored.
		if (clickedOn == null) return;
		
		final int id = clickedOn.getId();
		// Play resumes the playlist's current index, and index 0 is sent only when there is no
		// playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				final Intent intent = new Intent(audioService.getPlayAction(), null,
						Podcast_1611071571_4c754ad801.this, audioService.getClass());
				// getCurrentIndex may be -1 when no track is selected, and that value is sent as
				// is.
				int trackIndex = (playlist != null ?
						playlist.getCurrentIndex() : 0); 
				intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast_1611071571_4c754ad801");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null,
						Podcast_1611071571_4c754ad801.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null,
						Podcast_1611071571_4c754ad801.this, audioService.getClass());
                startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service plays another list, prev and next only move this playlist's cursor
			// and redraw the rows.
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null,
						Podcast_1611071571_4c754ad801.this, audioService.getClass());
				startService(intent);
            }
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
            	final Intent intent = new Intent(audioService.getNextAction(), null,
            			Podcast_1611071571_4c754ad801.this, audioService.getClass());
            	startService(intent);
            }
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				final Playlist.ShuffleMode toggledShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				final String message = getString(R.string.audio_shuffle_is_on);
			}
			else {
				final Playlist.ShuffleMode toggledShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				final String message = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, showing a toast
			// at each step. A missing playlist starts the cycle from OFF.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF:
				final Playlist.RepeatMode oneTrack = Playlist.RepeatMode.ONE_TRACK;
				final String oneTrackMessage = getString(R.string.repeating_current_song);
				setRepeatMode(oneTrack, oneTrackMessage);
				break;
			case ONE_TRACK:
				final Playlist.RepeatMode allTracks = Playlist.RepeatMode.ALL_TRACKS;
				final String allTracksMessage = getString(R.string.repeating_all_songs);
				setRepeatMode(allTracks, allTracksMessage);
				break;
			case ALL_TRACKS:
				final Playlist.RepeatMode repeatOff = Playlist.RepeatMode.OFF;
				final String repeatOffMessage = getString(R.string.repeat_is_off);
				setRepeatMode(repeatOff, repeatOffMessage);
				break;
			default:
				break;
			}
		}
	}

	private void startProgress() {
		// Expands the refresh item's action view as a busy indicator. Before the menu exists, the
		// request is remembered and replayed in onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopProgress() {
		// Also drops any deferred request, so a later menu build does not show progress again.
		if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void loadPlaylist(long maxAgeInMilliSecs) {
		// The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the resources instead.
		final Intent serviceIntent = new Intent(
				"com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.action.LOAD",
				null, this, Podcast_1611071571_4c754ad801_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611071571_4c754ad801_playlist.json");
		// The age limit tells the manager how old a saved copy may be.
		serviceIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
		startService(serviceIntent);
	}

	private void savePlaylist() {
		// The manager saves to the same JSON file name that loadPlaylist and expandPlaylist use.
		final Intent serviceIntent = new Intent(
				"com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801.PlaylistManager.action.SAVE",
				null, this, Podcast_1611071571_4c754ad801_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611071571_4c754ad801_playlist.json");
		// The playlist is handed over through the manager's static slot before the SAVE action
		// starts.
		Podcast_1611071571_4c754ad801_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}

	private void showTrackTitle(String title) {
		// Stored in statusText first, so the text survives recreation even when the view is not
		// found.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}
    //endregion

	//region Class Methods
	@Override
	protected void onToolbarSwatchReady(int swatch, int secondarySwatch) {
		// A swatch of -1 keeps the previous colour.
		if (swatch != -1) toolbarSwatch = swatch;
	}
	//endregion
}
