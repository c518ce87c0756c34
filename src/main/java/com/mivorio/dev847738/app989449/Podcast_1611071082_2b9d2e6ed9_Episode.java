/*
 * Shows one episode of a shared podcast playlist and lets the user play, pause, rewind, stream,
 * download, cancel a download or delete the downloaded copy. onStart picks the playlist and the
 * track to show, binds to AudioService and AudioCacheService, and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them, so the two must stay paired.
 * Once bound, the service connections reconcile this screen's playlist with the one the audio
 * service holds. The receivers then feed playback state, position, download progress and cache
 * events into the status text, seek bar, play/pause buttons and menu visibility, all keyed by the
 * shown trackIndex.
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

import java.util.Date;

public class Podcast_1611071082_2b9d2e6ed9_Episode extends MivorioActivity {
    /**
     * Static, so it is shared by every instance. It gates the download items in
     * onPrepareOptionsMenu and in the context menu; updateDownloadMenuItems does not read it.
     */
    private static boolean downloadEnabled = true;

    /**
     * Stays -1 until onCreate resolves it. showTrack passes it to AudioLabelFormatter.getLabel to
     * build the analytics category.
     */
    int analyticsId = -1;

    /**
     * One checker is shared by all instances. isParentReachable asks it about this activity under
     * the key "material".
     */
    private static MivorioActivity.ParentChecker ParentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return ParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1611071082_2b9d2e6ed9_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Set by audioServiceConnection and cleared in onStop or on disconnect. Every use is
     * null-checked because broadcasts and clicks can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * True only after onServiceConnected got a live service from the binder's weak reference.
     * audioBindRequested is set as soon as bindService is called. onStart checks both flags so it
     * never binds twice, and onStop unbinds when either is set, even if the connection never
     * arrived.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;

    /**
     * Index of the episode shown, within playlist. It is -1 until showTrack finds an item at a
     * requested index. It is saved under "Track" and compared everywhere against the service's
     * currentTrackIndex and the playlist's current index.
     */
    private int trackIndex = -1;

    /**
     * Filled from Podcast_1611071082_2b9d2e6ed9_PlaylistManager in onStart or onNewIntent, or
     * replaced by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;        // Playlist that this podcast episode belongs to or should belong to
    /**
     * Reloaded from PodcastPreferences on each onStart. The play button and MENU_PLAY pass it to
     * startPlayback, while MENU_STREAM forces STREAM regardless of it.
     */
    private PlayerType playMode = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Same binding pattern as the audio service: cacheBound marks a finished connection and
     * cacheBindRequested a pending one. Both are reset in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Bound to the main thread's looper. It only runs the delayed status restore posted after a
     * cached file is deleted.
     */
    private final Handler handler = new Handler();

    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Item ids for the context menu built in onCreateContextMenu and handled in
     * onContextItemSelected. They are separate from the R.id values used by the options menu.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD          = 12;
    private static final int MENU_CANCEL_DOWNLOAD   = 13;
    private static final int MENU_STREAM            = 14;
    private static final int MENU_PLAY              = 15;
    private static final int MENU_PAUSE             = 16;
    private static final int MENU_STOP              = 17;
    private static final int MENU_REWIND            = 18;
    private static final int MENU_DELETE            = 19;

    /**
     * Flipped on every blinker tick, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;

    /**
     * Applied to the control icons and texts by applyTintColor. It is replaced by the toolbar
     * theme's tint or by the colour passed to onToolbarSwatchReady.
     */
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false,
     * it removes the item from the menu.
     */
    private boolean showShareOption = true;

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first, so the layout set by setContentView() exists before the
        // lookups below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1611071082_2b9d2e6ed9_activity_title);

        // Swaps the controls stub for episode_controls. An inflated id of -1 leaves the inflated
        // view with the id from its own layout instead of overriding it.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields so that updatePlayButtons can later swap their
        // visibility and listeners. Registering them, and the container, for a context menu makes
        // a long press open the menu built by onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        if (analyticsId == -1) {
            // Resolved once per instance; the -1 check stops it being recomputed if onCreate runs
            // again on the same object.
            analyticsId = AudioLabelFormatter.resolveId(this, "com.mivorio.dev847738.app989449.Podcast_1611071082_2b9d2e6ed9");
        }

        // Restores the index written by onSaveInstanceState. On a new instance playlist is still
        // null here, because it is only assigned in onStart, onNewIntent and the service
        // callbacks, so the restored index is shown by onStart instead.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Covers a playlist that is present with no track chosen yet: the TRACK_INDEX extra is
        // read and the playlist is refreshed from the manager. If the extra is absent, showTrack
        // receives -1.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getCurrentPlaylist();
                showTrack(newIndex);
            }
        }

        // Setup in-content banner ad load
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 asks applyTintColor to take the tint from the toolbar theme instead of from a
        // palette swatch.
        applyTintColor(-1);
    }

    /**
     * A tint of -1 means "derive from the theme": the toolbar_theme attribute is resolved, and
     * only a non-zero resource id replaces tintColor, otherwise the previous value stays. Any
     * other value is used as given. The colour is then applied as an SRC_IN filter to the play and
     * pause icons and as text colour to the five labels. Views missing from the layout are
     * skipped.
     */
    private void applyTintColor(int tint) {
        if (tint == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            tintColor = tint;
        }

        // These locals shadow the fields of the same name, so the cached field views are not
        // reassigned here.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(tintColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(tintColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Called by the base class once toolbar colours are known. A toolbarColor of -1 leaves both
     * backgrounds unchanged. The tint is applied in every case, and a tintColor of -1 falls back
     * to the theme tint through applyTintColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTintColor(tintColor);
    }

    /**
     * Reconciles this screen with whatever the audio service is already doing. The binder only
     * holds a weak reference; if it has been cleared, the callback returns without marking the
     * service bound. audioBindRequested stays set in that case, so onStop still unbinds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null)   // Weak reference cleared
                return;
            audioServiceBound = true;
            // Runs before the playlist checks, so the seek bar reflects the service's current
            // track as soon as the connection exists.
            setupSeekBar();
            // With a playlist of our own there are three outcomes. If the service has an empty
            // playlist, ours is handed over with player type 2. If it is the same playlist, the
            // service's instance is adopted, so its current index and state become ours. If it is
            // a different playlist, ours replaces it only when the service is not Preparing,
            // Playing or Paused, so audio from another source keeps running.
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                    }
                    else {
                        if (serviceList.state != AudioService.PlaybackState.Preparing &&
                                serviceList.state != AudioService.PlaybackState.Playing &&
                                serviceList.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Refreshes the menu because the visibility of the go-to-current-track item
                // depends on audioService, which has only just been set.
                supportInvalidateOptionsMenu();

                // If the service is paused on the shown track, the blinker is started so the
                // paused time flashes. pauseBlinkTimer starts the Blinker, despite its name.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentFile = playlist.getCurrentItem();
                        if (currentFile != null) {
                            if (currentFile.matches(audioService.getCurrentItem())) {
                                pauseBlinkTimer();
                            }
                        }
                    }
                }
            }
            else {
                // Without a playlist of our own, the service's playlist is adopted only when it
                // was started with player type 2 and its className equals this class's name or
                // contains its classNameFragment; its current index is then shown.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String activityName = getClass().getName();
                        if (activityName.equals(serviceList.className) ||
                                activityName.contains(serviceList.classNameFragment))
                        {
                            playlist = serviceList;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears only the live reference. audioBindRequested stays true, so onStart will not
            // bind again until onStop has reset the flags.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // Selects the shared cache file and then merges this podcast's own file into it.
                // The LOADED broadcast for either file later refreshes the download items.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1611071082_2b9d2e6ed9_cache.dat");
                if (playlist != null) {
                    AudioItem currentFile = playlist.getItem(trackIndex);
                    if (currentFile != null) {
                        updateCacheStatus(currentFile.uri);
                        if (audioService != null) {
                            // Stored progress is not restored when the audio service is already on
                            // the shown track of the same playlist. setupSeekBar has taken the
                            // live position from the service in that case, and a stored value
                            // would overwrite it. When the audio service is not bound yet, the
                            // stored value is restored.
                            boolean restoreProgressCallNotRequired =
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex;
                            if (!restoreProgressCallNotRequired) {
                                restoreProgress(currentFile.uri);
                            }
                        }
                        else {
                            restoreProgress(currentFile.uri);
                        }
                    }
                    // Menu visibility depends on cache contents, which were unknown until this
                    // connection existed.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };


    @Override
    public void onStart() {
        // Order matters here: the track is shown before binding, while both services are still
        // null. The connection callbacks and broadcasts then refresh the status, progress and
        // menus once the services arrive.
        super.onStart();

        if (playlist == null) {
            // An existing playlist is kept, for instance one adopted from the service or set by
            // onNewIntent. Only a missing one is fetched from the manager.
            playlist = Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // Did we create a new instance of this activity?
            if (trackIndex != -1) {
                // No, so display the current track
                showTrack(trackIndex);
            }
            else {
                // Yes, so display the track from the intent
                Intent intent = getIntent();
                if (intent != null) {
                    int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1) {
                        showTrack(newIndex);
                    }
                }
            }
        }

        // Read on every start so that a change made in the preferences screen applies when
        // returning here.
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to Audio Service
        if (!audioServiceBound && !audioBindRequested) {
            // The START action and the player type 2 extra go to AudioService. BIND_AUTO_CREATE
            // creates the service for this binding if it is not already running.
            audioBindRequested = true;
            Intent audioServiceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.START",
                    null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            // startService comes before bindService so the cache service stays started after
            // onStop unbinds, and downloads it runs can outlive this screen. BIND_IMPORTANT raises
            // the service's priority while it is bound.
            cacheBindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev847738.app989449.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            // The flags are still set only when onStart runs again without an onStop in between.
            // The already-bound service then just has its cache files reselected and merged.
            if (cacheBound && cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1611071082_2b9d2e6ed9_cache.dat");
            }
        }

        // Register receiver for broadcasts from audio services
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is created and registered only when its field is null; onStop
            // unregisters it and clears the field, so registration stays one-to-one with starts.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register receiver for broadcasts from audio download service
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

        // Register receiver for broadcasts from audio cache services
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING");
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

        // At this point it mainly reacquires the seek bar that onStop cleared. The real position
        // is filled in when the audio service connects and calls setupSeekBar again.
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Stored so that later getIntent calls, such as the one in onCreate, see the newest
            // extras.
            setIntent(intent);

            // The manager's playlist replaces ours only when it exists; a null result keeps the
            // playlist currently shown.
            Playlist newPlaylist = Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // With no TRACK_INDEX extra, the episode already shown stays on screen.
            if (newIndex != -1) {
                showTrack(newIndex);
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

        // Runs first, while cacheService still refers to the bound instance; the static call
        // receives null if the binding never completed.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinds when a bind was only requested, too, so a connection still pending is released.
        // All flags are reset, which lets the next onStart bind again.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Clearing each receiver field lets onStart register a fresh receiver on the next start.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Both cached views are dropped so the next lookup finds them again. progressUpdater
        // checks seekBar for null, so it stops rescheduling itself once the screen is stopped.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Finishes this activity explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content banner once the base class signals that delayed ad loading can
        // start.
        super.onDelayedAdLoad();

        // Setup in-content banner ad load
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same "Track" key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The four items are kept in fields so updateGotoTrackItem and updateDownloadMenuItems can
        // toggle them later without waiting for the menu to be rebuilt.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled, the share item is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu entirely.
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track shows only when the service holds this same playlist and the
        // playlist's current index is set and differs from the shown one. Example: the playlist is
        // on index 4 while index 2 is shown, so the item is visible; with both at 2 it is hidden.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistCurrentTrack = playlist.getCurrentIndex();
                boolean currentTrackDiffers = (playlistCurrentTrack != -1) && (playlistCurrentTrack != trackIndex);
                gotoCurrentTrackItem.setVisible(isPlaylist && currentTrackDiffers);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download shows for a remote item that is not cached and whose status allows a download.
        // Cancel shows for a remote, uncached item that is QUEUED or DOWNLOADING. Delete shows for
        // a remote item that is cached. Example: a remote episode in QUEUED shows only Cancel,
        // because canDownload rejects QUEUED.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isDownloadable = (currentItem != null && currentItem.isRemote()) && !cacheService.isCached(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((currentItem != null && currentItem.isRemote()) && cacheService.isCached(getCurrentUri()));
            }
        }
        else {
            // Without the cache service, a playlist or the static switch, nothing about the file
            // can be checked, so all three items are hidden.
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
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share: {
                // The text falls back to the activity title only when there is no playlist. With a
                // playlist but no item at trackIndex, heading becomes the empty currentTitle.
                String currentTitle = "";
                String heading = getTitle().toString();

                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        String title = item1.title;
                        String artist = item1.artist;
                        String album = item1.album;
                        String releaseData = item1.date;

                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasReleaseDate = (releaseData != null) && (releaseData.length() > 0);

                        // Builds "title (artist, album, date) uri" from whichever parts exist.
                        // Example: artist "A", no album and a parseable date give "Ep (A, <short
                        // date>) <uri>". A date DateParser cannot parse is dropped, so an item
                        // whose only extra is such a date ends up as "Ep () <uri>".
                        if (hasArtist || hasAlbum || hasReleaseDate) {
                            title += " (";

                            if (hasArtist) {
                                title += artist;

                                if (hasAlbum) {
                                    title += ", " + album;
                                }

                                if (hasReleaseDate) {
                                    Date releaseDate = DateParser.parse(releaseData);
                                    if (releaseDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this,
                                                releaseDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                title += album;

                                if (hasReleaseDate) {
                                    Date releaseDate = DateParser.parse(releaseData);
                                    if (releaseDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this,
                                                releaseDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasReleaseDate) {
                                Date releaseDate = DateParser.parse(releaseData);
                                if (releaseDate != null) {
                                    title += DateUtils.formatDateTime(this,
                                            releaseDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        currentTitle = title + " " + item1.uri;
                    }
                    heading = currentTitle;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The heading is wrapped in the listening_to string and sent as plain text to
                // whichever app the user picks.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, heading));
                startActivity(intent);
                return true;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's current index. -1 means no track is current, which
                    // is reported with a toast instead.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // When bound, the cache service is called directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY false starts the service, which works before the binding
                // completes.
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling needs the bound service; the click is ignored without it.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                // Same pattern as download: a direct call when bound, otherwise a DELETE intent
                // that starts the service.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.stop:
                // STOP is sent only when the service holds this playlist, so playback from another
                // source is left alone.
                if (isServiceOnPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP",
                            null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Seeks the service to 0 and stores 0 as progress for the playlist's current item,
                // which may differ from the shown one. The seek bar and time are reset only when
                // the shown track is the one playing.
                if (isServiceOnPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setItemProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Adds the item only when its id is not in the menu yet, so several conditions asking for the
     * same id produce a single entry. Group and order are both 0, so items appear in the order
     * they are added.
     */
    private static void addContextMenuItem(ContextMenu menu, int menuId, int titleResourceId) {
        MenuItem item = menu.findItem(menuId);
        if (item == null) {
            menu.add(0, menuId, 0, titleResourceId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        // The header is set before the checks below, so without a bound cache service or a
        // playlist the menu has a header and no items.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) {
            return;
        }

        AudioItem currentItem = playlist.getItem(trackIndex);

        // Downloadable means remote and not yet cached. That branch offers download, cancel and
        // stream actions; the other branch covers local, asset and cached items, which can only be
        // played.
        boolean downloadable = currentItem != null && currentItem.isRemote() && !cacheService.isCached(getCurrentUri());

        if (downloadable) {
            // Download and Download-and-play need the static switch and a status canDownload
            // accepts. Cancel needs QUEUED or DOWNLOADING; both can appear together only if
            // canDownload and that test agree, which they do not.
            if (downloadEnabled && canDownload(getCurrentUri())) {
                addContextMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addContextMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri())) {
                addContextMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // Stream is offered when the status is none of STREAMING, DOWNLOADING, DOWNLOADED,
            // PLAYING or PAUSED. Example: QUEUED offers Stream next to Cancel, while DOWNLOADING
            // offers only Cancel.
            boolean notInCache = false;
            if (cacheService != null) {
                CacheItem.CacheStatus status = cacheService.getItemStatus(getCurrentUri());
                boolean cacheCheckRequired = (status != CacheItem.CacheStatus.STREAMING) &&
                        (status != CacheItem.CacheStatus.DOWNLOADING) &&
                        (status != CacheItem.CacheStatus.DOWNLOADED) &&
                        (status != CacheItem.CacheStatus.PLAYING) &&
                        (status != CacheItem.CacheStatus.PAUSED);
                if (cacheCheckRequired) {
                    notInCache = true;
                }
            }
            if (notInCache) {
                addContextMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }

            // Pause and Stop refer only to the shown track of this same playlist; Stop also covers
            // a paused track.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addContextMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addContextMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        }
        else {
            if (audioService != null) {
                // Play is offered unless the shown track is already playing, so it also appears
                // while that track is paused.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            }
        }

        // Allow resetting to start when there is a seek bar with a progress value
        if (seekBar != null) {
            // Rewind appears only when the bar has a position past 0.
            if (seekBar.getProgress() > 0) {
                addContextMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
        }

        // Delete depends only on whether the uri is cached, unlike the options menu, which also
        // requires a remote item.
        if (cacheService.isCached(getCurrentUri())) {
            addContextMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Each pending intent gets a fresh request code from RequestCodeSource, so
                        // separate downloads do not share one PendingIntent. The intent plays this
                        // track once the download finishes.
                        int requestCode = RequestCodeSource.next();
                        PendingIntent playIntent = Podcast_1611071082_2b9d2e6ed9.getPlayPendingIntent(
                                this, playlist, trackIndex, currentItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUri(), false, true, playIntent);
                        }
                        else {
                            // Without a bound cache service, the same request goes by intent, with
                            // AUTOPLAY true and the pending play intent as extras.
                            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071082_2b9d2e6ed9");
                    }
                }
            }
            break;
            case MENU_STREAM: {
                // Streams even when the saved play mode is something else; this is what the Stream
                // entry exists for.
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071082_2b9d2e6ed9");
            }
            break;
            case MENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case MENU_PLAY: {
                // Uses the saved play mode, the same path the play button takes.
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071082_2b9d2e6ed9");
            }
            break;
            case MENU_PAUSE:
                // Pausing applies only when the service is on the shown track; pausePlayback
                // repeats that check.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            case MENU_STOP:
                if (isServiceOnPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP",
                            null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                break;
            case MENU_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            case MENU_REWIND:
                // Same steps as the options menu rewind: seek the service, store 0 for the
                // playlist's current item, and reset the bar only if the shown track is playing.
                if (isServiceOnPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setItemProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled id returns true; unknown ids go to the base class through the default
        // case.
        return true;
    }


    /**
     * Receives the audio service's local broadcasts and mirrors them into the UI. Only events
     * about the shown track of this playlist change the controls; other events reset them to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);
                AudioItem currentFile = (AudioItem) intent.getParcelableExtra("com.mivorio.dev847738.app989449.extra.CURRENT_ITEM");

                // The broadcast counts for this screen only when it comes from player type 2, the
                // playlist's current index is the shown track, and the broadcast item matches the
                // playlist's current item. Anything else resets the seek bar, shows the play
                // button and stops the blinker.
                boolean playlistItemAvailable = (playerType == 2) &&
                        (playlist != null) &&
                        (currentFile != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        currentFile.matches(playlist.getCurrentItem());

                if (!playlistItemAvailable) {
                    resetSeekBar();
                    updatePlayButtons(false);
                    startBlinkTimer();
                    return;
                }

                // valueOf needs the STATE extra to be the exact name of a PlaybackState constant;
                // a missing or unknown name throws here.
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);
                updatePlayButtons(currentState == AudioService.PlaybackState.Playing);

                // Playing re-runs setupSeekBar to restart the one-second updater, keeps the time
                // steady, and shows the cache status or PLAYING. Paused makes the time blink.
                // Stopped resets the bar. Preparing shows "buffering" only for a remote item that
                // is not cached.
                if (currentState == AudioService.PlaybackState.Playing) {
                    setupSeekBar();
                    startBlinkTimer();
                    // A cache status such as DOWNLOADED takes precedence over the plain PLAYING
                    // label; see getStateOrDefault.
                    updateStatusState(getStateOrDefault(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                    updateGotoTrackItem();
                }
                else if (currentState == AudioService.PlaybackState.Paused) {
                    pauseBlinkTimer();
                    updateStatusState(CacheItem.CacheStatus.PAUSED);
                }
                else if (currentState == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlinkTimer();
                    updateStatusState(getStateOrDefault(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                }
                else if (currentState == AudioService.PlaybackState.Preparing) {
                    startBlinkTimer();
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null && currentItem.isRemote()) {
                            if (cacheService == null || !cacheService.isCached(currentItem.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {
                // Get position and update seek bar

                String fileName = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                // Positions for other files are ignored. For the shown file, the bar and time
                // follow the service, and the position is saved as progress so it is restored next
                // time.
                if (isCurrentFile(fileName)) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setItemProgress(fileName, currentPosition);
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra yields -1, which is passed on to showTrack like any other index.
                int newTrackPosition = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", -1);
                // The track is switched only when the service holds this playlist and moved to a
                // different index than the one shown.
                if (isServiceOnPlaylist() && newTrackPosition != trackIndex) {
                    showTrack(newTrackPosition);
                }
            }
            else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts. Each one is applied only when its FROM_URI equals the
     * shown item's uri; an empty current uri matches nothing, because empty names are rejected
     * first.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String toFile = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (toFile != null && toFile.length() > 0) {
                    if (toFile.equals(getCurrentUri())) {
                        long progress = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.TOTAL_BYTES", 0);
                        // A positive total gives an "x of y" message and a determinate bar in the
                        // units returned by toProgressUnits; the bar hides once progress reaches
                        // the total. Example: 512 of 1024 units keeps it visible, 1024 of 1024
                        // hides it. A total of 0 (unknown size) shows only the bytes so far and
                        // leaves the bar alone.
                        if (total > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, total,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            int progressKB = TimeFormatter.toProgressUnits(progress);
                            int totalKB = TimeFormatter.toProgressUnits(total);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKB);
                                downloadProgress.setProgress(progressKB);
                                downloadProgress.setVisibility((progressKB < totalKB) ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            setStatusMessage(TimeFormatter.formatBytes(context, progress,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Refreshed on every progress event so Download and Cancel follow the
                        // status as it changes.
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String toFile = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (toFile != null && toFile.length() > 0) {
                    if (toFile.equals(getCurrentUri())) {
                        updateStatusState(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR".equals(action)) {
                String toFile = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (toFile != null && toFile.length() > 0) {
                    if (toFile.equals(getCurrentUri())) {
                        String message = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is shown inside error_message;
                        // otherwise the generic ERROR label is used.
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else {
                            updateStatusState(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives the cache service's broadcasts about loaded cache files, downloads, deletions,
     * cancellations, errors and status changes. Apart from LOADED, each event is applied only when
     * it concerns the shown item's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
                if (filename != null) {
                    // Only the two files selected in the connection callbacks count; loading
                    // either one can change which download items apply.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast_1611071082_2b9d2e6ed9_cache.dat"))
                    {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String toFile = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (toFile != null && toFile.length() > 0) {
                    if (toFile.equals(getCurrentUri())) {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String toFile = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (toFile != null && toFile.length() > 0) {
                    if (toFile.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();

                        // DOWNLOADED and ALREADY_IN_CACHE both end in the downloaded state, so a
                        // request for an already cached file updates the screen the same way.
                        updateStatusState(CacheItem.CacheStatus.DOWNLOADED);

                        // If the item is in a playlist, then set its cache state to downloaded
                        if (cacheService != null && playlist != null) {
                            // When the shown track is playing, its current position is stored
                            // along with the status; otherwise only the status is set. -1 marks
                            // the not-playing case, so a playing position of 0 is still stored.
                            int position = audioService != null && isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                            if (position != -1) {
                                cacheService.setItemState(toFile, position, CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else {
                                cacheService.setItemStatus(toFile, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {
                String toFile = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (toFile != null && toFile.length() > 0) {
                    if (toFile.equals(getCurrentUri())) {
                        // The deleted message shows at once. After 4500 ms the status is
                        // recomputed: the service's playing or paused state wins, otherwise the
                        // cache status for the uri is used.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Get status from audio service
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusState(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            updateStatusState(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else {
                                            if (cacheService != null) {
                                                updateStatusState(cacheService.getItemStatus(getCurrentUri()));
                                            }
                                        }
                                    }
                                    else {
                                        if (cacheService != null) {
                                            updateStatusState(cacheService.getItemStatus(getCurrentUri()));
                                        }
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);   // Display deleted message for 4.5 seconds
                        }
                        // The toast is shown at once, independent of the delayed status refresh
                        // above.
                        Toast.makeText(Podcast_1611071082_2b9d2e6ed9_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {
                String toFile = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (toFile != null && toFile.length() > 0) {
                    if (toFile.equals(getCurrentUri())) {
                        updateStatusState(CacheItem.CacheStatus.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
                // This action carries the uri under the FILE extra, unlike the other cache
                // actions, which use FROM_URI.
                String toFile = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if (toFile != null && toFile.length() > 0) {
                    if (toFile.equals(getCurrentUri())) {
                        String message = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else {
                            updateStatusState(CacheItem.CacheStatus.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentUri())) {
                        String status = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATUS");
                        if (status != null) {
                            // valueOf requires STATUS to be the exact name of a CacheStatus
                            // constant; an unknown name throws.
                            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                            updateStatusState(cacheStatus);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }


    /**
     * Lazy lookup. onStop clears the field, so the first call after a restart finds the view
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service holds this same playlist, whichever track it is on.
     */
    private boolean isServiceOnPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares only against the playlist's own current index; the service is not consulted.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True only when the service holds this playlist and its own currentTrackIndex is the shown
     * track.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentTrackIndex == trackIndex);
    }


    /**
     * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download. Example:
     * CANCELLED or ERROR returns true, so a failed download can be retried. Without the cache
     * service it returns false.
     */
    private boolean canDownload(String fromFile) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus cacheState = cacheService.getItemStatus(fromFile);
        return (cacheState != CacheItem.CacheStatus.QUEUED) &&
                (cacheState != CacheItem.CacheStatus.DOWNLOADING) &&
                (cacheState != CacheItem.CacheStatus.DOWNLOADED) &&
                (cacheState != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Used by updateDownloadMenuItems for Cancel; QUEUED does not count here.
     */
    private boolean isDownloading(String fromFile) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getItemStatus(fromFile) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fromFile) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus cacheState = cacheService.getItemStatus(fromFile);
        return (cacheState == CacheItem.CacheStatus.QUEUED) || (cacheState == CacheItem.CacheStatus.DOWNLOADING);
    }

    private void pausePlayback() {
        // Same test as isPlayingCurrentTrack. The cache status is set to PAUSED before the PAUSE
        // intent goes out, so the label is already correct when the state broadcast arrives.
        boolean pausable = (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

        if (pausable) {
            if (cacheService != null) {
                cacheService.setItemStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PAUSE",
                    null, getApplicationContext(),
                    AudioService.class);
            startService(intent);
        }
    }

    /**
     * The bar's max is set to the duration times 1000 and positions are formatted with
     * formatMillis, so this value is used as a resume point in milliseconds. Without a bar it is
     * 0, meaning play from the start.
     */
    private int getSeekPosition() {
        SeekBar seekBar = getSeekBar();
        return seekBar != null ? seekBar.getProgress() : 0;
    }

    private void startPlayback(PlayerType playerType) {
        // Control the audio service

        boolean playable = playlist != null && playlist.isValidIndex(trackIndex);
        if (!playable) {
            return;
        }

        // When the service is already bound, it receives this playlist with player type 2 and the
        // cache turned on before the item kind is checked. This happens for live streams too, even
        // though they return right after.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }
        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null) {
            return;
        }
        // Local files and assets play directly from the bar's position, and that position is
        // stored as the item's progress.
        if (currentItem.isLocalFile() || currentItem.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY",
                    null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekPosition);
            if (cacheService != null) {
                cacheService.setItemProgress(currentItem.uri, seekPosition);
            }

            updateStatusState(CacheItem.CacheStatus.PLAYING);

            // startAndBind both starts the service and makes sure this screen is bound to it.
            startAndBind(intent);
        }
        else if (currentItem.type.isLiveStream()) {
            return;
        }
        else if (currentItem.isRemote()) {
            // Podcast file
            if (cacheService != null) {
                if (cacheService.isCached(currentItem.uri)) {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY",
                            null, getApplicationContext(),
                            AudioService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekPosition);
                    cacheService.setItemProgress(currentItem.uri, seekPosition);

                    // The label is STREAMING only if the service is already streaming this same
                    // file; otherwise PLAYING.
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                        updateStatusState(CacheItem.CacheStatus.STREAMING);
                    }
                    else {
                        updateStatusState(CacheItem.CacheStatus.PLAYING);
                    }

                    startAndBind(intent);
                }
                else {
                    if (playerType == PlayerType.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY",
                                null, getApplicationContext(),
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekPosition);
                        cacheService.setItemProgress(currentItem.uri, seekPosition);

                        // The reverse case: PLAYING if the service is already playing this file
                        // from the cache, otherwise STREAMING.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                            updateStatusState(CacheItem.CacheStatus.PLAYING);
                        }
                        else {
                            updateStatusState(CacheItem.CacheStatus.STREAMING);
                        }

                        startAndBind(intent);
                    }
                    else {
                        // The download starts only when the status allows it, the uri is non-empty
                        // and external storage is available; each failure is reported with its own
                        // toast.
                        if (canDownload(currentItem.uri)) {
                            String uriStr = currentItem.uri;
                            if (uriStr != null && uriStr.length() > 0) {
                                if (ConnectivityHelper.isExternalStorageAvailable()) {
                                    int seekPosition = getSeekPosition();
                                    cacheService.setItemProgress(currentItem.uri, seekPosition);
                                    // The play intent plays it once the download completes. A
                                    // false result means the download could not be started.
                                    if (!cacheService.startDownload(uriStr, false, true,
                                            Podcast_1611071082_2b9d2e6ed9.getPlayPendingIntent(Podcast_1611071082_2b9d2e6ed9_Episode.this, playlist, trackIndex, currentItem.title, RequestCodeSource.next()))) {
                                        Toast.makeText(Podcast_1611071082_2b9d2e6ed9_Episode.this,
                                                R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(Podcast_1611071082_2b9d2e6ed9_Episode.this,
                                            R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The receivers check that
     * incoming names are non-empty first, so an empty current uri matches no broadcast.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
    }

    private boolean isCurrentFile(String fileName) {
        // Rejects null and empty names before comparing with the shown uri.
        return (fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentUri());
    }

    private void updateStatusState(CacheItem.CacheStatus state) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line; every other status shows its label.
            if (state == CacheItem.CacheStatus.STOPPED || state == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * The cache status wins whenever it is not NONE; an unbound cache counts as NONE. Example: a
     * cached episode starting to play shows DOWNLOADED instead of the PLAYING default.
     */
    private CacheItem.CacheStatus getStateOrDefault(String uriString, CacheItem.CacheStatus defaultState) {
        CacheItem.CacheStatus currentState = cacheService != null ? cacheService.getItemStatus(uriString) :
                CacheItem.CacheStatus.NONE;
        if (currentState != CacheItem.CacheStatus.NONE) {
            return currentState;
        }
        return defaultState;
    }

    /**
     * NONE when the cache service is not bound, so callers treat that as "nothing known".
     */
    private CacheItem.CacheStatus getCacheState(String uri) {
        CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            cacheState = cacheService.getItemStatus(uri);
        }
        return cacheState;
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            // Lazy lookup; onStop clears the field.
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void hideDownloadProgress() {
        // Lazy lookup shared with the PROGRESS handler.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The parameter shadows the field. If there is no playlist or no item at that index, nothing
     * changes and the previous track stays on screen; the field is set only after the lookup
     * succeeds.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null) {
            return;
        }

        this.trackIndex = trackIndex;
        String currentTitle = currentItem.title;

        String description = currentItem.description;
        String releaseDataStr = "";

        // A parseable date is shown relative to now, at minute resolution with abbreviated units
        // and months. An unparseable date is shown as written, and no date hides the label.
        if (currentItem.date != null && currentItem.date.length() > 0) {
            Date releaseDate = DateParser.parse(currentItem.date);
            Date today = new Date();

            CharSequence relative = "";
            if (releaseDate != null) {
                relative = DateUtils.getRelativeTimeSpanString(
                        releaseDate.getTime(),
                        today.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                releaseDataStr = relative.toString();
            }
            else {
                releaseDataStr = currentItem.date;
            }
        }

        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(currentTitle);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The number is one-based. Example: index 2 in a 10-item playlist shows "3 of 10".
            String trackNumbers = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
            if (trackText != null) {
                trackText.setText(trackNumbers);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (releaseDataStr != null && releaseDataStr.length() > 0) {
            if (dateText != null) {
                dateText.setText(releaseDataStr);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description text; an empty one is shown as it is.
            if (description != null) {
                descriptionText.setText(description);
            }
            else {
                descriptionText.setText(getString(R.string.no_description));
            }
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);

        // A null or empty artist hides the heading, the divider line and the text together.
        String artistStr = currentItem.artist != null ? currentItem.artist : "";
        boolean hasArtist = artistStr.length() > 0;
        if (hasArtist) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artistStr);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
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

        // The cache status is shown before playback state; syncWithService below can replace it.
        updateCacheStatus(currentItem.uri);

        CacheItem.CacheStatus cacheState = getCacheState(currentItem.uri);
        // The download bar is hidden unless this item is downloading right now; otherwise a bar
        // left over from another track would stay visible.
        if (cacheState != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        restoreProgress(currentItem.uri);

        // Display default running time

        if (currentItem.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(currentItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(currentItem.duration * 1000);
            }
        }

        // Menus, playback state and analytics are refreshed last, after trackIndex and the text
        // fields hold the new track.
        updateGotoTrackItem();
        updateDownloadMenuItems();
        syncWithService();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AudioLabelFormatter.getLabel(Podcast_1611071082_2b9d2e6ed9_Episode.this, analyticsId) + ")",
                "Show Track", currentTitle);
    }

    /**
     * The item shows when the service holds this playlist and the playlist's current index differs
     * from the shown track. The menu is invalidated only when visibility changes, which avoids
     * redundant rebuilds from frequent broadcasts.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentVisible = gotoCurrentTrackItem.isVisible();
            boolean visible = (audioService != null) && (trackIndex != -1) && isServiceOnPlaylist() && !isCurrentTrack();
            if (currentVisible != visible) {
                gotoCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same visibility rules as onPrepareOptionsMenu, except that Cancel depends only on
     * DOWNLOADING. Changes are collected so the menu is invalidated at most once per call.
     */
    private void updateDownloadMenuItems() {
        boolean changed = false;

        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isDownloadable = (currentItem != null && currentItem.isRemote()) && !cacheService.isCached(uri);
            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean visible = isDownloadable && canDownload(uri);
                if (currentVisible != visible) {
                    downloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean visible = isDownloadable && isDownloading(uri);
                if (currentVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                boolean visible = (currentItem != null && currentItem.isRemote()) && cacheService.isCached(getCurrentUri());
                if (currentVisible != visible) {
                    deleteItem.setVisible(visible);
                    changed = true;
                }
            }
        }
        else {
            // Without the cache service or a playlist, every visible item is hidden, and each hide
            // counts as a change.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the service's current state when a track is shown, the same mapping as
     * STATE_CHANGED. The play/pause buttons follow whether the service plays anything;
     * setupSeekBar then narrows that to the shown track.
     */
    private void syncWithService() {
        if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());
            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlinkTimer();
                updateStatusState(getStateOrDefault(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                pauseBlinkTimer();
                updateStatusState(CacheItem.CacheStatus.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinkTimer();
                updateStatusState(getStateOrDefault(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlinkTimer();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isRemote()) {
                        if (cacheService == null || !cacheService.isCached(currentItem.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing without the cache service, leaving the status text as it was.
     */
    private void updateCacheStatus(String currentFile) {
        if (cacheService != null) {
            CacheItem.CacheStatus itemStatus = cacheService.getItemStatus(currentFile);
            updateStatusState(itemStatus);
        }
    }

    /**
     * Only a positive stored progress moves the bar; 0 or less leaves whatever the bar already
     * shows.
     */
    private void restoreProgress(String currentFile) {
        if (cacheService != null) {
            int progress = cacheService.getItemProgress(currentFile);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text is reset even when no seek bar view exists.
        setCurrentTime("0:00");
    }

    /**
     * Updates the bar from the service once a second, but only while the shown track is playing or
     * paused. It reschedules itself only while the service is playing, so pause, stop, a cleared
     * seekBar or an unbound service end the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylist = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                boolean isPlayingCurrentTrack = isPlaylist && (audioService.currentTrackIndex == trackIndex);
                if (isPlayingCurrentTrack) {
                    int currentPosition = audioService.getPosition();
                    // A position of 0 or less shows 0:00 instead of a formatted time.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Check back in a second
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void setupSeekBar() {
        // The bar is looked up again on every call, which replaces the reference onStop cleared.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isPlaylist = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                boolean isPlayingCurrentTrack = isPlaylist && (audioService.currentTrackIndex == trackIndex);

                // Live values are used only when the service is prepared on the shown track of
                // this playlist. The bar's max comes from the service's duration, the position and
                // total time are shown, and the updater starts if playing.
                if (audioService.isPrepared() && isPlayingCurrentTrack) {

                    // Is preparing, playing or paused on this transport

                    seekBar.setMax(audioService.getDuration());

                    // Start the timer for the UI update
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime > 0) {
                        setTotalTime(TimeFormatter.formatMillis(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Start a timer to set the progress for the seek bar
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Not (preparing, playing or paused) or playing a different track

                    AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;

                    // Try to get it from the stored progress
                    if (cacheService != null && currentItem != null) {
                        int progress = cacheService.getItemProgress(currentItem.uri);
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count. The service seeks only if it is on the shown
                        // track, but the new position is always stored, so the next play starts
                        // from it through getSeekPosition.
                        if (fromUser && audioService != null) {
                            boolean isPlaylist = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                            boolean isPlayingCurrentTrack = isPlaylist && (audioService.currentTrackIndex == trackIndex);
                            if (isPlayingCurrentTrack) {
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
                // Pause shows only when the service is playing and on the shown track of this
                // playlist.
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    isPlaying = isPlaylist && (audioService.currentTrackIndex == trackIndex);
                }

                updatePlayButtons(isPlaying);
            }
        }
    }

    /**
     * Exactly one of play or pause is visible, and the container's click does what the visible
     * button would do.
     */
    private void updatePlayButtons(boolean playMode) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Bind the OnClick handler to the buttons container

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playMode ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playMode ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playMode ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * One listener of each kind is shared by the button and the container that updatePlayButtons
     * switches between.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Uses the saved play mode; long-press Stream is the way to override it.
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071082_2b9d2e6ed9");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    private void startAndBind(Intent intent) {
        // Starting the service keeps playback running after this screen unbinds. If it is not
        // bound yet, the bind is issued and onServiceConnected sets up the seek bar. Otherwise the
        // bar is set up now, because no further connection callback will come.
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    // Toggles the current time text on each tick while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeText has been looked up by setCurrentTime.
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

    /**
     * Starts the blink cycle; it is called when playback is paused.
     */
    private void pauseBlinkTimer() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blinker and forces the time visible. It only acts once currentTimeText has been
     * found, since the text is needed to restore visibility.
     */
    private void startBlinkTimer() {
        if (blinkTimer != null) {
            if (currentTimeText != null) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }
}
