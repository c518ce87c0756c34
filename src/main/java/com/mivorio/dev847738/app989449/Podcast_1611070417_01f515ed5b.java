package com.mivorio.dev847738.app989449;

import android.Manifest;
import android.annotation.TargetApi;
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

/**
 * Acts as the click, context-menu and item callback target for EpisodeAdapter and
 * EpisodeViewHolder, since refreshAdapter passes this activity three times to the adapter
 * constructor; the transport buttons in the inflated music_controls stub route to onClick.
 */
public class Podcast_1611070417_01f515ed5b extends MivorioActivity
        implements View.OnClickListener, EpisodeViewHolder.EpisodeClickListener,
        EpisodeViewHolder.ContextMenuListener, EpisodeAdapter.AdapterItemListener,
        EpisodeAdapter.AdapterCallbacks {

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * GET_TRACK_INFO_DIALOG is the spinner shown while metadata loads, and preparing it is the
     * step that starts the load; TRACK_INFO_DIALOG shows the result once showTrackInfo has filled
     * the trackInfo fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * The bound flags turn true in the connection callbacks, and the binding flags turn true just
     * before bindService, so a second onStart before the connection arrives does not bind twice.
     * onStop unbinds when either flag is set and then clears both.
     */
    private boolean audioBound = false;
    private boolean cacheBound;
    private boolean audioBinding = false;
    private boolean cacheBinding;
    /**
     * Filled from the binder's serviceReference in the matching connection callback and null until
     * then; audioCacheService is cleared again in onStop, so code reaching the cache checks it
     * each time.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one refresh task is kept: every place that starts one cancels the previous run
     * first, and onStop cancels and drops it.
     */
    private CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;

    /**
     * The trackInfo fields hold the text of the track-info dialog and its scroll offset;
     * onSaveInstanceState writes them and onCreate reads them back, so an open dialog keeps its
     * content across recreation.
     */
    int trackInfoScrollY;
    int activeIndex = -1;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; it is set when the details action is chosen and
     * cleared by showTrackInfo, a cancel, or onDestroy. It is saved as a parcelable, and onCreate
     * treats its presence as a pending fetch.
     */
    AudioItem pendingInfoItem;
    LoadTask loadTask;
    /**
     * URL that isNewBadHtml compares against, saved and restored under the key LastBad7Html;
     * volatile makes a write from any thread visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; the first auto-play check
     * that finds both a playlist and a service clears it, so the automatic start is tried at most
     * once per launch.
     */
    private boolean autoStartOnConnect;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * startProgressWhenReady records a startProgress call made before that item existed, so the
     * menu code can start the progress once it is inflated. Both survive recreation through the
     * saved state.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheControl cacheControl;
    private SeekBar seekBar;
    private String statusText;
    /**
     * The ringtone request in flight: the menu group (1, 2 or 3) and the list position, or -1 for
     * none. They outlive the permission dialog and the settings screen, whose callbacks carry only
     * a request code.
     */
    private int pendingPermissionType = -1, pendingPermissionPosition = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private TextView timeCurrentView;
    private Toast toast = null;
    private int toolbarColor;
    private TextView trackTitleView;

    private int flagX = ~0x20000000;
    private int flagY = ~0x20000000;

    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShareContext = true;
    private boolean showShareMenu = true;

    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the one in
     * showTrackInfo, run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time label between visible and invisible; blinkOn starts false,
            // so the first run hides it and the next shows it. Nothing happens until the label has
            // been looked up.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Static, so shared by every instance; when false, populateContextMenu leaves out the two
     * download entries.
     */
    private static boolean downloadsEnabled = true;
    private int displayRotation = -1;
    /**
     * Track to start on a fresh launch, taken from the AutoPlayTrack extra; -1 means none, and it
     * is reset to -1 once an auto-play check consumes it.
     */
    private int autoPlayIndex = -1;
    /**
     * One checker shared by all instances; isParentReachable asks it with the key material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1611070417_01f515ed5b_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list and controls, restores saved state, then either builds the static playlist
     * right away or asks the playlist manager to load one. When the manager is already busy,
     * nothing is requested and its broadcast will deliver the list. Service binding waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Podcast_1611070417_01f515ed5b_activity_title);
        // The list's transport bar (audio_main's music_controls stub), whose buttons call onClick.
        ((ViewStub) findViewById(R.id.music_controls)).inflate();

        // Rows come from the adapter set in refreshAdapter; until a playlist exists the list has
        // no adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the saved instance state
        boolean gettingInfo = false;
        // Keys here must match those written in onSaveInstanceState, including LastBad7Html; a
        // mismatched key silently yields null, false or zero.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null pending item means a detail fetch was in progress, which below keeps the
            // playlist load from using the one-day age.
            gettingInfo = pendingInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the status line, such as an error message from the audio service, and
            // stores it in statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent data, if any
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh create reads the extra, so a rotation does not replay the requested
            // track.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: opened from the launcher, with no saved state and no notification flag, this is
        // true; reopened from the notification or recreated after rotation, it is false.
        autoStartOnConnect = (savedInstanceState == null) && !fromNotification;

        // When the manager is neither loading nor expanding, this activity decides how to get its
        // list; otherwise a job is already running and its PLAYLIST_LOADED or PLAYLIST_EXPANDED
        // broadcast will deliver the list.
        if (!Podcast_1611070417_01f515ed5b_PlaylistManager.isLoadingOrExpanding(this)) {
            // Get the playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1611070417_01f515ed5b_track_types,
                    R.array.Podcast_1611070417_01f515ed5b_track_files);
            // An expandable list is loaded through the manager, which answers with PLAYLIST_LOADED
            // or PLAYLIST_NOT_LOADED; the refresh menu item is kept only for this kind of list.
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean shouldUpdate = !showingTrackInfo && !gettingInfo;
                // 1000 × 3600 × 24 = 86,400,000 ms, one day. While the track-info dialog is
                // showing or a fetch is pending, 0 is passed instead.
                long maxAge = (shouldUpdate) ? 1000L * 3600L * 24L : 0L;
                requestPlaylistLoad(maxAge);
            } else {
                // This handles the Static Playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id, loadMode, modes and className are set in expandPlaylist, so the
                // static list and an expanded one are built alike.
                expander.id = "Podcast_1611070417_01f515ed5b/podcast_playlist_14";
                expander = expander.addTracks(this,
                        R.array.Podcast_1611070417_01f515ed5b_track_files,
                        R.array.Podcast_1611070417_01f515ed5b_track_titles,
                        R.array.Podcast_1611070417_01f515ed5b_track_descriptions,
                        R.array.Podcast_1611070417_01f515ed5b_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = "com.mivorio.dev847738.app989449.Podcast_1611070417_01f515ed5b_Episode";
                playlist = expander.build();
                // No asynchronous step is involved, so the adapter is created at once; the
                // auto-play check in refreshAdapter waits for the audio service if it is not bound
                // yet.
                refreshAdapter();
            }
        } else {
            // On a fresh create the flags are computed here; after recreation the restored values
            // stand while the busy manager's broadcast brings the list.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1611070417_01f515ed5b_track_types,
                        R.array.Podcast_1611070417_01f515ed5b_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows progress; stopProgress runs on PLAYLIST_EXPANDED, on an
            // ERROR_EXPANDING status, and in onStop.
            if (Podcast_1611070417_01f515ed5b_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // The volume buttons adjust the music stream while this activity is shown
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Handle ads if we have them
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a banner into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdHelper.loadBanner(this, layout);

        // Get the current display rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Rotation is read once here into displayRotation, which stays -1 when no default display
        // is returned.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    private static String getEventName() {
        // Yields podcast_event.
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service, starts and binds the cache service, then registers the four local
     * receivers. Each step is guarded, so a call while everything is still bound and registered
     * changes nothing except re-merging cache data.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the play mode
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to the service
        if (!audioBound && !audioBinding) {
            // Set before bindService so the guard above blocks a second bind while the connection
            // is pending.
            audioBinding = true;
            // The service is bound but not started here; BIND_AUTO_CREATE creates it for the
            // binding, and playTrack starts it with startService when playback begins. PLAYER_TYPE
            // is 2, the value this class uses with the service throughout.
            Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // Start the cache service, then bind to it
            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting before binding means unbinding in onStop does not by itself destroy the
            // cache service; BIND_IMPORTANT asks the system to treat it as important to this
            // client.
            startService(intent);
            bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            // Select the audio cache files
            audioCacheService.selectFile("audio_cache.dat");
            // Reached when the cache connection is still live: the shared audio_cache.dat is
            // selected and this activity's own file merged again, the same two steps
            // cacheConnection performs on connect.
            audioCacheService.loadAndMerge("Podcast_1611070417_01f515ed5b_cache.dat");
        }

        // Register for audio cache updates
        if (cacheReceiver == null) {
            // Each receiver is created only when its field is null; onStop unregisters and nulls
            // all four, so every onStart registers a fresh set and none is registered twice. These
            // are local broadcasts, delivered on the main thread.
            IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Register for audio service updates
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev847738.app989449.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            // Answers to the LOAD, EXPAND and SAVE requests this class sends to the playlist
            // manager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.Podcast_1611070417_01f515ed5b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev847738.app989449.Podcast_1611070417_01f515ed5b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev847738.app989449.Podcast_1611070417_01f515ed5b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev847738.app989449.Podcast_1611070417_01f515ed5b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev847738.app989449.Podcast_1611070417_01f515ed5b.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * When the activity returns from being stopped, an expandable list is brought up to date from
     * the manager's recorded status: EXPANDED triggers a fresh expansion, SAVED a load with the
     * one-day age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Podcast_1611070417_01f515ed5b_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000L * 3600L * 24L;
                requestPlaylistLoad(maxAge);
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

    /**
     * Saves the scroll position each time the activity loses the foreground; refreshAdapter
     * scrolls back to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the list position
        saveListPosition();

        // Cleared here and set by onRetainCustomNonConfigurationInstance during a configuration
        // change.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    /**
     * Releases what onStart acquired, in an order that matters: the playlist is saved while it is
     * still held, the refresh task is cancelled before the cache service goes away, and the
     * adapter drops its cache control before the unbind so rows stop querying the service being
     * released.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Podcast_1611070417_01f515ed5b_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding; expansions started by
            // expandPlaylist ask for a save of their own.
            savePlaylist();
        }

        // Stop the cache refresh task if it is running
        if (cacheRefreshTask != null) {
            // cancel(true) may interrupt the worker thread, and the loop in doInBackground also
            // checks isCancelled on each row.
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Release the audio service
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // Release the cache service
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheControl(null);
        }

        // Runs before the unbind below clears audioCacheService, so the live service reference is
        // passed, or null if the connection never arrived.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from the service
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            // Cleared here, while audioService is only dropped in onDestroy; every cache path
            // checks this field for null.
            audioCacheService = null;
        }

        // Unregister for cache broadcasts
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Unregister for audio service broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister for ringtone broadcasts
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister for playlist broadcasts
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped and looked up again with findViewById on next use.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and cancels any deferred start.
        stopProgress();
    }

    /**
     * Cancels an in-flight metadata fetch, interrupting its thread when possible, and drops the
     * pending item and the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks a configuration-change restart; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back. The scroll offset is taken from the live dialog only
     * while it is showing; otherwise the key is left out and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending, so a null read in onCreate means no fetch.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    /**
     * Asks the manager to rebuild the list from the resource arrays: it receives an empty playlist
     * with this activity's id and modes through setCurrentPlaylist, plus the four array ids and
     * the file to save into. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and both end the progress started here.
     */
    private void expandPlaylist() {
        // Create an intent to expand the playlist
        Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611070417_01f515ed5b.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1611070417_01f515ed5b_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast_1611070417_01f515ed5b/podcast_playlist_14";
        expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "com.mivorio.dev847738.app989449.Podcast_1611070417_01f515ed5b_Episode";
        // Set before startService so the template playlist is in place when the manager handles
        // the intent, which carries only resource ids and the file name.
        Podcast_1611070417_01f515ed5b_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1611070417_01f515ed5b_track_files);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1611070417_01f515ed5b_track_titles);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1611070417_01f515ed5b_track_descriptions);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1611070417_01f515ed5b_track_types);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME",
                "Podcast_1611070417_01f515ed5b_playlist.json");
        // Asks the manager to write the expanded list to
        // Podcast_1611070417_01f515ed5b_playlist.json; the EXPANDED handler, unlike the LOADED
        // one, does not call savePlaylist.
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist and cache
     * service, then scrolls to the saved position. When both the playlist and the audio service
     * are present it runs the one-time auto-play check, which onServiceConnected repeats because
     * either one may arrive last.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first adapter gets audioCacheService as it is now, possibly null; cacheConnection
        // attaches the service once it connects.
        if (recyclerView.getAdapter() == null) {
            // Create the adapter, and pass it a playlist item list
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1611070417_01f515ed5b));
        } else {
            // Update the list with the new playlist
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheControl(audioCacheService);
                }
            }
        }

        // Set the list position
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // An explicit track takes precedence over autoStartOnConnect. Example: launched with
        // AutoPlayTrack 4 while the service is paused on another playlist, track 4 plays; paused
        // on this same playlist, nothing starts and the paused track keeps its place.
        if (autoPlayIndex >= 0) {
            // We have a track to auto-play
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Playback starts only if the service is stopped, or paused on a different playlist,
            // so a track the service already plays is not interrupted.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayIndex);
            }
            // Both flags are consumed even when nothing started, so later calls after a playlist
            // reload do not start playback again.
            autoPlayIndex = -1;
            autoStartOnConnect = false;
        } else if (autoStartOnConnect) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            autoStartOnConnect = false;
        }
    }

    /**
     * Opens the Episode screen for a row: the playlist travels through the manager's static
     * current playlist rather than the intent, and the launch goes through
     * AdHelper.runWithInterstitial with an EpisodeLaunchAction carrying the intent.
     */
    @Override
    public final void openEpisode(int index) {
        if (index < 0) {
            return;
        }

        // Start the Episode activity
        Intent intent = new Intent(this, Podcast_1611070417_01f515ed5b_Episode.class);
        // CLEAR_TOP reuses an Episode activity already in the task by closing the activities above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1611070417_01f515ed5b_PlaylistManager.setCurrentPlaylist(playlist);

        AdHelper.runWithInterstitial(this, new EpisodeLaunchAction(this, intent));
    }

    /**
     * Starts playback of one row: the playlist index moves first, then the item is read from the
     * adapter, and the playlist is handed over and a play intent sent only when both the item and
     * the audio service exist. A stored cache progress of 0 or more becomes SEEK_TO, so a partly
     * heard episode resumes; a negative progress sends no seek.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // Needs the adapter created in refreshAdapter; before it exists, item stays null and
            // nothing is played, though the playlist index has already moved.
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);

            // Use the Android environment to run the service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getItemProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekPosition);
                }
            }

            startService(intent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            // Bind to the audio service if not already bound to it
            if (!audioBound) {
                // Binding with the play intent reaches the same service; audioBinding is set
                // first, as in onStart.
                audioBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Adopts or supplies the playlist once the audio service connects: an empty service receives
     * this list, a service already holding the same playlist has its instance adopted so both
     * share one index and state, and a service on another playlist is left alone. Then it starts a
     * cache refresh, runs the one-time auto-play check and rebuilds the menu so goto_current_track
     * reflects the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the audio binder
            ServiceBinder binder = (ServiceBinder) service;

            // Get the audio service instance
            audioService = (AudioService) binder.serviceReference.get();
            // The block below runs only when serviceReference yielded a service and a playlist
            // exists; the menu is rebuilt either way.
            audioBound = true;

            if (playlist != null && audioService != null) {
                // Give the service our playlist, or adopt the service's copy of the same playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here the activity and the service hold the same object, so index and
                    // state changes made in either place are seen by both; the adapter is pointed
                    // at it too.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);

                    // Connect the service playlist to the adapter
                    EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Start the cache refresh task
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.cancel(true);
                }
                // Rechecks cache entries now that the service state is known; cacheConnection
                // starts the same task when the cache side arrives.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.execute();
                }

                // Like refreshAdapter, this auto-plays only when the service is stopped, or paused
                // on a different playlist.
                if (autoPlayIndex >= 0) {
                    // We have a track to auto-play
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoStartOnConnect = false;
                } else if (autoStartOnConnect) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoStartOnConnect = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Attaches the cache service: selects the shared audio_cache.dat, merges this activity's own
     * cache file into it, lets the audio service use the cache when it plays this playlist, gives
     * the adapter the service for row status, and restarts the refresh task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the cache binder
            ServiceBinder binder = (ServiceBinder) service;

            // Get the cache service instance
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Select the audio cache filename
            audioCacheService.selectFile("audio_cache.dat");

            // Merge in this activity's audio cache data
            audioCacheService.loadAndMerge("Podcast_1611070417_01f515ed5b_cache.dat");

            // setUseCache is applied only when the service plays this playlist, so a service on
            // another list keeps its setting.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(audioCacheService);
            }

            if (cacheRefreshTask != null) {
                cacheRefreshTask.cancel(true);
            }
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) {
                cacheRefreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears cacheControl and detaches the adapter; audioCacheService itself stays set
            // until onStop.
            cacheControl = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(null);
            }
        }
    };

    /**
     * Applies a repeat mode to the service and the local playlist, then stores the enum name under
     * REPEAT_MODE in the preferences file named
     * com.mivorio.dev847738.app989449.SoundBoardActivity, using commit, which writes
     * synchronously. A non-empty toastText is shown through one reused Toast, so rapid taps
     * replace the text instead of queuing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev847738.app989449.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Supplies the shuffle mode that expandPlaylist, the static build and PlaylistManagerReceiver
     * set on each playlist, and the starting value for the shuffle indicator in onClick.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from this activity's own preferences, 0 when never saved, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * Stores the first fully visible row as listIndex and, when a playlist exists, its state name
     * and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int completelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // If no item is completely visible, use the first position
            if (completelyVisibleItem == RecyclerView.NO_POSITION) {
                // NO_POSITION, for example when the list is empty, is stored as 0 so
                // restoreListPosition gets a valid index.
                completelyVisibleItem = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completelyVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is pinned to the action bar; refresh survives only when needRefreshAction is set, and
     * a startProgress call made before the menu existed is carried out now that refreshMenuItem is
     * known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Go-to-current appears only when the service plays this playlist and it has a current index;
     * onServiceConnected and the playlist receiver call supportInvalidateOptionsMenu so this runs
     * again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                menuItem.setVisible(samePlaylist && index != -1);
            } else {
                menuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true; branches that cannot act set it false, so the item falls through to
        // the base class.
        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            case R.id.goto_current_track:
                if (playlist == null || audioService == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (!samePlaylist || index == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        // Start the Episode activity
                        Intent intent = new Intent(this, Podcast_1611070417_01f515ed5b_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast_1611070417_01f515ed5b_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                break;

            // Prefers what the service is playing: its now-playing text, unless that equals the
            // no_track string, wrapped in listening_to, then a space and the current item URI.
            // Without a current service track it falls back to the playlist's current item, and
            // with nothing at all to a label from AudioLabelFormatter.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = getListeningText(playlist.getCurrentItem());
                    }
                }
                String shareMessage = message;
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, activeIndex));
                }

                // Create a Share intent
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                break;
            }

            // Saves the scroll position first, since the expansion replaces the list and
            // refreshAdapter then scrolls back to the saved row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1611070417_01f515ed5b");
                Analytics.trackEvent("Podcast", "Refresh", null);
                break;

            case R.id.repeat_mode_all:
                // The repeat items need a playlist; without one they are passed to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            // Stop goes to the service as an intent with its stop action; nothing is sent before
            // the service connects.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service holds this same playlist; the transport arrows and the audio
     * broadcast receiver act on the service only then.
     */
    private boolean isCurrentPlaylistActive() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id selects the action in
     * onContextItemSelected and its item id carries the row position. Rows that are remote, not
     * local files and not yet cached get download, stream and related actions; other rows get
     * play, pause, stop, rewind and delete as their state allows. Cache-dependent entries need the
     * cache service, so before it connects only share can appear.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // An invalid position or a missing playlist produces an empty menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            if (item != null && item.isRemote() && (item.isLocalFile() == false) &&
                    audioCacheService.isCached(item.uri) == false) {
                if (downloadsEnabled) {
                    CacheItem.CacheStatus downloadStatus = audioCacheService.getItemStatus(item.uri);
                    // A row can be downloaded unless it is queued, downloading, downloaded or
                    // playing. Example: a STREAMING row offers only Download, because Download and
                    // Play is hidden for that status; a row with status NONE offers both.
                    boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED
                            && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                            && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                            && downloadStatus != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel appears only during an active download, not while the item is queued.
                boolean isDownloading = audioCacheService.getItemStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (isDownloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus streamStatus = audioCacheService.getItemStatus(item.uri);
                // Streaming is offered when the row is not already streaming, downloading,
                // downloaded or playing.
                boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // True only for the row the service is currently on, within this same playlist.
                boolean currentPlaylistActive = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);

                if (currentPlaylistActive && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }

                // Rewind is offered for the active row when the player position is past 0, and for
                // any other row when the cache holds a progress above 0.
                if (currentPlaylistActive && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int trackProgress = audioCacheService.getItemProgress(item.uri);
                    if (trackProgress > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                boolean currentPlaylistActive = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                // This branch judges the play state from playlist.state rather than from the
                // service.
                AudioService.PlaybackState state = playlist.state;
                // Play is offered everywhere except on the active row while it plays; pause
                // appears while it plays or prepares, stop in any state but Stopped.
                if (!currentPlaylistActive || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (currentPlaylistActive) {
                    if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int trackProgress = audioCacheService.getItemProgress(item.uri);
                    if (trackProgress > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                if (item != null) {
                    // Delete appears only when the cache reports the item as cached.
                    if (audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
        }

        // Share is added whether or not the cache service is connected.
        if (allowShareContext) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Maps a chosen context entry back to its action: the item id is the row position and the
     * group id the action. Groups 14 and 15 play, 16 pauses, 17 stops, 18 rewinds, 19 deletes the
     * cached file, 12 downloads, 11 downloads then plays, 13 cancels a download, 6 shows track
     * details, 4 shares and 1 to 3 set sounds. Every listed group reports the item as handled,
     * even when its guards do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {

            case 15:
            case 14: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1611070417_01f515ed5b");
            }
            break;

            // Pause and stop act only on the service's current row of this playlist; on any other
            // row nothing is sent.
            case 16: {
                boolean currentPlaylistActive = false;
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    currentPlaylistActive = true;
                }
                if (currentPlaylistActive) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);

                    // Use the Android environment to run the service
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 17: {
                boolean currentPlaylistActive = false;
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    currentPlaylistActive = true;
                }
                if (currentPlaylistActive) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);

                    // Use the Android environment to run the service
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // On the active row the player seeks to 0 and the stored progress is zeroed; on other
            // rows only the stored progress is zeroed, so playTrack sends SEEK_TO 0 the next time.
            // The list is redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean currentPlaylistActive =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    boolean needNotify = false;
                    if (currentPlaylistActive) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needNotify = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            needNotify = true;
                        }
                    }

                    if (needNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Without a bound cache service the request goes out as an intent that
                            // starts the service, so the action works before or after binding.
                            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    // Only remote, non-live items are downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Download and play: a pending PLAY intent for this row goes to the cache service with
            // the download request, either directly or as the AUTOPLAY_INTENT extra.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        boolean needsCreate = false;
                        boolean needsStart = true;
                        // A fresh request code keeps each PendingIntent separate: PendingIntents
                        // whose intents differ only in extras count as the same, and with flags 0
                        // the earlier one would come back with its old track index.
                        int requestId = RequestCodeSource.next();
                        PendingIntent playIntent = createPlayPendingIntent(this,
                                playlist, position, audioItem.title, requestId);
                        // A null from PendingIntent.getService leads to the error toast instead.
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        needsCreate, needsStart, playIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1611070417_01f515ed5b");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;


            // The item is stored before showDialog because preparing GET_TRACK_INFO_DIALOG reads
            // pendingInfoItem to start the fetch.
            case 6:
                // Track details
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Builds the share text with getListeningText, as the share menu does on its playlist
            // path; a missing playlist or item gives a toast and no share.
            case 4: {
                if (allowShareContext) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Get the Share message
                            String message = getListeningText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, activeIndex));
                            }

                            // Create a Share intent
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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
            }
            break;

            // Setting a sound needs write-settings access first and storage permission second:
            // with settings writable the storage check runs at once, otherwise the user is sent to
            // the settings screen and onActivityResult resumes the flow.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wraps createPlayIntent for later delivery to AudioService; with flags 0 a matching existing
     * PendingIntent is returned, so callers vary requestCode.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position,
                                                 String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, position, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent carrying the track index, player type 2, the playlist's className as
     * PLAYLIST_ID, the manager's action prefix, an optional title and, as a pending intent, the
     * manager's load intent for the saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int position,
                                           String title) {
        Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
        // A null playlist just leaves out PLAYLIST_ID.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_ID", playlist.className);
        }
        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1611070417_01f515ed5b_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev847738.app989449.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1611070417_01f515ed5b_PlaylistManager.createLoadIntent(context,
                "Podcast_1611070417_01f515ed5b_playlist.json");
        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodeSource.next(),
                        loadIntent, 0));
        return intent;
    }

    /**
     * Records the request, then sets the sound at once when storage permission is held, asks for
     * it directly, or first shows a rationale dialog. The request code is the menu group, 1 to 3,
     * which onRequestPermissionsResult maps back; group 3 becomes sound type 4, while groups 1 and
     * 2 keep their number.
     */
    private void requestRingtonePermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionPosition = position;
        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user. First, check if we should show the request
            // rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field, which still equals type unless another
                                        // request replaced it while the dialog was up.
                                        ActivityCompat.requestPermissions(Podcast_1611070417_01f515ed5b.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button, or any other, abandons the request.
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
            } else {
                // We don't want to show the rationale so go ahead and request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is granted so set the sound
            switch (type) {
                case 1:
                    setRingtone(position, 1);
                    break;

                case 2:
                    setRingtone(position, 2);
                    break;

                case 3:
                    setRingtone(position, 4);
                    break;
            }
            // Cleared after a direct set, since no permission callback follows.
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; dismissing the dialog with
     * back goes to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 are the ones requestRingtonePermission sends, and an empty result array
     * means the request was interrupted. The position comes from the field because the result
     * carries none. The pending fields are cleared after every result, including codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted so set ringtone
                    setRingtone(pendingPermissionPosition, 1);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted so set the notification
                    setRingtone(pendingPermissionPosition, 2);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted so set the alarm
                    setRingtone(pendingPermissionPosition, 4);
                }
                break;

            default:
                // Let super handle it
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Explains the need, then opens the system screen for this app's write-settings access with
     * request code 50; onActivityResult continues from the stored type and position.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionPosition = position;
        // Display a dialog to allow the user to jump to the correct settings screen
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI names this application, so the screen opens on
                                // its own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev847738.app989449"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists only from Android 6.0, so earlier versions return true
     * without asking.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canModify = Settings.System.canWrite(this);
            return canModify;
        }
        return true;
    }

    /**
     * Clears loadTask and pendingInfoItem at once, marking the fetch finished, then posts the
     * dialog work through handler so it runs on the main thread whatever thread calls. The posted
     * code removes the progress dialog, fills the trackInfo fields and shows TRACK_INFO_DIALOG.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {

        // Clean up values
        loadTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    // TrackInfo.empty() is compared by reference; the empty instance and null both
                    // give the plain title and an empty trackInfoShoutcast.
                    if (info != null && info != TrackInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title Ep 1 and song title Intro give Ep 1, two line
                        // separators, then Intro; an empty song title leaves Ep 1 alone.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines joined by the system line separator: online or offline status
                        // (any nonzero streamStatus counts as online), current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(
                                info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides their sections;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // Each outcome of isNewBadHtml sends its own analytics label.
                    if (isNewBadHtml(item.uri)) {
                        Analytics.trackEvent(
                                getActivityTypeForAnalytics(), "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent(
                                getActivityTypeForAnalytics(), "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null url; otherwise true unless it equals lastBadHtml, which may itself be null.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }


    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * runs before every display, so content is set there. GET_TRACK_INFO_DIALOG is removed after
     * each fetch, so every request gets a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            case TRACK_INFO_DIALOG: {
                // Track information dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Create the dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so onSaveInstanceState no
                        // longer records the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            case GET_TRACK_INFO_DIALOG: {
                // Progress dialog for getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the fetch and removes the dialog so the
                        // next request starts with a new one; with no task running, the dialog
                        // just closes.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
                // The base class handles standard dialogs
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each of the five sections follows one rule: heading, line and text are visible
                // only when their field is non-empty, otherwise all three are GONE. Views missing
                // from the layout are skipped.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so the restored offset is applied after the new
                            // text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts a detail fetch. Live streams go to HttpMetadataTask unless the URI equals
            // lastBadHtml, in which case the minimal dialog is shown at once. Other items use
            // AssetMetadataTask on an opened asset or StreamMetadataTask on the URI. Each task
            // gets a listener built for this activity and item, and loadTask holds it for
            // cancelling.
            case GET_TRACK_INFO_DIALOG:
                AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            HttpMetadataTask httpTask = new HttpMetadataTask(new Podcast_1611070417_01f515ed5bMediaListener(this, item));
                            loadTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        } else {
                            // Show a minimal track info dialog
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        MediaMetadataListener listener = new Podcast_1611070417_01f515ed5bMetadataListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            loadTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = playlist.folder;
                                // Example: folder audio and uri ep1.mp3 open audio/ep1.mp3; a null
                                // or empty folder opens ep1.mp3 as is.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The file couldn't be opened
                                final AudioItem item1 = item;
                                // When the asset cannot be opened, the fetch state is cleared and
                                // Podcast_1611070417_01f515ed5bFallbackRunnable is posted with the
                                // item.
                                loadTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast_1611070417_01f515ed5bFallbackRunnable(this, item1));
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            loadTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, a toast runnable is posted and the error is counted in
                    // analytics.
                    if (handler != null) {
                        handler.post(new Podcast_1611070417_01f515ed5bToastRunnable(this));
                    }
                    Analytics.trackEvent(
                            getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Request 50 returns from the write-settings screen; the result code is ignored and
     * canWriteSettings is asked directly. When writable, the stored request resumes with the
     * storage check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        switch (requestCode) {
            case 50:
                // Come back from Manage Write Settings
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingPermissionPosition);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a device reporting
     * PHONE_TYPE_NONE is treated as having no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and,
     * for ringtones (type 1), telephony, each failure with its own toast; then SetRingtoneService
     * gets the item, the playlist folder and the type. Types here are 1, 2 and 4.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the three sound types that setRingtone receives, 1, 2 and 4; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        String name;

        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;

            case 2:
                name = getString(R.string.notification_sound);
                break;

            case 4:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Formats title (album, artist, date) followed by the URI inside listening_to, leaving out
     * empty parts. Example: title Ep 1, no album, artist Host and a date give Ep 1 (Host,
     * abbreviated date) then a space and the URI. Without a title only the URI is used; a null
     * item gives listening_to with empty text.
     */
    private String getListeningText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                boolean hasDetails = hasAlbum || hasArtist || hasDate;
                message = title;
                if (hasDetails) {
                    // Shows the date only, abbreviated, formatted for the device locale.
                    final int FLAGS = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasDate) {
                            long dateMs = DateParser.parse(date).getTime();
                            message += ", " + DateUtils.formatDateTime(this, dateMs, FLAGS);
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasDate) {
                            long dateMs = DateParser.parse(date).getTime();
                            message += ", " + DateUtils.formatDateTime(this, dateMs, FLAGS);
                        }
                    } else if (hasDate) {
                        long dateMs = DateParser.parse(date).getTime();
                        message += DateUtils.formatDateTime(this, dateMs, FLAGS);
                    }
                    message += ")";
                }
                // message holds at least the title here, so a space always separates it from the
                // URI.
                if (message.length() > 0) {
                    message += " ";
                }
                message += item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Handles the transport bar. Play hands this playlist to the service and starts its current
     * index, or 0 without a playlist; pause and stop go straight to the service. Previous and next
     * go to the service only when it plays this playlist, otherwise they move the local index and
     * redraw the list. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    // Use the Android environment to run the service
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1611070417_01f515ed5b");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {

                    // Use the Android environment to run the service
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {

                    // Use the Android environment to run the service
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {

                    // Use the Android environment to run the service
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // When the service is on another playlist, the arrows only move this list's
                    // current row, so the next Play starts from there.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {

                    // Use the Android environment to run the service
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
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String shuffleIsOn = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String shuffleIsOff = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or null mode counts as OFF, so the first tap turns on
                // single-track repeat; each step shows its own toast through setRepeatMode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        String repeatOne = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatOne);
                    }
                    break;

                    case ONE_TRACK: {
                        String repeatAll = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatAll);
                    }
                    break;

                    case ALL_TRACKS: {
                        String repeatOff = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, repeatOff);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Updates the seek bar and elapsed time from the service position and reposts itself every
     * second while playing. A position of -1 shows 0:00. It returns early without a seek bar or
     * service, and once playback stops it does not repost.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                String formattedTime = TimeFormatter.formatMillis(seekPosition);
                if (timeCurrentView == null) {
                    timeCurrentView = (TextView) findViewById(R.id.time_current);
                }
                if (timeCurrentView != null) {
                    timeCurrentView.setText(formattedTime);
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
                // Continue running the progress runnable
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Expands the refresh item's action view when the menu exists; before that, it records the
     * request so onCreateOptionsMenu starts it.
     */
    private void startProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The refresh menu item isn't available, so start the progress when it is
            startProgressWhenReady = true;
        }
    }

    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved JSON file with the given maximum age in milliseconds; the
     * manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void requestPlaylistLoad(long maxAgeMilliSeconds) {
        Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611070417_01f515ed5b.PlaylistManager.action.LOAD",
                null, this, Podcast_1611070417_01f515ed5b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME",
                "Podcast_1611070417_01f515ed5b_playlist.json");
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * The playlist goes through the manager's static setter, and the intent names the file; the
     * manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611070417_01f515ed5b.PlaylistManager.action.SAVE",
                null, this, Podcast_1611070417_01f515ed5b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME",
                "Podcast_1611070417_01f515ed5b_playlist.json");
        Podcast_1611070417_01f515ed5b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String title) {
        // Stored so onSaveInstanceState keeps the line across recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void onToolbarSwatchReady(int color, int index) {
        // -1 means no color, leaving the previous toolbarColor.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Reconciles a newly delivered list with the service. When the service holds a different
     * instance of the same playlist, the new list's current index is set from the service: the
     * service playlist's index is reused when the item there is the service's current item,
     * otherwise that item is looked up in the new list by identity, then by URI. The new list then
     * takes the service state and becomes the service's playlist; a service on another playlist is
     * left untouched.
     */
    private void syncPlaylistWithService(Playlist currentPlaylist) {
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
                        return;
                    }
                    // Example: the service playlist's index is -1, or points at an item other than
                    // the one playing; the playing item's URI is then found at 5 in the new list,
                    // and the new list moves to 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = currentPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = currentPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1 from a failed
                    // lookup, leaves its current index unchanged.
                    if (currentPlaylist.isValidIndex(index)) {
                        currentPlaylist.setCurrentIndex(index);
                    }
                }
                currentPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Static helper that reads the activity's cache service: true only when the service exists,
     * filename is non-empty and the file at the service's item path exists.
     */
    private static boolean isCachedFile(Podcast_1611070417_01f515ed5b activity, String filename) {
        AudioCacheService service = activity.audioCacheService;
        return service != null && filename != null && filename.length() > 0 &&
                new File(service.getItemPath(filename)).exists();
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
     * Applies the manager's results. LOADED and EXPANDED both replace the playlist with the
     * manager's current one, keeping the repeat mode and setting the shuffle mode, then sync with
     * the service, redraw and rebuild the menu; only LOADED saves again, and only EXPANDED ends
     * the progress. NOT_LOADED starts an expansion, and ERROR ends the progress when its status is
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.Podcast_1611070417_01f515ed5b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is true when the service has no playlist or the same one as this
                // activity before the swap; in that case the new list is handed to it below.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }
                // A loaded or expanded list keeps the current repeat mode and gets the activity's
                // shuffle mode, whatever it carried.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist from the manager
                Playlist currentPlaylist = Podcast_1611070417_01f515ed5b_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    // Ensure that the playlist has the current repeat and Shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Match the current playlist with the service instance if necessary
                    syncPlaylistWithService(playlist);

                    // Refresh the list
                    refreshAdapter();

                    savePlaylist();

                    // Update the service playlist
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611070417_01f515ed5b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611070417_01f515ed5b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist from the manager
                Playlist currentPlaylist = Podcast_1611070417_01f515ed5b_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    // Ensure that the playlist has the current repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Match the current playlist with the service instance if necessary
                    syncPlaylistWithService(playlist);

                    // Refresh the list
                    refreshAdapter();

                    // Update the service playlist
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopProgress();
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611070417_01f515ed5b.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws on a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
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

    /**
     * Keeps rows in step with the cache: STATUS_CHANGE redraws the list, DELETED shows a toast
     * when the removed file belongs to this playlist, LOADED of either cache file restarts the
     * refresh task and redraws, and ERROR shows its message when non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(filename);
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(filename) != -1) {
                            Toast.makeText(Podcast_1611070417_01f515ed5b.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two files this activity selects and merges count; loads of other cache
                // files are ignored.
                String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1611070417_01f515ed5b_cache.dat")) {
                        if (cacheRefreshTask != null) {
                            cacheRefreshTask.cancel(true);
                        }
                        cacheRefreshTask = new CacheRefreshTask();
                        if (cacheRefreshTask != null) {
                            cacheRefreshTask.execute();
                        }
                        // Refresh the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                if (status != null && status.length() > 0) {
                    Toast.makeText(Podcast_1611070417_01f515ed5b.this, status, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reflects the service in the list and controls, but only while it plays this playlist:
     * STATE_CHANGED redraws rows, POSITION_CHANGED updates the seek bar and time label, and ERROR
     * puts the message in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state and player type
                String stateName = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);

                // Refresh the adapter to update the item states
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
                    // The maximum is reset from the service on each update, so a track change
                    // picks up the new duration; the position extra defaults to 0.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);
                    String formattedTime = TimeFormatter.formatMillis(seekPosition);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(formattedTime);
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Post the message in the track title field
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Off the main thread, brings the cache entry of every row in line with the files on disk and,
     * when the audio service is bound, with what it is playing; it returns whether any entry
     * changed, so onPostExecute can redraw the list once.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean needNotifyDataSet = false;

            Playlist currentPlaylist = playlist;
            // Read once, so onStop clearing the field does not affect this run.
            final AudioCacheService audioCacheService = Podcast_1611070417_01f515ed5b.this.audioCacheService;

            if (currentPlaylist != null && audioCacheService != null) {
                // Queued downloads are started only while on Wi-Fi.
                boolean autoEnabled = ConnectivityHelper.isWifiConnected();

                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, currentItem has no effect, since
                    // each later use of it also requires samePlaylist.
                    AudioItem serviceItem = samePlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String filename = audioItem.uri;
                        boolean currentItem = audioItem.matches(serviceItem);

                        if (audioCacheService.isEntryPresent(filename)) {
                            // Get the cached item
                            CacheItem cacheItem = audioCacheService.getCacheItem(filename);

                            // Example: an entry flagged downloaded whose file is gone loses its
                            // flag; an entry in status DOWNLOADED without the flag gets it when
                            // the file exists, or drops back to NONE when it does not.
                            if (cacheItem.downloaded) {
                                // Clear the flag if the downloaded file is gone
                                boolean filePresent =
                                        isCachedFile(Podcast_1611070417_01f515ed5b.this, cacheItem.fileName);
                                // filePresent depends only on whether the file is on disk.
                                if (!filePresent) {
                                    audioCacheService.setItemFlag(filename, false);
                                    needNotifyDataSet = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean filePresent =
                                        isCachedFile(Podcast_1611070417_01f515ed5b.this, cacheItem.fileName);
                                if (filePresent) {
                                    audioCacheService.setItemFlag(filename, true);
                                } else {
                                    audioCacheService.setItemStatus(filename, CacheItem.CacheStatus.NONE);
                                }
                                needNotifyDataSet = true;
                            }

                            CacheItem.CacheStatus cacheStatus = cacheItem.status;

                            // A PLAYING or STREAMING row that the service is not on is set to
                            // STOPPED; the service's own row is set from its live state below.
                            if (autoEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.downloadFile(audioItem.uri, false);
                                }
                            } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                    cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                    (!samePlaylist || !currentItem)) {
                                audioCacheService.setItemStatus(filename, CacheItem.CacheStatus.STOPPED);
                                needNotifyDataSet = true;
                            }
                        }

                        // Reflect the audio service state on the current item
                        if (samePlaylist && currentItem) {
                            // The service's row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; other states leave the entry as it is.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setItemStatus(filename, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCacheService.setItemStatus(filename, CacheItem.CacheStatus.PLAYING);
                                }
                                needNotifyDataSet = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setItemStatus(filename, CacheItem.CacheStatus.PAUSED);
                                needNotifyDataSet = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, and play statuses are
                    // left as stored.
                    int count = playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String filename = audioItem.uri;
                        if (audioCacheService.isEntryPresent(filename)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(filename);
                            if (cacheItem.downloaded) {
                                // Clear the flag if the downloaded file is gone
                                boolean filePresent =
                                        isCachedFile(Podcast_1611070417_01f515ed5b.this, cacheItem.fileName);
                                if (!filePresent) {
                                    audioCacheService.setItemFlag(filename, false);
                                    needNotifyDataSet = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean filePresent =
                                        isCachedFile(Podcast_1611070417_01f515ed5b.this, cacheItem.fileName);
                                if (filePresent) {
                                    audioCacheService.setItemFlag(filename, true);
                                } else {
                                    audioCacheService.setItemStatus(filename, CacheItem.CacheStatus.NONE);
                                }
                                needNotifyDataSet = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return needNotifyDataSet;
        }

        @Override
        protected void onPostExecute(Boolean needNotifyDataSet) {
            // A cancelled run does not touch the adapter, and a run with no changes skips the
            // redraw.
            if (!isCancelled()) {
                if (needNotifyDataSet && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
