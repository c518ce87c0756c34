/*
 * Shows a podcast episode list in a RecyclerView and controls playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is built from
 * resource arrays when it cannot be expanded; otherwise the PlaylistManager service loads or
 * expands it and reports back by local broadcast, and PlaylistManagerReceiver then swaps the new
 * list in, syncs it with the player and rebinds the adapter. onStart binds both services and
 * registers four local receivers, and onStop undoes all of it, so the service fields are usable
 * only between those calls. Menu, context-menu and transport-bar actions become intents to the
 * services, while CacheRefreshTask checks cache entries against files on storage and against the
 * player's current track.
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

/**
 * Row clicks and context-menu requests arrive from EpisodeViewHolder and EpisodeAdapter through
 * the implemented listener interfaces (openEpisode, populateContextMenu), and the transport-bar
 * buttons arrive through onClick; all of them run on the main thread and read the same playlist
 * and service fields.
 */
public class Podcast_1611071986_037a3ff439 extends MivorioActivity implements View.OnClickListener,
        EpisodeViewHolder.EpisodeClickListener, EpisodeViewHolder.ContextMenuListener,
        EpisodeAdapter.AdapterItemListener, EpisodeAdapter.AdapterCallbacks {

    /**
     * Static and shared by every instance; populateContextMenu offers the download entries only
     * while this is true and canDownload also agrees.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Static helper shared across instances; isParentReachable asks it about this activity with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    // Retained state across instance state/configuration changes
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy. onStop and
     * onServiceDisconnected only reset the bound flags, so every use checks this field for null
     * rather than relying on playerBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only after cacheConnection has connected; audioCacheRequested is set as soon as
     * bindService is called. onStart checks both flags so it never binds twice, and onStop unbinds
     * when either is set.
     */
    private boolean audioCacheBound;
    private boolean audioCacheRequested;
    /**
     * Valid from cacheConnection.onServiceConnected until onStop nulls it; every caller checks for
     * null and falls back to sending intents to the cache service when it is missing.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts stay inside this process; all four receivers below register and unregister
     * through this one instance, which onCreate obtains before onStart can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one refresh runs at a time: startCacheRefresh cancels the previous task before
     * starting a new one, and onStop cancels and drops it.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it in and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; it is saved in the bundle and reapplied
     * after layout by the post in onPrepareDialog, and showTrackInfo resets it to 0 for a new
     * item.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are filled by showTrackInfo, stored in the bundle and drawn by
     * onPrepareDialog, which hides each optional section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while a metadata fetch for the track info dialog is pending; it is saved in the
     * bundle so a recreated activity can tell a fetch was running, and onCreate then asks for the
     * playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The metadata task currently running; cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo clears it once results arrive.
     */
    LoadTask trackInfoTask;
    /**
     * Uri compared by hasNewTrackHtml; a live stream whose uri equals it skips the HTTP metadata
     * request. Being volatile, a write on any thread is seen by later reads on every thread.
     */
    volatile String lastBadHtml;
    /**
     * When true the playlist goes through PlaylistManager (load, expand, save in onStop, status
     * check in onRestart) instead of being built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; refreshAdapter or
     * playerConnection consumes it once, playing track 0 if the player is idle.
     */
    private boolean initialAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean wasRetained;

    // Controls
    int playingIndex = -1;
    /**
     * Updated from the toolbar swatch only when a colour was found; -1 means none and keeps the
     * previous value.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the inflated options menu contains the refresh item;
     * startRefreshAnimation and stopRefreshAnimation act on it.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that was requested before the menu existed, so
     * onCreateOptionsMenu can start it; it is saved in the bundle as well.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * when the list is first set up.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is showing; OK or cancel clears it, and it is saved so the
     * dialog is refilled after recreation.
     */
    boolean showingTrackInfo;

    // Persistent state
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheControl cacheSnapshot;

    // Bundle keys for our persistent state
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back; changing a key string
     * loses state saved under the old one.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * refreshes it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Ringtone request kept across the permission dialogs and the system settings screen:
     * pendingRequestCode holds 1, 2 or 3 (ringtone, notification, alarm) and pendingTrackIndex the
     * list row; -1 in both means nothing is pending, and every exit path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType preferredMode = PlayerType.STREAM;
    /**
     * playerBound becomes true on connect; playerBindRequested is set just before bindService, so
     * a start that happens before the connection arrives does not bind again.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;

    /**
     * One Toast is reused by setRepeatMode so that repeated taps replace the text instead of
     * queueing a new toast for each tap.
     */
    private Toast toast = null;
    private int lastScrollFlag = -536870913;
    private int lastSeekFlag = -536870913;
    /**
     * onContextItemSelected acts on groups 1, 2 and 3 (ringtone, notification, alarm) only while
     * the matching flag is true; all three start false.
     */
    private boolean contextGroup1Enabled = false;
    private boolean contextGroup2Enabled = false;
    private boolean contextGroup3Enabled = false;
    /**
     * Controls both adding the share entry (group 4) in populateContextMenu and handling it in
     * onContextItemSelected.
     */
    private boolean shareContextEnabled = true;
    /**
     * True pins the toolbar share item as always shown; false removes it from the menu.
     */
    private boolean shareOptionVisible = true;

    // Blink state
    private boolean blinkVisible = false;

    // UI Stuff
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Created on the main thread while the activity is constructed, so posted runnables run there;
     * showTrackInfo and onPrepareDialog use it to show dialogs and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track to play once, read from the "AutoPlayTrack" extra only on a fresh create; -1 means
     * none, and whoever plays it first resets it.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be reached is delegated to the shared helper with the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1611071986_037a3ff439_activity_title);
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the recycler, the ad container and the music_controls stub that
        // onCreate inflates.
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty override without a super call, so the user leaving the activity triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Window colour is left to the base class defaults.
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
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before anything else because onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1611071986_037a3ff439_activity_title);
        // The list's transport bar (audio_main's music_controls stub), whose buttons call onClick.
        ((ViewStub) findViewById(R.id.music_controls)).inflate();

        // Get a reference to the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Rows do not change the RecyclerView's own size, so adapter updates skip a full relayout
        // of the list.
        recyclerView.setHasFixedSize(true);

        // Set the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get state if we are being restored
        boolean getTrackInfo = false;
        // Restores the dialog and menu state; a non-null trackInfoItem means a metadata fetch was
        // interrupted, and getTrackInfo later forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null)
                getTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restored status text is pushed into the track title view right away, not only
            // stored.
            if (statusText != null)
                setStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
        }

        // Example: a fresh launch with no extras sets autoPlayTrack to -1 and initialAutoPlay to
        // true, so track 0 plays once the player is bound and idle; a launch with fromNotification
        // keeps initialAutoPlay false; a recreation skips both.
        boolean relaunched = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            if (savedInstanceState == null)
                autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            relaunched = startingIntent.getBooleanExtra("fromNotification", false);
        }
        if ((savedInstanceState == null) && !relaunched)
            initialAutoPlay = true;

        // See if we were already downloading our playlist
        if (!Podcast_1611071986_037a3ff439_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if this playlist is capable of being refreshed
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Podcast_1611071986_037a3ff439_track_types, R.array.Podcast_1611071986_037a3ff439_track_files);
            // Reached only when the manager is neither loading nor expanding. An expandable list
            // is requested from the manager, and the result arrives later as a PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The | binds tighter than ?:, so this reads (getTrackInfo | showingTrackInfo) ? 0
                // : 86,400,000. A restored track info dialog or fetch asks for max age 0, and
                // anything else accepts a saved playlist up to 24 hours old.
                long maxAge = getTrackInfo | showingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // Load the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same id string as expandPlaylist, so both ways of building this
                // playlist give it one id.
                expander.id = "Podcast_1611071986_037a3ff439/podcast_playlist_20";
                Playlist.PlaylistExpander configurer =
                    expander.addTracks(
                        this,
                        R.array.Podcast_1611071986_037a3ff439_track_files,
                        R.array.Podcast_1611071986_037a3ff439_track_titles,
                        R.array.Podcast_1611071986_037a3ff439_track_descriptions,
                        R.array.Podcast_1611071986_037a3ff439_track_types);
                // Manual load mode, the shared shuffle mode and repeat OFF are the settings every
                // playlist built on this screen gets.
                configurer.loadMode = Playlist.PlaylistLoadMode.MANUAL;
                configurer.shuffleMode = currentShuffleMode();
                configurer.repeatMode = Playlist.RepeatMode.OFF;
                configurer.className = "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439_Episode";
                playlist = configurer.build();
                // A resource playlist is ready at once, so the adapter is bound now instead of
                // waiting for a broadcast.
                refreshAdapter();
            }
        }
        else {
            // The manager is already busy. Only a fresh create recomputes the flags; a restore
            // keeps the values read from the bundle.
            if (savedInstanceState == null) {
                // Determine whether the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1611071986_037a3ff439_track_types, R.array.Podcast_1611071986_037a3ff439_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast_1611071986_037a3ff439_PlaylistManager.isExpanding(this)) {
                // The refresh item does not exist yet during onCreate, so this only sets
                // startProgressWhenReady for onCreateOptionsMenu to act on.
                startRefreshAnimation();
            }
        }

        // Tell the app we want media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner ads for content page
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats this call.
        AdHelper.loadBanner(this, contentAdLayout);

        // Rotation is read once here; a missing display leaves lastRotation at -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }

    private static String eventName() {
        // Yields "podcast_event"; callers ignore the result.
        return "Podcast".toLowerCase() + "_event";
    }


    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start, so preference changes made elsewhere take effect after
        // returning.
        preferredMode = PodcastPreferences.getPlayMode(this);

        // Both flags guard against binding twice across repeated starts. onStop unbinds and clears
        // them, even while a bind is still pending.
        if (!playerBound && !playerBindRequested) {
            // Marked before binding so a second onStart before the connection arrives does not
            // bind again; onStop also uses the flag to unbind a bind that never connected.
            playerBindRequested = true;

            // The player is only bound here, with player type 2 in the intent; BIND_AUTO_CREATE
            // creates the service when needed, and playTrack later starts it with a play action.
            Intent serviceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);

            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheRequested) {
            audioCacheRequested = true;

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while this activity is bound.
            Intent serviceIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);

            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null) {
            // Already bound from an earlier start: select the shared cache file and merge this
            // page's cache file again, the same two calls cacheConnection makes on connect.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1611071986_037a3ff439_cache.dat");
        }

        // Register receivers
        if (audioCacheReceiver == null) {
            // Each receiver is registered once per start; onStop unregisters it and nulls the
            // field, which is what allows this block to run again after a restart.
            IntentFilter audioCacheFilter = new IntentFilter(AudioCacheServiceReceiver.ACTION_DOWNLOADED);
            audioCacheFilter.addAction(AudioCacheServiceReceiver.ACTION_STATUS_CHANGE);
            audioCacheFilter.addAction(AudioCacheServiceReceiver.ACTION_ALREADY_IN_CACHE);
            audioCacheFilter.addAction(AudioCacheServiceReceiver.ACTION_DELETED);
            audioCacheFilter.addAction(AudioCacheServiceReceiver.ACTION_LOADED);
            audioCacheFilter.addAction(AudioCacheServiceReceiver.ACTION_CANCELLED);
            audioCacheFilter.addAction(AudioCacheServiceReceiver.ACTION_ERROR);
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts; AudioServiceReceiver ignores them unless the player is working
            // on this playlist.
            IntentFilter audioFilter = new IntentFilter(AudioServiceReceiver.STATE_CHANGED);
            audioFilter.addAction(AudioServiceReceiver.NOW_PLAYING_TEXT_CHANGED);
            audioFilter.addAction(AudioServiceReceiver.POSITION_CHANGED);
            audioFilter.addAction(AudioServiceReceiver.TRACK_CHANGED);
            audioFilter.addAction(AudioServiceReceiver.ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            // Ringtone results are received and matched, but SetRingtoneReceiver takes no visible
            // action on them.
            IntentFilter ringtoneFilter = new IntentFilter(SetRingtoneReceiver.RINGTONE_SET);
            ringtoneFilter.addAction(SetRingtoneReceiver.ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            // All five PlaylistManager results share one receiver, whose onReceive dispatches on
            // the action string.
            IntentFilter playlistFilter = new IntentFilter(PlaylistManagerReceiver.PLAYLIST_LOADED);
            playlistFilter.addAction(PlaylistManagerReceiver.PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(PlaylistManagerReceiver.PLAYLIST_SAVED);
            playlistFilter.addAction(PlaylistManagerReceiver.PLAYLIST_EXPANDED);
            playlistFilter.addAction(PlaylistManagerReceiver.ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
    }

    @Override
    protected void onRestart() {
        // Only expandable lists are checked on return. EXPANDED status triggers a new expansion,
        // SAVED reloads the saved file with a 24-hour max age, and any other status does nothing.
        super.onRestart();

        // See if it is time to refresh the playlist
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Podcast_1611071986_037a3ff439_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

        // Stores the first fully visible row and the playlist state on every pause, so
        // restoreScrollPosition can scroll back later.
        saveListState();
        wasRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load banners ads for content page
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Same banner load as onCreate, run when the base class reports the delayed ad load.
        AdHelper.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Persist playlist and save cache file
        if (playlistExpandable && !Podcast_1611071986_037a3ff439_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // Cancelling with true may interrupt the background loop; the loop also stops at its next
        // isCancelled() check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService is valid once bindService has been called, even if the connection never
        // arrived, so a pending bind is undone as well.
        if (playerBound || playerBindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }

        // The adapter loses its cache reference before the cache service is unbound, so rows do
        // not query it afterwards.
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheControl(null);

        // Receives the current field, which is null if the cache service never connected during
        // this start.
        AudioCacheService.requestSave(this, audioCacheService);
        // The service field is nulled together with the flags, so every later cache call falls
        // back to sending intents.
        if (audioCacheBound || audioCacheRequested) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheRequested = false;
            audioCacheService = null;
        }

        // Unregister receivers
        if (audioCacheReceiver != null) {
            // Receivers are unregistered while stopped so no broadcast touches views of a stopped
            // activity.
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so that the next start looks them up again; stopRefreshAnimation also
        // clears any deferred start request.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled before the activity is torn down so that its listener
        // does not post into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is in progress; onPause resets the flag on the next
        // pause.
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchHsl) {
        // -1 means no swatch was found, which leaves the previous toolbar colour in place.
        if (swatchRgb != -1)
            toolbarColor = swatchRgb;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending; on restore a non-null value makes onCreate treat
        // the fetch as interrupted.
        if (trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);

        // If the track info dialog is up, capture the current scroll position
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read live from the dialog, because trackInfoScrollY is otherwise
        // only updated by showTrackInfo.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }

        // The rendered strings are saved so that onPrepareDialog can redraw the dialog without
        // fetching again.
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the playlist shell with this page's id and modes but without addTracks, stores it
     * through setCachedPlaylist, then starts EXPAND with the resource ids of the track arrays.
     * SAVE_AFTER_EXPANDING is true, and the outcome arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent downloadIntent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast_1611071986_037a3ff439_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast_1611071986_037a3ff439/podcast_playlist_20";
        expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439_Episode";
        Playlist newList = expander.build();
        // Stored before startService sends the EXPAND intent, the same setCachedPlaylist hand-off
        // that openEpisode and savePlaylist use.
        Podcast_1611071986_037a3ff439_PlaylistManager.setCachedPlaylist(newList);
        downloadIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1611071986_037a3ff439_track_files);
        downloadIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1611071986_037a3ff439_track_titles);
        downloadIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1611071986_037a3ff439_track_descriptions);
        downloadIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1611071986_037a3ff439_track_types);
        downloadIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611071986_037a3ff439_playlist.json");
        downloadIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(downloadIntent);

        // Shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void refreshAdapter() {
        // Can run from a broadcast before the views exist, so a missing recycler makes this a
        // no-op.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, possibly with a null cache service;
            // cacheConnection attaches the service later.
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1611071986_037a3ff439));
        }
        else {
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not pushed into an existing adapter, so one attached
                // earlier stays attached.
                if (audioCacheService != null)
                    adapter.setCacheControl(audioCacheService);
            }
        }

        // Scrolls back to the row saved by saveListState every time the list is rebound.
        restoreScrollPosition();

        // Auto-play needs both the list and the player. Example: autoPlayTrack 3 with the player
        // stopped calls playTrack(3); with the player paused on this same list nothing plays, but
        // both flags are still cleared so no later refresh retries.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                initialAutoPlay = false;
            }
            else if (initialAutoPlay) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
                initialAutoPlay = false;
            }
        }
    }

    @Override
    public final void openEpisode(int index) {
        // Negative indexes, such as a row that has no position, are ignored.
        if (index < 0)
            return;

        Intent intent = new Intent(this, Podcast_1611071986_037a3ff439_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the stack instead of stacking another
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen receives this playlist through the manager's cached slot, not through
        // the intent.
        Podcast_1611071986_037a3ff439_PlaylistManager.setCachedPlaylist(playlist);

        // The launch waits on AdHelper.runWithInterstitial, which is given the launch action to
        // run.
        AdHelper.runWithInterstitial(this, new EpisodeLaunchAction(this, intent));
    }

    /**
     * Plays the track on the playback service.  If the service is not bound, binds to the service
     * with the play command.
     *
     * @param index    - index of the track in the list
     */
    private void playTrack(int index) {
        // Set the track index in the playlist
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // Get the track that we want to play
        AudioItem track = null;
        // The track is taken from the adapter, not the playlist, so nothing plays while no adapter
        // is set; the playlist's current index has already changed by then.
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        if (adapter != null)
            track = (AudioItem) adapter.getItem(index);

        // If we have a track, then start playing it
        if ((track != null) && (audioService != null)) {
            // Tell the service what playlist to work with
            audioService.setPlaylist(playlist);

            // Player type 2 and cache use are set on the service object itself before the play
            // intent is sent, so the service sees them when it handles the intent.
            audioService.playerType = 2;
            audioService.setUseCache(true);  // Start immediately when prepared

            // The action comes from the bound service and the intent targets the service's own
            // class, so the running instance receives it through startService.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", index);

            if  (audioCacheService != null) {
                // Resumes from saved progress: a stored value of 0 or more is passed as SEEK_TO,
                // and a negative value leaves the extra out so playback starts from the beginning.
                int seekTo = audioCacheService.getItemProgress(track.uri);
                if (seekTo >= 0)
                    playIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekTo);
            }

            // Start the service
            startService(playIntent);
            // Force refresh of the track title field
            trackTitleView = null;

            // Bind if we aren't already bound
            if (!playerBound) {
                // The play intent doubles as the bind intent when the player is not yet bound,
                // marking the request first as onStart does.
                playerBindRequested = true;

                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and saves its name in shared preferences;
     * commit writes synchronously on the calling thread. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev847738.app989449.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if ((toastMessage != null) && (toastMessage.length() > 0)) {
                // The toast is created once with empty text and then retargeted, so rapid taps
                // update the text of the toast already shown.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shuffle mode given to every playlist this screen builds or receives and read by the shuffle
     * indicator; the value starts as SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void restoreScrollPosition() {
        // Restore saved list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved yet.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example an empty list or a row taller
            // than the screen; 0 is stored instead so restoreScrollPosition stays in range.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            // Save list top position and playlist state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Playback state name and current index are stored next to the list
                        // position in the activity's private preferences.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareOptionVisible) {
            // The share item is forced to always show in the toolbar with its own icon when
            // shareOptionVisible is set.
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

        // Show the refresh button only when the playlist can be refreshed
        if (needRefreshAction) {
            // A refresh requested before the menu existed (startProgressWhenReady) is started now
            // that the item is available.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            // Without a refresh action, refreshItem stays null so later animation requests are
            // only deferred.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Handing the menu to the three-argument base method lets the base class add its own
        // items.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is shown only when the player is on this playlist and the list has
        // a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if ((playlist == null) || (audioService == null)) {
                item.setVisible(false);
            }
            else {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                item.setVisible(playlistIsActive && (currentIndex!= -1));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result marks the item as handled here; anything left false falls through to the base
        // class in the return statement.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Same test as onPrepareOptionsMenu, repeated because the menu may be stale by the
                // time the item is tapped.
                if ((playlist == null) || (audioService == null)) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                }
                else {
                    boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();

                    if (!playlistIsActive || (currentIndex == -1)) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        result = true;
                    }
                    else {
                        // Start the episode activity
                        Intent intent = new Intent(Podcast_1611071986_037a3ff439.this, Podcast_1611071986_037a3ff439_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        // As in openEpisode, the episode screen gets the list through the
                        // manager's cached slot.
                        Podcast_1611071986_037a3ff439_PlaylistManager.setCachedPlaylist(playlist);
                        startActivity(intent);
                        result = true;
                    }
                }
                break;

            case R.id.preferences:
                startActivity(new Intent(Podcast_1611071986_037a3ff439.this, PodcastPreferences.class));
                result = true;
                break;

            case R.id.refresh:
                // List position is saved before expanding, so the new list can scroll back to it
                // in refreshAdapter.
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1611071986_037a3ff439");
                Analytics.trackEvent("Podcast", "Refresh", null);
                result = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Repeat changes apply only with a loaded playlist; without one the result
                    // stays false and the base class gets the item.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:
                // Example: the player has "Ep 5" as now-playing text and an item uri, so the
                // message becomes the listening_to string for "Ep 5", a space and the uri; a "no
                // track" title is left out and only the uri is sent.
                String message = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (message.length() > 0)
                            message += " ";
                        message += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();
                    message = formatItemLabel(item2);
                }

                // Last fallback: the label that AudioLabelFormatter gives for playingIndex.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, playingIndex));

                // A plain ACTION_SEND without a chooser; the system picks or asks for the target
                // app.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                result = true;
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.stop:
                // Stop is sent only when a player is known, but the item counts as handled either
                // way.
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the player and the list exist and isSamePlaylist matches them; prev,
        // next and AudioServiceReceiver depend on this test.
        boolean result = true;
        if ((audioService == null) || (playlist == null) || !playlist.isSamePlaylist(audioService.getPlaylist()))
            result = false;
        return result;
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        // Entry group ids are the action codes that onContextItemSelected switches on, and each
        // entry's item id is the row index. Except for share, every entry needs the cache service.
        if ((playlist == null) || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);

        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Add download, etc. option
        if (audioCacheService != null) {
            // First branch: a remote item with no local or cached copy. Example: a remote item
            // whose status is DOWNLOADING gets Cancel (13) but neither Download nor Stream,
            // because canDownload and canStream both reject that status.
            if ((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                if (downloadOptionsEnabled && canDownload(item)) {
                    // Download-and-play is hidden while the item is streaming, but plain Download
                    // is still offered.
                    if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);

                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }

                boolean canCancel = canCancel(item);
                if (canCancel)
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

                boolean canStream = canStream(item);
                if (canStream)
                    menu.add(14, index, 0, R.string.audio_context_menu_stream);

                boolean canTogglePlay = true;
                // Pause, stop and rewind against the player make sense only for the row the player
                // is on, within this playlist.
                if ((audioService == null) || !playlist.isSamePlaylist(audioService.getPlaylist())
                    || !playlist.isCurrentIndex(index)) {
                    canTogglePlay = false;
                }

                if (canTogglePlay && audioService.isPlaying())
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                if (canTogglePlay && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    // Rewind appears when the player is past the start, or for any other row that
                    // has saved progress in the cache.
                    if ((audioService != null) && (audioService.getPosition() > 0))
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getItemProgress(item.uri) > 0)
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
            }
            else {
                boolean canTogglePlay = true;
                if ((audioService == null) || !playlist.isSamePlaylist(audioService.getPlaylist())
                    || !playlist.isCurrentIndex(index)) {
                    canTogglePlay = false;
                }

                // The playback state is read from the playlist, not queried from the service, so
                // it is only as fresh as the last sync.
                AudioService.PlaybackState playerState = playlist.state;
                // Play is offered on every row except the one that is currently playing.
                if (!canTogglePlay || (playerState != AudioService.PlaybackState.Playing))
                    menu.add(15, index, 0, R.string.audio_context_menu_play);
                if (canTogglePlay) {
                    if ((playerState == AudioService.PlaybackState.Playing) || (playerState == AudioService.PlaybackState.Preparing))
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    if (playerState != AudioService.PlaybackState.Stopped)
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    if ((audioService != null) && (audioService.getPosition() > 0))
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getItemProgress(item.uri) > 0)
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);

                // Delete is offered only for items the cache service reports as cached.
                if ((item != null) && audioCacheService.isCached(item.uri))
                    menu.add(19, index, 0, R.string.audio_context_menu_delete);
            }
        }

        if (shareContextEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row index travels as the menu item id; -1 means the item was not built by
        // populateContextMenu.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 first need write-settings access (system settings screen), then
                // storage permission; both paths end in setAsRingtone.
                if (contextGroup1Enabled) {
                    if (isWriteSettingsAllowed())
                        requestWritePermission(1, index);
                    else
                        requestSettingsPermission(1, index);
                }
                break;

            case 2:
                if (contextGroup2Enabled) {
                    if (isWriteSettingsAllowed())
                        requestWritePermission(2, index);
                    else
                        requestSettingsPermission(2, index);
                }
                break;

            case 3:
                if (contextGroup3Enabled) {
                    if (isWriteSettingsAllowed())
                        requestWritePermission(3, index);
                    else
                        requestSettingsPermission(3, index);
                }
                break;

            case 4:
                if (shareContextEnabled) {
                    // The share text comes from the chosen row, not from the player's current
                    // track.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String message = formatItemLabel(item2);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, playingIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        // Showing the progress dialog is what starts the fetch, because
                        // onPrepareDialog launches the task for trackInfoItem.
                        trackInfoItem = item2;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    // Download-and-play applies only to remote, non-live items.
                    if ((item2 != null) && item2.isRemote() && !item2.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, because PendingIntents whose intents differ only in extras match
                        // and would be reused.
                        int requestCode = RequestCodeSource.next();
                        PendingIntent actionIntent =
                            buildPlayPendingIntent(this, playlist, index, item2.title, requestCode);
                        if (actionIntent != null) {
                            // The field is read once into a local; with no bound service the same
                            // request goes out as a DOWNLOAD intent that carries the auto-play
                            // PendingIntent.
                            AudioCacheService service = audioCacheService;
                            if (service != null)
                                service.startDownload(item2.uri, false, true, actionIntent);
                            else {
                                Intent cacheIntent =
                                    new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY",
                                    true);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", actionIntent);
                                startService(cacheIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1611071986_037a3ff439");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if ((item2 != null) && item2.isRemote() && !item2.type.isLiveStream()){
                        // Same split as group 11, but without auto-play.
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(item2.uri, false);
                        else {
                            Intent cacheIntent =
                                new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY",
                                false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound service; there is no intent fallback here.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null)
                        audioCacheService.cancelDownload(item2.uri);
                }
                break;

            case 14:
                // Groups 14 (stream) and 15 (play) both go through playTrack, which decides
                // between cache and stream using saved progress and cache use.
                playTrack(index);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1611071986_037a3ff439");
                break;

            case 15:
                playTrack(index);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1611071986_037a3ff439");
                break;

            case 16:
                // Pause and stop act only on the row the player is on, within this playlist.
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);

                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);

                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;

            case 18:
                if ((audioService != null) && (playlist != null)) {
                    // Example: rewinding the playing row seeks the player to 0 and clears saved
                    // progress; rewinding another row only clears its saved progress, and that
                    // alone counts as done.
                    boolean canSeek = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (canSeek) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                    }
                    else if (audioCacheService != null) {
                        canSeek = true;
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                    }

                    // Redraws the list so the progress shown on the row resets.
                    if (canSeek) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem fromItem = playlist.getItem(index);
                    if (fromItem != null) {
                        // Same bound-or-intent split as downloads, using the DELETE action.
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(fromItem.uri);
                        else {
                            Intent intent =
                                new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", fromItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above counts as consumed, even when its guard stopped it from doing
        // anything.
        return true;
    }

    /**
     * Flags 0 means an existing PendingIntent with the same request code and a matching intent is
     * returned as is; callers pass RequestCodeSource.next() to get a new one.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * The play intent names the playlist by id and carries a nested PendingIntent that loads the
     * saved playlist file, so the player can get the list without this activity.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent playIntent =
            new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            playIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast_1611071986_037a3ff439_PlaylistManager.getActionPrefix());
        if ((title != null) && !title.isEmpty())
            playIntent.putExtra("com.mivorio.dev847738.app989449.extra.TITLE", title);

        // Pass an intent to load the playlist if needed
        Intent loadIntent = Podcast_1611071986_037a3ff439_PlaylistManager.createLoadIntent(context,
            "Podcast_1611071986_037a3ff439_playlist.json");
        // The nested load PendingIntent also takes a fresh request code so that it does not match
        // earlier ones.
        PendingIntent loadAction = PendingIntent.getService(context, RequestCodeSource.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_LOAD_INTENT", loadAction);

        return playIntent;
    }

    /**
     * False without a cache service; otherwise true unless the item is queued, downloading,
     * downloaded or playing, which blocks a duplicate download request.
     */
    private boolean canDownload(AudioItem item) {
        String uri = item.uri;
        boolean result = false;
        if (audioCacheService != null) {
            // If we are already downloading this item, do not allow another load request
            CacheItem.CacheStatus status = audioCacheService.getItemStatus(uri);
            if ((status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) &&
                (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING))
                result = true;
        }
        return result;
    }

    private boolean canCancel(AudioItem item) {
        String uri = item.uri;
        // Cancel is offered only during an active download, not for a queued item.
        return (audioCacheService != null) && (audioCacheService.getItemStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Like canDownload, but it blocks STREAMING instead of QUEUED, so a queued item can still be
     * streamed.
     */
    private boolean canStream(AudioItem item) {
        String uri = item.uri;
        boolean result = false;
        if (audioCacheService != null) {
            // If we are already working on this item, do not allow another load request
            CacheItem.CacheStatus status = audioCacheService.getItemStatus(uri);
            if ((status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING) &&
                (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING))
                result = true;
        }
        return result;
    }

    private void requestWritePermission(int requestCode, int listIndex) {
        // Stored first so that onRequestPermissionsResult and the dialog handlers know which
        // ringtone type and row to continue with.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = listIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showChoiceDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                            DialogInterface dialog,
                            int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses pendingRequestCode (1 to 3), so
                                    // onRequestPermissionsResult can map the answer back to a
                                    // ringtone type.
                                    ActivityCompat.requestPermissions(
                                        Podcast_1611071986_037a3ff439.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                default:
                                    // Any other button, here only Cancel, drops the pending
                                    // request.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            // Permission is already held, so the request completes now: 1 is ringtone, 2
            // notification and 3 alarm; other codes do nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showChoiceDialog(String msg,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing the dialog goes to cancelListener instead.
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as a denial. Pending
        // state is cleared on every path, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestSettingsPermission(int requestCode, int listIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = listIndex;

        // Asks the user to grant system write-settings access, which is a settings screen and not
        // a runtime permission dialog; the answer returns in onActivityResult under
        // WRITE_SETTINGS_REQUEST_CODE.
        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                    DialogInterface dialog,
                    int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            i.setData(Uri.parse("package:com.mivorio.dev847738.app989449"));
                            startActivityForResult(i, WRITE_SETTINGS_REQUEST_CODE);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Request code for the write-settings screen; it must differ from 1, 2 and 3, which are used
     * for the runtime permission requests.
     */
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;

    private boolean isWriteSettingsAllowed() {
        // Always true below Android M, where no special access is required; from M on,
        // Settings.System.canWrite decides.
        boolean allowed = true;

        // Only need permission on Android Marshmallow and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    void showTrackInfo(AudioItem item, TrackInfo info) {
        // Clear track info task in progress status
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        handler.post(new Runnable() {
            @Override
            public void run() {
                Podcast_1611071986_037a3ff439.this.removeDialog(DIALOG_GET_TRACK_INFO);
                // Compares by reference, so only the exact TrackInfo.empty() instance counts as no
                // data. Example: title "Ep" with song "Live" becomes "Ep", two line breaks, then
                // "Live".
                if ((info != null) && (info != TrackInfo.empty())) {
                    String newline = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                    else
                        trackInfoTitle = item.title;

                    // A non-zero streamStatus shows online; the listener counts and bitrate
                    // follow, one per line.
                    trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    trackInfoShoutcast += newline;
                    trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    trackInfoShoutcast += newline;
                    trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                    trackInfoShoutcast += newline;
                    trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                    trackInfoShoutcast += newline;
                    trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are cleared on each show, so onPrepareDialog hides those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // The dialog is created on first use, and onPrepareDialog fills it from the fields
                // set above.
                Podcast_1611071986_037a3ff439.this.showDialog(DIALOG_TRACK_INFO);

                // Analytics label depends on hasNewTrackHtml for the item's uri.
                if (hasNewTrackHtml(item.uri))
                    Analytics.trackEvent("Podcast", "Show Track Info", "Valid 7.html");
                else
                    Analytics.trackEvent("Podcast", "Show Track Info", "Invalid 7.html");
            }
        });
    }

    private boolean hasNewTrackHtml(String uri) {
        // False for a null uri or for one equal to lastBadHtml.
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState need
                // it after creation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface
                                                    dialog,
                                                int which) {
                                // OK and cancel both clear the flag, so the dialog is not rebuilt
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                // Indeterminate because the metadata tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so the next show
                        // builds it again and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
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
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;
                View header;
                View line;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the "no title" string rather than leaving the
                    // field blank.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Optional Artist
                header = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows heading, divider and text only when its value is
                // non-empty; otherwise all three are GONE so they take no space. The blocks below
                // repeat this for album, year, status and description.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Optional Album
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Optional Year
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Optional Status
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Optional Description
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the new text's height
                            // is known; scrolling now could be clamped to a shorter view.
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
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean startTask = false;
                    // Live streams go through HttpMetadataTask unless the uri matches lastBadHtml,
                    // in which case the dialog shows with empty info and no request is made.
                    if (hasNewTrackHtml(item.uri)) {
                        startTask = true;
                        trackInfoItem = item;
                        HttpMetadataTask.MediaListener listener =
                            new Podcast_1611071986_037a3ff439MediaListener(this, item);

                        HttpMetadataTask task = new HttpMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }

                    if (!startTask) {
                        // Process an invalid 7.html file response.
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    MediaMetadataListener listener =
                        new Podcast_1611071986_037a3ff439MetadataListener(this, item);

                    // Asset paths are joined with the playlist folder. Example: folder "audio" and
                    // uri "ep1.mp3" open "audio/ep1.mp3"; a null or empty folder opens the uri
                    // alone.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String subPath = item.uri;
                            String folder = playlist.folder;
                            String filename = (folder != null && !"".equals(folder) ? folder + "/" + subPath : subPath);
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the task state is cleared and a
                            // fallback runnable is posted, so the progress dialog does not stay
                            // up.
                            ex.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Podcast_1611071986_037a3ff439FallbackRunnable(this, item));
                        }
                    }
                    else {
                        // Any other item has its metadata read from its uri by StreamMetadataTask.
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item to describe, a toast runnable is posted and the failure is logged
                // to analytics.
                if (handler != null)
                    handler.post(new Podcast_1611071986_037a3ff439ToastRunnable(this));

                Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if access is now granted and a request is
        // pending, it moves on to the storage permission step; otherwise the pending request is
        // dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (isWriteSettingsAllowed()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestWritePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephony =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone, so only a device that reports
        // PHONE_TYPE_NONE is blocked from setting a ringtone.
        boolean hasCellPhone =
            (telephony == null) ||
            (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasCellPhone;
    }

    private void setAsRingtone(int listIndex, int ringType) {
        // Checked in order: storage mounted, playlist present, valid row, not a live stream, and
        // for ringtones a phone radio. Example: an alarm on a tablet without a phone passes; a
        // ringtone on the same tablet shows the Wi-Fi toast. The actual work goes to
        // SetRingtoneService.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringType)),
                Toast.LENGTH_LONG).show();
        }
        else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            // Get the AudioItem for the current list position
            AudioItem item = null;

            if (playlist.isValidIndex(listIndex))
                item = playlist.getItem(listIndex);

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringType)),
                        Toast.LENGTH_LONG).show();
                }
                else if (!hasCellularPhone() && (ringType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                }
                else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_TYPE", ringType);
                    startService(ringtoneIntent);
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types used on this screen are named; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringType) {
        switch (ringType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringType));
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only and every other state return false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Example: title "Ep 1", album "A", artist "B" and a date give "Ep 1 (A, B, <short date>)
     * <uri>"; with no title only the uri is used. The result is always wrapped in the listening_to
     * string, even for a null item.
     */
    private String formatItemLabel(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            // The date string is parsed by DateParser and shown in abbreviated
                            // date-only form, for example a short month and day.
                            String formatted =
                                DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + formatted;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            String formatted =
                                DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + formatted;
                        }
                    }
                    else if (hasYear) {
                        String formatted =
                            DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        title += formatted;
                    }

                    title += ")";
                }

                if (title.length() > 0)
                    title += " ";
                message = title + item.uri;
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    message = item.uri;
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play resends the playlist to the service and plays its current index, or 0 with no
            // playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1611071986_037a3ff439");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // If the player is on this list, previous and next go to the service; otherwise
                // only the playlist cursor moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                String message;
                Playlist.ShuffleMode mode = null;
                // Picks the opposite of the current shuffle mode and the matching message.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing
                // playlist or mode counts as OFF.
                Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Begin refresh
        if (refreshItem != null) {
            // Expanding the action view shows the refresh item's progress view in place of the
            // icon.
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            // The menu item does not exist yet; start once the options menu is created
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // The flag is cleared even without a menu item, so a deferred start does not fire
            // later.
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager reads the file if it is newer than maxAgeMillis; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent =
            new Intent("com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.action.LOAD", null,
                this, Podcast_1611071986_037a3ff439_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611071986_037a3ff439_playlist.json");
        loadIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent =
            new Intent("com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.action.SAVE", null, this, Podcast_1611071986_037a3ff439_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611071986_037a3ff439_playlist.json");
        // The list to save is handed over through the cached slot before the SAVE intent is sent.
        Podcast_1611071986_037a3ff439_PlaylistManager.setCachedPlaylist(playlist);
        startService(saveIntent);
    }

    private void setStatusText(String status) {
        // The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
        statusText = status;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(status);
    }

    // Checks whether the cached file exists on storage
    private boolean isCacheFilePresent(String fileName) {
        // The field is copied to a local because CacheRefreshTask calls this off the main thread
        // while onStop may null the field.
        AudioCacheService audioCacheService = this.audioCacheService;
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private static String formatTime(int position) {
        // Millisecond positions are formatted by TimeFormatter for the time text.
        return TimeFormatter.formatMillis(position);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void startCacheRefresh() {
        // Cancels the running refresh before starting the next, so only the newest task can report
        // results.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null)
            cacheTask.execute();
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        // Used by the playlist broadcasts when no list is on screen yet.
        return Playlist.RepeatMode.OFF;
    }

    // Carries the player's current track and state over to a newly loaded playlist
    private void syncWithPlayer(Playlist newPlaylist) {
        // Example: the player's list is at index 4 and its current item is item 4, so the new list
        // is set to index 4; if the items differ, the player's item is searched in the new list by
        // item, then by uri, and not found leaves the index alone. A different playlist on the
        // player returns early and is never replaced.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.logState();
                if (!playingPlaylist.equals(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int newIndex = playingPlaylist.getCurrentIndex();
                    if ((newIndex == -1) ||
                        !AudioItem.areSame(playingPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            newIndex = newPlaylist.indexOf(playingItem);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(playingItem.uri);
                        }
                        else
                            newIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }
                // The playback state is copied even when the player already holds this same list
                // object.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private static boolean hasPlayerControls() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    private static boolean autoPlayWhenPrepared() {
        return true;
    }

    private static boolean isPlaylistSelectable() {
        return false;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Both flags and the service reference are set first, because playTrack and the checks
            // below read them.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            playerBound = true;
            hasPlayerControls();

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the player already holds this playlist, its instance is adopted so that
                // screen and player share one object; an empty or missing player list is replaced
                // with ours; a different non-empty list is left untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(autoPlayWhenPrepared());
                        autoPlayWhenPrepared();

                        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(autoPlayWhenPrepared());
                }
                autoPlayWhenPrepared();
                // Cache states depend on the player's current item, so a cache refresh is run once
                // the player is known.
                startCacheRefresh();

                // As in refreshAdapter, the track starts only when the player is stopped, or paused
                // on another playlist.
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentList);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialAutoPlay = false;
                }
                else if (initialAutoPlay) {
                    if (canAutoPlay)
                        playTrack(0);
                    initialAutoPlay = false;
                }
            }

            // The menu is rebuilt because "go to current track" depends on the player.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // The shared cache file is selected first and then this page's cache file is merged
            // in; the LOADED broadcast that answers triggers another refresh.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1611071986_037a3ff439_cache.dat");
            autoPlayWhenPrepared();

            // See if the player is already playing this playlist
            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                // If the player is already on this list, it is told to use the cache as soon as
                // the cache is available.
                audioService.setUseCache(true);
            }

            // Associate the service with the recycler view adapter
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheControl(audioCacheService);

            // Runs a cache refresh now that statuses can be compared with files.
            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // The adapter loses the cache when the service drops, but audioCacheService itself
            // keeps its reference until onStop.
            cacheSnapshot = null;
            autoPlayWhenPrepared();

            // Clear the service from the recycler view adapter
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheControl((AudioCacheControl)null);
        }
    };

    private Blinker blinkTimer =
        new Blinker(new Runnable() {
            // Toggles the visibility of the current time text
            @Override
            public void run() {
                // Each run flips the flag: starting from false, the first run hides the time and
                // sets true, and the next shows it again.
                if (currentTimeView != null) {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Reposts itself every 1000 ms only while playing, so pausing or stopping ends
                    // the loop; a missing seekBar also ends it.
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                    else {
                        // A position of -1 resets the bar and shows "0:00" instead of a formatted
                        // time.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                hasPlayerControls();
            }
        }
    };

    /**
     * doInBackground runs on a worker thread and reads the activity's fields directly. Each cached
     * track has its download flag checked against the file on storage, and with a player connected
     * queued downloads resume and playing statuses follow the player. The return value says
     * whether anything changed.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            final AudioCacheService audioCacheService = Podcast_1611071986_037a3ff439.this.audioCacheService;
            boolean updated = false;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean canAccessFiles = isExternalStorageMounted();
                boolean isConnected = ConnectivityHelper.isConnected();

                if (audioService != null) {
                    // Determine the status of the current playing item, if any
                    boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When this list is not the player's, the comparison uses AudioItem.empty() as
                    // the playing item.
                    AudioItem playingItem =
                        (playlistIsActive ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    // Checks isCancelled on every item, so a cancel stops the loop between tracks.
                    for (int trackIndex = 0; (trackIndex < count) && !isCancelled(); ++trackIndex) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingTrack = item.matches(playingItem);
                            if (audioCacheService.isEntryPresent(uri)) {
                                // Adjust the cache status based on current cache state
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // Downloaded but the file is gone or storage is unmounted: the
                                // flag is cleared so the row stops showing it as downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(canAccessFiles && isCacheFilePresent(cacheItem.fileName))) {
                                        // File is missing, fix cache status
                                        audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (canAccessFiles && isCacheFilePresent(cacheItem.fileName))
                                        audioCacheService.setItemFlag(uri, true);
                                    else
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    updated = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads restart only with a connection and only for
                                // remote, non-live items.
                                if (isConnected && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        audioCacheService.downloadFile(item.uri, false);
                                }
                                else if (((status == CacheItem.CacheStatus.PLAYING) ||
                                    (status == CacheItem.CacheStatus.STREAMING)) &&
                                    (!playlistIsActive || !isPlayingTrack)) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's status is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playlistIsActive && isPlayingTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file checks run; queued and playing statuses stay
                    // as they are.
                    int count = playlist.size();
                    for (int trackIndex = 0; (trackIndex < count) && !isCancelled(); ++trackIndex) {
                        // Determine the current cache status from the audio cache service
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isEntryPresent(uri)) {
                                // Adjust the cache status based on current cache state
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(canAccessFiles && isCacheFilePresent(cacheItem.fileName))) {
                                        // File is missing, fix cache status
                                        audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (canAccessFiles && isCacheFilePresent(cacheItem.fileName))
                                        audioCacheService.setItemFlag(uri, true);
                                    else
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws the list only if this task was not cancelled and changed something.
            if (!isCancelled() && result && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Action strings must match what the cache service broadcasts. STATUS_CHANGE redraws the list,
     * DELETED shows a toast only for uris in this playlist, LOADED refreshes only for the two
     * cache files this screen uses, and ERROR shows the message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        private final static String ACTION_DOWNLOADED = "com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED";
        private final static String ACTION_STATUS_CHANGE = "com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE";
        private final static String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE";
        private final static String ACTION_DELETED = "com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED";
        private final static String ACTION_LOADED = "com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED";
        private final static String ACTION_CANCELLED = "com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED";
        private final static String ACTION_ERROR = "com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            autoPlayWhenPrepared();
            String action = intent.getAction();
            if (ACTION_STATUS_CHANGE.equals(action)) {
                RecyclerView.Adapter adapter = Podcast_1611071986_037a3ff439.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (ACTION_DOWNLOADED.equals(action) || ACTION_ALREADY_IN_CACHE.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(uri);
                }
            }
            else if (ACTION_DELETED.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null) &&
                    (playlist.indexOfUri(uri) != -1))
                    Toast.makeText(Podcast_1611071986_037a3ff439.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
            else if (ACTION_LOADED.equals(action)) {
                String cacheName = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
                // Only the shared cache file and this page's cache file trigger a refresh; files
                // loaded for other screens are ignored.
                if ((cacheName != null) && (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast_1611071986_037a3ff439_cache.dat"))) {
                    startCacheRefresh();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if (ACTION_CANCELLED.equals(action)) {
            }
            else if (ACTION_ERROR.equals(action)) {
                String errMsg = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                if ((errMsg != null) && (errMsg.length() > 0)) {
                    Toast.makeText(Podcast_1611071986_037a3ff439.this, errMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Recognises both ringtone results without taking any visible action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        private final static String RINGTONE_SET =
            "com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET";
        private final static String ERROR =
            "com.mivorio.dev847738.app989449.SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action)) {
            }
            else if (ERROR.equals(action)) {
            }
        }
    }

    /**
     * Handles player broadcasts for this playlist only. STATE_CHANGED redraws the list,
     * POSITION_CHANGED moves the seek bar and time text, and ERROR puts the message into the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        private final static String STATE_CHANGED =
            "com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED";
        private final static String TRACK_CHANGED =
            "com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED";
        private final static String POSITION_CHANGED =
            "com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED";
        private final static String NOW_PLAYING_TEXT_CHANGED =
            "com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED";
        private final static String ERROR =
            "com.mivorio.dev847738.app989449.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Also returns when the player or playlist is missing, because isPlayingThisPlaylist
            // is false then.
            if (isPlayingThisPlaylist() == false)
                return;  // Not for us

            if (STATE_CHANGED.equals(action)) {
                intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
                intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);

                // Refresh the list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (POSITION_CHANGED.equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
                    // The bar's maximum is reset from the service's duration on every update, so a
                    // track change rescales it; a missing position extra counts as 0.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else {
                    hasPlayerControls();
                }
            }
            else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                showsNowPlayingText();
            }
            else if (TRACK_CHANGED.equals(action)) {
            }
            else if (ERROR.equals(action)) {
                String errMsg = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                if (errMsg != null)
                setStatusText(errMsg);
            }
        }
    }

    // Handles PlaylistManager completion events
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        private final static String PLAYLIST_SAVED =
            "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.broadcast.PLAYLIST_SAVED";
        private final static String PLAYLIST_NOT_LOADED =
            "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private final static String PLAYLIST_LOADED =
            "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.broadcast.PLAYLIST_LOADED";
        private final static String PLAYLIST_EXPANDED =
            "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private final static String ERROR =
            "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439.PlaylistManager.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {
                // Measured against the list on screen before the swap: true when the player has no
                // list or holds this same one, and false when no player is bound.
                boolean currentPlaylist =
                    (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();

                Playlist loadedPlaylist =
                    Podcast_1611071986_037a3ff439_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is kept from the list on screen and shuffle is reset on every load,
                    // rather than taken from the loaded list.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Player state is synced before the adapter is rebound, so the rows show the
                    // right current track.
                    syncWithPlayer(playlist);

                    // Refresh the recycler view adapter
                    refreshAdapter();

                    // Resave playlist
                    savePlaylist();
                    // A player that had no list or was on this list is given the new instance.
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isPlaylistSelectable();
                    hasPlayerControls();
                    autoPlayWhenPrepared();
                    supportInvalidateOptionsMenu();
                }
            }
            else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean currentPlaylist =
                    (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();

                Playlist loadedPlaylist =
                    Podcast_1611071986_037a3ff439_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    // Same steps as LOADED but without saving, because the EXPAND request already
                    // asked the manager to save.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithPlayer(playlist);

                    // Refresh the recycler view adapter
                    refreshAdapter();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    autoPlayWhenPrepared();
                    supportInvalidateOptionsMenu();
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // Expand on the fly
                expandPlaylist();
            }
            else if (PLAYLIST_SAVED.equals(action)) {
                // Nothing to do here
            }
            else if (ERROR.equals(action)) {
                String statusString =
                    intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Only a failed expansion stops the animation; save and load errors
                            // leave it as it is.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
