/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete and share it. In onStart the activity binds to AudioService for
 * playback and to AudioCacheService for download state and saved positions, and registers three
 * local broadcast receivers; onStop saves the cache, unbinds both services and unregisters the
 * receivers. showTrack fills the header and details for trackIndex, then syncs the controls from
 * the cache and the service. The receivers feed playback state, position, track, download and
 * cache events back into the same status, seek bar and menu helpers. Most playback actions take
 * effect only when this screen's playlist matches the service's playlist and the service's current
 * track index equals trackIndex.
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
import com.mivorio.dev847738.app989449.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen for a single episode. Each piece of UI state (status text, seek bar, times,
 * play/pause buttons, menu items) is written through small helper methods that look up their views
 * lazily. Those helpers are shared by the lifecycle callbacks, the service connections and the
 * broadcast receivers.
 */
public class Podcast_1611071720_d6e99d30d5_Episode extends MivorioActivity {

    /**
     * Gates the download entries in the context menu and the download, cancel and delete items in
     * onPrepareOptionsMenu. Nothing in this class reassigns it, and being static it is shared by
     * every instance of the screen.
     */
    private static boolean downloadAllowed = true;

	/**
	 * Shared by every instance, so the reachability check keeps one checker rather than building
	 * one per activity.
	 */
	private static ParentChecker reachabilityChecker = new ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent screen can be reached, passing this activity
		// and the key "material".
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string-array resource, so they can change
		// without changing code.
		return getResources().getStringArray(R.array.activity_000_classes);
        }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1611071720_d6e99d30d5_activity_title);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * -1 means not yet resolved. onCreate resolves it once, and showTrack uses it to build the
     * analytics category label.
     */
    int colorThemeId = -1;

    /**
     * Broadcast receivers
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so each one is registered at most once per start/stop
     * cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Whether the audio service is currently bound
     */
    private boolean audioServiceBound;
    /**
     * Set just before bindService so a second onStart, or startAndBindPlayback, does not bind
     * again before onServiceConnected arrives. onStop clears it together with audioServiceBound.
     */
    private boolean audioBindPending;

    /**
     * Whether the audio cache service is currently bound
     */
    private boolean cacheServiceBound;
    /**
     * Set when the cache service has been started and a bind requested, so onStart does not repeat
     * that work. It is reset in onStop after unbinding.
     */
    private boolean cacheServiceStarted;

    /**
     * Reference to broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Reference to the current playlist
     */
    private Playlist playlist;

    /**
     * The index of this track in the playlist
     */
    private int trackIndex = -1;

    /**
     * Whether to show the share link
     */
    private boolean shareEnabled = true;

    /**
     * The preferred mode of playback
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Primary toolbar color of the theme in use.
     */
    private int toolbarColor;

    /**
     * Handler for delayed status updates
     */
    private final Handler handler = new Handler();

    /**
     * Menu items that we need to hide/show
     */
    private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;

    /**
     * Reference to the progress widget in the control bar
     */
    private ProgressBar downloadProgress;

    /**
     * Reference to the seek bar in the control bar
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime. This is also the view the status blinker toggles, so
     * blinking does nothing until it has been found.
     */
    private TextView currentTimeText;
    /**
     * Looked up lazily by setTotalTime.
     */
    private TextView totalTimeText;

    /**
     * Looked up lazily by setStatusUpdate and setStatusMessage, and nulled in onStop so the next
     * lookup finds the view again.
     */
    private TextView statusText;
    /**
     * Flipped on every blinker tick. When true, the next tick shows the current-time text; when
     * false, it hides it.
     */
    private boolean statusBlinkOn;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tapping the whole button row does the same as the visible button: setPlayPauseVisibility
     * attaches the pause listener while playing and the play listener otherwise.
     */
    private View buttonsLayout;

    /**
     * Tint color for system controls (play, pause)
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Play and pause button listeners
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Both listeners are created once, so setPlayPauseVisibility can swap them on the buttons row
     * without allocating new ones.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * This defines the behavior when the play button is clicked
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Uses the play mode last read from preferences in onStart, which decides whether an
            // uncached remote episode is streamed or downloaded.
            playCurrentTrack(playbackMode);
            // The returned title is not used here; the analytics event below uses fixed labels.
            getActivityTitleForAnalytics();
            // Records one play event per tap, whatever playCurrentTrack ends up doing.
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071720_d6e99d30d5");
        }
    }

    /**
     * This defines the behavior when the pause button is clicked
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // pausePlayback checks that the service is on this exact track, so tapping pause on
            // another episode's screen does nothing.
            pausePlayback();
        }
    }

    /**
     * Connection to the audio service
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs on the main thread after bindService succeeds. It decides whether this screen's
        // playlist or the service's playlist wins, then refreshes the UI.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder hands over the service through serviceReference; if that yields null, the
            // connection is left unmarked and nothing else is done.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            // Marked bound before refreshPlaybackUi so later calls see a live service.
            audioServiceBound = true;
            // Brings the seek bar, times and play/pause buttons in line with whatever the service
            // is already doing.
            refreshPlaybackUi();

            // A playlist is held only when onStart or onNewIntent obtained one from the playlist
            // manager.
            if (playlist != null) {
                // If we have a playlist, ensure that the current playlist isn't preparing to play something
                //  if it is not the same list
                final Playlist currentPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist means nothing is queued there, so the else
                // branch hands ours over straight away.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Adopting the service's own instance makes this screen and the service share
                    // one object, so current index and state changes are seen by both.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Same playlist, use the existing playlist instead of our new one
                        playlist = currentPlaylist;
                    } else {
                        // A different playlist that is preparing, playing or paused keeps the
                        // service; only an idle one is replaced.
                        if (currentPlaylist.state == PlaybackState.Preparing
                                || currentPlaylist.state == PlaybackState.Playing
                                || currentPlaylist.state == PlaybackState.Paused) {
                            // Another playlist is active, leave the audio service's playlist alone
                        } else {
                            // Replacing the service playlist does not start playback; playback
                            // starts only from playCurrentTrack or the context and options menus.
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the same value this activity puts into every PLAY
                            // and START intent and checks in broadcasts and on reconnect.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto-current-track item depends on the service playlist, so the options menu
                // is rebuilt through onPrepareOptionsMenu.
                supportInvalidateOptionsMenu();

                // State has changed, update the status indicator
                if (audioService != null
                    && playlist.getCurrentIndex() == trackIndex
                    && audioService.state == PlaybackState.Paused) {
                    // Blinking starts only when the playlist's current item is also the item the
                    // service reports, so a paused service on another episode does not blink here.
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.matches(audioService.getCurrentItem())) {
                        startStatusBlink();
                    }
                }

            } else {
                // No playlist set, try to get the playlist from the audio service
                final Playlist currentPlaylist = audioService.getPlaylist();
                // Without our own playlist, the service's playlist is reused only if it is
                // non-empty and was set with player type 2.
                if (currentPlaylist != null
                    && currentPlaylist.size() > 0
                    && audioService.getPlayerType() == 2) {
                    // The runtime class name of this instance is compared with the class name
                    // recorded on the playlist.
                    final String className = Podcast_1611071720_d6e99d30d5_Episode.this.getClass().getName();
                    // An exact match is tried first; otherwise any class name containing the
                    // playlist's fragment is accepted.
                    if (
                        // Try to match the full class name first
                        className.equals(currentPlaylist.className)
                            // Then check if the suffix matches as well
                            || className.contains(currentPlaylist.classNameFragment)
                        ) {

                        playlist = currentPlaylist;
                        // Shows whichever track the adopted playlist is currently on.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Called when the service process dies. The fields are cleared so every helper treats
            // the service as absent until it reconnects.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Reference to the audio service this activity controls
     */
    private AudioService audioService;

    /**
     * Connection to the audio cache service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Loads the cache files and then brings status, progress and menu items for the shown
        // track up to date.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The service comes through serviceReference and may be null, but the bound flag is
            // set either way so onStart does not bind again.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Whenever we successfully bind to this service
            //  start the cache for this activity
            if (cacheService != null) {
                // Selects the shared cache file first and then merges this screen's own file into
                // it; loadAndMerge relies on selectFile having run before it.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1611071720_d6e99d30d5_cache.dat");
                if (playlist != null) {
                    // The shown track is used, not the playlist's current one, since this screen
                    // may display a different episode.
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {

                        // Set current status from the cache
                        updateStatusFromCache(item.uri);

                        // True when the service is on this same playlist and track, so its live
                        // position should win over the saved one.
                        boolean isCurrentTrackAndService = false;

                        // Check if the audio service is playing the same track
                        if (audioService != null) {
                            final Playlist tmpPlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(tmpPlaylist)
                                && audioService.currentTrackIndex == trackIndex) {
                                isCurrentTrackAndService = true;
                            }
                        }

                        // If the service is already on this track, its live position comes through
                        // refreshPlaybackUi and position broadcasts, so the saved position is not
                        // applied over it.
                        if (!isCurrentTrackAndService) {
                            // Restore the saved position unless the service is already on this track
                            restoreProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility depends on cache status, which is
                    // only known once the service is bound.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Clearing the reference makes every download helper fall back to its no-cache
            // behaviour.
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Reference to the audio cache service
     */
    private AudioCacheService cacheService;

    /**
     * Returns the URI of the track shown on this screen, or an empty string
     */
    private String getCurrentUri() {
        // Walks playlist then item; when either is missing, the empty string is returned.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        // An empty string never matches a broadcast, because isCurrentUri and the receivers reject
        // empty URIs before comparing.
        return "";
    }

    /**
     * Used to determine if the given URI is the one of the track we are displaying
     */
    private boolean isCurrentUri(final String currentUri) {
        // Null or empty input returns false before any comparison, so a screen with no item never
        // claims an update.
        return currentUri != null && currentUri.length() > 0 && currentUri.equals(getCurrentUri());
    }

    /**
     * Returns true if this track is the current track of the playlist
     */
    private boolean isCurrentTrack() {
        // Compares with the playlist's own current index only; it does not check whether the
        // service is on this playlist.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Returns true if this track is the one loaded in the audio service
     */
    private boolean isPlayingThisTrack() {
        // All four conditions must hold: a service, a playlist, the same playlist in the service,
        // and the service's track index equal to trackIndex.
        return audioService != null
                       && playlist != null
                       && playlist.isSamePlaylist(audioService.getPlaylist())
                       && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * If the file has not been downloaded, then allow the download
     */
    private boolean canDownload(final String uri) {
        // Without the cache service no status is known, so downloading is not offered.
        if (cacheService == null) {
            return false;
        }
        // Any other status allows a download. For example ERROR or CANCELLED returns true, while
        // QUEUED returns false.
        final CacheStatus status = cacheService.getItemStatus(uri);
        // Order of checks does not matter; each excluded status means a copy is pending, present
        // or in use.
        return status != CacheStatus.QUEUED
            && status != CacheStatus.DOWNLOADING
            && status != CacheStatus.DOWNLOADED
            && status != CacheStatus.PLAYING;
    }

    /**
     * Returns true if the file is being downloaded
     */
    private boolean isDownloading(final String uri) {
        // Without the cache service the item is treated as not downloading.
        if (cacheService == null) {
            return false;
        }
        // Only an active transfer counts; a QUEUED item returns false here.
        final CacheStatus status = cacheService.getItemStatus(uri);
        return status == CacheStatus.DOWNLOADING;
    }

    /**
     * Returns true if the file is queued for download or being downloaded
     */
    private boolean isQueuedOrDownloading(final String uri) {
        // Without the cache service nothing is reported as queued or downloading.
        if (cacheService == null) {
            return false;
        }
        // Used for the cancel entries, which should also cover items still waiting in the queue.
        final CacheStatus status = cacheService.getItemStatus(uri);
        return status == CacheStatus.QUEUED
            || status == CacheStatus.DOWNLOADING;
    }

    @Override
    public void onCreate(final Bundle icicle) {
        // The superclass call comes first because it sets the content view and toolbar that the
        // lookups below rely on.
        super.onCreate(icicle);

        // Kept for onStart and onStop, which register and unregister the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title from resource id
        setToolbarTitle(R.string.Podcast_1611071720_d6e99d30d5_activity_title);

        // Pull in the reference to the static ViewStub
        //  for controlling playback
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is absent if the layout does not provide playback controls; then nothing is
        // inflated.
        if (viewStub != null) {
            // The control bar is inflated from episode_controls into the stub's place.
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id set in its own layout.
            viewStub.setInflatedId(ViewStub.NO_ID);
            // A null inflate result hides the stub so no empty space is left.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Lookup the components that need to be pulled in
        //  from the dynamic resource
        if (playButton == null) {
            // Looked up after inflation, since the play button lives in the inflated control
            // layout.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the button row opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null) {
            // The whole button row is also clickable; setPlayPauseVisibility chooses its listener.
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        // Resolved once per instance; the -1 check keeps a value that is already set.
        if (colorThemeId == -1) {
            // The label id for this podcast is looked up through AudioLabelFormatter.
            colorThemeId = AudioLabelFormatter.resolveId(this, "com.mivorio.dev847738.app989449.Podcast_1611071720_d6e99d30d5");
        }

        // If a value is provided in a saved state, then
        //  use it
        if (icicle != null) {
            // Bundle.getInt returns 0 when the key is absent, so this assumes onSaveInstanceState
            // wrote "Track".
            trackIndex = icicle.getInt("Track");
            // The restored track is shown now only when a playlist is already held and the index
            // was set.
            if (playlist != null && trackIndex != -1) {
                // If there is already a playlist, ensure that we call showTrack
                //  now so the restored track is shown
                showTrack(trackIndex);
            }
        }

        // If no track was restored, show the track passed in the intent
        if (playlist != null && trackIndex == -1) {
            // The launching intent supplies TRACK_INDEX, or -1 when it has none.
            final Intent intent = getIntent();
            if (intent != null) {

                // Grab the track index to show if one is provided
                final int index = intent.getIntExtra("TRACK_INDEX", -1);

                // Grab the current playlist
                playlist = Podcast_1611071720_d6e99d30d5_PlaylistManager.getCurrentPlaylist();

                // Show the track from this playlist
                showTrack(index);
            }
        }

        // Load the ad
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Force the stream to use the music channel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyAccentColor to take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyAccentColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int primaryDarkColor) {

        // -1 means no primary swatch color arrived, so the default backgrounds are kept.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            // Lookup the components that need to be pulled in
            //  from the dynamic resource
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                // The control bar background takes the toolbar color.
                layout.setBackgroundColor(toolbarColor);
            }

            final LinearLayout layout2 = (LinearLayout) findViewById(R.id.episode_header);
            if (layout2 != null) {
                // The episode header takes the toolbar color too, so both match the toolbar.
                layout2.setBackgroundColor(toolbarColor);
            }
        }

        // The dark swatch color becomes the tint; if it is -1, applyAccentColor falls back to the
        // theme.
        applyAccentColor(primaryDarkColor);
    }

    /**
     * Resolves the tint color and applies it to the play and pause icons and to the time, status,
     * track and date texts. Each view is looked up fresh and skipped if absent.
     */
    private void applyAccentColor(final int accentColor) {
        // Without an explicit color, take the tint from the toolbar theme
        if (accentColor == -1) {
            // A zero result means the theme has no toolbar_theme attribute, so tintColor keeps its
            // previous value.
            final int defaultAccentResource = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (defaultAccentResource != 0) {
                // The tint is read from a context themed with the toolbar theme, not from the
                // activity's own theme.
                tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, defaultAccentResource));
            }
        } else {
            // An explicit color is used as it is, with no check of its alpha.
            tintColor = accentColor;
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape and replaces its colors with the tint.
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        final TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }

        // Header text
        final TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        final TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    @Override
    public void onStart() {
        // Runs on every return to the foreground; it resolves the playlist and track, binds both
        // services and registers the receivers.
        super.onStart();

        // Takes the manager's current playlist only if none is held yet, so a playlist adopted
        // from the service stays.
        if (playlist == null) {
            playlist = Podcast_1611071720_d6e99d30d5_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A known trackIndex, for example one restored from saved state, takes precedence over
            // the intent extra.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int index = intent.getIntExtra("TRACK_INDEX", -1);
                    // Without a TRACK_INDEX extra nothing is shown and trackIndex stays -1.
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Re-read on each start so a change made on the preferences screen takes effect when the
        // user comes back.
        playbackMode = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service so we can programmatically change properties, etc
        if (!audioServiceBound && !audioBindPending) {
            // Set before bindService so a repeated onStart before onServiceConnected does not bind
            // twice.
            audioBindPending = true;
            // The service is bound with the START action and player type 2, the same value used in
            // the PLAY intents.
            final Intent audioServiceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarted) {
            // Marked before starting so a later onStart before the connection arrives does not
            // repeat the work.
            cacheServiceStarted = true;

            final Intent audioServiceIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(audioServiceIntent);

            // Bind to the cache service
            bindService(audioServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheServiceBound && cacheService != null) {
            // The cache service is already bound, just reload the cached entries
            cacheService.selectFile("audio_cache.dat");
            // While still bound, the cache files are reselected and merged again to pick up
            // changes made elsewhere.
            cacheService.loadAndMerge("Podcast_1611071720_d6e99d30d5_cache.dat");
        }

        // The service broadcasts state, now-playing text, position, track and error events;
        // AudioServiceReceiver handles them.
        if (audioServiceReceiver == null) {

            final IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
            // The filter carries the default category as well as the actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // File downloader progress, cancel and error events go to FileDownloaderReceiver, which
        // drives the download progress bar.
        if (fileDownloaderReceiver == null) {

            final IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Cache service events for loaded files, downloads, deletes, cancels, errors and status
        // changes go to AudioCacheServiceReceiver.
        if (cacheServiceReceiver == null) {

            final IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // Refreshes the playback UI once more after binding is requested; without a bound service
        // this does nothing, and onServiceConnected repeats it later.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        // Adds nothing beyond the superclass.
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes a later onStart read TRACK_INDEX from the new intent instead of the
            // first one.
            setIntent(intent);
            // A null current playlist keeps the one already held.
            Playlist playlist = Podcast_1611071720_d6e99d30d5_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // Without a TRACK_INDEX extra the shown track stays as it is.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Adds an entry only if its id is not present, so the same id is never listed twice when the
     * menu is rebuilt.
     */
    private static void addMenuItemIfAbsent(final ContextMenu menu, final int id, final int title) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, title);
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        // The superclass adds its own entries first; the entries below use ids 11 to 19.
        super.onCreateContextMenu(menu, view, menuInfo);
        // Returns early on a null menu, before any entry is added.
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Manage any download options
        if (cacheService != null && playlist != null) {
            // The entries depend on the shown track; remote episodes that are not cached get
            // download and stream entries.
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null
                    && item.isRemote()
                    && !cacheService.isCached(getCurrentUri())) {
                // Id 11 downloads and then plays, id 12 only downloads; both need a status from
                // which canDownload allows a new download.
                if (downloadAllowed && canDownload(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                // Id 13 cancels while the item is queued or downloading.
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Stream (id 14) is offered unless the item is already streaming, downloading,
                // downloaded, playing or paused; for example NONE or ERROR allows it.
                boolean canStream = false;
                if (cacheService != null) {
                    final CacheStatus itemStatus = cacheService.getItemStatus(getCurrentUri());
                    canStream = itemStatus != CacheStatus.STREAMING
                                    && itemStatus != CacheStatus.DOWNLOADING
                                    && itemStatus != CacheStatus.DOWNLOADED
                                    && itemStatus != CacheStatus.PLAYING
                                    && itemStatus != CacheStatus.PAUSED;
                }
                if (canStream) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause (id 16) only while the service is playing this exact track.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                // Stop (id 17) while this track is playing or paused in the service.
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService != null)  {
                // For local or cached items, play (id 15) is offered unless this track is already
                // playing.
                if (!(isPlayingThisTrack()
                              && audioService.isPlaying())) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service bound, isPlayingThisTrack returns false, so play is always
                // offered and audioService is never dereferenced.
                if (!(isPlayingThisTrack()
                         && audioService.isPlaying())) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            }

            // Rewind (id 18) appears only when the seek bar is past the start.
            if (seekBar != null) {
                final int progress = seekBar.getProgress();
                if (progress > 0) {
                    addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            // Delete (id 19) appears for any cached copy of the shown track, whatever branch ran
            // above.
            if (cacheService.isCached(getCurrentUri())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Ids 11 to 19 match the entries added in onCreateContextMenu; other ids go to the
        // superclass.
        switch (item.getItemId()) {
            case 19:
                // With the service bound the delete runs directly; otherwise a DELETE intent
                // starts the service with the URI as an extra.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    final Intent deleteIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;

            case 11:

                // Needs the shown item for its title, which goes into the pending intent that
                // plays the track after the download.
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        // Each download-and-play request takes a new request code from
                        // RequestCodeSource for its pending intent.
                        final int rc = RequestCodeSource.next();
                        final PendingIntent pendingIntent = Podcast_1611071720_d6e99d30d5.createPlayPendingIntent(
                                this, playlist, trackIndex, playlistItem.title, rc);

                        if (cacheService != null) {
                            // The same pending intent goes either to startDownload or, without a
                            // bound service, into the DOWNLOAD intent with AUTOPLAY set to true.
                            cacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                            downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071720_d6e99d30d5");
                    }
                }
                return true;

            case 12:
                // A plain download: the fallback intent sets AUTOPLAY to false and carries no
                // pending intent.
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null,
                             getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case 13:
                // Cancelling needs the bound service; without it the item is consumed and nothing
                // happens.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case 14:
                // Stream forces STREAM mode whatever the saved preference says.
                playCurrentTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071720_d6e99d30d5");
                return true;

            case 15:
                // Play uses the preferred mode, which for an uncached remote item may start a
                // download instead of streaming.
                playCurrentTrack(playbackMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071720_d6e99d30d5");
                return true;

            case 16:
                // Pause works only for this exact track, and pausePlayback checks the same
                // condition again.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;

            case 18:
                // Rewinding acts on the service's current track, not necessarily the shown one, as
                // long as both use the same playlist.
                if (isPlaylistActive()) {
                    // The saved position of the playlist's current item is reset too, so a later
                    // restore does not jump back.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        final AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            cacheService.setItemProgress(playlistItem.uri, 0);
                        }
                    }
                    // The seek bar is cleared only when the rewound track is the one on this
                    // screen.
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 17:
                if (isPlaylistActive()) {
                    // Stop is sent as a STOP intent to the service rather than called on the bound
                    // instance.
                    final Intent audioServiceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioServiceIntent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onPause() {
        // Adds nothing beyond the superclass.
        super.onPause();
    }

    @Override
    public void onStop() {
        // Saves the cache, releases both services and unregisters the receivers, in that order.
        super.onStop();

        // Saving comes before unbinding, while the cache service reference may still be held.
        AudioCacheService.requestSave(this, cacheService);

        // If bound, then unbind from the services
        if (audioServiceBound || audioBindPending) {
            // The pending flag also triggers unbind, because bindService was already called even
            // if onServiceConnected has not run yet.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;
        }
        // The cache service was also started with startService, so unbinding does not stop it.
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        // Each receiver is unregistered and nulled so onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Dropping the cached views makes the next lookups find them again after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Adds nothing beyond the superclass.
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish runs before the superclass back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same ad container used in onCreate.
        super.onDelayedAdLoad();
        // Load the ad
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saves the shown track so onCreate can restore it; -1 is saved when no track has been
        // shown.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Adds nothing beyond the superclass.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // The four menu items are kept in fields so later state changes can show or hide them
        // without the menu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // shareEnabled starts true and nothing here clears it, so the share item is shown as an
        // action with the share icon.
        if (shareEnabled) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The superclass overload takes the inflater, the menu and a flag set to true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shows goto-current-track only when the service plays this playlist and its current track is
     * not the shown one. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentItem != null) {
            final boolean canDisplayGoToMenu
                    = audioService != null
                              && trackIndex != -1
                              && isPlaylistActive()
                              && !isCurrentTrack();
            // Comparing first keeps repeated calls, for example from each PLAYING broadcast, from
            // rebuilding the menu every time.
            if (gotoCurrentItem.isVisible() != canDisplayGoToMenu) {
                gotoCurrentItem.setVisible(canDisplayGoToMenu);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates download, cancel and delete visibility from cache status and collects a single
     * invalidate for all three.
     */
    private void updateDownloadMenuItems() {
        boolean invalidate = false;
        if (cacheService != null && playlist != null) {
            final String uri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote items that are not yet cached.
            final boolean isDownloadableItem = item != null
                                             && item.isRemote()
                                             && !cacheService.isCached(uri);

            if (downloadItem != null) {
                // Download needs a status from which canDownload allows a new download.
                final boolean newVisible = isDownloadableItem && canDownload(uri);
                if(downloadItem.isVisible() != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Unlike the cancel check in onPrepareOptionsMenu, this one uses isDownloading, so
                // a QUEUED item hides cancel here.
                final boolean newVisible = isDownloadableItem && isDownloading(uri);
                if(cancelDownloadItem.isVisible() != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                // Delete applies only to remote items that are cached.
                final boolean newVisible = item != null && item.isRemote() && cacheService.isCached(uri);
                if (deleteItem.isVisible() != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        } else {
            // Without the cache service or playlist all three items are hidden.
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

        // One invalidate covers all changes made above.
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Recomputed each time the menu is prepared, from the playlist's current index and the
        // service's playlist.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                final boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int index = playlist.getCurrentIndex();
                    // For example, with the service on this playlist, index 3 and trackIndex 5,
                    // the item shows; with index 5 or -1 it hides.
                    gotoCurrentItem.setVisible(currentPlaylist
                            && index != -1
                            && index != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // downloadAllowed also gates these items, so when it is false all three are hidden.
        if (downloadAllowed && cacheService != null && playlist != null) {
            final String uri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean isDownloadableItem = item != null
                                                   && item.isRemote()
                                                   && !cacheService.isCached(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadableItem && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                // Cancel also covers items still queued for download.
                cancelDownloadItem.setVisible(isDownloadableItem && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(uri));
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

        // The superclass gets the menu after these visibility changes.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case R.id.preferences:
                // Opens the preferences screen; onStart reads the play mode again on return.
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            case R.id.cancel_download:
                // Cancelling needs the bound service, as in the context menu.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.download:
                // Same as context entry 12: a direct download, or a DOWNLOAD intent with AUTOPLAY
                // false.
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null,
                             getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.delete:
                // Same as context entry 19: a direct delete, or a DELETE intent to the cache
                // service.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    final Intent deleteIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // Shows the playlist's current track, or a toast when the playlist has none or
                    // no playlist is held.
                    final int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.rewind:
                // Same as context entry 18, resetting the service position, the saved progress
                // and, for this track, the seek bar.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        final AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            cacheService.setItemProgress(playlistItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                // Sends STOP only when the service holds this screen's playlist.
                if (isPlaylistActive()) {
                    final Intent audioServiceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioServiceIntent);
                }
                return true;

            // Builds the share text. For example, title Intro, author Host, album Show and a
            // parseable date give "Intro (Host, Show, <abbreviated date>) <uri>".
            case R.id.share: {
                // default to the title of this screen
                String message = getTitle().toString();

                // Without a playlist the activity title is shared; without an item an empty string
                // is shared.
                if (playlist != null) {
                    String shareText = "";
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String episodeTitle = audioItem.title;
                        final String author = audioItem.author;
                        final String album = audioItem.album;
                        final String publishedAt = audioItem.date;

                        final boolean hasAuthor = author != null && author.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasDate = publishedAt != null && publishedAt.length() > 0;
                        // The parentheses are added only if at least one of author, album or date
                        // is present.
                        if (hasAuthor || hasAlbum || hasDate) {
                            String details = episodeTitle + " (";
                            if (hasAuthor) {
                                details += author;
                                if (hasAlbum) {
                                    details += ", " + album;
                                }
                                if (hasDate) {
                                    // A date that cannot be parsed is left out, so "Intro (Host"
                                    // becomes "Intro (Host)".
                                    final Date date = DateParser.parse(publishedAt);
                                    if (date != null) {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details += album;
                                if (hasDate) {
                                    final Date date = DateParser.parse(publishedAt);
                                    if (date != null) {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                // With only a date, the parentheses hold just the formatted date.
                                final Date date = DateParser.parse(publishedAt);
                                if (date != null) {
                                    details += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            episodeTitle = details + ")";
                        }

                        // The item's URI follows the title after a single space.
                        shareText = episodeTitle + " " + audioItem.uri;
                    }
                    message = shareText;
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                // The listening_to string wraps the message before it is sent as plain text.
                final String messageString = getString(R.string.listening_to, message);
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageString);
                startActivity(shareIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the broadcast information posted by the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Playback state, position, track and error broadcasts update this screen; now-playing
         * text changes are received but ignored.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // STATE_CHANGED carries the state name, the player type and the current item.
            if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {

                final String state = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
                final int type = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);
                final AudioItem complete = intent.getParcelableExtra("com.mivorio.dev847738.app989449.extra.CURRENT_ITEM");

                // Reset the controls if this is not for our screen
                if (type == 2 && playlist != null
                    && complete != null && playlist.getCurrentIndex() == trackIndex
                    && complete.matches(playlist.getCurrentItem())) {
                } else {
                    // Any other broadcast means something else is playing, so the seek bar,
                    // buttons and blinking are reset and the handler returns.
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    stopStatusBlink();
                    return;
                }

                // Enum.valueOf throws for a null or unknown state name, so the state extra must be
                // a PlaybackState name.
                final PlaybackState newState = PlaybackState.valueOf(state);

                // Update the button bar
                setPlayPauseVisibility(newState == PlaybackState.Playing);

                if (newState == PlaybackState.Playing) {
                    refreshPlaybackUi();

                    stopStatusBlink();
                    // A cached status such as STREAMING is preferred; PLAYING is shown only when
                    // the cache has no status.
                    setStatusUpdate(getStatusOrDefault(getCurrentUri(), CacheStatus.PLAYING));

                } else if (newState == PlaybackState.Paused) {
                    startStatusBlink();
                    // Paused blinks the time and shows the PAUSED label.
                    setStatusUpdate(CacheStatus.PAUSED);

                } else if (newState == PlaybackState.Stopped) {
                    resetSeekBar();
                    stopStatusBlink();
                    // After a stop the cache status, if any, is shown; otherwise STOPPED, which
                    // setStatusUpdate renders as empty text.
                    setStatusUpdate(getStatusOrDefault(getCurrentUri(), CacheStatus.STOPPED));

                } else if (newState == PlaybackState.Preparing) {
                    stopStatusBlink();

                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(trackIndex);
                        // Buffering shows only for remote items with no cached copy, or when the
                        // cache service is not bound.
                        if (item != null && item.isRemote()
                            && (cacheService == null
                                    || !cacheService.isCached(item.uri))) {
                            // Only buffer if they aren't already loading from cache
                            final String buffering = getString(R.string.buffering);
                            setStatusMessage(buffering);
                        }
                    }
                }

                // The same state string is parsed again; after PLAYING the goto-current item is
                // recomputed.
                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                    updateGotoMenuItem();
                }

            } else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates for other files are ignored by isCurrentUri.
                final String fileUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if (isCurrentUri(fileUri)) {
                    // The position defaults to 0 when the extra is missing.
                    final int pos = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }

                    if (cacheService != null) {
                        // Each position update is also saved as the item's progress, so
                        // restoreProgress can resume from it.
                        cacheService.setItemProgress(fileUri, pos);
                    }
                }


            } else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {

                // Show the new track if it changed
                final int track = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", -1);

                // A track change is followed only while the service is on this screen's playlist.
                if (track != trackIndex && isPlaylistActive()) {
                    showTrack(track);
                }

            } else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
                // The ERROR status is set only while the audio service is bound.
                if (audioService != null) {
                    setStatusUpdate(CacheStatus.ERROR);
                }
            }

        }
    }

    /**
     * Looks the seek bar up only when the field is null, for example after onStop cleared it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service is bound and holds the same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Pauses playback of the item in this track screen
     */
    private void pausePlayback() {
        // Pauses only when the service is on this screen's playlist and at this track index.
        final boolean isCurrentPlaylist = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        final boolean isCurrentTrackAndService = isCurrentPlaylist
                && audioService.currentTrackIndex == trackIndex;

        if (isCurrentTrackAndService) {
            if (cacheService != null) {
                // The cache status is marked PAUSED before the PAUSE intent is sent.
                cacheService.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
            // Ask the audio service to pause
            final Intent audioServiceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            // Pause is sent as a service intent, not called on the bound instance.
            startService(audioServiceIntent);
        }
    }

    /**
     * Returns the current seek bar position for the current track
     */
    private int getSeekProgress() {
        // Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Plays, streams or downloads the current track depending on its state and the requested mode
     */
    private void playCurrentTrack(final PlayerType requestedPlayMode) {

        // An invalid trackIndex, for example -1, does nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            // The service gets this playlist, player type 2 and cache use before the PLAY intent,
            // so the intent's TRACK_INDEX refers to this playlist.
            if (audioService != null) {
                // Hand this playlist to the audio service
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            // Play the current file
            final AudioItem playlistItem = playlist.getItem(trackIndex);
            if (playlistItem != null) {

                // Local and asset files are played at once without consulting the cache service.
                if (playlistItem.isLocalFile()
                    || playlistItem.isAsset()) {

                    // If this track is a local or cached file, then just play it
                    final Intent audioServiceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
                    audioServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);

                    final int seekProgress = getSeekProgress();
                    audioServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekProgress);
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlistItem.uri, seekProgress);
                    }
                    // The status is set to PLAYING before the service reports back, giving
                    // immediate feedback.
                    setStatusUpdate(CacheStatus.PLAYING);

                    // Starts the service with the intent and binds it if it is not bound.
                    startAndBindPlayback(audioServiceIntent);

                } else if (!playlistItem.type.isLiveStream()) {

                    // Downloadable items are played from the cache, streamed
                    //  or downloaded first
                    if (playlistItem.isRemote()) {

                        if (cacheService != null) {
                            // A cached copy is played directly whatever the preferred mode is.
                            if (cacheService.isCached(playlistItem.uri)) {
                                final Intent audioServiceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                audioServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
                                audioServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);

                                final int seekProgress = getSeekProgress();
                                audioServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekProgress);
                                cacheService.setItemProgress(playlistItem.uri, seekProgress);

                                // If the service is already streaming this item, the STREAMING
                                // label is kept instead of switching to PLAYING.
                                if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    // If already streaming to the cache, then continue streaming
                                    setStatusUpdate(CacheStatus.STREAMING);
                                } else {
                                    // Otherwise play from the cache
                                    setStatusUpdate(CacheStatus.PLAYING);
                                }
                                startAndBindPlayback(audioServiceIntent);
                            } else if (requestedPlayMode == PlayerType.STREAM) {
                                // Stream the file through the audio service
                                final Intent audioServiceIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                audioServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
                                audioServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);

                                final int seekProgress = getSeekProgress();
                                audioServiceIntent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekProgress);
                                cacheService.setItemProgress(playlistItem.uri, seekProgress);

                                // If the service is already playing this item from the cache,
                                // PLAYING is shown instead of STREAMING.
                                if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                    // If already downloaded, continue playing
                                    setStatusUpdate(CacheStatus.PLAYING);
                                } else {
                                    // Otherwise mark it as streaming
                                    setStatusUpdate(CacheStatus.STREAMING);
                                }

                                startAndBindPlayback(audioServiceIntent);

                            } else if (canDownload(playlistItem.uri)) {
                                // Start the download without prompting if this is a downloadable file
                                final String fromUri = playlistItem.uri;
                                // A null or empty URI starts no download.
                                if (fromUri != null && fromUri.length() > 0) {

                                    // Check that external storage is available
                                    if (ConnectivityHelper.isExternalStorageAvailable()) {

                                        // Remember the current position before downloading
                                        cacheService.setItemProgress(playlistItem.uri, getSeekProgress());

                                        // A false result from startDownload shows the error toast.
                                        if (!cacheService.startDownload(fromUri, false, true,
                                                Podcast_1611071720_d6e99d30d5.createPlayPendingIntent(this, playlist, trackIndex, playlistItem.title, RequestCodeSource.next()))) {
                                            // A false result from startDownload means the download
                                            // could not start, and an error toast is shown.
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // Without external storage, only a toast is shown and
                                        // nothing is queued.
                                        Toast.makeText(this,
                                                R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Remote non-live items need the cache service; without it only a
                            // toast is shown.
                            Toast.makeText(this,
                                R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the item's cache status label; with no cache service nothing changes.
     */
    private void updateStatusFromCache(final String fileUri) {
        if (cacheService != null) {
            final CacheStatus cacheStatus = cacheService.getItemStatus(fileUri);
            setStatusUpdate(cacheStatus);
        }
    }

    /**
     * Moves the seek bar and current time to the saved position; a saved value of 0 or less leaves
     * both as they are.
     */
    private void restoreProgress(final String fileUri) {
        if (cacheService != null) {
            final int currentProgress = cacheService.getItemProgress(fileUri);
            if (currentProgress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(currentProgress);
                    // The saved progress is in milliseconds, matching the seek bar units used when
                    // the service is prepared.
                    setCurrentTime(TimeFormatter.formatMillis(currentProgress));
                }
            }
        }
    }

    /**
     * Shows the status label in the status text; STOPPED and READY clear it instead.
     */
    private void setStatusUpdate(final CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // For example PAUSED shows its label, while STOPPED shows empty text.
            if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * NONE is returned without the cache service, the same value used for an item with no status.
     */
    private CacheStatus getCacheStatus(final String fileUri) {
        return cacheService != null
                   ? cacheService.getItemStatus(fileUri)
                   : CacheStatus.NONE;
    }

    /**
     * For example a cached status of STREAMING is returned as it is, while NONE returns the
     * fallback.
     */
    private CacheStatus getStatusOrDefault(final String fileUri, final CacheStatus ifNone) {
        final CacheStatus currentStatus = getCacheStatus(fileUri);
        return (currentStatus != CacheStatus.NONE) ? currentStatus : ifNone;
    }

    /**
     * Writes free text such as buffering, errors and download progress over the status label.
     */
    private void setStatusMessage(final String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Starts the audio service with the intent and binds to it if needed
     */
    private void startAndBindPlayback(final Intent intent) {
        startService(intent);

        // If not bound, a bind is requested and onServiceConnected refreshes the UI; otherwise the
        // UI is refreshed right away.
        if (!audioServiceBound) {
            audioBindPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Displays the playlist item at the given index and makes it the screen's track; an index with
     * no item changes nothing. After filling the texts it syncs status, progress, menus and
     * playback state, then records an analytics event.
     */
    private void showTrack(final int trackIndex) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // trackIndex changes only once an item exists at the index, so an invalid index
                // leaves the previous track shown.
                this.trackIndex = trackIndex;

                final String title = item.title;
                final String description = item.description;
                String publishedAt = "";
                if (item.date != null && item.date.length() > 0) {
                    final Date date = DateParser.parse(item.date);
                    final Date now = new Date();
                    if (date != null) {
                        // A parseable date becomes a relative time span in minutes or coarser with
                        // abbreviations; an unparseable one is shown as the raw string.
                        publishedAt = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        publishedAt = item.date;
                    }
                }

                TextView textField = (TextView) findViewById(R.id.title_text);
                if (textField != null) {
                    textField.setText(title);
                }

                textField = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position text is one-based: index 2 in a playlist of 10 passes 3 and 10
                    // to x_of_y.
                    final String trackOfSize = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textField != null) {
                        textField.setText(trackOfSize);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }

                textField = (TextView) findViewById(R.id.date_text);
                // The date line hides when the item has no date.
                if (publishedAt != null && publishedAt.length() > 0) {
                    if (textField != null) {
                        textField.setText(publishedAt);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }

                textField = (TextView) findViewById(R.id.description_text);
                if (textField != null) {
                    // A null description shows the no_description text instead.
                    if (description != null) {
                        textField.setText(description);
                    } else {
                        textField.setText(getString(R.string.no_description));
                    }
                }

                TextView headerField
                    = (TextView) findViewById(R.id.artist_heading);
                final View headerView = findViewById(R.id.artist_line);
                TextView artistField
                    = (TextView) findViewById(R.id.artist_text);

                // A null artist is treated as empty, which hides the heading, divider and text.
                final String artist = item.artist != null ? item.artist : "";

                if (artist.length() > 0) {
                    if (headerField != null) {
                        headerField.setVisibility(View.VISIBLE);
                    }
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (artistField != null) {
                        artistField.setText(artist);
                        artistField.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (headerField != null) {
                        headerField.setVisibility(View.GONE);
                    }
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (artistField != null) {
                        artistField.setVisibility(View.GONE);
                    }
                }

                // Show the cached status
                updateStatusFromCache(item.uri);

                // Hide any previous progress indicator
                if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                if (item.duration > 0) {
                    // The duration is in seconds, so 90 gives a seek bar max of 90000 ms;
                    // refreshPlaybackUi later replaces the max with the service's duration when
                    // prepared.
                    setTotalTime(TimeFormatter.formatDuration(item.duration));

                    if (getSeekBar() != null) {
                        // The duration is in seconds, the seek bar in milliseconds
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Restore seek bar position from the cache
                restoreProgress(item.uri);

                // Both menu updates run after trackIndex changes, since they depend on it.
                updateGotoMenuItem();

                updateDownloadMenuItems();

                // Aligns buttons, blinking and status with the service's current state.
                syncWithService();

                getActivityTitleForAnalytics();

                // The analytics category includes the label resolved from colorThemeId, and the
                // action records the shown title.
                Analytics.trackEvent("Podcast (" + AudioLabelFormatter.getLabel(this, colorThemeId) + ")",
                        "Show Track", title);
            }
        }
    }

    /**
     * Updates the controls and status text from the audio service's current state
     */
    private void syncWithService() {
        if (audioService != null) {
            // The pause button shows whenever the service is playing, even if it is on another
            // track.
            setPlayPauseVisibility(audioService.isPlaying());

            final PlaybackState state = audioService.getState();

            if (state == PlaybackState.Playing) {
                refreshPlaybackUi();
                stopStatusBlink();
                setStatusUpdate(getStatusOrDefault(getCurrentUri(), CacheStatus.PLAYING));

            } else if (state == PlaybackState.Paused) {
                startStatusBlink();
                setStatusUpdate(CacheStatus.PAUSED);

            } else if (state == PlaybackState.Stopped) {
                // Stopped clears the seek bar and shows the cache status, or empty text for
                // STOPPED.
                resetSeekBar();
                stopStatusBlink();
                setStatusUpdate(getStatusOrDefault(getCurrentUri(), CacheStatus.STOPPED));

            } else if (state == PlaybackState.Preparing) {
                stopStatusBlink();
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    // Buffering is shown only for remote items with no cached copy.
                    if (item != null && item.isRemote()
                        && (cacheService == null
                                || !cacheService.isCached(item.uri))) {
                        // Only buffer if they aren't already loading from cache
                        final String buffering = getString(R.string.buffering);
                        setStatusMessage(buffering);
                    }
                }
            }
        }
    }

    /**
     * Resets the seek bar to the start and the current time to 0:00; the time text is reset even
     * when the seek bar is missing.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Updates the seek bar, times and play/pause buttons from the audio service or the cache
     */
    private void refreshPlaybackUi() {

        // Looked up on every call, which refreshes the field after onStop cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Without the seek bar or a bound service nothing is updated, not even the buttons.
        if (seekBar != null && audioService != null) {

            boolean matchingPlaylistAndTrack = false;

            final Playlist currentPlaylist = audioService.getPlaylist();
            if (playlist != null
                && playlist.isSamePlaylist(currentPlaylist)
                && audioService.currentTrackIndex == trackIndex) {
                matchingPlaylistAndTrack = true;
            }

            // The service's duration and position are in milliseconds and are used only when it is
            // prepared on this exact track.
            if (audioService.isPrepared() && matchingPlaylistAndTrack) {
                seekBar.setMax(audioService.getDuration());

                final int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                final int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // The updater runs on the seek bar's handler and repeats itself every second
                    // while playing.
                    seekBar.postDelayed(progressUpdater, 1 * DateUtils.SECOND_IN_MILLIS);
                }

            } else {

                AudioItem item = null;
                if (this.playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                // Otherwise the saved progress from the cache is shown, or 0:00 when none is
                // saved.
                if (cacheService != null && item != null) {
                    final int currentProgress = cacheService.getItemProgress(item.uri);
                    if (currentProgress > 0) {
                        seekBar.setProgress(currentProgress);
                        setCurrentTime(TimeFormatter.formatMillis(currentProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without the cache service or an item only the bar is reset; the current time
                    // text is left as it is.
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces any earlier one on every refresh.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only user drags are handled, so progress set by code does not seek or save.
                    if (fromUser && audioService != null) {

                        boolean isCurrentTrackAndService = false;
                        final Playlist tmpPlaylist = audioService.getPlaylist();
                        if (playlist != null
                              && playlist.isSamePlaylist(tmpPlaylist)
                              && audioService.currentTrackIndex == trackIndex) {
                            isCurrentTrackAndService = true;
                        }
                        // Seeks the service only if it is on this track; otherwise the chosen
                        // position is just shown and saved for a later play.
                        if (isCurrentTrackAndService) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            // The dragged position is saved so playCurrentTrack and
                            // restoreProgress can use it.
                            cacheService.setItemProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });

            // Play shows unless the service is playing this exact track.
            setPlayPauseVisibility(audioService.isPlaying()
                    && matchingPlaylistAndTrack);
        }
    }

    /**
     * Shows pause when playing and play otherwise, and points the button row at the matching
     * listener; views are looked up lazily.
     */
    private void setPlayPauseVisibility(final boolean playing) {

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }

        if (buttonsLayout != null) {
            buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides the download progress bar, looking it up once and keeping it.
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
     * Sets the total time text, looking up and keeping the view on first use.
     */
    private void setTotalTime(final String str) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(str);
        }
    }

    /**
     * Sets the current time text, looking up and keeping the view on first use.
     */
    private void setCurrentTime(final String str) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(str);
        }
    }

    /**
     * Starts blinking the current time; each tick toggles its visibility.
     */
    private void startStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * Stops blinking and leaves the time visible, so it never stays hidden after a blink; this
     * needs the time view to have been looked up.
     */
    private void stopStatusBlink() {
        if (statusBlinker != null && currentTimeText != null) {
            statusBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On each tick the time view's visibility follows statusBlinkOn, which is then flipped, so it
     * alternates visible and invisible.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (statusBlinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while this screen's track plays, and keeps the seek
     * bar and time text in step.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // It stops when the seek bar is cleared, the service unbinds, or the service is
            // neither playing nor paused.
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying()
                    || audioService.isPaused())) {
                boolean isCurrentTrackAndService = false;
                final Playlist tmpPlaylist = audioService.getPlaylist();
                if (playlist != null
                    && playlist.isSamePlaylist(tmpPlaylist)
                    && audioService.currentTrackIndex == trackIndex) {
                    isCurrentTrackAndService = true;
                }

                // If the service moved to another track, the bar is left alone but polling
                // continues while it plays.
                if (isCurrentTrackAndService) {
                    final int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // It reposts itself only while playing, so a pause ends the loop after one more
                // update.
                if (audioService.isPlaying()) {
                    // Repeat the event
                    seekBar.postDelayed(progressUpdater, 1 * DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Reacts to cache events for the shown track's URI; events for other URIs are ignored, except
     * LOADED, which is matched by cache file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
                // Only the two files this screen loads trigger a menu refresh.
                if (fileName != null
                    && (
                    fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast_1611071720_d6e99d30d5_cache.dat")
                )) {

                    // Data reloaded from file, just sync to the UI again
                    updateDownloadMenuItems();
                }

            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The empty-URI check comes first, so the comparison with getCurrentUri never
                    // matches two empty strings.
                    if (fromUri.equals(getCurrentUri())) {
                        updateDownloadMenuItems();
                    }
                }

            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action)
                           || "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A finished download or one already in the cache hides progress, refreshes
                    // the menus and shows DOWNLOADED.
                    if (fromUri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        setStatusUpdate(CacheStatus.DOWNLOADED);
                        if (cacheService != null) {
                            if (playlist != null) {
                                // -1 stands for an unbound audio service or one not on this track.
                                // Then only the status is stored, without a position.
                                final int position = audioService != null && isPlayingThisTrack()
                                    ? audioService.getPosition()
                                    : -1;
                                // Only the status is stored when no position is known; otherwise
                                // the service's live position is stored with it.
                                if (position != -1) {
                                    cacheService.setItemState(fromUri,
                                            position, CacheStatus.DOWNLOADED);
                                } else {
                                    cacheService.setItemStatus(fromUri, CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {

                        // Shows a deleted message, then restores the real status after a delay.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // Posted on the activity's handler; the delay of 1500 * 3 gives 4500
                            // ms before the status returns.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    // Live playback state wins over the cache status, and the
                                    // cache status is used when the service is idle or absent.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusUpdate(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusUpdate(CacheStatus.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatusUpdate(cacheService.getItemStatus(getCurrentUri()));
                                        }
                                    } else if (cacheService != null) {
                                        setStatusUpdate(cacheService.getItemStatus(getCurrentUri()));
                                    }
                                    // The menus are refreshed once the delayed status has been
                                    // restored.
                                    updateDownloadMenuItems();
                                }
                                // Show the message briefly, but then return to the previous state
                            }, 1500 * 3);
                        }

                        // The toast shows at once, while the status text returns only after the
                        // delay.
                        Toast.makeText(Podcast_1611071720_d6e99d30d5_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // A cancelled download shows CANCELLED and refreshes the menus.
                        setStatusUpdate(CacheStatus.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }

            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {

                // Cache errors name the file in the FILE extra, not FROM_URI.
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String message
                                = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                        // A non-empty error message is shown through error_message; otherwise the
                        // ERROR label is used.
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusUpdate(CacheStatus.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }

            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                // Status changes also use the FILE extra to identify the item.
                String testFile = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if (testFile != null && testFile.length() > 0) {
                    if (testFile.equals(getCurrentUri())) {
                        String stringStatus
                            = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATUS");
                        if (stringStatus != null) {
                            // The STATUS extra must be a CacheStatus name; Enum.valueOf throws for
                            // unknown names.
                            CacheStatus status = CacheStatus.valueOf(stringStatus);
                            setStatusUpdate(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the broadcast information posted by the file downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles file downloader progress, cancel and error broadcasts for the shown track's URI.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        final long curProgressBytes = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.TOTAL_BYTES", 0);
                        // With a known total, progress shows as x of y with a bar; with an unknown
                        // total only the bytes received are shown.
                        if (totalBytes > 0) {
                            final String downloadingString = context.getString(R.string.downloading_x_of_y_bytesize);
                            final String statusMessage = TimeFormatter.formatProgress(context,
                                    curProgressBytes, totalBytes, downloadingString);
                            setStatusMessage(statusMessage);
                            // Byte counts are converted to progress units so large sizes fit the
                            // bar's int range; current and total use the same conversion.
                            final int progress = TimeFormatter.toProgressUnits(curProgressBytes);
                            final int progressMax = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(progressMax);
                                downloadProgress.setProgress(progress);
                                // The bar hides once progress reaches its max.
                                downloadProgress.setVisibility(progress < progressMax ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            final String downloadingString = context.getString(R.string.downloading_x_bytesize);
                            final String statusMessage = TimeFormatter.formatBytes(context,
                                    curProgressBytes, downloadingString);
                            setStatusMessage(statusMessage);
                        }

                        // Progress can change which download items apply, so the menus are
                        // refreshed on every update.
                        updateDownloadMenuItems();
                    }
                }

            } else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        setStatusUpdate(CacheStatus.CANCELLED);
                        // A cancel hides the progress bar as well as showing CANCELLED.
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }

            } else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage
                            = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                        // As in the cache receiver, a message goes into error_message, otherwise
                        // the ERROR label shows; the progress bar is hidden either way.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusUpdate(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

}
