/*
 * Lists a podcast playlist's episodes in a RecyclerView, controls playback through a bound
 * AudioService, and manages downloads through a bound AudioCacheService. The playlist comes from
 * one of two places: it is built at once from parallel string-array resources, or it is loaded or
 * expanded by the PlaylistManager service, whose local broadcasts then swap the new playlist in.
 * Both services are bound in onStart and unbound in onStop, together with four local broadcast
 * receivers. The connection callbacks hand the playlist to the audio service, run any pending
 * autoplay and start a CacheRefreshTask that checks cache entries against files on disk. Row
 * context menus offer transport, download, delete and share actions, and sound setting behind a
 * two-step permission flow; track details appear in managed dialogs filled by asynchronous
 * metadata tasks.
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

import com.mivorio.dev847738.app989449.AudioService.PlaybackState;
import com.mivorio.dev847738.app989449.CacheItem.CacheStatus;
import com.mivorio.dev847738.app989449.Playlist.AdvanceReason;
import com.mivorio.dev847738.app989449.Playlist.PlaylistExpander;
import com.mivorio.dev847738.app989449.Playlist.PlaylistLoadMode;
import com.mivorio.dev847738.app989449.Playlist.RepeatMode;
import com.mivorio.dev847738.app989449.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives row clicks, row context-menu requests and adapter callbacks from EpisodeViewHolder and
 * EpisodeAdapter, and transport button clicks through View.OnClickListener. Most state lives in
 * fields shared between lifecycle callbacks, service connections, broadcast receivers and a
 * background task, so the order in which onStart, the connection callbacks and the broadcasts
 * arrive decides what each handler finds set.
 */
public class Podcast_1611054720_ef80d61f89
        extends MivorioActivity
        implements View.OnClickListener,
        EpisodeViewHolder.EpisodeClickListener,
        EpisodeViewHolder.ContextMenuListener,
        EpisodeAdapter.AdapterItemListener,
        EpisodeAdapter.AdapterCallbacks {

    /**
     * Gates the download and download-and-play entries that populateContextMenu offers for remote,
     * uncached items. It is static and not final, so one value holds for every instance of this
     * activity in the process.
     */
    private static boolean DOWNLOADS_ENABLED = true;

    // Context menu groups
    private static final int CONTEXT_SET_RINGTONE = 1;
    /**
     * Each context item is added with one of these values as its group id and the row position as
     * its item id, and onContextItemSelected switches on the group id. The three sound-setting ids
     * are also used as permission request codes, so onRequestPermissionsResult matches the granted
     * request back to the sound type with the same constants.
     */
    private static final int CONTEXT_SET_NOTIFICATION = 2;
    private static final int CONTEXT_SET_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Passed to AudioLabelFormatter.getLabel to build fallback share text when no share text came
     * out of the playlist or the service. It starts at -1.
     */
    int selectedIndex = -1;
    /**
     * pendingGroupId and pendingItemId carry a sound-setting request (action group and row
     * position) across the permission and system-settings round trips. A value of -1 means no
     * request is waiting, and every outcome path (grant, denial, dialog cancel) resets both to -1.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs, so a change made on the
     * preferences screen is picked up when the user returns.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private int unusedSentinelA = -0x20000001;
    private int unusedSentinelB = -0x20000001;
    /**
     * Set in onCreate on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshAdapter first has both the service and the playlist consumes
     * it, plays track 0 if allowed and clears it, so autoplay is tried only once.
     */
    private boolean autoPlayOnStart;
    /**
     * Last message written to the track title view by showTrackTitle. It is saved in the instance
     * state and written back to the view in onCreate, so an error message survives rotation.
     */
    private String statusText;
    /**
     * Set to true when the framework asks for a non-configuration instance, which happens during a
     * configuration change, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The playlist shown in the list. It is replaced by PlaylistManager broadcasts, and by the
     * service's own instance when onServiceConnected finds the service already holds the same
     * playlist, so the adapter and service then share one object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast reused by setRepeatMode; setting new text on the same instance replaces the
     * previous message instead of stacking separate toasts when the repeat button is tapped
     * quickly.
     */
    private Toast toast = null;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called. onStart checks both so a second onStart before the connection
     * completes does not bind twice, and onStop unbinds when either is set because the binding
     * exists from the bindService call onward.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These three flags start false and gate the ringtone, notification and alarm actions in
     * onContextItemSelected; while false, choosing one of those groups does nothing.
     */
    private boolean setRingtoneEnabled = false;
    private boolean setNotificationEnabled = false;
    private boolean setAlarmEnabled = false;
    /**
     * shareEnabled controls the share entry in each row's context menu and the context share
     * action; shareMenuVisible decides in onCreateOptionsMenu whether the toolbar share item is
     * pinned or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Rotation of the default display, recorded once in onCreate; -1 means it could not be read
     * because no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Connection to AudioService. When the service connects, it reconciles the service's playlist
     * with this one, restarts the cache refresh and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service; the result of get() is null-checked
            // below before anything uses it, and only the flag is set if it came back null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                // Check if AudioService has a copy of the playlist already
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service has no playlist or an empty one, so it takes ours; the
                // service already holds the same playlist, so this activity adopts the service's
                // instance and gives it to the adapter, keeping current index and state in one
                // object; or the service plays a different playlist, which is left alone.
                if (servicePlaylist == null || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is written wherever this activity hands work to the service,
                    // and the same value is sent as the PLAYER_TYPE extra in the bind and play
                    // intents.
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Only one CacheRefreshTask runs at a time: the previous one is cancelled before a
                // new one starts, and its loop checks isCancelled, so it stops early and its
                // onPostExecute skips the repaint.
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.cancel(true);
                }
                cacheRefreshTask = new CacheRefreshTask();
                cacheRefreshTask.execute();

                // Autoplay may interrupt only a stopped service or one paused on another playlist.
                // For example, if the user paused episode 4 of this same list, reopening the
                // screen leaves that pause untouched, while a paused different podcast is
                // replaced.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index from the launching intent takes precedence over
                // autoPlayOnStart. Both are cleared after one attempt, whether or not playback
                // started, so a later reconnect does not restart playback.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // The goto_current_track item depends on the service's playlist, so the menu is
            // rebuilt once the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // later null checks on it still pass.
            serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Connection to AudioCacheService. When it connects, it loads cache records, enables cached
     * playback on the service when both share the playlist, hands the cache to the adapter and
     * starts a cache refresh.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected first and this activity's own cache file is then
            // merged into it. onStart repeats the same pair when already bound, and a LOADED
            // broadcast naming either file triggers a fresh refresh.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1611054720_ef80d61f89_cache.dat");
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Cached playback is switched on only when the service is playing this playlist,
                // so another screen's playback settings are not changed.
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    audioService.setUseCache(true);
                }
            }
            EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (episodeAdapter != null) {
                // With the cache control set, the adapter can show download and progress status
                // for each row; before this it was built with a null cache service.
                episodeAdapter.setCacheControl(audioCacheService);
            }
            if (cacheRefreshTask != null) {
                cacheRefreshTask.cancel(true);
            }
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The adapter loses its cache control so rows stop querying a service that is no
            // longer connected.
            cacheServiceBound = false;
            cacheListener = null;
            EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setCacheControl(null);
            }
        }
    };
    private AudioCacheControl cacheListener;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheRefreshTask cacheRefreshTask;
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private boolean trackInfoBlinkOn = false;
    /**
     * Each run flips timeCurrentView between visible and invisible, so repeated runs make the
     * elapsed-time text blink; it does nothing until that view has been found.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (trackInfoBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                trackInfoBlinkOn = !trackInfoBlinkOn;
            }
        }
    });
    /**
     * Records that showRefreshAction ran before the refresh menu item existed. onCreateOptionsMenu
     * replays the spinner when it sees this set, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True when the track resources describe a list that PlaylistManager must load or expand. It
     * then also makes onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;

    // Seek bar
    private SeekBar seekBar;
    /**
     * Found lazily by findViewById in each place that writes the elapsed time, since those writers
     * can run before or after the controls are laid out.
     */
    private TextView timeCurrentView;
    /**
     * Created during construction on the activity's thread, so runnables posted to it run on the
     * UI thread; metadata results go through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service position into the seek bar and elapsed-time label. A position of -1 means
     * none is available and shows "0:00". It reposts itself after 1000 ms only while the service
     * reports playing, so the updates stop by themselves on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means none. Consumed and reset by onServiceConnected or refreshAdapter, whichever runs with
     * both service and playlist present.
     */
    private int autoPlayTrackIndex = -1;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * The fields below hold what the track info dialog displays. They are saved in
     * onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt with the same
     * text and scroll position after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. A non-null value at save time means a lookup was still
     * running, and onCreate then treats track info as showing when choosing the playlist load age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. Result listeners act only while this is non-null, so nulling it
     * (on dialog cancel, onDestroy or a finished result) makes any late callback do nothing.
     */
    LoadTask trackInfoTask;
    /**
     * Compared with a live stream's URI by isNewTrackInfoUrl to decide whether to fetch stream
     * metadata; declared volatile because listeners may read it off the UI thread. It is saved and
     * restored with the instance state.
     */
    volatile String lastTrackInfoUrl;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Only the string values matter when
     * restoring, so changing one means state saved under the old key is not found after an update.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_VALID_7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Keys for the refresh spinner flags, the expandable-playlist flag and the status text,
     * written in onSaveInstanceState and read in onCreate.
     */
    private static final String STATE_SHOW_REFRESH_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    // MivorioActivity overrides
    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics uses the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Podcast_1611054720_ef80d61f89_activity_title);
    }

    /**
     * One checker shared by all instances, since it is static; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with this activity and the fixed argument
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which holds the recycler, the controls stub, the seek bar and the
        // ad container looked up later.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds its value at run time: "Podcast" lowercased plus "_event" gives "podcast_event".
     */
    private static String getEventName(){
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first; it calls the setContentView override, so the layout exists
        // before the views are looked up below.
        super.onCreate(savedInstanceState);

        // Get a LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Inflating the stub inserts the transport controls into the hierarchy; before this,
        // findViewById cannot find the play, seek bar or time views.
        setToolbarTitle(R.string.Podcast_1611054720_ef80d61f89_activity_title);
        // The list's transport bar (audio_main's music_controls stub), whose buttons call onClick.
        ((ViewStub) findViewById(R.id.music_controls)).inflate();

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter content changes do not alter its own size, so item
        // updates skip a full relayout of the list.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local ends up true if the dialog was showing or a lookup was pending at save time;
        // together with the field it selects a load age of zero below, so a restored dialog does
        // not trigger a normal cached load.
        boolean showingTrackInfo = false;
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastTrackInfoUrl = savedInstanceState.getString(STATE_LAST_VALID_7_HTML);

            // Restored so the item whose lookup was interrupted by recreation is still known; its
            // presence alone marks track info as showing for the load decision.
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Writes the saved status message back into the track title view right away, so an
            // error text shown before rotation reappears.
            if (statusText != null) {
                showTrackTitle(statusText);
            }

            // Restores the refresh spinner flags and playlist mode saved on the way down, which
            // the menu and onStop logic depend on.
            progressWhenReady = savedInstanceState.getBoolean(STATE_SHOW_REFRESH_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Check intent
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh launch, so a rotation does not replay a track
            // the user may have stopped.
            if (savedInstanceState == null) {
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Fresh launches autoplay track 0 unless opened from the playback notification, where
        // playback is presumably already set up and must not restart.
        if (savedInstanceState == null && !fromNotification) {
            autoPlayOnStart = true;
        }

        // When PlaylistManager is already loading or expanding, its broadcast will bring the
        // playlist, so no new request is sent; only the flags and spinner are set up.
        if (!Podcast_1611054720_ef80d61f89_PlaylistManager.isLoadingOrExpanding(this)) {
            // Which playlist loading approach do we use?
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1611054720_ef80d61f89_track_types,
                    R.array.Podcast_1611054720_ef80d61f89_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist
                long maxAge = !this.showingTrackInfo && !showingTrackInfo
                        ? 1000L * 60 * 60 * 24
                        : 0L;
                // Asynchronous; the answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
                // which starts an expansion.
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously from four parallel arrays (files,
                // titles, descriptions, types) under the same id and class name that
                // expandPlaylist uses, so isSamePlaylist can match the two paths.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.id = "Podcast_1611054720_ef80d61f89/podcast_playlist_10";
                PlaylistExpander filledExpander = playlistExpander.addTracks(this,
                        R.array.Podcast_1611054720_ef80d61f89_track_files,
                        R.array.Podcast_1611054720_ef80d61f89_track_titles,
                        R.array.Podcast_1611054720_ef80d61f89_track_descriptions,
                        R.array.Podcast_1611054720_ef80d61f89_track_types);
                filledExpander.loadMode = PlaylistLoadMode.MANUAL;
                filledExpander.shuffleMode = getPlayOrder();
                filledExpander.repeatMode = RepeatMode.OFF;
                filledExpander.className = "com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89_Episode";
                playlist = filledExpander.build();
                // The playlist exists now, so the adapter can be created or updated immediately
                // and any pending autoplay tried.
                refreshAdapter();
            }
        } else {
            // On recreation the flags were restored from the bundle, so they are recomputed only
            // on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1611054720_ef80d61f89_track_types,
                        R.array.Podcast_1611054720_ef80d61f89_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the spinner for an expansion already in progress; if the menu is not built
            // yet the request waits in progressWhenReady.
            if (Podcast_1611054720_ef80d61f89_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make the volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Record the display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // getDefaultDisplay may return null, in which case displayRotation stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Play mode is reread here rather than in onCreate so preference changes apply after
        // returning from the preferences screen.
        playMode = PodcastPreferences.getPlayMode(this);

        // Both flags are checked so the service is bound at most once per start cycle, even if
        // onStart runs again before the connection callback.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 2; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBindRequested) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds and can finish downloads; BIND_IMPORTANT raises its priority while bound.
            cacheServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // Sync cache manager with service
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1611054720_ef80d61f89_cache.dat");
        }

        // Receivers are created and registered once per start cycle; onStop unregisters and nulls
        // each one, so this check lets the next onStart register again.
        if (audioCacheReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
            actionFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
            actionFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
            actionFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
            actionFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
            actionFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
            actionFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, actionFilter);
            }
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts from AudioService: state, now-playing text, position, track
            // change and errors.
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, actionFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService, sent after setAsSound starts it.
            IntentFilter actionFilter2 = new IntentFilter("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET");
            actionFilter2.addAction("com.mivorio.dev847738.app989449.SetRingtoneService.ERROR");
            actionFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, actionFilter2);
            }
        }

        if (playlistManagerReceiver == null) {
            // PlaylistManager results; the action prefix includes this activity's name, so another
            // podcast screen's manager broadcasts do not reach this filter.
            IntentFilter actionFilter3 = new IntentFilter("com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilter3.addAction("com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter3.addAction("com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter3.addAction("com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter3.addAction("com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.broadcast.ERROR");
            actionFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, actionFilter3);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status re-runs the
        // expansion, SAVED reloads with a one-day age, and any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Podcast_1611054720_ef80d61f89_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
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
        // Scroll position and playlist state are saved on every pause, so restoreListPosition can
        // return to them after the process is gone.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again once the superclass reports that a delayed ad load is due.
        AdHelper.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when PlaylistManager is not already saving or expanding, so
        // this save does not overlap one already in progress; an expansion started by
        // expandPlaylist saves by itself.
        if (playlistExpandable) {
            if (!Podcast_1611054720_ef80d61f89_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The refresh task is cancelled and dropped so it does not touch the service or views
        // after the activity stops.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinding when only a request is outstanding is also needed, because bindService
        // registered the connection at the call.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter is detached from the cache before the cache service is unbound, so visible
        // rows stop asking a service that is about to go away.
        EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (episodeAdapter != null) {
            episodeAdapter.setCacheControl(null);
        }
        // Requested before unbinding while the reference may still be live; it is null if the
        // connection never completed.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            // Clearing the reference here makes later context actions fall back to the
            // intent-based download and delete paths.
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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
        // Cached views are dropped; showTrackTitle and the receivers find them again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears progressWhenReady, so a stopped screen does not
        // keep a pending spinner.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Nulling trackInfoTask also makes any late result be ignored, because the callbacks
        // check this field.
        if (trackInfoTask != null) {
            // Cancelling alone may not stop a task already delivering, so the field is nulled too;
            // the listeners then drop any result that still arrives.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The pending item and service reference are released so nothing outlives the activity
        // through them.
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending; onCreate reads null otherwise, which means no
        // lookup was interrupted.
        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(STATE_LAST_VALID_7_HTML, lastTrackInfoUrl);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only when it is showing; otherwise
        // no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Persisting these lets onCreate rebuild the refresh spinner and playlist mode without
        // asking PlaylistManager again.
        outState.putBoolean(STATE_SHOW_REFRESH_PENDING, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a PlaylistManager expansion. It first publishes an unfilled playlist with the same
     * id, load mode, order, repeat mode and class name as the resource path in onCreate, then
     * sends the four resource ids and the JSON file name, asking the manager to save once done.
     * The result returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast_1611054720_ef80d61f89_PlaylistManager.class);
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.id = "Podcast_1611054720_ef80d61f89/podcast_playlist_10";
        playlistExpander.loadMode = PlaylistLoadMode.MANUAL;
        playlistExpander.shuffleMode = getPlayOrder();
        playlistExpander.repeatMode = RepeatMode.OFF;
        playlistExpander.className = "com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89_Episode";
        // The manager picks up the playlist through this static slot, so it must be set before
        // startService.
        Podcast_1611054720_ef80d61f89_PlaylistManager.setLastPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1611054720_ef80d61f89_track_files);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1611054720_ef80d61f89_track_titles);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1611054720_ef80d61f89_track_descriptions);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1611054720_ef80d61f89_track_types);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME",
                "Podcast_1611054720_ef80d61f89_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, which is why the EXPANDED
        // handler does not save it again.
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners and the cache
     * service, which may still be null; later calls only swap the playlist and attach the cache
     * service. It then restores the scroll position and tries pending autoplay under the same rule
     * as onServiceConnected.
     */
    private void refreshAdapter() {
        // onCreate sets recyclerView before any caller runs, so this guard returns only if a call
        // happens before then.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new EpisodeAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast_1611054720_ef80d61f89);
            recyclerView.setAdapter(adapter);
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheControl(audioCacheService);
                }
            }
        }
        // Restored on every refresh, so a replaced playlist keeps the scroll position saved by
        // saveListPosition.
        restoreListPosition();
        // Autoplay needs both the playlist and the service; if the service is not connected yet,
        // the flags stay set and onServiceConnected tries instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    @Override
    public final void openEpisode(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1611054720_ef80d61f89_Episode.class);
        // CLEAR_TOP brings an episode screen already in the task to the front instead of stacking
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1611054720_ef80d61f89_PlaylistManager.setLastPlaylist(playlist);
        AdHelper.runWithInterstitial(this, new EpisodeLaunchAction(this, intent));
    }

    /**
     * Sets the playlist's current index even if the adapter or service is missing, so a later Play
     * button press starts there. With both present, it gives the service the playlist, sends a
     * play intent for the index with any saved position, and binds if not bound yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item = episodeAdapter != null ? (AudioItem) episodeAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // A stored progress of 0 or more is sent as SEEK_TO, so a half-heard episode
                // resumes; a negative value means none was saved, and playback starts from the
                // beginning.
                int progress = audioCacheService.getItemProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Nulled so the next showTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // Binding with the play intent lets a screen that started playing before the
                // connection completed still receive the service reference.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and shared preferences. It stores the
     * enum name under REPEAT_MODE in a preferences file named after SoundBoardActivity, so other
     * screens reading that file see the same mode. The message is toasted only when non-empty;
     * menu items pass null and the repeat button passes a description.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences pref = getSharedPreferences("com.mivorio.dev847738.app989449.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears.
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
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
    }

    /**
     * Supplies the shuffle mode that onCreate, expandPlaylist and the playlist broadcasts copy
     * into each new playlist or expander.
     */
    private ShuffleMode getPlayOrder() {
        ShuffleMode order = ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class, so the list position is kept
        // separately from other screens.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            // Defaults to 0 when nothing was saved, so the first visit starts at the top.
            int savedIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Uses the first fully visible row; -1 occurs when no row is fully visible or the list
            // is empty, and is stored as 0.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        // Also records the playback state name and current index; for example, a
                        // list paused on row 7 stores that state's name and 7 beside the scroll
                        // index.
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Synchronous commit: the values are on disk before onPause returns.
                    ed.commit();
                }

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Builds the menu from podcast_list_options_menu, then pins or removes the share item and
        // keeps or removes refresh.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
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
        // refreshMenuItem is kept only while refresh stays in the menu; a spinner requested before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Nulling the reference makes showRefreshAction and hideRefreshAction skip the menu
            // item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is shown only when the service is playing this same playlist and it
        // has a current index other than -1; without a service or playlist it is hidden.
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            boolean isCurrentTrackVisible = false;
            if (playlist != null && audioService != null) {
                isCurrentTrackVisible = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isCurrentTrackVisible && index != -1);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean stateChanged = false;
        switch (item.getItemId()) {
            // Opens the episode screen at the current index when the service plays this playlist;
            // otherwise it shows no_current_track. Either way the item counts as handled.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrentTrackVisible = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isCurrentTrackVisible && index != -1) {
                        Intent intent = new Intent(this, Podcast_1611054720_ef80d61f89_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast_1611054720_ef80d61f89_PlaylistManager.setLastPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                stateChanged = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can scroll back
                // after the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                // Two Refresh events are recorded, one labelled with this activity's name and one
                // with a null label.
                com.mivorio.dev847738.app989449.Analytics.trackEvent("Podcast", "Refresh",
                        "Podcast_1611054720_ef80d61f89");
                com.mivorio.dev847738.app989449.Analytics.trackEvent("Podcast", "Refresh", null);
                stateChanged = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                stateChanged = true;
                break;
            case R.id.stop:
                // The stop request is sent as an intent to the service, not as a method call, so
                // the service handles it like any other stop.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                stateChanged = true;
                break;
            // The three repeat items act only when a playlist exists; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    stateChanged = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    stateChanged = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    stateChanged = true;
                }
                break;
            case R.id.shuffle_mode_off:
                ShuffleMode shuffleOff = ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                ShuffleMode shuffleOn = ShuffleMode.SHUFFLE;
                break;
            case R.id.share:
                // Check whether the player's playing something
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so the share text never reads as
                    // listening to no track.
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildShareText(audioItem);
                }
                // Fallback, used only when both sources above produced nothing.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, Podcast_1611054720_ef80d61f89.this.selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                stateChanged = true;
                break;
           default:
                break;
        }

        // Returns true for handled items; anything else is passed to the superclass.
        return stateChanged || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist matches to this one;
     * receivers and transport buttons use it to decide whether to command the service or only move
     * the local cursor.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            // Remote, non-local items not in the cache take this branch; anything else, including
            // a cached remote item, goes to the local branch further down.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                // This item can be downloaded
                if (DOWNLOADS_ENABLED) {
                    String url = item.uri;
                    CacheStatus status;
                    // Download entries are hidden while the item is queued, downloading,
                    // downloaded or playing; download-and-play is also hidden while it is
                    // streaming, since it is already sounding.
                    boolean showDownloadAndPlay = audioCacheService != null
                            && (status = audioCacheService.getItemStatus(url)) != CacheStatus.QUEUED
                            && status != CacheStatus.DOWNLOADING
                            && status != CacheStatus.DOWNLOADED
                            && status != CacheStatus.PLAYING;
                    if (showDownloadAndPlay) {
                        if (audioCacheService.getItemStatus(item.uri) != CacheStatus.STREAMING) {
                            menu.add(
                                    CONTEXT_DOWNLOAD_AND_PLAY,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(
                                CONTEXT_DOWNLOAD,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_download);
                    }
                }
                String url = item.uri;
                // Cancel appears only while the status is DOWNLOADING.
                boolean showCancelDownload = audioCacheService != null
                        && audioCacheService.getItemStatus(url) == CacheStatus.DOWNLOADING;
                if (showCancelDownload) {
                    menu.add(
                            CONTEXT_CANCEL_DOWNLOAD,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }
                CacheStatus playStatus;
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean showStream = audioCacheService != null
                        && (playStatus = audioCacheService.getItemStatus(url)) != CacheStatus.STREAMING
                        && playStatus != CacheStatus.DOWNLOADING
                        && playStatus != CacheStatus.DOWNLOADED
                        && playStatus != CacheStatus.PLAYING;
                if (showStream) {
                    menu.add(
                            CONTEXT_STREAM,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_stream);
                }
                // Pause, stop and rewind act only on the row the service is playing from this same
                // playlist.
                boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrackPlaying = isCurrentTrack && playlist.isCurrentIndex(position);

                if (currentTrackPlaying && audioService.isPlaying()) {
                    menu.add(
                            CONTEXT_PAUSE,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_pause);
                }
                if (currentTrackPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(
                            CONTEXT_STOP,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_stop);
                    // For the current row, rewind needs a live position above zero; for other
                    // rows, a stored cache progress above zero is needed instead.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(
                                CONTEXT_REWIND,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getItemProgress(item.uri) > 0) {
                        menu.add(
                                CONTEXT_REWIND,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // Local and cached items take their state from the playlist's state field rather
                // than asking the service.
                boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrackPlaying = isCurrentTrack && playlist.isCurrentIndex(position);
                PlaybackState state = playlist.state;

                // Play is offered unless this row is current and already Playing, so a paused or
                // stopped current row can resume.
                if (!currentTrackPlaying || state != PlaybackState.Playing) {
                    menu.add(
                            CONTEXT_PLAY,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_play);
                }
                if (currentTrackPlaying) {
                    // Pause is also offered while Preparing, so a slow start can be halted before
                    // sound begins.
                    if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                        menu.add(
                                CONTEXT_PAUSE,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (state != PlaybackState.Stopped) {
                        menu.add(
                                CONTEXT_STOP,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stop);
                    }
                    // Rewind for the current row depends on the service's live position, not on
                    // stored cache progress.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(
                                CONTEXT_REWIND,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getItemProgress(item.uri) > 0) {
                        menu.add(
                                CONTEXT_REWIND,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only when the cache reports a stored copy.
                if (item != null && audioCacheService.isCached(item.uri)) {
                    menu.add(
                            CONTEXT_DELETE,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added last, whichever branch ran, as long as sharing is enabled.
        if (shareEnabled) {
            menu.add(
                    CONTEXT_SHARE,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // populateContextMenu stores the row position in each entry's item id, so -1 cannot be one
        // of these entries and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_INFO: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
                break;
            }
            // Streaming and local play both go through playTrackAt; whether the service streams or
            // plays a cached file is decided by the service.
            case CONTEXT_STREAM:
            case CONTEXT_PLAY:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                com.mivorio.dev847738.app989449.Analytics.trackEvent("Podcast", "Play", "Podcast_1611054720_ef80d61f89");
                break;
            case CONTEXT_PAUSE:
                // Pause acts only when the chosen row is the service's current item in this
                // playlist, so pausing a stale row cannot stop another track.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentTrack && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case CONTEXT_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentTrack && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // For the current track the service seeks to 0 and the stored progress is reset; for
            // other rows only the stored progress is reset. The list is then repainted so the
            // row's progress indicator clears.
            case CONTEXT_REWIND:
                // Rewind an item
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentTrack && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        // Set the stored progress to 0 immediately
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Sound actions require the matching flag. Without the system write-settings
            // permission the user is sent to settings first; setRingtoneWithPermission then also
            // checks storage permission.
            case  CONTEXT_SET_RINGTONE:
                if (setRingtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsThen(CONTEXT_SET_RINGTONE, position);
                    }
                }
                break;
            case  CONTEXT_SET_NOTIFICATION:
                if (setNotificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsThen(CONTEXT_SET_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXT_SET_ALARM:
                if (setAlarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_SET_ALARM, position);
                    } else {
                        requestWriteSettingsThen(CONTEXT_SET_ALARM, position);
                    }
                }
                break;
            case CONTEXT_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The share text comes from buildShareText for the selected row; a
                            // missing item or playlist shows an error toast instead.
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, selectedIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams cannot be downloaded, so they are skipped here and in the plain
                    // download action.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Set up the intent for playing this file after it has been downloaded
                        // and fire off a download request to AudioCache
                        int requestCode = RequestCodeSource.next();
                        PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // With a connected cache service the download is requested
                                // directly; otherwise the same request goes through a DOWNLOAD
                                // intent carrying AUTOPLAY and the pending play intent.
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Request a download
                                Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            com.mivorio.dev847738.app989449.Analytics.trackEvent("Podcast", "Play", "Podcast_1611054720_ef80d61f89");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Downloads without autoplay; the intent path is used when the cache
                            // service is not connected.
                            audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            // Do a download via the intent interface
                            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                // Cancelling needs the connected cache service; it has no intent fallback like
                // download and delete.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletes through the cache service when connected; the DELETE intent
                            // reaches it otherwise, and the DELETED broadcast later produces the
                            // toast.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Do the delete via the intent interface
                            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true so the framework does not pass the selection on.
        return true;
    }

    /**
     * Wraps the play intent in a PendingIntent that targets the service, so the cache can start
     * playback once a download finishes. With flags 0, a matching existing PendingIntent with the
     * same request code is reused, which is why callers pass a new code each time.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The play intent carries the track index, player type 2, the playlist id, the manager's
     * action prefix and the title if not empty. It also nests a PendingIntent that loads the saved
     * playlist JSON, so the service can obtain the playlist when this activity no longer exists.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1611054720_ef80d61f89_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev847738.app989449.extra.TITLE", title);
        }

        Intent loadPlaylistIntent = Podcast_1611054720_ef80d61f89_PlaylistManager.createLoadIntent(context,
                "Podcast_1611054720_ef80d61f89_playlist.json");
        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodeSource.next(), loadPlaylistIntent, 0));

        return intent;
    }

    /**
     * Stores the request first because the permission dialogs finish asynchronously. Without
     * storage permission it shows a rationale dialog or requests directly, using the group id as
     * request code; with it, it maps the group to a RingtoneManager type, calls setAsSound and
     * clears the pending values.
     */
    private void setRingtoneWithPermission(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Podcast_1611054720_ef80d61f89.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingGroupId);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clear pendingGroupId
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Clear pendingGroupId
                                pendingGroupId = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Podcast_1611054720_ef80d61f89.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
            }
        } else {
            // Permission has already been granted
            switch (groupId) {
                case CONTEXT_SET_RINGTONE:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_SET_NOTIFICATION:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_SET_ALARM:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear pendingGroupId
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Both buttons share one click listener, which switches on the button; cancelling with back
     * goes to the separate cancel listener.
     */
    private void showConfirmDialog(String confirmationText,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(confirmationText)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The requested permission was granted
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The requested permission was granted
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The requested permission was granted
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear pendingGroupId and pendingItemId
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * Records the request and explains that write-settings access is needed. Confirming opens the
     * system screen for this package with request code 50, and onActivityResult resumes. Declining
     * or cancelling clears the request.
     */
    private void requestWriteSettingsThen(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Intent to get permissions
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev847738.app989449"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear pendingGroupId
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear pendingGroupId
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 write-settings access is granted at install, so the check returns true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Mirrors playback broadcasts into the list and seek bar. Broadcasts are ignored unless the
     * service is playing this playlist, so another screen's playback does not move this seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // Not our playlist right now.
                return;
            }

            if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
                intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);
                // Repaint the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
                    // isPlayingPlaylist above ensures audioService is non-null here. The maximum
                    // is reset each time, so the bar rescales when a track of another length
                    // starts.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text isn't shown here
            } else if (!"com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
                // Playback errors replace the track title text and are kept in statusText, so they
                // survive rotation.
                String message = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                if (message != null) {
                    showTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev847738.app989449.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Keeps the list in step with cache events: repaints on status changes and reloads, toasts on
     * deletion and on errors with a message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        // Retrieve the index of the item from the playlist
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast_1611054720_ef80d61f89.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
                // Either of the two cache files used in onServiceConnected counts, and a load of
                // either one re-runs the consistency check and repaints.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1611054720_ef80d61f89_cache.dat"))) {
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.cancel(true);
                    }
                    cacheRefreshTask = new CacheRefreshTask();
                    cacheRefreshTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors with an empty or missing message are not shown; CANCELLED broadcasts are
                // ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1611054720_ef80d61f89.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs in the background and checks each playlist item's cache entry against the file system
     * and the service's playback. It returns a Boolean that is true when any entry changed, and
     * onPostExecute repaints the list only then. It reads activity fields from a worker thread, so
     * it keeps local copies of what it needs.
     */
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean result = false;
            // Local copy, so onStop nulling the field during the loop does not affect this run.
            AudioCacheService audioCacheService = Podcast_1611054720_ef80d61f89.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // Wi-Fi state is read once per run, so all queued items in this pass see the same
                // answer.
                boolean wifiConnected = ConnectivityHelper.isWifiConnected();
                if (audioService != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder from
                    // AudioItem.empty() stands in for the now-playing item, and the comparison
                    // below then refers to that placeholder.
                    AudioItem nowPlaying = isCurrentTrack ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked for each item, so cancel(true) ends long lists early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean audioItemIsNowPlaying = audioItem.matches(nowPlaying);
                            if (audioCacheService.isEntryPresent(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // Drop downloads whose file is no longer available
                                if (cacheItem.downloaded) {
                                    boolean allow = audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getItemPath(url)).exists();
                                    if (!allow) {
                                        audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    boolean external = audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getItemPath(url)).exists();
                                    if (external) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheStatus cacheStatus = cacheItem.status;
                                // Queued items start downloading only while on Wi-Fi; starting one
                                // does not count as a change.
                                if (wifiConnected && cacheStatus == CacheStatus.QUEUED) {
                                    // If the file is queued and wifi is available, download it
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.STREAMING) &&
                                        (!isCurrentTrack || !audioItemIsNowPlaying)) {
                                    // The file was playing or streaming but is no longer the current track.
                                    audioCacheService.setItemStatus(url, CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // The now-playing item's status follows the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused. Any other service state
                            // skips the update without marking a change.
                            if (isCurrentTrack && audioItemIsNowPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(url, CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheStatus.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(url, CacheStatus.PAUSED);
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (audioCacheService.isEntryPresent(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // Drop downloads whose file is no longer available
                                if (cacheItem.downloaded) {
                                    boolean allow = audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getItemPath(url)).exists();
                                    if (!allow) {
                                        audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    boolean external = audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getItemPath(url)).exists();
                                    if (external) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so this cast always receives a Boolean.
            boolean cacheChanged = (Boolean) result;
            // No repaint after cancellation or when nothing changed; this avoids redrawing the
            // list on every reconnect.
            if (!isCancelled() && cacheChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

    }

    // Hands the new playlist to the service, keeping the service's position where it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist differs from the activity's old one and is not the same list
        // as newPlaylist, the service is left on its own list. Otherwise the service's position is
        // carried over: its index is used while it still points at the service's current item,
        // else that item is searched by identity and then by URI. For example, index -1 with a
        // current item whose URI sits at row 4 of the new list sets row 4.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(serviceCurrentItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // The index is applied only when valid in the new list; -1 or an out-of-range
                    // value leaves the new playlist's own index.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // Copies the service state so row icons show the same playing or paused state.
                newPlaylist.state = audioService.getState();
            }
            // The service is given newPlaylist even when it had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Handles PlaylistManager results: loaded and expanded playlists replace the current one, a
     * missing saved list starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would be against the new list.
                boolean isCurrentList = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The old playlist's repeat mode carries over so a reload does not reset the
                // user's choice.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlayOrder();
                Playlist newPlaylist = Podcast_1611054720_ef80d61f89_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A freshly loaded list is saved right away; EXPANDED does not do this because
                    // the manager saves after expanding.
                    savePlaylist();
                    if (isCurrentList) {
                        // Repeated after syncServicePlaylist so the service holds the new list
                        // whenever it was playing this playlist or had none.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentList = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlayOrder();
                Playlist newPlaylist = Podcast_1611054720_ef80d61f89_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Turn off the refresh indicator
                hideRefreshAction();
            } else {
                if (!"com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                        && "com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // valueOf needs the extra to be exactly the name of a PlaylistStatus constant;
                    // only ERROR_EXPANDING changes anything, hiding the spinner.
                    String playlistStatusMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS");
                    if (playlistStatusMessage != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusMessage);
                        switch (playlistStatus) {
                            case ERROR_SAVING:
                                break;
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    // Dialogs
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Ids for the legacy managed dialogs: the progress dialog shown during a metadata lookup, then
     * the details dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                {
                    // Create progress dialog allowing the lookup to be cancelled
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    // Cancelling drops the task, the pending item and the dialog
                                    // itself; removing the dialog makes the next showDialog build
                                    // a new one.
                                    if (trackInfoTask != null) {
                                        trackInfoTask.cancel(true);
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                }
                            }
                    );
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title placeholder
                        // instead of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                }

                {
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackYearLine != null) {
                            trackYearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (trackYearLine != null) {
                            trackYearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view has been laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Captured in a final local so the listeners below refer to this item even after the
            // field is cleared.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Live stream: fetch the stream metadata
                    if (isNewTrackInfoUrl(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        HttpMetadataTask.MediaListener listener = new HttpMetadataTask.MediaListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Only a task that is still current may show a result. A task
                                // dropped in the meantime is ignored.
                                if (trackInfoTask != null) {
                                    if (info != null) {
                                        showTrackInfo(audioItem, info);
                                    } else {
                                        showTrackInfo(audioItem, TrackInfo.empty());
                                    }
                                }
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                            }
                        };
                        HttpMetadataTask streamMetadataTask = new HttpMetadataTask(listener);
                        trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo.empty());
                    return;
                }

                // Gather information from the file's metadata
                pendingTrackItem = audioItem;
                MediaMetadataListener listener = new MediaMetadataListener() {
                    @Override
                    public void onMetadata(TrackMetadata metadata) {
                        // File tags are not shown here, only the item's own details.
                        if (trackInfoTask != null) {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    }
                };

                if (audioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetMetadataTask;
                    try {
                        String uri = audioItem.uri;
                        String baseFolder = playlist.folder;
                        // Asset path: for example, folder "audio" and URI "ep1.mp3" give
                        // "audio/ep1.mp3", while a null or empty folder uses the URI alone.
                        String filePath = baseFolder != null && !"".equals(baseFolder)
                                ? baseFolder + "/" + uri
                                : uri;
                        assetMetadataTask.execute(getAssets().openFd(filePath));
                        return;
                    } catch (IOException e) {
                        // Most likely not found
                        e.printStackTrace();
                        // When the asset cannot be opened, the task and item are dropped and the
                        // details dialog is shown on the UI thread using the item's own title and
                        // description.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        // Show the item's own details instead
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    Podcast_1611054720_ef80d61f89.this.trackInfoTitle = audioItem.title;
                                    Podcast_1611054720_ef80d61f89.this.trackInfoArtist = "";
                                    Podcast_1611054720_ef80d61f89.this.trackInfoAlbum = "";
                                    Podcast_1611054720_ef80d61f89.this.trackInfoYear = "";
                                    Podcast_1611054720_ef80d61f89.this.trackInfoShoutcast = "";
                                    Podcast_1611054720_ef80d61f89.this.trackInfoDescription = audioItem.description;

                                    showingTrackInfo = true;

                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // URIs that are not assets go through StreamMetadataTask; its result is handled by
                // the same listener as assets.
                StreamMetadataTask mediaMetadataTask = new StreamMetadataTask(listener);
                trackInfoTask = mediaMetadataTask;
                mediaMetadataTask.execute(audioItem.uri);
                return;
            }
            // No item was pending: the progress dialog is removed and an error toast appears, both
            // posted to the UI thread, and the failure is recorded in analytics.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        Toast.makeText(Podcast_1611054720_ef80d61f89.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
            com.mivorio.dev847738.app989449.Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
        }
    }

    private boolean isNewTrackInfoUrl(String url) {
        // A null URL counts as not new, so no fetch starts for an item without a URI.
        return url != null && !url.equals(lastTrackInfoUrl);
    }

    /**
     * Finishes a lookup: clears the task and pending item at once, then on the UI thread removes
     * the progress dialog, fills the fields and shows the details dialog. Info counts as empty
     * when null or the very object TrackInfo.empty() returns; then only the item title is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    if (info == null ||
                            info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Show gathered track info
                        String eol = System.getProperty("line.separator");
                        String trackInfoTitle = info.getSongTitle();
                        // A song title is placed after two line breaks: item "Morning Show" with
                        // song "Track A" becomes "Morning Show", a blank line, then "Track A".
                        if (trackInfoTitle.length() > 0) {
                            Podcast_1611054720_ef80d61f89.this.trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            Podcast_1611054720_ef80d61f89.this.trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Stream details appear one per line: online when streamStatus is
                        // non-zero, current and unique listeners, peak, maximum and bitrate.
                        sb.append(getString((info.streamStatus != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline))
                                .append(eol)
                                .append(getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }

                    // Artist, album and year are cleared and the scroll reset to the top, so
                    // details from an earlier item do not remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the item's URI differs from
                    // lastTrackInfoUrl.
                    if (isNewTrackInfoUrl(item.uri)) {
                        com.mivorio.dev847738.app989449.Analytics.trackEvent("Podcast", "Show Track Info", "Valid 7.html");
                    } else {
                        com.mivorio.dev847738.app989449.Analytics.trackEvent("Podcast", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Set in onCreateDialog; null until the details dialog has been built once.
     */
    private View trackInfoView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsThen. The sound action resumes only
        // when access was granted and both pending values are set; otherwise they are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingGroupId != -1 && pendingItemId != -1) {
                    setRingtoneWithPermission(pendingGroupId, pendingItemId);
                }
            } else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false only when the telephony manager exists and reports no phone type; if the
     * manager is null the device is assumed to have telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Checks preconditions, then asks SetRingtoneService to apply the item. External storage must
     * be mounted, the position must be valid, live streams are rejected, and ringtones are refused
     * on devices without telephony. The item, playlist folder and RingtoneManager type go to the
     * service, whose result arrives as a broadcast.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeSoundType(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Set audioItem using SetRingtoneService
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeSoundType(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of those constants.
     */
    private String describeSoundType(int type) {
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

    private static boolean isExternalStorageMounted() {
        // Storage mounted read-only reports a different state, so it counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Formats "title (album, artist, date) URI", leaving out empty parts and the brackets when all
     * three are empty, then wraps the result in the listening_to string. For example, title "Ep 1"
     * with artist "Host" only gives "Ep 1 (Host) " followed by the URI. Without a title only the
     * URI is used.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                shareText = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String date = audioItem.date;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showDate = date != null && date.length() > 0;
                if (showAlbum || showArtist || showDate) {
                    shareText += " (";
                    if (showAlbum) {
                        shareText += album;
                        if (showArtist) {
                            shareText += ", " + artist;
                            if (showDate) {
                                // Dates are parsed by DateParser and formatted with the date and
                                // an abbreviated month, following the device locale.
                                shareText += ", " +
                                        DateUtils.formatDateTime(this,
                                                DateParser.parse(date).getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        } else if (showDate) {
                            shareText += ", " +
                                    DateUtils.formatDateTime(this,
                                            DateParser.parse(date).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (showArtist) {
                        shareText += artist;
                        if (showDate) {
                            shareText += ", " +
                                    DateUtils.formatDateTime(this,
                                            DateParser.parse(date).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        if (showDate) {
                            shareText += DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    shareText += ")";
                }
                // Add separator before URL
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                // Add URL
                shareText += audioItem.uri;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Control Button Handlers
    //
    //////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service and plays its current index, or index 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    com.mivorio.dev847738.app989449.Analytics.trackEvent("Podcast", "Play", "Podcast_1611054720_ef80d61f89");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next are sent to it; otherwise
                // only the playlist's cursor moves and the list is repainted, and nothing plays.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode order = getPlayOrder();
                if (order == ShuffleMode.SEQUENTIAL) {
                    order = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    order = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
                // a toast for each step; without a playlist it starts from OFF.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    //////////////////////////////////////////////////////////////////////
    //
    // Actionbar Interface
    //
    //////////////////////////////////////////////////////////////////////

    private void showRefreshAction() {
        // Without a menu item yet, the request is kept in progressWhenReady and
        // onCreateOptionsMenu shows the spinner once the menu exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Clears the pending flag even when there is no menu item, so a cancelled request is not
        // replayed later.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Intents to the playlist saver
    //
    //////////////////////////////////////////////////////////////////////

    private void loadPlaylist(long maxAge) {
        // Asks PlaylistManager to load the saved JSON playlist no older than maxAge; the result
        // arrives as a broadcast.
        Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.action.LOAD",
                null, this, Podcast_1611054720_ef80d61f89_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME",
                "Podcast_1611054720_ef80d61f89_playlist.json");
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611054720_ef80d61f89.PlaylistManager.action.SAVE",
                null, this, Podcast_1611054720_ef80d61f89_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME",
                "Podcast_1611054720_ef80d61f89_playlist.json");
        // The manager reads the playlist to save from its static slot, so it is set before the
        // service starts.
        Podcast_1611054720_ef80d61f89_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void showTrackTitle(String message) {
        // Stored so onSaveInstanceState can keep the message; the view is looked up again after
        // onStop or playTrackAt cleared it.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }


    private int toolbarSwatchColor;

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // -1 is ignored, so an unusable swatch keeps the previous color.
        if (color != -1) {
            toolbarSwatchColor = color;
        }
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

    /**
     * Overrides without calling super, so the superclass's handling of leaving the activity does
     * not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

}
