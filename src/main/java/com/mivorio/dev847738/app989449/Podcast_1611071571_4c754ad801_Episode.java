/*
 * Shows one podcast episode from a loaded playlist, controls its playback through AudioService and
 * manages its offline copy through AudioCacheService. onStart picks the playlist and the shown
 * index, binds both services and registers three local broadcast receivers; onStop asks the cache
 * to save, then unbinds and unregisters them all. showTrack renders an item and sets trackIndex,
 * the shared state that most checks compare with the service's playlist and current track. The
 * play and pause buttons, the options menu and the context menu lead to playTrack, pausePlayback
 * or cache service calls. When the cache service is not bound, those calls fall back to starting
 * it with action intents. The receivers mostly react to broadcasts about the shown uri or track
 * and keep the status text, seek bar, download bar and menu items current.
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

public class Podcast_1611071571_4c754ad801_Episode extends MivorioActivity {

	/**
	 * Item ids for the audio context menu built in onCreateContextMenu; onContextItemSelected
	 * switches on the same constants, so the two methods must keep using them together.
	 */
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD = 12;
	private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_CONTEXT_MENU_STREAM = 14;
	private static final int AUDIO_CONTEXT_MENU_PLAY = 15;
	private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
	private static final int AUDIO_CONTEXT_MENU_STOP = 17;
	private static final int AUDIO_CONTEXT_MENU_REWIND = 18;
	private static final int AUDIO_CONTEXT_MENU_DELETE = 19;

	/**
	 * Stays -1 until onCreate resolves it from the podcast class name; showTrack passes it to
	 * AudioLabelFormatter.getLabel to build the analytics category.
	 */
	int activityId = -1;

	private AudioService audioService;
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown. Only showTrack
	 * assigns it, and only after the index yields an item; onSaveInstanceState stores it under
	 * "Track", and most status checks compare it with the service's current index.
	 */
	private int trackIndex = -1;
	/**
	 * serviceBound becomes true only when onServiceConnected gets a non-null service.
	 * audioBindRequested is set as soon as bindService is called, so onStart does not bind twice
	 * while a connection is pending and onStop still unbinds a request that never connected.
	 */
	private boolean serviceBound;
	private boolean audioBindRequested;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Static, so it is shared by every instance; when false, the download, cancel and delete
	 * options items stay hidden and the download context items are not added.
	 */
	private static boolean downloadsEnabled = true;
	private boolean showShareItem = true;
	/**
	 * Re-read from PodcastPreferences on each onStart; the play button and the PLAY context item
	 * pass it to playTrack, while the STREAM item always forces PlayerType.STREAM.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Same pair of flags as serviceBound and audioBindRequested, here for the AudioCacheService
	 * connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Posts the delayed status refresh that follows a DELETED cache broadcast.
	 */
	private final Handler handler = new Handler();
	private AudioCacheServiceReceiver cacheServiceReceiver;

	// default icon and text color until the toolbar theme has been resolved
	private int iconColor = -536870913;
	/**
	 * Options menu items kept for later visibility changes; all are null until onCreateOptionsMenu
	 * runs, so every update checks them first.
	 */
	private MenuItem gotoTrackMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;

	/**
	 * Looked up lazily by hideDownloadProgress and by the downloader receiver.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private LocalBroadcastManager broadcastManager;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether a parent activity can be reached, passing the literal
		// "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1611071571_4c754ad801_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1611071571_4c754ad801_activity_title);

		// The controls layout is inflated into the stub before the lookups below, so play, pause
		// and the buttons container can be found.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id declared in its own layout
			// instead of taking one from the stub.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control gets its click listener and is registered for the audio context menu, so a
		// long press opens the menu built in onCreateContextMenu. The lookup runs only while the
		// field is still null.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

        // Resolved once per instance; the guard keeps an id that is already set.
        if (activityId == -1) {
			activityId = AudioLabelFormatter.resolveId(this, "com.mivorio.dev847738.app989449.Podcast_1611071571_4c754ad801");
		}

		// Restores the shown index from the key that onSaveInstanceState writes, so onStart can
		// show the same episode again.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) showTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1611071571_4c754ad801_PlaylistManager.getLoadedPlaylist();
				showTrack(trackIndex);
			}
		}
		// First banner load; onDelayedAdLoad repeats this when the base activity asks for it.
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Routes the hardware volume keys to the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTextColors take the tint from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        applyTextColors(-1);
	}

	/**
	 * Sets iconColor and paints it onto the play and pause icons and five text labels. A textColor
	 * of -1 means no color was given: the tint is read from the toolbar_theme attribute, and when
	 * that attribute is missing (id 0) iconColor keeps its previous value. Because -1 is the
	 * sentinel, it is never applied as a color itself.
	 */
	private void applyTextColors(int textColor) {
		if (textColor == -1) {
			int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				iconColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attr));
			}
		} else {
			iconColor = textColor;
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN replaces the drawable's colors with iconColor while keeping its alpha, so
			// only the icon's shape is tinted.
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(iconColor);
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) textView.setTextColor(iconColor);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(iconColor);
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) textView.setTextColor(iconColor);
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) textView.setTextColor(iconColor);
	}

	/**
	 * Receives the toolbar colors. A bgColor of -1 leaves the backgrounds of the controls and the
	 * header unchanged, and textColor goes on to applyTextColors, where -1 again falls back to the
	 * theme tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}

			linearLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyTextColors(textColor);
	}

	/**
	 * Binding is asynchronous, so most of the playback and cache state on screen is filled in
	 * later by the two ServiceConnection callbacks rather than here.
	 */
	@Override
    public void onStart() {
		super.onStart();

		// The playlist comes from the PlaylistManager on the first start; later starts keep the
		// instance already held, which may be the service's own after onServiceConnected adopted
		// it.
		if (playlist == null) playlist = Podcast_1611071571_4c754ad801_PlaylistManager.getLoadedPlaylist();

		if (playlist != null) {
			// A saved or previously shown index wins over the TRACK_INDEX extra. With neither,
			// nothing is shown until the audio service connects and offers its playlist.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Read on every start, so a change made in the preferences screen applies on return.
		playMode = PodcastPreferences.getPlayMode(this);
		// The two flags stop a second bind while one is pending; onStop clears both, so each start
		// after a stop binds again.
		if (!serviceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, getApplicationContext(), AudioService.class);
			startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
			bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it is not destroyed when onStop
			// unbinds it.
			startService(startServiceIntent);
			bindService(startServiceIntent, cacheConnection, (android.content.Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT));
		} else {
			// Reached only while a binding from an earlier start is still live; the cache files
			// are then selected and merged again, as cacheConnection does on connect.
			if (cacheBound && cacheService != null) {
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast_1611071571_4c754ad801_cache.dat");
			}
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and
		// clears the field, so a start after a stop registers a fresh one and a receiver is never
		// registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				broadcastManager.registerReceiver(cacheServiceReceiver, filter);
			}
		}

		// If the audio service is not connected yet, this only looks up the seek bar; the full
		// sync runs again from onServiceConnected.
		syncPlaybackProgress();
    }

	@Override
    public void onResume() {
		super.onResume();
    }

	/**
	 * setIntent makes later getIntent calls in onStart read the new extras. The manager's playlist
	 * replaces the held one only when non-null, and a missing TRACK_INDEX leaves the shown episode
	 * as it was.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast_1611071571_4c754ad801_PlaylistManager.getLoadedPlaylist();
			if (playlist != null) this.playlist = playlist;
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

		// Runs first, while cacheService still holds the bound instance; it may be null if the
		// connection never arrived.
		AudioCacheService.requestSave(this, cacheService);

		// Unbinds even when the request is only pending, since bindService was already called for
		// audioConnection.
		if (serviceBound || audioBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Dropped so the next start looks them up again; syncPlaybackProgress reassigns seekBar,
		// and a null seekBar makes a pending progressUpdater stop rescheduling itself.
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
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores -1 when no episode is shown; onCreate reads it back under the same key.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Inflates the episode menu and keeps four items for the visibility updates made elsewhere.
	 * With showShareItem set, the share item is pinned to the toolbar with a share icon; otherwise
	 * it is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = (MenuItem)menu.findItem(R.id.cancel_download);
		deleteMenuItem = (MenuItem)menu.findItem(R.id.delete);

		if (showShareItem) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes item visibility each time the menu is prepared. goto_current_track shows only
	 * when the service holds the same playlist, the playlist has a current index and that index
	 * differs from the shown one: showing 3 while 5 plays makes it visible, showing 5 hides it.
	 * Without downloads enabled, a bound cache service and a playlist, all three download items
	 * are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackMenuItem != null) {
			if (playlist == null || audioService == null) {
				gotoTrackMenuItem.setVisible(false);
			} else {
				boolean isPlayListCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoTrackMenuItem.setVisible(isPlayListCurrent && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
		}
		if (downloadsEnabled && cacheService != null && playlist != null) {

			String audioUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to a remote item not yet in the cache, and delete
			// only to a remote item that is cached. Download also needs canDownload, and cancel
			// needs a QUEUED or DOWNLOADING status.
			boolean downloadable = item != null && item.isRemote() && (!cacheService.isCached(audioUri));

			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(downloadable && canDownload(audioUri));
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(downloadable && isPending(audioUri));
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentUri()));
			}
		} else {
			if (downloadMenuItem != null) downloadMenuItem.setVisible(false);
			if (cancelDownloadMenuItem != null) cancelDownloadMenuItem.setVisible(false);
			if (deleteMenuItem != null) deleteMenuItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.stop:
				// STOP reaches the audio service through startService, and only when the service
				// holds this playlist, so playback of a different playlist is left alone.
				if (isPlayingPlaylist()) {
					Intent startServiceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(startServiceIntent);
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the playlist's own current index; -1 means nothing is current, and
					// only a toast is shown.
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						showTrack(trackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.preferences:
				Intent settingsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(settingsIntent);
				return true;
			case R.id.download:
				// A bound cache service downloads directly; otherwise the DOWNLOAD action starts
				// the service with the uri and AUTOPLAY false, so the request still reaches it.
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentUri(), false);
				} else {
					Intent startServiceIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
					startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
					startService(startServiceIntent);
				}
				return true;
			case R.id.rewind:
				// Rewinds only when the service holds this playlist. The saved cache progress is
				// reset for the playlist's current item, which can differ from the shown episode.
				// The seek bar and time label are reset only when the shown episode is the one
				// playing.
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					//-- update cache service
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = (AudioItem)playlist.getCurrentItem();
						if (audioItem != null) cacheService.setItemProgress(audioItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentUri());
				} else {
					Intent startServiceIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
					startService(startServiceIntent);
				}
				return true;
			case R.id.share:
				// The shared text is the title, then an optional part in parentheses with artist,
				// album and formatted date joined by ", ", then a space and the item uri. With
				// title Ep, artist A, album B and an unparseable date, it is "Ep (A, B) " followed
				// by the uri. Without a playlist, the activity title is shared instead.
				String details = "";

				String title = getTitle().toString();

				if (playlist != null) {
					AudioItem audioItem = (AudioItem) playlist.getItem(trackIndex);
					if (audioItem != null) {
						details = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						if (hasArtist || hasAlbum || hasDate) {
							details += " (";
							if (hasArtist) {
								details += artist;
								if (hasAlbum) details += ", " + album;
								if (hasDate) {
									// A date that DateParser cannot parse is left out rather than
									// shown raw.
									Date validDate = DateParser.parse(date);
									if (validDate != null) details += ", " + DateUtils.formatDateTime(this, validDate.getTime(), 524304);
								}
							} else if (hasAlbum) {
								details += album;
								if (hasDate) {
									Date validDate = DateParser.parse(date);
									if (validDate != null) details += ", " + DateUtils.formatDateTime(this, validDate.getTime(), 524304);
								}
							} else if (hasDate) {
								Date validDate = DateParser.parse(date);
								if (validDate != null) details += DateUtils.formatDateTime(this, validDate.getTime(), 524304);
							}
							details += ")";
						}
						details += " ";
						details += audioItem.uri;
					}

					title = details;
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The text is placed into the listening_to string and sent as a plain-text
				// ACTION_SEND intent.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(sendIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Adds an item only when its id is not already in the menu, so calling it twice for one id
	 * leaves a single entry.
	 */
	private static void addContextItem(ContextMenu menu, int id, int stringResource) {
		if (menu.findItem(id) == null) menu.add(0, id, 0, stringResource);
	}

	/**
	 * Builds the menu only when the cache service is bound and a playlist is held. A remote
	 * episode that is not cached gets download, cancel, stream, pause and stop items as its status
	 * allows; any other episode gets play, pause and stop. Rewind is added when the seek bar is
	 * past 0, and delete when the file is cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !cacheService.isCached(getCurrentUri())) {
				// Both download items need downloads enabled and a status that canDownload
				// accepts.
				if (downloadsEnabled && canDownload(getCurrentUri())) {
					addContextItem(menu, AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addContextItem(menu, AUDIO_CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isPending(getCurrentUri())) {
					addContextItem(menu, AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				CacheStatus status = CacheStatus.NONE;
				String uri = getCurrentUri();
				boolean showStream = true;
				if (cacheService != null) {
					status = cacheService.getItemStatus(uri);
					// Stream is offered unless the uri is already streaming, downloading,
					// downloaded, playing or paused. The outer check already made cacheService
					// non-null, so this lookup always runs.
					showStream = (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED);
				}
				if (showStream) {
					addContextItem(menu, AUDIO_CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				}
				// isPlayingCurrentTrack is true only with a non-null audioService, so the
				// isPlaying call after it runs only then.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addContextItem(menu, AUDIO_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addContextItem(menu, AUDIO_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addContextItem(menu, AUDIO_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addContextItem(menu, AUDIO_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addContextItem(menu, AUDIO_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// Here audioService is null, so isPlayingCurrentTrack is false and the play item
				// is always added.
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addContextItem(menu, AUDIO_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				}
			}
			// seekBar may be null after onStop until it is looked up again; no rewind item is
			// offered then.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addContextItem(menu, AUDIO_CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isCached(getCurrentUri())) {
				addContextItem(menu, AUDIO_CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Download, cancel, delete, stop and rewind do what their options menu counterparts do; the
	 * play items go through playTrack.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case AUDIO_CONTEXT_MENU_DOWNLOAD:
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentUri(), false);
				} else {
					Intent startServiceIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
					startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
					startService(startServiceIntent);
				}
				return true;
			case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item_ = (AudioItem) playlist.getItem(trackIndex);
					if (item_ == null) return true;
					// A fresh request code keeps this PendingIntent from being merged with an
					// earlier one, because the platform treats PendingIntents with equal intents
					// and equal request codes as the same.
					int requestCode = RequestCodeSource.next();
					PendingIntent autoPlayIntent = Podcast_1611071571_4c754ad801.createPlayPendingIntent(this, playlist, trackIndex
							, item_.title, requestCode);
					// The autoplay intent and flag reach the cache service either through
					// startDownload or, when it is not bound, as AUTOPLAY and AUTOPLAY_INTENT
					// extras on a DOWNLOAD intent.
					if (cacheService != null) {
						cacheService.startDownload(getCurrentUri(), false, true, autoPlayIntent);
					} else {
						Intent startServiceIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
						startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
                        startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(startServiceIntent);
					}

					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071571_4c754ad801");
				}
				return true;
			case AUDIO_CONTEXT_MENU_PLAY:
				// PLAY follows the preferred playMode. STREAM forces streaming, which for an
				// uncached remote item skips the download path in playTrack.
				playTrack(playMode);

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071571_4c754ad801");
				return true;
			case AUDIO_CONTEXT_MENU_STREAM:
				playTrack(PlayerType.STREAM);

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071571_4c754ad801");
				return true;
			case AUDIO_CONTEXT_MENU_PAUSE:
				// Acts only when the shown episode is the one the service is on; pausePlayback
				// repeats that check.
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case AUDIO_CONTEXT_MENU_STOP:
				if (isPlayingPlaylist()) {
					Intent startServiceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(startServiceIntent);
				}
				return true;
			case AUDIO_CONTEXT_MENU_REWIND:
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					//-- update cache service
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = (AudioItem)playlist.getCurrentItem();
						if (audioItem != null) cacheService.setItemProgress(audioItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case AUDIO_CONTEXT_MENU_DELETE:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentUri());
				} else {
					Intent startServiceIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
					startService(startServiceIntent);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Compares with the playlist's own current index, not the service's; with no playlist it is
	 * false.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Stricter than isPlayingPlaylist, because the service's currentTrackIndex must also be the
	 * shown index. It says nothing about whether audio is playing or paused.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download, including
	 * NONE for an unknown uri; without a cache service the result is false.
	 */
	private boolean canDownload(String audioUri) {
		if (cacheService == null) return false;
		CacheStatus status = cacheService.getItemStatus(audioUri);
		return (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
	}

	private boolean isDownloading(String audioUri) {
		if (cacheService == null) return false;
		CacheStatus status = cacheService.getItemStatus(audioUri);
		return (status == CacheStatus.DOWNLOADING);
	}

	/**
	 * Counts a queued download as well as a running one, whereas isDownloading counts only
	 * DOWNLOADING.
	 */
	private boolean isPending(String audioUri) {
		if (cacheService == null) return false;
		CacheStatus status = cacheService.getItemStatus(audioUri);
		return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
	}

	/**
	 * Starts the shown episode in the preferred mode and logs a Play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071571_4c754ad801");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Created once; setPlayButtonVisible swaps which of the two the buttons container uses.
	 */
	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Acts only when the service holds this playlist on the shown track. The cache status is set
	 * to PAUSED before the PAUSE action is sent to the service.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null
				&& (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
			if (cacheService != null) cacheService.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);
			Intent startServiceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(startServiceIntent);
		}
    }

	/**
	 * Falls back to 0 when there is no seek bar, so SEEK_TO then carries 0.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Does nothing for an invalid index. A bound service is given this playlist first, so the
	 * TRACK_INDEX sent with PLAY refers to it. Local files and assets play directly. A remote,
	 * non-live item needs the cache service: it plays if cached, streams when playerType is
	 * STREAM, and otherwise starts a download that autoplays. Each PLAY carries the seek bar
	 * position as SEEK_TO, and the same position is stored as the item's cache progress.
	 */
	private void playTrack(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile()) {
					Intent startServiceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
					startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekProgress();
					startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekPos);
					if (cacheService != null) cacheService.setItemProgress(item.uri, seekPos); //-- update cache service
					updateStatus(CacheStatus.PLAYING);
					startPlayback(startServiceIntent);
				} else if (item.isAsset()) {
					Intent startServiceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
					startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekProgress();
					startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekPos);
					if (cacheService != null) cacheService.setItemProgress(item.uri, seekPos); //-- update cache service
					updateStatus(CacheStatus.PLAYING);
					startPlayback(startServiceIntent);
				} else if (!item.type.isLiveStream() && item.isRemote()) {
					if (cacheService != null) {
						if (cacheService.isCached(item.uri)) {
							Intent startServiceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
							startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekProgress();
							startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekPos);
							cacheService.setItemProgress(item.uri, seekPos);
							// The status shown depends on how the service is already handling this
							// uri: STREAMING if it is streaming it, PLAYING otherwise.
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								updateStatus(CacheStatus.STREAMING);
							} else {
								updateStatus(CacheStatus.PLAYING);
							}
							startPlayback(startServiceIntent);
						} else if (playerType == PlayerType.STREAM) {
							Intent startServiceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
							startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekProgress();
							startServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekPos);
							cacheService.setItemProgress(item.uri, seekPos);
							// Mirror of the cached case: PLAYING if the service already plays this
							// uri from the cache, STREAMING otherwise.
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
								updateStatus(CacheStatus.PLAYING);
							} else {
								updateStatus(CacheStatus.STREAMING);
							}
							startPlayback(startServiceIntent);
						} else {
							// In download mode nothing happens when canDownload rejects the
							// status, for example while it is already QUEUED or DOWNLOADING, or
							// when the uri is empty.
							if (canDownload(item.uri)) {
								String audioUri = item.uri;
								if (audioUri != null && audioUri.length() > 0) {
									if (ConnectivityHelper.isExternalStorageAvailable()) {
                                        // The current seek position is saved for this uri before
                                        // the download starts. startDownload returning false means it
                                        // could not be started.
                                        cacheService.setItemProgress(item.uri, getSeekProgress());
										if (!cacheService.startDownload(audioUri, false, true,
										        Podcast_1611071571_4c754ad801.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodeSource.next()))) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Uri of the shown episode, or an empty string when there is no playlist or no item at
	 * trackIndex. Every uri comparison in the receivers and in isCurrentUri rejects empty values
	 * first, so this empty result never matches a broadcast.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = (AudioItem) playlist.getItem(trackIndex);
			if (item != null) return item.uri;
		}
		return "";
	}

	private boolean isCurrentUri(String uri) {
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}

	/**
	 * Views cached lazily by the helpers below; onStop clears statusText and seekBar so they are
	 * looked up again.
	 */
	private TextView statusText;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	// toggles the current time display on and off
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
	 * Read and flipped by blinkTimer's runnable. Each run applies the current value and then
	 * inverts it, so the label alternates between visible and invisible.
	 */
	private boolean blinkVisible;

	/**
	 * STOPPED and READY clear the label; any other status shows its getLabel text.
	 */
	private void updateStatus(CacheStatus status) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private CacheStatus getCacheState(String uri) {
		if (cacheService != null) return cacheService.getItemStatus(uri);
		return CacheStatus.NONE;
	}

	private void setStatusText(String status) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) statusText.setText(status);
	}

	/**
	 * An index without an item changes nothing, not even trackIndex. After the text fields, this
	 * restores the cache status and saved position, sets the duration, refreshes the goto and
	 * download menu items and the play state, and logs a Show Track event.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
			    this.trackIndex = trackIndex;

				String title = item.title;
				String description = item.description;
				String date = "";
				// A parseable date becomes a relative time span from now, one DateParser cannot
				// read is shown as stored, and an empty date hides the label.
				if (item.date != null && item.date.length() > 0) {
					Date parsedDate = DateParser.parse(item.date);
					Date now = new Date();
					if (parsedDate != null) {
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 327680).toString();
					} else {
						date = item.date;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) textView.setText(title);

				textView = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// Displayed 1-based: index 2 in a 10-item playlist fills the x_of_y string
					// with 3 and 10.
					String trackText = getString(R.string.x_of_y, trackIndex+1, playlist.size());

					if (textView != null) { textView.setText(trackText); textView.setVisibility(View.VISIBLE); };

				} else {
					if (textView != null) textView.setVisibility(View.GONE);
				}

				textView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (textView != null) { textView.setText(date); textView.setVisibility(View.VISIBLE); };
				} else {
					if (textView != null) textView.setVisibility(View.GONE);
				}

				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					if (description != null) textView.setText(description);
					else textView.setText(getString(R.string.no_description));
				}

				TextView headerText = (TextView)findViewById(R.id.artist_heading);
				View headerLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// A null artist counts as empty, which hides the heading, divider and name
				// together.
				String artistName = item.artist != null ? item.artist : "";

				if (artistName.length() > 0) {
					if (headerText != null) headerText.setVisibility(View.VISIBLE);
					if (headerLine != null) headerLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artistName);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerText != null) headerText.setVisibility(View.GONE);
					if (headerLine != null) headerLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				updateCacheStatus(item.uri);
				// Hides a progress bar left from another episode unless this uri is downloading.
				if (getCacheState(item.uri) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				// Restores the position saved for this uri onto the seek bar.
				updateDownloadProgress(item.uri);

				// The duration is in seconds here while the seek bar works in milliseconds, hence
				// the factor: 90 gives a maximum of 90000. A duration of 0 or less leaves the
				// total time and the maximum as they were.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoVisibility();
				updateDownloadMenu();

				updatePlaybackUi();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast ("+ AudioLabelFormatter.getLabel(this, activityId) +")", "Show Track", title);
			}
		}
	}

	/**
	 * Shows goto only while the service holds this playlist and the playlist's current index is
	 * not the shown one. The menu is invalidated only when visibility actually changes, so it is
	 * not rebuilt on every call.
	 */
	private void updateGotoVisibility() {
		if (gotoTrackMenuItem != null) {
			boolean wasVisible = gotoTrackMenuItem.isVisible();
			boolean isVisible = (audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack());
			if (wasVisible != isVisible) {
				gotoTrackMenuItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Brings the download, cancel and delete items in line with the cache state. Each item whose
	 * visibility differs from its target is flipped, and the menu is invalidated once if anything
	 * changed. Here cancel follows isDownloading. Without a cache service or a playlist, all three
	 * items are hidden.
	 */
	private void updateDownloadMenu() {
		boolean changesMade = false;
		if (cacheService != null && playlist != null) {
			String audioUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote() && (!cacheService.isCached(audioUri));
			boolean visibility;
			if (downloadMenuItem != null) {
				visibility= downloadMenuItem.isVisible();
				if (visibility != (downloadable && canDownload(audioUri))) {
					downloadMenuItem.setVisible(!visibility);
					changesMade = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				visibility = cancelDownloadMenuItem.isVisible();
				if (visibility != (downloadable && isDownloading(audioUri))) {
					cancelDownloadMenuItem.setVisible(!visibility);
					changesMade = true;
				}
			}
			if (deleteMenuItem != null) {
				visibility = deleteMenuItem.isVisible();
				if (visibility != (item != null && item.isRemote() && cacheService.isCached(getCurrentUri()))) {
					deleteMenuItem.setVisible(!visibility);
					changesMade = true;
				}
			}
		} else {
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				changesMade = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				changesMade = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				changesMade = true;
			}
		}
		if (changesMade) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns the cache status for uri unless it is NONE or there is no service, in which case
	 * defaultStatus is returned: a NONE item with default PLAYING yields PLAYING.
	 */
	private CacheStatus getStateOrDefault(String uri, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;
		if (cacheService != null) status = cacheService.getItemStatus(uri);
		return status != CacheStatus.NONE ? status : defaultStatus;
	}

	/**
	 * Sets the buttons and status from the service's current state, for when no state broadcast
	 * has arrived yet; it does nothing without a bound service. Playing syncs progress, Stopped
	 * resets the seek bar, and Preparing shows the buffering text for a remote item that is not in
	 * the cache.
	 */
	private void updatePlaybackUi() {
		boolean buttonVisible = false;
		if (audioService != null) {
			buttonVisible = audioService.isPlaying();
			// true shows the pause button and false the play button.
			setPlayButtonVisible(buttonVisible);
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				syncPlaybackProgress();
				startBlinking();
				updateStatus(getStateOrDefault(getCurrentUri(), CacheStatus.PLAYING));
			} else if (state == PlaybackState.Paused) {
				stopBlinking();
				updateStatus(CacheStatus.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();
				updateStatus(getStateOrDefault(getCurrentUri(), CacheStatus.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (cacheService == null || !cacheService.isCached(item.uri)) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the cache service's status for uri; without a service the label is left as it is.
	 */
	private void updateCacheStatus(String uri) {
		if (cacheService != null) {
			CacheStatus status = cacheService.getItemStatus(uri);
			updateStatus(status);
		}
	}

	/**
	 * Restores the playback position the cache service saved for uri onto the seek bar and time
	 * label; a stored 0 or less leaves them unchanged.
	 */
	private void updateDownloadProgress(String uri) {
		if (cacheService != null) {
			int position = cacheService.getItemProgress(uri);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
			}

		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Looks up the seek bar if needed, and sets the time label to 0:00 even when there is no seek
	 * bar.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always re-reads the seek bar from the layout and then needs a bound service. When the
	 * service is prepared on the shown track, the maximum, position and total time come from it,
	 * and progressUpdater is scheduled if it is playing; otherwise the position saved in the cache
	 * service is shown. The listener is reinstalled on every call.
	 */
	private void syncPlaybackProgress() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playlistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isPlaying = (playlistPlaying && audioService.currentTrackIndex == trackIndex);
			if (audioService.isPrepared() && isPlaying) {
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
				if (audioService.isPlaying()) {
					// First tick of progressUpdater, which then reschedules itself every second
					// while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) item = playlist.getItem(trackIndex);
				if (cacheService != null && item != null) {
					int position = cacheService.getItemProgress(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// Only user drags act. They seek the service when it is on the shown track and always
			// store the position as cache progress, so a drag before playing sets the position
			// playTrack will send.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
				                              boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playlistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean isPlaying = (playlistPlaying && audioService.currentTrackIndex == trackIndex);
						if (isPlaying) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (cacheService != null) {
							cacheService.setItemProgress(getCurrentUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});
			// Pause is shown only when the service is playing and is on the shown track.
			boolean playing = audioService.isPlaying();
			setPlayButtonVisible(isPlaying && playing);
		}
	}

	/**
	 * true shows pause and routes taps on the buttons container to pause; false shows play and
	 * routes them to play.
	 */
	private void setPlayButtonVisible(boolean buttonVisible) {
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) buttonsView.setOnClickListener(buttonVisible ? pauseClickListener : playClickListener);
		if (playButton != null) playButton.setVisibility(buttonVisible ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(buttonVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Refreshes the seek bar every second while the service plays the shown track. It stops
	 * rescheduling once playback is paused or stopped, once onStop has cleared seekBar, or once
	 * the service is unbound.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean playlistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isPlaying = (playlistPlaying && audioService.currentTrackIndex == trackIndex);
				if (isPlaying) {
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
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Gets the AudioService instance through ServiceBinder's serviceReference; a null reference
	 * leaves the activity unbound. The two playlists are then reconciled. An empty service
	 * playlist receives this one, and a matching one replaces this activity's copy so both share
	 * one object. A different one is replaced only when it is not preparing, playing or paused.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) return;
			serviceBound = true;
			syncPlaybackProgress();
			if (playlist != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
				} else {
					PlaybackState state = audioServicePlaylist.state;
					if (state != PlaybackState.Preparing && state != PlaybackState.Playing && state != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// The goto and download items depend on the service, so the menu is prepared
				// again.
				supportInvalidateOptionsMenu();

				// Same handling as a Paused state broadcast for the shown episode.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.matches(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			} else {
				// With no playlist of its own, the activity adopts the service's playlist only
				// when its player type is 2 and the playlist belongs to this class, by full name
				// or by name fragment; it then shows that playlist's current track.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String activityName = getClass().getName();
						if (activityName.equals(audioServicePlaylist.className) || activityName.contains(audioServicePlaylist.classNameFragment)) {
							playlist = audioServicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the instance so every later use falls back to its null checks.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Loads the cache state after connecting. The shared "audio_cache.dat" is selected first, and
	 * the podcast's own file is then merged into it. The shown episode's status is displayed, and
	 * its saved position is restored unless the service is playing that track, in which case the
	 * audio service supplies the position.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// Set even when the reference is null, so onStart requests no further bind until
			// onStop clears it.
			cacheBound = true;
            if (cacheService != null) {
	            cacheService.selectFile("audio_cache.dat");
	            cacheService.loadAndMerge("Podcast_1611071571_4c754ad801_cache.dat");

	            if (playlist != null) {
		            AudioItem item = playlist.getItem(trackIndex);
		            if (item != null) {
			            updateCacheStatus(item.uri);
			            if (audioService != null) {
				            boolean playlistPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
				            boolean isPlaying = (playlistPlaying && audioService.currentTrackIndex == trackIndex);
				            if (!isPlaying) {
					            updateDownloadProgress(item.uri);
				            }
			            } else {
				            updateDownloadProgress(item.uri);
			            }
		            }
		            updateDownloadMenu();
	            }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Delivers the PLAY intent through startService, then binds if not yet bound so that
	 * onServiceConnected syncs the seek bar; with an existing binding it syncs right away.
	 */
	private void startPlayback(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackProgress();
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null) blinkTimer.start();
	}

	private void startBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles FileDownloader broadcasts for the shown uri only. Progress updates the label and the
	 * bar, cancellation and errors hide the bar, and each one refreshes the download menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.TOTAL_BYTES", 0);
					// With a known total, the label shows both sizes, and both values are
					// converted by TimeFormatter.toProgressUnits for the bar, which stays visible
					// until progress reaches the total. With a total of 0, only the received size
					// is shown.
					if (totalBytes > 0) {
						setStatusText(TimeFormatter.formatProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressMax = TimeFormatter.toProgressUnits(progress);
						int totalBytesMax = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalBytesMax);
							downloadProgress.setProgress(progressMax);
							downloadProgress.setVisibility(progressMax >= totalBytesMax ? View.GONE : View.VISIBLE);
						}
					} else {
						setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					updateStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// A non-empty message from the broadcast is shown through the
						// error_message string; otherwise the generic ERROR label is used.
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatus(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * State changes are applied only for player type 2 when the broadcast's item matches the
	 * playlist's current item and that item is the shown track. Any other state change resets the
	 * controls to their stopped look.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);
				boolean validate = (type == 2 && playlist != null);
				AudioItem item = null;
				if (validate) {
					item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev847738.app989449.extra.CURRENT_ITEM");
					// Compares with the playlist's current item, so a broadcast about another
					// playlist or track fails validation.
					if (!(item != null && playlist.getCurrentIndex() == trackIndex && item.matches(playlist.getCurrentItem()))) {
						validate = false;
					}
				}

				if (validate) {
					setPlayButtonVisible(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						syncPlaybackProgress();
						startBlinking();
						updateStatus(getStateOrDefault(getCurrentUri(), CacheStatus.PLAYING));
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
						stopBlinking();
						updateStatus(CacheStatus.PAUSED);
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						updateStatus(getStateOrDefault(getCurrentUri(), CacheStatus.STOPPED));
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								if (cacheService == null || !cacheService.isCached(item.uri)) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoVisibility();
					}
				} else {
					// The broadcast concerns something other than the shown episode, so the seek
					// bar, play button and time label are reset.
					resetSeekBar();
					setPlayButtonVisible(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates carry the uri in FILE. A match moves the seek bar and also
				// stores the position in the cache service.
				String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
				if (isCurrentUri(uri)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (cacheService != null) {
						cacheService.setItemProgress(uri, seekPosition);
					}
				}
			} else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// do nothing
			} else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", -1);
				// Only a change of index while the service holds this playlist re-renders the
				// screen. A broadcast for the track already shown is ignored.
				if (index != trackIndex && isPlayingPlaylist()) {
					showTrack(index);
				}
			} else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					updateStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Follows AudioCacheService broadcasts and updates the status text, progress bar and menu
	 * items. ERROR and STATUS_CHANGE carry the uri in FILE, the others in FROM_URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED names a file rather than a uri; either of the two files selected and merged
			// in cacheConnection refreshes the menu.
			if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast_1611071571_4c754ad801_cache.dat"))) {
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// A finished download hides the bar and records DOWNLOADED; when the shown
					// episode is playing, its current position is stored together with the status.
					hideDownloadProgress();
					updateDownloadMenu();
					updateStatus(CacheStatus.DOWNLOADED);
					if (cacheService != null && playlist != null) {
						if (audioService != null && isPlayingCurrentTrack()) {
							int position = audioService.getPosition();
							// A position of -1 from the service is not stored. Only the DOWNLOADED
							// status is recorded in that case, as when the service is on another
							// track.
							if (position != -1) {
								cacheService.setItemState(uri, position, CacheStatus.DOWNLOADED);
							} else {
								cacheService.setItemStatus(uri, CacheStatus.DOWNLOADED);
							}
						} else {
							cacheService.setItemStatus(uri, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// The deleted text stays for 4.5 seconds; the status is then recomputed from
					// playback or from the cache, and the menu is refreshed.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatus(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatus(CacheStatus.PAUSED);
									} else {
										if (cacheService != null) updateStatus(cacheService.getItemStatus(getCurrentUri()));
									}
								} else {
									if (cacheService != null) updateStatus(cacheService.getItemStatus(getCurrentUri()));
								}
								updateDownloadMenu();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1611071571_4c754ad801_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					updateStatus(CacheStatus.CANCELLED);
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatus(CacheStatus.ERROR);
					}
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String status = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATUS");
					if (status != null) {
						// The status arrives as an enum constant name and is converted with
						// valueOf.
						CacheStatus cacheStatus = CacheStatus.valueOf(status);
						updateStatus(cacheStatus);
						updateDownloadMenu();
					}
				}
			}
		}
	}
}
