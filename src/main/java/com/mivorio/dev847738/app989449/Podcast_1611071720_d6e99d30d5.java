/*
 * Lists podcast episodes from a Playlist in a RecyclerView, plays them through a bound
 * AudioService, and downloads or deletes them through a bound AudioCacheService. onCreate either
 * builds the playlist straight from string-array resources or asks the playlist manager service to
 * load or expand it. The manager's answer arrives as a local broadcast in PlaylistManagerReceiver,
 * which takes over the service's playback state, refreshes the adapter and, after a load, saves
 * the result. onStart binds both services and registers four local receivers, and onStop unbinds
 * and unregisters them, so broadcasts are handled only between those two calls. CacheStatusTask
 * checks cache entries against the files on storage on a background thread and redraws the list
 * when anything changed. The context and options menus turn taps into play, pause, stop, rewind,
 * download, delete and share actions, and into ringtone actions that first pass write-settings and
 * storage permission steps.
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

public class Podcast_1611071720_d6e99d30d5 extends MivorioActivity implements View.OnClickListener,
		EpisodeViewHolder.EpisodeClickListener, EpisodeViewHolder.ContextMenuListener,
		EpisodeAdapter.AdapterItemListener, EpisodeAdapter.AdapterCallbacks {
	
	// region Fields

	/* control flags for the context menu */
	private static boolean downloadMenuEnabled = true;
	/**
	 * Gate the ringtone, notification and alarm cases (groups 1, 2 and 3) of
	 * onContextItemSelected; while these are false, those cases consume the tap and do nothing.
	 */
	private boolean setRingtoneMenuEnabled = false;
	private boolean setNotificationMenuEnabled = false;
	private boolean setAlarmMenuEnabled = false;
	private boolean shareContextMenuEnabled = true;
			
	/* control flags for the options menu */
	private boolean shareOptionVisible = true;
	
	/* for local broadcasts */
	private LocalBroadcastManager localBroadcastManager = null;
	
	/* for loading remote metadata */
	private View trackInfoView = null;
	/**
	 * Scroll offset of the track info dialog's scroll view; onSaveInstanceState reads it from the
	 * live dialog, and onPrepareDialog reapplies it after layout.
	 */
	int trackInfoScrollY = 0;
	/**
	 * The trackInfo strings are filled by showTrackInfo and read by onPrepareDialog for dialog 2,
	 * where a null or empty value hides that section's heading, line and text.
	 */
	String trackInfoTitle = null;
	String trackInfoAlbum = null;
	String trackInfoArtist = null;
	String trackInfoYear = null;
	String trackInfoShoutcast = null;
	String trackInfoDescription = null;
	/**
	 * Item whose metadata is being fetched behind progress dialog 3; a non-null value restored in
	 * onCreate means a fetch was under way, so the cached playlist age limit is not used.
	 */
	AudioItem gettingTrackInfoItem = null;
	/**
	 * The running metadata task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	LoadTask trackInfoTask = null;
	/**
	 * URI that hasNewTrackInfo treats as having no usable metadata; volatile, so a value written
	 * on any thread is seen by the others.
	 */
	volatile String lastBadHtml = null;
	
	/**
	 * True when the playlist comes from the manager service (load or expand) rather than being
	 * built from resources here; onStop saves it and onRestart reloads it only in that case.
	 */
	private boolean playlistIsExpandable;
			
	/* variables relating to audio service binding */
	private boolean audioServiceBound = false;
	/**
	 * Set as soon as bindService is issued, before onServiceConnected runs; together with
	 * audioServiceBound it keeps onStart from binding twice.
	 */
	private boolean audioServiceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    
    /* variables relating to audio cache service binding */
    private boolean audioCacheBound = false;
    private boolean audioCacheBinding = false;
    private AudioCacheService audioCacheService;
    private AudioCacheControl adapterSource;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Background reconciliation of cache state; every place that starts one cancels the previous
     * run first, and onStop cancels and clears it.
     */
    private CacheStatusTask cacheStatusTask;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /* cached playlist and related attributes */
	private Playlist playlist;    
    
	/* cached refresh button */
	private boolean configRetained;
	/**
	 * The refresh menu item, found only when needRefreshAction is true; while it is null, spinner
	 * requests are remembered in startProgressWhenActionReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner start requested before the options menu existed; onCreateOptionsMenu
	 * starts the spinner when this is set, and it survives recreation through the saved state.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
	
	/**
	 * Passed to AudioLabelFormatter.getLabel when no share text can be built; this class never
	 * assigns it, so it stays -1 unless other code changes it.
	 */
	int currentIndex = -1;
			
	/* items passed from Intent */
	private int autoPlayTrack = -1;
		
	/* variables relating to the list */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
	
	/* variables relating to audio playback mode */
	private int pendingAction = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/* variables relating to GUI updates */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private Toast toast = null;
	private int primaryLabelColor = 0xDFFFFFFF;
	private int secondaryLabelColor = 0xDFFFFFFF;
	
	/**
	 * Flipped by the blinker on each run; starting false means the first run hides the time view.
	 */
	private boolean statusBlinkOn = false;			
			
	/* for maintaining flags about currently playing item */
	private final Handler handler = new Handler();
	
	/* used to check when the display rotates */
	private int displayRotation = -1;

    /**
     * True only on a fresh start that did not come from the notification; cleared after the first
     * chance to start track 0, whether or not playback was started.
     */
    private boolean shouldAutoStart;
	
		
	// endregion	
	
	// region BroadcastReceiver classes		

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// The extras are read but only the adapter refresh acts on a state change, so the rows
			// redraw their play indicators.
			if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
				intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {
				// Looked up lazily because onStop clears seekBar; if the layout has no seek bar,
				// nothing is updated.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
					// The maximum is reset from the service's duration on every position event, so
					// a new track's length takes effect without a separate track-change step.
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(pos);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current); 
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatMillis(pos));
					}
				}
				else {
					hasPlayerControls();
				}
			}
			else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// This screen has no now-playing text, so the call returns false and nothing is
				// shown.
				hasNowPlayingText();
			}
			else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no work here; the state change broadcast already redraws the
				// list.
				return;
			}
			else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
				// Service errors are written into the track title view through showStatusText,
				// which also keeps the text for restoring after recreation.
				String msg_text = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
				if (msg_text != null) {
					showStatusText(msg_text);
				}
			}
		}		    	
	}

	/**
	 * Handles cache service broadcasts; unlike AudioServiceReceiver it does not filter by
	 * playlist, except where a URI is looked up.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            usesAudioCache();
            String action = intent.getAction();
            // A status change for any item redraws all rows so download badges stay current.
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    Playlist playlist_ = playlist;
                    if (playlist_ != null) {
                        playlist_.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {
                // The delete toast appears only when the deleted URI is an episode of this
                // playlist; indexOfUri returns -1 otherwise.
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    Playlist playlist_ = playlist;
                    if (playlist_ != null && playlist_.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast_1611071720_d6e99d30d5.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
                // Reacts only to the two cache files this activity selects and merges on
                // connection; the restarted CacheStatusTask checks the freshly loaded entries
                // against files on storage.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1611071720_d6e99d30d5_cache.dat"))) {
                    /* force adapter refresh */
                    if (cacheStatusTask != null) {
                        cacheStatusTask.cancel(true);
                    }
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
                // A null or empty message shows no toast.
                String errorMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1611071720_d6e99d30d5.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
	}

    /**
     * Receives the results of SetRingtoneService requests sent by setAsRingtone; both results are
     * accepted without any visible reaction.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev847738.app989449.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results for the load, expand and save requests this activity
     * sends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                /* check if the current track in the audio service is part of the playlist */
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                /* current selection settings for adapter */
                Playlist.RepeatMode rm = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sm = getShuffleMode();

                // The manager hands its result over through a static getter rather than in the
                // intent; a null result leaves the current playlist in place.
                final Playlist gotPlaylist = Podcast_1611071720_d6e99d30d5_PlaylistManager.getCurrentPlaylist();
                if (gotPlaylist != null) {
    				playlist = gotPlaylist;
	    			playlist.repeatMode = rm;
	    			playlist.shuffleMode = sm;

	    			// Merged before the adapter update so the rows already show the service's
	    			// current track and state.
	    			mergePlaybackState(playlist);

					updateListAdapter();

					// A loaded playlist is saved straight back so the merged playback state is
					// written to the playlist file.
					savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    hasStatusText();
                    hasPlayerControls();
                    usesAudioCache();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is expanded from the resource arrays
                // instead, which also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                /* check if the current track in the audio service is part of the playlist */
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                /* current selection settings for adapter */
                Playlist.RepeatMode rm = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sm = getShuffleMode();

                final Playlist gotPlaylist = Podcast_1611071720_d6e99d30d5_PlaylistManager.getCurrentPlaylist();
                if (gotPlaylist != null) {
    				playlist = gotPlaylist;
	    			playlist.repeatMode = rm;
	    			playlist.shuffleMode = sm;

	    			mergePlaybackState(playlist);

					updateListAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    usesAudioCache();
                    supportInvalidateOptionsMenu();
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, so a name that is not a PlaylistStatus
                // constant throws IllegalArgumentException; only ERROR_EXPANDING has a visible
                // effect, stopping the spinner.
                String requestedActionString = intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS");
                if (requestedActionString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(requestedActionString);
                    switch (status) {
                        case ERROR_SAVING:
                        	break;
                        case ERROR_LOADING:
                        	break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /* takes over the current track and player state of the audio service for the given playlist */
    private void mergePlaybackState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist asPlaylist = audioService.getPlaylist();
            if (asPlaylist != null) {
                Playlist.logState();
                // When the service already holds this very playlist object, the index merge is
                // skipped and only the state is copied.
                if (!asPlaylist.equals(playlist)) {
                    /* only take over the track position if the playlist IDs are the same */
                    if (!asPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when its item matches the
                    // service's current item; otherwise the current item is searched in the new
                    // playlist, first as an item, then by URI. For example, a service item that
                    // sits at index 5 of the new playlist makes index 5 current.
                    int currTrackIndex = asPlaylist.getCurrentIndex();
                    if (currTrackIndex == -1 ||
                            !AudioItem.areSame(asPlaylist.getItem(currTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currTrack = audioService.getCurrentItem();
                        if (currTrack != null) {
                            /* first try for valid ID in this track */
                            currTrackIndex = newPlaylist.indexOf(currTrack);
                            if (currTrackIndex == -1) {
                                /* if that fails, try and look it up by filename */
                                currTrackIndex = newPlaylist.indexOfUri(currTrack.uri);
                            }
                        } else {
                            currTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currTrackIndex))
                        newPlaylist.setCurrentIndex(currTrackIndex);
                }
                /* update local copy of player state */
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /* fixed capabilities of this player screen */
    private static boolean hasPlayerControls() {
        return false;
    }

    private static boolean hasNowPlayingText() {
        return false;
    }

    private static boolean usesAudioCache() {
        return true;
    }

    private static boolean hasStatusText() {
        return false;
    }

    // endregion
	
	// region Service connections
    
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object; the null check below covers a
			// reference that yields null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			hasPlayerControls();
			if (playlist != null && audioService != null) {
				Playlist asPlaylist = audioService.getPlaylist();
				// A service with no tracks receives this playlist; a service already playing a
				// playlist with the same ID keeps its own instance, which this activity and the
				// adapter then adopt, so both work on one object.
				if (asPlaylist == null || asPlaylist.size() == 0) {
					/* assign playlist to AudioService */
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
                    audioService.setUseCache(usesAudioCache());
				} else {
					if (playlist.isSamePlaylist(asPlaylist)) {
						playlist = asPlaylist;
						audioService.playerType = 2;
                        audioService.setUseCache(usesAudioCache());
                        usesAudioCache();
						EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(asPlaylist);
						}
					}
				}

                usesAudioCache();
                if (cacheStatusTask != null) {
                    cacheStatusTask.cancel(true);
                }
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

				// Auto play only starts when the service is stopped, or paused on another
				// playlist, so a paused episode of this playlist is not restarted; autoPlayTrack
				// wins over shouldAutoStart, which starts track 0.
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						startTrackPlayback(autoPlayTrack);
					}
					autoPlayTrack = -1;
                    shouldAutoStart = false;
				} else if (shouldAutoStart) {
					if (mayAutoPlay) {
						startTrackPlayback(0);
					}
					shouldAutoStart = false;
				}
			}
            // Rebuilding the menu lets onPrepareOptionsMenu recompute the go-to-current-track item
            // now that the service is known.
            supportInvalidateOptionsMenu();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			audioServiceBound = false;
		}
    };    
    
    /**
     * Connection to the cache service; it loads the cache files, gives the adapter cache control
     * and restarts the cache check.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        	audioCacheBound = true;

            // Selects the shared cache file and then merges this screen's own file; the LOADED
            // broadcasts for these two names make the receiver refresh the rows.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1611071720_d6e99d30d5_cache.dat");
            usesAudioCache();

			// The audio service is told to use the cache only when it plays this playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            	audioService.setUseCache(true);
            }

            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheControl(audioCacheService);
			}

            if (cacheStatusTask != null) {
                cacheStatusTask.cancel(true);
            }
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }
	
		// Detaches the adapter from the lost service so rows stop asking it for cache status.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			adapterSource = null;
			usesAudioCache();
			EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheControl(null);
			}
	    }
    };
	
	// endregion
	
	// region Runnable classes
	
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public void run() {
			// do nothing if we get null TextView
			if (currentTimeView == null)
				return;

			if (statusBlinkOn) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				currentTimeView.setVisibility(View.INVISIBLE);				
			}
			statusBlinkOn = !statusBlinkOn;
		}
	});

	/**
	 * Copies the service position into the seek bar and time label, then reschedules itself every
	 * 1000 ms only while the service is playing.
	 */
	private Runnable positionUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar == null) {
				hasPlayerControls();
				return;
			}
			
			int progress = audioService.getPosition();
			if (progress != -1) {
				seekBar.setProgress(progress);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current); 
				}
				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.formatMillis(progress));
				}
			}
			else {
				seekBar.setProgress(progress);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current); 
				}
				if (currentTimeView != null) {
					currentTimeView.setText("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(positionUpdater, 1000);
			}
		}
	};
	
	// endregion	

    // region Overrides
	
	@Override
	protected boolean isParentReachable() {
		// Asks the shared parent checker whether the parent screen is reachable, using the
		// "material" key.
		return parentHelper.isReachable(this, "material");
	}
	
	@Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities, taken from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1611071720_d6e99d30d5_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onToolbarSwatchReady(int result, int resultAsArgb) {
        // A result of -1 means no swatch colour was found, so the toolbar colour keeps its
        // previous value.
        if (result != -1)
            toolbarColor = result;    	
	}
	
	// endregion
	
	// region Toolbar look and feel
	
	private int toolbarColor;
	
	// endregion		
	
	// region Activity life cycle
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores saved state, then chooses between loading the playlist
        // through the manager and building it directly from resources.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

    	setToolbarTitle(R.string.Podcast_1611071720_d6e99d30d5_activity_title);
        // The list's transport bar (audio_main's music_controls stub), whose buttons call onClick.
        ((ViewStub) findViewById(R.id.music_controls)).inflate();
        
        recyclerView =  (RecyclerView) findViewById(R.id.recycler);
        // The row list uses a fixed-size RecyclerView and a vertical LinearLayoutManager, which
        // the scroll position methods rely on.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    	
	    boolean showTrackInfoAfterLoad = false;
	    if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
		    // A fetch that was under way when the activity was destroyed means the playlist is
		    // loaded with a max age of 0 below.
		    if (gettingTrackInfoItem != null)
		    	showTrackInfoAfterLoad = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	    	// The saved status text is shown again straight away in the track title view.
	    	statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				showStatusText(statusText);

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }

	    /* check for auto play parameter */
	    boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto play extra is read only on first creation, so a rotation does not start the
            // track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        
        /* auto start if 
         * - not recreating after rotation
         * - not started from the notification
         */
        shouldAutoStart = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist, and only an expansion shows the spinner.
        if (Podcast_1611071720_d6e99d30d5_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable =
                        needRefreshAction =
                                Playlist.isExpandable(this,
                                        R.array.Podcast_1611071720_d6e99d30d5_track_types,
                                        R.array.Podcast_1611071720_d6e99d30d5_track_files);
            }

            if (Podcast_1611071720_d6e99d30d5_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
	    	playlistIsExpandable = Playlist.isExpandable(this,
    			R.array.Podcast_1611071720_d6e99d30d5_track_types,
    			R.array.Podcast_1611071720_d6e99d30d5_track_files);

	        if (playlistIsExpandable) {
	        	needRefreshAction = true;
	        	// Outside the track info case the max age is one day, 24 × 60 × 60 × 1000 =
	        	// 86,400,000 ms; with the info dialog shown or pending, 0 is passed instead.
	        	long maxAge = 0;
	    		if (!showingTrackInfo && !showTrackInfoAfterLoad) {
	    			/* normal load - use cache if available */
	    			maxAge = 24 * 60 * 60 * 1000;
	    		}
	        	loadPlaylist(maxAge);
	        }
	        else {
	            // A playlist that is not expandable is built here from the four resource arrays of
	            // files, titles, descriptions and types, with manual load mode and repeat off.
	            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	            // The ID has to match the one expandPlaylist builds, because isSamePlaylist comparisons
	            // with the service rely on playlist IDs.
	            expander.id = "Podcast_1611071720_d6e99d30d5/podcast_playlist_" + String.valueOf(19);
	
	            Playlist.PlaylistExpander tracks = expander.addTracks(
	                this,
	                R.array.Podcast_1611071720_d6e99d30d5_track_files,
	                R.array.Podcast_1611071720_d6e99d30d5_track_titles,
	                R.array.Podcast_1611071720_d6e99d30d5_track_descriptions,
	                R.array.Podcast_1611071720_d6e99d30d5_track_types
	            );
	            tracks.loadMode = Playlist.PlaylistLoadMode.MANUAL;
	            // getShuffleMode returns SEQUENTIAL, so a new playlist starts in sequential order.
	            tracks.shuffleMode = getShuffleMode();
	            tracks.repeatMode = Playlist.RepeatMode.OFF;
	            tracks.className = "com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5_Episode";
	            playlist = tracks.build();
	
	            updateListAdapter();
	        }
        }
     
        // Keep hardware volume controls relating to music playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	// The banner is loaded into the content ad container once here and again on delayed ad
    	// load.
    	LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
    	AdHelper.loadBanner(this, adContainer);
    	
    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	if (display != null) {
    		displayRotation = display.getRotation();
    	}
    }
        
    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
    	return "Podcast".toLowerCase() + "_event";
    }
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Binds the audio and cache services and registers the four local receivers; onStop undoes
		// each step.
		playbackMode = PodcastPreferences.getPlayMode(this);

		// The binding flag prevents a second bind while one is still pending; onStop unbinds and
		// clears both flags, even while a bind is still pending.
		if (!audioServiceBound && !audioServiceBinding) {
		    audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, this, AudioService.class);
			// Player type 2 is the value this activity uses everywhere it sets playerType or
			// PLAYER_TYPE.
			intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
		    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null){
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1611071720_d6e99d30d5_cache.dat");
        }
        
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so there is never more than one registration per receiver.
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
		    if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		    }        
        }

        if (audioServiceReceiver == null) {
        	/* create the list of intent actions to register for */
		    IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
		    intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		    }        
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev847738.app989449.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only an expandable playlist is refreshed on restart: an EXPANDED status re-expands it, a
		// SAVED status reloads it with a one-day max age, and any other status does nothing.
		if (playlistIsExpandable) {
        	AdHelper.refresh();

			PlaylistStatus status = Podcast_1611071720_d6e99d30d5_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
		super.onPause();
		
		// Saves the scroll position together with the player state and current track.
		saveScrollPosition();

		configRetained = false;
    }
		
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adContainer);
	}
	    
	@Override
	public void onStop() {
		super.onStop();

        if (playlistIsExpandable) {
        	/* don't want two playlist save requests to go out at the same time */
        	if (!Podcast_1611071720_d6e99d30d5_PlaylistManager.isSavingOrExpanding(this)) {
        		savePlaylist();
        	}
        }

		// The cache task is cancelled before the services go away, since it reads both service
		// fields from its background thread.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
	
		// Unbinds even while a bind is still pending, and clears both flags so the next onStart
		// binds again.
		if (audioServiceBound || audioServiceBinding) {
		    unbindService(audioServiceConnection);
		    audioServiceBound = false;
		    audioServiceBinding = false;
		}
		
		// The adapter is detached from cache control before the cache service is unbound.
		EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheControl(null);
		}
		
		// Asks for the cache to be saved while audioCacheService still refers to the bound
		// service; it is cleared just after.
		AudioCacheService.requestSave(this, audioCacheService);

    	if (audioCacheBound || audioCacheBinding) {
    		unbindService(audioCacheServiceConnection);
    		audioCacheBound = false;
            audioCacheBinding = false;
    		audioCacheService = null;
    	}  
    	
    	if (audioCacheServiceReceiver != null) {
    		localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
    		audioCacheServiceReceiver = null;
    	}

    	if (audioServiceReceiver != null) {
    		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

    	// Views are cleared so they are looked up again after the next start, which refreshes the
    	// indicators.
    	trackTitleView = null;
		seekBar = null;

    	stopRefreshSpinner();
	}
	
    @Override
    public void onDestroy() {
    	// Cancels any metadata fetch so its result does not reach a destroyed activity.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	gettingTrackInfoItem = null;
    	audioService = null;
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Marks that the configuration change is retaining state; onPause clears the flag again.
    	configRetained = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
	@Override
	protected void onUserLeaveHint() {
    }

	/**
	 * Stores the track info and refresh state that onCreate reads back; the scroll offset is taken
	 * from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    	savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	// endregion
				
	// region Adapter and GUI update
	private void expandPlaylist() {
		
		Intent managerIntent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast_1611071720_d6e99d30d5_PlaylistManager.class);
  
        /* create new Playlist object */
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Must match the ID built in onCreate, because isSamePlaylist comparisons with the service
        // rely on it.
        expander.id = "Podcast_1611071720_d6e99d30d5/podcast_playlist_" + String.valueOf(19);
        expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5_Episode";
		Podcast_1611071720_d6e99d30d5_PlaylistManager.setCurrentPlaylist(expander.build());
		
	    managerIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1611071720_d6e99d30d5_track_files);
	    managerIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1611071720_d6e99d30d5_track_titles);
	    managerIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1611071720_d6e99d30d5_track_descriptions);
	    managerIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1611071720_d6e99d30d5_track_types);
	    
	    managerIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611071720_d6e99d30d5_playlist.json");
	    managerIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	    startService(managerIntent);
	    startRefreshSpinner();
	}
	
	/**
	 * Creates the adapter on the first call and later only swaps in the playlist and cache
	 * control, then restores the scroll position and runs any pending auto play.
	 */
	private void updateListAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new EpisodeAdapter(
						this, this, this,
                            playlist,
						audioCacheService,
						R.layout.podcast_list_row_podcast_1611071720_d6e99d30d5));
		}
		else {
			EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheControl(audioCacheService);
                }
			}
		}

        restoreScrollPosition();

		if (playlist != null) {
			if (audioService != null) {
				// The same auto-play rules as in onServiceConnected; whichever of the two first
				// finds both a playlist and a service starts playback and clears the flags.
				if (autoPlayTrack >= 0) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
						startTrackPlayback(autoPlayTrack);
					}
					autoPlayTrack = -1;
					shouldAutoStart = false;
				} else if (shouldAutoStart) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
						startTrackPlayback(0);
					}
					shouldAutoStart = false;
				}
			}
		}
	}
	
	// endregion
	
	// region Playlist control	
	
	@Override
	public final void openEpisode(int trackIndex) {
		
		if (trackIndex < 0)
			return;

		/* launch episode view activity */
		Intent intent = new Intent(this, Podcast_1611071720_d6e99d30d5_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast_1611071720_d6e99d30d5_PlaylistManager.setCurrentPlaylist(playlist);
		EpisodeLaunchAction launchAction = new EpisodeLaunchAction(this, intent);
		// The launch runs through the ad helper, which wraps it with an interstitial.
		AdHelper.runWithInterstitial(this, launchAction);
	}
	
	/**
	 * Makes the track current, gives the playlist to the service and sends a play request for it;
	 * nothing is sent unless the adapter yields an item and the service is bound.
	 */
	private void startTrackPlayback(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				// A saved progress of 0 or more from the cache is sent as SEEK_TO, so for example
				// 120000 resumes playback two minutes in; a negative value means none.
				int progress = audioCacheService.getItemProgress(audioItem.uri);
				if (progress >= 0) {
					intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			/* need to force a reset of the indicators */
			trackTitleView = null;
			// After a disconnect the service is bound again with the same intent.
			if (!audioServiceBound) {
			    audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);			
			}
		}
	}
	
	/**
	 * Applies the repeat mode to the service and the playlist, stores it under "REPEAT_MODE" and
	 * shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode m, String msgText) {
		if (audioService != null) {
			audioService.setRepeatMode(m);
		}
		if (playlist != null) {
			playlist.repeatMode = m;
		}
		
		/* persist the repeat mode */
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev847738.app989449.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		        editor.putString("REPEAT_MODE", m.name());
		        editor.commit();
		      }			
		}
		
		/* popup toast message */
		if (msgText != null && msgText.length() > 0)	{
			if (msgText != null && msgText.length() > 0) {
				// One Toast is reused, so a new message replaces the previous one instead of
				// queueing behind it.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msgText);
					toast.show();
				}		
			}
		}
	}
	
	
	/**
	 * Starts from SEQUENTIAL, which is never null, so the fallback branches do not run and the
	 * result is SEQUENTIAL in every case.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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
	
	// endregion
	
	// region Scroll position save/restore
	
	private void restoreScrollPosition() {
		// Scrolls to the item index saved by saveScrollPosition; with nothing saved, index 0 is
		// used.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
		    int itemIndex = prefs.getInt("listIndex", 0);
		    if(layoutManager != null) {
		    	layoutManager.scrollToPosition(itemIndex);
		    }
		}
	}
	
	private void saveScrollPosition() {
		if(layoutManager != null) {
	    	// Uses the first fully visible row; when no row is fully visible the index is
	    	// NO_POSITION (-1) and 0 is saved instead.
	    	int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (itemIndex == RecyclerView.NO_POSITION) {
	    		itemIndex = 0;
			}
	    	SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
			    if (editor != null) {
				    editor.putInt("listIndex", itemIndex);
				    if (playlist != null) {
					    // The player state and current track are stored in the same
					    // activity-private preferences as the list index.
					    editor.putString("playerState", playlist.state.name());
					    editor.putInt("currentTrack", playlist.getCurrentIndex());
				    }
				    editor.commit();
			    }			
			}
		}
	}
		
	// endregion
			
	// region options menu (top)
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Builds the options menu, showing or removing share and refresh according to the flags.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_list_options_menu, menu);
	    
	    /* show or hide the share item */
	    if (shareOptionVisible) {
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
	    
	    /* add the refresh menu item if required */
	    refreshMenuItem = null;
	    if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
		    if (startProgressWhenActionReady) {
		    	startRefreshSpinner();
		    }
	    }
	    else {
	    	menu.removeItem(R.id.refresh);
	    }
	    
	    // The superclass overload receives the inflater and the menu so it can add its own items.
	    return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track is visible only while the service plays this playlist and the
		// playlist has a current index.
		MenuItem gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoTrackMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoTrackMenuItem.setVisible(isPlaylistPlaying && currentTrackIndex != -1);
			} else {
				gotoTrackMenuItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	switch (item.getItemId()) {
			// The same check as onPrepareOptionsMenu, repeated because the service may have
			// changed since the menu was shown.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					if (isPlaylistPlaying && currentTrackIndex != -1) {
						Intent episodeIntent = new Intent(this, Podcast_1611071720_d6e99d30d5_Episode.class);
						episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						episodeIntent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast_1611071720_d6e99d30d5_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(episodeIntent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		    // The shuffle items leave handled false, so they pass on to the superclass.
		    case R.id.shuffle_mode_off :
		    	Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
		    	break;
		    case R.id.shuffle_mode_on :
		    	sm = Playlist.ShuffleMode.SHUFFLE;
		    	break;
		    case R.id.repeat_mode_off :
	        	if (playlist != null) {
		            setRepeatMode(Playlist.RepeatMode.OFF, null);
		            handled = true;
	        	}
	        	break;
		    case R.id.repeat_mode_single :
	        	if (playlist != null) {
		        	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		        	handled = true;
	        	}
	        	break;
		    case R.id.repeat_mode_all :
	        	if (playlist != null) {
		        	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		        	handled = true;
	        	}
	        	break;
			case R.id.refresh :
				// The scroll position is saved before the expansion, so the rebuilt list can
				// scroll back to it.
				saveScrollPosition();
				expandPlaylist();
				// log analytics event
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast_1611071720_d6e99d30d5");
				Analytics.trackEvent("Podcast", "Refresh", null);
				handled = true;
				break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			}	break;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;

			// Share text comes from the service's now-playing text unless it equals the no-track
			// string, followed by the item URI; without a current track in the service, the
			// playlist's current item is used, and the formatted label is the last fallback.
			case R.id.share:
	        	/* share the current track details */
		    	String currentItemString = "";
		    	if (audioService != null && audioService.hasCurrentTrack()) {
		    		String title = audioService.getNowPlayingText();
		    		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
		    			currentItemString = getString(R.string.listening_to, title);
		    		AudioItem currentItem = audioService.getCurrentItem();
		    		if (currentItem != null) {
		    			if (currentItemString.length() > 0)
		    				currentItemString += " ";
		    			currentItemString += currentItem.uri;
		    		}
		    	}
		    	else if (playlist != null && playlist.getCurrentIndex() != -1) {
		    		currentItemString = getNowPlayingText(playlist.getCurrentItem());
		    	}
		    	if (currentItemString.length() == 0) {
			    	currentItemString = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, currentIndex));
		    	}
		    	
		    	Intent i = new Intent(Intent.ACTION_SEND);
		    	i.setType("text/plain");
		    	i.putExtra(Intent.EXTRA_TEXT, currentItemString);
		    	startActivity(i);
		    	handled = true;
		    	break;
    	}

    	return handled || super.onOptionsItemSelected(item);
    }
	
	// endregion
				
	// region Episode context menu
	
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Fills the episode context menu: the group ID encodes the action and the item ID carries the
	 * track index, which onContextItemSelected decodes (4 share, 11 download and play, 12
	 * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete).
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
	        if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} 
	        else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
			}			

			// Without a bound cache service, only the header and the share item are added.
			if (audioCacheService != null) {
		        // Remote items that are not local and not cached get the download and stream
		        // actions; all other items get the play actions in the else branch.
		        if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isCached(audioItem.uri)) {
					if (downloadMenuEnabled) {
						final String filename = audioItem.uri;
						CacheItem.CacheStatus status;
                        // An item can be downloaded unless it is queued, downloading, downloaded
                        // or playing; download-and-play is also hidden while the item is
                        // streaming.
                        boolean downloadable = (audioCacheService != null) &&
                                ((status = audioCacheService.getItemStatus(filename)) != CacheItem.CacheStatus.QUEUED &&
                                        status != CacheItem.CacheStatus.DOWNLOADING &&
                                        status != CacheItem.CacheStatus.DOWNLOADED &&
                                        status != CacheItem.CacheStatus.PLAYING);

						if (downloadable) {
							if (audioCacheService.getItemStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) 
								menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
							menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
						}
					} 
					
					final String filename = audioItem.uri;
					boolean isDownloading = (audioCacheService != null) && 
	    												(audioCacheService.getItemStatus(filename) == CacheItem.CacheStatus.DOWNLOADING);
					if (isDownloading) { 
						menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
	
					{
						final String shortFilename = audioItem.uri;
						CacheItem.CacheStatus status;
						// Streaming is offered unless the item is already streaming, downloading,
						// downloaded or playing, so a queued item can still be streamed.
						boolean streamable = (audioCacheService != null) &&
				    			((status = audioCacheService.getItemStatus(shortFilename)) != CacheItem.CacheStatus.STREAMING &&
				    				status != CacheItem.CacheStatus.DOWNLOADING &&
				    				status != CacheItem.CacheStatus.DOWNLOADED &&
				    				status != CacheItem.CacheStatus.PLAYING);
					
						if (streamable)
							menu.add(14, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
					}

                    // Pause appears only while the current track plays, stop while it plays or is
                    // paused, and rewind when the position is past 0; for other tracks, rewind
                    // appears when the cache holds saved progress above 0.
                    boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
	                    if (audioService != null && audioService.getPosition() > 0) {
	                        menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
	                    }
	                } 
	                else if (audioCacheService.getItemProgress(audioItem.uri) > 0) {
	                	menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
	                }
				}
		        else {
                    boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex);
                    // This branch reads the playlist's local state copy set in mergePlaybackState,
                    // rather than asking the service, to decide between play, pause and stop.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } 
                    else if (audioCacheService.getItemProgress(audioItem.uri) > 0) {
                        menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                     }
	                // Delete is offered only for items the cache reports as cached.
	                if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
	                    menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
	                }
		        }
			}
			
			if (shareContextMenuEnabled) {
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Decodes the group as the action and the item ID as the track index; group 6 opens the track
	 * info dialog and an item ID of -1 goes to the superclass.
	 */
	@Override
   public boolean onContextItemSelected(MenuItem aItem) {
       int trackIndex = aItem.getItemId();
       if (trackIndex != -1) {
           int groupId = aItem.getGroupId();
           if (groupId != 6) {
               switch (groupId) {
               // Each ringtone type first needs the write-settings permission on newer systems,
               // then storage permission; the type number doubles as the permission request code.
               case 1: /* set as ringtone */
            	   if (setRingtoneMenuEnabled) {
                       if (canWriteSettings()) {
                           requestStorageForRingtone(1, trackIndex);
                       } else {
                           requestWriteSettings(1, trackIndex);
                       }
                   }
                   break;
               case 2: /* set as notification sound */
            	   if (setNotificationMenuEnabled) {
                       if (canWriteSettings()) {
                           requestStorageForRingtone(2, trackIndex);
                       } else {
                           requestWriteSettings(2, trackIndex);
                       }
                   }
                   break;
               case 3: /* set as alarm sound */
            	   if (setAlarmMenuEnabled) {
                       if (canWriteSettings()) {
                           requestStorageForRingtone(3, trackIndex);
                       } else {
                           requestWriteSettings(3, trackIndex);
                       }
                   }
                   break;
               case 4: { /* share */
                   if (shareContextMenuEnabled) {
                       Intent shareIntent = null;
                       if (playlist != null) {
                    	   AudioItem audioItem = playlist.getItem(trackIndex);
                           if (audioItem != null) {
                               String nowPlaying = getNowPlayingText(audioItem);
                               // A share text of length zero is replaced by the label for
                               // currentIndex.
                               if (nowPlaying.length() == 0) {
                                   nowPlaying = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, currentIndex));
                               }
                               shareIntent = new Intent(Intent.ACTION_SEND);
                               shareIntent.setType("text/plain");
                               shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
               } break;
               // Download and play needs a remote item that is not a live stream; the pending play
               // intent runs when the download finishes.
               case 11: { /* download and play */
                   if (playlist != null) {
    	               	AudioItem audioItem = playlist.getItem(trackIndex);
    	               	if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // create a PendingIntent that starts audio playback
                            int id = RequestCodeSource.next();
                            PendingIntent performClickIntent =
                                    createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, id);
                            if (performClickIntent != null) {
    		               	    if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            audioItem.uri,
                                            false,
                                            true, // autoplay
                                            performClickIntent // intent to execute on autoplay
                                    	);
    		               	    }
    		               		else {
    								Intent intent = new Intent(
    										"com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD",
    										null,
    										getApplicationContext(),
    										AudioCacheService.class);
    			                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", audioItem.uri);
    			    				intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
    			    				intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", performClickIntent);
    			    				startService(intent);
    		               		}
                                // log analytics event
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast_1611071720_d6e99d30d5");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
    	               	}
                   	}
               	} break;
               case 12: { /* download only */
                   if (playlist != null) {
                       	AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
    	               	    if (audioCacheService != null) {
    	               	    	audioCacheService.downloadFile(audioItem.uri, false);
                            }
    	               		else {
    							Intent intent = new Intent(
    									"com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD",
    									null,
    									getApplicationContext(),
    									AudioCacheService.class);
    		                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", audioItem.uri);
    		    				intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
    		    				startService(intent);
    	               		}
                    	}
                   	}
               	} break;
               // Cancel works only while the cache service is bound; there is no intent fallback.
               case 13: { /* cancel download */
                   if (playlist != null && audioCacheService != null) {
    	               	AudioItem audioItem = playlist.getItem(trackIndex);
    	               	if (audioItem != null) {
    		               	audioCacheService.cancelDownload(audioItem.uri);
    	               	}
                   	}
               	} break;
               case 14: { /* stream */
                   startTrackPlayback(trackIndex);

    			   // log analytic event
    			   getEventName();
    			   getActivityTitleForAnalytics();
    			   Analytics.trackEvent("Podcast", "Play", "Podcast_1611071720_d6e99d30d5");
               } break;
               case 15: { /* play */
                   startTrackPlayback(trackIndex);

    			   // log analytic event
    			   getEventName();
    			   getActivityTitleForAnalytics();
    			   Analytics.trackEvent("Podcast", "Play", "Podcast_1611071720_d6e99d30d5");
               } break;
               // Pause and stop act only on the current track of the playlist the service is
               // playing.
               case 16: /* pause */
                   if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                	   audioService.playerType = 2;
                   	   audioService.setUseCache(true);
                	   Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                       startService(intent);
                   }
                   break;
               case 17: /* stop */
                   if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                	   audioService.playerType = 2;
                   	   audioService.setUseCache(true);
                       Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                       startService(intent);
                   }
                   break;
               // For the current track the service seeks to 0 and the saved progress is cleared;
               // for any other track only the saved progress is cleared, then the rows redraw.
               case 18: { /* rewind */
                   if (audioService != null && playlist != null) {
                       boolean seekToStart = false;
                       if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    	   audioService.playerType = 2;
                    	   audioService.setUseCache(true);
                    	   audioService.seekTo(0);
                           if (audioCacheService != null) {
                           	   audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                           }
                           seekToStart = true;
                       }
                       else if (audioCacheService != null) {
                           audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                           seekToStart = true;
                       }
                       if (seekToStart) {
    				       	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				       	if (adapter != null) {
    				       		adapter.notifyDataSetChanged();
    				       	}        	   
                       }
                   }
               } break;
               // Deletes the cached file directly when bound, otherwise through a DELETE intent to
               // the cache service.
               case 19: { /* delete downloaded file */
                   if (playlist != null) {
                       AudioItem item = playlist.getItem(trackIndex);
                       if (item != null) {
    			       		if (audioCacheService != null) {
    			       			audioCacheService.deleteCachedFile(item.uri);
    			       		}
    			       		else {
       							Intent intent = new Intent(
    									"com.mivorio.dev847738.app989449.AudioCache.action.DELETE",
    									null,
    									getApplicationContext(),
    									AudioCacheService.class);
    			                intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", item.uri);
    			                startService(intent);
    			       		}
    	                }
                   }
               } break;
               default:
                   return super.onContextItemSelected(aItem);
               }
           }
           else if (playlist != null) {
               /* show track info */
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null) {
                   gettingTrackInfoItem = audioItem;
                   // Dialog 3 is the progress dialog; its onPrepareDialog starts the metadata
                   // fetch for gettingTrackInfoItem.
                   showDialog(3);
               }
           }
           
           // Every recognised group returns true, including ringtone groups whose menu flag is
           // off.
           return true;
       }
       else {
           return super.onContextItemSelected(aItem);
       }
   }
	
	/**
	 * Returns a pending intent that will cause audio playback to start immediately.
	 * @param context
	 * @param playlist
	 * @param trackIndex must be index in the target playlist
	 * @param title
	 * @param requestCode
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		// Wraps createPlayIntent in a service PendingIntent with the given request code and no
		// flags.
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
	}
	
	/**
	 * Returns an intent that will cause audio playback to start immediately.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // The play intent carries the track index, player type 2, the playlist ID, the manager's
        // action prefix and an optional title, plus a PendingIntent that runs the manager's load
        // intent for the playlist JSON file.
        Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
        	intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1611071720_d6e99d30d5_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
	        intent.putExtra("com.mivorio.dev847738.app989449.extra.TITLE", title);
        }
        
        Intent loadIntent = Podcast_1611071720_d6e99d30d5_PlaylistManager.createLoadIntent(context, "Podcast_1611071720_d6e99d30d5_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodeSource.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
	}

    /**
     * Stores the pending request, then either shows the rationale dialog, requests storage
     * permission directly or, when already granted, sets the sound at once; for example type 2
     * maps to TYPE_NOTIFICATION.
     */
    private void requestStorageForRingtone(int type, int trackIndex) {
    	pendingAction = type;
    	pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestPermissionRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request the File Storage Access permission
                                // result is in onRequestPermissionsResult()
                                ActivityCompat.requestPermissions(Podcast_1611071720_d6e99d30d5.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
                                break;

                            default:
                            	pendingAction = -1;
                            	pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                    	pendingAction = -1;
                    	pendingTrackIndex = -1;
                    }
                });
            } else {
                // request the File Storage Access permission
                // result is in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
        	// With the permission already held, the request is finished here, so the pending
        	// values are cleared.
        	pendingAction = -1;
        	pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart by the which argument;
        // cancelling the dialog runs the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types; an empty result array means the request was
     * cancelled and nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

    	// The pending values are cleared after every result, including codes passed on to the
    	// superclass.
    	pendingAction = -1;
    	pendingTrackIndex = -1;
    }

    /**
     * Asks for confirmation, then opens the system write-settings screen for this package with
     * request code 50, which onActivityResult picks up.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
    	pendingAction = ringtoneType;
    	pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent manageWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    manageWriteSettingsIntent.setData(Uri.parse("package:com.mivorio.dev847738.app989449"));
                    startActivityForResult(manageWriteSettingsIntent, 50);
                }
                else {
                	pendingAction = -1;
                	pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            	pendingAction = -1;
            	pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install, so only newer versions ask
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

	// endregion
	
	// region Track info dialogs
    
	boolean showingTrackInfo = false;
	/**
	 * Clears the fetch state, then on the handler's thread closes progress dialog 3, fills the
	 * info fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
    	trackInfoTask = null;
    	gettingTrackInfoItem = null;
    	
    	if (handler != null) {
			handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				// TrackInfo.empty() is compared by reference; stream info adds a song title line
				// and a block of status, listener, peak, maximum and bitrate lines.
				if (trackInfo != null && trackInfo != TrackInfo.empty()) {
					String linesep = System.getProperty("line.separator");
					if (trackInfo.getSongTitle().length() > 0) 
						trackInfoTitle = item.title + linesep + linesep + trackInfo.getSongTitle();
					else
						trackInfoTitle = item.title;
					
					trackInfoShoutcast =
							getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linesep +
							getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + linesep +
							getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)  + linesep +
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + linesep +
							getString(R.string.metadata_bitrate, trackInfo.bitrate);						
				}
				else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				
				// Artist, album and year are always blank here, so onPrepareDialog hides those
				// sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				
				// The analytics label depends on whether the item's URI matches lastBadHtml.
				if (hasNewTrackInfo(item.uri)) {
					// log analytics event
					Analytics.trackEvent("Podcast", "Show Track Info", "Valid 7.html");
				}
				else {
					// log analytics event
					Analytics.trackEvent("Podcast", "Show Track Info", "Invalid 7.html");
				}
			}	
		});
	}
	}
	
	/**
	 * False for a null URI or one equal to lastBadHtml, true otherwise.
	 */
	private boolean hasNewTrackInfo(String filename) {
		if (filename == null)
			return false;
		
		if (filename.equals(lastBadHtml))
			return false;
		
		return true;
	}
	
	/**
	 * Dialog 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog
	 * and onSaveInstanceState; dialog 3 is the indeterminate progress dialog shown while fetching.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			return new AlertDialog.Builder(this)
            	.setTitle(R.string.track_info_dialog_title)
            	.setView(trackInfoView)
            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	           			@Override
	           			public void onClick(DialogInterface dialog, int which) {
	           				showingTrackInfo = false;
	           			}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
           				showingTrackInfo = false;
					}
					
				})
				.create();

			
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);					
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch; removeDialog runs only when
					// a task existed.
					if (trackInfoTask != null) {
			    		trackInfoTask.cancel(true);
			    		trackInfoTask = null;
			    		gettingTrackInfoItem = null;
			    		removeDialog(3);
			    	}						
				}
			});
			return pd;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		
		// Each section is shown only when its text is non-empty; the description's scroll offset
		// is reapplied after layout through post.
		case 2:
			if (!showingTrackInfo || trackInfoView == null)
				return;
			
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					textView.setText(trackInfoTitle);
				else
					textView.setText(getString(R.string.track_has_no_title));
			}
			View header = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			header = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			header = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			header = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			header = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
			        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			break;
			
		// Picks a fetch by item type: live streams use HttpMetadataTask unless their URI is marked
		// bad, assets are opened from the assets folder, and other items use StreamMetadataTask.
		case 3:
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewTrackInfo(item.uri)) {
						gettingTrackInfoItem = item;
						HttpMetadataTask.MediaListener listener = new TrackInfoListener(this, item);
						HttpMetadataTask task = new HttpMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						// A live stream marked bad shows its info dialog at once with empty track
						// info.
						showTrackInfo(item, TrackInfo.empty());
					}
					
				}
				else {
					gettingTrackInfoItem = item;
					MediaMetadataListener listener = new MediaMetadataCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							String audioFolder = playlist.folder;
							String fileName = item.uri;
							// A non-empty playlist folder is prefixed, so folder "audio" and URI
							// "ep1.mp3" open "audio/ep1.mp3".
							if (audioFolder != null && !"".equals(audioFolder)) {
								fileName = audioFolder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);				
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e) {
		    				// A missing asset clears the fetch state and posts the error runnable
		    				// instead of showing info.
		    				e.printStackTrace();
		    				trackInfoTask = null;
		    				gettingTrackInfoItem = null;
	    					if (handler != null) {
	    						handler.post(new TrackInfoErrorRunnable(this, item));
	    					}
		    			}
					}
					else {
						StreamMetadataTask task = new StreamMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// With no item to fetch, a toast runnable is posted and an error event is logged.
				if (handler != null) {
					handler.post(new TrackInfoToastRunnable(this));
				}
	    		/* log analytics event */
				Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}
	
	// endregion			
	
	// region Intent results
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Back from the write-settings screen, a still-pending request continues to the
			// storage permission step if writing is now allowed; otherwise it is dropped.
			case 50: /* write settings permission screen */
				if (canWriteSettings()) {
					if (pendingAction != -1 && pendingTrackIndex != -1) {
						requestStorageForRingtone(pendingAction, pendingTrackIndex);
					}
				}
				else {
					pendingAction = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	// endregion			
	
	// region Ringtones
	
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present; otherwise a phone type of NONE
		// means no telephony.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    if (tm == null) {
	        return true;
	    }

	    return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Checks external storage, a valid index, a non-live item and, for the ringtone type only,
	 * telephony; then sends the item, folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (playlist != null) {
	            if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
	            }
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					
				}
				else {
					boolean hasTelephony = hasTelephony();
					if (hasTelephony || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					    startService(serviceIntent);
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
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();			
		}		
	}

    /**
     * Only the three RingtoneManager types used by the menu are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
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

	/**
	 * True only when the external storage state is MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
	  return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	
	// endregion	
	
	// region Share menu helper functions
	
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		
    	if (audioItem != null) {
	    	String title = audioItem.title;
	    	if (title != null && title.length() > 0) {
	    		String album = audioItem.album;
	    		String artist = audioItem.artist;
	    		String year = audioItem.date;
	    		boolean hasAlbum = (album != null && album.length() > 0);
	    		boolean hasArtist = (artist != null && artist.length() > 0);
	    		boolean hasYear = (year != null && year.length() > 0);
	    		if (hasAlbum || hasArtist || hasYear) {
	    			String titleExtra = title + " (";
	    			if (hasAlbum) {
		    			titleExtra += album;
		    			if (hasArtist) {
			    			titleExtra += ", " + artist;
				    		if (hasYear) {
				    			titleExtra += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
				    		}	    				
		    			}
		    			else {
				    		if (hasYear) {
				    			titleExtra += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
				    		}	    				
		    			}
	    			}
		    		else if (hasArtist) {
		    			titleExtra += artist;
			    		if (hasYear) {
			    			titleExtra += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
			    		}
		    		}
		    		else if (hasYear) {
		    			titleExtra += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		    		}
		    		titleExtra += ")";	    				
		    		title = titleExtra;
	    		}
		        
				nowPlaying = title;
		    	if (nowPlaying.length() > 0)
		    		nowPlaying += " ";
		    	
		    	nowPlaying += audioItem.uri;
	    	}
	    	else {
	    		// Without a title only the URI is used, and with no URI either an empty string is
	    		// passed to listening_to.
	    		String filename = audioItem.uri;
	    		if (filename != null && filename.length() > 0) {
			    	nowPlaying = audioItem.uri;
	    		}		
	    	}
    	}
    	
    	return getString(R.string.listening_to, nowPlaying);
	}
		
	// endregion			

	// region View.OnClickListener methods
				
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
	    	if (id == R.id.play) {
	    		if (audioService != null) {
	    			audioService.setPlaylist(playlist);
	    			audioService.playerType = 2;
	    			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    			intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	    			intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
	    			startService(intent);
			    	// log analytics event
			    	getEventName();
			    	getActivityTitleForAnalytics();
			    	Analytics.trackEvent("Podcast", "Play", "Podcast_1611071720_d6e99d30d5");
	    		} 
	    	} else if (id == R.id.pause) {
	    		if (audioService != null) {
	    			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		}
	    	} else if (id == R.id.stop) {
	    		if (audioService != null) {
	    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		}
	    	} else if (id == R.id.prev) {
	    		// Previous and next go through the service when it plays this playlist; otherwise
	    		// only the local playlist index moves and the rows redraw.
	    		if (isPlayingThisPlaylist()) {
	    			Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		} else if (playlist != null) {
	    			playlist.previous();
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	    		} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	    	} else if (id == R.id.next) {
	    		if (isPlayingThisPlaylist()) {
	    			Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		} else if (playlist != null) {
	    			playlist.next(Playlist.AdvanceReason.MANUAL);
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	    		} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	    	} else if (id == R.id.indicator_shuffle) {
    			Playlist.ShuffleMode sm = getShuffleMode();
	    		
	    		String msgText = "";
	    		if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
			    	sm = Playlist.ShuffleMode.SHUFFLE;
	    			msgText = getString(R.string.audio_shuffle_is_on);
		    	}
				else {
		        	sm = Playlist.ShuffleMode.SEQUENTIAL;
	    			msgText = getString(R.string.audio_shuffle_is_off);
				}
	    	} else if (id == R.id.indicator_repeat) {
	    		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
	    		// step.
	    		Playlist.RepeatMode rm = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	    		
	    		switch (rm) {
		    		case OFF:
		    			setRepeatMode(
		    					Playlist.RepeatMode.ONE_TRACK, 
		    					getString(R.string.repeating_current_song));
			    		break;
		    		case ONE_TRACK:
		    			setRepeatMode(
		    					Playlist.RepeatMode.ALL_TRACKS, 
		    					getString(R.string.repeating_all_songs));
			    		break;
		    		case ALL_TRACKS:
		    			setRepeatMode(
		    					Playlist.RepeatMode.OFF, 
		    					getString(R.string.repeat_is_off));
			    		break;
		    		default:
		    			break;
	    		}
	    	}
		}		
	}
	
	// endregion
	
    // region Cache status update

    /* checks whether the cached copy of a file still exists on storage */
    private boolean isCachedFilePresent(String cacheFileName) {
        AudioCacheService service = audioCacheService;
        return service != null && cacheFileName != null && cacheFileName.length() > 0
                && new File(service.getItemPath(cacheFileName)).exists();
    }

    /**
     * Runs on a background thread; it reads the playlist and audio service fields directly and
     * takes one copy of the cache service field at the start.
     */
    final class CacheStatusTask extends AsyncTask {

        /**
         * Reconciles each episode's cache entry with the files on storage and with the service's
         * playback, returning whether anything changed; the loops stop early once the task is
         * cancelled.
         */
        @Override
        protected Object doInBackground(Object... o) {
            AudioCacheService audioCacheService = Podcast_1611071720_d6e99d30d5.this.audioCacheService;
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {

            	// Queued downloads are resumed only while Wi-Fi is connected.
            	boolean isStreamAllowed = ConnectivityHelper.isWifiConnected();
	            if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	            	// When the service plays another playlist, AudioItem.empty() is the comparison
	            	// item for every episode.
	            	AudioItem currentAudioItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
	            	int itemCount = playlist.size();
			        for (int index = 0; index < itemCount && !isCancelled(); index++) {
	                	AudioItem item = playlist.getItem(index);
	                	if (item == null) continue;
	                	
	                    String filename = item.uri;
			            boolean isCurrentItem = item.matches(currentAudioItem);
	                    if (audioCacheService.isEntryPresent(filename)) {
	                        CacheItem cacheItem = audioCacheService.getCacheItem(filename);
		                    // An available entry is unflagged if its file is gone; a DOWNLOADED
		                    // entry that is not flagged is reflagged when its file exists, or
		                    // reset to NONE when it does not.
		                    if (cacheItem.downloaded) {
	                            // A downloaded flag whose file is gone is cleared; a DOWNLOADED
	                            // status without the flag is reflagged when the file exists and
	                            // reset to NONE when it does not.
	                            if (!isCachedFilePresent(cacheItem.fileName)) {
	                                audioCacheService.setItemFlag(filename, false);
	                                changed = true;
	                            }
		                    }
	                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
	                            if (isCachedFilePresent(cacheItem.fileName)) {
	                            	audioCacheService.setItemFlag(filename, true);
	                            }
	                            else {
	                            	audioCacheService.setItemStatus(filename, CacheItem.CacheStatus.NONE);
	                            }
	                            changed = true;
	                        }
	                        CacheItem.CacheStatus status = cacheItem.status;
                            if (isStreamAllowed && status == CacheItem.CacheStatus.QUEUED) {
                           		if (item.isRemote() && !item.type.isLiveStream()) {
                               		audioCacheService.downloadFile(item.uri, false); // continue download
	                            }
	                        } 
	                        else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
	                        		&& (!isCurrentPlaylist || !isCurrentItem)) {
	                            // not the playing track anymore
	                            audioCacheService.setItemStatus(filename, CacheItem.CacheStatus.STOPPED);
	                            changed = true;
	                        }
	                    }
	                    
		            	/* could get here and still be playing */
	                    if (isCurrentPlaylist && isCurrentItem) {
		                    if (audioService.isPlaying()) {
		                    	if (audioService.isStreaming()) {
	                                audioCacheService.setItemStatus(filename, CacheItem.CacheStatus.STREAMING);
		                    	}
		                    	else {
					            	audioCacheService.setItemStatus(filename, CacheItem.CacheStatus.PLAYING);
		                    	}
		                    }
		                    else {
		                    	if (!audioService.isPaused()) {
		                    		continue;
		                    	}
				            	audioCacheService.setItemStatus(filename, CacheItem.CacheStatus.PAUSED);
		                    }
		                    changed = true;
	                    }
	                }
	            }
	            else {
			        // Without the audio service, only the downloaded flags are checked against the
			        // files.
			        for (int index = 0, itemCount = playlist.size(); index < itemCount && !isCancelled(); index++) {
	                	AudioItem item = playlist.getItem(index);
	                	if (item == null) continue;
	                	
	                    String filename = item.uri;
	                    if (audioCacheService.isEntryPresent(filename)) {
	                        CacheItem cacheItem = audioCacheService.getCacheItem(filename);
		                    if (cacheItem.downloaded) {
	                            if (isCachedFilePresent(cacheItem.fileName)) {
	    							continue;
	                            }
	                            audioCacheService.setItemFlag(filename, false);
		                    }
	                        else {
	                        	if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
	                        		continue;
	                        	}
	                            if (isCachedFilePresent(cacheItem.fileName)) {
	                            	audioCacheService.setItemFlag(filename, true);
	                            }
	                            else {
	                            	audioCacheService.setItemStatus(filename, CacheItem.CacheStatus.NONE);
	                            }
	                        }
	                        changed = true;
	                    }
	                }	            	
	            }
            }
            else if (playlist != null) {
            	AudioCacheService sv = audioCacheService;
            }
        	return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object aResult) {
            // Redraws the rows only when the run was not cancelled and reported a change.
            Boolean changed = (Boolean) aResult;
            if (!isCancelled() && changed) {
            	if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
            	}
            }
        }
    }
    
    // endregion
    
    // region Loading, saving, and showing status of the playlist during loading

	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
    		MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
		}
		else {
			startProgressWhenActionReady = true;
		}
	}

	private void stopRefreshSpinner() {
		// Collapses the action view if there is one, and always drops any deferred start request.
		if (refreshMenuItem != null) {
    		MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenActionReady = false;
	}

    /**
     * Asks the manager to load the playlist file with the given max age; the answer arrives as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long expansionCutoffTimeMillis) {
        Intent managerIntent = new Intent(
                "com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5.PlaylistManager.action.LOAD", null,
                this,
                Podcast_1611071720_d6e99d30d5_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611071720_d6e99d30d5_playlist.json");
        managerIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", expansionCutoffTimeMillis);
        startService(managerIntent);
    }

    private void savePlaylist() {
        Intent managerIntent = new Intent(
                "com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5.PlaylistManager.action.SAVE", null,
                this,
                Podcast_1611071720_d6e99d30d5_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611071720_d6e99d30d5_playlist.json");
        // The intent carries only the file name, so the playlist to save is handed over through
        // the manager's static holder first.
        Podcast_1611071720_d6e99d30d5_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Last status message; saved with the instance state and shown again in onCreate.
     */
    private String statusText;

    /**
     * Stores the message and writes it into the track title view, looking the view up again after
     * onStop has cleared it.
     */
    private void showStatusText(String msgText) {
    	statusText = msgText;
        if (trackTitleView == null)
        	trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        	trackTitleView.setText(msgText);
    }
    
    // endregion

}
