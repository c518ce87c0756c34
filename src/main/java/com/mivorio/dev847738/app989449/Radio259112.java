/*
 * Shows a radio track list built from resource arrays and drives playback through a bound
 * AudioService. When Playlist.isExpandable reports that the arrays need expanding, the list is
 * loaded, expanded and saved by the Radio259112_PlaylistManager service instead. Playlists pass to
 * and from that service through its setLoadedPlaylist/getLoadedPlaylist slot, and results come
 * back as local broadcasts. The playlist and audioService fields are shared by every path: the
 * connection callback, the three receivers, the menus and the click handler all read or replace
 * them. onStart binds the service and registers the receivers. onStop saves the playlist, cancels
 * work, unbinds and unregisters, so every visible period starts from a fresh binding.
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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons, and as the episode click, context menu
 * and adapter listener that are passed three times to EpisodeAdapter. Rows report taps through
 * openEpisode and long presses through populateContextMenu.
 */
public class Radio259112 extends MivorioActivity implements
	View.OnClickListener,
	EpisodeViewHolder.EpisodeClickListener,
	EpisodeViewHolder.ContextMenuListener,
	EpisodeAdapter.AdapterItemListener,
	EpisodeAdapter.AdapterCallbacks
{
	/**
	 * Holds the last text given to setTrackTitle, even when the title view was not found. It is
	 * saved under KEY_STATUS_TEXT, and the receivers compare it with the no_track string to decide
	 * whether to blank the title after playback stops.
	 */
	private String statusText;

	/**
	 * -1 means the label format has not been resolved yet. onCreate resolves it once from the
	 * class name, and the share paths use it to build their fallback text when nothing else was
	 * produced.
	 */
	int labelFormat = -1;

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is delegated to the static ParentChecker shared by all
		// instances, using the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// <editor-fold desc="UI Code">
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio259112_activity_title);
	}

	/**
	 * permissionRequest and permissionTrack remember a pending ringtone request while permission
	 * dialogs or the system settings screen are open. The kind is 1 for ringtone, 2 for
	 * notification and 3 for alarm, and the other value is the playlist index. -1 in either means
	 * nothing is pending, and each outcome path resets both to -1.
	 */
	private int permissionRequest = -1;
	private int permissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	/**
	 * A single Toast is kept and reused by showToast, so a new message replaces the text of the
	 * same toast rather than creating another one.
	 */
	private Toast toast = null;
	/**
	 * Starting tint used until applyToolbarColor finds a theme tint or receives a swatch colour.
	 */
	private int themeColor = -536870913;
	private int themeColorVariant = -536870913;
	private int toolbarSwatch;
	/**
	 * True when the resource arrays need expanding. This decides whether the playlist goes through
	 * the manager service (load, expand, save) or is built directly in onCreate, and it is saved
	 * across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are ready. The flag is
	 * cleared after that first attempt whether or not playback started.
	 */
	private boolean autoPlayFirst;
	protected RecyclerView recyclerView;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner when it finds this set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Controls whether the refresh menu item is kept. It is set for expandable playlists and saved
	 * in instance state so the menu is correct after recreation.
	 */
	private boolean needRefresh;
	/**
	 * serviceBound becomes true in onServiceConnected. binding is set when bindService is called.
	 * Together they stop onStart from binding twice, and let onStop unbind even if the connection
	 * callback has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean binding = false;
	/**
	 * Gate the ringtone, notification, alarm and share context menu entries and their handlers; as
	 * initialised here only sharing is enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareMenu = true;
	/**
	 * Set when the framework retains state for a configuration change and reset in onPause.
	 */
	private boolean configChanging;
	private int lastRotation = -1;
	/**
	 * seekBar and trackTitle are looked up lazily and set to null in onStop, so each visible
	 * period fetches them again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView trackTitle;

	// Toggles the visibility of the current time while playback is paused
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time view between visible and invisible so a paused position
	 * blinks. blinkVisible is flipped after it is applied. Starting from false, the first tick
	 * hides the time and sets true, and the next tick shows it again. The receiver starts the
	 * blinker on Paused, and stops it on Playing, Preparing or Stopped, forcing the time visible.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// timeCurrent is found lazily by setTimeText. Until then a tick does nothing, and
			// blinkVisible is left unchanged.
			if (timeCurrent != null) {
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected void setContentView()
	{
		// The layout must supply the music_controls stub, the recycler, the ad container and the
		// control views looked up later.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and list, restores saved state, and then chooses the playlist source:
	 * the manager service for expandable lists, or a direct build from resources otherwise. The
	 * audio service is not bound yet at this point; that happens in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio259112_activity_title);

		// The stub is replaced by the radio_controls layout. With NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout instead of taking the stub's id.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			vs.setInflatedId(View.NO_ID);
			View inflatedTree = vs.inflate();
			if (inflatedTree == null) {
				vs.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if not already held, and gets this activity as its click
		// listener; setPlayButtonsVisible uses the same lazy lookup.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The recycler is expected in the layout; later code calls getAdapter on it without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only while still -1, so a value already set is kept.
		if (labelFormat == -1) {
			labelFormat = AudioLabelFormatter.resolveId(this, getClass().getName());
		}

		// Becomes true when saved state carries an item whose info was still being fetched. A
		// reload is then requested with a maximum age of 0 instead of the one-day limit.
		boolean currentTask = false;

		if (savedInstanceState != null) {

			// Restore the state of the info dialog, which could be currently showing
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBad7Html = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);

			// Check if the user was loading data about a particular track
			selectedItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (selectedItem != null) {
				currentTask = true;
			}

			// Load information about the selected track from saved state
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			// Restore the track title
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// The restored title is written back to the view straight away, before the service
			// connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		// Check the provided intent for specific playback requests
		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so recreation after rotation does
		// not request the same track again. -1, the default, means no request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayFirst = false;

		// If the manager is already loading or expanding, work started by an earlier instance is
		// still running, and its broadcast delivers the playlist. Only in the idle case is a
		// source chosen here.
		if (!Radio259112_PlaylistManager.isLoadingOrExpanding(this)) {

			// Check if this is expandable or not
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio259112_track_types,
					R.array.Radio259112_track_files);

			if (playlistExpandable) {
				// needRefresh keeps the refresh menu item. The load uses a maximum age of 0 while
				// the info dialog or an info fetch is pending, and PLAYLIST_MAX_AGE_MILLISECS
				// otherwise.
				needRefresh = true;

				// Try to load the playlist from a saved state
				loadPlaylist((showingTrackInfo || currentTask) ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
			} else {

				// Create the playlist from the resources
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.folder = "Radio259112/radio_playlist_1";
				Playlist.PlaylistExpander expander = pe.addTracks(
						this,
						R.array.Radio259112_track_files,
						R.array.Radio259112_track_titles,
						R.array.Radio259112_track_descriptions,
						R.array.Radio259112_track_types);
				expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.className = this.getClass().getName();
				playlist = expander.build();
				updatePlaylistView();
			}
		} else {
			// While the manager is busy, the expandable flag is recomputed only on a fresh start,
			// since saved state already restored both flags on recreation.
			if (savedInstanceState == null) {
				// Whether this playlist can be expanded
				needRefresh = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio259112_track_types,
						R.array.Radio259112_track_files);
			}
			// The spinner is requested during an ongoing expansion. The menu may not exist yet, in
			// which case startRefreshAnimation only records startProgressWhenReady.
			if (Radio259112_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);

		// Get the default display
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Colour the toolbar icons etc
		applyToolbarColor(-1);
	}

	/**
	 * swatchColor -1 derives the tint from the toolbar_theme attribute. Any other value is used as
	 * the tint directly. If the attribute resolves to 0 and -1 was passed, themeColor keeps its
	 * previous value. The variant colour is computed from the same theme. Play, pause and stop
	 * icons are tinted with SRC_IN, which keeps each icon's shape and replaces its colour, and the
	 * title and time texts get the same colour.
	 */
	private void applyToolbarColor(int swatchColor) {

		// Pick the colour of the controls
		if (swatchColor == -1) {
			int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				themeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
			}
		} else {
			themeColor = swatchColor;
		}

		// Pick the variant colour
		themeColorVariant = themeColor;
		int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			themeColorVariant = ThemeUtils.getControlColorVariant(
					ThemeUtils.getThemedContext(this, toolbarThemeRes), themeColor);
		}

		// Colour the button toolbar items
		ImageView btn = (ImageView) findViewById(R.id.play);
		if (btn != null) {
			btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.pause);
		if (btn != null) {
			btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		btn = (ImageView) findViewById(R.id.stop);
		if (btn != null) {
			btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchDark, int swatchContent)
	{
		// A dark swatch of -1 leaves the controls background as it is. swatchContent is passed on
		// unchanged, so -1 there also falls back to the theme tint.
		if (swatchDark != -1) {
			toolbarSwatch = swatchDark;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarColor(swatchContent);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	// </editor-fold>

	// <editor-fold desc="Lifecycle Code">
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Created on the thread that constructs the activity. showTrackInfoDialog and the info-fetch
	 * fallbacks post through it, so dialog work runs on that thread.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onStart()
	{
		super.onStart();

		// The play mode is reread from the podcast preferences on every start.
		playerType = PodcastPreferences.getPlayMode(this);

		// Binds only when neither bound nor already binding. BIND_AUTO_CREATE creates the service
		// if it is not running. The intent carries the START action and the playlist player type.
		if (!serviceBound) {
			if (!binding) {
				binding = true;
				Intent intent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);
				intent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, AUDIO_PLAYLIST_MODE);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is registered only when its field is null. onStop unregisters and nulls
		// them, so every start registers fresh instances. LocalBroadcastManager delivers only
		// within this process.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter();
			audioFilter.addAction(AUDIO_BROADCAST_STATE_CHANGED);
			audioFilter.addAction(AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			audioFilter.addAction(AUDIO_BROADCAST_POSITION_CHANGED);
			audioFilter.addAction(AUDIO_BROADCAST_TRACK_CHANGED);
			audioFilter.addAction(AUDIO_BROADCAST_ERROR);
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter();
			ringtoneFilter.addAction(ACTION_SET_RINGTONE_SET);
			ringtoneFilter.addAction(ACTION_SET_RINGTONE_ERROR);
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter();
			playlistFilter.addAction(PLAYLIST_BROADCAST_PLAYLIST_LOADED);
			playlistFilter.addAction(PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED);
			playlistFilter.addAction(PLAYLIST_BROADCAST_PLAYLIST_SAVED);
			playlistFilter.addAction(PLAYLIST_BROADCAST_PLAYLIST_EXPANDED);
			playlistFilter.addAction(PLAYLIST_BROADCAST_ERROR);
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Has no effect until the service connects; onServiceConnected calls it again.
		updateControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the stopped state, an expandable list follows the status the manager
		// recorded. EXPANDED triggers a fresh expansion, and SAVED reloads the file with the
		// one-day age limit. Any other status does nothing here.
		if (playlistExpandable) {

			// Reload or expand the playlist depending on its stored status
			AdHelper.refresh();
			PlaylistStatus status = Radio259112_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
	public void onPause()
	{
		super.onPause();
		// Stores the first fully visible row and the playlist state before the screen loses focus.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Skipped while the manager is saving or expanding. Expansion is started with
		// PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING set, so it writes the file itself.
		if (playlistExpandable && !Radio259112_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		// cancel(true) also interrupts the background thread if it is running.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// Clearing both flags lets the next onStart bind again. unbindService is only called when
		// a bind was made.
		if (serviceBound || binding) {
			unbindService(audioConnection);
			serviceBound = false;
			binding = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropped so they are looked up again after restart.
		trackTitle = null;
		seekBar = null;
		// Collapses the spinner and clears any deferred spinner request.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancels a running info fetch so it cannot reach this destroyed activity, then drops the
		// pending item and the service reference before the framework teardown.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		selectedItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this destruction is for a configuration change; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// selectedItem is only non-null while an info fetch is pending. Its presence makes
		// onCreate request a reload with a maximum age of 0.
		if (selectedItem != null) {
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, selectedItem);
		}
		savedInstanceState.putString(KEY_LAST_BAD_7_HTML, lastBad7Html);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing, so onPrepareDialog can
		// scroll back after recreation.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollParent = trackInfoView.findViewById(R.id.scrollview);
			if (scrollParent != null) {
				trackInfoScrollY = scrollParent.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// handled in onCreate
	}
	// </editor-fold>

	// <editor-fold desc="BroadcastReceiver Code">
	private static final String AUDIO_ACTION_START = "com.mivorio.dev847738.app989449.audio.action.START";
	private static final String AUDIO_ACTION_PLAY = "com.mivorio.dev847738.app989449.audio.action.PLAY";
	private static final String AUDIO_EXTRA_PLAYER_TYPE = "com.mivorio.dev847738.app989449.extra.PLAYER_TYPE";
	private static final String AUDIO_EXTRA_TRACK_INDEX = "com.mivorio.dev847738.app989449.extra.TRACK_INDEX";
	private static final String AUDIO_EXTRA_PLAYLIST_ID = "com.mivorio.dev847738.app989449.extra.PLAYLIST_ID";
	private static final String AUDIO_EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev847738.app989449.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String AUDIO_EXTRA_TITLE = "com.mivorio.dev847738.app989449.extra.TITLE";
	private static final String AUDIO_EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev847738.app989449.extra.PLAYLIST_LOAD_INTENT";
	private static final String AUDIO_EXTRA_STATE = "com.mivorio.dev847738.app989449.extra.STATE";
	private static final String AUDIO_EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev847738.app989449.extra.NOW_PLAYING_TEXT";
	private static final String AUDIO_EXTRA_SEEK_POSITION = "com.mivorio.dev847738.app989449.extra.SEEK_POSITION";
	private static final String AUDIO_EXTRA_ERROR_MESSAGE = "com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE";
	private static final String AUDIO_BROADCAST_STATE_CHANGED = "com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED";
	private static final String AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String AUDIO_BROADCAST_POSITION_CHANGED = "com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED";
	private static final String AUDIO_BROADCAST_TRACK_CHANGED = "com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED";
	private static final String AUDIO_BROADCAST_ERROR = "com.mivorio.dev847738.app989449.broadcast.ERROR";
	/**
	 * Sent as the player type extra, and assigned to audioService.playerType whenever this screen
	 * hands its playlist to the service.
	 */
	private static final int AUDIO_PLAYLIST_MODE = 3;

	private static final String AUDIO_CACHE_ACTION_DOWNLOAD = "com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD";
	private static final String AUDIO_CACHE_ACTION_DELETE = "com.mivorio.dev847738.app989449.AudioCache.action.DELETE";
	private static final String AUDIO_CACHE_EXTRA_FROM_URI = "com.mivorio.dev847738.app989449.extra.FROM_URI";
	private static final String AUDIO_CACHE_EXTRA_AUTOPLAY = "com.mivorio.dev847738.app989449.extra.AUTOPLAY";
	private static final String AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT";

	private static final String SET_RINGTONE_EXTRA_AUDIO_ITEM = "com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_ITEM";
	private static final String SET_RINGTONE_EXTRA_AUDIO_FOLDER = "com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_FOLDER";
	private static final String SET_RINGTONE_EXTRA_RINGTONE_TYPE = "com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_TYPE";

	private static final String PLAYLIST_ACTION_LOAD = "com.mivorio.dev847738.app989449.Radio259112.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_ACTION_SAVE = "com.mivorio.dev847738.app989449.Radio259112.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_ACTION_EXPAND = "com.mivorio.dev847738.app989449.Radio259112.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev847738.app989449.Radio259112.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev847738.app989449.Radio259112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev847738.app989449.Radio259112.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev847738.app989449.Radio259112.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_BROADCAST_ERROR = "com.mivorio.dev847738.app989449.Radio259112.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_EXTRA_FILENAME = "com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_EXTRA_STATUS = "com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS";
	/**
	 * File name used for every load, save and expand request sent to the playlist manager.
	 */
	private static final String Radio259112_PLAYLIST_FILENAME = "Radio259112_playlist.json";

	/**
	 * Set by cacheConnection. While it is null, the context menu actions send intents to
	 * AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and,
	 * when the audio service is connected, with playback state. doInBackground returns whether any
	 * entry changed, and onPostExecute refreshes the list only in that case. The two branches
	 * differ only in that the connected branch also updates queued, playing and stopped statuses.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] objects)
		{
			boolean changed = false;

			// Without a playlist or a bound cache service, nothing is checked and false is
			// returned.
			if (playlist != null && audioCacheService != null) {
				boolean wifi = ConnectivityHelper.isWifiConnected();
				boolean wifiOnly = ConnectivityHelper.isWifiConnected();

				if (audioService != null) {
					// Check whether the playlist being played is this one
					boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

					// Get the current playing item
					AudioItem playingItem = isPlaylistPlaying ?
							audioService.getCurrentItem() : AudioItem.empty();
					String cacheKey;
					CacheItem.CacheStatus status;
					AudioItem audioItem;
					boolean isPlayingItem;

					int n = playlist.size();
					// The loop checks isCancelled on each pass, so cancelling in onStop ends it
					// early.
					for (int i = 0; i < n && !isCancelled(); i++) {
						audioItem = playlist.getItem(i);
						if (audioItem != null) {
							cacheKey = audioItem.uri;
							isPlayingItem = audioItem.matches(playingItem);

							// Check whether we have item detail stored in the cache service
							if (audioCacheService.isEntryPresent(cacheKey)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(cacheKey);
								// A downloaded entry stays valid only while wifi is connected, the
								// file name is non-empty and the file exists at the service's
								// path. Otherwise its downloaded flag is cleared.
								if (cacheItem.downloaded) {

									// Check whether the cached file can still be used
									boolean itemIsValid =
											wifi &&
											audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(audioCacheService.getItemPath(cacheKey)).exists();

									if (!itemIsValid) {
										audioCacheService.setItemFlag(cacheKey, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

									// Local file, check whether it still exists
									boolean itemIsValid =
											wifi &&
											audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(audioCacheService.getItemPath(cacheKey)).exists();

									if (itemIsValid) {
										audioCacheService.setItemFlag(cacheKey, true);
									} else {
										audioCacheService.setItemStatus(cacheKey, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}

								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// A QUEUED entry is asked to download again, but only for remote
								// items that are not live streams.
								if (wifiOnly && cacheStatus == CacheItem.CacheStatus.QUEUED) {

									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										audioCacheService.downloadFile(audioItem.uri, false);
									}

								} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) &&
										!(isPlaylistPlaying && isPlayingItem)) {

									// Items that are no longer playing are marked as stopped
									audioCacheService.setItemStatus(cacheKey, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current item takes its status from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. If it is stopped,
							// nothing is written.
							if (isPlaylistPlaying && isPlayingItem) {
								if (audioService.isPlaying()) {
									// Get the streaming status
									if (audioService.isStreaming()) {
										audioCacheService.setItemStatus(cacheKey, CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setItemStatus(cacheKey, CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setItemStatus(cacheKey, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; playback statuses are
					// left as they are.
					String cacheKey;

					int n = playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							cacheKey = audioItem.uri;

							// Check whether we have item detail stored in the cache service
							if (audioCacheService.isEntryPresent(cacheKey)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(cacheKey);
								if (cacheItem.downloaded) {

									// Check whether the cached file can still be used
									boolean itemIsValid =
											wifi &&
											audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(audioCacheService.getItemPath(cacheKey)).exists();

									if (!itemIsValid) {
										audioCacheService.setItemFlag(cacheKey, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

									// Local file, check whether it still exists
									boolean itemIsValid =
											wifi &&
											audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(audioCacheService.getItemPath(cacheKey)).exists();

									if (itemIsValid) {
										audioCacheService.setItemFlag(cacheKey, true);
									} else {
										audioCacheService.setItemStatus(cacheKey, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object object)
		{
			// The result is a Boolean packed as Object by the raw AsyncTask.
			boolean changed = (Boolean) object;
			if (isCancelled()) {
				// If the call was cancelled then do nothing
				return;
			}

			// A single change refreshes the whole list.
			if (changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Registers nothing itself and ignores every broadcast it receives.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes its service through serviceReference. The shared cache file is
			// selected before this screen's file is merged into it, so the merge targets
			// audio_cache.dat.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio259112_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
		}
	};

	private AudioService audioService;

	/**
	 * Receives the audio service once bound. It reconciles the service's playlist with this one
	 * and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateControls();

			// Make sure the blinker is running if it needs to be
			if (audioService != null) {
				// Resumes the blinker if this playlist is already paused in the service, since no
				// state broadcast arrives for a state reached earlier.
				if (isPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {

				Playlist serviceList = audioService.getPlaylist();
				// A null or empty service playlist is replaced by this one. If the service already
				// holds the same playlist, its copy is adopted, along with its current index and
				// state, and the adapter is repointed to it. A different playlist in the service
				// is left alone.
				if (serviceList == null || serviceList.size() == 0) {

					// Empty playlists are replaced by this one
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYLIST_MODE;
					audioService.setUseCache(false);
				} else if (playlist.isSamePlaylist(serviceList)) {

					// Use the service's copy of this playlist
					playlist = serviceList;
					audioService.playerType = AUDIO_PLAYLIST_MODE;
					audioService.setUseCache(false);

					EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// autoPlayTrack comes from the "AutoPlayTrack" intent extra, with -1 meaning no
				// request. It is cleared after first use so that a later rebind does not restart
				// the track. As in updatePlaylistView, it never interrupts playback.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				// With autoPlayTrack = 2 and a stopped service, playTrack(2) runs. If the service
				// is playing anything, or is paused on this same playlist, nothing plays, but the
				// request is still cleared.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Every broadcast is ignored unless the service's playlist is this one. Handled actions are
	 * state changes, now-playing text, position and errors; any other registered action passes
	 * through without effect.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}

			if (AUDIO_BROADCAST_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra(AUDIO_EXTRA_STATE);

				// The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws for any other name or for null.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// updateControls schedules the progress updater while playing, and the time is
					// forced visible in case the blinker had hidden it.
					case Playing:
						updateControls();
						setPlayButtonsVisible(true);

						if (blinker != null && timeCurrent != null) {
							blinker.stop();
							timeCurrent.setVisibility(View.VISIBLE);
						}
						break;
					// A new track is starting, so the title comes from the service and the bar and
					// time restart at zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtonsVisible(true);
						if (blinker != null && timeCurrent != null) {
							blinker.stop();
							timeCurrent.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// The seek bar is looked up here because onStop may have cleared it. The title
					// is blanked unless it already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						setPlayButtonsVisible(false);

						if (blinker != null && timeCurrent != null) {
							blinker.stop();
							timeCurrent.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Shows the play button and starts the position blinking.
					case Paused:
						setPlayButtonsVisible(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
				}

				// Refreshes every row after any state change so the row indicators follow
				// playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String nowPlayingText = intent.getStringExtra(AUDIO_EXTRA_NOW_PLAYING_TEXT);
				// Empty or missing text becomes no_track. A non-empty text arriving while stopped,
				// when a real title is showing, becomes "", which matches the blanking in the
				// Stopped case.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {

						// Extra handling of fallback value for track title
						AudioService.PlaybackState status = audioService.getState();
						if (status == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (AUDIO_BROADCAST_POSITION_CHANGED.equals(action)) {
				// The position extra is in milliseconds. It drives both the seek bar progress and
				// the formatted time, and defaults to 0 when missing.
				if (seekBar != null) {
					int newPosition = intent.getIntExtra(AUDIO_EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(newPosition);
					setTimeText(TimeFormatter.formatMillis(newPosition));
				} else {
					int newPosition = intent.getIntExtra(AUDIO_EXTRA_SEEK_POSITION, 0);
					setTimeText(TimeFormatter.formatMillis(newPosition));
				}
			} else if (AUDIO_BROADCAST_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra(AUDIO_EXTRA_ERROR_MESSAGE);
				// Errors replace the track title only when a message is present.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Built by concatenation, so the resulting names must match those broadcast by
	 * SetRingtoneService.
	 */
	private static final String ACTION_SET_RINGTONE_SET = "com.mivorio.dev847738.app989449." + "SetRingtoneService" + ".RINGTONE_SET";
	private static final String ACTION_SET_RINGTONE_ERROR = "com.mivorio.dev847738.app989449." + "SetRingtoneService" + ".ERROR";

	/**
	 * Registered in onStart so ringtone broadcasts have a receiver.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The results of setting a ringtone are not shown
		}
	}

	/**
	 * Handles the playlist manager's results. Loaded or expanded playlists are taken from the
	 * manager's shared slot rather than from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (PLAYLIST_BROADCAST_PLAYLIST_LOADED.equals(action)) {

				// Evaluated against the old playlist before it is replaced. It is true when the
				// service has no playlist or holds this same one, and then the service is pointed
				// at the new copy.
				boolean playlistPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// getRepeatMode always gives OFF. The shuffle mode is read before the replacement,
				// so the new playlist inherits the old list's setting.
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getPlaylistMode();

				// Get the new playlist from the shared area
				Playlist newPlaylist = Radio259112_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					// Fix the current track and other status against the service
					syncServicePlaylist(playlist);

					updatePlaylistView();
					// The loaded list is written back at once.
					savePlaylistToFile();
					if (playlistPlaying) {
						// Make sure the service is pointing at this list
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYLIST_MODE;
					}
					updateControls();
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if (PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// Loading a saved playlist failed, so expand
				expandPlaylist();

			} else if (PLAYLIST_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				boolean playlistPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getPlaylistMode();

				// See whether the playlist has any data
				Playlist newPlaylist = Radio259112_PlaylistManager.getLoadedPlaylist();
				// A null result keeps the current playlist; the spinner below is stopped in either
				// case.
				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					// Fix the current track against the service
					syncServicePlaylist(playlist);

					updatePlaylistView();

					if (playlistPlaying) {
						// Make sure the service is pointing at this list
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYLIST_MODE;
					}
				}

				// Stops the spinner even when no playlist came back.
				stopRefreshAnimation();
			} else if (PLAYLIST_BROADCAST_PLAYLIST_SAVED.equals(action)) {
				// Nothing to do once the playlist has been saved

			} else if (PLAYLIST_BROADCAST_ERROR.equals(action)) {
				// The status extra is a PlaylistStatus name; only ERROR_EXPANDING has an effect,
				// stopping the spinner.
				String msg = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
				if (msg != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(msg);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Before handing newPlaylist to the service, carries over the service's playback position.
	 * Callers have already assigned it to playlist, so the equals test compares the service's copy
	 * with newPlaylist. If the service's list index 4 holds item X while the service plays Y, Y is
	 * searched by item and then by URI. If it is found at 7, the new list's index becomes 7.
	 * Without a current item the index is left as loaded.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.logState();
				if (!serviceList.equals(playlist)) {
					// A different playlist in the service is left untouched, and the method
					// returns without handing this one over.
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						// Audio service playlist is different so ignore the file version
						return;
					}

					// Check whether the track index still points at the currently playing track
					int pos = serviceList.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(serviceList.getItem(pos), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {

							// Try to use the currently playing item
							pos = newPlaylist.indexOf(currentItem);

							// Try to use the location to get the index
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							pos = -1;
						}
					}

					// If the current position is valid, set it
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}

				// The service's state is copied even when the service already holds this exact
				// object.
				newPlaylist.state = audioService.getState();
			}
			// With no connected service nothing happens. If the service has no playlist, the new
			// one is set without any index sync.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AUDIO_PLAYLIST_MODE;
		}
	}

	/**
	 * Track index from the AutoPlayTrack extra; -1 means none requested.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate.
	 */
	private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * 86,400,000 ms is 24 hours, the maximum age passed with ordinary playlist loads.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000;

	/**
	 * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;

	/**
	 * A live-stream URI equal to this value skips the metadata request and shows the item without
	 * stream info.
	 */
	volatile String lastBad7Html;
	/**
	 * Info dialog state. It is filled by showTrackInfoDialog, read by onPrepareDialog, and saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	AudioItem selectedItem;
	LoadTask infoTask;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Starts an expansion in the manager service. A playlist built here with the folder, load
	 * mode, shuffle mode, repeat mode and class name is placed in the manager's shared slot first.
	 * The intent carries the resource array ids and the file name, and asks for the result to be
	 * saved. The EXPANDED or ERROR broadcast later stops the spinner.
	 */
	private void expandPlaylist()
	{
		// Begin the process of expanding the playlist
		Intent intent = new Intent(
				PLAYLIST_ACTION_EXPAND,
				null, getApplicationContext(), Radio259112_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.folder = "Radio259112/radio_playlist_1";
		pe.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.className = this.getClass().getName();

		Playlist newPlaylist = pe.build();
		Radio259112_PlaylistManager.setLoadedPlaylist(newPlaylist);

		intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Radio259112_track_files);
		intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Radio259112_track_titles);
		intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio259112_track_descriptions);
		intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Radio259112_track_types);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, Radio259112_PLAYLIST_FILENAME);
		intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, passing the cache service even if it is still null, and
	 * otherwise swaps the playlist into the existing adapter. The scroll position is then restored
	 * and any pending auto-play runs, under the same rule as in the connection callback: only when
	 * the service is stopped, or is paused on another playlist.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.radio_list_row));
		} else {
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}
	}

	@Override
	public final void openEpisode(int position)
	{
		// Negative positions from the adapter are ignored.
		if (position < 0) return;
		playTrack(position);

		Analytics.trackEvent("Radio", "Play", "Radio259112");
	}

	/**
	 * Selects the position in the playlist and asks the adapter for the same row. Only when an
	 * item exists there and the service is connected does it hand over the playlist and send a
	 * play intent with that index.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : (AudioItem) null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = AUDIO_PLAYLIST_MODE;
				audioService.setUseCache(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(AUDIO_EXTRA_TRACK_INDEX, position);
				startService(intent);

				// Clearing the cached view makes updateControls write the now-playing title again,
				// since it only sets the title when trackTitle is null.
				trackTitle = null;
				// If not bound, the same play intent is used to bind. The connection callback then
				// refreshes the controls.
				if (!serviceBound) {
					binding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}
	// </editor-fold>

	// <editor-fold desc="Play Mode Code">
	private static Playlist.RepeatMode getRepeatMode()
	{
		// Reads no preference and returns OFF in every case.
		return Playlist.RepeatMode.OFF;
	}

	private SharedPreferences getPlayerPreferences()
	{
		// Load the shared preferences
		return getSharedPreferences("com.mivorio.dev847738.app989449.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and this playlist and stores its enum name. commit writes
	 * synchronously on the calling thread. The toast appears only for non-empty text, so menu
	 * callers passing null change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Changes this playlist and whatever playlist the service currently holds, which may be a
	 * different one, then stores the enum name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null) {
			Playlist pl = audioService.getPlaylist();
			if (pl != null) {
				pl.shuffleMode = mode;
			}
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Precedence is this playlist's mode, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	// </editor-fold>

	// <editor-fold desc="Playlist Position Code">
	protected LinearLayoutManager layoutManager;

	/**
	 * Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls to it.
	 */
	private void restoreListPosition()
	{
		// Load the shared preferences
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null) {
			// NO_POSITION (-1) is returned when no row is fully visible, for example while empty,
			// and is stored as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			// Load the shared preferences
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);

					// Save additional playlist data if available
					if (playlist != null) {
						// playlist.state must be non-null here, because name() is called on it.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	// </editor-fold>

	// <editor-fold desc="Options Menu Code">
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When enabled, Share is always shown as an action with its icon; otherwise it is removed.
		if (showShareMenu) {
			MenuItem share = menu.findItem(R.id.share);

			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefresh is set. A spinner requested before the
		// menu existed starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		int itemId = item.getItemId();

		boolean handled = false;

		switch (itemId) {
			// Only shows a message; the list does not move.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,	Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Get the current position
				saveListPosition();

				// expandPlaylist rebuilds the list, and updatePlaylistView scrolls back to the
				// position saved just above.
				expandPlaylist();
				handled = true;

				Analytics.trackEvent("Radio", "Refresh", "Radio259112");
				// Logs once with this screen's label and once with no label.
				Analytics.trackEvent("Radio", "Refresh", null);
				break;
			// The repeat items count as handled only when a playlist exists; otherwise they fall
			// through to super.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				// With a current track in the service, the text is listening_to around the
				// now-playing text, unless that text is no_track, followed by a space and the URI
				// when it can be shared. Otherwise the playlist's current item is used through
				// getShareText. If nothing was built, the formatted label is used.
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					// Start with the current track
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0) {
						if (!track.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, track);
						}
					}

					// Add the location of the current item if available
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							shareText = getShareText(playlist.getCurrentItem());
						}
					}
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, labelFormat));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);

				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Sends a stop intent when connected, and counts as handled either way.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise the request is
	 * recorded so onCreateOptionsMenu can apply it later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred request, even when there is no menu item to collapse.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	//</editor-fold>

	// <editor-fold desc="Context Menu Code">
	private boolean isPlaylistPlaying()
	{
		// True when the service is connected and holds this same playlist according to
		// isSamePlaylist; whether it is actually playing is not checked.
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());

	}

	/**
	 * The group id encodes the action and the item id carries the row position, which
	 * onContextItemSelected reads back. Group 6 opens track info, 1–3 set a ringtone, notification
	 * or alarm sound, and 4 shares. Info is offered only when an item exists at the position.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null) {

			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed) {
					// The ringtone entry is offered only on devices that report a phone type.
					if (hasTelephony()) {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int selectedItemIndex = item.getItemId();
		// Item id -1 carries no row position, so it goes to the superclass.
		if (selectedItemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case 6:
				if (playlist != null) {
					// Stores the item and opens the progress dialog; onPrepareDialog starts the
					// metadata fetch for it.
					AudioItem selectedItem = playlist.getItem(selectedItemIndex);
					if (selectedItem != null) {
						this.selectedItem = selectedItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
					}
				}
				break;
			// Downloads a remote, non-live item and plays it once the download finishes. The play
			// intent carries the index, player type, playlist id, manager prefix, title and a
			// nested PendingIntent that reloads the playlist file. Each PendingIntent gets its own
			// request code from RequestCodeSource, because PendingIntents with the same request
			// code and equal intents are shared.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(selectedItemIndex);
					if (selectedItem != null) {
						if (selectedItem.isRemote()) {

							if (!selectedItem.type.isLiveStream()) {
								int requestCode = RequestCodeSource.next();
								Playlist list = this.playlist;
								String title = selectedItem.title;

								// Intent that plays the track once it has been downloaded
								Intent playIntent = new Intent(AUDIO_ACTION_PLAY, null, this, AudioService.class);
								playIntent.putExtra(AUDIO_EXTRA_TRACK_INDEX, selectedItemIndex);
								playIntent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, AUDIO_PLAYLIST_MODE);
								if (list != null) {
									playIntent.putExtra(AUDIO_EXTRA_PLAYLIST_ID, list.id);
								}
								playIntent.putExtra(AUDIO_EXTRA_PLAYLIST_MANAGER_PREFIX,
										Radio259112_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra(AUDIO_EXTRA_TITLE, title);
								}
								Intent loadIntent = Radio259112_PlaylistManager.createLoadIntent(this,
										Radio259112_PLAYLIST_FILENAME);
								playIntent.putExtra(AUDIO_EXTRA_PLAYLIST_LOAD_INTENT,
										PendingIntent.getService(this, RequestCodeSource.next(), loadIntent, 0));
								PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

								if (pi != null) {
									// Calls the bound cache service directly when available;
									// otherwise sends a DOWNLOAD intent carrying the same play
									// PendingIntent.
									if (audioCacheService != null) {
										audioCacheService.startDownload(selectedItem.uri, false, true, pi);
									} else {
										// No service, so ask the cache service to download the item
										Intent intent = new Intent(
												AUDIO_CACHE_ACTION_DOWNLOAD,
												null, getApplicationContext(), AudioCacheService.class);

										intent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, selectedItem.uri);
										intent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, true);
										intent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT, pi);
										startService(intent);
									}

									Analytics.trackEvent("Radio", "Play", "Radio259112");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			// Downloads without autoplay, either through the bound service or through a DOWNLOAD
			// intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(selectedItemIndex);
					if (selectedItem != null) {
						if (selectedItem.isRemote()) {
							if (!selectedItem.type.isLiveStream()) {

								// Save the file locally, don't start yet
								if (audioCacheService != null) {
									audioCacheService.downloadFile(selectedItem.uri, false);
								} else {
									// No service, so ask the cache service to download the item
									Intent intent = new Intent(
											AUDIO_CACHE_ACTION_DOWNLOAD,
											null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, selectedItem.uri);
									intent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, false);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			// Needs the bound cache service; without it the request is dropped.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(selectedItemIndex);
					if (selectedItem != null) {

						// Remove the queued download
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the selected row.
			case 14:
				playTrack(selectedItemIndex);

				Analytics.trackEvent("Radio", "Play", "Radio259112");
				break;
			case 15:
				playTrack(selectedItemIndex);

				Analytics.trackEvent("Radio", "Play", "Radio259112");
				break;
			// Pauses only when the service holds this playlist and the selected row is its current
			// index.
			case 16:
				if (audioService != null) {
					if (playlist != null) {

						// Check for the playlist and whether the selection is valid
						boolean valid = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex);
						if (valid) {
							audioService.playerType = AUDIO_PLAYLIST_MODE;
							audioService.setUseCache(false);

							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			// Stops, under the same current-row condition as pause.
			case 17:
				if (audioService != null) {
					if (playlist != null) {

						// Check for the playlist and whether the selection is valid
						boolean valid = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex);
						if (valid) {
							audioService.playerType = AUDIO_PLAYLIST_MODE;
							audioService.setUseCache(false);

							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			// On the current row, seeks the service to 0 and clears the saved progress. On any
			// other row only the saved progress is cleared. The list refreshes whenever either
			// happened.
			case 18:
				if (audioService != null) {
					if (playlist != null) {

						// Check for the playlist and whether the selection is valid
						boolean valid = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex);
						if (valid) {
							audioService.playerType = AUDIO_PLAYLIST_MODE;
							audioService.setUseCache(false);

							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(selectedItemIndex), 0);
							}
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(selectedItemIndex), 0);
							valid = true;
						}
						if (valid) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Deletes the cached file directly, or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(selectedItemIndex);
					if (selectedItem != null) {

						// Delete the downloaded file
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.uri);
						} else {
							Intent intent = new Intent(
									AUDIO_CACHE_ACTION_DELETE,
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// Groups 1–3 first need the write-settings permission and then storage. The group
			// number also serves as the permission request code and the pending kind.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkStoragePermission(1, selectedItemIndex);
					} else {
						checkWriteSettingsPermission(1, selectedItemIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkStoragePermission(2, selectedItemIndex);
					} else {
						checkWriteSettingsPermission(2, selectedItemIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkStoragePermission(3, selectedItemIndex);
					} else {
						checkWriteSettingsPermission(3, selectedItemIndex);
					}
				}
				break;
			// Shares the selected row's text, showing an error toast when there is no item or no
			// playlist.
			case 4:
				if (shareAllowed) {
					Intent share = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(selectedItemIndex);
						if (selectedItem != null) {
							String shareText = getShareText(selectedItem);

							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, labelFormat));
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;

			// Unknown groups return the superclass result; every handled group returns true.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}
	// </editor-fold>

	// <editor-fold desc="Permissions Code">
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Records the pending request, then either asks for storage permission or, if already granted,
	 * sets the sound at once and clears the pending values. When the system wants a rationale, a
	 * confirm dialog is shown first. Its OK button requests with the stored permissionRequest,
	 * while cancel or dismiss clears the pending values.
	 */
	private void checkStoragePermission(int id, int item)
	{
		permissionRequest = id;
		permissionTrack = item;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation asynchronously
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio259112.this, new
														String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequest);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequest = -1;
										permissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								permissionRequest = -1;
								permissionTrack = -1;
							}
						});
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						id);
			}
		} else {
			// Carry on without asking
			switch (id) {
				case 1:
					setRingtone(item, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(item, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequest = -1;
			permissionTrack = -1;
		}
	}

	private void showConfirmDialog(String message,
		final DialogInterface.OnClickListener clickListener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		// One click listener serves both buttons and tells them apart by the button id passed to
		// onClick.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request codes 1–3 map to the ringtone, notification and alarm types when the first result is
	 * granted. An empty result array counts as denied. The pending values are cleared afterwards
	 * for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		switch (requestCode) {
			case 1:
			case 2:
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission granted
					switch (requestCode) {
						case 1:
							setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
							break;
						case 2:
							setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
							break;
						case 3:
							setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
							break;
					}
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequest = -1;
		permissionTrack = -1;
	}

	/**
	 * Asks the user first, then opens the system write-settings screen for this package. The
	 * outcome arrives in onActivityResult under CODE_WRITE_SETTINGS; cancelling clears the pending
	 * request.
	 */
	private void checkWriteSettingsPermission(final int id, final int item)
	{
		permissionRequest = id;
		permissionTrack = item;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int buttonId)
					{
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE:
								// Present the settings activity to allow the user to change permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI must name this app's package so the settings
								// screen opens on its entry.
								intent.setData(Uri.parse("package:com.mivorio.dev847738.app989449"));

								// The result is handled in onActivityResult()
								startActivityForResult(intent, CODE_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// User cancelled
								permissionRequest = -1;
								permissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// User cancelled
						permissionRequest = -1;
						permissionTrack = -1;
					}
				});
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime write-settings grant, so the answer is always true
		// there.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
	// </editor-fold>

	// <editor-fold desc="Dialog Code">
	void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo info)
	{
		// Clears the pending fetch, then posts the dialog work through the handler. The title gets
		// the stream's song title appended after a blank line when one is present. The stream
		// status text says online for a non-zero streamStatus and offline for 0, followed by
		// listener counts and bitrate. Without info, only the item's own title and description are
		// shown.
		infoTask = null;
		selectedItem = null;

		if (handler != null) {
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
					// Compared by reference against TrackInfo.empty(), so only that exact object
					// counts as no info.
					if (info != null && info != TrackInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						trackInfoShoutcast = getString(info.streamStatus != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) + newLine +
								getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + newLine +
								getString(
										R.string.metadata_peak_listeners,
										info.peakListeners) + newLine +
								getString(
										R.string.metadata_max_listeners,
										info.maxListeners) + newLine +
								getString(
										R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// A newly opened dialog starts at the top.
					trackInfoScrollY = 0;

					// Mark that the track info dialog is showing
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO_ID);

					// Send analytics events
					if (isNewTrackHtml(audioItem.uri)) {
						Analytics.trackEvent("Radio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Radio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * A null URI never counts as new.
	 */
	private boolean isNewTrackHtml(String html)
	{
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * The info dialog inflates its content into trackInfoView, which onPrepareDialog fills in;
	 * both OK and cancel clear showingTrackInfo. Cancelling the progress dialog cancels the fetch
	 * and removes the dialog, so the next showDialog builds it anew and onPrepareDialog starts a
	 * fresh fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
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
			case DIALOG_TRACK_INFO_PROGRESS_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							selectedItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs before each display. The info dialog fills five sections and hides any whose text is
	 * empty. The progress dialog starts the metadata fetch for selectedItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_ID) {
			// Fields are filled only while the dialog is flagged as showing and its view exists.
			if (showingTrackInfo && trackInfoView != null) {

				// Set the title
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// If the artist field is provided, set it. Otherwise, hide it
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// If the album field is provided, set it. Otherwise, hide it
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// If the year field is provided, set it. Otherwise, hide it
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// If the shoutcast field is provided, set it. Otherwise, hide it
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// If the description field is provided, set it. Otherwise, hide it
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// If available also scroll the dialog to the position
						// it is saved at
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted to the view's queue so the scroll runs after the current
							// pass, once the description has been laid out and the saved offset
							// can be reached.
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

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS_ID) {
			// The live-stream, asset and local cases each keep their task in infoTask so the
			// progress dialog can cancel it.
			final AudioItem audioItem = selectedItem;
			if (audioItem != null) {

				// Live streams
				if (audioItem.type.isLiveStream()) {

					// Live streams fetch HTTP metadata for the URI, unless it equals lastBad7Html,
					// in which case the dialog opens at once with TrackInfo.empty().
					if (isNewTrackHtml(audioItem.uri)) {
						selectedItem = audioItem;
						HttpMetadataTask.MediaListener listener = new Radio259112MediaListener(this, audioItem);
						HttpMetadataTask task = new HttpMetadataTask(listener);
						infoTask = task;
						task.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfoDialog(audioItem, TrackInfo.empty());
					}
				} else {

					// All other songs
					selectedItem = audioItem;
					MediaMetadataListener listener = new Radio259112MetadataListener(this, audioItem);
					// Asset paths are relative to the playlist folder. With folder
					// "Radio259112/radio_playlist_1" and uri "a.mp3" the file opened is
					// "Radio259112/radio_playlist_1/a.mp3"; with no folder the uri is used as it
					// is.
					if (audioItem.isAsset()) {

						// Assets
						AssetMetadataTask task = new AssetMetadataTask(listener);
						infoTask = task;
						try {
							String audioItemUri = audioItem.uri;
							String path = audioItemUri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + audioItemUri;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException ex) {
							// A missing asset clears the pending load, closes the progress dialog
							// and shows the item's own title and description instead.
							ex.printStackTrace();
							infoTask = null;
							selectedItem = null;
							if (handler != null) {
								handler.post(new Radio259112FallbackRunnable(this, audioItem));
							}
						}
					} else {

						// All other local songs
						StreamMetadataTask task = new StreamMetadataTask(listener);
						infoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no selected item, a toast runnable is posted and an error event is logged.
				if (handler != null) {
					handler.post(new Radio259112ToastRunnable(this));
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}
	// </editor-fold>

	// <editor-fold desc="Result Code">
	private static final int CODE_WRITE_SETTINGS = 50;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After returning from the settings screen, a granted permission moves on to the storage
		// check with the stored request. A still-missing permission clears the request.
		if (requestCode == CODE_WRITE_SETTINGS) {

			if (canWriteSettings()) {
				if (permissionRequest != -1 && permissionTrack != -1) {
					checkStoragePermission(permissionRequest, permissionTrack);
				}
			} else {
				// Write config settings permission has not been granted.
				permissionRequest = -1;
				permissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	// </editor-fold>

	// <editor-fold desc="Ringtone Code">
	private boolean hasTelephony()
	{
		// A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE gives
		// false.
		TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telMan == null || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that a ringtone request is on a device
	 * with telephony. Only then is SetRingtoneService started with the item, folder and type. Each
	 * failed check shows its own toast.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ?
						playlist.getItem(position) : (AudioItem) null;
				if (audioItem != null) {

					// Live streams can't be set as ringtones
					if (audioItem.type.isLiveStream()) {

						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Check for devices without telephony (Tablets)
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							// Can't set the type selected on a device without telephony capability
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {

							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(SET_RINGTONE_EXTRA_AUDIO_ITEM, audioItem);
							intent.putExtra(SET_RINGTONE_EXTRA_AUDIO_FOLDER, playlist != null ? playlist.folder : null);
							intent.putExtra(SET_RINGTONE_EXTRA_RINGTONE_TYPE, ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Show a toast
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here are valid; any other value throws.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; read-only or removed storage fails the check.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	// </editor-fold>

	// <editor-fold desc="Control Code">
	private String getShareText(AudioItem audioItem)
	{
		String shareText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {

				// Include the details if available
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.date;

				boolean isArtist = artist != null && artist.length() > 0;
				boolean isAlbum = album != null && album.length() > 0;
				boolean isYear = year != null && year.length() > 0;
				if (isArtist || isAlbum || isYear) {
					title = title + " (";
					if (isArtist) {
						title = title + artist;
						if (isAlbum) {
							title = title + ", " + album;
						}
						if (isYear) {
							title = title + ", " + year;
						}
					} else if (isAlbum) {
						title = title + album;
						if (isYear) {
							title = title + ", " + year;
						}
					} else if (isYear) {
						title = title + year;
					}
					title = title + ")";
				}

				// Include the location of the item if it can be shared
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				shareText = title;
			} else {

				// Empty title, so use the location if there is one
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					shareText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Play hands this playlist to the service and starts at its current index, or 0 without a
	 * playlist. Previous and next go through the service when it holds this playlist; otherwise
	 * they move the local index and refresh the rows. Shuffle toggles between the two modes, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(android.view.View btn)
	{
		if (btn != null) {
			int id = btn.getId();

			if (id == R.id.play) {
				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYLIST_MODE;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra(AUDIO_EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, AUDIO_PLAYLIST_MODE);
					startService(intent);

					Analytics.trackEvent("Radio", "Play", "Radio259112");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Uses this playlist's repeat mode, or OFF when there is no playlist or no mode.
				Playlist.RepeatMode currentRepeat = (playlist != null && playlist.repeatMode != null) ?
						playlist.repeatMode : getRepeatMode();
				switch (currentRepeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Does nothing unless the service is connected and holds this playlist. The title is written
	 * only when trackTitle is null. A position of -1 shows "0:00". While playing, the progress
	 * updater is scheduled one second ahead, and the play and pause buttons follow the playing
	 * state.
	 */
	void updateControls()
	{
		if (audioService != null) {
			if (isPlaylistPlaying()) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitle == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int value = audioService.getPosition();
					if (value != -1) {
						setTimeText(TimeFormatter.formatMillis(value));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						if (timeCurrent != null) {
							timeCurrent.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}

				boolean playing = audioService.isPlaying();
				setPlayButtonsVisible(playing);
			}
		}
	}

	/**
	 * The manager answers with a LOADED or NOT_LOADED broadcast, and the receiver falls back to
	 * expansion on NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(
				PLAYLIST_ACTION_LOAD,
				null, this, Radio259112_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, Radio259112_PLAYLIST_FILENAME);
		intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		startService(intent);
	}

	/**
	 * The intent carries only the file name; the playlist to save is passed through the manager's
	 * shared slot, which is set before the service starts.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent(
				PLAYLIST_ACTION_SAVE,
				null, this, Radio259112_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, Radio259112_PLAYLIST_FILENAME);
		Radio259112_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Pause is shown only when playback is running on this playlist; in every other case the play
	 * button is shown.
	 */
	private void setPlayButtonsVisible(boolean isPlaying)
	{
		boolean isPlayingUs = isPlaying && isPlaylistPlaying();

		// Set the visibility of the play buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingUs) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingUs) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null or empty messages are skipped.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looks up the time view on first use and does nothing while it is absent.
	 */
	private void setTimeText(String time)
	{
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	/**
	 * Reads the service position once a second and reschedules itself only while playing, so it
	 * stops after pause or stop. It posts through the seek bar when one is held, and through the
	 * time view otherwise. A position of -1 resets the time to "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.formatMillis(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrent.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setTrackTitle(String title)
	{
		// statusText is updated even if the view is missing, so saved state keeps the latest
		// title.
		statusText = title;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}
	// </editor-fold>

	@Override
	protected boolean isDetailActivity()
	{
		return false; // This is the list activity
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
}
