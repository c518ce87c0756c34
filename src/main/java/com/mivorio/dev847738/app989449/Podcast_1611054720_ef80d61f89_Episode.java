/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download
 * or delete it. In onStart it binds to AudioService for playback and to AudioCacheService for
 * download state and saved positions, and it registers three local broadcast receivers; onStop
 * undoes all of this. The service connections, the receivers and the click and menu handlers all
 * update shared fields: the playlist, the displayed track index currentTrack, the status text, the
 * seek bar and the menu items. showTrack is the central refresh: it sets currentTrack and redraws
 * the episode details, status, seek position and menus. Playback commands go to AudioService as
 * intents, and download commands go straight to the bound cache service or, when it is not bound,
 * to AudioCacheService as intents.
 */
package com.mivorio.dev847738.app989449;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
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

import java.util.Date;

/**
 * The lifecycle order matters here. onCreate wires views and restores the track index, onStart
 * finds a playlist and binds and registers everything, and onStop saves the cache, unbinds,
 * unregisters and drops cached view references. Most helpers guard against a null audioService or
 * cacheService because broadcasts and clicks can arrive before either connection completes.
 */
public class Podcast_1611054720_ef80d61f89_Episode extends MivorioActivity {

    // Controls whether downloads and caching is enabled for this activity (false = streaming only).
    private static boolean downloadsEnabled = true;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Reads the names from a string-array resource. The caller receives whatever the resource
        // holds, in resource order.
        String[] parentClassNames = res.getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1611054720_ef80d61f89_activity_title);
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
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means not yet resolved. onCreate resolves it once through AudioLabelFormatter.resolveId,
     * and showTrack passes it to AudioLabelFormatter.getLabel to build its analytics category.
     */
    int activityId = -1;

    private LocalBroadcastManager localBroadcastManager;

    // State saved to the savedInstanceState bundle:
    private static final String PARAM_TRACK = "Track";

    /**
     * Can be replaced by the service's own Playlist object when isSamePlaylist matches, in
     * onServiceConnected. After that, getCurrentIndex follows the service's playback, which is
     * what isCurrentTrackSelected and the goto-current-track logic compare against.
     */
    private Playlist playlist;
    /**
     * Index of the episode on screen, or -1 when none. showTrack sets it only after the playlist
     * returns a non-null item for the index. onCreate can also restore it from the saved bundle.
     */
    private int currentTrack = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;

    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private TextView statusText;
    private ProgressBar downloadProgress;

    private boolean shareEnabled = true;

    /**
     * Starts as STREAM and is reloaded from PodcastPreferences in every onStart. The play button
     * and the context-menu Play item pass it to playEpisode, while the Stream item always passes
     * STREAM.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Posts the delayed status refresh that follows a DELETED broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only once
     * onServiceConnected gets a usable service. onStart tests both so a pending bind is not
     * requested twice, and onStop unbinds when either is set.
     */
    private boolean bindRequested;
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * Reconciles this activity's playlist with the one held by AudioService each time the binding
     * connects.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service. If get() yields null, the method
            // returns early and serviceBound stays false.
            audioService = (AudioService) binder.serviceReference.get();

            if(audioService == null) {
                return;
            }

            serviceBound = true;

            // Must come after audioService is assigned, because setupSeekBar does nothing while
            // audioService is null.
            setupSeekBar();

            if (playlist != null) {
                // This episode was started from this activity. Check what's playing in the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases follow. An empty or absent service playlist is replaced by ours. A
                // playlist matching ours is adopted so both sides share one object. A different
                // playlist that is not preparing, playing or paused is replaced. A different
                // playlist that is active is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Tags the service with player type 2, the same value this activity puts in
                    // its bind and play intents and requires in STATE_CHANGED and TRACK_CHANGED
                    // handling.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The playlist in the service is the same one being viewed in this activity.
                    // Replace this activity's playlist with the one in the service.
                    playlist = servicePlaylist;
                } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
                        && servicePlaylist.state != AudioService.PlaybackState.Playing
                        && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                    // A playlist is in the service but it isn't playing.
                    // Replace it with our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // audioService is now set, so onPrepareOptionsMenu can work out whether the
                // goto-current-track item should show.
                supportInvalidateOptionsMenu();

                // If the service is paused and its currentIndex matches the current track then
                // need to update our UI to show the pause state.
                if(audioService != null
                        && playlist.getCurrentIndex() == currentTrack
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    // Pausing is shown only when the service's paused item is the same episode as
                    // the one on screen. Otherwise the blinking time label is left as it is.
                    AudioItem activityItem = playlist.getCurrentItem();
                    if(activityItem != null && activityItem.matches(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // This activity was launched without being passed a playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // No playlist was handed to this activity. The service's playlist is adopted only
                // when it has items, was started with player type 2, and its class name equals
                // this class or contains its recorded fragment. The display then jumps to the
                // service's current index.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    // A playlist is active in the service. Check whether it originated from this
                    // activity.
                    if (audioService.getPlayerType() == 2) {
                        String activityClassName = Podcast_1611054720_ef80d61f89_Episode.this.getClass().getName();
                        if (activityClassName.equals(servicePlaylist.className)
                                || activityClassName.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // bindRequested is left true, so the binding stays registered, and onStop still calls
            // unbindService for it.
            serviceBound = false;
            audioService = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Listens for AudioService broadcasts registered in onStart: state, position, now-playing
     * text, track and error changes. Every reaction is limited to the episode on screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev847738.app989449.extra.CURRENT_ITEM");

                // State changes affect the controls only when all of these hold. The broadcast
                // comes from player type 2. The playlist's current index is the displayed track.
                // The broadcast item matches that track. Any other state broadcast, for example
                // one for a different episode, resets the seek bar and shows the play button.
                if (playerType == 2
                        && playlist != null && audioItem != null
                        && playlist.getCurrentIndex() == currentTrack
                        && audioItem.matches(playlist.getCurrentItem())) {
                    // The STATE extra must be a PlaybackState constant name. Enum.valueOf throws
                    // on null or on any other text.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlink();
                        // resolveCacheStatus keeps a status already stored in the cache database,
                        // such as DOWNLOADED, and falls back to PLAYING only when the stored
                        // status is NONE or the cache service is unbound.
                        setCacheStatus(resolveCacheStatus(getCurrentTrackUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        // As with Playing, a stored cache status wins over STOPPED. setCacheStatus
                        // then clears the label if the result is STOPPED or READY.
                        setCacheStatus(resolveCacheStatus(getCurrentTrackUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // While preparing, "buffering" is shown only for a remote item that is not
                        // in the cache. A cached or local file plays without a buffering message.
                        startBlink();
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(currentTrack);
                            if(item != null && item.isRemote()) {
                                if(cacheService == null || !cacheService.isCached(item.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        // The goto item's visibility can change only when the service actually
                        // starts playing a track.
                        updateGotoItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                // isCurrentTrackUri rejects null and empty values, so positions for other episodes
                // neither move the seek bar nor overwrite this episode's saved progress.
                if (isCurrentTrackUri(file)) {
                    // The position is in milliseconds, matching the seek bar's scale set from the
                    // service duration or from the item duration times 1000.
                    int position = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);

                    // Update the display for the new playback position.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }

                    // Update the cache database with the last playback position for resuming.
                    if(cacheService != null) {
                        // Each position broadcast is written to the cache database, so a later
                        // visit resumes from the last reported point through restoreSeekProgress.
                        cacheService.setItemProgress(file, position);
                    }
                }
            } else if("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update.
            } else if("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {
                // -1 is the default when the extra is missing. The display follows the service to
                // a new track only when the service plays this same playlist with player type 2.
                // isServicePlayingPlaylist checks audioService for null first, so the
                // getPlayerType call that follows cannot see a null service.
                int trackIndex = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", -1);
                if(trackIndex != currentTrack && isServicePlayingPlaylist()
                        && audioService.getPlayerType() == 2) {
                    showTrack(trackIndex);
                }
            } else if("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
                if(audioService != null) {
                    // The ERROR label is shown only while the audio service is bound.
                    setCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Set by cacheConnection and cleared in onStop and onServiceDisconnected. Most download,
     * delete and status logic checks it for null and either skips the work or falls back to an
     * intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBindRequested;
    private boolean cacheConnected;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // cacheConnected becomes true even if the reference yields null. The work below needs
            // a non-null service.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheConnected = true;
            if(cacheService != null) {
                // Load the AudioCacheService cache database.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1611054720_ef80d61f89_cache.dat");

                if(playlist != null) {
                    // Get the selected item.
                    AudioItem activityItem = playlist.getItem(currentTrack);

                    if(activityItem != null) {
                        // Display the item's status in the UI.
                        updateCacheStatus(activityItem.uri);

                        // If the service is on this same playlist and track, the seek bar is
                        // driven by the service through setupSeekBar and progressUpdater.
                        // Restoring the stored position here would then overwrite the live one.
                        boolean serviceAvailable = audioService != null;
                        boolean useServicePosition = false;
                        if(serviceAvailable) {
                            if(playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == currentTrack) {
                                useServicePosition = true;
                            }
                        }
                        if(!useServicePosition) {
                            // The service isn't on this track, so show the saved position.
                            restoreSeekProgress(activityItem.uri);
                        }
                    }
                    // Runs whenever a playlist exists, even if the selected item is null. In that
                    // case updateMenuItems hides the download, cancel and delete items.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheConnected = false;
            cacheService = null;
        }
    };

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Reacts to AudioCacheService broadcasts. Every branch except LOADED acts only when the
     * broadcast URI equals the URI of the displayed track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
                if(filename != null
                        && (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast_1611054720_ef80d61f89_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                // getCurrentTrackUri returns an empty string when no track is shown, so the length
                // test stops an empty extra from matching it.
                if(uri != null && uri.length() > 0
                        && uri.equals(getCurrentTrackUri())) {

                    // Update UI for currently playing track.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action)
                        || "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if(uri != null && uri.length() > 0
                        && uri.equals(getCurrentTrackUri())) {

                    // Update UI for currently downloaded track.
                    hideDownloadProgress();
                    updateMenuItems();
                    // The label switches to DOWNLOADED at once. The database write below decides
                    // whether a playback position goes with the status.
                    setCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                    // The service's position is stored along with DOWNLOADED when it plays this
                    // track. Otherwise -1 stands for no position, and only the status is written.
                    if (cacheService != null && playlist != null) {
                        // Record the status, along with the playback position if there is one.
                        int position = -1;
                        // Only when the service is on this playlist and this track is its live
                        // position worth storing. Example: at 42000 ms playback, setItemState
                        // stores 42000 together with DOWNLOADED. If the track is not playing,
                        // position stays -1 and only the status is written.
                        if(audioService != null && isPlayingCurrentTrack()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            cacheService.setItemState(uri, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && uri.equals(getCurrentTrackUri())) {
                    // The "deleted" message stays up for 4500 ms before the runnable below
                    // replaces it with the real state.
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // Update the state after a few seconds.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The service's live state comes first: PLAYING or PAUSED. Failing
                                // that, the status stored in the cache database is used. If the
                                // cache service has gone, only the menu items are refreshed and
                                // the deleted message stays.
                                if(audioService != null) {
                                    if(audioService.isPlaying()) {
                                        setCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if(audioService.isPaused()) {
                                        setCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    } else {
                                        if(cacheService != null) {
                                            setCacheStatus(cacheService.getItemStatus(getCurrentTrackUri()));
                                        }
                                    }
                                } else {
                                    if(cacheService != null) {
                                        setCacheStatus(cacheService.getItemStatus(getCurrentTrackUri()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }

                    // Notify the user that the file was deleted.

                    Toast.makeText(Podcast_1611054720_ef80d61f89_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && uri.equals(getCurrentTrackUri())) {

                    // Update the cache state.
                    setCacheStatus(CacheItem.CacheStatus.CANCELLED);

                    // Update the UI for currently selected track.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
                // Unlike the other branches, this one reads the URI from the FILE extra rather
                // than FROM_URI.
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if (uri != null && uri.length() > 0
                        && uri.equals(getCurrentTrackUri())) {

                    // Update the UI for the error.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message is inserted into the error_message format
                        // string. Without one, the generic ERROR label from setCacheStatus is
                        // shown instead.
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setCacheStatus(CacheItem.CacheStatus.ERROR);
                    }

                    // Update the UI for currently selected track.
                    updateMenuItems();
                }
            } else if("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if (file != null && file.length() > 0
                        && file.equals(getCurrentTrackUri())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATUS");
                    if(statusString != null) {
                        // The STATUS extra must name a CacheStatus constant, or valueOf throws. A
                        // null extra is skipped.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        setCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Holds the visibility the next blink tick will apply. It flips after each tick.
     */
    private boolean blinkVisible;

    /**
     * Each time the Blinker runs this runnable, the current-time label alternates between visible
     * and invisible. startBlink and stopBlink start and stop the Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Toggles the visibility of the current time label.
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
     * Refreshes the seek bar and time label from the service, then reposts itself every 1000 ms
     * while the service is playing. It stops repeating once playback pauses or stops. It also
     * stops once onStop clears seekBar or audioService, because the next run returns at the null
     * check.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }
            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean isServicePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                // The position is applied only when the service is on this playlist and this
                // track. For another track the loop keeps running without changing the bar.
                if (isServicePlaylist && audioService.currentTrackIndex == currentTrack) {
                    // Update the seekbar position and current time label.
                    int position = audioService.getPosition();
                    // A position of 0 or less is shown as "0:00" at the start of the bar.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // If playback is active then check again in a second.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Holds the last toolbar swatch color that was not white. onToolbarSwatchReady also paints the
     * controls and header backgrounds with it.
     */
    private int toolbarColor;

    /**
     * Used until applyTint replaces it. It is kept as is if the theme lookup finds no toolbar
     * theme.
     */
    private int tintColor = 0xdfffffff;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1611054720_ef80d61f89_activity_title);

        // Inflate the stub for the playback controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Long-pressing the play or pause button opens the context menu built in
        // onCreateContextMenu, and a tap toggles playback.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        // buttonsView is the whole button panel. It also opens the context menu, and
        // updatePlayPauseButtons later sets its click listener.
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityId == -1) {
            String className = "com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89";
            activityId = AudioLabelFormatter.resolveId(this, className);
        }

        // Only the track index survives recreation. The playlist itself is found again in onStart
        // through the playlist manager or the service.
        if(savedInstanceState != null) {
            // Restore the state so the correct track will be used.
            currentTrack = savedInstanceState.getInt(PARAM_TRACK);

            if (playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }

        // The playlist is re-read from the playlist manager. The TRACK_INDEX extra, or -1 when
        // absent, goes to showTrack, which ignores any index that has no item.
        if (playlist != null && currentTrack == -1) {
            // This activity was started by the user choosing an episode in the activity that
            // invoked this activity.
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1611054720_ef80d61f89_PlaylistManager.getLastPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, bannerLayout);

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Color.WHITE (-1) selects the toolbar theme's color.
        applyTint(Color.WHITE);
    }

    /**
     * Color.WHITE means "use the theme's tint": the toolbar_theme attribute is resolved and its
     * tint color read from a themed context. A themeId of 0 means no theme was found, and
     * tintColor keeps its previous value. Any other color is used directly. The same tint is then
     * applied to the play and pause icons and to the five text labels.
     */
    private void applyTint(int color) {
        if(color == Color.WHITE) {
            // Make play/pause/etc icons have the theme color by default.
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            tintColor = color;
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if(playButton != null) {
            // SRC_IN replaces the icon's own colors with the tint while keeping the icon's shape
            // through its alpha.
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null) {
            currentTimeText.setTextColor(tintColor);
        }
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if(statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if(timeTotalText != null) {
            timeTotalText.setTextColor(tintColor);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if(trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if(dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTintColor) {
        // A white swatch is ignored for the backgrounds, so the layout keeps its own colors. The
        // tint color is still applied below.
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        // Passing Color.WHITE as the tint makes applyTint use the theme's tint color instead.
        applyTint(toolbarTintColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fall back to the last playlist handed over by the playlist manager.
        if (playlist == null) {
            // If the activity already has a playlist, for example one adopted from the service, it
            // is kept rather than replaced.
            playlist = Podcast_1611054720_ef80d61f89_PlaylistManager.getLastPlaylist();
        }

        if (playlist != null) {
            // A known track index, for example one restored in onCreate, wins over the intent's
            // TRACK_INDEX. The intent is consulted only when no track is selected yet.
            if (currentTrack != -1) {
                showTrack(currentTrack);
            } else {
                // This activity was started by the user choosing an episode in the activity that
                // invoked this activity.
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Reloaded on every start so a change made in the preferences screen applies when the user
        // returns.
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to AudioService.
        if (!serviceBound && !bindRequested) {
            // Blocks a second bindService while the first connection is still pending. It is reset
            // in onStop.
            bindRequested = true;
            // The bind intent carries player type 2. BIND_AUTO_CREATE creates the service for the
            // binding if it is not running.
            Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to AudioCacheService. Then load the downloaded and cached state from
        // the cache database.
        if(!cacheConnected && !cacheBindRequested) {
            // Set before binding so a second onStart before the connection arrives does not bind
            // again. onStop clears it.
            cacheBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the service before binding keeps it running after this activity unbinds in
            // onStop.
            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if(cacheConnected && cacheService != null) {
            // Re-select and reload this activity's cache database.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1611054720_ef80d61f89_cache.dat");
        }

        // Register the service receiver.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register the file downloader receiver.
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        // Register the cache service receiver.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Runs even before the service binds, which at least caches the seek bar view. The full
        // setup repeats in onServiceConnected.
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, such as the one in onStart, see the new
        // TRACK_INDEX. The playlist is replaced only when the manager has one, and the display
        // changes only for an explicit index.
        if (intent != null) {
            setIntent(intent);

            // Replace the playlist.
            Playlist lastPlaylist = Podcast_1611054720_ef80d61f89_PlaylistManager.getLastPlaylist();
            if (lastPlaylist != null) {
                playlist = lastPlaylist;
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

        // Update the AudioCacheService's cache.
        AudioCacheService.requestSave(this, cacheService);

        // Release the services.
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that is requested but not yet connected, so a pending
            // connection is not left registered.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
            audioService = null;
        }
        if(cacheConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregister the receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Drops the cached views. setStatusText, setCacheStatus and getSeekBar look them up again,
        // and the null seekBar ends the progressUpdater loop.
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
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, bannerLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the index is saved. -1 means no track was shown.
        savedInstanceState.putInt(PARAM_TRACK, currentTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save references to the menu items whose visibility changes.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Show the share item as an action with an icon, or remove it.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Defers to the base activity's version, which takes the inflater and an extra flag, for
        // its own items and the final result.
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            // Example: if the service is playing index 3 of this playlist and the screen shows
            // index 1, the goto item shows. It hides when both are 3, or when the current index is
            // -1.
            if (playlist != null && audioService != null) {
                // Only display the Goto Current Track menu item when the current track differs from
                // the track currently selected in the playlist.
                boolean inServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean showCurrentTrackItem = currentIndex != -1
                        && currentIndex != currentTrack;
                gotoCurrentTrackItem.setVisible(inServicePlaylist && showCurrentTrackItem);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // All three cache items stay hidden when downloads are disabled, when the cache service is
        // unbound, or when there is no playlist.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String currenTrackUri = getCurrentTrackUri();
            boolean downloadable = false;
            AudioItem item = playlist.getItem(currentTrack);
            // Downloadable means a remote item that is not yet cached. Local files and assets
            // never offer download, cancel or delete.
            if(item != null && item.isRemote() && !cacheService.isCached(currenTrackUri)) {
                downloadable = true;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(currenTrackUri));
            }
            if (cancelDownloadItem != null) {
                // The cancel item shows for a queued download as well as a running one.
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currenTrackUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentTrackUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items with an id not listed here, including the base class's own items, go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (cacheService != null) {
                    // Cancelling needs the bound cache service. Without it the tap does nothing
                    // but is still reported as handled.
                    cacheService.cancelDownload(getCurrentTrackUri());
                }
                return true;
            case R.id.delete:
                // Without a bound cache service, a DELETE intent naming the service class starts
                // AudioCacheService to do the deletion.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentTrackUri());
                } else {
                    // Start the AudioCacheService delete intent. Configure the intent to make
                    // sure the correct service class is started.
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentTrackUri());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    // The false argument matches the AUTOPLAY=false extra used by the fallback
                    // intent below.
                    cacheService.downloadFile(getCurrentTrackUri(), false);
                } else {
                    // Start the AudioCacheService download intent. Configure the intent to make
                    // sure the correct service class is started.
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentTrackUri());
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex;
                    currentIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current item, and a toast reports that instead.
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.rewind:
                // Rewinding requires the service to be on this playlist, though not necessarily on
                // the displayed track. The stored progress is reset for the playlist's current
                // item.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    // Record the new position in the cache database.
                    if(cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setItemProgress(audioItem.uri, 0);
                        }
                    }

                    // Update the UI to show the new position.
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.share:
                // Builds "title (author, artist, date) uri" from whichever parts exist. Example:
                // title "Ep 5", author "Ann", no artist, a parseable date gives "Ep 5 (Ann, <short
                // date>) uri". With no author, artist or date it is "Ep 5 uri". If the only part
                // is a date that fails to parse, the parentheses stay empty.
                String msg = "";
                String actName = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        msg = audioItem.title;
                        String author = audioItem.author;
                        String artist = audioItem.artist;
                        String pubDate = audioItem.date;
                        String pubDateFormatted = "";
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasAuthor || hasArtist || hasDate) {
                            msg += " (";
                            if (hasAuthor) {
                                msg += author;
                                if (hasArtist) {
                                    msg += ", " + artist;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null) {
                                        pubDateFormatted = DateUtils
                                                .formatDateTime(this, d.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE
                                                                | DateUtils.FORMAT_ABBREV_ALL);
                                        msg += ", " + pubDateFormatted;
                                    }
                                }
                            } else if (hasArtist) {
                                msg += artist;
                                if (hasDate) {
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null) {
                                        pubDateFormatted = DateUtils
                                                .formatDateTime(this, d.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE
                                                                | DateUtils.FORMAT_ABBREV_ALL);
                                        msg += ", " + pubDateFormatted;
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(pubDate);
                                if (d != null) {
                                    pubDateFormatted = DateUtils.formatDateTime(this,
                                            d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                    msg += pubDateFormatted;
                                }
                            }

                            msg += ")";
                        }
                        msg += " " + audioItem.uri;
                    }
                    // With a playlist but no item at currentTrack, msg is still empty and the
                    // shared text uses an empty name. The activity title is used only when there
                    // is no playlist at all.
                    actName = msg;
                }
                Intent chooser = new Intent(Intent.ACTION_SEND);
                chooser.setType("text/plain");
                // The text is wrapped in the listening_to format string and sent as plain text
                // through ACTION_SEND.
                chooser.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, actName));
                startActivity(chooser);
                return true;

            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    // Stop is sent as an intent to the service rather than as a direct call, and
                    // only when the service plays this playlist.
                    Intent stopIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            default:
                // Not already handled. Delegate to the base class.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * onCreateContextMenu runs for each registered view, so adding by id only when absent keeps
     * the menu free of duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resId) {
        // Only add a context menu item if it isn't already there.
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, resId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            // Remote and not cached: download choices show when downloads are enabled and no
            // download is queued, running, finished or playing. Cancel shows while queued or
            // downloading.
            if (item != null && item.isRemote() && !cacheService.isCached(getCurrentTrackUri())) {
                if (downloadsEnabled && canDownload(getCurrentTrackUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentTrackUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus status = getCacheStatus(getCurrentTrackUri());
                // Stream is offered only when the stored status shows that the track is not
                // already streaming, downloading, downloaded, playing or paused.
                if (status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING
                        && status != CacheItem.CacheStatus.PAUSED) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService != null) {
                if(!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if(isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if(!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }

            // Rewind is offered whenever the bar shows a position past zero, including a position
            // restored from the cache database.
            if(seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any cached track, in either branch above.
            if(cacheService.isCached(getCurrentTrackUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 15: // Play
                // Uses the preferred play mode, so this may stream, play a cached file or start a
                // download.
                playEpisode(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611054720_ef80d61f89");
                return true;

            case 11: // Download and play
                if (playlist != null) {
                    int trackIndex = currentTrack;
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each download gets a fresh request code so its PendingIntent is not
                        // merged with one built for another episode.
                        int requestCode = RequestCodeSource.next();
                        PendingIntent notificationIntent = Podcast_1611054720_ef80d61f89.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            // The fallback intent sets AUTOPLAY to true and carries the
                            // PendingIntent, matching the true flag and intent passed here.
                            cacheService.startDownload(getCurrentTrackUri(), false, true, notificationIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentTrackUri());
                            downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", notificationIntent);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611054720_ef80d61f89");
                    }
                }
                return true;

            case 12: // Download
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentTrackUri(), false);
                } else {
                    // Start the AudioCacheService download intent. Configure the intent to make
                    // sure the correct service class is started.
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentTrackUri());
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13: // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentTrackUri());
                }
                return true;

            case 16: // Pause
                // Pause applies only when the service is on this exact track.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            case 17: // Stop
                if (isServicePlayingPlaylist()) {
                    // Start the AudioService stop intent. Configure the intent to make sure the
                    // correct service class is started.
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // Rewind
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    // Record the new position in the cache database.
                    if(cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setItemProgress(audioItem.uri, 0);
                        }
                    }

                    // Update the UI to show the new position.
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case 14: // Stream
                // Forces streaming for an uncached remote item regardless of the play-mode
                // preference.
                playEpisode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611054720_ef80d61f89");
                return true;

            case 19: // Delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentTrackUri());
                } else {
                    // Start the AudioCacheService delete intent. Configure the intent to make
                    // sure the correct service class is started.
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentTrackUri());
                    startService(intent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Looks the bar up lazily, because onStop clears the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service holds this playlist, whatever track it is on. isPlayingCurrentTrack
     * also requires the service's track index to equal currentTrack.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index, which follows the service when the playlist
     * object is shared with it.
     */
    private boolean isCurrentTrackSelected() {
        return playlist != null && playlist.getCurrentIndex() == currentTrack;
    }

    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentTrack;
    }

    /**
     * An unbound cache service means no download. Example: a status of NONE, CANCELLED or ERROR
     * allows one, while QUEUED, DOWNLOADING, DOWNLOADED or PLAYING blocks it.
     */
    private boolean canDownload(String itemUri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getItemStatus(itemUri);
        boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
        return canDownload;
    }

    private boolean isDownloading(String itemUri) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getItemStatus(itemUri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Both states count, so the cancel item also shows for a download that is waiting to start.
     */
    private boolean isQueuedOrDownloading(String itemUri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getItemStatus(itemUri);
        boolean isQueuedOrDownloading = status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING;
        return isQueuedOrDownloading;
    }

    /**
     * Pausing requires the service to be on this exact track. The PAUSED status is written to the
     * cache database before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        boolean isServicePlayingPlaylist = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentTrack;
        if (isServicePlayingPlaylist) {
            // Record the paused status in the cache database.
            if(cacheService != null) {
                cacheService.setItemStatus(getCurrentTrackUri(), CacheItem.CacheStatus.PAUSED);
            }

            Intent pauseIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found. The bar's value is in milliseconds.
     */
    private int getSeekProgress() {
        int seekPos = 0;
        if (getSeekBar() != null) {
            seekPos = seekBar.getProgress();
        }
        return seekPos;
    }

    /**
     * Chooses how to play the displayed track. Local files and assets play directly. Cached remote
     * items play the local copy. Uncached remote items stream when initialMode is STREAM and
     * otherwise start a download that plays when done. Live-stream items match neither branch, so
     * for them only the service's playlist is set.
     */
    private void playEpisode(PlayerType initialMode) {
        if(playlist == null || !playlist.isValidIndex(currentTrack)) {
            // Return because there is no playlist or no track at the specified index.
            return;
        }

        // The service is given this playlist before any PLAY intent so that the TRACK_INDEX extra
        // refers to it.
        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

        AudioItem audioItem = playlist.getItem(currentTrack);
        if(audioItem != null) {
            if (audioItem.isLocalFile() || audioItem.isAsset()) {
                // The track is in local storage.

                // Configure the intent to make sure the correct service class is started.
                Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", currentTrack);

                intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);

                // The PLAY intent starts from the bar's current position and that position is
                // saved. Example: a bar at 65000 ms resumes at 1:05, and a fresh bar starts at 0.
                int seekPos = getSeekProgress();
                intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekPos);

                // Save the play position in the cache database.
                if (cacheService != null) {
                    cacheService.setItemProgress(audioItem.uri, seekPos);
                }

                setCacheStatus(CacheItem.CacheStatus.PLAYING);
                startPlayback(intent);
            } else if(!audioItem.type.isLiveStream() && audioItem.isRemote()) {
                // initialMode determines whether to stream or to download and play.
                if(cacheService != null) {
                    if(cacheService.isCached(audioItem.uri)) {
                        // Cached. Play the local file.

                        // Configure the intent to make sure the correct service class is started.
                        Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                        intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", currentTrack);

                        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);

                        int seekPos = getSeekProgress();
                        intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekPos);

                        // Save the play position in the cache database.
                        cacheService.setItemProgress(audioItem.uri, seekPos);

                        // The label shows STREAMING only if the service is already streaming this
                        // same track. Otherwise it shows PLAYING for the cached copy.
                        if(audioService != null && isCurrentTrackUri(audioService.getCurrentItem().uri)
                                && audioService.isStreaming()) {
                            // Playing from streaming server. Show streaming state.
                            setCacheStatus(CacheItem.CacheStatus.STREAMING);
                        } else {
                            // Playing from local cache.
                            setCacheStatus(CacheItem.CacheStatus.PLAYING);
                        }
                        startPlayback(intent);
                    } else {
                        // Need to stream or download.
                        if(initialMode == PlayerType.STREAM) {
                            // Configure the intent to make sure the correct service class is started.
                            Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", currentTrack);

                            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);

                            int seekPos = getSeekProgress();
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekPos);

                            // Save the play position in the cache database.
                            cacheService.setItemProgress(audioItem.uri, seekPos);

                            // The reverse check: if the service already plays this track from its
                            // cache, the label shows PLAYING rather than STREAMING.
                            if(audioService != null && isCurrentTrackUri(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingFromCache()) {
                                // Playing from local cache.
                                setCacheStatus(CacheItem.CacheStatus.PLAYING);
                            } else {
                                // Playing from streaming server.
                                setCacheStatus(CacheItem.CacheStatus.STREAMING);
                            }
                            startPlayback(intent);
                        } else {
                            // Check whether the track can be downloaded before attempting that.
                            if(canDownload(audioItem.uri)) {
                                String from = audioItem.uri;
                                if (from != null && from.length() > 0) {
                                    // Is external storage available?
                                    if (ConnectivityHelper.isExternalStorageAvailable()) {
                                        // Save the play position in the cache database.
                                        cacheService.setItemProgress(audioItem.uri, getSeekProgress());

                                        // The current bar position is saved first. The
                                        // PendingIntent built for this track is passed to
                                        // startDownload, and a false return shows a toast.
                                        if (!cacheService.startDownload(from, false, true,
                                                Podcast_1611054720_ef80d61f89.buildPlayPendingIntent(this, playlist, currentTrack, audioItem.title, RequestCodeSource.next()))) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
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

    /**
     * Returns an empty string, never null, when there is no playlist or no item at currentTrack.
     * The URI comparisons in the receivers rely on this.
     */
    private String getCurrentTrackUri() {
        String uri = "";
        if(playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            if(item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    private boolean isCurrentTrackUri(String uri) {
        // Null and empty URIs never match, even when no track is shown.
        boolean isCurrentTrackUri = uri != null && uri.length() > 0
                && uri.equals(getCurrentTrackUri());
        return isCurrentTrackUri;
    }

    /**
     * STOPPED and READY clear the label. Every other status shows its own label from
     * CacheStatus.getLabel.
     */
    private void setCacheStatus(CacheItem.CacheStatus status) {
        if(statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if(statusText != null) {
            if(status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                // Hide the cache status text.
                statusText.setText("");
            } else {
                // Show the cache status text.
                String statusLabel;
                statusLabel = status.getLabel(this);
                statusText.setText(statusLabel);
            }
        }
    }

    private CacheItem.CacheStatus getCacheStatus(String uri) {
        // NONE doubles as the answer when the cache service is not bound.
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getItemStatus(uri);
        }
        return status;
    }

    private void setStatusText(String text) {
        if(statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if(statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * The progress view is found once and then reused. A missing view is ignored.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * An index with no playlist or no item leaves currentTrack and the screen unchanged. Otherwise
     * the index is stored before the views and status are refreshed.
     */
    private void showTrack(int trackIndex) {
        if(playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if(item == null) {
            return;
        }

        currentTrack = trackIndex;

        String title = item.title;
        String description = item.description;
        String pubDate;
        if(item.date != null && item.date.length() > 0) {
            Date d = DateParser.parse(item.date);
            Date today = new Date();
            if (d != null) {
                // Gives relative text with minute resolution. Example: a date two hours ago
                // becomes an abbreviated "2 hours ago". An unparseable date string is shown as it
                // is.
                CharSequence relTime = DateUtils.getRelativeTimeSpanString(d.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                pubDate = relTime.toString();
            } else {
                pubDate = item.date;
            }
        } else {
            pubDate = "";
        }

        // Set the title.
        TextView titleTextView = (TextView)findViewById(R.id.title_text);
        if(titleTextView != null) {
            titleTextView.setText(title);
        }

        // Set the track label.
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        String trackText = "";
        if(currentTrack != -1 && playlist != null) {
            // The label is one-based. Example: index 0 in a 12-item playlist formats x_of_y with 1
            // and 12.
            trackText = getString(R.string.x_of_y, currentTrack+1, playlist.size());

            if(trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if(trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        // Display the date.
        TextView pubDateTextView = (TextView)findViewById(R.id.date_text);
        if(pubDate != null && pubDate.length() > 0) {
            if(pubDateTextView != null) {
                pubDateTextView.setText(pubDate);
                pubDateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if(pubDateTextView != null) {
                pubDateTextView.setVisibility(View.GONE);
            }
        }

        // Display the description.
        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        if(descriptionTextView != null) {
            if(description != null) {
                descriptionTextView.setText(description);
            } else {
                descriptionTextView.setText(getString(R.string.no_description));
            }
        }

        // Set the artist/author.
        TextView authorHeading = (TextView)findViewById(R.id.artist_heading);
        View authorLine = findViewById(R.id.artist_line);
        TextView authorTextView = (TextView)findViewById(R.id.artist_text);
        // A non-empty author wins. Otherwise the artist is used, and if both are empty the
        // heading, line and text are hidden.
        String artistText = item.author != null && item.author.length() > 0 ? item.author
                : (item.artist != null ? item.artist : "");
        if(artistText.length() > 0) {
            if (authorHeading != null) {
                authorHeading.setVisibility(View.VISIBLE);
            }
            if (authorLine != null) {
                authorLine.setVisibility(View.VISIBLE);
            }
            if (authorTextView != null) {
                authorTextView.setText(artistText);
                authorTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (authorHeading != null) {
                authorHeading.setVisibility(View.GONE);
            }
            if (authorLine != null) {
                authorLine.setVisibility(View.GONE);
            }
            if (authorTextView != null) {
                authorTextView.setVisibility(View.GONE);
            }
        }

        // The status is shown before the progress bar is hidden, and the bar stays visible while
        // this track is downloading.
        updateCacheStatus(item.uri);

        if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            // Hide the download progress bar.
            hideDownloadProgress();
        }

        // Restores the saved position from the cache database. A service playing this track later
        // overwrites it through setupSeekBar and position broadcasts.
        restoreSeekProgress(item.uri);

        // Display the duration.
        if(item.duration > 0) {
            String totalTimeString = TimeFormatter.formatDuration(item.duration);
            setTotalTimeText(totalTimeString);
            if(getSeekBar() != null) {
                // item.duration is multiplied by 1000 to match the millisecond scale of the
                // progress. Example: 1800 gives a maximum of 1800000, or 30:00. A duration of 0 or
                // less leaves the bar and total label unchanged.
                seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoItem();
        updateMenuItems();
        // Run last, so the controls reflect the service after the new track's details are in
        // place.
        updateFromServiceState();

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AudioLabelFormatter.getLabel(this, activityId) + ")", "Show Track", title);
    }

    /**
     * The item shows only when the service plays this playlist and its current index differs from
     * the displayed track. The menu is invalidated only on a real change.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean showItem = audioService != null && currentTrack != -1
                    && isServicePlayingPlaylist() && !isCurrentTrackSelected();
            if (isVisible != showItem) {
                gotoCurrentTrackItem.setVisible(showItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Adjusts each cached menu item to its new visibility and invalidates the options menu only if
     * one of them changed, so repeated broadcasts do not redraw the menu each time.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        if(cacheService != null && playlist != null) {
            String currenTrackUri = getCurrentTrackUri();

            boolean downloadable = false;
            AudioItem item = playlist.getItem(currentTrack);
            if(item != null && item.isRemote() && !cacheService.isCached(currenTrackUri)) {
                downloadable = true;
            }

            if(downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean newVisible = downloadable && canDownload(currenTrackUri);
                if(currentVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if(cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                // Here the cancel item shows only while DOWNLOADING, whereas onPrepareOptionsMenu
                // also shows it while QUEUED.
                boolean newVisible = downloadable && isDownloading(currenTrackUri);
                if(currentVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if(deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isRemote() && cacheService.isCached(getCurrentTrackUri());
                if(currentVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        } else {
            // Make sure all of the menu items are hidden.
            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                if (currentVisible) {
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                if (currentVisible) {
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                if (currentVisible) {
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }

        if(invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Example: if the database holds DOWNLOADED, DOWNLOADED is returned even when PLAYING is
     * passed in. If it holds NONE or the service is unbound, the passed status is returned.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus newStatus) {
        CacheItem.CacheStatus status;
        if(cacheService != null) {
            status = cacheService.getItemStatus(uri);
        } else {
            status = CacheItem.CacheStatus.NONE;
        }
        if(status != CacheItem.CacheStatus.NONE) {
            // Prefer the status recorded in the cache database.
            return status;
        } else {
            return newStatus;
        }
    }

    // Updates the UI to reflect whether the audio service is currently playing the current track.
    private void updateFromServiceState() {
        if(audioService != null) {
            // Applies the service's overall state to the controls without comparing the service's
            // track with the displayed one.
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                // Set up the seekbar and update the position and cache state.
                setupSeekBar();
                startBlink();
                setCacheStatus(resolveCacheStatus(getCurrentTrackUri(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                setCacheStatus(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                setCacheStatus(resolveCacheStatus(getCurrentTrackUri(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();
                if(playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if(item != null && item.isRemote()) {
                        if(cacheService == null || !cacheService.isCached(item.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * With no cache service bound, the status label keeps its current text.
     */
    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getItemStatus(uri);
            setCacheStatus(status);
        }
    }

    /**
     * Only a position above 0 moves the bar. A stored 0 leaves the bar and label as they are.
     */
    private void restoreSeekProgress(String uri) {
        if (cacheService != null) {
            // Check the last seek position for the current track in the cache database.
            int seekPositionMs = cacheService.getItemProgress(uri);
            if (seekPositionMs > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPositionMs);
                String seekPositionText = TimeFormatter.formatMillis(seekPositionMs);
                setCurrentTimeText(seekPositionText);
            }
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader for the displayed
     * track's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentTrackUri())) {

                    // Update the UI for the downloading progress.

                    long downloadBytes = intent
                            .getLongExtra("com.mivorio.dev847738.app989449.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.TOTAL_BYTES", 0);
                    String statusText;
                    // With a known total, the status shows bytes of total and the bar is scaled by
                    // TimeFormatter.toProgressUnits. Once progress reaches max the bar is hidden.
                    // Without a total, only the byte count is shown and the bar is not touched.
                    if (totalBytes > 0) {
                        String progressText = TimeFormatter.formatProgress(context, downloadBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        statusText = progressText;

                        int progress = TimeFormatter.toProgressUnits(downloadBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if(downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String formattedBytes = TimeFormatter.formatBytes(context, downloadBytes, context.getString(R.string.downloading_x_bytesize));
                        statusText = formattedBytes;
                    }
                    setStatusText(statusText);

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentTrackUri())) {

                    // Update the UI for currently selected track.
                    setCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentTrackUri())) {

                    // Update the UI for the error.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setCacheStatus(CacheItem.CacheStatus.ERROR);
                    }

                    // Update the UI for currently selected track.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points the panel's click at the opposite
     * action.
     */
    private void updatePlayPauseButtons(boolean playing) {

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // A click anywhere in the button panel will toggle playing/pausing.
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Found lazily in onCreate or updatePlayPauseButtons.
     */
    private View buttonsView;

    private void setTotalTimeText(String s) {
        if(totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeText != null) {
            totalTimeText.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if(currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeText != null) {
            currentTimeText.setText(s);
        }
    }

    /**
     * Starts the service with the PLAY intent. If the service is not bound yet, the same intent is
     * used to bind so onServiceConnected sets up the seek bar. Otherwise the seek bar is set up at
     * once.
     */
    private void startPlayback(Intent intent) {
        // Make sure the AudioService stays in memory.
        startService(intent);

        // If the audioService is not bound then bind to it so that the UI can be updated.
        if(!serviceBound) {
            // Marked before binding so onStart does not request a second bind while this one is
            // pending.
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Update the GUI.
            setupSeekBar();
        }
    }

    /**
     * Play uses the preferred play mode, the same as the context-menu Play item.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611054720_ef80d61f89");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Held in fields so updatePlayPauseButtons can reuse the same instances on the panel.
     */
    final private PlayClickListener playListener = new PlayClickListener();

    final private PauseClickListener pauseListener = new PauseClickListener();

    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    private void startBlink() {
        // Does nothing until currentTimeText has been found by setCurrentTimeText. The label is
        // forced visible when blinking starts.
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Puts both the bar and the time label back to zero.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the bar up again, then picks its source. If the service is prepared on this
     * exact track, the service's duration, position and total time are used, and the
     * progressUpdater loop starts while it plays. Otherwise the position saved in the cache
     * database is used.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isServicePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isServicePlaylist && audioService.currentTrackIndex == currentTrack;
            if (audioService.isPrepared() && isCurrentTrack) {
                // Set the max to the duration.
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if(position > 0) {
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.formatMillis(position);
                    setCurrentTimeText(positionText);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Display the duration.
                int trackDuration = audioService.getDuration();
                if(trackDuration > 0) {
                    setTotalTimeText(TimeFormatter.formatMillis(trackDuration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // The service isn't on the current track. Show the stored seek position for the
                // current track if there is one.
                AudioItem audioItem = null;
                if(playlist != null) {
                    audioItem = playlist.getItem(currentTrack);
                }
                // Without a cache service or an item, only the bar is reset and the time label
                // keeps its text.
                if (cacheService != null && audioItem != null) {
                    // Check for the last seek position for the current track in the cache database.
                    int seekPositionMs = cacheService.getItemProgress(audioItem.uri);
                    if (seekPositionMs > 0) {
                        seekBar.setProgress(seekPositionMs);
                        String seekPositionText = TimeFormatter.formatMillis(seekPositionMs);
                        setCurrentTimeText(seekPositionText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Only user drags act. The service seeks only when it is on this track, but the label
            // and the saved progress update for any displayed track, so a later play starts from
            // the dragged point.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isServicePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        if(isServicePlaylist
                                && audioService.currentTrackIndex == currentTrack) {
                            // Set the position in the service.
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));

                        // Save the last play position in the cache database.
                        if(cacheService != null) {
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

            // Shows pause only when the service is playing this playlist's displayed track.
            updatePlayPauseButtons(audioService.isPlaying() && isServicePlaylist && audioService.currentTrackIndex == currentTrack);
        }
    }
}
