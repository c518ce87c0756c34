/*
 * Shows one podcast's episodes in a RecyclerView and drives playback, downloads and per-episode
 * actions through two bound services: the audio player and the audio cache. onCreate either builds
 * the playlist at once from four parallel resource arrays or asks the playlist manager service to
 * load or expand it. Results come back as local broadcasts to PlaylistManagerReceiver, which swaps
 * in the new playlist, syncs it to the player and refreshes the adapter. onStart binds both
 * services and registers the receivers, and onStop saves the playlist, unbinds and unregisters in
 * the reverse direction. The connections, receivers and CacheRefreshTask share the playlist,
 * audioService and audioCacheService fields, and any of them may run first.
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

public class Podcast_1611070871_013703daba extends MivorioActivity implements View.OnClickListener, EpisodeViewHolder.EpisodeClickListener,
        EpisodeViewHolder.ContextMenuListener, EpisodeAdapter.AdapterItemListener, EpisodeAdapter.AdapterCallbacks {
	/**
	 * Shared by every instance; when false, the "download" and "download and play" context entries
	 * are never added, though cancel, stream and the others still are.
	 */
	private static boolean downloadMenuEnabled = true;
	/**
	 * One checker serves every instance; isParentReachable asks it about the "material" parent
	 * key.
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}
    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Podcast_1611070871_013703daba_activity_title);
    }
    private static String getEventPrefix() {
    	// Yields "podcast_event".
    	return "Podcast".toLowerCase() + "_event";
    }
    /**
     * Set the contentView for the Activity's UI.
     */
    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
    /**
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState  If the activity is being re-initialized after
	 *                            previously being shut down then this Bundle contains the data it most
	 *                            recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers every receiver through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1611070871_013703daba_activity_title);
        // The list's transport bar (audio_main's music_controls stub), whose buttons call onClick.
        ((ViewStub) findViewById(R.id.music_controls)).inflate();
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);      
        // Becomes true only when a track-info load was in flight when the state was saved;
        // together with showingTrackInfo it forces the playlist load below to use a zero max age.
        boolean showTrackInfo = false;
        // The bundle keys read here must match those written in onSaveInstanceState, or the
        // restored values silently fall back to null, false or zero.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null) {
        		showTrackInfo = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	// The status line is put back at once, so an error shown before rotation survives it.
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }		      
        boolean fromNotification = false;
        Intent intent = getIntent(); 
        if (intent != null) {
        	// The extra is honoured only on a fresh launch, so a rotation does not start the same
        	// track again; -1 means no request.
        	autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }       
        // A fresh launch that did not come from the notification asks to start track 0. The
        // request is consumed by whichever of setupAdapter or the audio connection runs last with
        // both a playlist and a service.
        autoStartPending = savedInstanceState == null && !fromNotification;
        // When the manager is already loading or expanding, nothing new is requested, and the
        // result arrives through PlaylistManagerReceiver instead.
        if (!Podcast_1611070871_013703daba_PlaylistManager.isLoadingOrExpanding(this)) {	
	        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1611070871_013703daba_track_types, R.array.Podcast_1611070871_013703daba_track_files);
	        if (playlistExpandable) {	
	        	// Keeps the refresh action in the options menu; only expandable playlists can be
	        	// refreshed.
	        	needRefreshAction = true;
	        	// Pass cacheMillisecs of zero (i.e. expire immediately) if there is a pending track info load,
	        	// or if we were showing the track info when we lost focus; otherwise a day.
	        	loadPlaylist((showingTrackInfo || showTrackInfo) ? 0L : 86400000L);
        	}
        	else {
        		// Non-expandable path: the playlist is built here from the file, title,
        		// description and type arrays, with the same id, load mode and class name that
        		// expandPlaylist uses, and shown at once.
        		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        		expander.id = "Podcast_1611070871_013703daba/podcast_playlist_15";
        		expander = expander.addTracks(this, R.array.Podcast_1611070871_013703daba_track_files, R.array.Podcast_1611070871_013703daba_track_titles, R.array.Podcast_1611070871_013703daba_track_descriptions, R.array.Podcast_1611070871_013703daba_track_types);
        		expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
        		expander.shuffleMode = currentShuffleMode();
        		expander.repeatMode = Playlist.RepeatMode.OFF;
        		expander.className = "com.mivorio.dev847738.app989449.Podcast_1611070871_013703daba_Episode";
        		playlist = expander.build();
        		setupAdapter();
        	}
        }
        else {
        	// We're loading a playlist.  Updates will come to us via PlaylistManagerReceiver.
        	if (savedInstanceState == null) {
	        	playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1611070871_013703daba_track_types, R.array.Podcast_1611070871_013703daba_track_files);
	        	needRefreshAction = playlistExpandable;
        	}
        	// Only expansion, not a plain load, shows the refresh spinner; a load that finds
        	// nothing triggers an expansion, which shows it then.
        	if (Podcast_1611070871_013703daba_PlaylistManager.isExpanding(this)) {
	        	showRefreshing();        		
        	}
        }    
        // Hardware volume keys then adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	// The default display may be null, in which case lastRotation stays at -1.
        	lastRotation = display.getRotation();
        }
    }	
 	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
        // Read again on each start, so a change made in the preferences screen takes effect when
        // returning here.
        playerType = PodcastPreferences.getPlayMode(this);
        // audioBinding covers the gap between bindService and onServiceConnected, so a second
        // onStart in that gap does not bind twice. onStop clears both flags after unbinding.
        if (!audioBound && !audioBinding) {
        	audioBinding = true;
        	Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
        	bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
        	cacheBinding = true;
        	// The cache service is started as well as bound, so it keeps running after onStop
        	// unbinds it.
        	Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    		startService(intent);
    		bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }        
        else if (cacheBound && audioCacheService != null) {
        	audioCacheService.selectFile("audio_cache.dat");
        	audioCacheService.loadAndMerge("Podcast_1611070871_013703daba_cache.dat");
        }
        // Every receiver below is registered only when its field is null; onStop unregisters it
        // and nulls the field, so each start registers exactly once.
        if (cacheReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
        	filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
        	filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	cacheReceiver = new AudioCacheServiceReceiver();
        	if (cacheReceiver != null) {
        		localBroadcastManager.registerReceiver(cacheReceiver, filter);
        	}
        }        
        if (audioReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
        	filter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
        	filter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
        	filter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioReceiver = new AudioServiceReceiver();
        	if (audioReceiver != null) {
        		localBroadcastManager.registerReceiver(audioReceiver, filter);
        	}
        }   
		if (ringtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.mivorio.dev847738.app989449.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver();
        	if (ringtoneReceiver != null) {
        		localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        	}
        }        
		if (playlistReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.Podcast_1611070871_013703daba.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.mivorio.dev847738.app989449.Podcast_1611070871_013703daba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.mivorio.dev847738.app989449.Podcast_1611070871_013703daba.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.mivorio.dev847738.app989449.Podcast_1611070871_013703daba.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.mivorio.dev847738.app989449.Podcast_1611070871_013703daba.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null) {
        		localBroadcastManager.registerReceiver(playlistReceiver, filter);
        	}
        }   
    }
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on restart. EXPANDED status re-expands from the
		// resources; SAVED reloads the JSON file, accepting a copy up to a day old.
		if (playlistExpandable) {
			AdHelper.refresh();
    		PlaylistStatus status = Podcast_1611070871_013703daba_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
	    super.onPause();
		// The first fully visible row is saved here and read back by restoreListPosition when the
		// adapter is next set up.
		saveListPosition();
		retainingInstance = false;
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));	
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
	    super.onStop();
	    // The playlist is not saved when the manager is already saving or expanding, since that
	    // work is still running.
	    if (playlistExpandable) {
			if (!Podcast_1611070871_013703daba_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
	    }
	    // Cancelled before the cache service is unbound, so the task stops touching it; the task
	    // checks isCancelled between items.
	    if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
	    }
	    if (audioBound || audioBinding) {
	    	unbindService(audioConnection);
	    	audioBound = false;
	    	audioBinding = false;
	    }      
        // The adapter is detached from the cache before the unbind, so rows drawn after this point
        // do not query a service this activity no longer holds.
        RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
        if (adapter != null) {
        	((EpisodeAdapter)adapter).setCacheControl((AudioCacheControl)null);
        }   
        // Uses the reference while it is still set; it is nulled a few steps later. It may already
        // be null if the connection never completed.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheBinding) {
        	unbindService(cacheConnection);     
        	cacheBound = false;
        	cacheBinding = false;
        	audioCacheService = null;
        }
        if (cacheReceiver != null) {
        	localBroadcastManager.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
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
        // These views are looked up again lazily by setTrackTitle and the position handler when
        // next needed.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so the next menu creation does not start the
        // spinner.
        hideRefreshing();
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Any metadata load still running is cancelled; onSaveInstanceState has already run by
		// this point, so pendingItem was saved before being cleared here.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
    /* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle) */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Written only while a load is pending. On recreation its presence tells onCreate to
		// reload the playlist with zero max age.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}	
		savedInstanceState.putString("LastBad7Html", lastBadHtml);		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the open dialog; otherwise the last stored
		// trackInfoScrollY is not written, and onCreate reads 0.
		if (showingTrackInfo) {
            if (trackInfoView != null) {                	            	
            	View scrollView = trackInfoView.findViewById(R.id.scrollview);
            	if (scrollView != null) {
            		trackInfoScrollY = scrollView.getScrollY();
            		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            	}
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
	    savedInstanceState.putString("StatusText", statusText);
 	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	private void expandPlaylist() {
		// The manager gets a playlist shell with this list's id and modes through its static
		// current playlist, plus the resource ids to fill it. It saves the result to the JSON
		// file. PlaylistManagerReceiver then handles the EXPANDED broadcast.
		Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611070871_013703daba.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1611070871_013703daba_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast_1611070871_013703daba/podcast_playlist_15";
		expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = "com.mivorio.dev847738.app989449.Podcast_1611070871_013703daba_Episode";
		Podcast_1611070871_013703daba_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1611070871_013703daba_track_files);
		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1611070871_013703daba_track_titles);
		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1611070871_013703daba_track_descriptions);
		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1611070871_013703daba_track_types);
		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611070871_013703daba_playlist.json");
		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);	
		showRefreshing();
	}
	private void setupAdapter() {
		// Returns early before the auto-play checks, so an auto-play request waits until an
		// adapter exists.
		if (recyclerView == null) {
			return;
		}
		final RecyclerView.Adapter oldAdapter = recyclerView.getAdapter(); 
		// The first call creates the adapter. Later calls only swap the playlist and cache control
		// into it, so the adapter and its listeners stay attached.
		if (oldAdapter == null) {		
			// audioCacheService may still be null here; cacheConnection hands it to the adapter
			// once connected.
			EpisodeAdapter newAdapter = new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1611070871_013703daba);
			recyclerView.setAdapter(newAdapter);
		}
		else {
			EpisodeAdapter oldEpisodeAdapter = (EpisodeAdapter)oldAdapter;  
			if (oldEpisodeAdapter != null) {
				oldEpisodeAdapter.setPlaylist(playlist);				
				if (audioCacheService != null) {
					oldEpisodeAdapter.setCacheControl(audioCacheService);
				}
			}
		}
		// Runs after every playlist swap, so a refresh returns to the saved row rather than the
		// top.
		restoreListPosition();	
		// Auto-play needs both a playlist and a bound service. Example: launched with
		// AutoPlayTrack 3 while the service is stopped, playEpisode(3) runs and autoPlayTrack
		// becomes -1.
		if (playlist != null && audioService != null) {
			// Auto-play only fires when the service is stopped, or is paused on another list.
			// Either way the request is cleared so it is not retried on the next adapter refresh.
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playEpisode(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoStartPending = false;
			}
			else if (autoStartPending) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playEpisode(0);
				}
				autoStartPending = false;
			}
		}
	}
	@Override
	public final void openEpisode(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION from a detached row, are ignored.
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast_1611070871_013703daba_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);     
        intent.putExtra("TRACK_INDEX", position); 
		// The episode screen reads the playlist from the manager's static slot rather than from
		// the intent, so it is set before launching.
		Podcast_1611070871_013703daba_PlaylistManager.setCurrentPlaylist(playlist);
		// An interstitial ad may run first; EpisodeLaunchAction starts the intent afterwards.
		AdHelper.runWithInterstitial(this, new EpisodeLaunchAction(this, intent));       
	}	
	/**
	 * The playlist cursor moves even when no item or service is available, so the list highlights
	 * the chosen row regardless.
	 */
	private void playEpisode(int position) {		
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}
		// Playback needs the row's item and a bound service; otherwise only the cursor has moved.
		if (item != null && audioService != null) {
	        // The service gets this playlist each time, so playing from this screen always
	        // replaces what it held before.
	        audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
			intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				// A stored progress resumes the episode: 42000 is sent as SEEK_TO 42000. A
				// negative value means none, and the extra is left out.
				int seekTo = audioCacheService.getItemProgress(item.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekTo);
				}
			}
       		startService(intent);
			// Nulled so setTrackTitle looks the view up again after playback starts.
			trackTitleView = null;
       		// The play intent doubles as the bind intent when the service was not yet bound,
       		// marking the bind as in progress.
       		if (!audioBound) {
       			audioBinding = true;
       			bindService(intent, audioConnection, BIND_AUTO_CREATE);	
       		}
		}
	}
	private Playlist.ShuffleMode currentShuffleMode() {
		// Starts as SEQUENTIAL; playlists built, expanded or loaded here take this mode.
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;    
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode; 
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();	
			}
			else {
        		result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	/**
	 * Applies the mode to the service and this playlist, and stores its enum name under
	 * REPEAT_MODE in the sound-board preferences with a synchronous commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences soundBoardPrefs = getSharedPreferences("com.mivorio.dev847738.app989449.SoundBoardActivity", Context.MODE_PRIVATE);
		if (soundBoardPrefs != null) {
			SharedPreferences.Editor prefsEditor = soundBoardPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		// Menu choices pass null and show no toast; the repeat indicator passes a message.
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				// One toast is reused, so quick taps on the repeat indicator replace its text
				// instead of queueing several toasts.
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
    private void restoreListPosition() {
        // Activity-private preferences; with nothing stored, the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
	        int listIndex = prefs.getInt("listIndex", 0);        
	        if (layoutManager != null) {
	        	layoutManager.scrollToPosition(listIndex);
	        }
        }
    }

    private void saveListPosition() {    	
    	if (layoutManager != null) {
	    	// NO_POSITION (for example an empty list, or no row fully visible) is saved as 0.
	    	int index = layoutManager.findFirstCompletelyVisibleItemPosition(); 
	        if (index == RecyclerView.NO_POSITION) {
	            index = 0;
	        }
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null) {
	                editor.putInt("listIndex", index);
	                // The playback state name and current index are stored with the row position
	                // in one commit.
	                if (playlist != null) {
	                    editor.putString("playerState", playlist.state.name());
	                    editor.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	                editor.commit();
	            }
	        }
    	}
    }
    /*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is either forced onto the toolbar with its icon or removed from the menu
		// altogether.
		if (showShareAction) {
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
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed (startProgressWhenReady) is started now that refreshItem is set.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady) {
	        	showRefreshing();
	        }		
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current" is offered only while the service plays this playlist and it has a
		// current track; -1 means none.
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playingIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(playingThisPlaylist && playingIndex != -1);
			}
			else {
				gotoCurrentItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
    /*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A true result ends handling here. false passes the item to the superclass, as happens
		// for repeat items when no playlist exists and for both shuffle items.
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.shuffle_mode_off:
				result = false;
				break;		
			case R.id.shuffle_mode_on:
				result = false;
				break;		
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			}
				break;
			case R.id.share: {
				// Share text priority: the service's now-playing title and current URI; else the
				// playlist's current item; else a label for trackIndex. Example: title T and URI U
				// give "listening_to(T) U".
				String textToShare = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					// A title equal to the no_track string is treated as no title, so only the URI
					// is shared.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {	
						textToShare = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null) {
						if (textToShare.length() > 0) {
							textToShare += " ";
						}
						textToShare += item1.uri;
					}
				} 
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					textToShare = getListeningText(playlist.getCurrentItem());
				}							
				if (textToShare.length() == 0) {
	            	textToShare = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, trackIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, textToShare);				
				startActivity(intent);
				break;
			}
			case R.id.refresh: {
				// The row is saved before expanding because the expanded playlist is swapped into
				// the adapter, and setupAdapter restores the row from this value.
				saveListPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast_1611070871_013703daba");
				Analytics.trackEvent("Podcast", "Refresh", null);
				break;
			}
			case R.id.goto_current_track: 
				// Opens the episode screen on the track the service is playing, or explains with a
				// toast that nothing from this list is playing.
				if (playlist != null && audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int playingIndex = playlist.getCurrentIndex();
					if (playingThisPlaylist && playingIndex != -1) {
						Intent newIntent = new Intent(this, Podcast_1611070871_013703daba_Episode.class);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);     
				        newIntent.putExtra("TRACK_INDEX", playingIndex); 
						Podcast_1611070871_013703daba_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(newIntent);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					// The stop is sent as a service command rather than a direct call, like the
					// other transport actions here.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				result = false;
		}		
		if (result) {
			return result;
		}
		return super.onOptionsItemSelected(item); 
	}	
	/**
	 * False when either the service or the playlist is missing, so callers that get true may use
	 * audioService without a null check.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}
	/**
	 * Fills the context menu of a list row. Group ids: 11 download and play, 12 download, 13 cancel download,
	 * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the row position;
		// onContextItemSelected reads both back.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}		
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Download, play, rewind and delete entries need the cache service, so without it only the
		// share entry can appear.
		if (audioCacheService != null) {
			boolean playingThisPlaylist = isPlayingThisPlaylist();
			boolean isThisEntry = playingThisPlaylist && playlist.isCurrentIndex(position);
			// Remote, non-local items not yet in the cache get download and stream choices. Local
			// or cached items get plain play controls.
			if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
				if (downloadMenuEnabled) {
					CacheItem.CacheStatus downloadStatus = audioCacheService.getItemStatus(item.uri);
					// Downloading is offered unless the item is already queued, downloading,
					// downloaded or playing. Example: STREAMING allows it, but "download and play"
					// is left out.
					boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED
							&& downloadStatus != CacheItem.CacheStatus.DOWNLOADING
							&& downloadStatus != CacheItem.CacheStatus.DOWNLOADED
							&& downloadStatus != CacheItem.CacheStatus.PLAYING;
					if (canDownload) {
						boolean streaming = (audioCacheService.getItemStatus(item.uri) == CacheItem.CacheStatus.STREAMING);
						if (!streaming) {
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				boolean downloading = (audioCacheService.getItemStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
				if (downloading) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheStatus streamStatus = audioCacheService.getItemStatus(item.uri);
				// Streaming is offered unless the item is already streaming, downloading,
				// downloaded or playing.
				boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
						&& streamStatus != CacheItem.CacheStatus.PLAYING;
				if (canStream) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
				// isThisEntry is true only when isPlayingThisPlaylist was true, which requires
				// audioService to be non-null.
				boolean playbackActive = isThisEntry && audioService.isPlaying();
				if (playbackActive) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				boolean stoppable = (isThisEntry && (audioService.isPlaying() || audioService.isPaused()));
				if (stoppable ) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getItemProgress(item.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else {
				// Cached or local items read the playback state from the playlist rather than the
				// service; Preparing counts as pausable and anything but Stopped as stoppable.
				boolean playbackActive = isThisEntry && (playlist.state == AudioService.PlaybackState.Playing);
				if (!playbackActive) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if (isThisEntry) {
					if (playlist.state == AudioService.PlaybackState.Playing || playlist.state == AudioService.PlaybackState.Preparing) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (playlist.state != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);					
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}		
				else if (audioCacheService.getItemProgress(item.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				// Delete is offered only for items whose file is in the cache.
				if (item != null && audioCacheService.isCached(item.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		// Share needs no cache service, so it is added even when the cache is unbound.
		if (shareEnabled) {
       		menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}   
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position; -1 marks an entry not built by populateContextMenu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		switch (item.getGroupId()) {
			case 6:
				// Stores the item and opens dialog 3, whose onPrepareDialog starts the metadata
				// load.
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						pendingItem = item1;
						showDialog(3);
					}
				}
				break;			
			case 1:
				// Write-settings access is checked first; when missing, onActivityResult later
				// continues with the storage permission step for the same action and row.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
				}
				break;			
			case 4:
				if (shareEnabled) {
		 	    	if (playlist != null) {
		 	    		AudioItem item1 = playlist.getItem(position);
		 	    		if (item1 != null) {				
							String textToShare = getListeningText(item1);
					    	if (textToShare.length() == 0) {
				            	textToShare = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, trackIndex));
					        }
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, textToShare);
		 	    		}
		 	    		else {
		 	    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		 	    		}
		 	    	}
		 	    	else {
		 	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		 	    	}
		 	    	if (intent != null) {
		 	    		startActivity(intent);
		 	    	}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem2 = playlist.getItem(position);
					// Only remote, non-live items can be downloaded.
					if (audioItem2 != null && audioItem2.isRemote() && !audioItem2.type.isLiveStream()) {
						// A fresh request code for each pending intent, so the play intents of
						// different downloads do not replace one another.
						int requestCode = RequestCodeSource.next();
						PendingIntent pendingPlay = createPlayPendingIntent(this, playlist, position, audioItem2.title, requestCode);
						if (pendingPlay != null) {
							if (audioCacheService != null) {
								// The pending play intent is handed to the cache, which can fire
								// it when the download completes.
								audioCacheService.startDownload(audioItem2.uri, false, true, pendingPlay);
							}
							else {
								// When the cache is not bound, the same download is sent as a
								// service command with the play intent in its extras.
								intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", audioItem2.uri);
								intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", pendingPlay);
					    		startService(intent);
							}
							getEventPrefix();
            				getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast_1611070871_013703daba");	
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}					
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem2 = playlist.getItem(position);
					if (audioItem2 != null && audioItem2.isRemote() && !audioItem2.type.isLiveStream()) {
						if (audioCacheService != null) {
	    					audioCacheService.downloadFile(audioItem2.uri, false);
						}
						else {
							// Without a bound cache the plain download is sent as a command with
							// AUTOPLAY false.
							intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", audioItem2.uri);
							intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
				    		startService(intent);
						}
					}					
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem2 = playlist.getItem(position);
					if (audioItem2 != null) {
						audioCacheService.cancelDownload(audioItem2.uri);
					}
				}
				break;
			case 14:
				playEpisode(position);
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast_1611070871_013703daba");	
				break;
			case 15:
				playEpisode(position);
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast_1611070871_013703daba");	
				break;
			case 16:
				// Pause is applied only when the row is the service's current track of this
				// playlist; other rows are ignored.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				} 
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				} 
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean handled = false;
					// For the service's current track, the player seeks to 0 and the stored
					// progress is cleared. Other rows only have their stored progress cleared.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
						    audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						handled = true;
					}
					else if (audioCacheService != null) {
					    audioCacheService.setItemProgress(playlist.getUri(position), 0);
						handled = true;
					}
					// The list is redrawn only when something was reset, so the progress shown in
					// rows updates.
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;						
			case 19:
				if (playlist != null) {
					AudioItem audioItem2 = playlist.getItem(position);
					if (audioItem2 != null) {
						if (audioCacheService != null) {
		    				audioCacheService.deleteCachedFile(audioItem2.uri);
						}
						else {
							// Without a bound cache the delete is sent as a service command for
							// the item's URI.
							intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", audioItem2.uri);
				    		startService(intent);
						}
					}				
				}
				break;
			default:
				return super.onContextItemSelected(item);	
		}
		return true;	
	}
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {		
		// Wraps buildPlayIntent as a service PendingIntent with no flags; the caller supplies a
		// unique request code.
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
	}
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
		// The play command carries the track index, player type 2, the playlist id and the
		// manager's action prefix, so the service can identify the playlist.
		Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY",
				null,
				context,
				AudioService.class);
        intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
		if (playlist != null) {            
        	intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_ID", playlist.id);
		}
    	intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1611070871_013703daba_PlaylistManager.getActionPrefix());
		// The title extra is left out when the title is null or empty.
		if (title != null && !title.isEmpty()) {
    		intent.putExtra("com.mivorio.dev847738.app989449.extra.TITLE", title);
		}
		// A pending load intent for the saved JSON playlist travels with the play command, under
		// its own fresh request code.
		Intent loadIntent = Podcast_1611070871_013703daba_PlaylistManager.createLoadIntent(context, "Podcast_1611070871_013703daba_playlist.json");
		intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeSource.next(), loadIntent, 0));
		return intent;	
	}			
	private void requestStoragePermission(int requestCode, int item) {
	    // The action and row are kept in fields because the permission result and the rationale
	    // dialog report back through callbacks.
	    pendingRequestCode = requestCode;
	    pendingItemIndex = item;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {	   
		    	showRationale(getString(R.string.file_save_permission_request), 
		    			new DialogInterface.OnClickListener() {
		    				@Override
					       public void onClick(DialogInterface dialog, int id) {
					           switch (id) {
								case DialogInterface.BUTTON_POSITIVE:					           	
							    	ActivityCompat.requestPermissions(Podcast_1611070871_013703daba.this, 
					    					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								    break;
								case DialogInterface.BUTTON_NEGATIVE:
						    	default:
						    		pendingRequestCode = -1;
						    		pendingItemIndex = -1;
					           }
					       }
				    	}, 
		    	        new DialogInterface.OnCancelListener() {
		    	        	@Override
		    	            public void onCancel(DialogInterface dialog) {
			    	    		pendingRequestCode = -1;
			    	    		pendingItemIndex = -1;
						    	// Just act as if user took negative action
		    	            }
		    	        });
		    }
		    else {
		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                requestCode);
		    }
		}
		else {
		    // Permission has already been granted
			switch (requestCode) {
				case 1:
					setAsSound(item, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(item, RingtoneManager.TYPE_ALARM);
					break;
			}
	    	pendingRequestCode = -1;
	    	pendingItemIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id it receives.
	 */
	private void showRationale(String rationale, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as after an interrupted request, counts as a denial.
                if (grantResults.length > 0 
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The row comes from pendingItemIndex, saved when the request was made.
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
            } break;

            case 2: {
                if (grantResults.length > 0 
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
            } break;

            case 3: {
                if (grantResults.length > 0 
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
            } break;
            default: {
		    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		    }
        }
    	// Cleared after every result, granted, denied or unknown, so a stale action cannot run
    	// later.
    	pendingRequestCode = -1;
    	pendingItemIndex = -1;
    }
    private void requestWriteSettings(int forWhat, int item) {
	    pendingRequestCode = forWhat;
	    pendingItemIndex = item;
    	showRationale(getString(R.string.write_settings_permission_request),
    			new DialogInterface.OnClickListener() {
    						@Override
					       public void onClick(DialogInterface dialog, int id) {
					           switch (id) {
								case DialogInterface.BUTTON_POSITIVE: {
									// Opens the system write-settings screen for this package; the
									// return lands in onActivityResult with request code 50.
									Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									intent.setData(Uri.parse("package:com.mivorio.dev847738.app989449"));
									startActivityForResult(intent, 50);					           
								} break;
								case DialogInterface.BUTTON_NEGATIVE:
						    	default:
						    		pendingRequestCode = -1;
						    		pendingItemIndex = -1;
					           }
					       }
				    	}, 
		    	        new DialogInterface.OnCancelListener() {
		    	        	@Override
		    	            public void onCancel(DialogInterface dialog) {
			    	    		pendingRequestCode = -1;
			    	    		pendingItemIndex = -1;
						    	// Just act as if user took negative action
		    	            }
		    	        });		
    }
    private boolean canWriteSettings() {
    	boolean result = true;
    	// Below API 23 this access is granted at install time, so the check passes.
    	if (Build.VERSION.SDK_INT >= 23) {
	    	result = Settings.System.canWrite(this);
    	}
    	return result;
    }         
	/**
	 * Track-info texts shown by dialog 2; showTrackInfo fills them and they survive recreation
	 * through the saved state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched; non-null means dialog 3 has a load in progress.
	 */
	AudioItem pendingItem;
	LoadTask loadTask;
	/**
	 * Compared by isNewHtml; volatile so a value written on another thread is seen here.
	 */
	volatile String lastBadHtml;
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		// Clears the finished load at once; the UI work is posted to the main-thread handler
		// because the caller may be on another thread.
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
	        handler.post(new Runnable() {
	        	@Override
	            public void run() {                        
					// The progress dialog is removed rather than dismissed, so its next showing
					// builds a fresh one.
					removeDialog(3);
					// Null or empty info shows just the item title and no listener statistics.
					if (info == null || info == TrackInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String lineBreak = System.getProperty("line.separator");
						// Example: item title A and song B give A, two line breaks, then B;
						// without a song title only A is shown.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}		
						// A non-zero stream status counts as online. The statistics block then
						// lists current and unique listeners, peak, maximum and bitrate, one per
						// line.
						int onlineOfflineStringId = info.streamStatus != 0 ? R.string.metadata_status_online: R.string.metadata_status_offline; 
						trackInfoShoutcast = getString(onlineOfflineStringId) + lineBreak
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Counts whether the URI matched the last recorded bad URI.
					if (isNewHtml(item.uri)) {
						Analytics.trackEvent("Podcast", "Show Track Info", "Valid 7.html");
					}
					else {
						Analytics.trackEvent("Podcast", "Show Track Info", "Invalid 7.html");
					}
	            }
	        });
		}		
	}
    private boolean isNewHtml(String html) {
     	// True when the URI is non-null and differs from lastBadHtml. Example: with lastBadHtml
     	// null, any non-null URI is new.
     	return html != null && !html.equals(lastBadHtml);
    }
	/**
	 * Create a dialog with the specified ID: 2 shows the track info, 3 is the progress dialog while it loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		ProgressDialog progressDialog;
		AlertDialog.Builder builder;
		AlertDialog alert;
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset. OK and cancel both clear
			// showingTrackInfo.
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
        		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                		@Override
				           public void onClick(DialogInterface dialog, int id) {
				        	   showingTrackInfo = false;
				           }
		       		 })		       		 
                	.setOnCancelListener(new DialogInterface.OnCancelListener() {
                		@Override
      	            	public void onCancel(DialogInterface dialog) {
      	            		showingTrackInfo = false;
      	            	}
      	        	});						
				alert = builder.create();	
				result = alert;
				break;
			}
			case 3:
				// Indeterminate progress while metadata loads; cancelling aborts the task and
				// removes the dialog so it is rebuilt next time.
				progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;				
			default:
				result = super.onCreateDialog(id);
		}		
		return result;
	}
	/** Prepare a dialog to be shown: fills the track info views, or starts loading the track info.
	 * 
	 * @param id The ID of the dialog.
	 * @param dialog The dialog. */
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		final ScrollView scrollView;
		switch (id) {
			case 2: {
				// Does nothing unless the dialog was opened through showTrackInfo and its view
				// exists.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					}
					else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
 				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown only for non-empty text and
				// hidden with GONE otherwise, so empty fields leave no gap.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}	
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}	
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}	
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}	
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}				
 				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}	
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}	
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}	
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}	
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}	
 				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}	
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}	
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}	
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}	
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}	
 				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}	
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}	
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}	
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}	
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}	
 				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}	
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}	
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out its content;
						// scrolling earlier would have no height to scroll within.
						scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
				            scrollView.post(new Runnable() {
				            	@Override
				               public void run() {
				                   scrollView.scrollTo(0, trackInfoScrollY);
				               }
				           });
								
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}	
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}	
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}	
				break;
			}
			// Picks a loader by item kind: live streams use the HTTP metadata task, assets the
			// asset task, and anything else the stream task. Each listener reports back to
			// showTrackInfo.
			case 3: {
				AudioItem item = this.pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream whose URI matches the last bad one skips the network and
						// shows the dialog with empty info.
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							HttpMetadataTask.MediaListener listener = new Podcast_1611070871_013703dabaMediaListener(this, item);
							HttpMetadataTask httpTask = new HttpMetadataTask(listener);
							loadTask = httpTask;
							httpTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, TrackInfo.empty());
						}
					}
					else {
						pendingItem = item;
						MediaMetadataListener listener = new Podcast_1611070871_013703dabaMetadataListener(this, item);
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							loadTask = assetTask;
					        try {
					        	String assetPath = item.uri;
								String folder = playlist.folder;
								// Assets inside a playlist folder are opened by their joined path:
								// folder ep and uri a.mp3 open ep/a.mp3.
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
					        } catch (IOException e) {
								e.printStackTrace();
								loadTask = null;
								pendingItem = null;
								if (handler != null) {
							        handler.post(new Podcast_1611070871_013703dabaFallbackRunnable(this, item));
								}
					        }							
						}
						else {		
							StreamMetadataTask streamTask = new StreamMetadataTask(listener);
							loadTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
				}
				else {
					if (handler != null) {
				        handler.post(new Podcast_1611070871_013703dabaToastRunnable(this));
					}
					Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");										
				}				
				break; 
			}
			default: 
				break;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettings. With access now
		// granted and an action still pending, it moves on to the storage permission step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null telephony manager is treated as a phone; only PHONE_TYPE_NONE marks a device
		// without telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
	private void setAsSound(int position, int ringtoneType) {
		String ringtoneLabel = "";
		// Checks run in order: external storage mounted, playlist present, valid row, not a live
		// stream. Each failure shows its own toast.
		if (isStorageMounted()) {
			if (playlist != null) {	
				AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (selectedItem != null) {
		        	if (selectedItem.type.isLiveStream()) {
				    	ringtoneLabel = getRingtoneLabel(ringtoneType);
		    			String message = getString(R.string.unable_to_set_live_stream, ringtoneLabel);
		    			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		        	}
		        	else {
						// Ringtones need a phone; notification and alarm sounds can be set on any
						// device.
						if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// The item, its playlist folder and the sound type go to
							// SetRingtoneService, which does the work off this screen.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
        		}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
			}
			else
            {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else {
	    	ringtoneLabel = getRingtoneLabel(ringtoneType);
    		String message = getString(R.string.unable_to_set_no_external_storage, ringtoneLabel);
    		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	private String getRingtoneLabel(int ringtoneType) {
    	String ringtoneLabel = "";
		// Only the three RingtoneManager types have labels; any other type throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
		    	ringtoneLabel = getString(R.string.ringtone);
		    	break;
			case RingtoneManager.TYPE_NOTIFICATION:
		    	ringtoneLabel = getString(R.string.notification_sound);
		    	break;
			case RingtoneManager.TYPE_ALARM:
		    	ringtoneLabel = getString(R.string.alarm_sound);
		    	break;
		    default:
		    	throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return ringtoneLabel;
	}
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	private String getListeningText(AudioItem audioItem) {
		String trackUrl = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {	
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;	 	    		
				// Details follow the title in parentheses, comma-separated and in the order
				// artist, album, date. Example: title T, artist A, no album, a date gives T (A,
				// formatted date) followed by a space and the URI.
				if (hasArtist || hasAlbum || hasDate) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasDate) {
							// The date string is parsed by DateParser and shown as an abbreviated
							// date without time.
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} 
					else if (hasAlbum) {
						title += album;
						if (hasDate) {
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasDate) {
						title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				trackUrl = (title.length() > 0 ? title + " " : title) + audioItem.uri;
			}
			else {
				// Without a title only the URI is used; with neither, the text inside listening_to
				// is empty.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					trackUrl = audioItem.uri;
				}
			}
		} 
	 	return getString(R.string.listening_to, trackUrl);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View) 
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
			        audioService.setPlaylist(playlist);
    				audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
					// Plays the playlist's current track, or track 0 when no playlist exists yet.
					intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
					startService(intent);	
					getEventPrefix();
    				getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast_1611070871_013703daba");	
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); 
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); 
				}
			}
			else if (id == R.id.prev) {	
				// While the service plays this list it moves the track itself; otherwise only the
				// playlist cursor moves and the list is redrawn to show it.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {		
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {			
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)	{		
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {	
	        	// Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
	        	// naming the new mode; no playlist counts as OFF.
	        	switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) { 
					case OFF:  // Next mode is single
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));											
						break;
					case ONE_TRACK:  // Next mode is all
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));											
						break;
					case ALL_TRACKS:  // Next mode is off
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));											
						break;			
					default:
						break;
				}					
			}
		}
	}
	private void showRefreshing() {
		// Without a menu item yet, the request is remembered in startProgressWhenReady and
		// onCreateOptionsMenu starts the spinner later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady =  false;
		}
		else {
			startProgressWhenReady =  true;
		}
	}
    private void hideRefreshing() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    	}
		startProgressWhenReady =  false;
    }
	private void loadPlaylist(long cacheMillisecs) {
		// The manager decides from the max age whether the saved file is usable; a NOT_LOADED
		// reply makes PlaylistManagerReceiver expand from the resources instead.
		Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611070871_013703daba.PlaylistManager.action.LOAD", null, this, Podcast_1611070871_013703daba_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611070871_013703daba_playlist.json");
		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillisecs);
		startService(intent);	
	}
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611070871_013703daba.PlaylistManager.action.SAVE", null, this, Podcast_1611070871_013703daba_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611070871_013703daba_playlist.json");
		// The manager saves the playlist from its static slot, so it is set before the command is
		// sent.
		Podcast_1611070871_013703daba_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}	
    private void setTrackTitle(String title) {	
    	// Saved even when the view is missing, so the text survives recreation and is shown once
    	// the view exists.
    	statusText = title;
        if (trackTitleView == null) {
        	trackTitleView = (TextView)findViewById(R.id.track_title); 
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
	@Override
	protected void onToolbarSwatchReady(int argbColor, int mutedRgb) {
		// -1 means no swatch colour; the previous toolbar colour is kept.
		if (argbColor != -1) {
			toolbarColor = argbColor;
		}
	}
	/**
	 * Hands a loaded playlist to the audio service, carrying over the current track and playback state
	 * when the service plays the same list.
	 */
	private void syncServicePlaylist(Playlist loaded) {
		// Hands a loaded playlist to the service. When the service holds a different object with
		// another id, it returns and the service keeps its own list.
		if (audioService != null && loaded != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.logState();
				if (!serviceList.equals(playlist)) {
					if (!serviceList.isSamePlaylist(loaded)) {
						return;
					}
					// The service's index is trusted only if its item still matches the service's
					// current item; otherwise the item is found in the loaded list, first as an
					// item and then by URI. Example: index 4 now holds another episode, found at
					// 6, so 6 becomes current.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !(AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))) {	
						index = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) {
								index = loaded.indexOfUri(currentItem.uri);
							}
						}  
					}
					if (loaded.isValidIndex(index)) {	
						loaded.setCurrentIndex(index);
					}
				}
	            // The loaded list takes the service's playback state, so row indicators match what
	            // is actually playing.
	            loaded.state = audioService.getState();
			}
       		audioService.setPlaylist(loaded);	
			audioService.playerType = 2;
		}
	}
	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the player's
	 * state, off the main thread. onPostExecute redraws the list only when something changed and
	 * the task was not cancelled.
	 */
	final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
        }
        @Override
        protected final void onPostExecute(Object o) {
    		Boolean changed = (Boolean)o;
        	if (!isCancelled() && changed) {
        		if (recyclerView != null) {
		           	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            	if (adapter != null) {
	            		adapter.notifyDataSetChanged();
	            	}   
        		}
        	}
        }
        @Override
        protected final Object doInBackground(Object[] argv) {
			// Read once into a local, so nulling the field in onStop does not affect a run already
			// in progress.
			final AudioCacheService audioCacheService = Podcast_1611070871_013703daba.this.audioCacheService;
			boolean changed = false;
			int size;
			if (playlist != null && audioCacheService != null) {
				// Queued downloads start only while Wi-Fi is connected.
				boolean autoDownload = ConnectivityHelper.isWifiConnected();
				if (audioService != null) {
	            	boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		        	// When another list is playing, items are compared against AudioItem.empty()
		        	// rather than the service's current item.
		        	AudioItem playingItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					size = playlist.size();
					AudioItem audioItem;
					String key;
					CacheItem entry;
					for (int i = 0; i < size && !isCancelled(); i++) {
						audioItem = playlist.getItem(i);
						if (audioItem != null) {
				            key = audioItem.uri;						
				            boolean changingItem = audioItem.matches(playingItem);
							if (audioCacheService.isEntryPresent(key)) {
								entry = audioCacheService.getCacheItem(key);
								// A flagged entry keeps its flag only while its file still exists
								// at the resolved path. Otherwise the flag is cleared.
								if (entry.downloaded) {
				                    boolean isCached = false;
				                    if (audioCacheService != null) {
				                        String entryPath = entry.fileName;
				                        if (entryPath != null && entryPath.length() > 0 && new File(audioCacheService.getItemPath(entryPath)).exists()) {
				                            isCached = true;
				                        }
				                    }							            	
				                    if (!isCached) {
										audioCacheService.setItemFlag(key, false);
										changed = true;
				                    }
								}
				                else if (entry.status == CacheItem.CacheStatus.DOWNLOADED) {
			                        boolean isCached = false;
			                        if (audioCacheService != null) {
			                            String entryPath = entry.fileName;
			                            if (entryPath != null && entryPath.length() > 0 && new File(audioCacheService.getItemPath(entryPath)).exists()) {
			                                isCached = true;
			                            }
			                        }							            	
			                        if (isCached) {
				                        audioCacheService.setItemFlag(key, true);								                	
			                        }
			                        else {
			        	                audioCacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
			                        }
									changed = true;
				                }
				            	CacheItem.CacheStatus status = entry.status;
				                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
				                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
				                    	audioCacheService.downloadFile(audioItem.uri, false);
				                    }
				                }
				                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playingThisPlaylist || !changingItem)) {
				                	audioCacheService.setItemStatus(key, CacheItem.CacheStatus.STOPPED);
									changed = true;
				                }
							}
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisPlaylist && changingItem) {
                            	if (audioService.isPlaying()) {
                            		if (audioService.isStreaming()) {
                            			audioCacheService.setItemStatus(key, CacheItem.CacheStatus.STREAMING);
                            		}
                            		else {
                            			audioCacheService.setItemStatus(key, CacheItem.CacheStatus.PLAYING);
                            		}
    		                		changed = true;
                            	}
                            	else if (audioService.isPaused()) {
		                			audioCacheService.setItemStatus(key, CacheItem.CacheStatus.PAUSED);
		            		        changed = true;
	                            }
		                	}
						}
					}
				}
				else {
					size = playlist.size();
					AudioItem audioItem;
					String key;
					CacheItem entry;
					for (int i = 0; i < size && !isCancelled(); i++) {
						audioItem = playlist.getItem(i);
						if (audioItem != null) {
				            key = audioItem.uri;
							if (audioCacheService.isEntryPresent(key)) {
								entry = audioCacheService.getCacheItem(key);
								if (entry.downloaded) {
				                    boolean isCached = false;
				                    if (audioCacheService != null) {
				                        String entryPath = entry.fileName;
				                        if (entryPath != null && entryPath.length() > 0 && new File(audioCacheService.getItemPath(entryPath)).exists()) {
				                            isCached = true;
				                        }
				                    }							            	
				                    if (!isCached) {
										audioCacheService.setItemFlag(key, false);
										changed = true;
				                    }
								}
					            else {
					            	CacheItem.CacheStatus status = entry.status;
				                    if (status == CacheItem.CacheStatus.DOWNLOADED) {
				                        boolean isCached = false;
				                        if (audioCacheService != null) {
				                            String entryPath = entry.fileName;
				                            if (entryPath != null && entryPath.length() > 0 && new File(audioCacheService.getItemPath(entryPath)).exists()) {
				                                isCached = true;
				                            }
				                        }							            	
				                        if (isCached) {
					                        audioCacheService.setItemFlag(key, true);								                	
				                        }
				                        else {
				        	                audioCacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
				                        }
										changed = true;
					                }
					            }
							}
						}
					}
				}
			}
			else if (playlist != null){
				AudioCacheService db = audioCacheService;
			}
			return changed;
        }
        @Override
        protected final void onCancelled() {
        }
    }
        
  	public class SetRingtoneReceiver extends BroadcastReceiver
  	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			}
			else if ("com.mivorio.dev847738.app989449.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}	
  	}  	
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loaded;
            // The current modes are captured before the playlist field is replaced, so the new
            // list keeps them.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            boolean shouldStartPlaying = false;
            if ("com.mivorio.dev847738.app989449.Podcast_1611070871_013703daba.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {  		
            	// Decided against the old playlist: true when the service has no list or already
            	// holds this one.
            	shouldStartPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	            loaded = Podcast_1611070871_013703daba_PlaylistManager.getCurrentPlaylist();
	            if (loaded != null) {
	            	playlist = loaded;
		            // A loaded playlist keeps the current repeat and shuffle modes.
		            playlist.repeatMode = repeatMode;
		            playlist.shuffleMode = shuffleMode;
		            syncServicePlaylist(playlist);
		            setupAdapter();
		            // A playlist loaded from the file is saved again through the manager.
		            savePlaylist();
		            if (shouldStartPlaying) {
		            	audioService.setPlaylist(playlist);
    					audioService.playerType = 2;
		            }
		            // Rebuilds the menu so the "go to current" item reflects the new list.
		            supportInvalidateOptionsMenu();
	            }
            }
            else if ("com.mivorio.dev847738.app989449.Podcast_1611070871_013703daba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {   	            	
            	// No usable saved file, so the playlist is rebuilt from the resources.
            	expandPlaylist();
            }
            else if ("com.mivorio.dev847738.app989449.Podcast_1611070871_013703daba.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {   	
            	shouldStartPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	            loaded = Podcast_1611070871_013703daba_PlaylistManager.getCurrentPlaylist();
	            if (loaded != null) {
	            	playlist = loaded;
		            playlist.repeatMode = repeatMode;
		            playlist.shuffleMode = shuffleMode;
		            syncServicePlaylist(playlist);
		            setupAdapter();
		            if (shouldStartPlaying) {
		            	audioService.setPlaylist(playlist);
    					audioService.playerType = 2;
		            }
		            supportInvalidateOptionsMenu();						
	            }
	            // The spinner stops when expansion finishes, whether or not a playlist came back.
	            // The expand command already asked the manager to save the result.
	            hideRefreshing();
            }
            else if ("com.mivorio.dev847738.app989449.Podcast_1611070871_013703daba.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {   	
            	
            }
            else if ("com.mivorio.dev847738.app989449.Podcast_1611070871_013703daba.PlaylistManager.broadcast.ERROR".equals(action)) {   	
            	String key = intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS");
            	if (key != null) {
            		// Enum valueOf throws IllegalArgumentException for a name that is not a
            		// PlaylistStatus constant.
            		PlaylistStatus status = PlaylistStatus.valueOf(key);
            		switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
            				// Only an expansion failure stops the spinner, since only expansion
            				// starts it.
            				hideRefreshing();
		            		break;
    		            default:
    		            	break;
					}
            	}
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		String url;
    		// Any status change redraws every row.
    		if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {	
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            }
    		else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action) ||
    				"com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {	
    			url = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
    			if (url != null && url.length() > 0 && playlist != null) {
    				playlist.indexOfUri(url);
    			}
    		}
    		else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {		
				url = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
				if (url != null && url.length() > 0 && playlist != null) {
					// Only a deletion whose URI belongs to this playlist shows the toast.
					int index = playlist.indexOfUri(url);
					if (index != -1) {
						Toast.makeText(Podcast_1611070871_013703daba.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
    			}
    		}
			else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
				String filename2 = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
				// A load of either the shared cache file or this list's file restarts the refresh
				// task, cancelling any run in progress, and redraws the list at once.
				if (filename2 != null && (filename2.equals("audio_cache.dat") || filename2.equals("Podcast_1611070871_013703daba_cache.dat"))) {
					if (cacheRefreshTask != null) {
						cacheRefreshTask.cancel(true);
					}
					cacheRefreshTask = new CacheRefreshTask();
					if (cacheRefreshTask != null) {
						cacheRefreshTask.execute();
					}
				    RecyclerView.Adapter adapter2 = recyclerView.getAdapter(); 
				    if (adapter2 != null) {
				    	adapter2.notifyDataSetChanged();
				    }   
				}
			}
			else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {
    		}
    		else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
				String statusMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
				// Only a non-empty error message is shown.
				if (statusMessage != null && statusMessage.length() > 0) {
					Toast.makeText(Podcast_1611070871_013703daba.this, statusMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
    }    
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast from the player is ignored unless it is playing this screen's
			// playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}			
			if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
				intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {
	            // The seekbar is looked up lazily, since onStop clears the cached view.
	            if (seekBar == null) {
	                seekBar = (SeekBar) findViewById(R.id.seekbar);
	            }
	            if (seekBar != null) {
	                int value = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
	  				// The bar's maximum is the service's duration and its position comes from
	  				// SEEK_POSITION, with 0 when the extra is missing.
	  				seekBar.setMax(audioService.getDuration());
	  				seekBar.setProgress(value);
	  				if (currentTimeView == null) {
	  					currentTimeView = (TextView)findViewById(R.id.time_current);            		
	  				}
	  				if (currentTimeView != null) {
	  		            currentTimeView.setText(TimeFormatter.formatMillis(value));
	  				}
	            }		    
			}
			else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
				String statusMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
				if (statusMessage != null) {
					// Player errors replace the track title line and are kept in statusText.
					setTrackTitle(statusMessage);
				}
			}
		}
    }  
	private Runnable progressUpdater = new Runnable() {
		@Override
    	public void run() {
    		// Updates the bar and time from the service each run; a position of -1 shows 0:00.
    		if (audioService != null) {
          		if (seekBar != null) {	
    	            int value = audioService.getPosition();
    	            if (value != -1) {
    	  				seekBar.setProgress(value);
    	  				if (currentTimeView == null) {
    	  					currentTimeView = (TextView)findViewById(R.id.time_current);            		
    	  				}
    	  				if (currentTimeView != null) {
    	  		            currentTimeView.setText(TimeFormatter.formatMillis(value));
    	  				}
    	            }
    	            else {
    	  				seekBar.setProgress(value);
    	  				if (currentTimeView == null) {
    	  					currentTimeView = (TextView)findViewById(R.id.time_current);            		
    	  				}
    	  				if (currentTimeView != null) {
    	  		            currentTimeView.setText("0:00");                    			
    	  				}
    	            }
        	        // Reschedules itself every 1000 ms on the seekbar while the service is
        	        // playing; once playback stops the loop ends.
        	        if (audioService.isPlaying()) {
        	        	seekBar.postDelayed(progressUpdater, 1000);
        	        }		
           		}
    		}
    	}
	};
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected void onUserLeaveHint() {
	}
	private AudioCacheService audioCacheService;
	/**
	 * cacheBound becomes true in onServiceConnected; cacheBinding marks a bind still pending.
	 * onStop clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
    private CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;
	private String statusText;
	private boolean playlistExpandable;
    private boolean autoStartPending;
	private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheControl cacheControl;    
	/**
	 * Row used for the share label fallback; -1 unless set elsewhere.
	 */
	int trackIndex = -1;
	/**
	 * -1 means no ringtone, notification or alarm action is waiting for a permission.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;  
    private PlayerType playerType = PlayerType.STREAM;	
    private Toast toast = null;
	private SeekBar seekBar; 	
	private TextView currentTimeView; 
	private TextView trackTitleView;
	private int toolbarColor;
    private int sentinelA = -536870913;
    private int trackListModifiedSentinel = -536870913;
    /**
     * Same bound/pending pair as the cache flags, for the audio player.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
   	private boolean blinkOn = false;
	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
    /**
     * Episode to play on first connection; -1 means none.
     */
    private int autoPlayTrack = -1;	
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through its serviceReference.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
	        audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no list, or an empty one, is given this screen's playlist.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
    		        audioService.setUseCache(true);
				}
				else {
					// When the service already holds this playlist, its object is adopted here and
					// in the adapter, so both share one cursor and state.
					boolean sameList = playlist.isSamePlaylist(serviceList);
					if (sameList) {
	       				playlist = serviceList;
    					audioService.playerType = 2;
    		        	audioService.setUseCache(true);
    					EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
    					if (adapter != null) {
    						adapter.setPlaylist(serviceList);
    					}				
					}
				}
				// A new reconciliation run replaces any in progress, now that the player state is
				// known.
				if (cacheRefreshTask != null) {
					cacheRefreshTask.cancel(true);
				}
				cacheRefreshTask = new CacheRefreshTask();
				if (cacheRefreshTask != null) {
					cacheRefreshTask.execute();
				}
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play fires only when the service is stopped, or paused on another list;
				// either way the request is consumed.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playEpisode(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending) {
					if (canAutoPlay) {
						playEpisode(0);
					}
					autoStartPending = false;
				}
			}
			// Rebuilds the menu so the "go to current" item reflects the connected service.
			supportInvalidateOptionsMenu();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
	        // Only the flag changes; audioService keeps its last reference until onDestroy.
	        audioBound = false;
		}	
	};	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
	        cacheBound = true;
        	// The shared cache file is selected first, then this list's file is merged into it,
        	// the same order onStart uses when already bound.
        	audioCacheService.selectFile("audio_cache.dat");
        	audioCacheService.loadAndMerge("Podcast_1611070871_013703daba_cache.dat");
	        if (audioService != null && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) ) {
	        	audioService.setUseCache(true); 
	        }		
	        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheControl(audioCacheService);
			}
			if (cacheRefreshTask != null) {
				cacheRefreshTask.cancel(true);
			}
			// Each connection starts a fresh reconciliation run, cancelling any older one.
			cacheRefreshTask = new CacheRefreshTask();
			if (cacheRefreshTask != null) {
				cacheRefreshTask.execute();
			}
			
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
	        cacheBound = false;
			cacheControl = null;
			// The adapter is detached from the lost cache so rows stop querying it.
			EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheControl((AudioCacheControl)null);
			}

		}	
	};	
	
	/**
	 * Each run flips the current-time view between visible and invisible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
	   	public void run() {
    		if (currentTimeView != null) {
    			if (blinkOn) {
    				currentTimeView.setVisibility(View.VISIBLE);
    			}
    			else {
    				currentTimeView.setVisibility(View.INVISIBLE);
    			}
              	blinkOn = !blinkOn;
    		}
	   	}
	});
}
