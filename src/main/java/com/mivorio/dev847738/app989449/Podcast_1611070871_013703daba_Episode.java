/*
 * Shows one episode of the current playlist (title, place in the list, relative publish date,
 * description, artist) and controls its playback and offline download. While started, the screen
 * binds an audio playback service and an audio cache service. It also listens to local broadcasts
 * from the player, a file downloader and the cache, and most handlers act only when the broadcast
 * names the URL of the shown track. The shown episode is the pair playlist plus trackIndex:
 * showTrack sets both the views and the index, and playTrack, the menus and the receivers all
 * derive the track URL from that pair. Playback is requested through PLAY, PAUSE and STOP service
 * intents, while seek position and download status are read from and written back to the cache
 * service, so a saved position becomes the starting point of the next play. onStart binds and
 * registers everything and onStop saves the cache, unbinds and unregisters, so the two must stay
 * paired.
 */
package com.mivorio.dev847738.app989449;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev847738.app989449.AudioService.PlaybackState;
import com.mivorio.dev847738.app989449.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast_1611070871_013703daba_Episode extends MivorioActivity {
	/**
	 * Item ids for the long-press context menu built in onCreateContextMenu; onContextItemSelected
	 * switches on these same values, so each must stay distinct from the others.
	 */
	private static final int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_ID_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ID_STREAM = 14;
	private static final int CONTEXT_MENU_ID_PLAY = 15;
	private static final int CONTEXT_MENU_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_ID_STOP = 17;
	private static final int CONTEXT_MENU_ID_REWIND = 18;
	private static final int CONTEXT_MENU_ID_DELETE = 19;

	/**
	 * Static, so one value serves every instance; when false, the download, cancel and delete
	 * options items stay hidden and the two download context items are not added.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * One checker serves every instance of the activity; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 marks an id not yet resolved; onCreate resolves it once, and showTrack turns it into the
	 * label of the Show Track analytics event.
	 */
	int analyticsTrackerId = -1;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * serviceBound becomes true only in onServiceConnected, while playerBindRequested is set as
	 * soon as bindService is called; onStart checks both so a bind still in flight is not
	 * repeated, and onStop unbinds when either one is set.
	 */
	private boolean serviceBound;
	private boolean playerBindRequested;
	/**
	 * Same pair of flags for the cache service, driven by cacheConnection instead of
	 * audioConnection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Phase of the blinking current-time text: each run of blinkTimer's runnable applies this
	 * value and then flips it.
	 */
	private boolean blinkVisible;
	/**
	 * Last title colour from onToolbarSwatchReady other than -1, used as the background of the
	 * controls and the episode header.
	 */
	private int toolbarColor;
	
	/**
	 * Index into playlist of the episode on screen; -1 until showTrack accepts an index for which
	 * playlist returns an item. It is saved under the "Track" key so a recreated activity shows
	 * the same episode.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean showShareItem = true;
	/**
	 * Options items kept after inflation so receivers and service callbacks can change their
	 * visibility without rebuilding the menu; they are null until onCreateOptionsMenu runs, and
	 * every user checks for that.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Views looked up lazily on first use and then cached; onStop clears statusText and seekBar so
	 * they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * Mode used by the play button and the Play context item, replaced by the stored preference in
	 * each onStart. playTrack compares only against STREAM, so any other mode makes an uncached
	 * remote episode download before it plays.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Main-thread handler used to restore the status text after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * The play and pause buttons sit inside buttonsView; updatePlayPauseButtons shows just one of
	 * the two and points buttonsView's click at the matching listener.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Colour applied to the control icons and texts by applyAccentColor; it keeps its current
	 * value when no colour is given and the toolbar theme yields no tint.
	 */
	private int accentColor = -536870913;
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the screens that count as parents, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1611070871_013703daba_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Adds an item only when the menu does not already hold that id, so the super call or a
	 * repeated condition cannot produce a duplicate entry; items use no group and no ordering.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
		}
	}
	
	/**
	 * Starts playback of the shown episode in the preferred playMode and records a Play analytics
	 * event; it is attached to the play button and, while playback is stopped, to buttonsView.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611070871_013703daba");
		}
	}
	
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * Pauses only when the service is on the shown track; it is attached to the pause button and,
	 * while playing, to buttonsView.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}
	
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Local broadcasts stay inside this app's process; this one manager registers all three
		// receivers in onStart and unregisters them in onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1611070871_013703daba_activity_title);

		// The controls layout is inflated into the music_controls stub. NO_ID keeps the id
		// declared in episode_controls on the inflated root instead of overriding it, and the stub
		// is hidden if inflate returns no view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Registering play, pause and the surrounding buttons view for a context menu makes a long
		// press on any of them open the menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (analyticsTrackerId == -1) {
			analyticsTrackerId = AudioLabelFormatter.resolveId(this,
					"com.mivorio.dev847738.app989449.Podcast_1611070871_013703daba");
		}

		// After recreation the saved index is restored; it is shown here only when playlist is
		// already set, otherwise onStart shows it once it has fetched the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		// The intent's TRACK_INDEX extra is used here only when a playlist is set and no track is
		// shown yet; onStart repeats this lookup for the case where the playlist arrives later.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1611070871_013703daba_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		// The banner goes into contentAdLayout; onDelayedAdLoad loads it again into the same
		// layout.
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 selects the tint of the toolbar theme; onToolbarSwatchReady later applies the
		// swatch's body colour over it.
		applyAccentColor(-1);
	}

	/**
	 * -1 means no colour was given: the accent then comes from the tint of the theme named by
	 * toolbar_theme, and when that attribute resolves to 0 the previous accentColor is kept. Any
	 * other value is used as it is. SRC_IN paints the accent over each button icon's shape,
	 * replacing its own colours, and the time, status, track and date texts take the same colour;
	 * views that are missing are skipped.
	 */
	private void applyAccentColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			accentColor = toolbarColor;
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeTV = (TextView) findViewById(R.id.time_current);
		if (currentTimeTV != null) {
			currentTimeTV.setTextColor(accentColor);
		}

		TextView statusTV = (TextView) findViewById(R.id.status_text);
		if (statusTV != null) {
			statusTV.setTextColor(accentColor);
		}

		TextView totalTimeTV = (TextView) findViewById(R.id.time_total);
		if (totalTimeTV != null) {
			totalTimeTV.setTextColor(accentColor);
		}

		TextView trackTV = (TextView) findViewById(R.id.track_text);
		if (trackTV != null) {
			trackTV.setTextColor(accentColor);
		}


		TextView dateTV = (TextView) findViewById(R.id.date_text);
		if (dateTV != null) {
			dateTV.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
		if (titleTextColor != -1) {
			toolbarColor = titleTextColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}

			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyAccentColor(bodyTextColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist is fetched from the playlist manager only while the field is null; later
		// starts keep the instance, which onServiceConnected may replace with the service's equal
		// playlist.
		if (playlist == null) {
			playlist = Podcast_1611070871_013703daba_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				// A track index is already known, so show it immediately
				showTrack(trackIndex);
			} else {
				// Otherwise use the track index from the intent
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Re-read on every start, so a change made in the preferences screen applies once this
		// screen starts again.
		playMode = PodcastPreferences.getPlayMode(this);

		if (serviceBound == false && playerBindRequested == false) {
			playerBindRequested = true;
			// Player type 2 is the value this screen uses everywhere: playTrack sets it on the
			// service and in PLAY intents, and the receivers and connection only act on it.
			Intent startIntent = new Intent(
					"com.mivorio.dev847738.app989449.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
			
			// This will create the service if it's not already running
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds
		// it; BIND_IMPORTANT raises its priority while bound. When it is already bound, the cache
		// files are reloaded with the same two calls cacheConnection makes on connect.
		if (cacheBound == false && cacheBindRequested == false) {
			cacheBindRequested = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev847738.app989449.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			
			// This will create the service if it's not already running
			startService(startIntent);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast_1611070871_013703daba_cache.dat");
		}
		
		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters it and nulls the field, so every start-stop cycle registers each receiver
		// once.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		if (downloadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			// Cache broadcasts; AudioCacheServiceReceiver acts on LOADED for either of the two
			// cache file names and on the other actions only for the shown track's URL.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Binding is asynchronous, so audioService is typically still null here and this call does
		// nothing; the real refresh comes from onServiceConnected, which calls updateSeekBar
		// again.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();

	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// A new intent reuses this instance. The playlist is replaced only when the manager has
		// one, and the view changes only when the intent names a track, so an intent without
		// TRACK_INDEX keeps the current episode.
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast_1611070871_013703daba_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache state is saved first, while cacheService still holds the reference that is
		// dropped below.
		AudioCacheService.requestSave(this, cacheService);
		
		// Unbinds even when the bind was only requested, so a connection still pending from
		// onStart is released; clearing both flags lets the next onStart bind again.
		if (serviceBound || playerBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			playerBindRequested = false;
			audioService = null;
		}
		
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// With seekBar null, progressUpdater's check fails on its next run and it stops reposting
		// itself; both views are looked up again when next needed.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// trackIndex is -1 when nothing was shown, and onCreate restores that value as well.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// The items are kept in fields so that onPrepareOptionsMenu, updateGotoTrackItem and
		// updateDownloadMenuItems can change their visibility later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto Current Track shows only when the service holds an equal playlist, that playlist
		// has a current index, and that index differs from the shown one. Example: with the
		// service on index 3 and index 1 shown, it is visible; showing index 3 hides it.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playing && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		// Download and cancel depend on the cache status from canDownload and canCancelDownload;
		// with downloads disabled, or with no cache service or playlist, all three download items
		// are hidden.
		if (downloadsEnabled
				&& cacheService != null && playlist != null) {
			final String uri = getCurrentTrackUrl();

			AudioItem audioItem = playlist.getItem(trackIndex);
			// Download and cancel are considered only for remote items not yet in the cache.
			// Delete is considered only for remote items already in the cache.
			boolean visible = (audioItem != null) && audioItem.isRemote() && !cacheService.isCached(uri);

			if (downloadItem != null) {
				downloadItem.setVisible(visible && canDownload(uri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(visible && canCancelDownload(uri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible((audioItem != null) && audioItem.isRemote() && cacheService.isCached(getCurrentTrackUrl()));		
			}
		} else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// STOP is sent only when the service holds this playlist, so playback of another playlist
		// is left alone.
		case R.id.stop:
			if (isServicePlaylist()) {
				Intent stopIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP",
					null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
			
		// Rewind seeks the service to 0 and zeroes the saved progress of the playlist's current
		// item, which can differ from the shown one; the seek bar and time are reset only when the
		// service is on the shown track.
		case R.id.rewind:
			if (isServicePlaylist()) {
				audioService.seekTo(0);

				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setItemProgress(audioItem.uri, 0);
					}
				}
				
				if (getSeekBar() != null && isServiceTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case R.id.goto_current_track:
			if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					showTrack(currentTrack);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
			
		// Without a bound cache service the request goes out as a DOWNLOAD intent carrying the URL
		// and AUTOPLAY false, and startService creates the service if needed.
		case R.id.download:
			if (cacheService != null) {
				cacheService.downloadFile(getCurrentTrackUrl(), false);			
			} else {
				Intent startIntent = new Intent(
						"com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				startIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentTrackUrl());
				startIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
				startService(startIntent);
			}
			return true;

		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentTrackUrl());
			}
			return true;

		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentTrackUrl());	
			} else {
				Intent startIntent = new Intent(
						"com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				startIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentTrackUrl());
				startService(startIntent);
			}
			return true;

		// Builds "title (subtitle, composer, date) url" with only the parts that are present; a
		// date that DateParser cannot parse adds nothing. Example: title "Ep 5", album "News", no
		// artist, parsable date gives "Ep 5 (News, <date>) url"; with none of the three it is "Ep
		// 5 url". The result goes into the listening_to string of a plain-text ACTION_SEND intent.
		case R.id.share:
			String shareText = "";
			String trackName = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String title = audioItem.title;
					
					String subtitle = audioItem.album;
					String composer = audioItem.artist;
					String publishedAt = audioItem.date;
					boolean haveSubtitle = (subtitle != null) && (subtitle.length() > 0);
					boolean haveComposer = (composer != null) && (composer.length() > 0);
					boolean havePublishDate = (publishedAt != null) && (publishedAt.length() > 0);
					if (haveSubtitle || haveComposer || havePublishDate) {
						title += " (";
						if (haveSubtitle) {
							title += subtitle;
							if (haveComposer) {
								title += ", " + composer;
							}
							if (havePublishDate) {
								Date publishedDate = DateParser.parse(publishedAt);
								if (publishedDate != null) {
									title += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (haveComposer) {
							title += composer;
							if (havePublishDate) {
								Date publishedDate = DateParser.parse(publishedAt);
								if (publishedDate != null) {
									title += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (havePublishDate) {
							Date publishedDate = DateParser.parse(publishedAt);
							if (publishedDate != null) {
								title += DateUtils.formatDateTime(this, publishedDate.getTime(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						title += ")";
					}
					
					title += " ";
					title += audioItem.uri;
					shareText = title;
				}
				// With a playlist, trackName becomes shareText, which is still "" when there is no
				// item at trackIndex; without a playlist the activity title is shared.
				trackName = shareText;
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, trackName));
			startActivity(shareIntent);
			return true;

		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Nothing beyond the header is added until both the cache service and the playlist exist.
		// A remote episode that is not cached gets download, cancel, stream, pause and stop
		// entries as its status allows.
		if (cacheService != null && playlist != null) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if ((audioItem != null) && audioItem.isRemote() && !cacheService.isCached(getCurrentTrackUrl())) {
				if (downloadsEnabled
						&& canDownload(getCurrentTrackUrl())) {
					addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (canCancelDownload(getCurrentTrackUrl())) {
					addMenuItem(menu, CONTEXT_MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				// Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING or PAUSED; a QUEUED item, for example, can still be
				// streamed.
				boolean canStream = false;
				String url = getCurrentTrackUrl();
				if (cacheService != null) {
					CacheStatus state = cacheService.getItemStatus(url);
					canStream = state != CacheStatus.STREAMING
							&& state != CacheStatus.DOWNLOADING
							&& state != CacheStatus.DOWNLOADED
							&& state != CacheStatus.PLAYING
							&& state != CacheStatus.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, CONTEXT_MENU_ID_STREAM, R.string.audio_context_menu_stream);
				}

				if (isServiceTrack() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isServiceTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// Local or cached items get Play unless the service is playing the shown track.
				// With no service bound, isServiceTrack is false, so Play is always added and
				// isPlaying is never reached.
				if (audioService != null) {
					if (!isServiceTrack() || (audioService.isPlaying() == false)) {
						addMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
					}
					if (isServiceTrack() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isServiceTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					if (!isServiceTrack() || (audioService.isPlaying() == false)) {
						addMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
					}
				}
			}
			// Rewind appears only once the seek bar has moved past 0, and Delete only for a URL
			// that is in the cache.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, CONTEXT_MENU_ID_REWIND, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isCached(getCurrentTrackUrl())) {
				addMenuItem(menu, CONTEXT_MENU_ID_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Streams regardless of the preferred mode, unlike Play, which follows playMode.
		case CONTEXT_MENU_ID_STREAM: {
			playTrack(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611070871_013703daba");
			return true;
		}
		case CONTEXT_MENU_ID_PLAY: {
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611070871_013703daba");
			return true;
		}
		case CONTEXT_MENU_ID_PAUSE: {
			if (isServiceTrack()) {
				pausePlayback();
			}
			return true;
		}
		case CONTEXT_MENU_ID_REWIND: {
			if (isServicePlaylist()) {
				audioService.seekTo(0);
				
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setItemProgress(audioItem.uri, 0);
					}
				}
				
				if (getSeekBar() != null && isServiceTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}
		case CONTEXT_MENU_ID_STOP: {
			if (isServicePlaylist()) {
				Intent stopIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		}
		case CONTEXT_MENU_ID_DOWNLOAD: {
			if (cacheService != null) {
				cacheService.downloadFile(getCurrentTrackUrl(), false);			
			} else {
				Intent startIntent = new Intent(
						"com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				startIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentTrackUrl());
				startIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
				startService(startIntent);
			}
			return true;
		}
		// Each download-and-play request takes a fresh request code, so its PendingIntent is not
		// treated as the same pending intent as an earlier one and replaced. The intent goes to
		// the bound service directly, or inside a DOWNLOAD intent with AUTOPLAY true when the
		// service is not bound.
		case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					int requestCode = RequestCodeSource.next();
					PendingIntent autoPlayIntent = Podcast_1611070871_013703daba.createPlayPendingIntent(this, playlist,
							trackIndex, audioItem.title, requestCode);
					if (cacheService != null) {
						cacheService.startDownload(getCurrentTrackUrl(), false, true, autoPlayIntent);					
					} else {
						Intent startIntent = new Intent(
								"com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						startIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentTrackUrl());
						startIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
						startIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(startIntent);
					}
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611070871_013703daba");
				}
			}
			return true;

		}
		case CONTEXT_MENU_ID_CANCEL_DOWNLOAD: {
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentTrackUrl());
			}
			return true;
		}
		case CONTEXT_MENU_ID_DELETE: {
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentTrackUrl());	
			} else {
				Intent startIntent = new Intent(
						"com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				startIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentTrackUrl());
				startService(startIntent);
			}
			return true;
		}
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Mirrors the player's broadcasts onto the shown episode's controls, seek bar and status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
				// The Audio Service state has changed
				String stateStr = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev847738.app989449.extra.CURRENT_ITEM");

				// The controls follow the service only when the broadcast comes from player type
				// 2, the playlist's current index is the shown track and the broadcast item
				// matches it; otherwise they are reset below.
				if (playerType == 2 && playlist != null
						&& audioItem != null
						&& (playlist.getCurrentIndex() == trackIndex)
						&& audioItem.matches(playlist.getCurrentItem())) {
					// Enum.valueOf throws on a null or unknown name, so the service must send an
					// exact PlaybackState name.
					PlaybackState state = PlaybackState.valueOf(stateStr);
					updatePlayPauseButtons(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						showStatus(getStateOr(getCurrentTrackUrl(), CacheStatus.PLAYING));
					} else if (state == PlaybackState.Paused) {
						startBlinking();
						showStatus(CacheStatus.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						showStatus(getStateOr(getCurrentTrackUrl(), CacheStatus.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem currentAudioItem = playlist.getItem(trackIndex);
							if ((currentAudioItem != null) && currentAudioItem.isRemote()) {
								if (cacheService == null || !cacheService.isCached(currentAudioItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// Only a Playing state can make Goto Current Track change, so the check runs
					// only then.
					if (state == PlaybackState.Playing) {
						updateGotoTrackItem();				
					}
				} else {
					// Another player type, another playlist or another track puts the shown
					// episode's controls into the stopped look: seek bar at 0:00, play button
					// visible, no blinking.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}

			} else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {
				// The current playback position has changed
				String trackUrl = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
				// Positions for other tracks are ignored; for the shown one the seek bar moves and
				// the position is stored in the cache, so it becomes the resume point of the next
				// play.
				if (isCurrentTrackUrl(trackUrl)) {
					int position = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (cacheService != null) {
						cacheService.setItemProgress(trackUrl, position);
					}
				}
			} else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown here
			} else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", -1);
				// A service track change re-renders only when the service holds this playlist and
				// the track differs from the shown track.
				if (isServicePlaylist() && newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
				// Error status is shown only while the player service is bound.
				if (audioService != null) {
					showStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Every branch acts only when FROM_URI equals the shown track's URL, and the download items
	 * are refreshed after each one.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
				
			if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// A progress bar should be displayed while downloading a file
				String trackUrl = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (trackUrl != null && trackUrl.length() > 0
						&& trackUrl.equals(getCurrentTrackUrl())) {
					long progress = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.PROGRESS_BYTES", 0L);
					long maxLength = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.TOTAL_BYTES", 0L);
					// With a known total, both sizes pass through toProgressUnits so the bar's max
					// and progress share units, and the bar hides once progress reaches max. With
					// a total of 0 or less, only the byte count is shown.
					if (maxLength > 0L) {
						setStatusMessage(TimeFormatter.formatProgress(context,
								progress, maxLength, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressKB = TimeFormatter.toProgressUnits(progress);
						int maxLengthKB = TimeFormatter.toProgressUnits(maxLength);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);						
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxLengthKB);
							downloadProgress.setProgress(progressKB);
							downloadProgress.setVisibility(progressKB < maxLengthKB ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context,
								progress, context.getString(R.string.downloading_x_bytesize)));
					}
									
					updateDownloadMenuItems();
				}			
			} else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// The download was cancelled
				String trackUrl = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (trackUrl != null && trackUrl.length() > 0
						&& trackUrl.equals(getCurrentTrackUrl())) {
					showStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();

					updateDownloadMenuItems();
				}			
			} else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR".equals(action)) {
				// The file could not be downloaded, notify user
				String trackUrl = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (trackUrl != null && trackUrl.length() > 0
						&& trackUrl.equals(getCurrentTrackUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}			
			}
		}
	}

	/**
	 * Follows the cache service's broadcasts for the shown track and keeps the status text and
	 * download items in step with them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
				
			// LOADED matters for both files cacheConnection loads, since cache status and download
			// items can change once either is read.
			if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
				// The AudioCacheService loaded the cache data from disk
				String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1611070871_013703daba_cache.dat"))) {
					updateDownloadMenuItems();					
				}			
			} else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// The AudioCacheService started downloading a file
				String trackUrl = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (trackUrl != null && trackUrl.length() > 0
						&& trackUrl.equals(getCurrentTrackUrl())) {
					updateDownloadMenuItems();
				}			
			} else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// The AudioCacheService has downloaded a file
				String trackUrl = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (trackUrl != null && trackUrl.length() > 0
						&& trackUrl.equals(getCurrentTrackUrl())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					showStatus(CacheStatus.DOWNLOADED);
					if (trackUrl != null && cacheService != null && playlist != null) {
						int position;
						// Without a player on this track the position is unknown (-1), so only the
						// status is stored and any saved position is kept.
						if (audioService != null && isServiceTrack()) {
							position = audioService.getPosition();
						} else {
							position = -1;
						}
						if (position != -1) {
							cacheService.setItemState(trackUrl, position, CacheStatus.DOWNLOADED);
						} else {
							cacheService.setItemStatus(trackUrl, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {
				// A downloaded file has been deleted
				String trackUrl = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (trackUrl != null && trackUrl.length() > 0
						&& trackUrl.equals(getCurrentTrackUrl())) {
					// The deleted message stays for 4500 ms; the delayed task then shows the
					// player's state, or the cache status when the service is neither playing nor
					// paused, and refreshes the menu items.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showStatus(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showStatus(CacheStatus.PAUSED);
									} else if (cacheService != null) {
										showStatus(cacheService.getItemStatus(getCurrentTrackUrl()));
									}
								} else if (cacheService != null) {
									showStatus(cacheService.getItemStatus(getCurrentTrackUrl()));
								}
								updateDownloadMenuItems();
							}
						}, 4500L);						
					}
					Toast.makeText(Podcast_1611070871_013703daba_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {
				// The download was cancelled
				String trackUrl = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (trackUrl != null && trackUrl.length() > 0
						&& trackUrl.equals(getCurrentTrackUrl())) {
					showStatus(CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}			
			} else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
				// The file could not be downloaded, notify user				
				String trackUrl = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
				if (trackUrl != null && trackUrl.length() > 0
						&& trackUrl.equals(getCurrentTrackUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheStatus.ERROR);
					}
					updateDownloadMenuItems();
				}			
			} else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String trackUrl = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
				if (trackUrl != null && trackUrl.length() > 0
						&& trackUrl.equals(getCurrentTrackUrl())) {
					String statusStr = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATUS");
					if (statusStr != null) {
						// Like PlaybackState.valueOf above, this throws on a status name that
						// CacheStatus does not define.
						CacheStatus status = CacheStatus.valueOf(statusStr);
						showStatus(status);
						updateDownloadMenuItems();
					}
				}
			}
		}	
	}	

	/**
	 * Looks the seek bar up only when the cached reference is null; updateSeekBar always looks it
	 * up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}

	/**
	 * True when the service holds a playlist equal to this one, whatever track it is on.
	 */
	private boolean isServicePlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());		
	}
	
	/**
	 * Compares with this playlist's own current index, not with the service's currentTrackIndex as
	 * isServiceTrack does.
	 */
	private boolean isCurrentTrackShown() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;		
	}
	
	/**
	 * True only when the service holds an equal playlist and its currentTrackIndex is the shown
	 * episode; most playback controls require this.
	 */
	private boolean isServiceTrack() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& (audioService.currentTrackIndex == trackIndex);		
	}
	
	/**
	 * Download is allowed in any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and
	 * never without a cache service.
	 */
	private boolean canDownload(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus state = cacheService.getItemStatus(uri);
		return ((state != CacheStatus.QUEUED)
				&& (state != CacheStatus.DOWNLOADING)
				&& (state != CacheStatus.DOWNLOADED)
				&& (state != CacheStatus.PLAYING));
	}
	
	private boolean isDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus state = cacheService.getItemStatus(uri);
		return (state == CacheStatus.DOWNLOADING);
	}
	
	/**
	 * Cancel applies to QUEUED and DOWNLOADING items, while isDownloading accepts only
	 * DOWNLOADING.
	 */
	private boolean canCancelDownload(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus state = cacheService.getItemStatus(uri);
		return ((state == CacheStatus.QUEUED)
				|| (state == CacheStatus.DOWNLOADING));
	}

	/**
	 * The cache status is set to PAUSED before the PAUSE intent is sent, and both happen only when
	 * the service is on the shown track.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null)) {
			boolean sameAudioTrack = playlist.isSamePlaylist(audioService.getPlaylist())
					&& (audioService.currentTrackIndex == trackIndex);

			if (sameAudioTrack) {
				if (cacheService != null) {
					cacheService.setItemStatus(getCurrentTrackUrl(), CacheStatus.PAUSED);
				}
				Intent pauseIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}
	
	/**
	 * The seek bar's progress is the resume point sent as SEEK_TO; 0 when the bar cannot be found.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();					
		}
		return 0;
	}

	/**
	 * Does nothing unless trackIndex is valid for the playlist. Local files and assets always
	 * play; remote non-live items play from cache when cached, stream when the mode is STREAM, and
	 * otherwise download with a play intent that fires when the download completes.
	 */
	private void playTrack(PlayerType playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Hand this playlist to the service
			if (audioService != null) {
				// The service gets this playlist, player type 2 and cache use before the PLAY
				// intent arrives, so the TRACK_INDEX extra indexes this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}

			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (audioItem.isLocalFile() || audioItem.isAsset()) {
					Intent playIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekPosition);
					if (cacheService != null) {
						cacheService.setItemProgress(audioItem.uri, seekPosition);
					}

					showStatus(CacheStatus.PLAYING);
					startPlayback(playIntent);
				} else if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
					if (cacheService != null) {
						if (cacheService.isCached(audioItem.uri)) {
							// File was already downloaded
							Intent playIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
							
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekPosition);
							cacheService.setItemProgress(audioItem.uri, seekPosition);

							// The episode is already cached, but if the service is still streaming
							// this same URL the status reads STREAMING instead of PLAYING.
							if (audioService != null && isCurrentTrackUrl(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()) {
								showStatus(CacheStatus.STREAMING);
							} else {
								showStatus(CacheStatus.PLAYING);
							}
							startPlayback(playIntent);
						} else if (playMode == PlayerType.STREAM) {
							// Stream the file
							Intent playIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							
							playIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekPosition);
							cacheService.setItemProgress(audioItem.uri, seekPosition);

							// In stream mode the status reads PLAYING when the service is already
							// playing this URL from the cache, and STREAMING otherwise.
							if (audioService != null && isCurrentTrackUrl(audioService.getCurrentItem().uri)
									&& audioService.isPlayingFromCache()) {
								showStatus(CacheStatus.PLAYING);
							} else {
								showStatus(CacheStatus.STREAMING);
							}
							startPlayback(playIntent);
						} else {
							// Not cached - download it
							if (canDownload(audioItem.uri)) {
								String uri = audioItem.uri;
								if (uri != null && uri.length() > 0) {
									if (ConnectivityHelper.isExternalStorageAvailable()) {
										// The current seek position is stored first, so playback
										// resumes there once the download finishes.
										cacheService.setItemProgress(audioItem.uri, getSeekPosition());
										// The play intent plays it once the download completes. A
										// false return means the download did not start.
										if (!cacheService.startDownload(uri, false, true,
										        Podcast_1611070871_013703daba.createPlayPendingIntent(Podcast_1611070871_013703daba_Episode.this, playlist, trackIndex, audioItem.title, RequestCodeSource.next()))) {
											Toast.makeText(Podcast_1611070871_013703daba_Episode.this,
													R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(Podcast_1611070871_013703daba_Episode.this,
												R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						Toast.makeText(Podcast_1611070871_013703daba_Episode.this,
								R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * "" when there is no playlist or no item at trackIndex; isCurrentTrackUrl rejects empty
	 * strings, so an empty broadcast URL never matches a missing track.
	 */
	private String getCurrentTrackUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private boolean isCurrentTrackUrl(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentTrackUrl());
	}

	/**
	 * STOPPED and READY clear the text; every other status shows its label.
	 */
	private void showStatus(CacheStatus state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheStatus.STOPPED || state == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * NONE when no cache service is bound.
	 */
	private CacheStatus getCacheState(String uri) {
		CacheStatus state = CacheStatus.NONE;
		if (cacheService != null) {
			state = cacheService.getItemStatus(uri);
		}
		return state;
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);		
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);			
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}		
	}

	/**
	 * Ignores an index for which the playlist returns no item, leaving trackIndex and the views
	 * unchanged. Otherwise it fills the views, then restores cache status, progress and duration,
	 * refreshes the menu items, syncs with the player and records a Show Track event.
	 */
	private void showTrack(int currentTrackIndex) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			if (audioItem != null) {
				trackIndex = currentTrackIndex;
				String episode = audioItem.title;
				String episodeDescription = audioItem.description;
				String publishDate = "";
				// A date that DateParser can read is shown relative to now in abbreviated form;
				// one it cannot read is shown as the raw text.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date publishedDate = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (publishedDate != null) {
						publishDate = DateUtils.getRelativeTimeSpanString(
								publishedDate.getTime(),
								now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						publishDate = audioItem.date;
					}
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(episode);
				}
				
				String trackText = "";

				TextView trackTV = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position is shown 1-based: index 0 in a playlist of 5 passes 1 and 5 to
					// x_of_y.
					trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackTV != null) {
						trackTV.setText(trackText);
						trackTV.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTV != null) {
						trackTV.setVisibility(View.GONE);
					}
				}

				if (publishDate != null && publishDate.length() > 0) {
					TextView publishDateTV = (TextView) findViewById(R.id.date_text);
					if (publishDateTV != null) {
						publishDateTV.setText(publishDate);
						publishDateTV.setVisibility(View.VISIBLE);
					}
				} else {
					TextView publishDateTV = (TextView) findViewById(R.id.date_text);
					if (publishDateTV != null) {
						publishDateTV.setVisibility(View.GONE);
					}
				}

				TextView descriptionTV = (TextView) findViewById(R.id.description_text);
				if (descriptionTV != null) {
					if (episodeDescription != null) {
						descriptionTV.setText(episodeDescription);
					} else {
						descriptionTV.setText(getString(R.string.no_description));				
					}
				}

				TextView artistHeadingTV = (TextView) findViewById(R.id.artist_heading);
				View artistLineV = findViewById(R.id.artist_line);
				TextView artistTV = (TextView) findViewById(R.id.artist_text);
				// A null artist counts as empty, which hides the heading, the line and the text
				// together.
				String artistName = audioItem.artist != null ? audioItem.artist : "";
				if (artistName.length() > 0) {
					if (artistHeadingTV != null) {
						artistHeadingTV.setVisibility(View.VISIBLE);
					}
					if (artistLineV != null) {
						artistLineV.setVisibility(View.VISIBLE);
					}
					if (artistTV != null) {
						artistTV.setText(artistName);
						artistTV.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingTV != null) {
						artistHeadingTV.setVisibility(View.GONE);				
					}
					if (artistLineV != null) {
						artistLineV.setVisibility(View.GONE);				
					}
					if (artistTV != null) {
						artistTV.setVisibility(View.GONE);				
					}
				}

				updateCacheState(audioItem.uri);
				
				// The progress bar stays only for an item still downloading; any other status
				// hides it.
				if (getCacheState(audioItem.uri) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				restoreSeekProgress(audioItem.uri);
				
				// Multiplying by 1000 puts the item's duration in the same units as the bar's
				// positions, which are formatted with formatMillis; for example 90 gives a max of
				// 90000. A duration of 0 or less leaves the bar's max and the total-time text
				// unchanged.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);						
					}
				}
				
				updateGotoTrackItem();
				updateDownloadMenuItems();
				syncPlaybackState();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" +
						AudioLabelFormatter.getLabel(this, analyticsTrackerId) +
						")",
						"Show Track",
						episode);
			}
		}
	}

	/**
	 * Changes visibility and invalidates the options menu only when the wanted state differs, so
	 * repeated broadcasts do not rebuild the menu each time.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean show = (audioService != null) && (trackIndex != -1) && isServicePlaylist() && !isCurrentTrackShown();
			if (visible != show) {
				gotoTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();			
			}
		}
	}

	/**
	 * Each of the three items is compared with its wanted visibility, and the menu is invalidated
	 * once at the end if any item changed.
	 */
	private void updateDownloadMenuItems() {
		boolean invalidateMenu = false;
		if (cacheService != null && playlist != null) {
			final String uri = getCurrentTrackUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean visible = (audioItem != null) && audioItem.isRemote() && !cacheService.isCached(uri);

			if (downloadItem != null) {
				boolean currentlyVisible = downloadItem.isVisible();
				boolean newVisibility = visible && canDownload(uri);
				if (currentlyVisible != newVisibility) {
					downloadItem.setVisible(newVisibility);
					invalidateMenu = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean currentlyVisible = cancelDownloadItem.isVisible();
				// Cancel here follows isDownloading, which accepts only DOWNLOADING, while
				// onPrepareOptionsMenu uses canCancelDownload, which accepts QUEUED too;
				// onPrepareOptionsMenu runs again whenever the menu is invalidated.
				boolean newVisibility = visible && isDownloading(uri);
				if (currentlyVisible != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					invalidateMenu = true;
				}
			}

			if (deleteItem != null) {
				boolean currentlyVisible = deleteItem.isVisible();
				boolean newVisible = (audioItem != null) && audioItem.isRemote() && cacheService.isCached(getCurrentTrackUrl());
				if (currentlyVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					invalidateMenu = true;
				}
			}
		} else {
			boolean downloadVisible = (downloadItem != null) && downloadItem.isVisible();
			boolean cancelDownloadVisible = (cancelDownloadItem != null) && cancelDownloadItem.isVisible();
			boolean deleteVisible = (deleteItem != null) && deleteItem.isVisible();
			
			if (downloadVisible) {
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (cancelDownloadVisible) {
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (deleteVisible) {
				deleteItem.setVisible(false);
				invalidateMenu = true;
			}
		}
		
		if (invalidateMenu) {
			supportInvalidateOptionsMenu();			
		}
	}

	/**
	 * A stored cache status takes precedence over the fallback; NONE or no service returns the
	 * fallback. Example: a DOWNLOADED item that starts playing shows DOWNLOADED instead of
	 * PLAYING.
	 */
	private CacheStatus getStateOr(String url, CacheStatus fallbackState) {
		CacheStatus state = CacheStatus.NONE;
		if (cacheService != null) {
			state = cacheService.getItemStatus(url);
		}
		if (state != CacheStatus.NONE) {
			return state;
		}
		return fallbackState;
	}

	/**
	 * Applies the service's current state to the buttons and status, the same way STATE_CHANGED
	 * does, but without checking which track the service is on.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			boolean started = audioService.isPlaying();
			updatePlayPauseButtons(started);
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				showStatus(getStateOr(getCurrentTrackUrl(), CacheStatus.PLAYING));
			} else if (state == PlaybackState.Paused) {
				startBlinking();
				showStatus(CacheStatus.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				showStatus(getStateOr(getCurrentTrackUrl(), CacheStatus.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && audioItem.isRemote()) {
						if (cacheService == null || !cacheService.isCached(audioItem.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private void updateCacheState(String uri) {
		if (cacheService != null) {
			showStatus(cacheService.getItemStatus(uri));		
		}
	}
	
	/**
	 * Only a positive stored progress is applied, so 0 leaves the bar and time as they are.
	 */
	private void restoreSeekProgress(String uri) {
		if (cacheService != null) {
			int progress = cacheService.getItemProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Does nothing while the service is unbound. It always looks the seek bar up again, takes live
	 * position and duration when the service has prepared the shown track and otherwise the
	 * progress stored in the cache, and then installs a fresh listener.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean haveCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean same = false;
			if (haveCurrentPlaylist) {
				same = audioService.currentTrackIndex == trackIndex;				
			}
			final boolean sameIntent = same;

			if (audioService.isPrepared() && sameIntent) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}
				// Starts the once-per-second refresh only while playing; progressUpdater then
				// keeps reposting itself.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);					
				}
				if (cacheService != null && currentItem != null) {
					int progress = cacheService.getItemProgress(currentItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));						
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");						
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces the previous one on each call, so only one is ever attached.
			seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags count. The service seeks only when it is on the shown track,
					// but the time text and cache progress update either way, so a drag on a track
					// that is not playing sets where it will start.
					if (fromUser) {
						if (audioService != null) {
							boolean sameFile = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
									&& (audioService.currentTrackIndex == trackIndex);
							if (sameFile) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatMillis(progress));
							if (cacheService != null) {
								cacheService.setItemProgress(getCurrentTrackUrl(), progress);
							}
						}
					}
				}
			});
									
			// The pause button shows only when the service is playing the shown track.
			updatePlayPauseButtons(audioService.isPlaying() && sameIntent);
		}
	}

	/**
	 * started=true shows pause and sends taps on buttonsView to pauseClickListener; false shows
	 * play and sends them to playClickListener.
	 */
	private void updatePlayPauseButtons(boolean started) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);			
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);			
		}
		
		if (buttonsView != null) {
			buttonsView.setOnClickListener(started ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(started ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(started ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}		
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}		
	}

	/**
	 * The intent is always started; it is also bound when no connection exists yet, and
	 * onServiceConnected then refreshes the seek bar, otherwise the refresh happens here.
	 */
	private void startPlayback(Intent intent) {
		startService(intent);
		if (serviceBound == false) {
			playerBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	/**
	 * Leaves the time visible when blinking stops, so it never stays hidden in the off phase.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each run toggles the current-time text between visible and invisible, using blinkVisible as
	 * the phase.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});	
	
	/**
	 * Moves the seek bar to the service's position while it is playing or paused on the shown
	 * track, and reposts itself every 1000 ms only while playing, so pausing or stopping ends the
	 * loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean haveCurrentPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) ? true : false;
				boolean sameItem = false;
				if (haveCurrentPlaylist) {
					sameItem = audioService.currentTrackIndex == trackIndex;					
				}
				if (sameItem) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private ServiceConnection audioConnection =
		new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// If the binder's reference yields no service, the method returns with
				// serviceBound still false.
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				if (audioService == null) {
					return;
				}
				serviceBound = true;
				updateSeekBar();

				// Connected to service
				if (playlist != null) {
					// We have a playlist. Check if the service is playing a 
					// matching playlist, otherwise set it.
					Playlist servicePlaylist = audioService.getPlaylist();
					// An equal playlist in the service is adopted, so this screen reads the
					// service's current index and state. A different playlist is replaced only
					// when it is not preparing, playing or paused, and an empty or missing one is
					// always replaced.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
						} else {
							if ((servicePlaylist.state != PlaybackState.Preparing)
									&& (servicePlaylist.state != PlaybackState.Playing)
									&& (servicePlaylist.state != PlaybackState.Paused)) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
					
					// Blink the time if this track is paused
					if (audioService != null) {
						// Blinking starts only when the playlist's current index is the shown
						// episode, the service is paused and its current item matches.
						boolean sameFile = (playlist.getCurrentIndex() == trackIndex);
						if (sameFile) {
							if (audioService.state == PlaybackState.Paused) {
								AudioItem audioItem = playlist.getCurrentItem();
								if ((audioItem != null) && audioItem.matches(audioService.getCurrentItem())) {
									startBlinking();
								}
							}
						}
					}
				} else if (audioService != null && playlist == null) {
					// With no playlist of its own, the screen adopts the service's non-empty
					// type-2 playlist when the playlist's className equals this class's name or
					// contains its classNameFragment, and shows that playlist's current track.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						if (servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
							String activityName = getClass().getName();
							if (activityName.equals(servicePlaylist.className) || activityName.contains(servicePlaylist.classNameFragment)) {
								playlist = servicePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
			
			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				// We were disconnected from the service
				serviceBound = false;
				audioService = null;
			}
		};

	private ServiceConnection cacheConnection =
			new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName className, IBinder service) {
					cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
					cacheBound = true;
					if (cacheService != null) {
						// audio_cache.dat is selected and this screen's own cache file is merged
						// into it, the same pair of calls onStart makes when already bound.
						cacheService.selectFile("audio_cache.dat");
						cacheService.loadAndMerge("Podcast_1611070871_013703daba_cache.dat");

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								updateCacheState(audioItem.uri);

								// Don't change the seek bar position when playing, the playback service already handles this
								if (audioService != null) {
									boolean sameIntent = playlist.isSamePlaylist(audioService.getPlaylist())
											&& audioService.currentTrackIndex == trackIndex;
									if (!sameIntent) {
										restoreSeekProgress(audioItem.uri);						
									}
								} else {
									restoreSeekProgress(audioItem.uri);						
								}
							}
							updateDownloadMenuItems();
						}
					}
				}
				
				@Override
				public final void onServiceDisconnected(ComponentName arg0) {
					// We were disconnected from the service
					cacheBound = false;
					// Only the reference and cacheBound are cleared; cacheBindRequested is left as
					// it is.
					cacheService = null;
				}
			};
}
