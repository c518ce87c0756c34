/*
 * Shows one episode of a playlist and lets the user play, pause, seek, download, cancel or delete
 * it. The screen binds to AudioService and AudioCacheService in onStart and unbinds in onStop, and
 * registers three local broadcast receivers over the same span. Both service fields stay null
 * until their ServiceConnection callbacks fire, which is why most methods check them first. The
 * shown episode is currentTrackIndex within playlist, and showTrack fills every view from it, then
 * refreshes cache status, seek position, menu items and play buttons. Play and stop requests reach
 * the audio service as intents, while download requests go straight to the bound cache service or,
 * when it is unbound, as intents. Broadcasts from the services then update the status text, seek
 * bar, download progress and menu items, filtered to the shown episode's URI or to the track being
 * played.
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

/**
 * An episode detail screen whose playback and cache state come from two bound services and their
 * broadcasts, not from its own fields.
 */
public class Podcast_1611070291_4c2e44c6d4_Episode extends MivorioActivity {
	/**
	 * Static, so every instance of this screen shares one checker when it decides whether the
	 * parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
	/**
	 * -1 means not yet resolved; onCreate resolves it once, and showTrack passes it to
	 * AudioLabelFormatter to build the analytics category.
	 */
	int analyticsId = -1;
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown. It is saved under
	 * "Track" across recreation and compared with the service's own index to decide whether this
	 * episode is the one being played.
	 */
	private int currentTrackIndex = -1;
	/**
	 * Read only in onCreateOptionsMenu, where it decides whether the share item is kept and pinned
	 * to the toolbar or removed.
	 */
	private boolean showShareAction = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * cacheBound is set by the connection callback. cacheBindPending is set just before
	 * bindService, so a second onStart before the callback does not bind twice. onStop clears
	 * both.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Static and shared by all instances. When false, the download, cancel and delete items stay
	 * hidden and the context menu offers no download choices.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Toggled on every run of the blink runnable to alternate the current-time label between
	 * visible and invisible while playback is paused.
	 */
	private boolean blinkVisible;
	private int toolbarColor;

	/**
	 * Starts as STREAM and is replaced in each onStart from PodcastPreferences. The play button
	 * and context item 15 use it, and item 14 forces STREAM.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private final Handler handler = new Handler();
	/**
	 * Same pairing as the cache flags: bound is set in audioConnection, pending is set before each
	 * bindService call, and both are cleared in onStop.
	 */
	private boolean audioServiceBound;
	private boolean audioBindPending;
	private AudioService audioService;
	/**
	 * Default used until applyAccentColor finds a tint from the toolbar theme or receives a title
	 * color from the toolbar swatch.
	 */
	private int accentColor = 0xdfffffff;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Both listeners are kept as fields so updatePlayButtons can switch the buttons container
	 * between them without allocating new listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * These menu items stay null until onCreateOptionsMenu runs, so every method that toggles them
	 * checks for null first.
	 */
	private MenuItem gotoTrackItem;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			// Plays the shown episode using the preferred mode. The analytics title call only
			// resolves a string, and its result is not used.
			Podcast_1611070291_4c2e44c6d4_Episode.this.play(Podcast_1611070291_4c2e44c6d4_Episode.this.playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611070291_4c2e44c6d4");
		}
	}

	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			// Pauses only when the service is on this playlist and track. Otherwise the click has
			// no effect.
			Podcast_1611070291_4c2e44c6d4_Episode.this.pause();
		}
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker, passing this activity and a fixed key.
		return Podcast_1611070291_4c2e44c6d4_Episode.parentHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast_1611070291_4c2e44c6d4_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screen class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The base class runs first so the layout and toolbar exist before any findViewById call
		// below.
		super.onCreate(savedInstanceState);

		// One LocalBroadcastManager instance is kept, so onStop unregisters the receivers from the
		// same manager that registered them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Podcast_1611070291_4c2e44c6d4_activity_title);

		// Swaps the stub for the episode control layout. With NO_ID as the inflated id, the
		// inflated root keeps the id given in its own layout instead of taking the stub's id.
		final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(android.view.View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play, pause and buttons views are registered for a context menu, so a long press on
		// any of them opens the menu built in onCreateContextMenu.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playClickListener);
			this.registerForContextMenu(this.playButton);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			this.registerForContextMenu(this.pauseButton);
		}

		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			this.registerForContextMenu(this.buttonsView);
		}

		// Resolved only while the field is still -1, so a value already set is not resolved again.
		if (this.analyticsId == -1) {
			this.analyticsId = AudioLabelFormatter.resolveId(this,
					"com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4");
		}

		// Restores the shown index saved by onSaveInstanceState. If the playlist is not loaded
		// yet, onStart shows that index later.
		if (savedInstanceState != null) {
			this.currentTrackIndex = savedInstanceState.getInt("Track");

			if (this.playlist != null && this.currentTrackIndex != -1) {
				this.showTrack(this.currentTrackIndex);
			}
		}

		// Reaches this block only when a playlist is already set and no track index was restored.
		// It then takes the index from the launching intent's TRACK_INDEX extra.
		if (this.playlist != null && this.currentTrackIndex == -1) {
			final Intent i = this.getIntent();
			if (i != null) {
				final int track = i.getIntExtra("TRACK_INDEX", -1);

				this.playlist = Podcast_1611070291_4c2e44c6d4_PlaylistManager.getCurrentPlaylist();
				this.showTrack(track);
			}
		}

		AdHelper.loadBanner(this, (LinearLayout) this
				.findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyAccentColor to take its color from the toolbar theme.
		this.applyAccentColor(-1);
	}

	/**
	 * Treats -1 as "derive from theme". Because -1 as an int is opaque white, an explicit opaque
	 * white cannot be passed, and it is also read as "derive". If the theme attribute resolves to
	 * 0, accentColor keeps its previous value. The result tints the play and pause icons with
	 * SRC_IN, so only their shape stays, and colors the time, status, track and date text.
	 */
	private void applyAccentColor(final int newAccentColor) {
		// If the provided color is invalid, then determine an appropriate
		// accent color based on the toolbar theme
		if (newAccentColor == -1) {
			final int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				final int toolbarBodyTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme));
				this.accentColor = toolbarBodyTextColor;
			}
		} else {
			this.accentColor = newAccentColor;
		}

		final ImageView playButton = (ImageView) this.findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton
					.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView currentTimeView = (TextView) this
				.findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.accentColor);
		}

		final TextView statusView = (TextView) this
				.findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(this.accentColor);
		}

		final TextView totalTimeView = (TextView) this
				.findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.accentColor);
		}

		final TextView trackView = (TextView) this.findViewById(R.id.track_text);
		if (trackView != null) {
			trackView.setTextColor(this.accentColor);
		}

		final TextView dateView = (TextView) this.findViewById(R.id.date_text);
		if (dateView != null) {
			dateView.setTextColor(this.accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int primaryColor,
			final int titleColor) {
		// -1 means no primary color was extracted, so the control and header backgrounds keep
		// their current color. The title color is still passed on, and if it is also -1 the accent
		// falls back to the theme tint.
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;

			final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}

			final LinearLayout episodeHeader = (LinearLayout) this.findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyAccentColor(titleColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist comes from the shared PlaylistManager, so it can be set here even when
		// onCreate had none.
		if (this.playlist == null) {
			this.playlist = Podcast_1611070291_4c2e44c6d4_PlaylistManager.getCurrentPlaylist();
		}

		if (this.playlist != null) {
			// A restored or earlier index wins over the intent extra. The extra is used only when
			// no track is shown, and only if it is not -1.
			if (this.currentTrackIndex != -1) {
				this.showTrack(this.currentTrackIndex);
			} else {
				final Intent i = this.getIntent();
				if (i != null) {
					final int track = i.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						this.showTrack(track);
					}
				}
			}
		}

		// Read on every start, so a change made on the preferences screen applies when the user
		// comes back.
		this.playMode = PodcastPreferences.getPlayMode(this);

		// Binds only when neither bound nor pending, so the audioConnection callback runs at most
		// once per start. The player type extra 2 matches the type that the state broadcast
		// handler accepts.
		if (!this.audioServiceBound && !this.audioBindPending) {
			this.audioBindPending = true;

			final Intent serviceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.START",
					null, Podcast_1611070291_4c2e44c6d4_Episode.this.getApplicationContext(),
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE",
					2);

			this.bindService(serviceIntent, this.audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		// BIND_IMPORTANT raises its priority while bound.
		if (!this.cacheBound && !this.cacheBindPending) {
			this.cacheBindPending = true;

			final Intent cacheServiceIntent = new Intent(
					"com.mivorio.dev847738.app989449.AudioCache.action.START", null,
					Podcast_1611070291_4c2e44c6d4_Episode.this.getApplicationContext(),
					AudioCacheService.class);
			this.startService(cacheServiceIntent);
			// Bind to the service
			this.bindService(cacheServiceIntent, this.cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// If the service is already bound, no connection callback will fire, so the two cache
			// files are selected and merged here, in the same order as in cacheConnection.
			if (this.cacheBound && this.cacheService != null) {
				this.cacheService.selectFile("audio_cache.dat");
				this.cacheService.loadAndMerge("Podcast_1611070291_4c2e44c6d4_cache.dat");
			}
		}

		// Receivers are created and registered only when null. onStop unregisters them and sets
		// them back to null, so each start registers exactly one of each.
		if (this.audioReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.downloaderReceiver == null) {
			final IntentFilter downloaderFilter = new IntentFilter(
					"com.mivorio.dev847738.app989449.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS");
			downloaderFilter
					.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.broadcastManager
						.registerReceiver(this.downloaderReceiver, downloaderFilter);
			}
		}

		if (this.cacheReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter(
					"com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING");
			cacheFilter
					.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.cacheReceiver = new AudioCacheServiceReceiver();
			if (this.cacheReceiver != null) {
				this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
			}
		}

		// If the audio service is not bound yet this only finds the seek bar view, and
		// audioConnection calls setupSeekBar again once the service is bound.
		this.setupSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * setIntent makes later getIntent calls, such as the one in onStart, see the new extras. The
	 * playlist is replaced only when the manager has one, and a TRACK_INDEX of -1 leaves the shown
	 * track unchanged.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			this.setIntent(intent);

			final Playlist newPlaylist = Podcast_1611070291_4c2e44c6d4_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				this.playlist = newPlaylist;
			}

			final int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				this.showTrack(track);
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

		// Saving happens before the unbinding below, while cacheService still refers to the bound
		// instance, or is null if the service never connected.
		AudioCacheService.requestSave(this, this.cacheService);

		// unbindService throws IllegalArgumentException for a connection that was never bound, so
		// it is called only when bound or a bind is pending. The pending flags are reset so the
		// next onStart binds again.
		if (this.audioServiceBound || this.audioBindPending) {
			this.unbindService(this.audioConnection);
			this.audioServiceBound = false;
			this.audioBindPending = false;
			this.audioService = null;
		}

		if (this.cacheBound || this.cacheBindPending) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBindPending = false;
			this.cacheService = null;
		}

		// Receivers are removed after the services are unbound, so no broadcast handler runs
		// against the service fields just set to null.
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.cacheReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		// The cached views are cleared so the next start looks them up again, and setupSeekBar
		// attaches its listener to whatever seek bar the layout now holds.
		this.statusText = null;
		this.seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// finish is called before the base handling, so the screen closes even if the base class
		// navigates elsewhere.
		this.finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) this
				.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores -1 when no track is shown. onCreate then reads it back and shows nothing until
		// onStart finds a track.
		outState.putInt("Track", this.currentTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept so updateGotoTrackItem and updateDownloadItems can toggle them later,
		// outside of a menu preparation pass.
		this.gotoTrackItem = menu.findItem(R.id.goto_current_track);

		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		// When sharing is on, the share item is pinned to the toolbar with its icon. Otherwise it
		// is removed from the menu entirely.
		if (this.showShareAction) {
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Go-to-track is shown only when the service holds this playlist, the playlist has a
		// current index, and that index differs from the shown one. For example, if the service
		// plays index 3 while index 5 is shown, the item is shown, and it jumps back to 3.
		if (this.gotoTrackItem != null) {
			if (this.playlist != null && this.audioService != null) {
				final boolean isVisible = this.isPlaylistActive();
				final int currentIndex = Podcast_1611070291_4c2e44c6d4_Episode.this.playlist
						.getCurrentIndex();
				this.gotoTrackItem.setVisible(isVisible && currentIndex != -1
						&& currentIndex != Podcast_1611070291_4c2e44c6d4_Episode.this.currentTrackIndex);
			} else {
				this.gotoTrackItem.setVisible(false);
			}
		}

		// For a remote, uncached episode with cache status NONE, download is shown and cancel is
		// hidden. With status QUEUED or DOWNLOADING, download is hidden and cancel is shown.
		// Delete appears only for a remote episode that is cached. With downloads disabled, or a
		// service or playlist missing, all three are hidden.
		if (Podcast_1611070291_4c2e44c6d4_Episode.downloadsEnabled
				&& this.cacheService != null && this.playlist != null) {
			final String playingFile = this.getCurrentUri();
			final AudioItem currentItem = Podcast_1611070291_4c2e44c6d4_Episode.this.playlist
					.getItem(Podcast_1611070291_4c2e44c6d4_Episode.this.currentTrackIndex);
			final boolean downloadableItem = currentItem != null
					&& currentItem.isRemote()
					&& !this.cacheService.isCached(playingFile);

			if (this.downloadItem != null) {
				this.downloadItem.setVisible(downloadableItem
						&& this.canDownload(playingFile));
			}

			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(downloadableItem
						&& this.isQueuedOrDownloading(playingFile));
			}

			if (this.deleteItem != null) {
				this.deleteItem.setVisible(currentItem != null
						&& currentItem.isRemote()
						&& this.cacheService.isCached(this.getCurrentUri()));
			}
		} else {
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}

			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}

			if (this.deleteItem != null) {
				this.deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Jumps the view to the track the playlist marks as current, or shows a toast when there
		// is none or no playlist is loaded.
		case R.id.goto_current_track:
			if (this.playlist != null) {
				final int currentIndex = Podcast_1611070291_4c2e44c6d4_Episode.this.playlist
						.getCurrentIndex();
				if (currentIndex != -1) {
					Podcast_1611070291_4c2e44c6d4_Episode.this.showTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return true;

		case R.id.share:
			// Builds "title (artist, album, date) uri" from whichever parts are present. For
			// example, title "T", artist "X", no album and no date gives "T (X) " followed by the
			// uri. A date is added only if DateParser can read it. With no playlist the screen
			// title is used, and with a playlist but no item at the shown index the message stays
			// empty.
			String message = "";
			final String title = this.getTitle().toString();

			if (this.playlist != null) {
				final AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
				if (currentItem != null) {
					message = currentItem.title;

					final String artist = currentItem.artist;
					final String album = currentItem.album;
					final String date = currentItem.date;

					final boolean hasArtistString = artist != null && artist.length() > 0;
					final boolean hasAlbumString = album != null && album.length() > 0;
					final boolean hasDateString = date != null && date.length() > 0;

					if (hasArtistString || hasAlbumString || hasDateString) {
						message += " (";

						if (hasArtistString) {
							message += artist;
							if (hasAlbumString) {
								message += ", " + album;
							}
							if (hasDateString) {
								final Date d = DateParser.parse(date);
								if (d != null) {
									message += ", "
											+ DateUtils
													.formatDateTime(
															this,
															d.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbumString) {
							message += album;
							if (hasDateString) {
								final Date d = DateParser.parse(date);
								if (d != null) {
									message += ", "
											+ DateUtils
													.formatDateTime(
															this,
															d.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDateString) {
							final Date d = DateParser.parse(date);
							if (d != null) {
								message += DateUtils
										.formatDateTime(
												this,
												d.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						message += ")";
					}

					message += " " + currentItem.uri;
				}
			} else {
				message = title;
			}
			final Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			// The message is wrapped in the listening_to string and sent as plain text to whatever
			// app the user picks to share with.
			share.putExtra(Intent.EXTRA_TEXT,
					this.getString(R.string.listening_to, message));
			this.startActivity(share);
			return true;

		case R.id.download:
			// The bound service is called directly. Otherwise the same request goes out as a
			// DOWNLOAD intent with AUTOPLAY false, which also starts the service if it is not
			// running.
			if (this.cacheService != null) {
				this.cacheService.downloadFile(this.getCurrentUri(), false);
			} else {
				// Without a bound service, ask the service to download via an intent
				final Intent downloadIntent = new Intent(
						"com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD",
						null,
						Podcast_1611070291_4c2e44c6d4_Episode.this.getApplicationContext(),
						AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI",
						this.getCurrentUri());
				downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
				this.startService(downloadIntent);
			}
			return true;

		case R.id.cancel_download:
			// Cancelling needs the bound service. There is no intent fallback, so while unbound
			// the item does nothing.
			if (this.cacheService != null) {
				this.cacheService.cancelDownload(this.getCurrentUri());
			}
			return true;

		case R.id.delete:
			if (this.cacheService != null) {
				this.cacheService.deleteCachedFile(this.getCurrentUri());
			} else {
				// Without a bound service, ask the service to delete via an intent
				final Intent deleteIntent = new Intent(
						"com.mivorio.dev847738.app989449.AudioCache.action.DELETE",
						null,
						Podcast_1611070291_4c2e44c6d4_Episode.this.getApplicationContext(),
						AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI",
						this.getCurrentUri());
				this.startService(deleteIntent);
			}
			return true;

		case R.id.rewind:
			// Seeks the service to 0 and clears the stored progress of the playlist's current
			// item, which is the track being played. The seek bar is reset only when the shown
			// track is that same track.
			if (this.isPlaylistActive()) {
				this.audioService.seekTo(0);

				if (this.cacheService != null && this.playlist != null) {
					final AudioItem currentItem = Podcast_1611070291_4c2e44c6d4_Episode.this.playlist
							.getCurrentItem();
					if (currentItem != null) {
						this.cacheService.setItemProgress(currentItem.uri, 0);
					}
				}
				if (this.getSeekBar() != null) {
					if (this.isThisTrackActive()) {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}
			}
			return true;

		case R.id.stop:
			// Stops through an intent rather than the bound reference, and only when the service
			// holds this playlist.
			if (this.isPlaylistActive()) {
				final Intent stopIntent = new Intent(
						"com.mivorio.dev847738.app989449.audio.action.STOP",
						null,
						Podcast_1611070291_4c2e44c6d4_Episode.this.getApplicationContext(),
						AudioService.class);
				this.startService(stopIntent);
			}
			return true;

		case R.id.preferences:
			final Intent intent = new Intent(this, PodcastPreferences.class);
			this.startActivity(intent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Adds an item only if its id is not already in the menu, so one id never appears twice. Every
	 * item uses group 0 and order 0.
	 */
	private static void addMenuItem(final ContextMenu menu, final int id, final int title) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, title);
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The menu gets a header and items only when both the cache service and a playlist are
		// present. Otherwise it is left with just what the base class added.
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (this.cacheService != null && this.playlist != null) {
			final AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
			// This branch handles remote episodes that are not cached yet. Cached or local
			// episodes fall through to the branches below, which offer plain play, pause and stop.
			if (currentItem != null && currentItem.isRemote()
					&& !this.cacheService.isCached(this.getCurrentUri())) {
				// If the item is downloadable and not downloaded, then show the
				// download options
				if (Podcast_1611070291_4c2e44c6d4_Episode.downloadsEnabled
						&& this.canDownload(this.getCurrentUri())) {
					Podcast_1611070291_4c2e44c6d4_Episode.addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					Podcast_1611070291_4c2e44c6d4_Episode.addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}
				if (this.isQueuedOrDownloading(this.getCurrentUri())) {
					Podcast_1611070291_4c2e44c6d4_Episode.addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}

				// Streaming is offered only when the cache status is none of streaming,
				// downloading, downloaded, playing or paused. For example, NONE or QUEUED allows
				// it, while DOWNLOADED hides it because the cached copy can be played instead.
				final String playingFile = this.getCurrentUri();
				boolean capable = false;
				if (this.cacheService != null) {
					final CacheStatus status = this.cacheService
							.getItemStatus(playingFile);
					capable = status != CacheStatus.STREAMING
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING
							&& status != CacheStatus.PAUSED;
				}
				if (capable) {
					Podcast_1611070291_4c2e44c6d4_Episode.addMenuItem(menu, 14,
							R.string.audio_context_menu_stream);
				}
				if (this.isThisTrackActive() && this.audioService.isPlaying()) {
					Podcast_1611070291_4c2e44c6d4_Episode.addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
				if (this.isThisTrackActive()
						&& (this.audioService.isPlaying() || this.audioService.isPaused())) {
					Podcast_1611070291_4c2e44c6d4_Episode.addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			} else if (this.audioService != null) {
				if (!this.isThisTrackActive() || !this.audioService.isPlaying()) {
					Podcast_1611070291_4c2e44c6d4_Episode.addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
				if (this.isThisTrackActive() && this.audioService.isPlaying()) {
					Podcast_1611070291_4c2e44c6d4_Episode.addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
				if (this.isThisTrackActive()
						&& (this.audioService.isPlaying() || this.audioService
								.isPaused())) {
					Podcast_1611070291_4c2e44c6d4_Episode.addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			} else {
				// With the audio service unbound, isThisTrackActive is false, so the condition
				// short-circuits and play is always offered.
				if (!this.isThisTrackActive() || !this.audioService.isPlaying()) {
					Podcast_1611070291_4c2e44c6d4_Episode.addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
			}

			// Rewind is offered only when the seek bar has moved past 0.
			if (this.seekBar != null && this.seekBar.getProgress() > 0) {
				Podcast_1611070291_4c2e44c6d4_Episode.addMenuItem(menu, 18,
						R.string.audio_context_menu_rewind);
			}
			if (this.cacheService.isCached(this.getCurrentUri())) {
				Podcast_1611070291_4c2e44c6d4_Episode.addMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// Item 11: downloads and then plays through a PendingIntent built for this playlist and
		// track. Each call takes a fresh request code from RequestCodeSource. If the service is
		// unbound, the download is sent as an intent carrying AUTOPLAY true and that
		// PendingIntent.
		case 11: {
			// Download the episode and play it once the download completes
			if (this.playlist != null) {
				final AudioItem selectedItem = Podcast_1611070291_4c2e44c6d4_Episode.this.playlist
						.getItem(Podcast_1611070291_4c2e44c6d4_Episode.this.currentTrackIndex);
				if (selectedItem != null) {
					final int requestCode = RequestCodeSource.next();
					final PendingIntent autoplayIntent = Podcast_1611070291_4c2e44c6d4
							.buildPlayPendingIntent(this, Podcast_1611070291_4c2e44c6d4_Episode.this.playlist,
									Podcast_1611070291_4c2e44c6d4_Episode.this.currentTrackIndex, selectedItem.title,
									requestCode);

					if (this.cacheService != null) {
						this.cacheService
								.startDownload(this.getCurrentUri(),
										false, true, autoplayIntent);
					} else {
						// Without a bound service, ask the service to download
						// via an intent
						final Intent downloadIntent = new Intent(
								"com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD",
								null,
								Podcast_1611070291_4c2e44c6d4_Episode.this.getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.mivorio.dev847738.app989449.extra.FROM_URI", this.getCurrentUri());
						downloadIntent.putExtra(
								"com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
						downloadIntent.putExtra(
								"com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT",
								autoplayIntent);
						this.startService(downloadIntent);
					}

					this.getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611070291_4c2e44c6d4");
				}
			}
		}
			break;

		case 12:
			if (this.cacheService != null) {
				this.cacheService.downloadFile(this.getCurrentUri(), false);
			} else {
				// Without a bound service, ask the service to download via an intent
				final Intent rightDownloadIntent = new Intent(
						"com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD",
						null,
						Podcast_1611070291_4c2e44c6d4_Episode.this.getApplicationContext(),
						AudioCacheService.class);
				rightDownloadIntent.putExtra(
						"com.mivorio.dev847738.app989449.extra.FROM_URI", this.getCurrentUri());
				rightDownloadIntent.putExtra(
						"com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
				this.startService(rightDownloadIntent);
			}
			break;

		case 13:
			if (this.cacheService != null) {
				this.cacheService.cancelDownload(this.getCurrentUri());
			}
			break;

		case 14:
			// Item 14 streams even when the preferred mode is something else. Item 15 below uses
			// the preferred mode.
			this.play(PlayerType.STREAM);
			this.getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611070291_4c2e44c6d4");
			break;

		case 15:
			this.play(this.playMode);
			this.getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611070291_4c2e44c6d4");
			break;

		case 16:
			// Item 16 pauses only when the service is on the shown track.
			if (this.isThisTrackActive()) {
				this.pause();
			}
			break;

		case 17:
			if (this.isPlaylistActive()) {
				final Intent stopIntent = new Intent(
						"com.mivorio.dev847738.app989449.audio.action.STOP",
						null,
						Podcast_1611070291_4c2e44c6d4_Episode.this.getApplicationContext(),
						AudioService.class);
				this.startService(stopIntent);
			}
			break;

		case 18:
			// Item 18 repeats the rewind steps of the options menu.
			if (this.isPlaylistActive()) {
				this.audioService.seekTo(0);
				if (this.cacheService != null && this.playlist != null) {
					final AudioItem currentItem = Podcast_1611070291_4c2e44c6d4_Episode.this.playlist
							.getCurrentItem();
					if (currentItem != null) {
						this.cacheService.setItemProgress(currentItem.uri, 0);
					}
				}
				if (this.getSeekBar() != null) {
					if (this.isThisTrackActive()) {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}
			}
			break;

		case 19: {
			if (this.cacheService != null) {
				this.cacheService.deleteCachedFile(this.getCurrentUri());
			} else {
				// Without a bound service, ask the service to delete via an intent
				final Intent deleteIntent = new Intent(
						"com.mivorio.dev847738.app989449.AudioCache.action.DELETE",
						null,
						Podcast_1611070291_4c2e44c6d4_Episode.this.getApplicationContext(),
						AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI",
						this.getCurrentUri());
				this.startService(deleteIntent);
			}
		}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every handled id returns true. Unknown ids were already passed to the base class in the
		// default case.
		return true;
	}

	/**
	 * Looks up the view only while the field is null. onStop clears the field, so the next call
	 * finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}

	/**
	 * True when the service holds this same playlist, whatever track it is on. isThisTrackActive
	 * adds the track check.
	 */
	private boolean isPlaylistActive() {
		final boolean isActive = this.audioService != null
				&& Podcast_1611070291_4c2e44c6d4_Episode.this.playlist != null
				&& Podcast_1611070291_4c2e44c6d4_Episode.this.playlist.isSamePlaylist(this.audioService
						.getPlaylist());
		return isActive;
	}

	/**
	 * Compares the shown index with the playlist's own current index, not the service's index.
	 */
	private boolean isShowingCurrentTrack() {
		return this.playlist != null
				&& this.playlist.getCurrentIndex() == this.currentTrackIndex;
	}

	/**
	 * Needs the audio service, this playlist, and the service's currentTrackIndex equal to the
	 * shown index. It is false whenever the service is unbound.
	 */
	private boolean isThisTrackActive() {
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
				&& this.audioService.currentTrackIndex == this.currentTrackIndex;
	}

	/**
	 * False while the cache service is unbound. Otherwise it is false only for QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, so statuses such as NONE, CANCELLED or ERROR allow a
	 * new download.
	 */
	private boolean canDownload(final String file) {
		if (this.cacheService != null) {
			final CacheStatus status = this.cacheService.getItemStatus(file);
			return status != CacheStatus.QUEUED
					&& status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING;
		}
		return false;
	}

	private boolean isDownloading(final String file) {
		if (this.cacheService != null) {
			final CacheStatus status = this.cacheService.getItemStatus(file);
			return status == CacheStatus.DOWNLOADING;
		}
		return false;
	}

	/**
	 * Used for the cancel item. QUEUED counts as well as DOWNLOADING, so a download waiting in the
	 * queue can be cancelled too.
	 */
	private boolean isQueuedOrDownloading(final String file) {
		if (this.cacheService != null) {
			final CacheStatus status = this.cacheService.getItemStatus(file);
			return status == CacheStatus.QUEUED
					|| status == CacheStatus.DOWNLOADING;
		}
		return false;
	}

	private void pause() {
		if (this.audioService != null) {
			// The same test as isThisTrackActive, made inline because audioService is already
			// known to be non-null here.
			final boolean playing = this.playlist != null
					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
					&& this.audioService.currentTrackIndex == this.currentTrackIndex;
			if (playing) {
				// The cache status is set to PAUSED before the PAUSE intent is sent, so the stored
				// status is already updated when the service's state broadcast comes back.
				if (this.cacheService != null) {
					this.cacheService.setItemStatus(this.getCurrentUri(),
							CacheStatus.PAUSED);
				}
				final Intent stopIntent = new Intent(
						"com.mivorio.dev847738.app989449.audio.action.PAUSE",
						null,
						Podcast_1611070291_4c2e44c6d4_Episode.this.getApplicationContext(),
						AudioService.class);
				this.startService(stopIntent);
			}
		}
	}

	/**
	 * Returns the seek bar progress, which this screen treats as milliseconds, or 0 when no seek
	 * bar exists.
	 */
	private int getSeekPosition() {
		if (this.getSeekBar() != null) {
			return this.seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Does nothing unless the shown index is valid. When bound, the service first receives this
	 * playlist, player type 2 and cache use, so the PLAY intent that follows refers to the right
	 * list.
	 */
	private void play(final PlayerType playerType) {
		if (this.playlist != null
				&& this.playlist.isValidIndex(this.currentTrackIndex)) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				this.audioService.setUseCache(true);
			}

			final AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
			if (currentItem != null) {
				// Local files and assets play directly from the seek bar position. That position
				// is also stored as the episode's progress, so it can be restored later.
				if (currentItem.isLocalFile() || currentItem.isAsset()) {
					final Intent playIntent = new Intent(
							"com.mivorio.dev847738.app989449.audio.action.PLAY",
							null,
							Podcast_1611070291_4c2e44c6d4_Episode.this.getApplicationContext(),
							AudioService.class);
					playIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX",
							this.currentTrackIndex);
					playIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE",
							2);
					final int seekTo = this.getSeekPosition();
					playIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekTo);
					if (this.cacheService != null) {
						this.cacheService.setItemProgress(currentItem.uri,
								seekTo);
					}
					this.showStatus(CacheStatus.PLAYING);
					this.startAndBindAudioService(playIntent);
				} else if (!currentItem.type.isLiveStream() && currentItem.isRemote()) {
					// Music files that support downloading can be streamed,
					// downloaded or played from cache
					if (this.cacheService != null) {
						// A cached remote episode plays from cache. The status says PLAYING unless
						// the service is already on this URI and streaming it, in which case it
						// says STREAMING.
						if (this.cacheService.isCached(currentItem.uri)) {
							// If the file is already in cache, just play it
							final Intent playIntent2 = new Intent(
									"com.mivorio.dev847738.app989449.audio.action.PLAY",
									null,
									Podcast_1611070291_4c2e44c6d4_Episode.this
											.getApplicationContext(),
									AudioService.class);
							playIntent2.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX",
									this.currentTrackIndex);
							playIntent2.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE",
									2);
							final int seekTo2 = this.getSeekPosition();
							playIntent2.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO",
									seekTo2);
							this.cacheService.setItemProgress(
											currentItem.uri, seekTo2);
							if (this.audioService == null
									|| !this.isCurrentUri(this.audioService.getCurrentItem().uri)
									|| !this.audioService
											.isStreaming()) {
								this.showStatus(CacheStatus.PLAYING);
							} else {
								this.showStatus(CacheStatus.STREAMING);
							}
							this.startAndBindAudioService(playIntent2);
						} else if (playerType == PlayerType.STREAM) {
							// If the file is not in cache, but streaming is to
							// be attempted, attempt it
							final Intent playIntent2 = new Intent(
									"com.mivorio.dev847738.app989449.audio.action.PLAY",
									null,
									Podcast_1611070291_4c2e44c6d4_Episode.this
											.getApplicationContext(),
									AudioService.class);
							playIntent2.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX",
									this.currentTrackIndex);
							playIntent2.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE",
									2);
							final int seekTo2 = this.getSeekPosition();
							playIntent2.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO",
									seekTo2);
							this.cacheService.setItemProgress(
											currentItem.uri, seekTo2);
							if (this.audioService == null
									|| !this.isCurrentUri(this.audioService.getCurrentItem().uri)
									|| !this.audioService
											.isPlayingFromCache()) {
								this.showStatus(CacheStatus.STREAMING);
							} else {
								this.showStatus(CacheStatus.PLAYING);
							}
							this.startAndBindAudioService(playIntent2);
						} else if (this.canDownload(currentItem.uri)) {
							// If the file is not in cache, and streaming is not
							// to be attempted, and it is not already in
							// download queue, start download
							final String uri = currentItem.uri;
							if (uri != null && uri.length() > 0) {
								// Write to external storage is needed for
								// download
								if (ConnectivityHelper.isExternalStorageAvailable()) {
									this.cacheService.setItemProgress(
											currentItem.uri, this.getSeekPosition());
									// A false return means the service refused the download, and
									// the user gets a toast.
									final boolean started = this.cacheService
											.startDownload(uri, false, true,
											        Podcast_1611070291_4c2e44c6d4.buildPlayPendingIntent(this, playlist, this.currentTrackIndex, currentItem.title, RequestCodeSource.next()));
									if (!started) {
										Toast.makeText(
												this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(
											this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at the shown index. Callers that compare
	 * broadcast extras reject empty strings first, so "" never matches.
	 */
	private String getCurrentUri() {
		if (this.playlist != null) {
			final AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
			if (currentItem != null) {
				return currentItem.uri;
			}
		}
		return "";
	}

	private boolean isCurrentUri(final String file) {
		return file != null && file.length() > 0 && file.equals(this.getCurrentUri());
	}

	/**
	 * STOPPED and READY clear the status line, and every other status shows its label.
	 */
	private void showStatus(final CacheStatus status) {
		if (this.statusText == null) {
			this.statusText = (TextView) this.findViewById(R.id.status_text);
		}

		if (this.statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				this.statusText.setText("");
			} else {
				this.statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * NONE while the cache service is unbound, so callers cannot tell an unknown status from an
	 * unbound service.
	 */
	private CacheStatus getCacheStatus(final String file) {
		if (this.cacheService != null) {
			final CacheStatus cacheStatus = this.cacheService.getItemStatus(file);
			return cacheStatus;
		}
		return CacheStatus.NONE;
	}

	private void showStatusText(final String text) {
		if (this.statusText == null) {
			this.statusText = (TextView) this.findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			this.statusText.setText(text);
		}
	}

	private void hideDownloadProgress() {
		if (this.downloadProgress == null) {
			this.downloadProgress = (ProgressBar) this
					.findViewById(R.id.download_progress);
		}
		if (this.downloadProgress != null) {
			this.downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * An index with no item leaves everything unchanged, including currentTrackIndex. A parseable
	 * date is shown relative to now, for example as minutes or days ago, and an unparseable one is
	 * shown as the raw string.
	 */
	private void showTrack(final int trackIndex) {
		if (this.playlist != null) {
			final AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null) {
				this.currentTrackIndex = trackIndex;
				final String title = item.title;
				final String description = item.description;

				String formattedPubDate = "";
				if (item.date != null && item.date.length() > 0) {
					final Date pubDate = DateParser.parse(item.date);
					final Date now = new Date();
					if (pubDate != null) {
						formattedPubDate = DateUtils
								.getRelativeTimeSpanString(pubDate.getTime(),
										now.getTime(), DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_RELATIVE
												| DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						formattedPubDate = item.date;
					}
				}

				final TextView titleView = (TextView) this
						.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

				final TextView trackView = (TextView) this
						.findViewById(R.id.track_text);
				if (this.currentTrackIndex != -1 && this.playlist != null) {
					// Shows the position as one-based. For example, index 0 in a playlist of 12
					// gives the arguments 1 and 12 for the x_of_y string.
					final String headerText = getString(
							R.string.x_of_y, this.currentTrackIndex + 1,
							Podcast_1611070291_4c2e44c6d4_Episode.this.playlist.size());
					if (trackView != null) {
						trackView.setText(headerText);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}

				final TextView dateView = (TextView) this
						.findViewById(R.id.date_text);
				if (formattedPubDate != null && formattedPubDate.length() > 0) {
					if (dateView != null) {
						dateView.setText(formattedPubDate);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}

				final TextView descriptionView = (TextView) this
						.findViewById(R.id.description_text);
				if (descriptionView != null) {
					if (description != null) {
						descriptionView.setText(description);
					} else {
						descriptionView
								.setText(getString(R.string.no_description));
					}
				}

				final TextView artistView = (TextView) this.findViewById(R.id.artist_heading);
				final View artistLine = this.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) this.findViewById(R.id.artist_text);

				// A null artist counts as empty, which hides the heading, the separator line and
				// the text together.
				final String artist = item.artist != null ? item.artist : "";
				if (artist.length() > 0) {
					if (artistView != null) {
						artistView.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				this.showCacheStatus(item.uri);

				// The progress bar stays only while this episode is downloading. Any other status
				// hides it until a PROGRESS broadcast shows it again.
				if (this.getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
					this.hideDownloadProgress();
				}
				this.restoreSeekPosition(item.uri);

				// The item's duration is in seconds, while the seek bar works in milliseconds. For
				// example, 1800 gives a max of 1,800,000. A duration of 0 or less leaves the total
				// time and max unchanged.
				if (item.duration > 0) {
					this.setTotalTime(TimeFormatter.formatDuration(item.duration));

					if (this.getSeekBar() != null) {
						this.seekBar.setMax(item.duration * 1000);
					}
				}

				// Menu items and play state are refreshed last, after currentTrackIndex and the
				// cache status for the new episode are in place.
				this.updateGotoTrackItem();
				updateDownloadItems();
				this.updatePlaybackState();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AudioLabelFormatter.getLabel(this,
						this.analyticsId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * The menu is invalidated only when the visibility actually changes, which avoids rebuilding
	 * it after every showTrack.
	 */
	private void updateGotoTrackItem() {
		if (this.gotoTrackItem != null) {
			final boolean before = this.gotoTrackItem.isVisible();

			final boolean after = this.audioService != null
					&& this.currentTrackIndex != -1 && this.isPlaylistActive()
					&& !this.isShowingCurrentTrack();
			if (before != after) {
				this.gotoTrackItem.setVisible(after);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the same rules as onPrepareOptionsMenu, except that cancel here requires DOWNLOADING
	 * rather than QUEUED or DOWNLOADING. Any number of changes leads to a single menu
	 * invalidation.
	 */
	private void updateDownloadItems() {
		boolean changed = false;

		if (this.cacheService != null && this.playlist != null) {
			final String playingFile = this.getCurrentUri();
			final AudioItem item = Podcast_1611070291_4c2e44c6d4_Episode.this.playlist
					.getItem(Podcast_1611070291_4c2e44c6d4_Episode.this.currentTrackIndex);
			final boolean downloadableItem = item != null
					&& item.isRemote()
					&& !this.cacheService.isCached(playingFile);

			if (this.downloadItem != null) {
				final boolean before = this.downloadItem.isVisible();
				final boolean after = downloadableItem
						&& this.canDownload(playingFile);
				if (before != after) {
					this.downloadItem.setVisible(after);
					changed = true;
				}
			}

			if (this.cancelDownloadItem != null) {
				final boolean before = this.cancelDownloadItem.isVisible();
				final boolean after = downloadableItem
						&& this.isDownloading(playingFile);
				if (before != after) {
					this.cancelDownloadItem.setVisible(after);
					changed = true;
				}
			}

			if (this.deleteItem != null) {
				final boolean before = this.deleteItem.isVisible();
				final boolean after = item != null
						&& item.isRemote()
						&& this.cacheService.isCached(this.getCurrentUri());
				if (before != after) {
					this.deleteItem.setVisible(after);
					changed = true;
				}
			}
		} else {
			if (this.downloadItem != null && this.downloadItem.isVisible()) {
				this.downloadItem.setVisible(false);
				changed = true;
			}

			if (this.cancelDownloadItem != null
					&& this.cancelDownloadItem.isVisible()) {
				this.cancelDownloadItem.setVisible(false);
				changed = true;
			}

			if (this.deleteItem != null && this.deleteItem.isVisible()) {
				this.deleteItem.setVisible(false);
				changed = true;
			}
		}

		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Maps NONE, including the NONE returned while unbound, to the caller's default. For example,
	 * an unbound cache with the default PLAYING gives PLAYING.
	 */
	private CacheStatus getCacheStatusOrDefault(final String filename, final CacheStatus defaultStatus) {
		CacheStatus status;

		if (this.cacheService != null) {
			status = this.cacheService.getItemStatus(filename);
		} else {
			status = CacheStatus.NONE;
		}

		if (status != CacheStatus.NONE) {
			return status;
		} else {
			return defaultStatus;
		}
	}

	/**
	 * Reads the state directly from the bound service and updates the screen the same way a
	 * STATE_CHANGED broadcast would. The play buttons follow isPlaying even before the track check
	 * that setupSeekBar makes.
	 */
	private void updatePlaybackState() {
		if (this.audioService != null) {
			this.updatePlayButtons(this.audioService.isPlaying());

			final PlaybackState state = this.audioService.getState();
			if (state == PlaybackState.Playing) {
				this.setupSeekBar();
				this.stopBlinking();
				this.showStatus(this.getCacheStatusOrDefault(this.getCurrentUri(),
						CacheStatus.PLAYING));
			} else if (state == PlaybackState.Paused) {
				this.startBlinking();
				this.showStatus(CacheStatus.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				this.resetSeekBar();
				this.stopBlinking();
				this.showStatus(this.getCacheStatusOrDefault(this.getCurrentUri(),
						CacheStatus.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				// While preparing, "buffering" is shown only for a remote episode that is not in
				// the cache, because a cached episode needs no network.
				this.stopBlinking();

				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(this.currentTrackIndex);
					if (item != null
							&& item.isRemote()
							&& (this.cacheService == null || !this.cacheService
									.isCached(item.uri))) {
						this.showStatusText(this.getString(R.string.buffering));
					}
				}
			}
		}
	}

	private void showCacheStatus(final String file) {
		if (this.cacheService != null) {
			this.showStatus(this.cacheService.getItemStatus(file));
		}
	}

	/**
	 * Restores only a stored progress above 0. Zero or a missing entry leaves the seek bar as it
	 * is.
	 */
	private void restoreSeekPosition(final String file) {
		if (this.cacheService != null) {
			// Means of resuming
			final int seekPosition = this.cacheService.getItemProgress(file);
			if (seekPosition > 0) {
				if (this.getSeekBar() != null) {
					this.seekBar.setProgress(seekPosition);
					this.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				}
			}
		}
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	private void setupSeekBar() {
		// Looks the view up again on every call instead of using getSeekBar, so it always acts on
		// the view that is currently in the layout.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null && this.audioService != null) {
			final boolean isActive = this.playlist != null
					&& this.playlist
							.isSamePlaylist(Podcast_1611070291_4c2e44c6d4_Episode.this.audioService.getPlaylist())
					&& Podcast_1611070291_4c2e44c6d4_Episode.this.audioService.currentTrackIndex == Podcast_1611070291_4c2e44c6d4_Episode.this.currentTrackIndex;
			// For the active, prepared track, the seek bar range and position come from the
			// service in milliseconds. For example, a duration of 90000 and a position of 30000
			// put the bar a third of the way. While playing, progressUpdater is scheduled after
			// 1000 ms to keep it moving.
			if (this.audioService.isPrepared() && isActive) {
				this.seekBar.setMax(this.audioService.getDuration());
				final int seekPosition = this.audioService.getPosition();
				if (seekPosition > 0) {
					this.seekBar.setProgress(seekPosition);
					this.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				} else {
					this.seekBar.setProgress(0);
					this.setCurrentTime("0:00");
				}

				final int duration = this.audioService.getDuration();
				if (duration > 0) {
					this.setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					this.setTotalTime("0:00");
				}

				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				// When this track is not active, the seek bar shows the stored progress from the
				// cache, so it shows where playback would resume.
				AudioItem item = null;
				if (this.playlist != null) {
					item = this.playlist.getItem(this.currentTrackIndex);
				}

				if (this.cacheService != null && item != null) {
					// Means of resuming
					final int seekPosition = this.cacheService
							.getItemProgress(item.uri);
					if (seekPosition > 0) {
						this.seekBar.setProgress(seekPosition);
						this.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				} else {
					this.seekBar.setProgress(0);
				}
			}
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					// Only user drags act. The service seeks only when it is on this track, but
					// the label and the stored progress always update, so a drag on an idle
					// episode sets where the next play starts.
					if (fromUser && Podcast_1611070291_4c2e44c6d4_Episode.this.audioService != null) {
						final boolean isActive = Podcast_1611070291_4c2e44c6d4_Episode.this.playlist != null
								&& Podcast_1611070291_4c2e44c6d4_Episode.this.playlist
										.isSamePlaylist(Podcast_1611070291_4c2e44c6d4_Episode.this.audioService
												.getPlaylist())
								&& Podcast_1611070291_4c2e44c6d4_Episode.this.audioService.currentTrackIndex == Podcast_1611070291_4c2e44c6d4_Episode.this.currentTrackIndex;
						if (isActive) {
							Podcast_1611070291_4c2e44c6d4_Episode.this.audioService.seekTo(progress);
						}
						Podcast_1611070291_4c2e44c6d4_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
						if (Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService != null) {
							Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService.setItemProgress(
											Podcast_1611070291_4c2e44c6d4_Episode.this.getCurrentUri(),
											progress);
						}
					}
				}

				@Override public void onStartTrackingTouch(final SeekBar seekbar) {}
				@Override public void onStopTrackingTouch(final SeekBar seekbar) {}
			});
			// The pause button shows only when the service is playing this very track.
			this.updatePlayButtons(this.audioService.isPlaying() && isActive);
		}
	}

	private void updatePlayButtons(final boolean playing) {
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}

		// The buttons container's click listener is swapped together with icon visibility, so
		// tapping anywhere on it toggles between play and pause.
		if (this.buttonsView != null) {
			this.buttonsView
					.setOnClickListener(playing ? this.pauseClickListener
							: this.playClickListener);
		}

		if (this.playButton != null) {
			this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(playing ? View.VISIBLE
					: View.GONE);
		}
	}

	private void setTotalTime(final String text) {
		if (this.totalTimeText == null) {
			this.totalTimeText = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeText != null) {
			this.totalTimeText.setText(text);
		}
	}

	private void setCurrentTime(final String text) {
		if (this.currentTimeText == null) {
			this.currentTimeText = (TextView) this
					.findViewById(R.id.time_current);
		}
		if (this.currentTimeText != null) {
			this.currentTimeText.setText(text);
		}
	}

	private void startAndBindAudioService(final Intent intent) {
		// The service is started before binding, so it keeps playing after onStop unbinds. If it
		// is already bound, no connection callback will come, so the seek bar is refreshed right
		// away.
		this.startService(intent);
		if (!this.audioServiceBound) {
			this.audioBindPending = true;

			this.bindService(intent, this.audioConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			this.setupSeekBar();
		}
	}

	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder binder) {
			// If the binder's reference gives null, the bound flag stays false and nothing else
			// happens.
			Podcast_1611070291_4c2e44c6d4_Episode.this.audioService = (AudioService) ((ServiceBinder) binder)
					.serviceReference.get();
			if (Podcast_1611070291_4c2e44c6d4_Episode.this.audioService != null) {
				Podcast_1611070291_4c2e44c6d4_Episode.this.audioServiceBound = true;
				Podcast_1611070291_4c2e44c6d4_Episode.this.setupSeekBar();

				Playlist serviceList;
				if (Podcast_1611070291_4c2e44c6d4_Episode.this.playlist != null) {
					serviceList = Podcast_1611070291_4c2e44c6d4_Episode.this.audioService
							.getPlaylist();
					// If the service holds the same playlist, the screen adopts the service's
					// instance so both share its index and state. A different playlist replaces
					// the service's list only when that list is not preparing, playing or paused,
					// so other playback is not cut off. An empty service list is always replaced.
					if (serviceList != null && serviceList.size() != 0) {
						if (Podcast_1611070291_4c2e44c6d4_Episode.this.playlist
								.isSamePlaylist(serviceList)) {
							Podcast_1611070291_4c2e44c6d4_Episode.this.playlist = serviceList;
						} else {
							if (serviceList.state != PlaybackState.Preparing
									&& serviceList.state != PlaybackState.Playing
									&& serviceList.state != PlaybackState.Paused) {
								Podcast_1611070291_4c2e44c6d4_Episode.this.audioService
										.setPlaylist(Podcast_1611070291_4c2e44c6d4_Episode.this.playlist);
								Podcast_1611070291_4c2e44c6d4_Episode.this.audioService.playerType = 2;
							}
						}
					} else {
						Podcast_1611070291_4c2e44c6d4_Episode.this.audioService
								.setPlaylist(Podcast_1611070291_4c2e44c6d4_Episode.this.playlist);
						Podcast_1611070291_4c2e44c6d4_Episode.this.audioService.playerType = 2;
					}
					Podcast_1611070291_4c2e44c6d4_Episode.this.supportInvalidateOptionsMenu();

					// If the shown track is the playlist's current one and the service is paused
					// on that same item, the time label starts blinking.
					if (Podcast_1611070291_4c2e44c6d4_Episode.this.audioService != null) {
						if (Podcast_1611070291_4c2e44c6d4_Episode.this.playlist.getCurrentIndex() == Podcast_1611070291_4c2e44c6d4_Episode.this.currentTrackIndex) {
							if (Podcast_1611070291_4c2e44c6d4_Episode.this.audioService.state == PlaybackState.Paused) {
								final AudioItem serviceItem = Podcast_1611070291_4c2e44c6d4_Episode.this.playlist
										.getCurrentItem();
								if (serviceItem != null
										&& serviceItem
												.matches(Podcast_1611070291_4c2e44c6d4_Episode.this.audioService
														.getCurrentItem())) {
									Podcast_1611070291_4c2e44c6d4_Episode.this.startBlinking();
								}
							}
						}
					}
				} else {
					// With no playlist of its own, the screen takes the service's list only if its
					// player type is 2 and its class name equals this class or contains the list's
					// fragment. It then shows that list's current track.
					serviceList = Podcast_1611070291_4c2e44c6d4_Episode.this.audioService
							.getPlaylist();
					if (serviceList != null
							&& serviceList.size() > 0
							&& Podcast_1611070291_4c2e44c6d4_Episode.this.audioService.getPlayerType() == 2) {
						final String activityClass = Podcast_1611070291_4c2e44c6d4_Episode.this
								.getClass().getName();
						if (activityClass.equals(serviceList.className)
								|| activityClass
										.contains(serviceList.classNameFragment)) {
							Podcast_1611070291_4c2e44c6d4_Episode.this.playlist = serviceList;
							Podcast_1611070291_4c2e44c6d4_Episode.this.showTrack(Podcast_1611070291_4c2e44c6d4_Episode.this.playlist
									.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// The reference is dropped when the service process dies, and the next onStart binds
			// again.
			Podcast_1611070291_4c2e44c6d4_Episode.this.audioServiceBound = false;
			Podcast_1611070291_4c2e44c6d4_Episode.this.audioService = null;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder binder) {
			Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService = (AudioCacheService) ((ServiceBinder) binder)
					.serviceReference.get();
			// Marked as bound even if the reference gives null, so onStop still unbinds this
			// connection.
			Podcast_1611070291_4c2e44c6d4_Episode.this.cacheBound = true;

			if (Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService != null) {
				// The shared cache file is selected before this screen's own file is merged into
				// it. onStart repeats the same order when the service is already bound.
				Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService
						.selectFile("audio_cache.dat");
				Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService
						.loadAndMerge("Podcast_1611070291_4c2e44c6d4_cache.dat");

				if (Podcast_1611070291_4c2e44c6d4_Episode.this.playlist != null) {
					final AudioItem item = Podcast_1611070291_4c2e44c6d4_Episode.this.playlist
							.getItem(Podcast_1611070291_4c2e44c6d4_Episode.this.currentTrackIndex);
					if (item != null) {
						Podcast_1611070291_4c2e44c6d4_Episode.this
								.showCacheStatus(item.uri);

						// The stored position is restored only when this track is not the active
						// one. For the active track, the seek bar is driven by the service.
						boolean isActive = false;
						if (Podcast_1611070291_4c2e44c6d4_Episode.this.audioService != null) {
							isActive = Podcast_1611070291_4c2e44c6d4_Episode.this.playlist
									.isSamePlaylist(Podcast_1611070291_4c2e44c6d4_Episode.this.audioService
											.getPlaylist())
									&& Podcast_1611070291_4c2e44c6d4_Episode.this.audioService.currentTrackIndex == Podcast_1611070291_4c2e44c6d4_Episode.this.currentTrackIndex;
						}
						if (!isActive) {
							Podcast_1611070291_4c2e44c6d4_Episode.this
									.restoreSeekPosition(item.uri);
						}
					}

					Podcast_1611070291_4c2e44c6d4_Episode.this.updateDownloadItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			Podcast_1611070291_4c2e44c6d4_Episode.this.cacheBound = false;
			Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService = null;
		}
	};

	private void startBlinking() {
		// Blinker's timing is set when it is constructed, and this only starts it.
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	private void stopBlinking() {
		if (this.blinkTimer != null) {
			// Stops only when the label exists, and forces it visible so it does not stay hidden
			// halfway through a blink.
			if (this.currentTimeText != null) {
				this.blinkTimer.stop();
				this.currentTimeText.setVisibility(android.view.View.VISIBLE);
			}
		}
	}

	private final Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (Podcast_1611070291_4c2e44c6d4_Episode.this.currentTimeText != null) {
				if (Podcast_1611070291_4c2e44c6d4_Episode.this.blinkVisible) {
					Podcast_1611070291_4c2e44c6d4_Episode.this.currentTimeText
							.setVisibility(android.view.View.VISIBLE);
				} else {
					Podcast_1611070291_4c2e44c6d4_Episode.this.currentTimeText
							.setVisibility(android.view.View.INVISIBLE);
				}
				Podcast_1611070291_4c2e44c6d4_Episode.this.blinkVisible = !Podcast_1611070291_4c2e44c6d4_Episode.this.blinkVisible;
			}
		}
	});

	/**
	 * Runs every 1000 ms while the service is playing and stops itself once playback pauses or
	 * stops. Position updates apply only when the service is on this track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Podcast_1611070291_4c2e44c6d4_Episode.this.seekBar != null
					&& Podcast_1611070291_4c2e44c6d4_Episode.this.audioService != null) {
				if (Podcast_1611070291_4c2e44c6d4_Episode.this.audioService.isPlaying()
						|| Podcast_1611070291_4c2e44c6d4_Episode.this.audioService.isPaused()) {
					final boolean isActive = (Podcast_1611070291_4c2e44c6d4_Episode.this.playlist != null && Podcast_1611070291_4c2e44c6d4_Episode.this.playlist
							.isSamePlaylist(Podcast_1611070291_4c2e44c6d4_Episode.this.audioService.getPlaylist()))
							&& Podcast_1611070291_4c2e44c6d4_Episode.this.audioService.currentTrackIndex == Podcast_1611070291_4c2e44c6d4_Episode.this.currentTrackIndex;
					if (isActive) {
						final int seekPosition = Podcast_1611070291_4c2e44c6d4_Episode.this.audioService
								.getPosition();
						if (seekPosition > 0) {
							Podcast_1611070291_4c2e44c6d4_Episode.this.seekBar.setProgress(seekPosition);
							Podcast_1611070291_4c2e44c6d4_Episode.this.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
						} else {
							Podcast_1611070291_4c2e44c6d4_Episode.this.seekBar.setProgress(0);
							Podcast_1611070291_4c2e44c6d4_Episode.this.setCurrentTime("0:00");
						}
					}

					if (Podcast_1611070291_4c2e44c6d4_Episode.this.audioService.isPlaying()) {
						Podcast_1611070291_4c2e44c6d4_Episode.this.seekBar.postDelayed(Podcast_1611070291_4c2e44c6d4_Episode.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
				final String statusText = intent
						.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
				final int playerType = intent.getIntExtra(
						"com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent
						.getParcelableExtra("com.mivorio.dev847738.app989449.extra.CURRENT_ITEM");

				// Reacts only to player type 2 when the playlist's current index is the shown one
				// and the broadcast item matches that current item. Any other state change resets
				// the seek bar and buttons, since a different track is playing.
				if (playerType == 2
						&& Podcast_1611070291_4c2e44c6d4_Episode.this.playlist != null
						&& currentItem != null
						&& Podcast_1611070291_4c2e44c6d4_Episode.this.playlist.getCurrentIndex() == Podcast_1611070291_4c2e44c6d4_Episode.this.currentTrackIndex
						&& currentItem.matches(Podcast_1611070291_4c2e44c6d4_Episode.this.playlist
								.getCurrentItem())) {

					// Paused starts the blinking label, Playing and Stopped stop it, and Preparing
					// shows "buffering" for remote, uncached episodes.
					final PlaybackState state = PlaybackState.valueOf(statusText);
					Podcast_1611070291_4c2e44c6d4_Episode.this.updatePlayButtons(state == PlaybackState.Playing);

					if (state == PlaybackState.Playing) {
						Podcast_1611070291_4c2e44c6d4_Episode.this.setupSeekBar();
						Podcast_1611070291_4c2e44c6d4_Episode.this.stopBlinking();
						Podcast_1611070291_4c2e44c6d4_Episode.this.showStatus(Podcast_1611070291_4c2e44c6d4_Episode.this.getCacheStatusOrDefault(Podcast_1611070291_4c2e44c6d4_Episode.this
								.getCurrentUri(), CacheStatus.PLAYING));
					} else if (state == PlaybackState.Paused) {
						Podcast_1611070291_4c2e44c6d4_Episode.this.startBlinking();
						Podcast_1611070291_4c2e44c6d4_Episode.this.showStatus(CacheStatus.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						Podcast_1611070291_4c2e44c6d4_Episode.this.resetSeekBar();
						Podcast_1611070291_4c2e44c6d4_Episode.this.stopBlinking();
						Podcast_1611070291_4c2e44c6d4_Episode.this.showStatus(Podcast_1611070291_4c2e44c6d4_Episode.this.getCacheStatusOrDefault(Podcast_1611070291_4c2e44c6d4_Episode.this
								.getCurrentUri(), CacheStatus.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						Podcast_1611070291_4c2e44c6d4_Episode.this.stopBlinking();

						if (Podcast_1611070291_4c2e44c6d4_Episode.this.playlist != null) {
							final AudioItem item = Podcast_1611070291_4c2e44c6d4_Episode.this.playlist.getItem(Podcast_1611070291_4c2e44c6d4_Episode.this.currentTrackIndex);
							if (item != null
									&& item.isRemote()
									&& (Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService == null || !Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService.isCached(item.uri))) {
								Podcast_1611070291_4c2e44c6d4_Episode.this.showStatusText(getString(R.string.buffering));
							}
						}
					}

					// When playback starts, the go-to-track item is checked again, because the
					// playing index may now differ from the shown one.
					if (PlaybackState.valueOf(statusText) == PlaybackState.Playing) {
						Podcast_1611070291_4c2e44c6d4_Episode.this.updateGotoTrackItem();
					}
				} else {
					Podcast_1611070291_4c2e44c6d4_Episode.this.resetSeekBar();
					Podcast_1611070291_4c2e44c6d4_Episode.this.updatePlayButtons(false);
					Podcast_1611070291_4c2e44c6d4_Episode.this.stopBlinking();
				}
			} else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions for other files are ignored. For this episode, the seek bar and the
				// stored progress move together, so the position survives a restart.
				final String file = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
				if (Podcast_1611070291_4c2e44c6d4_Episode.this.isCurrentUri(file)) {
					final int seekPosition = intent.getIntExtra(
							"com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);

					if (Podcast_1611070291_4c2e44c6d4_Episode.this.getSeekBar() != null) {
						Podcast_1611070291_4c2e44c6d4_Episode.this.seekBar.setProgress(seekPosition);
						Podcast_1611070291_4c2e44c6d4_Episode.this.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService != null) {
						Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService.setItemProgress(
										file, seekPosition);
					}
				}
			} else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
			} else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {
				final int track = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", -1);
				// The page follows the service to a new track of this playlist; a repeat of the
				// shown index is ignored.
				if (track != Podcast_1611070291_4c2e44c6d4_Episode.this.currentTrackIndex
						&& Podcast_1611070291_4c2e44c6d4_Episode.this.isPlaylistActive()) {
					Podcast_1611070291_4c2e44c6d4_Episode.this.showTrack(track);
				}
			} else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
				// An error is shown only while bound, because the status text refers to this
				// screen's playback.
				if (Podcast_1611070291_4c2e44c6d4_Episode.this.audioService != null) {
					Podcast_1611070291_4c2e44c6d4_Episode.this.showStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// With a known total, the status shows bytes downloaded out of the total, and the
			// progress bar shows the converted values, hiding itself once progress reaches max.
			// With an unknown total of 0, only the byte count so far is shown.
			if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (file != null && file.length() > 0
						&& file.equals(Podcast_1611070291_4c2e44c6d4_Episode.this.getCurrentUri())) {
					final long progressBytes = intent.getLongExtra(
							"com.mivorio.dev847738.app989449.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent
							.getLongExtra("com.mivorio.dev847738.app989449.extra.TOTAL_BYTES", 0);

					if (totalBytes > 0) {
						Podcast_1611070291_4c2e44c6d4_Episode.this.showStatusText(TimeFormatter
								.formatProgress(context, progressBytes, totalBytes,
										context.getString(R.string.downloading_x_of_y_bytesize)));

						final int progress = TimeFormatter.toProgressUnits(progressBytes);
						final int max = TimeFormatter.toProgressUnits(totalBytes);

						if (Podcast_1611070291_4c2e44c6d4_Episode.this.downloadProgress == null) {
							Podcast_1611070291_4c2e44c6d4_Episode.this.downloadProgress = (ProgressBar) Podcast_1611070291_4c2e44c6d4_Episode.this
									.findViewById(R.id.download_progress);
						}
						if (Podcast_1611070291_4c2e44c6d4_Episode.this.downloadProgress != null) {
							Podcast_1611070291_4c2e44c6d4_Episode.this.downloadProgress.setMax(max);
							Podcast_1611070291_4c2e44c6d4_Episode.this.downloadProgress.setProgress(progress);
							Podcast_1611070291_4c2e44c6d4_Episode.this.downloadProgress.setVisibility(progress < max ? View.VISIBLE
									: View.GONE);
						}
					} else {
						Podcast_1611070291_4c2e44c6d4_Episode.this.showStatusText(TimeFormatter
								.formatBytes(context, progressBytes,
										context.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadItems();
				}
			} else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (file != null && file.length() > 0
						&& file.equals(Podcast_1611070291_4c2e44c6d4_Episode.this.getCurrentUri())) {
					Podcast_1611070291_4c2e44c6d4_Episode.this.showStatus(CacheStatus.CANCELLED);
					Podcast_1611070291_4c2e44c6d4_Episode.this.hideDownloadProgress();
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (file != null && file.length() > 0
						&& file.equals(Podcast_1611070291_4c2e44c6d4_Episode.this.getCurrentUri())) {
					// A non-empty error message is shown inside the error_message string.
					// Otherwise the ERROR status label is used.
					final String errorMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Podcast_1611070291_4c2e44c6d4_Episode.this.showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						Podcast_1611070291_4c2e44c6d4_Episode.this.showStatus(CacheStatus.ERROR);
					}
					Podcast_1611070291_4c2e44c6d4_Episode.this.hideDownloadProgress();
					updateDownloadItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Only the two cache files this screen selects trigger a menu refresh, and loads of
			// other cache files are ignored.
			if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast_1611070291_4c2e44c6d4_cache.dat")) {
						updateDownloadItems();
					}
				}
			} else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (file != null && file.length() > 0
						&& file.equals(Podcast_1611070291_4c2e44c6d4_Episode.this.getCurrentUri())) {
					updateDownloadItems();
				}
			} else
				// A file has been downloaded
				if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action)
						|| "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE"
								.equals(action)) {

					final String file = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
					if (file != null && file.length() > 0
							&& file.equals(Podcast_1611070291_4c2e44c6d4_Episode.this.getCurrentUri())) {
						Podcast_1611070291_4c2e44c6d4_Episode.this.hideDownloadProgress();
						updateDownloadItems();
						Podcast_1611070291_4c2e44c6d4_Episode.this.showStatus(CacheStatus.DOWNLOADED);

						if (file != null && Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService != null
								&& Podcast_1611070291_4c2e44c6d4_Episode.this.playlist != null) {
							// Progress stays -1 when the audio service is unbound or not on this
							// track. In that case only the status is set, and the stored position
							// is left unchanged.
							int progress = -1;
							if (Podcast_1611070291_4c2e44c6d4_Episode.this.isThisTrackActive()) {
								progress = Podcast_1611070291_4c2e44c6d4_Episode.this.audioService.getPosition();
							}
							if (progress != -1) {
								Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService.setItemState(file, progress, CacheStatus.DOWNLOADED);
							} else {
								Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService.setItemStatus(file, CacheStatus.DOWNLOADED);
							}
						}
					}
				} else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED"
						.equals(action)) {
					final String file = intent
							.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
					if (file != null && file.length() > 0
							&& file.equals(Podcast_1611070291_4c2e44c6d4_Episode.this.getCurrentUri())) {
						// The "deleted" notice stays for 4500 ms. After that the status goes back
						// to PLAYING, PAUSED or the cache status, depending on what the services
						// report at that moment.
						Podcast_1611070291_4c2e44c6d4_Episode.this
								.showStatusText(context
										.getString(R.string.status_deleted));
						if (Podcast_1611070291_4c2e44c6d4_Episode.this.handler != null) {
							Podcast_1611070291_4c2e44c6d4_Episode.this.handler.postDelayed(
									new Runnable() {
										@Override
										public void run() {
											if (Podcast_1611070291_4c2e44c6d4_Episode.this.audioService != null) {
												if (Podcast_1611070291_4c2e44c6d4_Episode.this.audioService
														.isPlaying()) {
													Podcast_1611070291_4c2e44c6d4_Episode.this
															.showStatus(CacheStatus.PLAYING);
												} else if (Podcast_1611070291_4c2e44c6d4_Episode.this.audioService
														.isPaused()) {
													Podcast_1611070291_4c2e44c6d4_Episode.this
															.showStatus(CacheStatus.PAUSED);
												} else if (Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService != null) {
													Podcast_1611070291_4c2e44c6d4_Episode.this
															.showStatus(Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService
																	.getItemStatus(Podcast_1611070291_4c2e44c6d4_Episode.this
																			.getCurrentUri()));
												}
											} else if (Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService != null) {
												Podcast_1611070291_4c2e44c6d4_Episode.this
														.showStatus(Podcast_1611070291_4c2e44c6d4_Episode.this.cacheService
																.getItemStatus(Podcast_1611070291_4c2e44c6d4_Episode.this
																		.getCurrentUri()));
											}

											updateDownloadItems();
										}
									}, 4500);
						}
						Toast.makeText(
								Podcast_1611070291_4c2e44c6d4_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				} else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED"
						.equals(action)) {
					final String file = intent
							.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
					if (file != null && file.length() > 0
							&& file.equals(Podcast_1611070291_4c2e44c6d4_Episode.this.getCurrentUri())) {
						Podcast_1611070291_4c2e44c6d4_Episode.this.showStatus(CacheStatus.CANCELLED);
						updateDownloadItems();
					}
				} else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
					// This action carries the file in the FILE extra, not FROM_URI as the other
					// cache actions do.
					final String file = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
					if (file != null && file.length() > 0
							&& file.equals(Podcast_1611070291_4c2e44c6d4_Episode.this.getCurrentUri())) {
						final String errorMessage = intent
								.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Podcast_1611070291_4c2e44c6d4_Episode.this.showStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							Podcast_1611070291_4c2e44c6d4_Episode.this.showStatus(CacheStatus.ERROR);
						}
						updateDownloadItems();
					}
				} else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE"
						.equals(action)) {
					final String file = intent
							.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
					if (file != null && file.length() > 0
							&& file.equals(Podcast_1611070291_4c2e44c6d4_Episode.this.getCurrentUri())) {
						final String status = intent
								.getStringExtra("com.mivorio.dev847738.app989449.extra.STATUS");
						if (status != null) {
							// The status string must name a CacheStatus constant. It is shown as a
							// label, and the menu items are re-evaluated.
							final CacheStatus s = CacheStatus.valueOf(status);
							Podcast_1611070291_4c2e44c6d4_Episode.this.showStatus(s);
							updateDownloadItems();
						}
					}
				}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// A fixed type string, the same one the play events above use as their category.
		return "Podcast Episode";
	}
}
