/*
 * Shows one episode of a playlist on a detail screen and controls its playback and download
 * through two bound services. The audio service plays tracks, and the audio cache service keeps a
 * download status and a saved position for each URI. onStart binds both services and registers
 * three local broadcast receivers, and onStop saves the cache and undoes all of that, so the
 * service-backed state is live only between those two calls. loadTrack fills the header views for
 * the chosen index and then pulls status, saved progress and menu visibility from whichever
 * services are bound. The service connections and the receivers later update the same views as
 * state arrives. User actions reach a service either by a direct call when it is bound or by an
 * intent started at the service class when it is not.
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
 * Plays streaming audio tracks.
 */
public class Podcast_1611070095_5b8deccac2_Episode extends MivorioActivity {

    /**
     * These strings feed Analytics.trackEvent: each play event reports ANALYTICS_ACTIVITY_TYPE as
     * its category, ANALYTICS_ACTION_PLAY as its action and ANALYTICS_LABEL as its label.
     */
    public static final String ANALYTICS_ACTIVITY_TYPE = "Podcast Episode";
    /**
     * onCreate passes this name to AudioLabelFormatter.resolveId once and keeps the result in
     * analyticsCategoryId.
     */
    public static final String ANALYTICS_CATEGORY_ID = "com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2";
    /**
     * Only a prefix: loadTrack builds the show-track category as this text, then the label
     * resolved for analyticsCategoryId, then a closing parenthesis, giving "Podcast (" + label +
     * ")".
     */
    public static final String ANALYTICS_CATEGORY_TYPE = "Podcast (";
    public static final String ANALYTICS_ACTION_PLAY = "Play";
    public static final String ANALYTICS_ACTION_SHOW_TRACK = "Show Track";
    public static final String ANALYTICS_LABEL = "Podcast_1611070095_5b8deccac2";

    // context menu item ids.
    public static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids, together with CONTEXT_MENU_DOWNLOAD_AND_PLAY, are the item ids that
     * onCreateContextMenu adds and that onContextItemSelected switches on; any other id is passed
     * to the superclass.
     */
    public static final int CONTEXT_MENU_DOWNLOAD = 12;
    public static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    public static final int CONTEXT_MENU_STREAM_PLAY = 14;
    /**
     * CONTEXT_MENU_STREAM_PLAY forces PlayerType.STREAM, while CONTEXT_MENU_DOWNLOAD_PLAY plays in
     * the mode read from the preferences into playMode.
     */
    public static final int CONTEXT_MENU_DOWNLOAD_PLAY = 15;
    public static final int CONTEXT_MENU_DOWNLOAD_PAUSE = 16;
    public static final int CONTEXT_MENU_DOWNLOAD_STOP = 17;
    public static final int CONTEXT_MENU_REWIND = 18;
    public static final int CONTEXT_MENU_DELETE = 19;

    // internal constants
    private static boolean downloadsEnabled = true;
    /**
     * A single checker shared by every instance; isParentReachable only delegates to it.
     */
    private static final ParentChecker helper = new ParentChecker();

    /**
     * View references are looked up lazily with findViewById and then cached. onStop clears
     * statusTextView and seekBar so that the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusTextView;
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    /**
     * audioService and cacheService are set only by the two ServiceConnections, and are reset to
     * null on disconnect or in onStop. Every use checks them for null first, because either one
     * can be missing at any point.
     */
    private AudioService audioService;
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop. The null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    // runtime variables
    private Playlist playlist;
    /**
     * The swatch color last applied as the background of the controls and the header. It keeps its
     * previous value when onToolbarSwatchReady receives 0xffffffff.
     */
    private int toolbarColor;
    /**
     * Starts at the constructor value and is replaced by applyTint, either with the value passed
     * in or with the tint taken from the toolbar theme.
     */
    private int tintColor;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * -1 means not yet resolved. onCreate resolves it once, and loadTrack uses it to build the
     * analytics category.
     */
    int analyticsCategoryId = -1;
    /**
     * The index of the displayed track in playlist, or -1 when none is loaded. loadTrack changes
     * it only when the playlist returns an item for the new index. It is saved under "Track" so
     * that a recreated activity shows the same track.
     */
    private int currentTrackIndex = -1;
    /**
     * Bind bookkeeping. audioBound becomes true only in onServiceConnected, and audioBindPending
     * is set just before bindService. onStop unbinds when either flag is set and clears both.
     */
    private boolean audioBound;
    private boolean audioBindPending;
    /**
     * cacheBound is set when the cache connection arrives, and cacheStartRequested is set when the
     * start and bind are issued. onStop unbinds if either is true.
     */
    private boolean cacheBound;
    private boolean cacheStartRequested;
    /**
     * Flipped on each run of the blinker runnable to alternate the current-time label between
     * visible and invisible.
     */
    private boolean blinkOn;
    /**
     * Captured in onCreateOptionsMenu. They stay null until the menu exists, so visibility updates
     * made before that are skipped.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean showShareItem = true;
    /**
     * Read from the preferences in every onStart. It is the mode used by the play button and by
     * the DOWNLOAD_PLAY context item.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * check if we have an up navigation target (parent)
     */
    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the shared ParentChecker.
        return helper.isReachable(this, "material");
    }

    /**
     * return the class names for all target activities (parents)
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the specific title used for analytics reporting for this activity
     *
     * @return get the specific analytics title for this activity
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1611070095_5b8deccac2_activity_title);
    }

    public Podcast_1611070095_5b8deccac2_Episode() {
        // Sets the starting tint before any view exists. It is also the fallback that applyTint
        // keeps when the theme defines no toolbar theme.
        tintColor = 0xdfffffff;
    }

    /**
     * Returns the specific type used for analytics reporting for this activity
     *
     * @return get the specific analytics type for this activity
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Called when the activity is starting.  Do all creation here.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same manager instance registers the receivers in onStart and unregisters them in
        // onStop. unregisterReceiver has to be called on the manager that holds the registration.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1611070095_5b8deccac2_activity_title);

        // Replaces the music_controls stub with the episode_controls layout. -1 equals View.NO_ID,
        // so the inflated root keeps whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            // If the inflation failed then hide the view so we don't see a small blank space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up once and wired to its click listener. Registering it for a
        // context menu makes a long press open the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        // The container of the buttons also opens the context menu on a long press.
        // setPlayPauseVisible sets its click listener later, so a tap on the panel plays or
        // pauses.
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolves the category id only while it is still -1, so a recreated instance does not
        // repeat the lookup.
        if (analyticsCategoryId == -1) analyticsCategoryId = AudioLabelFormatter.resolveId(this, ANALYTICS_CATEGORY_ID);

        // Restores the index written by onSaveInstanceState. A track is loaded here only if a
        // playlist is already held; otherwise onStart loads it after fetching the playlist.
        if (savedInstanceState != null) {
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            }
        }
        // use the playlist if was passed in via intent from a list an no track specified
        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // load the playlist
                playlist = Podcast_1611070095_5b8deccac2_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // 0xffffffff is -1 as an int, which tells applyTint to derive the tint from the toolbar
        // theme instead of using a fixed color.
        applyTint(0xffffffff);
    }

    /**
     * Applies the tint to the playback controls. A value of -1 derives the tint from the toolbar theme,
     * if the theme defines one.
     *
     * @param tintColor The tint color to apply.
     */
    private void applyTint(int tintColor) {
        // For -1 the tint comes from the themed context of the toolbar_theme attribute. If that
        // attribute resolves to 0, the previous tintColor is kept, which on the first call is the
        // constructor value. Any other argument becomes the tint directly.
        if (tintColor == 0xffffffff) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.tintColor = tintColor;
        }

        // SRC_IN replaces the icon's colors with the tint and keeps its alpha, so only the shape
        // of play and pause shows the tint. The five text labels then get the same color.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
    }

    /**
     * Applies the toolbar swatch colors to the playback controls and the episode header.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tintColor) {
        // 0xffffffff counts as no swatch color. In that case toolbarColor and both backgrounds
        // stay as they were, and only the tint is reapplied.
        if (color != 0xffffffff) {
            toolbarColor = color;
            // Both music_controls and episode_header are cast to LinearLayout, so each must be a
            // LinearLayout (or null) in the layout, or the cast throws.
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
            musicControlsLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The tint argument follows the same rule as in onCreate: -1 derives it from the toolbar
        // theme, and any other value is used directly.
        applyTint(tintColor);
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            // The playlist comes from the shared manager, and only when none is held yet. A
            // playlist set earlier, for example by onNewIntent, is kept.
            playlist = Podcast_1611070095_5b8deccac2_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A remembered index, from saved state or an earlier load, wins over the intent extra,
            // so returning to the screen keeps the episode last shown.
            if (currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            } else {
                // if we do not have an explicit track to play check if the intent says differently
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }
        // have to keep track of play mode here since the preferences might have changed
        playMode = PodcastPreferences.getPlayMode(Podcast_1611070095_5b8deccac2_Episode.this);

        // bind to the audio service
        if (!audioBound && !audioBindPending) {
            // The pending flag blocks a second bindService while the first is still connecting. It
            // is cleared again only in onStop, after the service is unbound.
            audioBindPending = true;
            // The START action and a PLAYER_TYPE extra of 2 go to AudioService. BIND_AUTO_CREATE
            // creates the service if needed, and the binder arrives asynchronously in
            // audioConnection.onServiceConnected.
            Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        // bind to the cache service
        if (!cacheBound && !cacheStartRequested) {
            // The cache service is both started and bound. A started service keeps running after
            // onStop unbinds it, and BIND_IMPORTANT raises its priority while this screen is
            // bound.
            cacheStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, android.content.Context.BIND_AUTO_CREATE | android.content.Context.BIND_IMPORTANT);
        } else {
            // When the cache service is already bound, the same file selection and merge that
            // cacheConnection performs on connect runs again here.
            if (cacheBound && cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1611070095_5b8deccac2_cache.dat");
            }
        }

        // register receiver for audio service state change broadcasts
        if (audioReceiver == null) {
            // Local broadcasts from the audio service: state, now-playing text, position, track
            // change and error. AudioServiceReceiver handles each of them.
            IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // register receiver for file downloader state change broadcasts
        if (fileDownloaderReceiver == null) {
            // Broadcasts from the file downloader report download progress, completion,
            // cancellation and errors. FileDownloaderReceiver reacts only when the URI matches the
            // displayed track, and it ignores the completion action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        // register receiver for cache state change broadcasts
        if (cacheReceiver == null) {
            // Eight cache actions. AudioCacheServiceReceiver updates the status label and the
            // download menu for the ones that concern the displayed URI.
            IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Refreshes the seek bar reference. The rest of the refresh happens only when an audio
        // service is bound, so right after a fresh bind it waits for onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * Called when the activity is resumed
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * This is the method that gets called on a new intent if the activity is already on the stack.
     *
     * @param intent The new intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, including the one in onStart, see the new extras.
        // The playlist is replaced only when the manager has one, and a track is loaded only for
        // an explicit TRACK_INDEX.
        if (intent != null) {
            setIntent(intent);
            Playlist newList = Podcast_1611070095_5b8deccac2_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                playlist = newList;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

    }

    /**
     * Called when the activity is paused
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called when the activity is stopping.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saves the cache before the unbinding below sets cacheService to null. It is called even
        // when cacheService is already null.
        AudioCacheService.requestSave(this, cacheService);

        // A bind still in progress is a registered connection and must be unbound too. The flags
        // and the reference are cleared here because Android does not call onServiceDisconnected
        // after an explicit unbindService.
        if (audioBound || audioBindPending) {
            // un-bind from the audio service
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }

        // Unregistering and nulling each receiver lets the next onStart register fresh ones. It
        // also stops broadcasts from touching views while the screen is stopped.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The cached views are dropped. progressUpdater and refreshPlaybackUi check seekBar and
        // audioService, so after this the one-second update loop stops rescheduling itself.
        statusTextView = null;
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
        // Repeats the banner load from onCreate once the delayed ad load fires.
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Save the state of the activity variables needed to restore the activity to the state it was in when last executed.
     *
     * @param savedInstanceState The bundle to get the saved data from
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the displayed index. A saved -1 makes onCreate skip loading, and onStart then
        // falls back to the intent extra.
        savedInstanceState.putInt("Track", currentTrackIndex);
    }

    /**
     * This method is called when reloading after having been killed due to low memory
     *
     * @param savedInstanceState The bundle to get the saved data from
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Four items are kept in fields so that onPrepareOptionsMenu, updateGoToTrackItem and
        // updateDownloadMenu can change their visibility later.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // The share item is shown as an action with its icon, or removed entirely when
        // showShareItem is false.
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
        // Go to current track appears only when the service holds this playlist, the playlist has
        // a current index, and that index differs from the one shown. For example, with the
        // service on index 3, viewing index 5 shows the item and viewing index 3 hides it.
        if (goToTrackItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                visible = playing && currentIndex != -1 && currentIndex != currentTrackIndex;
            }
            goToTrackItem.setVisible(visible);
        }
        // A remote track that is not cached shows download when canDownload allows it, and shows
        // cancel while the track is queued or downloading. A cached remote track shows delete.
        // updateDownloadMenu shows cancel only for DOWNLOADING.
        boolean itemVisible = false;
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String currentFile = getCurrentUri();

            AudioItem currentTrack = playlist.getItem(currentTrackIndex);
            boolean streamUrl = currentTrack != null && currentTrack.isRemote() && !cacheService.isCached(currentFile);
            if (downloadItem != null) {
                itemVisible = streamUrl && canDownload(currentFile);
                downloadItem.setVisible(itemVisible);
            }
            if (cancelDownloadItem != null) {
                itemVisible = streamUrl && isQueuedOrDownloading(currentFile);
                cancelDownloadItem.setVisible(itemVisible);
            }
            if (deleteItem != null) {
                itemVisible = currentTrack != null && currentTrack.isRemote() && cacheService.isCached(getCurrentUri());
                deleteItem.setVisible(itemVisible);
            }
        } else {
            // With downloads disabled, no cache service or no playlist, all three download items
            // are hidden.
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
        switch (item.getItemId()) {

            // Jumps the display to the playlist's current index, which is the index the service
            // plays when it shares this playlist. A toast reports a missing index or a missing
            // playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(Podcast_1611070095_5b8deccac2_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast_1611070095_5b8deccac2_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // When bound, the service is called directly. Otherwise a DOWNLOAD intent with the URI
            // and AUTOPLAY false starts the cache service, so the action still works before the
            // bind completes.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancelling works only through the bound service; no intent is sent when it is not
            // bound.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            // Uses the same direct-call or intent pattern as download, with the DELETE action.
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            // Acts only when the service holds this playlist. The service seeks to 0, and the
            // saved progress of the playlist's current item is reset. The seek bar and label reset
            // only when the displayed track is the one in the service.
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getCurrentItem();
                            if (item1 != null) {
                                cacheService.setItemProgress(item1.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Stop is sent as a STOP intent to the service, and only while the service holds this
            // playlist.
            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    final Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.share: {
                // Without a playlist or item, the shared text uses the activity title instead of
                // the episode details.
                String shareString = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null) {
                        String audioTitle = currentItem.title;
                        String albumName = currentItem.album;
                        String artistName = currentItem.artist;
                        String pubDate = currentItem.date;

                        boolean hasAlbum = albumName != null && albumName.length() > 0;
                        boolean hasArtist = artistName != null && artistName.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;

                        String moreInfo = "";
                        // The extras are joined inside parentheses. For example, title "Ep 1",
                        // album "Show" and artist "Host" give "Ep 1 (Show, Host)" followed by a
                        // space and the item's URI. A date joins only if DateParser can parse it,
                        // so an item with only an unparseable date gets " ()".
                        if (hasAlbum || hasArtist || hasDate) {
                            moreInfo += " (";
                            if (hasAlbum) {
                                moreInfo += albumName;
                                if (hasArtist) {
                                    moreInfo += ", " + artistName;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        String friendlyDateTime = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        moreInfo += ", " + friendlyDateTime;
                                    }
                                }
                            } else if (hasArtist) {
                                moreInfo += artistName;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        String friendlyDateTime = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        moreInfo += ", " + friendlyDateTime;
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    String friendlyDateTime = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    moreInfo += friendlyDateTime;
                                }
                            }
                            moreInfo += ")";
                        }
                        shareString = audioTitle + moreInfo + " " + currentItem.uri;
                        title = shareString;
                    }
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The built text becomes the argument of the listening_to format string and is
                // sent as plain text through ACTION_SEND.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(sendIntent);
                return true;
            }

            case R.id.preferences:
                // Changes made on the preferences screen take effect when this screen's onStart
                // reads playMode again.
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Add a menu item to the context menu if it is not already present
     *
     * @param menu    The menu to add items to
     * @param id      The id of the item to add
     * @param titleId The resource id of the string to use for the title.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        // Adds the item only if its id is not already in the menu, so an id already placed there,
        // for example by the superclass, is not duplicated.
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * Creates the context menu for either the play or stop button depending on which one was long pressed.
     *
     * @param menu     The menu to add the items to.
     * @param v        The view to create the context menu for
     * @param menuInfo Details about the generated context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The header is set only when a menu exists. The items further down also need a bound
        // cache service and a playlist; otherwise the menu keeps just the header and anything
        // added by the superclass.
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem currentTrack = playlist.getItem(currentTrackIndex);
            // Stream-only means a remote track that is not in the cache yet. For it the menu
            // offers downloading, cancelling and streaming instead of a plain play.
            boolean isStreamOnlyUrl = currentTrack != null && currentTrack.isRemote() && !cacheService.isCached(getCurrentUri());
            if (isStreamOnlyUrl) {
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Stream play is offered unless the cache status shows the track already
                // streaming, downloading, downloaded, playing or paused. A QUEUED track still
                // offers it.
                boolean startStream = true;
                String thisUri = getCurrentUri();
                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getItemStatus(thisUri);
                    if (status == CacheItem.CacheStatus.STREAMING ||
                            status == CacheItem.CacheStatus.DOWNLOADING ||
                            status == CacheItem.CacheStatus.DOWNLOADED ||
                            status == CacheItem.CacheStatus.PLAYING ||
                            status == CacheItem.CacheStatus.PAUSED) {
                        startStream = false;
                    }
                }
                if (startStream) {
                    addMenuItem(menu, CONTEXT_MENU_STREAM_PLAY, R.string.audio_context_menu_stream);
                }
                // Pause and stop appear only when the service is on the displayed track, with
                // pause needing it playing and stop needing it playing or paused.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService != null) {
                // A cached or local track offers play unless the service is already playing this
                // very track.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // audioService is null in this branch, so isPlayingCurrentTrack() returns false
                // and the condition short-circuits to true without calling audioService; play is
                // added.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_PLAY, R.string.audio_context_menu_play);
                }
            }
            // Rewind is offered whenever the seek bar shows progress. Its handler still acts only
            // when the service holds this playlist.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached URI, whichever branch was taken above.
            if (cacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Called when the user selects an item from the context menu
     *
     * @param item The item selected.
     * @return True if handled here
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every case handled here reports true, even when a null check skips the action. The
        // default case asks the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;

            case CONTEXT_MENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            // A fresh request code from RequestCodeSource goes into the play PendingIntent, which
            // is handed to the download so that playback can start when it finishes. Without a
            // bound service the same PendingIntent travels in the DOWNLOAD intent with AUTOPLAY
            // set to true.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null) {
                        int requestCode = RequestCodeSource.next();
                        PendingIntent pendingIntent = Podcast_1611070095_5b8deccac2.buildPlayPendingIntent(this, playlist, currentTrackIndex, currentItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL);
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_PLAY:
            case CONTEXT_MENU_STREAM_PLAY:
                // Both play items go through startPlayback. DOWNLOAD_PLAY uses the preferred
                // playMode, and STREAM_PLAY forces STREAM.
                startPlayback(item.getItemId() == CONTEXT_MENU_DOWNLOAD_PLAY ? playMode : PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL);
                break;

            case CONTEXT_MENU_DOWNLOAD_PAUSE:
                // pausePlayback repeats this check, so a pause for a track the service is not on
                // does nothing.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;

            case CONTEXT_MENU_REWIND:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getCurrentItem();
                            if (item1 != null) {
                                cacheService.setItemProgress(item1.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_STOP:
                if (isServicePlayingPlaylist()) {
                    final Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Returns the seek bar used for controlling progress
     *
     * @return The seekbar view, may be null
     */
    private SeekBar getSeekBar() {
        // Looks up the seek bar only while the field is null. Callers test getSeekBar() and then
        // use the field directly.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns true if the service is currently playing the current playlist
     */
    private boolean isServicePlayingPlaylist() {
        // Compares playlists only; the service may be playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true if the displayed track is the current track in the playlist.
     */
    private boolean isCurrentTrack() {
        // Uses only the playlist's own current index, so it can be true while no service is bound.
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * Returns true if the displayed track is the current track in the playlist and is playing in the service.
     */
    private boolean isPlayingCurrentTrack() {
        // Adds the service's own track index to the playlist check. It ignores playback state, so
        // a paused or stopped service on this track still counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex;
    }

    /**
     * Checks if a specific track can be downloaded by looking at its cache status.
     * Returns true unless the status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING
     *
     * @param uri
     */
    private boolean canDownload(String uri) {
        // False without a bound service. Otherwise any status other than the four listed allows a
        // download; for example NONE or CANCELLED returns true.
        if (cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getItemStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Checks if a specific URI is downloading by looking at its cache status.
     * Returns true if the status is DOWNLOADING
     *
     * @param uri
     */
    private boolean isDownloading(String uri) {
        // Ignores QUEUED, unlike isQueuedOrDownloading; updateDownloadMenu uses this one for the
        // cancel item.
        if (cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getItemStatus(uri);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Checks if a specific URI is queued or downloading by looking at its cache status.
     * Returns true if the status is DOWNLOADING or QUEUED
     *
     * @param uri
     */
    private boolean isQueuedOrDownloading(String uri) {
        // False without a bound service, since no status can be read.
        if (cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getItemStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Pauses playback
     */
    private void pausePlayback() {
        // Runs only when the service is on the displayed track. PAUSED is written to the cache
        // before the PAUSE intent is sent, so the stored status changes even before the service
        // reacts.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex) {
            if (cacheService != null) {
                cacheService.setItemStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }
            // tell the service to pause playing
            final Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Gets the progress of the seek bar
     */
    private int getSeekProgress() {
        // The value is in milliseconds because loadTrack and refreshPlaybackUi set the seek bar
        // maximum in milliseconds. It is 0 when the layout has no seek bar.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Starts playback at the current progress of the seek bar
     *
     * @param playerType The play mode to use for stream-only tracks.
     */
    private void startPlayback(PlayerType playerType) {
        // Returns at once when there is no playlist or the displayed index is not valid for it.
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) return;

        // When bound, the service gets this playlist, player type 2 and cache use. When not bound,
        // only the PLAY intent below carries the track index and the seek position.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }
        AudioItem audioItem = playlist.getItem(currentTrackIndex);
        if (audioItem != null) {
            // Local and asset tracks always play straight from the current seek position. That
            // position is also stored as saved progress, and PLAYING is shown before the service
            // reports any state.
            if (audioItem.isLocalFile() || audioItem.isAsset()) {
                final Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
                int seekToMs = getSeekProgress();
                intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekToMs);
                if (cacheService != null) {
                    cacheService.setItemProgress(audioItem.uri, seekToMs);
                }
                setStatus(CacheItem.CacheStatus.PLAYING);
                startPlaybackIntent(intent);
                return;
            }
            // Live streams are skipped here, as are items that are neither remote nor local nor
            // assets; for them the method does nothing further.
            if (!audioItem.type.isLiveStream()) {
                if (audioItem.isRemote()) {
                    if (cacheService != null) {
                        // A cached remote track plays from the cache. The label says STREAMING
                        // only if the service is already on this URI and streaming; otherwise it
                        // says PLAYING.
                        if (cacheService.isCached(audioItem.uri)) {
                            final Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", currentTrackIndex);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
                            int seekToMs = getSeekProgress();
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekToMs);
                            cacheService.setItemProgress(audioItem.uri, seekToMs);
                            if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatus(CacheItem.CacheStatus.STREAMING);
                            } else {
                                setStatus(CacheItem.CacheStatus.PLAYING);
                            }
                            startPlaybackIntent(intent);
                            return;
                        }

                        // In STREAM mode an uncached track plays over the network. The label says
                        // PLAYING only if the service is already on this URI and playing from the
                        // cache.
                        if (playerType == PlayerType.STREAM) {
                            final Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", currentTrackIndex);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
                            int seekToMs = getSeekProgress();
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekToMs);
                            cacheService.setItemProgress(audioItem.uri, seekToMs);
                            if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                setStatus(CacheItem.CacheStatus.PLAYING);
                            } else {
                                setStatus(CacheItem.CacheStatus.STREAMING);
                            }
                            startPlaybackIntent(intent);
                            return;
                        }
                        // In other modes the track is downloaded with a play PendingIntent
                        // attached, but only if canDownload allows it; a track already queued,
                        // downloading, downloaded or playing gets no action. The seek position is
                        // stored first, and a refused queue or missing external storage shows a
                        // toast.
                        if (canDownload(audioItem.uri)) {
                            String uri = audioItem.uri;
                            if (uri != null && uri.length() > 0) {
                                boolean canDownload = ConnectivityHelper.isExternalStorageAvailable();
                                if (canDownload) {
                                    cacheService.setItemProgress(audioItem.uri, getSeekProgress());
                                    boolean queued = cacheService.startDownload(uri, false, true,
                                            Podcast_1611070095_5b8deccac2.buildPlayPendingIntent(this, playlist, currentTrackIndex, audioItem.title, RequestCodeSource.next()));
                                    if (!queued) {
                                        Toast.makeText(Podcast_1611070095_5b8deccac2_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(Podcast_1611070095_5b8deccac2_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Without a bound cache service, a remote non-live track cannot be checked
                        // or downloaded, so only an error toast is shown.
                        Toast.makeText(Podcast_1611070095_5b8deccac2_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns the URI of the current track selected by the user
     */
    private String getCurrentUri() {
        // Returns "" when there is no playlist or no item at the index. isCurrentUri rejects empty
        // strings, so no broadcast URI can match that case.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Returns true if the passed in URI matches the URI of the current track the user selected
     *
     * @param uri The uri to check.
     * @return True if the track is current
     */
    private boolean isCurrentUri(String uri) {
        // Null or empty URIs never match. Broadcast handlers use this, or the same inline test, to
        // act only on the displayed track.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Shows the text of the cache status in the status label; STOPPED and READY clear it.
     *
     * @param status The status to show
     */
    private void setStatus(CacheItem.CacheStatus status) {
        // STOPPED and READY clear the label. Every other status shows the label that
        // CacheItem.CacheStatus.getLabel gives for it.
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(Podcast_1611070095_5b8deccac2_Episode.this));
            }
        }
    }

    /**
     * Returns the cache status of the track specified
     */
    private CacheItem.CacheStatus getCacheStatus(String uri) {
        // NONE when the cache service is not bound, the same default that resolveStatus treats as
        // no status.
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getItemStatus(uri);
        }
        return status;
    }

    /**
     * Sets the status label to the specified text
     *
     * @param text
     */
    private void setStatusText(String text) {
        // Shows free text, such as buffering, a download byte count or an error message, in the
        // same label that setStatus uses.
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * Hides the download progress display
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the view status to the status of the currently loaded track
     * Updates UI status display, downloaded status, progress indicator and button states and menu items.
     *
     * @param trackIndex The index of the track to load
     */
    private void loadTrack(int trackIndex) {
        // Nothing changes unless the playlist returns an item for the index, so an index of -1 or
        // one out of range leaves the screen and currentTrackIndex as they were.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                currentTrackIndex = trackIndex;

                String name = audioItem.title;
                String description = audioItem.description;
                String displayDate = "";

                // A parsable date becomes a relative span with one-minute resolution, such as the
                // hours or days since publication. A date DateParser cannot parse is shown as its
                // raw text.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (date != null) {
                        displayDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60 * 1000,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        displayDate = audioItem.date;
                    }
                }

                // update the title
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(name);
                }

                // update track text
                boolean showTrack = false;
                textView = (TextView) findViewById(R.id.track_text);
                if (currentTrackIndex != -1 && playlist != null) {
                    // The position is shown 1-based: index 0 in a playlist of 12 passes 1 and 12
                    // to the x_of_y string.
                    String trackString = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackString);
                        textView.setVisibility(View.VISIBLE);
                        showTrack = true;
                    }
                }
                if (textView != null && !showTrack) {
                    textView.setVisibility(View.GONE);
                }
                // update date published
                textView = (TextView) findViewById(R.id.date_text);
                if (displayDate != null && displayDate.length() > 0) {
                    if (textView != null) {
                        textView.setText(displayDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // update the description
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // Only a null description falls back to no_description; an empty string is
                    // shown as empty.
                    if (description != null) {
                        textView.setText(description);
                    } else {
                        textView.setText(getString(R.string.no_description));
                    }
                }
                // update the artist (if present)
                TextView heading = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                textView = (TextView) findViewById(R.id.artist_text);
                // The artist heading, the divider line and the artist text are shown or hidden
                // together, depending on whether the artist is non-empty.
                String artistText = audioItem.artist != null ? audioItem.artist : "";
                if (artistText.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);

                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);

                    }
                    if (textView != null) {
                        textView.setText(artistText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);

                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);

                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // The status comes from the cache. The download progress bar stays visible only
                // while the track is DOWNLOADING, because only downloader broadcasts show it.
                updateCacheStatus(audioItem.uri);

                if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Only a positive saved position moves the seek bar and the current-time label.
                restoreSeekProgress(audioItem.uri);

                // The item's duration is in seconds, so the seek bar maximum becomes milliseconds:
                // a duration of 90 sets the maximum to 90000 and shows the total time from those
                // 90 seconds.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000); // seek to milliseconds
                    }
                }

                // update the go to current track item if it is displayed
                updateGoToTrackItem();

                // Download menu visibility is recomputed for the new URI, and then the play and
                // pause buttons and the status are matched to the service.
                updateDownloadMenu();

                syncWithService();

                getActivityTitleForAnalytics();
                String analyticsTrackName = audioItem.title;
                // The show-track event uses the resolved category label and the episode title as
                // its label.
                String category = ANALYTICS_CATEGORY_TYPE + AudioLabelFormatter.getLabel(this, analyticsCategoryId) + ")";
                Analytics.trackEvent(category, ANALYTICS_ACTION_SHOW_TRACK, analyticsTrackName);
            }
        }

    }

    /**
     * Shows the 'go to current track' menu item if the user has selected a different track to play than the one currently
     * playing in the service.
     */
    private void updateGoToTrackItem() {
        // Recomputes visibility and invalidates the options menu only when it changes.
        // onPrepareOptionsMenu then sets the same item again by its own rule.
        if (goToTrackItem != null) {
            boolean visible = goToTrackItem.isVisible();
            boolean newVisible = audioService != null && currentTrackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack();
            if (visible != newVisible) {
                goToTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows the download, cancel download and delete menu items depending on if
     * this is a stream-only file and if it is downloaded or downloading.
     */
    private void updateDownloadMenu() {
        // Uses the same visibility rules as onPrepareOptionsMenu but does not check
        // downloadsEnabled, and shows cancel only while DOWNLOADING. The menu is invalidated only
        // if some item actually changed.
        boolean invalidate = false;
        if (cacheService != null && playlist != null) {

            String currentFile = getCurrentUri();
            AudioItem currentTrack = playlist.getItem(currentTrackIndex);
            boolean streamUrl = currentTrack != null && currentTrack.isRemote() && !cacheService.isCached(currentFile);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = streamUrl && canDownload(currentFile);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = streamUrl && isDownloading(currentFile);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = currentTrack != null && currentTrack.isRemote() && cacheService.isCached(getCurrentUri());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        } else {
            // Without a cache service or playlist, each download item is hidden, and an invalidate
            // is requested only for items that were visible.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns the cache status of the item, or the given default if the cache has no status (NONE) for it.
     *
     * @param fileName
     * @param defaultStatus
     */
    private CacheItem.CacheStatus resolveStatus(String fileName, CacheItem.CacheStatus defaultStatus) {
        // Lets the cache's more specific status win over the playback state. For example, a
        // DOWNLOADED track that is playing shows DOWNLOADED, while a track the cache reports as
        // NONE shows the default, PLAYING.
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getItemStatus(fileName);
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return defaultStatus;
    }

    /**
     * Syncs the playback UI of this player with the audio service
     */
    private void syncWithService() {
        // Matches the receiver's STATE_CHANGED handling, but reads the service state directly and
        // does not check whether the service is on the displayed track. The pause button shows
        // whenever the service is playing anything.
        if (audioService != null) {

            setPlayPauseVisible(audioService.isPlaying());

            AudioService.PlaybackState audioPlaybackState = audioService.getState();
            if (audioPlaybackState == AudioService.PlaybackState.Playing) {
                refreshPlaybackUi();
                startBlink();
                setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
            } else if (audioPlaybackState == AudioService.PlaybackState.Paused) {
                stopBlink();
                setStatus(CacheItem.CacheStatus.PAUSED);
            } else if (audioPlaybackState == AudioService.PlaybackState.Stopped) {
                // Stopped resets the seek bar and time to zero, and the current-time label blinks.
                resetSeekBar();
                startBlink();
                setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
            } else if (audioPlaybackState == AudioService.PlaybackState.Preparing) {
                // Preparing shows buffering only for a remote track that is not cached; other
                // tracks keep their current status text.
                startBlink();
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(currentTrackIndex);
                    if (currentTrack != null && currentTrack.isRemote() && (cacheService == null || !cacheService.isCached(currentTrack.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Updates the status display based on the currently loaded track
     *
     * @param fileName The uri of the track
     */
    private void updateCacheStatus(String fileName) {
        // Does nothing while the cache service is unbound, so the label keeps its previous text.
        if (cacheService != null) {
            setStatus(cacheService.getItemStatus(fileName));
        }
    }

    /**
     * Moves the seek bar to the position in the specified track.
     *
     * @param fileName The uri of the file to seek to.
     */
    private void restoreSeekProgress(String fileName) {
        // Saved positions are milliseconds, the same unit as the seek bar maximum, so they can be
        // applied to the bar directly.
        if (cacheService != null) {
            int milliseconds = cacheService.getItemProgress(fileName);
            if (milliseconds > 0 && getSeekBar() != null) {
                seekBar.setProgress(milliseconds);
                setCurrentTime(TimeFormatter.formatMillis(milliseconds));
            }
        }
    }

    /**
     * Resets the playback progress to no progress (0) and the time displays.
     */
    private void resetSeekBar() {
        // Unlike refreshPlaybackUi, this resets the current-time label even when the layout has no
        // seek bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Refreshes the display of current status of the player.
     */
    private void refreshPlaybackUi() {
        // Always looks the seek bar up again, unlike getSeekBar. Everything below runs only while
        // an audio service is bound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isDisplayCurrentTrack = isSamePlaylist && audioService.currentTrackIndex == currentTrackIndex;

            // When the service is prepared on the displayed track, its duration and position, both
            // in milliseconds, drive the seek bar and both time labels. Non-positive values show
            // zero.
            if (audioService.isPrepared() && isDisplayCurrentTrack) {
                seekBar.setMax(audioService.getDuration());

                int currentTimeMs = audioService.getPosition();

                if (currentTimeMs > 0) {
                    seekBar.setProgress(currentTimeMs);
                    setCurrentTime(TimeFormatter.formatMillis(currentTimeMs));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTimeMs = audioService.getDuration();

                if (totalTimeMs > 0) {
                    setTotalTime(TimeFormatter.formatMillis(totalTimeMs));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the one-second update loop. progressUpdater posts itself again only while
                // the service keeps playing.
                if (audioService.isPlaying()) {
                    // Start the seek bar refresh delayed update
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // show the saved progress of the current track, if any
                AudioItem track = playlist != null ? playlist.getItem(currentTrackIndex) : null;
                if (cacheService != null && track != null) {
                    int progressMs = cacheService.getItemProgress(track.uri);
                    if (progressMs > 0) {
                        seekBar.setProgress(progressMs);
                        setCurrentTime(TimeFormatter.formatMillis(progressMs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // hook up seeking to the seek bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isDisplayCurrentTrack = isSamePlaylist && audioService.currentTrackIndex == currentTrackIndex;
                        if (isDisplayCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        // set the cache progress too so that it starts from this point next time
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

            // Pause shows only when the service is playing the displayed track; in every other
            // case the play button shows.
            setPlayPauseVisible(audioService.isPlaying() && isDisplayCurrentTrack);
        }
    }

    /**
     * Sets visibility of the play and pause buttons and the type of clicks captured by the media player control.
     *
     * @param visible True to show pause, false to show play
     */
    private void setPlayPauseVisible(boolean visible) {
        // Use button click handlers for each button.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        // use control panel click handler to resume or pause the playback depending on the visible item.
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        // The control panel takes the listener of the visible button, so tapping anywhere on it
        // pauses while playing and plays otherwise.
        if (buttonsView != null) {
            buttonsView.setOnClickListener(visible ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the duration label to the value
     *
     * @param duration String containing the duration of the track in (mm:ss)
     */
    private void setTotalTime(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /**
     * Sets the current position label to the value
     *
     * @param currentTime String containing the current position of the track in (mm:ss)
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Sends the play intent to the audio service and binds to the service if not yet bound.
     *
     * @param intent
     */
    private void startPlaybackIntent(Intent intent) {

        // startService delivers the PLAY command. If not yet bound, the same intent is also bound
        // so that audioConnection refreshes the UI once connected; otherwise the UI refreshes now.
        startService(intent);
        if (!audioBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Stops the blinking of the current time label
     */
    private void stopBlink() {
        // Stops the blinker, if one exists, from toggling the current-time label.
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Starts the blinking of the current time label
     */
    private void startBlink() {
        // The blinker starts only once currentTimeView has been looked up, and the label is made
        // visible as blinking starts.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles single click - play
     */
    final private class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Uses the preferred play mode and reports the same play analytics event as the
            // context menu items.
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL);
        }
    }

    /**
     * Handles single click - pause
     */
    final private class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // pausePlayback does nothing unless the service is on the displayed track.
            pausePlayback();
        }
    }

    /**
     * Utility class to receive broadcasts and update the UI if required
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev847738.app989449.extra.CURRENT_ITEM");
                // The state applies to this screen only for player type 2, a current item that
                // matches the playlist's current item, and a playlist whose current index equals
                // the displayed one. Any other state broadcast falls to the reset branch below.
                if (playerType == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == currentTrackIndex && item.matches(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                    // throws for any other string, including null.
                    AudioService.PlaybackState audioPlaybackState = AudioService.PlaybackState.valueOf(state);
                    setPlayPauseVisible(audioPlaybackState == AudioService.PlaybackState.Playing);

                    if (audioPlaybackState == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startBlink();
                        setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (audioPlaybackState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (audioPlaybackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (audioPlaybackState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(currentTrackIndex);
                            if (currentTrack != null && currentTrack.isRemote() && (cacheService == null || !cacheService.isCached(currentTrack.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // Only a Playing state re-checks the go to current track item.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // update the go to current track item if it is displayed
                        updateGoToTrackItem();

                    }
                } else {
                    // A state for another track or player shows the play button, resets the seek
                    // bar to zero and starts the blinking label.
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are in milliseconds and apply only to the displayed URI.
                // Each one is also stored as the saved position, so a later visit or play resumes
                // there.
                String fileName = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if (isCurrentUri(fileName)) {
                    int pos = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    // Store the cache progress so that it starts from this point next time
                    if (cacheService != null) {
                        cacheService.setItemProgress(fileName, pos);
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update on this screen
            } else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_INDEX defaults to -1, and loadTrack ignores an index that has no item.
                int trackIndex = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", -1);
                // This follows the service when it moves to another track of this playlist. An
                // index equal to the displayed one causes no reload.
                if (trackIndex != currentTrackIndex && isServicePlayingPlaylist()) {
                    loadTrack(trackIndex);
                }
            } else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
                // An error broadcast changes the label only while the audio service is bound.
                if (audioService != null) {
                    setStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Utility class to receive broadcasts about the audio cache and update the UI if required
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Either cache file that this screen selects or merges can report LOADED, and both
            // refresh the download menu.
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1611070095_5b8deccac2_cache.dat"))) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download starting for the displayed URI only changes which download items are
                // visible.
                String fileName = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // Finished and already-cached downloads both hide the progress bar and switch
                    // the menu to offer delete.
                    hideDownloadProgress();
                    updateDownloadMenu();
                    // The DOWNLOADED label is set before the state is stored. The saved state
                    // keeps the service's current position when the service plays this track.
                    setStatus(CacheItem.CacheStatus.DOWNLOADED);
                    // store the playback position along with the downloaded status
                    if (cacheService != null && playlist != null) {
                        int position = -1;
                        if (isPlayingCurrentTrack()) {
                            position = audioService.getPosition();
                        }
                        // When the service is not on this track the position stays -1 and only the
                        // status is stored, leaving the saved progress as it was.
                        if (position != -1) {
                            cacheService.setItemState(uri, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted text stays for 4500 ms. After that the label shows PLAYING or PAUSED
                // from the service, or the cache's status, and the menu is refreshed. The delayed
                // runnable rechecks the services, which may be unbound by then.
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheItem.CacheStatus.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            setStatus(cacheService.getItemStatus(getCurrentUri()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        setStatus(cacheService.getItemStatus(getCurrentUri()));
                                    }
                                }
                                updateDownloadMenu();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1611070095_5b8deccac2_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatus(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors name the track in the FILE extra, not FROM_URI. A non-empty message
                // is shown through error_message; otherwise the ERROR status label is shown.
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    // The STATUS extra must be the exact name of a CacheStatus constant; valueOf
                    // throws for any other non-null string.
                    String statusName = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(statusName);
                        setStatus(newStatus);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Utility class to receive broadcasts about downloading and update the UI if required
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // With a known total, the text shows received and total bytes. The progress bar uses
            // TimeFormatter's progress units and hides once progress reaches the maximum. With an
            // unknown total, only the received byte count is shown.
            if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long bytesReceived = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.TOTAL_BYTES", 0);
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, bytesReceived, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int downloadValue = TimeFormatter.toProgressUnits(bytesReceived);
                        int maxValue = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(maxValue);
                            downloadProgressBar.setProgress(downloadValue);
                            downloadProgressBar.setVisibility(downloadValue < maxValue ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context, bytesReceived, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed download for the displayed URI clears the progress bar and
                // refreshes the menu. Unlike the cache's ERROR action, this one reads the URI from
                // FROM_URI.
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Created with the activity, so it posts to the thread that built the activity; it runs the
     * delayed status restore after a delete.
     */
    private Handler handler = new Handler();
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If the binder's reference gives no service, the method returns without marking the
            // connection bound. audioBindPending stays set, so onStop still unbinds.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;
            // update the UI since we now are bound to a service
            audioBound = true;
            refreshPlaybackUi();
            if (playlist != null) {
                // this is the current playlist in this screen - check the service to see if it already has the same one
                Playlist newPlaylist = audioService.getPlaylist();
                // Reconciles playlists. An empty service gets this playlist. A service holding the
                // same playlist has its instance adopted, so current indexes match. A different
                // playlist is replaced only when it is not preparing, playing or paused.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // the service has no playlist so give it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    // we have the service's playlist - use it as the current one instead
                    playlist = newPlaylist;
                } else {
                    AudioService.PlaybackState playbackState = newPlaylist.state;
                    if (playbackState != AudioService.PlaybackState.Preparing && playbackState != AudioService.PlaybackState.Playing && playbackState != AudioService.PlaybackState.Paused) {
                        // the service's playlist is idle so replace it with this one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The go to current track item depends on the service, so the menu is rebuilt now
                // that a service is known.
                supportInvalidateOptionsMenu();

                // if the service is paused on the displayed track, reflect that in the time display
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.matches(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            } else {
                // we don't have a playlist - pick up the service's one if it belongs to this screen
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the screen adopts the service's playlist only for
                // player type 2, and only when the playlist names this class or a fragment of its
                // name. It then shows that playlist's current index.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // check if it is us that is active
                    String contextName = Podcast_1611070095_5b8deccac2_Episode.this.getClass().getName();
                    if (contextName.equals(servicePlaylist.className) || contextName.contains(servicePlaylist.classNameFragment)) {
                        // pick up the playlist from the audio service that is playing currently
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound state when the service connection drops unexpectedly.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheBound is set even if the reference gives no service, so onStop still unbinds.
            // After selecting the shared cache file and merging this screen's file, the status and
            // menu are refreshed.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1611070095_5b8deccac2_cache.dat");
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(currentTrackIndex);
                    if (currentTrack != null) {
                        updateCacheStatus(currentTrack.uri);
                        // Restores the saved position only when the service is not on the
                        // displayed track, so the service's live position is not overwritten.
                        boolean sameFile = false;
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex) {
                                sameFile = true;
                            }
                        }
                        if (!sameFile) {
                            restoreSeekProgress(currentTrack.uri);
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
     * Each run flips the current-time label between visible and invisible. Starting with blinkOn
     * false, the first run hides the label and the next one shows it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * One instance of each listener is shared by its button and by the control panel.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Updates the seek bar once a second for the displayed track while the service plays it. A
     * paused service gets one last update without a repost, and the loop ends when the seek bar or
     * the service becomes null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {

                    boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isDisplayCurrentTrack = isSamePlaylist && audioService.currentTrackIndex == currentTrackIndex;
                    if (isDisplayCurrentTrack) {
                        final int currentPosition = audioService.getPosition();
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    // Schedule to run again while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
