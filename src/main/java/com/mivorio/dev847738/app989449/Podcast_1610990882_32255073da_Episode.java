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
 * Episode detail screen for one podcast playlist track. It shows metadata and playback controls,
 * binds to the player and cache services, and follows their local broadcasts while started.
 */
public class Podcast_1610990882_32255073da_Episode extends MivorioActivity {
	
	
	/**
	 * Shared by all instances. It checks whether a parent activity named "material" can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker materialHelper = new MivorioActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable() {
		return materialHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1610990882_32255073da_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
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
	
	/**
	 * Static, so it applies to every instance. When false, all download menu entries are hidden.
	 */
	private static boolean downloadsEnabled = true;
	
	// this is the ID within a list of Audio activities, not the menu ID
	int activityId = -1;
	// the zero-based index of the track within the playlist
	// that corresponds to this activity
	private int currentTrackIndex = -1;
	// whether to show the share icon with this activity
	private boolean showShareItem = true;
	// the playlist associated with this activity
	private Playlist playlist;
	// the color of the toolbar
	private int toolbarColor;
	// the color of the other controls
	private int accentColor = 0xDFFFFFFF;
	// the service that plays back the music
	private AudioService playerService;
	// flag to track whether we've bound to the player service
	private boolean serviceBound;
	// flag to track whether we've requested to start the player service
	private boolean serviceStartRequested;
	// the service that manages cached music files
	private AudioCacheService cacheService;
	// flag to track whether we've bound to the cache service
	private boolean cacheServiceBound;
	// flag to track whether we've requested to start the cache service
	private boolean cacheServiceStartRequested;
	
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	private LocalBroadcastManager localBroadcastManager;
	
	// overflow menu items
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	// the progress bar for file downloads
	private ProgressBar downloadProgressBar;
	// the SeekBar that displays progress and lets you rewind
	private SeekBar seekBar;
	// the TextView to display the current elapsed time
	private TextView currentTimeText;
	// the TextView to display the total time
	private TextView totalTimeText;
	// the button to start playing
	private ImageButton playButton;
	// the button to pause playing
	private ImageButton pauseButton;
	// the LinearLayout containing the playButton and pauseButton
	// we use this because a single OnClickListener can exist for both buttons,
	// depending on the playback state
	private View buttonsView;
	// the TextView to display status messages
	private TextView statusText;
	// whether or not the currentTimeText TextView should be
	// visible while blinking
	private boolean blinkVisible;
	// The helper that blinks the currentTimeText
	private Blinker blinker = new Blinker(new Runnable() {
		// Each tick shows or hides the elapsed time and flips the flag for the next tick.
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	// Tracks whether the seek bar is in streaming or playback mode
	private PlayerType playbackMode = PlayerType.STREAM;
	private final Handler uiHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1610990882_32255073da_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// An inflated id of -1 (View.NO_ID) keeps the id declared in the episode_controls
			// layout.
			viewStub.setInflatedId(-1);
			View v = viewStub.inflate();
			if (v == null) viewStub.setVisibility(View.GONE);
		}
		
		// find the containers for the play and pause buttons
		if (playButton == null) {
			// if the play button is null, get it
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// if we have the play button, register for context menu click listener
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
		
		
		// Resolved once and used as the label key in track analytics.
		if (activityId == -1) {
			String fullClassName = "com.mivorio.dev847738.app989449" + ".Podcast_1610990882_32255073da";
			activityId = AudioLabelFormatter.resolveId(this, fullClassName);
		}
		if (savedInstanceState != null) {
			// we're recreating the activity from the saved state
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			}
		}		
		if (playlist != null && currentTrackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX",  -1);
				playlist = Podcast_1610990882_32255073da_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
		// Volume keys control the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 means no custom accent, so the theme's toolbar accent is used.
		applyToolbarColor(-1);
	}
	
	private void applyToolbarColor(int accent) {		
		if (accent == -1) {
			// we don't have a custom accent color, so use the default accent for the theme
			final int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// A theme without a toolbar theme attribute keeps the initial accent, 0xDFFFFFFF.
			if (themeResId != 0) accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId));
		}
		else {
			accentColor = accent;
		}
				
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}		
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
				
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(accentColor);
		}
		
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
		
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}
		
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accent) {
		// A swatch of -1 means no toolbar color was extracted, and the backgrounds stay as they
		// are. The accent is still applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout nowPlayingControls = (LinearLayout) findViewById(R.id.music_controls);
			if (nowPlayingControls != null) {
				nowPlayingControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {				
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(accent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// see if the static reference to the current playlist is set.
		// if it is, we'll assume it represents the playlist we were created with
		if (playlist == null) {
			// try to get the current playlist
			playlist = Podcast_1610990882_32255073da_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// we have a playlist
			if (currentTrackIndex != -1) {
				// we were recreated from a saved state, so we have a track index that
				// corresponds to the track in this activity
				loadTrack(currentTrackIndex);
			}
			else {
				// we don't have a track index, so we were created
				// from a new intent and we need to get the track index
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX",  -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}			
				}
			}
		}
	
		// The play mode is read again on every start so that preference changes take effect on
		// return.
		playbackMode = PodcastPreferences.getPlayMode(this);
		
		// serviceStartRequested prevents a second bindService before the first connection arrives.
		// Both flags are cleared in onStop.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			
			Intent audioIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// Player type 2 is the value this screen uses throughout to mark playback as its own
			// in broadcasts and in the service.
			audioIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceStartRequested) {
			cacheServiceStartRequested = true;
			
			Intent cacheIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
	    	// Unlike the player, the cache service is started as well as bound, so it keeps
	    	// running after onStop unbinds.
	    	startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound) {
			if (cacheService != null) {
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast_1610990882_32255073da_cache.dat");
			}
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
				
		// Runs on every start. Without a bound service it only refetches the bar, and
		// onServiceConnected repeats it.
		setupSeekBar();
	}
		
	@Override
	public void onResume() {
		super.onResume();
	}	
	
	@Override
	public void onNewIntent(Intent newIntent) {
		// A new intent replaces the shown track, and the playlist too when one is current. A
		// missing index keeps the present track.
		if (newIntent != null) {
			// save the new intent
			setIntent(newIntent);
			Playlist pl = Podcast_1610990882_32255073da_PlaylistManager.getCurrentPlaylist();
			if (pl != null) {
				// get the new playlist
				playlist = pl;
			}
			int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				// display the track
				loadTrack(trackIndex);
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
		
		// save the cache
		AudioCacheService.requestSave(this, cacheService);
        // unbind when we leave the activity
		if (serviceBound || serviceStartRequested) {
    		unbindService(playerConnection);
    		serviceBound = false;
    		serviceStartRequested = false;
    		playerService = null;
		}
		if (cacheServiceBound || cacheServiceStartRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStartRequested = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			// stop receiving broadcasts
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			// stop receiving broadcasts
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			// stop receiving broadcasts
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// These views are looked up again after a restart. setupSeekBar and setStatusText refetch
		// them when they are null.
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
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	    AdHelper.loadBanner(this, adLayout);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		// Saved so that onCreate can restore the same track after recreation.
		savedState.putInt("Track", currentTrackIndex);		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// get a reference to the go to current track item
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		// get references to our download menu items
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// The share item, when kept, is pinned to the toolbar with its own icon.
		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// don't show a share item
			menu.removeItem(R.id.share);	
		}
		// The final true is passed on to the base class's three-argument onCreateOptionsMenu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			// see if the goto current track item should be visible
			boolean visible = false;
			if (playlist != null && playerService != null) {
				if (playlist.isSamePlaylist(playerService.getPlaylist())) {
					int playlistTrackIndex = playlist.getCurrentIndex();
					if (playlistTrackIndex != -1) {
						if (playlistTrackIndex != currentTrackIndex) {
							// if the service is playing this playlist
							// and its current track isn't the one shown in
							// this episode, then make the item visible
							visible = true;
						}
					}
				}
			}
			goToTrackItem.setVisible(visible);
		}
		// Without downloads, the cache service or a playlist, all three download items are hidden.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			// see if the currently selected track can be downloaded		
			String uri = getCurrentTrackUri();		
			boolean downloadable = false;
			AudioItem track = playlist.getItem(currentTrackIndex);
			if (track != null && track.isRemote() && !cacheService.isCached(uri)) {
				downloadable = true;
			}
			if (downloadItem != null) {
				boolean visible = false;
				if (downloadable) {
					visible = canDownload(uri);
				}
				downloadItem.setVisible(visible);
			}
			if (cancelDownloadItem != null) {
				boolean visible = false;
				if (downloadable) {
					visible = isQueuedOrDownloading(uri);
				}
				cancelDownloadItem.setVisible(visible);
			}
			if (deleteItem != null) {
				boolean visible = false;
				if (track != null && track.isRemote()) {
					visible = cacheService.isCached(getCurrentTrackUri());
				}
				deleteItem.setVisible(visible);
			}
		}
		else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu); 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {	
	    case R.id.preferences:
	    	startActivity(new Intent(this, PodcastPreferences.class));
	        return true;
	    case R.id.download: {
	    	if (cacheService != null) {
	    		cacheService.downloadFile(getCurrentTrackUri(), false);
	    	}
	    	else {
				// tell the cache service to start the download
				Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentTrackUri());
				intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
		    	startService(intent);
	    	}
	    	return true;
	    }
	    case R.id.cancel_download:
	    	if (cacheService != null) {
	    		cacheService.cancelDownload(getCurrentTrackUri());
	    	}
	    	return true;
	    case R.id.delete: {
	    	if (cacheService != null) {
	    		cacheService.deleteCachedFile(getCurrentTrackUri());
	    	}
	    	else {
				// tell the cache service to delete the file
				Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentTrackUri());
		    	startService(intent);
	    	}
	    	return true;
	    }
	    case R.id.goto_current_track:
	    	// show the current track from the playlist
	    	if (playlist != null) {
	    		int trackIndex = playlist.getCurrentIndex();
		    	if (trackIndex != -1) {
		    		loadTrack(trackIndex);
		    	}
		    	else {
		    		Toast.makeText(this, R.string.no_current_track,
		    				Toast.LENGTH_LONG).show();
		    	}
	    	}
	    	else {
	    		Toast.makeText(this, R.string.error_no_playlist,
	    				Toast.LENGTH_LONG).show();
	    	}
	        return true;
	    case R.id.share: {
	    	// Example share text: "Title (Artist, Album, <date>) <uri>". The date follows a comma
	    	// only when an artist or album comes before it.
	    	String shareText = getTitle().toString();
	    	if (playlist != null) {
	    		String trackText = "";
	    		AudioItem track = playlist.getItem(currentTrackIndex);
	    		if (track != null) {
	    			String title = track.title;
	    			String artist = track.artist;
	    			String album = track.album;
	    			String dateString = track.date;
	    			boolean hasArtist = (artist != null && artist.length() > 0);
	    			boolean hasAlbum = (album != null && album.length() > 0);
	    			boolean hasDate = (dateString != null && dateString.length() > 0);
	    			if (hasArtist || hasAlbum || hasDate) {
	    				title += " (";
	    				if (hasArtist) {
	    					title += artist;
	    					if (hasAlbum) title += ", " + album;
	    					if (hasDate) {
	    						Date date = DateParser.parse(dateString);
	    						if (date != null) {
	    							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
		    								DateUtils.FORMAT_SHOW_DATE |
		    								DateUtils.FORMAT_ABBREV_ALL);
	    						}
	    					}
	    				}
	    				else if (hasAlbum) {
	    					title += album;
	    					if (hasDate) {
	    						Date date = DateParser.parse(dateString);
	    						if (date != null) {
	    							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
		    								DateUtils.FORMAT_SHOW_DATE |
		    								DateUtils.FORMAT_ABBREV_ALL);
	    						}
	    					}
	    				}
	    				else if (hasDate) {
    						Date date = DateParser.parse(dateString);
    						if (date != null) {
    							title += DateUtils.formatDateTime(this, date.getTime(),
	    								DateUtils.FORMAT_SHOW_DATE |
	    								DateUtils.FORMAT_ABBREV_ALL);
    						}
	    				}
    					title += ")";
	    			}
	    			trackText = title + " " + track.uri;
	    		}
	    		shareText = trackText;
	    	}
	    	
	        Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        sendIntent.setType("text/plain");
	        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
	        startActivity(sendIntent);
	        return true;
	    }
	    case R.id.rewind: {
	    	// Rewinding needs the service on this playlist. The on-screen bar resets only when it
	    	// shows the playing track.
	    	if (isServicePlayingPlaylist()) {
	    		// rewind the current track in the service
	    		playerService.seekTo(0);
	    		if (cacheService != null && playlist != null) {
		    		AudioItem track = playlist.getCurrentItem();
		    		if (track != null) {
		    			cacheService.setItemProgress(track.uri, 0);
		    		}
	    		}
	    		SeekBar sb = getSeekBar();
	    		if (sb != null && isPlayingCurrentTrack()) {
	    			sb.setProgress(0);
	    			setCurrentTimeText("0:00");
	    		}
	    	}
	        return true;
	    }
	    case R.id.stop:
	    	// Stopping goes through a STOP intent to the service rather than a direct call.
	    	if (isServicePlayingPlaylist()) {
	    		// stop the song
	    		Intent stopIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
	    	}
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * The item is not added if the menu already has that id, so entries appear at most once.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int itemId, int stringId) {
		MenuItem existingItem = contextMenu.findItem(itemId);
		if (existingItem == null) {
			contextMenu.add(0, itemId, 0, stringId);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null && item.isRemote() && !cacheService.isCached(getCurrentTrackUri())) {
				// Download entries need downloads enabled and a status that canDownload accepts.
				if (downloadsEnabled && canDownload(getCurrentTrackUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentTrackUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				CacheStatus currentTrackStatus = getCacheStatus(getCurrentTrackUri());
				// Streaming is offered only when the track is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = (currentTrackStatus != CacheStatus.STREAMING &&
						currentTrackStatus != CacheStatus.DOWNLOADING &&
						currentTrackStatus != CacheStatus.DOWNLOADED &&
						currentTrackStatus != CacheStatus.PLAYING &&
						currentTrackStatus != CacheStatus.PAUSED);  
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && playerService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (playerService.isPlaying() || playerService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}				
			}
			else if (playerService != null) {
				if (!isPlayingCurrentTrack() || !playerService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && playerService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (playerService.isPlaying() || playerService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				// no player service yet, so only offer to play
				if (!isPlayingCurrentTrack() || !playerService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isCached(getCurrentTrackUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    // Ids 11 to 19 are the ones added in onCreateContextMenu.
		    case 11:
		    	// download and play
		    	if (playlist != null) {
		    		Podcast_1610990882_32255073da_Episode activity = this;
			    	AudioItem track = playlist.getItem(currentTrackIndex);
			    	if (track != null) {
			    		// get a notification id for the download
			    		int requestCode = RequestCodeSource.next(); 
			    		PendingIntent intent = Podcast_1610990882_32255073da.getPlayPendingIntent(
			    				activity, playlist, currentTrackIndex,
			    				track.title, requestCode);
			    		if (cacheService != null) {
			    			cacheService.startDownload(getCurrentTrackUri(), false, true, intent);
			    		}
			    		else {
				    		// tell the cache service to start the download
			    			Intent cacheIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null,
						    			getApplicationContext(), AudioCacheService.class);
			    			cacheIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentTrackUri());
	    	    			cacheIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
	    	    			cacheIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", intent);
					    	startService(cacheIntent);
			    		}

			    		getActivityTitleForAnalytics();
			    		Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1610990882_32255073da");
			    	}
		    	}		    	
		        return true;
		    case 12:
		    	// download only
		    	if (cacheService != null) {
		    		cacheService.downloadFile(getCurrentTrackUri(), false);
		    	}
		    	else {
		    		// tell the cache service to start the download
					Intent cacheIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null,
				    			getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentTrackUri());
					cacheIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
			    	startService(cacheIntent);
		    	}
		        return true;
		    case 13:
		    	// cancel download
		    	if (cacheService != null) {
		    		cacheService.cancelDownload(getCurrentTrackUri());
		    	}
		        return true;
		    case 14:
		    	// stream
		    	startPlayback(PlayerType.STREAM);
		    	getActivityTitleForAnalytics();
		    	Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1610990882_32255073da");
		        return true;
		    case 15:
		    	// play
		    	startPlayback(this.playbackMode);
		    	getActivityTitleForAnalytics();
		    	Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1610990882_32255073da");
		        return true;
		    case 16:
		    	// pause
		    	if (isPlayingCurrentTrack()) {
		    		pausePlayback();
		    	}
		        return true;
		    case 17:
		    	// stop
		    	if (isServicePlayingPlaylist()) {
		    		// stop the song
		    		Intent stopIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(stopIntent);
		    	}
		        return true;
		    case 18:
		    	if (isServicePlayingPlaylist()) {
		    		// rewind the current track in the service
		    		playerService.seekTo(0);
		    		if (cacheService != null && playlist != null) {
			    		AudioItem audioItem = playlist.getCurrentItem();
			    		if (audioItem != null) {
			    			cacheService.setItemProgress(audioItem.uri, 0);
			    		}
		    		}
		    		SeekBar sb = getSeekBar();
		    		if (sb != null && isPlayingCurrentTrack()) {
		    			sb.setProgress(0);
		    			setCurrentTimeText("0:00");
		    		}
		    	}
		        return true;
		    case 19:
		    	// delete
		    	if (cacheService != null) {
		    		cacheService.deleteCachedFile(getCurrentTrackUri());
		    	}
		    	else {
					// tell the cache service to delete the file
					Intent delIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
					delIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentTrackUri());
			    	startService(delIntent);
		    	}
		        return true;		    
		    default:
		        return super.onContextItemSelected(item);
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {	   
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
		    	String stateName = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
		    	int playerType = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);
		    	AudioItem current = (AudioItem) intent.getParcelableExtra("com.mivorio.dev847738.app989449.extra.CURRENT_ITEM");
		    	// make sure this broadcast has to do with this activity, not another one
		    	if (playerType == 2 && playlist != null
		    			&& current != null && playlist.getCurrentIndex() == currentTrackIndex
		    			&& current.matches(playlist.getCurrentItem())) {
		    		// The STATE extra must be the name of a PlaybackState constant, because
		    		// valueOf accepts nothing else.
		    		onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateName));
			    	if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
			    		updateGoToTrackItem();
			    	}
		    	}
		    	else {
		    		// not the state for our current track, so reset the UI
		    		resetSeekBar();
			    	updateControlButtons(false);
			    	stopBlinking();
		    	}
	    	}
	    	else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {
		    	// get the audio file name and current seek bar position
	    		String fileUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
		    	// Position updates for other files are dropped. For this track both the bar and
		    	// the cached progress follow the service.
		    	if (isPlayingUri(fileUri)) {
		    		int seekPos = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
		    		SeekBar sb = getSeekBar();
		    		if (sb != null){
		    			// update the seek bar and current time text field
		    			sb.setProgress(seekPos);
		    			setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
		    		}
		    		if (cacheService != null) {
		    			cacheService.setItemProgress(fileUri, seekPos);
		    		}
		    		
		    	}
	    	}
	    	else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    		// nothing to show for this activity
	    	}
	    	else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {
	    		int trackIndex = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", -1);
	    		// Follows the service to its new track when it holds this playlist. An index that
	    		// loadTrack cannot resolve leaves the screen unchanged.
	    		if (trackIndex != currentTrackIndex && isServicePlayingPlaylist()) {
	    			loadTrack(trackIndex);
	    		}
	    	}
	    	else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
	    		if (playerService != null) {
	    			setStatusText(CacheStatus.ERROR);	
	    		}
	    	}
	    }
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver {	   
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();	    	
	    	if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS".equals(action)) {
		    	String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
		    	// Progress for any uri other than the track on screen is ignored.
		    	if (fromUri == null || fromUri.length() <= 0) return;
		    	if (!fromUri.equals(getCurrentTrackUri())) return;
		    	long bytesReceived = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.PROGRESS_BYTES", 0);
		    	long totalBytes = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.TOTAL_BYTES", 0);
		    	// A total of 0 means the size is unknown. In that case only the received count is
		    	// shown and the progress bar is left untouched.
		    	if (totalBytes > 0) {
			    	setStatusText(TimeFormatter.formatProgress(context, bytesReceived, totalBytes,
			    			context.getString(R.string.downloading_x_of_y_bytesize)));
			    	showDownloadProgress(TimeFormatter.toProgressUnits(bytesReceived),
			    			TimeFormatter.toProgressUnits(totalBytes));
		    	}
		    	else {
		    		String downloadingBytesize = context.getString(R.string.downloading_x_bytesize);
		    		setStatusText(TimeFormatter.formatBytes(context, bytesReceived, downloadingBytesize));
		    	}
		    	updateDownloadItems();
	    	}
	    	else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
		    	if (fromUri == null || fromUri.length() <= 0) return;
		    	if (fromUri.equals(getCurrentTrackUri())) {
		    		setStatusText(CacheStatus.CANCELLED);
	    			hideDownloadProgress();
	    			updateDownloadItems();
		    	}
				
	    	}
	    	else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR".equals(action)) {	    		
	    		String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
		    	if (fromUri == null || fromUri.length() <= 0) return;
		    	if (!fromUri.equals(getCurrentTrackUri())) return;
		    	String message = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
		    	if (message != null && message.length() > 0) {
		    		setStatusText(context.getString(R.string.error_message, message));
		    	}
		    	else {
		    		setStatusText(CacheStatus.ERROR);
		    	}
	    		hideDownloadProgress();
	    		updateDownloadItems();
	    	}	    	
	    }
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {	   
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();	    	
	    	if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
	    		if (fromUri == null || fromUri.length() <= 0) return;
	    		if (!fromUri.equals(getCurrentTrackUri())) return;
	    		updateDownloadItems();
	    	}
	    	else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
	    		String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
	    		// Only loads of the two cache files this screen uses refresh the menu.
	    		if (filename != null && (filename.equals("audio_cache.dat") ||
	    				filename.equals("Podcast_1610990882_32255073da_cache.dat"))) {
	    			updateDownloadItems();
	    		}
	    	}
	    	else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action) ||
	    			"com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
	    		if (fromUri == null || fromUri.length() <= 0) return;
	    		if (!fromUri.equals(getCurrentTrackUri())) return;
	    		hideDownloadProgress();
	    		updateDownloadItems();
	    		setStatusText(CacheStatus.DOWNLOADED);
	    		// The stored status includes the player position when the service plays this track.
	    		saveItemStatus(fromUri, CacheStatus.DOWNLOADED);
	    	}
	    	else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
	    		if (fromUri == null || fromUri.length() <= 0) return;
	    		if (!fromUri.equals(getCurrentTrackUri())) return;
	    		setStatusText(context.getString(R.string.status_deleted));
	    		// For 4500 ms the status reads "deleted". After that it reverts to the player's
	    		// state, or to the cache's status for the track, and the menu is refreshed.
	    		if (uiHandler != null) {
	    			uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// update playerService status
			    			if (playerService != null) {
			    				if (playerService.isPlaying()) {
			    					setStatusText(CacheStatus.PLAYING);
			    				}
			    				else if (playerService.isPaused()) {
			    					setStatusText(CacheStatus.PAUSED);
			    				}
			    				else if (cacheService != null) {
			    					setStatusText(cacheService.getItemStatus(getCurrentTrackUri()));
			    				}
			    			}
			    			else if (cacheService != null) {
		    					setStatusText(cacheService.getItemStatus(getCurrentTrackUri()));
		    				}
			    			updateDownloadItems();
						}	    				
	    			}, 4500);
	    		}
				Toast.makeText(Podcast_1610990882_32255073da_Episode.this,
						context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();	    		
	    	}
	    	else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
	    		if (fromUri == null || fromUri.length() <= 0) return;
	    		if (!fromUri.equals(getCurrentTrackUri())) return;
	    		setStatusText(CacheStatus.CANCELLED);
	    		updateDownloadItems();
	    	}
	    	else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {	    		
	    		String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
		    	if (fromUri == null || fromUri.length() <= 0) return;
		    	if (!fromUri.equals(getCurrentTrackUri())) return;
		    	String message = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
		    	if (message != null && message.length() > 0) {
		    		setStatusText(context.getString(R.string.error_message, message));
		    	}
		    	else {
		    		setStatusText(CacheStatus.ERROR);
		    	}	    		
	    		updateDownloadItems();
	    	}
	    	else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	    		String fileName = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
		    	if (fileName == null || fileName.length() <= 0) return;
		    	if (!fileName.equals(getCurrentTrackUri())) return;
		    	String statusText = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATUS");
	    		if (statusText != null) {
	    			// The STATUS extra must be the name of a CacheStatus constant, because valueOf
	    			// accepts nothing else.
	    			CacheStatus status = CacheStatus.valueOf(statusText);
	    			setStatusText(status);
	    			updateDownloadItems();
	    		}
	    	}
	    }
	}
	
	/**
	 * The cache is marked PAUSED before the PAUSE intent is sent. Nothing happens unless the
	 * service is on this playlist and this track.
	 */
	private void pausePlayback() {
    	// pause
    	if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist())
	    			&& playerService.currentTrackIndex == currentTrackIndex) {
			if (cacheService != null) {
				cacheService.setItemStatus(getCurrentTrackUri(), CacheStatus.PAUSED);
			}
	    	Intent audioIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PAUSE", null,
	    				getApplicationContext(), AudioService.class);
	    	startService(audioIntent);
    	}
	}
	
	private int getSeekProgress() {
		int seekProgress = 0;
		// getSeekBar also caches the view in seekBar, which is then read directly.
		if (getSeekBar() != null) seekProgress = seekBar.getProgress();
		return seekProgress;
	}
	
	private void startPlayback(PlayerType playbackMode) {
		if (playlist == null) return;
		// Playback does nothing without a playlist that contains the current index.
		if (!playlist.isValidIndex(currentTrackIndex)) return;
		
		// play
		if (playerService != null) {
    		// make sure the player service playlist is set to this playlist
    		playerService.setPlaylist(playlist);
    		playerService.playerType = 2;
			playerService.setUseCache(true);
		}
		AudioItem item = playlist.getItem(currentTrackIndex);
		if (item == null) return;
		// Local files and bundled assets go straight to the player and bypass the cache.
		if (item.isAsset() || item.isLocalFile()) {
			// local items are played without caching
			Intent audioIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null,
    				getApplicationContext(), AudioService.class);
			// we want the service to use the currentTrackIndex
			audioIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", currentTrackIndex);
			// and we want it to use a playlist
			audioIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
			// and we want it to use the SeekBar seek position
			int seekProgress = getSeekProgress();
			audioIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekProgress);
			// update the cache
			if (cacheService != null) {
				cacheService.setItemProgress(item.uri, seekProgress);
			}
			setStatusText(CacheStatus.PLAYING);
			// start the service with the intent
            startPlayback(audioIntent);
		}
		else if (!item.type.isLiveStream() && item.isRemote()) { 
			// the item is downloadable
			if (cacheService != null) {
				if (cacheService.isCached(item.uri)) {
					// we already have it, so play it
					Intent audioIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null,
			    				getApplicationContext(), AudioService.class);
					// we want the service to use the currentTrackIndex
					audioIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", currentTrackIndex);
					// and we want it to use a playlist
					audioIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
					// and we want it to use the SeekBar seek position
					int seekProgress = getSeekProgress();
					audioIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekProgress);
					// update the cache
					cacheService.setItemProgress(item.uri, seekProgress);
					// A cached file the service was already streaming keeps the STREAMING label.
					// Otherwise it shows PLAYING.
					if (playerService != null && isPlayingUri(playerService.getCurrentItem().uri) && playerService.isStreaming()) {
						// the service was streaming it...set the state to reflect that
						setStatusText(CacheStatus.STREAMING);
					}
					else {
						setStatusText(CacheStatus.PLAYING);
					}
					startPlayback(audioIntent);
				}
				else if (playbackMode == PlayerType.STREAM) {
					// we don't already have it so it must be streamed
					Intent audioIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					// we want the service to use the currentTrackIndex
					audioIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", currentTrackIndex);
					// and we want it to use a playlist
					audioIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
					// and we want it to use the SeekBar seek position
					int seekProgress = getSeekProgress();
					audioIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekProgress);
					// update the cache
					cacheService.setItemProgress(item.uri, seekProgress);
					// An uncached track the service is already playing from a local file shows
					// PLAYING. Otherwise it shows STREAMING.
					if (playerService != null && isPlayingUri(playerService.getCurrentItem().uri) && playerService.isPlayingFromCache()) {
						// the service was playing it...set the state to reflect that
						setStatusText(CacheStatus.PLAYING);
					}
					else {
						// service was not playing it...set the state to reflect that
						setStatusText(CacheStatus.STREAMING);
					}
					startPlayback(audioIntent);
				}
				else if (canDownload(item.uri)) {
					String uri = item.uri;
					if (uri != null && uri.length() > 0) {
						// we don't already have it, so download it
						if (ConnectivityHelper.isExternalStorageAvailable()) {
							// tell the cache service to start the download
							int seekProgress = getSeekProgress();
							cacheService.setItemProgress(item.uri, seekProgress);
	    	    			// A false return from startDownload means no download was started.
	    	    			if (!cacheService.startDownload(uri, false, true,
	    	    			        Podcast_1610990882_32255073da.getPlayPendingIntent(this, playlist, currentTrackIndex, item.title, RequestCodeSource.next()))) {
	    	    				Toast.makeText(this, R.string.error_unable_to_start_download,
	    	    						Toast.LENGTH_LONG).show();
	    	    			}
						}
						else {
							Toast.makeText(this, R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG).show();
						}
					}			    			
				}
			}
			else {
				// A downloadable item cannot be handled without the cache service, so the user is
				// told instead.
				Toast.makeText(this, R.string.error_unable_to_access_cache,
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Returns "" when there is no playlist or no item at the current index.
	 */
	private String getCurrentTrackUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null) return item.uri;

		}
		return "";
	}
	
	private boolean isPlayingUri(String uri) {
    	// Null and empty uris never match, so broadcasts without a file are ignored.
    	if (uri == null || uri.length() <= 0) return false;
    	
    	return uri.equals(getCurrentTrackUri());
	}	
		
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	private boolean isServicePlayingPlaylist() {
		if (playerService != null && playlist != null &&
				playlist.isSamePlaylist(playerService.getPlaylist())) {
			return true;
		}	
		return false;
	}
	
	private boolean isOnCurrentTrack() {
		if (playlist != null) {
			return playlist.getCurrentIndex() == currentTrackIndex;
		}
		return false;
	}
	
	private boolean isPlayingCurrentTrack() {
		if (playerService != null && playlist != null &&
				playlist.isSamePlaylist(playerService.getPlaylist())
    			&& playerService.currentTrackIndex == currentTrackIndex) {
    		return true;
    	}	    	
    	return false;
	}
	
	private boolean canDownload(String uri) {
		if (cacheService == null) return false;		
		CacheStatus status = cacheService.getItemStatus(uri);			
		// A download is allowed from any status except queued, downloading, downloaded or playing.
		return (status != CacheStatus.QUEUED &&
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING);
	}
	
	private boolean isDownloading(String uri) {
		if (cacheService == null) return false;		
		CacheStatus status = cacheService.getItemStatus(uri);			
		return status == CacheStatus.DOWNLOADING;
	}
	
	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) return false;		
		CacheStatus status = cacheService.getItemStatus(uri);			
		return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
	}
	
	/**
	 * Handles play button clicks
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// start playback in the preferred mode
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1610990882_32255073da");
		}
	}
	
	/**
	 * Handles pause button clicks
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// pause playback
			pausePlayback();
		}
	}
	
	/**
	 * Binding may complete after the playlist and track are set, so the connection reconciles the
	 * playlists and refreshes the UI.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
        	//get service
        	playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        	if (playerService == null) return;
        	
        	serviceBound = true;
        	
        	setupSeekBar();

        	
        	if (playlist != null) {
        		// we're representing a playlist in this activity
        		// so find out what playlist the service is playing
        		Playlist servicePlaylist = playerService.getPlaylist();    		
        		// When the service has no playlist, or an empty one, this screen's playlist is
        		// handed to it with player type 2. That way a later PLAY intent carrying only a
        		// track index resolves against this playlist.
        		if (servicePlaylist == null || servicePlaylist.size() == 0) {
        			// the service doesn't have a playlist
        			// so set it to this activity's playlist
        			playerService.setPlaylist(playlist);
        			playerService.playerType = 2;
        		}
        		else if (playlist.isSamePlaylist(servicePlaylist)) {
        			// the service has this activity's playlist, so refresh our playlist
        			// since we might be representing a newer version of the playlist
        			playlist = servicePlaylist;
        		}
        		else {
            		// the service has another playlist; replace it unless it's active
        			switch (servicePlaylist.state) {
        			// Preparing, Playing and Paused count as an active playlist that belongs to
        			// another screen, so it is left in place. Any other state lets this screen
        			// take the service over.
        			case Preparing:
        			case Playing:
        			case Paused:
        	    		// we have a playlist but we're not playing it
        				// so they must have selected somewhere else to play
        				// so no change
        				break;
        			default:
        				// the service playlist is not "active". use our playlist
    					playerService.setPlaylist(playlist);
    					playerService.playerType = 2;
        				break;
        			}
        		}
        		// refresh the menu items
				supportInvalidateOptionsMenu();
				// if we're on the current track and the service state is paused, 
				if (playerService != null && playlist.getCurrentIndex() == currentTrackIndex &&
	    				playerService.state == PlaybackState.Paused) {
		    		// get the current item in the service
		    		AudioItem item = playlist.getCurrentItem();
		    		if (item != null && item.matches(playerService.getCurrentItem())) {
		    			// it's the current item, so blink the paused position
		    			startBlinking();
		    		}    		    			
				}
        	}
        	else {
        		// we don't have a playlist,
        		// so we're supposed to use the service's playlist (if it exists)
        		Playlist servicePlaylist = playerService.getPlaylist();
        		// With no playlist of its own, this screen adopts the service's playlist only if
        		// it is non-empty, has player type 2, and names this activity class. The name can
        		// match in full or contain the short name.
        		if (servicePlaylist != null && servicePlaylist.size() > 0
        				&& playerService.getPlayerType() == 2) {
        			// the service is playing something
        			// does the service's not-null playlist correspond to our class?
        			String activityClassName = Podcast_1610990882_32255073da_Episode.this.getClass().getName();
        			if (activityClassName.equals(servicePlaylist.className) ||
        					activityClassName.contains(servicePlaylist.classNameFragment)) {
	        			// yes it does! use the service's playlist
	        			playlist = servicePlaylist;
	        			loadTrack(playlist.getCurrentIndex());
        			}
        		} 
        	}
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// Only the player fields are cleared. serviceStartRequested stays set, so onStart will
        	// not bind again until onStop resets it.
        	serviceBound = false;
        	playerService = null;
        }
    };
    
    /**
     * The cache connection loads both cache files, then restores status, progress and menu for the
     * shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
        	//get service
        	cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();        	        
        	cacheServiceBound = true;
        	
        	// load the default and any "other" cache
        	if (cacheService != null) {
	        	// Selects the shared default cache file first, then merges this screen's own file.
	        	// onStart repeats the same pair.
	        	cacheService.selectFile("audio_cache.dat");
	        	cacheService.loadAndMerge("Podcast_1610990882_32255073da_cache.dat");
	        	
	        	if (playlist != null) {        		
	        		AudioItem item = playlist.getItem(currentTrackIndex);
	        		if (item != null) {
	        			// update the status text
	        			updateCacheStatus(item.uri);
	        			if (playerService != null) {
	        				boolean sameTrack = playlist.isSamePlaylist(playerService.getPlaylist()) &&
	    	    					playerService.currentTrackIndex == currentTrackIndex;
	        				// When the service is on this track, setupSeekBar already took the
	        				// position from the service. The saved cache progress is only used
	        				// otherwise.
	        				if (!sameTrack) {
	        					// the service isn't on this track, so restore the saved progress
		        				restoreSeekProgress(item.uri);
		        			}
	        			}
	        			else {
	        				// no service. restore progress
		        			restoreSeekProgress(item.uri);
	        			}
	        		}
	        		// Menu items are refreshed once the cache can report this track's status.
	        		updateDownloadItems();
	        	}
        	}
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	cacheServiceBound = false;
        	// Until the cache service reconnects, the download paths fall back to intents sent to
        	// the service.
        	cacheService = null;
        }
    };
    
    /**
     * Returns before touching currentTrackIndex when there is no playlist or no item at index. A
     * bad index therefore leaves the previous track shown.
     */
    private void loadTrack(int index) {
    	if (playlist == null) return;
    	
    	AudioItem track = playlist.getItem(index);
    	if (track == null) return;

    	// save the track index so we can use this
    	// in case the activity is recreated
    	currentTrackIndex = index;
    	
    	// get a reference to the current activity
    	Podcast_1610990882_32255073da_Episode activity = Podcast_1610990882_32255073da_Episode.this;
		
		String title = track.title;
		String description = track.description;
		String dateString = "";
    	if (track.date != null && track.date.length() > 0) {
        	Date trackDate = DateParser.parse(track.date);
        	Date nowDate = new Date();
        	if (trackDate != null) {
        		// Relative, abbreviated text at minute granularity. A date string that cannot be
        		// parsed is shown as it stands.
        		dateString = DateUtils.getRelativeTimeSpanString(trackDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
        				DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        	}
        	else {
        		dateString = track.date;
        	}
    	}
    		
		// populate the UI with the activity-specific stuff
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) titleText.setText(title);

		TextView trackText = (TextView) findViewById(R.id.track_text);
		String trackCount = "";
		if (currentTrackIndex != -1 && playlist != null) {
			// The index is zero-based, so index 0 of 12 items reads as 1 of 12.
			trackCount = activity.getString(R.string.x_of_y, (currentTrackIndex + 1), playlist.size());
			if (trackText != null) {
				trackText.setText(trackCount);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);		
		if (dateString != null && dateString.length() > 0) {
			if (dateText != null) {
				dateText.setText(dateString);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			if (description != null) {
				descriptionText.setText(description);
			}
			else {
				descriptionText.setText(activity.getString(R.string.no_description));
			}
		}
		
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistView = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		boolean hasArtist = (track.artist != null && track.artist.length() > 0);
		if (hasArtist) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistView != null) {
				artistView.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(track.artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistView != null) {
				artistView.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		
		// update the status text
		updateCacheStatus(track.uri);
		
		CacheStatus trackStatus = getCacheStatus(track.uri);
		// The download bar stays visible only if this track is currently downloading.
		if (trackStatus != CacheStatus.DOWNLOADING) {
			// don't show the download progress bar
			hideDownloadProgress();
		}
		
		
		// restore the seek bar progress
		restoreSeekProgress(track.uri);
		if (track.duration > 0) {
			setTotalTimeText(TimeFormatter.formatDuration(track.duration));
			if (getSeekBar() != null) {
				// track.duration is scaled by 1000 to match the positions fed to the bar. A
				// duration of 90 gives a max of 90000.
				getSeekBar().setMax(track.duration * 1000);
			}
		}
		updateGoToTrackItem();
		
		updateDownloadItems();
		
		// Brings buttons, seek bar and status in line with the service's state once the UI shows
		// the new track.
		syncWithService();
		
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AudioLabelFormatter.getLabel(activity, activity.activityId) + ")",
				"Show Track", title);
    }
    
    private void updateGoToTrackItem() {
    	if (goToTrackItem != null) {
    		boolean visible = goToTrackItem.isVisible();
    		// Go-to-track is shown only when the service plays this playlist and its current index
    		// is a different track.
    		boolean show = (playerService != null && currentTrackIndex != -1 && isServicePlayingPlaylist() && !isOnCurrentTrack());
    		// The menu is invalidated only when visibility actually changes. This avoids
    		// rebuilding it on every broadcast.
    		if (visible != show) {
    			goToTrackItem.setVisible(show);
    			supportInvalidateOptionsMenu();
    		}
    	}
    }
    
    private void updateDownloadItems() {
    	if (cacheService != null && playlist != null) {
    		boolean refreshMenu = false;
			String uri = getCurrentTrackUri();			
    		boolean downloadable = false; 
    		AudioItem track = playlist.getItem(currentTrackIndex);
    		if (track != null && track.isRemote() && !cacheService.isCached(uri)) downloadable = true;
    		if (downloadItem != null) {
    	    	boolean visible = downloadItem.isVisible();
    	    	boolean show = (downloadable && canDownload(uri));
    	    	if (visible != show) {
    	    		downloadItem.setVisible(show);
    	    		refreshMenu = true;
    	    	}
    		}	    	
	    	if (cancelDownloadItem != null) {
		    	boolean visible = cancelDownloadItem.isVisible();
		    	// Here cancel is shown only while the status is DOWNLOADING. A queued item does
		    	// not count.
		    	boolean show = (downloadable && isDownloading(uri));
		    	if (visible != show) {
		    		cancelDownloadItem.setVisible(show);
		    		refreshMenu = true;
		    	}
	    	}
	    	if (deleteItem != null) {
	    		boolean visible = deleteItem.isVisible();
	    		boolean show = (track != null && track.isRemote() && cacheService.isCached(getCurrentTrackUri()));
	    		if (visible != show) {
		    		deleteItem.setVisible(show);
		    		refreshMenu = true;
		    	}
	    	}
	    	// Each changed item sets refreshMenu, so the menu is rebuilt at most once per call.
	    	if (refreshMenu) {
	    		supportInvalidateOptionsMenu();
	    	}
    	}
    	else {
    		// Without a cache service or playlist, all download items are hidden.
    		boolean refreshMenu = false;
    		if (downloadItem != null && downloadItem.isVisible()) {
    			downloadItem.setVisible(false);
    			refreshMenu = true;
    		}	    	
	    	if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
	    		cancelDownloadItem.setVisible(false);
	    		refreshMenu = true;
	    	}
	    	if (deleteItem != null && deleteItem.isVisible()) {
	    		deleteItem.setVisible(false);
	    		refreshMenu = true;
	    	}
	    	if (refreshMenu) {
	    		supportInvalidateOptionsMenu();
	    	}
    	}
    }   
    
    private CacheStatus getCacheStatus(String uri) {
		CacheStatus status = CacheStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getItemStatus(uri);
		}
		return status;    	
    }
    
    private void setStatusText(String value) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(value);
		}
    }
	
	/**
	 * Status labels come from CacheStatus.getLabel. The status view is looked up lazily.
	 */
	private void setStatusText(CacheStatus status) {
    	if (statusText == null) {
    		statusText = (TextView) findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
    		// STOPPED and READY are shown as an empty status line, not as a label.
    		if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
    			statusText.setText("");
    			return;
    		}
    		statusText.setText(status.getLabel(this));
    	}
    }
    
    private void updateCacheStatus(String uri) {
    	if (cacheService != null) {
    		setStatusText(cacheService.getItemStatus(uri));
		}   	
    }
    
    // Hides the progress bar used by file downloads
	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
    }
	
	private void showDownloadProgress(int position, int max) {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setMax(max);
			downloadProgressBar.setProgress(position);
			// hide the progress bar once we've reached 100%
			if (position >= max) {
				downloadProgressBar.setVisibility(View.GONE);
			}
			else {
				downloadProgressBar.setVisibility(View.VISIBLE);
			}				
		}
	}
	
	// stores the item status in the cache, with the player position if there is one
	private void saveItemStatus(String uri, CacheStatus status) {
		// Nothing is stored without a uri, a cache service and a playlist.
		if (uri != null && cacheService != null && playlist != null) {
			int position;
			if (playerService != null && isPlayingCurrentTrack()) {
				position = playerService.getPosition();
			}
			else {
				position = -1;
			}
			// With no player service, or one on another track, the position is -1, so only the
			// status is stored and any saved position is left alone.
			if (position != -1) {
				cacheService.setItemState(uri, position, status);
				return;
			}
			cacheService.setItemStatus(uri, status);
		}
	}
	
	private void restoreSeekProgress(String uri) {
		if (cacheService != null) {        		
			int currentProgress = cacheService.getItemProgress(uri);
			// A saved progress of 0 is not applied. The bar keeps its current value.
			if (currentProgress > 0 && getSeekBar() != null) {
				seekBar.setProgress(currentProgress);
				setCurrentTimeText(TimeFormatter.formatMillis(currentProgress));
			}
		}
	}
	
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
    
    private void setupSeekBar() {
    	// Always looked up again, since onStop clears the field. Without a bound service it
    	// returns before attaching the listener, so dragging does nothing until the bind
    	// completes.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar == null || playerService == null) return;

    	boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(playerService.getPlaylist())) &&
    					 playerService.currentTrackIndex == currentTrackIndex;
    	// if the playlist is the same as the service playlist and the current track index is the same
    	// then set the seek position to that of the service
    	if (playerService.isPrepared() && isCurrentTrack) {
	    	// the service knows the duration, so use it
	    	// for the total time text and the seek range
	   		seekBar.setMax(playerService.getDuration());
	   		int pos = playerService.getPosition();
	    	if (pos > 0) {
	        	seekBar.setProgress(pos);
	        	setCurrentTimeText(TimeFormatter.formatMillis(pos));
	        }
	        else {
	        	seekBar.setProgress(0);
	        	setCurrentTimeText("0:00");
	        }
			int length = playerService.getDuration();
	        if (length > 0) {
	        	setTotalTimeText(TimeFormatter.formatMillis(length));
	        } 		  
	        else {
	        	setTotalTimeText("0:00");
	        }
			if (playerService.isPlaying()) {
	    	    // Starts the once-a-second position polling. It only starts while the service is
	    	    // playing.
	    	    seekBar.postDelayed(seekProgressUpdater, 1000);
	    	}    		
    	}
    	else {
    		AudioItem track = null;
    		if (playlist != null) {
    			track = playlist.getItem(currentTrackIndex);
    		}
    		if (cacheService != null && track != null) {
		    	// we're either not playing or the track index doesn't match
				// so we have to get the seek position from the cache
    			int currentProgress = cacheService.getItemProgress(track.uri);
	    		if (currentProgress > 0) {
	    			seekBar.setProgress(currentProgress);
	    			setCurrentTimeText(TimeFormatter.formatMillis(currentProgress));
	    		}
	    		else {
	    			seekBar.setProgress(0);
	    			setCurrentTimeText("0:00");
	    		}
    		}
    		else {
    			// can't advance
    			seekBar.setProgress(0);
    		}
    	}
    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// user is seeking
				if (fromUser && playerService != null) {					
					// if the playerService is playing this playlist
					// and it is the current track, then update the service
					if (playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) &&
							playerService.currentTrackIndex == currentTrackIndex) {
						playerService.seekTo(progress);
					}
					// in either case (playing or not) update the current time display
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
					if (cacheService != null) {
						cacheService.setItemProgress(getCurrentTrackUri(), progress);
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
    	// update the control buttons
    	updateControlButtons(playerService.isPlaying() && isCurrentTrack);
	}
    
    // updates the play/pause button state
    private void updateControlButtons(boolean isPlaying) {
    	if (playButton == null) {
    		// if the play button is null, get it
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (buttonsView == null) {
    		buttonsView = findViewById(R.id.buttons);
    	}
    	if (buttonsView != null) {
    		// The shared container switches handlers, so tapping it pauses while playing and plays
    		// otherwise.
    		buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    	}
    	if (playButton != null) {
    		// visible if not playing
            if (isPlaying) {
            	playButton.setVisibility(View.GONE);
            }            	
            else {
            	playButton.setVisibility(View.VISIBLE);
            }
    	}
    	if (pauseButton != null) {
    		// visible if playing
            if (isPlaying) {
            	pauseButton.setVisibility(View.VISIBLE);
            }
            else {
             	pauseButton.setVisibility(View.GONE);
            }
    	}
    }
    
    private void setTotalTimeText(String value) {
    	if (totalTimeText == null) {
    		totalTimeText = (TextView) findViewById(R.id.time_total);
    	}
    	if (totalTimeText != null) {
    		totalTimeText.setText(value);
    	}
    }
    
    private void setCurrentTimeText(String value) {
    	if (currentTimeText == null) {
    		currentTimeText = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeText != null) {
    		currentTimeText.setText(value);
    	}
    }
    
    /**
     * startService keeps the service running after this activity unbinds in onStop. The bind gives
     * direct access to the player.
     */
    private void startPlayback(Intent intent) {
    	// start the service and bind so we can use stopService()
		startService(intent);
		// The seek bar is first set up in onServiceConnected when the bind completes. If already
		// bound, it is refreshed now.
		if (!serviceBound) {
			serviceStartRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		// already bound
		setupSeekBar();
    }
    
    private Runnable seekProgressUpdater = new Runnable() {
		@Override
		public void run() {
	    	// see if we're active
	    	if (seekBar != null && playerService != null &&
	    			(playerService.isPlaying() || playerService.isPaused())) {
		    	boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(playerService.getPlaylist())) &&
						 playerService.currentTrackIndex == currentTrackIndex;
	
				// we have to determine the new current position corresponding to the progress
				if (isCurrentTrack) {
					// if we're on the current track
					// get the current service position
					int position = playerService.getPosition();
					if (position > 0) {
						// we have a valid position
						// so update the seek bar and position text fields
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				// Repeats every 1000 ms only while playing. A pause ends the loop, and
				// setupSeekBar starts it again.
				if (playerService.isPlaying()) {
					// if we're still playing, a second later, update the SeekBar
					seekBar.postDelayed(seekProgressUpdater, 1000);
				}
				// if we're paused, we don't have to do anything
				// we'll reenter this when the play button is pressed again
			}
		}
	};
    
    private void startBlinking() {
		if (blinker != null) blinker.start();
    }
    
    /**
     * After stopping, the time is forced visible, since the blinker may have left it hidden.
     * Nothing happens without the time view.
     */
    private void stopBlinking() {
		if (blinker != null) {
    		if (currentTimeText != null) {
    			blinker.stop();
    			currentTimeText.setVisibility(View.VISIBLE);
    		}
    	}
    }

    private void syncWithService() {
    	if (playerService != null) {
    		// syncWithService reads the service's state directly instead of waiting for a
    		// broadcast. It does nothing when unbound.
    		updateControlButtons(playerService.isPlaying());
    		PlaybackState state = playerService.getState();
    		if (state == PlaybackState.Playing) {
    			setupSeekBar();
				stopBlinking();
				setStatusText(resolveCacheStatus(getCurrentTrackUri(), CacheStatus.PLAYING));
    		}
    		else if (state == PlaybackState.Paused) {
    	    	startBlinking();
    	    	setStatusText(CacheStatus.PAUSED);
    		}
    		else if (state == PlaybackState.Stopped) {
    			// we're not playing this track
				resetSeekBar();
    			stopBlinking();
				setStatusText(resolveCacheStatus(getCurrentTrackUri(), CacheStatus.STOPPED));
    		}
    		else if (state == PlaybackState.Preparing) {
    			stopBlinking();
    			if (playlist != null) {
    				AudioItem item = playlist.getItem(currentTrackIndex);
	    			if (item != null && item.isRemote() &&
	    					(cacheService == null || !cacheService.isCached(item.uri))) {
	    				setStatusText(getString(R.string.buffering));
	    			}
    			}
    		}
    	}
    }
    
    // updates the UI for a playback state reported by the player service
    private void onPlaybackStateChanged(PlaybackState state) {
    	updateControlButtons(state == PlaybackState.Playing);
    	if (state == PlaybackState.Playing) {
    		setupSeekBar();
    		stopBlinking();
    		setStatusText(resolveCacheStatus(getCurrentTrackUri(), CacheStatus.PLAYING));
    	}
    	else if (state == PlaybackState.Paused) {
    		startBlinking();
    		setStatusText(CacheStatus.PAUSED);
    	}
    	else if (state == PlaybackState.Stopped) {
    		resetSeekBar();
    		stopBlinking();
    		setStatusText(resolveCacheStatus(getCurrentTrackUri(), CacheStatus.STOPPED));
    	}
    	else if (state == PlaybackState.Preparing) {
    		stopBlinking();
    		if (playlist != null) {
    			AudioItem item = playlist.getItem(currentTrackIndex);
    			if (item != null && item.isRemote() &&
    					(cacheService == null || !cacheService.isCached(item.uri))) {
    				setStatusText(getString(R.string.buffering));
    			}
    		}
    	}
    }
    
    /**
     * The cache's own status for the file wins over the caller's default.
     */
    private CacheStatus resolveCacheStatus(String fileName, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getItemStatus(fileName);
		}
		// NONE means the cache knows nothing about the file. The caller's fallback, PLAYING or
		// STOPPED, is shown instead.
		if (status != CacheStatus.NONE) return status;
		return defaultStatus;
	}
}
