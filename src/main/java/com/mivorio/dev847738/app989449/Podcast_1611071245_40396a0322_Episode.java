/*
 * Shows one episode from the playlist that Podcast_1611071245_40396a0322_PlaylistManager holds,
 * and lets the user play, pause, stop, rewind, seek, stream, download, cancel, delete or share it.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers.
 * onStop saves the cache, unbinds both services and unregisters the receivers, so the service
 * fields are non-null only between those calls. trackIndex picks the shown item, and broadcasts
 * are matched against that item's URI before they touch any view. loadTrack fills the text views;
 * setupSeekBar, updateFromService and the receivers keep the seek bar, the play/pause buttons, the
 * blinking time and the status text in step with the services.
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

import java.util.Date;

/**
 * Detail screen built on MivorioActivity, whose overridden hooks below supply the layout, toolbar
 * behaviour, parent check and analytics names.
 */
public class Podcast_1611071245_40396a0322_Episode extends MivorioActivity {

    /**
     * Gates every download-related menu item in onPrepareOptionsMenu and onCreateContextMenu; no
     * code in this class reassigns it, so those gates currently always pass.
     */
    private static boolean downloadsEnabled = true;
    private LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Visibility the next Blinker tick will apply to the current-time view; each tick flips it, so
     * the time alternates between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * True from a successful onServiceConnected until onServiceDisconnected or onStop;
     * startPlayService reads it to decide whether to bind again.
     */
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * Resolved once in onCreate through AudioLabelFormatter.resolveId and used only to build the
     * analytics category in loadTrack.
     */
    int selectedIndex = -1;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView statusTextView;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private Podcast_1611071245_40396a0322_Episode.AudioServiceReceiver audioServiceReceiver;
    private Podcast_1611071245_40396a0322_Episode.AudioCacheServiceReceiver audioCacheServiceReceiver;
    private Playlist playlist;
    /**
     * Index of the shown item in playlist, or -1 before any track is loaded; only loadTrack
     * assigns it, and only when the playlist has an item at the requested index. It is saved under
     * "Track" across recreation.
     */
    private int trackIndex = -1;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Blinker blinker;
    private boolean showShare = true;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart
     * does not bind twice and onStop still unbinds a connection that never completed.
     */
    private boolean audioServiceBinding;
    private boolean cacheServiceBinding;
    /**
     * Last palette colour that onToolbarSwatchReady received; it is applied to the controls and
     * header backgrounds.
     */
    private int swatchColor;
    /**
     * The four menu items are captured in onCreateOptionsMenu and stay null until the menu exists,
     * which is why every update method checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Play mode that the play button and the context "play" entry use; onStart replaces this
     * default with the value from PodcastPreferences.getPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Main-thread handler that the DELETED branch uses to restore the normal status text 4500 ms
     * after showing the deletion message.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Tint for the play/pause icons and the time, status, track and date texts until
     * applyToolbarColor replaces it with a theme or palette colour.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Static, so a single checker serves every instance of this screen.
     */
    private final static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1611071245_40396a0322_activity_title);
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
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * A primarySwatch of -1 means no palette colour, and the backgrounds then keep their layout
     * colours. textColor is passed on unchanged, and applyToolbarColor handles -1 itself.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int textColor) {
        if (primarySwatch != -1) {
            swatchColor = primarySwatch;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(swatchColor);
            }
        }


        applyToolbarColor(textColor);
    }

    /**
     * For textColor -1 the tint is read from the theme referenced by the toolbar_theme attribute;
     * if that attribute resolves to 0, the previous accentColor is kept. The colour then tints
     * both icons with SRC_IN, which keeps each icon's shape but fills it with the colour. It also
     * sets the text colour of the five labels, and any view absent from the layout is skipped.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                this.accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        } else {
            this.accentColor = textColor;
        }

        {
            ImageView view = (ImageView) findViewById(R.id.play);
            if (view != null) {
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView view = (ImageView) findViewById(R.id.pause);
            if (view != null) {
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView view = (TextView) findViewById(R.id.time_current);
            if (view != null) {
                view.setTextColor(accentColor);
            }
        }
        {
            TextView view = (TextView) findViewById(R.id.status_text);
            if (view != null) {
                view.setTextColor(accentColor);
            }
        }
        {
            TextView view = (TextView) findViewById(R.id.time_total);
            if (view != null) {
                view.setTextColor(accentColor);
            }
        }
        {
            TextView view = (TextView) findViewById(R.id.track_text);
            if (view != null) {
                view.setTextColor(accentColor);
            }
        }
        {
            TextView view = (TextView) findViewById(R.id.date_text);
            if (view != null) {
                view.setTextColor(accentColor);
            }
        }
    }

    /**
     * Sets up views, listeners and the blinker only. Playlist loading and service binding happen
     * in onStart, which runs after this and again on every return to the foreground.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1611071245_40396a0322_activity_title);

        // music_controls is a ViewStub filled with the episode_controls layout. An inflated id of
        // -1 (View.NO_ID) lets the inflated root keep the id that layout gives it. If inflation
        // yields nothing, the stub is hidden.
        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Both buttons and the surrounding buttons view are registered for context menus, so a
        // long press opens onCreateContextMenu for the shown track.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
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

        if (selectedIndex == -1) {
            selectedIndex = AudioLabelFormatter.resolveId(this, "com.mivorio.dev847738.app989449.Podcast_1611071245_40396a0322");
        }

        // The runnable runs on every Blinker tick and toggles the current-time view between
        // visible and invisible. startBlinking and stopBlinking choose when it runs, based on the
        // playback state.
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Only the index is restored here. It is loaded only if a playlist is already present;
        // otherwise onStart fetches the playlist and loads this restored trackIndex.
        if (savedInstanceState != null) {
            // retrieve track index
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1611071245_40396a0322_PlaylistManager.getCurrentPlaylist();

                loadTrack(trackIndex);
            }
        }

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme-derived tint straight away; a later palette result can replace it
        // through onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * The binder is a ServiceBinder holding a reference to the service. If that reference is
     * empty, the method returns without setting serviceBound, so audioServiceBinding stays true
     * and onStop still unbinds.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // Refreshes the seek bar now that positions and durations can be read from the
            // service.
            setupSeekBar();

            // Reconciles playlists in three cases. An empty service takes ours. A matching service
            // playlist replaces our instance, so indices and state are shared. A different
            // playlist is replaced only while the service is not Preparing, Playing or Paused. A
            // busy service keeps its own list. playMedia only sets the service's player type to 2,
            // the value that the STATE_CHANGED branch later requires; nothing starts playing here.
            if (playlist != null) {
                boolean playMedia = false;

                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    playMedia = true;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // playlists match, use the service's instance
                    playlist = servicePlaylist;
                } else if ((servicePlaylist.state != PlaybackState.Preparing) && (servicePlaylist.state != PlaybackState.Playing) && (servicePlaylist.state != PlaybackState.Paused)) {
                    // our playlist is different from the service, which is idle
                    audioService.setPlaylist(playlist);
                    playMedia = true;
                }

                if (playMedia) {
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so onPrepareOptionsMenu can recompute the
                // go-to-current-track item for the service just bound.
                supportInvalidateOptionsMenu();

                // If the service is paused on the shown track of this playlist, blinking stops so
                // the paused position stays steadily visible.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
                    if (audioService.state == PlaybackState.Paused) {
                        final AudioItem ourItem = playlist.getCurrentItem();
                        if ((ourItem != null) && (ourItem.matches(audioService.getCurrentItem()))) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's non-empty
                // playlist of player type 2. The playlist must also have been created for this
                // class, meaning its className equals this class name or the name contains its
                // classNameFragment. The service's current track is then shown.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
                    final String clsName = Podcast_1611071245_40396a0322_Episode.this.getClass().getName();
                    if ((clsName.equals(servicePlaylist.className)) || (clsName.contains(servicePlaylist.classNameFragment))) {
                        playlist = servicePlaylist;

                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only the fields are cleared here; the receivers stay registered until onStop.
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Unlike the audio connection, this marks itself bound before checking the reference, so
     * onStop unbinds even when the reference is empty.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService == null) {
                return;
            }

            // These are the two file names that the LOADED branch of AudioCacheServiceReceiver
            // reacts to by refreshing the download menus.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1611071245_40396a0322_cache.dat");

            // Shows the cache status for the shown item and restores its saved position. The
            // position is left alone when the service holds the same playlist and is on this
            // track, because setupSeekBar has already taken the live position from the service.
            if (playlist != null) {
                final AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    updateStatusFromCache(item.uri);
                    boolean resetCache = true;
                    if (audioService != null) {
                        final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (sameList && (audioService.currentTrackIndex == trackIndex)) {
                            // the service is on this track, keep its position
                            resetCache = false;
                        }
                    }

                    if (resetCache) {
                        restoreSeekProgress(item.uri);
                    }
                }

                updateDownloadMenus();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Called on every return to the foreground. It fetches the playlist, reloads the track, reads
     * the play mode, binds both services and registers the receivers; onStop undoes each of these
     * steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1611071245_40396a0322_PlaylistManager.getCurrentPlaylist();
        }

        // A trackIndex kept from an earlier start or restored in onCreate wins over the launch
        // intent. The TRACK_INDEX extra is used only when no track was loaded yet.
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Read on each start, so a change made in PodcastPreferences (opened from the menu) takes
        // effect when the user comes back.
        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !audioServiceBinding) {
            // Bind to AudioService
            audioServiceBinding = true;

            // The START action and the PLAYER_TYPE extra of 2 mark this binding as coming from the
            // episode player; the same value is written to audioService.playerType elsewhere.
            final Intent serviceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            // Bind to AudioCacheService
            cacheServiceBinding = true;

            final Intent serviceIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);

            // Start the service so it doesn't go away when we unbind
            startService(serviceIntent);

            // Bind to the service
            bindService(serviceIntent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheServiceBound && audioCacheService != null) {
            // already bound: select the cache files again
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1611071245_40396a0322_cache.dat");
        }

        // onStop nulls each receiver after unregistering it, so these blocks register fresh
        // receivers on every start and never register one twice.
        if (audioServiceReceiver == null) {
            // Create the broadcast receiver
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Podcast_1611071245_40396a0322_Episode.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // Create the broadcast receiver
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new Podcast_1611071245_40396a0322_Episode.FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            // Create the broadcast receiver
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new Podcast_1611071245_40396a0322_Episode.AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // The bind calls above complete asynchronously, so audioService is usually still null here
        // and setupSeekBar only re-finds the view. onServiceConnected calls it again once the
        // service is available.
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new extras. The current playlist
     * is kept when the manager has none, and an extra of -1 leaves the shown track unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            final Playlist newPlaylist = Podcast_1611071245_40396a0322_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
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

        // Runs before the unbinding below, because audioCacheService is nulled there.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from AudioService
        if (serviceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        // Unbind from AudioCacheService
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);

            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clearing the cached views forces setStatusText and getSeekBar to look them up again
        // after the next start. A null seekBar also makes any pending seekBarUpdater run return
        // without rescheduling.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling closes the activity.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again when the base class signals a delayed ad load; onCreate already
        // loaded it once.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * True when the service holds the same playlist as this screen, whatever track it is on. Stop
     * and rewind require this; isPlayingThisTrack additionally compares the track index.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Reacts to cache-service broadcasts. Each action branch returns after handling its broadcast,
     * and every branch except LOADED ignores broadcasts whose URI differs from getCurrentUri().
     * ERROR and STATUS_CHANGE read the URI from the FILE extra, while the other branches read
     * FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A cache file has finished loading. Only the two files selected in the connection and
            // in onStart trigger a refresh of the download menu items.
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
                // update download related menu items
                boolean update = false;
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1611071245_40396a0322_cache.dat")) {
                        update = true;
                    }
                }

                if (update) {
                    updateDownloadMenus();
                }

                return;
            }

            // A download has started. The menus are refreshed so Download hides and Cancel appears
            // for the shown episode.
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // check to see if it's our download item
                final String downloadUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if ((downloadUri != null) && (downloadUri.length() > 0)) {
                    final String thisUri = getCurrentUri();
                    if (downloadUri.equals(thisUri)) {
                        updateDownloadMenus();
                    }
                }
                return;
            }

            // A finished download and an already-cached item are handled alike: the progress bar
            // hides, the menus switch to Delete and the status shows DOWNLOADED.
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // check to see if it's our download item
                final String downloadUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if ((downloadUri != null) && (downloadUri.length() > 0)) {
                    final String thisUri = getCurrentUri();
                    if (downloadUri.equals(thisUri)) {
                        hideDownloadProgress();
                        updateDownloadMenus();

                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        // Stays -1 unless the service is on this track. Then only the status is
                        // saved, not a position.
                        int position = -1;

                        // If the service is playing this very track, its position is stored
                        // together with the new status, so a later restoreSeekProgress resumes
                        // there.
                        if (isPlayingThisTrack()) {
                            position = audioService.getPosition();
                        }

                        if ((audioCacheService != null) && (playlist != null)) {
                            if (position != -1) {
                                audioCacheService.setItemState(downloadUri, position, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setItemStatus(downloadUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
                return;
            }

            // Shows the deletion message immediately and a toast. After 4500 ms the runnable puts
            // back the regular status: the service's playing or paused state if bound, otherwise
            // the item's cache status.
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {
                // check to see if it's our download item
                final String deletedUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if ((deletedUri != null) && (deletedUri.length() > 0)) {
                    final String thisUri = getCurrentUri();
                    if (deletedUri.equals(thisUri)) {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (uiHandler != null) {
                            // The runnable reads getCurrentUri when it runs, so a track change
                            // within the delay shows the status of the newly shown track.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getItemStatus(getCurrentUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getItemStatus(getCurrentUri()));
                                    }

                                    updateDownloadMenus();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast_1611071245_40396a0322_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {
                // check to see if it's our download item
                final String cachedUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if ((cachedUri != null) && (cachedUri.length() > 0)) {
                    final String thisUri = getCurrentUri();
                    if (cachedUri.equals(thisUri)) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateDownloadMenus();
                    }
                }
                return;
            }

            // An error text from the service is shown inside the error_message string. Without
            // one, the generic ERROR label is used.
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
                // check to see if it's our download item
                final String cachedUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if ((cachedUri != null) && (cachedUri.length() > 0)) {
                    final String thisUri = getCurrentUri();
                    if (cachedUri.equals(thisUri)) {
                        // get the error message
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateDownloadMenus();
                    }
                }
                return;
            }

            // The STATUS extra must be the exact name of a CacheStatus constant; Enum.valueOf
            // throws IllegalArgumentException for any other string.
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // check to see if it's our download item
                final String cachedUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if ((cachedUri != null) && (cachedUri.length() > 0)) {
                    final String thisUri = getCurrentUri();
                    if (cachedUri.equals(thisUri)) {
                        final String status = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATUS");
                        if (status != null) {
                            final CacheItem.CacheStatus cs = CacheItem.CacheStatus.valueOf(status);
                            setStatusText(cs);
                            updateDownloadMenus();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts from AudioService. State changes and position updates affect
     * the views only when they concern the shown track, track changes are followed while the
     * service holds this playlist, and errors are shown only while bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            final PlaybackState state;

            // Each early return below resets the seek bar to 0:00, shows the play button and
            // starts blinking. This happens for a broadcast from another player type, when no
            // playlist or item is known, and when the playlist's current track is not the shown
            // one.
            if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);

                final AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev847738.app989449.extra.CURRENT_ITEM");
                if (playerType != 2) {
                    resetSeekBar();
                    updatePlayButtons(false);
                    startBlinking();
                    return;
                }

                // make sure we're in our playlist
                if ((playlist == null) || (item == null)) {
                    resetSeekBar();
                    updatePlayButtons(false);
                    startBlinking();
                    return;
                }

                final int currentIndex = playlist.getCurrentIndex();
                // playlist may be the service's own instance (adopted in onServiceConnected), so
                // its current index follows the service. The item comparison guards against the
                // same index in a different list.
                if ((currentIndex != trackIndex) || !item.matches(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updatePlayButtons(false);
                    startBlinking();
                    return;
                }

                state = PlaybackState.valueOf(stateString);

                updatePlayButtons(state == PlaybackState.Playing);

                if (state == PlaybackState.Playing) {
                    setupSeekBar();
                    startBlinking();
                    // resolveStatus prefers the item's cache status and falls back to PLAYING only
                    // when the cache reports NONE.
                    setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                } else if (state == PlaybackState.Paused) {
                    stopBlinking();
                    setStatusText(CacheItem.CacheStatus.PAUSED);
                } else if (state == PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlinking();
                    setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                } else if (state == PlaybackState.Preparing) {
                    // Buffering is shown only for remote items that are not cached. Local and
                    // cached items keep whatever status was displayed before.
                    startBlinking();

                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            if (currentItem.isRemote()) {
                                if ((audioCacheService == null) || !audioCacheService.isCached(currentItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                // Only on Playing is the go-to-current-track item rechecked, since starting
                // playback is what can move the playlist's current index.
                if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                    updateCancelMenu();
                }

                return;
            }

            // The position is in milliseconds, the same unit setupSeekBar uses when it sets the
            // maximum from the service's duration. It is also stored in the cache so the episode
            // resumes there later.
            if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if (isCurrentUri(fromUri)) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(fromUri, seekPosition);
                    }
                }

                return;
            }

            if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            // Follows the service to a new track while it holds this playlist. loadTrack leaves the
            // screen unchanged if the playlist has no item at that index.
            if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", -1);
                // The index is compared with the outer field, because the local variable shadows
                // it.
                if ((trackIndex != Podcast_1611071245_40396a0322_Episode.this.trackIndex) && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }

                return;
            }

            // Ignored while unbound; otherwise the status shows the generic ERROR label.
            if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
                if (audioService == null) {
                    return;
                }

                setStatusText(CacheItem.CacheStatus.ERROR);

                return;
            }
        }
    }

    /**
     * Plays in the mode read from preferences in onStart and records a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            playEpisode(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071245_40396a0322");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            pausePlayback();
        }
    }

    /**
     * Kept as single instances so updatePlayButtons can swap the buttons view's click listener
     * between them.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Captures the menu items that updateCancelMenu, updateDownloadMenus and onPrepareOptionsMenu
     * change later. showShare is never reassigned here, so the share item is always kept and shown
     * as an action with the share icon.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The go-to-current-track item appears only when the service holds this playlist, the playlist
     * has a current index, and that index differs from the shown track. Download and cancel need a
     * remote, uncached item; delete needs a remote, cached one. Here cancel follows isPending,
     * which counts QUEUED as well as DOWNLOADING.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if ((playlist == null) || (audioService == null)) {
                gotoCurrentTrackItem.setVisible(false);
            } else {
                final boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentPlaylistIndex = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible(isPlaylistActive && (currentPlaylistIndex != -1) && (currentPlaylistIndex != trackIndex));
            }
        }

        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            final String uri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);

            final boolean canUpdate = (item != null) && item.isRemote() && !audioCacheService.isCached(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(canUpdate && canDownload(uri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canUpdate && isPending(uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.isCached(getCurrentUri()));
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
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Sends a STOP action to the service only when it holds this playlist; otherwise the
            // item does nothing.
            case R.id.stop: {
                // stop playback

                if (isPlaylistActive()) {
                    final Intent serviceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }

                return true;
            }

            // Seeks the service to 0 and clears the saved progress of the playlist's current item,
            // which can differ from the shown track. The seek bar is reset only when the service
            // is on the shown track.
            case R.id.rewind: {
                if (!isPlaylistActive()) {
                    return true;
                }

                audioService.seekTo(0);

                if ((audioCacheService != null) && (playlist != null)) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        audioCacheService.setItemProgress(audioItem.uri, 0);
                    }
                }

                if ((getSeekBar() != null) && isPlayingThisTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                return true;
            }

            // Shows the playlist's current track. A toast explains why nothing happened when there
            // is no current index or no playlist.
            case R.id.goto_current_track: {
                final int trackIndex;
                if ((playlist != null) && ((trackIndex = playlist.getCurrentIndex()) != -1)) {
                    loadTrack(trackIndex);
                } else if (playlist != null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            }

            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            }

            // When the cache service is not bound, the download is requested through a DOWNLOAD
            // intent with AUTOPLAY false, and startService creates the service if needed.
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                return true;
            }

            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;
            }

            // Deletion takes the same two routes as download: a direct call while bound, otherwise
            // a DELETE intent.
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    startService(downloadIntent);
                }

                return true;
            }

            // Builds "title (artist, album, date) uri" and leaves out any missing part. Example:
            // title "Ep 5", artist "Host", album "Season 2" and a parseable date give "Ep 5 (Host,
            // Season 2, <abbreviated date>) <uri>". A date that DateParser cannot parse is
            // dropped. Without a playlist the activity title is shared instead.
            case R.id.share: {
                String playing = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        playing = item.uri;
                        String description = item.title;
                        final String author = item.artist;
                        final String album = item.album;
                        final String date = item.date;
                        // check availability of artist, album and date...
                        final boolean hasArtist = (author != null) && (author.length() > 0);
                        final boolean hasAlbum = (album != null) && (album.length() > 0);
                        final boolean hasDate = (date != null) && (date.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            description += " (";

                            if (hasArtist) {
                                description += author;

                                if (hasAlbum) {
                                    description += ", " + album;
                                }

                                if (hasDate) {
                                    final Date dateParsed = DateParser.parse(date);
                                    if (dateParsed != null) {
                                        description += ", " + DateUtils.formatDateTime(this, dateParsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                description += album;

                                if (hasDate) {
                                    final Date dateParsed = DateParser.parse(date);
                                    if (dateParsed != null) {
                                        description += ", " + DateUtils.formatDateTime(this, dateParsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                final Date dateParsed = DateParser.parse(date);
                                if (dateParsed != null) {
                                    description += DateUtils.formatDateTime(this, dateParsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            description += ")";
                        }
                        playing = description + " " + playing;
                    }
                    title = playing;
                }

                // The composed text is placed in the listening_to string and sent as plain text
                // through ACTION_SEND.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);

                return true;
            }

            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    /**
     * Adds the entry in group 0 at order 0 unless an entry with that id already exists, so the
     * branches below can ask for the same id without creating duplicates.
     */
    private static void addMenuItem(final ContextMenu menu, final int itemId, final int titleResourceId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResourceId);
        }
    }

    /**
     * Only the header is set when the cache service or the playlist is missing. The ids added here
     * (11 to 19) are the ones onContextItemSelected handles.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null)) {
            final AudioItem item = playlist.getItem(trackIndex);

            // First branch: local items, missing items and cached items can play at once. The menu
            // offers play, pause and stop according to the service state, rewind when the bar has
            // progress, and delete when cached, then returns.
            if ((item == null) || !item.isRemote() || audioCacheService.isCached(getCurrentUri())) {
                if (audioService != null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);

                    if (isPlayingThisTrack() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                } else if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if ((seekBar != null) && (seekBar.getProgress() > 0))
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

                if (audioCacheService.isCached(getCurrentUri()))
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);

                return;
            }

            // Second branch, for remote items not yet cached: download entries appear when the
            // cache status allows, cancel while queued or downloading, and stream unless the item
            // is already streaming, downloading, downloaded, playing or paused.
            if (downloadsEnabled && canDownload(getCurrentUri())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isPending(getCurrentUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            boolean canStream = false;
            if (audioCacheService != null) {
                final CacheItem.CacheStatus status = audioCacheService.getItemStatus(getCurrentUri());
                canStream = (status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING) && (status != CacheItem.CacheStatus.PAUSED);
            }

            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // isPlayingThisTrack is false whenever audioService is null, so these calls are never
            // reached without a bound service.
            if (isPlayingThisTrack() && audioService.isPlaying())
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);

            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);

            if ((seekBar != null) && (seekBar.getProgress() > 0))
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            if (audioCacheService.isCached(getCurrentUri()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Handles the ids that onCreateContextMenu adds; any other id goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final Intent downloadIntent;

        switch (item.getItemId()) {
            case 11: // download and play
            {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent from matching one created
                        // earlier, because PendingIntents differing only in extras count as equal.
                        // It replays the shown track once the download completes.
                        final int requestCode = RequestCodeSource.next();
                        final PendingIntent intent = Podcast_1611071245_40396a0322.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, intent);
                        } else {
                            // The fallback intent carries AUTOPLAY true and the play
                            // PendingIntent, whereas the plain download (id 12) sends AUTOPLAY
                            // false.
                            final Intent serviceIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                            serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", intent);

                            startService(serviceIntent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071245_40396a0322");
                    }
                }

                return true;
            }

            case 12: // download
            {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    downloadIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                return true;
            }

            case 13: // cancel download
            {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }

            // Streams regardless of the preferred play mode by forcing PlayerType.STREAM.
            case 14: // stream
            {
                playEpisode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071245_40396a0322");
                return true;
            }

            case 15: // play
            {
                playEpisode(playerType);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071245_40396a0322");
                return true;
            }

            case 16: // pause
            {
                // Pauses only when the service is on the shown track of this playlist;
                // pausePlayback repeats the same check.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }

                return true;
            }

            case 17: // stop
            {
                if (isPlaylistActive()) {
                    final Intent serviceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }

                return true;
            }

            case 18: // rewind
            {
                if (!isPlaylistActive()) {
                    return true;
                }

                audioService.seekTo(0);

                if ((audioCacheService != null) && (playlist != null)) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        audioCacheService.setItemProgress(audioItem.uri, 0);
                    }
                }

                if ((getSeekBar() != null) && isPlayingThisTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                return true;
            }

            case 19: // delete
            {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    downloadIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    startService(downloadIntent);
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back as "Track" in onCreate; -1 is saved when no track was loaded.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The seekBar field is nulled in onStop and reassigned by setupSeekBar, so this lookup fills
     * it again only when needed.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private boolean isDownloading(final String uri) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.CacheStatus status = audioCacheService.getItemStatus(uri);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Compares with the playlist's current index, not with the service's currentTrackIndex, which
     * isPlayingThisTrack uses.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True whenever the service holds this playlist and is positioned on the shown track, whether
     * it is playing, paused or stopped; callers combine it with isPlaying or isPaused.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Allows a download for any cache status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
     * so NONE, CANCELLED and ERROR all permit one. Returns false while the cache service is
     * unbound.
     */
    private boolean canDownload(final String uri) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.CacheStatus status = audioCacheService.getItemStatus(uri);
        final boolean canDownload = (status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);

        return canDownload;
    }

    /**
     * QUEUED or DOWNLOADING; false while the cache service is unbound.
     */
    private boolean isPending(final String uri) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.CacheStatus status = audioCacheService.getItemStatus(uri);
        return (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    private void pausePlayback() {
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
            // The cache is marked PAUSED before the PAUSE action is sent, so a reload of this
            // track already shows the paused status.
            if (audioCacheService != null) {
                audioCacheService.setItemStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }

            final Intent serviceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Does nothing unless trackIndex is valid in the playlist. While bound, it hands the playlist
     * to the service, sets player type 2 and enables the cache. Local files and live streams play
     * at once from the seek position. A remote file needs the cache service: if cached it plays,
     * in STREAM mode it streams, and otherwise it is downloaded with a PendingIntent that plays it
     * afterwards. Items that are neither local, live nor remote do nothing.
     */
    private void playEpisode(final PlayerType playerType) {
        final boolean validIndex = (playlist != null) && playlist.isValidIndex(trackIndex);
        if (validIndex) {
            if (audioService != null) {
                // load our playlist into the service
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            final AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                // local files and stream-only items are played directly
                if (item.isLocalFile() || item.type.isLiveStream()) {
                    final Intent serviceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);

                    // The seek bar position becomes the SEEK_TO start point and is stored as the
                    // item's progress, so a position dragged while stopped is where playback
                    // begins.
                    final int seekProgress = getSeekProgress();
                    serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekProgress);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(item.uri, seekProgress);
                    }
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startPlayService(serviceIntent);

                    return;
                }

                // Only remote files (not live streams) continue past this point.
                if (!item.type.isLiveStream() && item.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(item.uri)) {
                            final Intent serviceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);

                            final int seekProgress = getSeekProgress();
                            serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekProgress);
                            audioCacheService.setItemProgress(item.uri, seekProgress);

                            // Shows STREAMING rather than PLAYING when the service is already
                            // streaming this same URI.
                            if ((audioService != null) && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatusText(CacheItem.CacheStatus.STREAMING);
                            } else {
                                setStatusText(CacheItem.CacheStatus.PLAYING);
                            }

                            startPlayService(serviceIntent);

                            return;
                        }

                        if (playerType == PlayerType.STREAM) {
                            final Intent serviceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);

                            final int seekProgress = getSeekProgress();
                            serviceIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekProgress);
                            audioCacheService.setItemProgress(item.uri, seekProgress);

                            // Shows PLAYING rather than STREAMING when the service is already
                            // playing this URI from the cache.
                            if ((audioService != null) && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                setStatusText(CacheItem.CacheStatus.PLAYING);
                            } else {
                                setStatusText(CacheItem.CacheStatus.STREAMING);
                            }

                            startPlayService(serviceIntent);

                            return;
                        }

                        // check if we can start the download
                        if (!canDownload(item.uri)) {
                            return;
                        }

                        final String urlString = item.uri;
                        if ((urlString == null) || urlString.length() <= 0) {
                            return;
                        }

                        // The download needs external storage; without it a toast is shown and
                        // nothing is queued.
                        if (!ConnectivityHelper.isExternalStorageAvailable()) {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Progress is stored before the download is requested. The play intent
                        // plays it once the download completes.
                        audioCacheService.setItemProgress(item.uri, getSeekProgress());
                        if (!audioCacheService.startDownload(urlString, false, true,
                                Podcast_1611071245_40396a0322.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodeSource.next()))) {
                            // A false result from startDownload means the download was not queued,
                            // and a toast reports it.
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }

                    return;
                }
            }
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Every receiver
     * rejects empty URIs before comparing, so nothing matches while no track is loaded.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    private boolean isCurrentUri(final String uri) {
        return ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri()));
    }

    /**
     * STOPPED and READY clear the status line. Every other status shows its label from getLabel.
     */
    private void setStatusText(final CacheItem.CacheStatus status) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null) {
            if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY)) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Reports NONE while the cache service is unbound, which resolveStatus and loadTrack treat as
     * "nothing cached".
     */
    private CacheItem.CacheStatus getCacheStatus(final String fromUri) {
        if (audioCacheService != null) {
            return audioCacheService.getItemStatus(fromUri);
        }

        return CacheItem.CacheStatus.NONE;
    }

    private void setStatusMessage(final String text) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the item at the given index and makes it current. An index with no item, including -1,
     * leaves the screen and trackIndex unchanged. After the texts, it refreshes cache status,
     * progress, duration, menus and service state, then logs an analytics event.
     */
    private void loadTrack(final int trackIndex) {
        if (playlist != null) {
            AudioItem item;
            item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;
                String date = "";

                // A parseable date becomes a relative span rounded to minutes, such as an
                // abbreviated "3 hours ago". A date that cannot be parsed is shown as raw text,
                // and an empty date hides the date view.
                if ((item.date != null) && (item.date.length() > 0)) {
                    final Date dateParsed = DateParser.parse(item.date);
                    final Date currentDate = new Date();
                    if (dateParsed != null) {
                        final CharSequence span = DateUtils.getRelativeTimeSpanString(dateParsed.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = span.toString();
                    } else {
                        date = item.date;
                    }
                }

                final TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                final TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackText != null) {
                    if ((this.trackIndex != -1) && (playlist != null)) {
                        // Shows the 1-based position; index 2 in a 10-item playlist passes 3 and
                        // 10 to the x_of_y string.
                        final String trackDisplay = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
                        if (trackText != null) {
                            trackText.setText(trackDisplay);
                            trackText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackText != null) {
                            trackText.setVisibility(View.GONE);
                        }
                    }
                }

                final TextView dateText = (TextView) findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                final TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                final TextView authorViewLabel = (TextView) findViewById(R.id.artist_heading);
                final View artistSeparator = findViewById(R.id.artist_line);
                final TextView authorText = (TextView) findViewById(R.id.artist_text);

                // A missing artist counts as empty, which hides the heading, the separator line
                // and the text together.
                final String authors = (item.artist != null) ? item.artist : "";

                if (authors.length() > 0) {
                    if (authorViewLabel != null) {
                        authorViewLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (authorText != null) {
                        authorText.setText(authors);
                        authorText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (authorViewLabel != null) {
                        authorViewLabel.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (authorText != null) {
                        authorText.setVisibility(View.GONE);
                    }
                }

                updateStatusFromCache(item.uri);

                final boolean isDownloading = getCacheStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;

                // The download bar stays visible only while this item is downloading, so progress
                // broadcasts can keep updating it.
                if (!isDownloading) {
                    hideDownloadProgress();
                }

                restoreSeekProgress(item.uri);

                // The seek bar maximum is the item duration times 1000, matching the millisecond
                // positions that the service reports; a duration of 1800 gives 1800000. When the
                // duration is 0 or less, the previous maximum and total time stay.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateCancelMenu();
                updateDownloadMenus();

                updateFromService();

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AudioLabelFormatter.getLabel(this, selectedIndex) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Despite its name, it manages the go-to-current-track item. The item is visible when the
     * service holds this playlist, a track is loaded, and the playlist's current index differs
     * from it. The menu is rebuilt only when the visibility actually changes.
     */
    private void updateCancelMenu() {
        if (gotoCurrentTrackItem != null) {
            final boolean wasVisible = gotoCurrentTrackItem.isVisible();
            final boolean isVisible = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isCurrentTrack();

            if (wasVisible != isVisible) {
                gotoCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the same download, cancel and delete rules as onPrepareOptionsMenu, with cancel
     * following isDownloading. The menu is invalidated only if at least one visibility changed,
     * which avoids rebuilding it on every progress broadcast.
     */
    private void updateDownloadMenus() {
        boolean changed = false;

        if (audioCacheService != null && (playlist != null)) {
            final String uri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);

            final boolean canUpdate = (item != null) && item.isRemote() && !audioCacheService.isCached(uri);

            if (downloadItem != null) {
                final boolean visible = downloadItem.isVisible();
                final boolean shouldBeVisible = canUpdate && canDownload(uri);

                if (visible != shouldBeVisible) {
                    changed = true;
                    downloadItem.setVisible(shouldBeVisible);
                }
            }

            if (cancelDownloadItem != null) {
                final boolean visible = cancelDownloadItem.isVisible();
                final boolean shouldBeVisible = canUpdate && isDownloading(uri);

                if (visible != shouldBeVisible) {
                    changed = true;
                    cancelDownloadItem.setVisible(shouldBeVisible);
                }
            }

            if (deleteItem != null) {
                final boolean visible = deleteItem.isVisible();
                final boolean shouldBeVisible = (item != null) && item.isRemote() && audioCacheService.isCached(getCurrentUri());

                if (visible != shouldBeVisible) {
                    changed = true;
                    deleteItem.setVisible(shouldBeVisible);
                }
            }
        } else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                changed = true;
                downloadItem.setVisible(false);
            }

            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                changed = true;
                cancelDownloadItem.setVisible(false);
            }

            if ((deleteItem != null) && deleteItem.isVisible()) {
                changed = true;
                deleteItem.setVisible(false);
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns the cache status unless it is NONE or the cache is unbound. For example, a
     * downloaded episode that starts playing shows DOWNLOADED rather than the default PLAYING.
     */
    private CacheItem.CacheStatus resolveStatus(final String uri, final CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;

        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getItemStatus(uri);
        }

        if (cacheStatus == CacheItem.CacheStatus.NONE) {
            return defaultStatus;
        }

        return cacheStatus;
    }

    /**
     * Applies the service's current state with the same mapping as the STATE_CHANGED branch.
     * Unlike that branch, it does not first compare the service's item with the shown track.
     */
    private void updateFromService() {
        if (audioService == null) {
            return;
        }

        updatePlayButtons(audioService.isPlaying());
        final PlaybackState state = audioService.getState();

        if (state == PlaybackState.Playing) {
            setupSeekBar();
            startBlinking();
            setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
        } else if (state == PlaybackState.Paused) {
            stopBlinking();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            startBlinking();

            if (playlist != null) {
                final AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if ((audioCacheService == null) || !audioCacheService.isCached(currentItem.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Nothing is shown until the cache service is bound; its connection calls this again.
     */
    private void updateStatusFromCache(final String uri) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getItemStatus(uri));
        }
    }

    /**
     * Only a positive saved progress moves the seek bar and time. A zero or missing progress
     * leaves both as they were.
     */
    private void restoreSeekProgress(final String uri) {
        if (audioCacheService != null) {
            final int progress = audioCacheService.getItemProgress(uri);
            if ((progress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text resets even when the seek bar is missing.
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again and needs a bound service. If the service is prepared on
     * the shown track, the maximum, position and total time come from it in milliseconds, and a
     * running service schedules seekBarUpdater after 1000 ms. Otherwise the saved cache progress
     * is shown. The change listener is then reinstalled and the play/pause buttons updated.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if ((seekBar == null) || (audioService == null)) {
            return;
        }

        final boolean ourPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        final boolean ourTrack = ourPlaylist && (audioService.currentTrackIndex == trackIndex);

        if (audioService.isPrepared() && ourTrack) {
            final int duration = audioService.getDuration();
            seekBar.setMax(duration);

            final int currentPosition = audioService.getPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatMillis(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            final int totalDuration = audioService.getDuration();
            if (totalDuration > 0) {
                setTotalTime(TimeFormatter.formatMillis(totalDuration));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if ((audioCacheService != null) && (item != null)) {
                final int progress = audioCacheService.getItemProgress(item.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only changes made by the user count. The service seeks only when it is on the
                // shown track, but the progress is always stored in the cache, so a later
                // playEpisode starts from the dragged position.
                if (fromUser && (audioService != null)) {
                    if (audioService != null) {
                        final boolean ourPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean ourTrack = ourPlaylist && (audioService.currentTrackIndex == trackIndex);
                        if (ourTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(getCurrentUri(), progress);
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

        final boolean isPlayingThisTrack = ourTrack && audioService.isPlaying();
        updatePlayButtons(isPlayingThisTrack);
    }

    /**
     * Shows exactly one of the two buttons and routes taps on the surrounding view to pause while
     * playing, otherwise to play.
     */
    private void updatePlayButtons(boolean isPlayingThisTrack) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlayingThisTrack ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlayingThisTrack ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingThisTrack ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTime(final String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTime(final String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * The service is started before binding so it keeps running after this screen unbinds. When
     * not yet bound, onServiceConnected later calls setupSeekBar; when already bound, it is called
     * here.
     */
    private void startPlayService(final Intent intent) {
        startService(intent);

        if (!serviceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * While the service is playing, each run moves the bar to the service position and posts
     * itself again after 1000 ms. It stops rescheduling once playback pauses or stops, the service
     * unbinds, or onStop clears seekBar. A different track only skips the update.
     */
    private final Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar == null) || (audioService == null)) {
                return;
            }

            if (!(audioService.isPlaying() || audioService.isPaused())) {
                return;
            }

            boolean ourPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean ourTrack = ourPlaylist && (audioService.currentTrackIndex == trackIndex);
            if (ourTrack) {
                final int currentPosition = audioService.getPosition();

                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
    };

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    private void startBlinking() {
        // Does nothing until currentTimeView has been looked up by setCurrentTime. The view is
        // made visible straight away so blinking always begins from the shown state.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The bar hides once progress reaches the total; 500 of 1000 keeps it visible, 1000 of 1000
     * hides it.
     */
    private void setDownloadProgress(final int progressBytes, final int totalBytes) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setMax(totalBytes);
            downloadProgress.setProgress(progressBytes);
            downloadProgress.setVisibility(progressBytes < totalBytes ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reports raw download progress, cancellation and errors for the shown episode. Completion is
     * handled in the DOWNLOADED branch of AudioCacheServiceReceiver, which hides the bar and
     * switches the menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // check to see if it's our download item
                final String downloadUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if ((downloadUri != null) && (downloadUri.length() > 0)) {
                    final String thisUri = getCurrentUri();
                    if (downloadUri.equals(thisUri)) {
                        final long progressBytes = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.TOTAL_BYTES", 0);

                        // With a known total, the status shows "x of y" and the bar is scaled
                        // through toProgressUnits, which also turns the long byte counts into the
                        // ints the ProgressBar takes. A total of 0 means the size is unknown, so
                        // only the downloaded bytes are shown and the bar is left as it was.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            setDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                        } else {
                            setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateDownloadMenus();
                    }
                }
                return;
            }

            if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // check to see if it's our download item
                final String cachedUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if ((cachedUri != null) && (cachedUri.length() > 0)) {
                    final String thisUri = getCurrentUri();
                    if (cachedUri.equals(thisUri)) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenus();
                    }
                }
                return;
            }

            if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR".equals(action)) {
                // check to see if it's our download item
                final String cachedUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if ((cachedUri != null) && (cachedUri.length() > 0)) {
                    final String thisUri = getCurrentUri();
                    if (cachedUri.equals(thisUri)) {
                        // get the error message
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenus();
                    }
                }
                return;
            }
        }
    }
}
