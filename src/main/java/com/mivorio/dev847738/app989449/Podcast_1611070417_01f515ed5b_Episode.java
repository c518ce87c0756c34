/*
 * Shows one podcast episode from the current playlist and drives its playback, streaming, download
 * and cache state. The activity binds to AudioService for playback and to AudioCacheService for
 * download and cache state, and it listens for local broadcasts from those services and from the
 * file downloader. onStart picks the playlist and track, binds both services and registers the
 * receivers, and onStop saves the cache and undoes each of those steps. loadTrack fills the views
 * from the AudioItem at trackIndex, and playWithMode decides whether to play a local or cached
 * file, stream it, or download it and then play it. Nearly every method checks playlist,
 * audioService and cacheService for null, because the service connections arrive later than the
 * lifecycle calls.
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
 * The MivorioActivity base class calls these overrides for its toolbar, ads, analytics and parent
 * navigation. Everything specific to an episode lives in the lifecycle and menu methods further
 * down.
 */
public class Podcast_1611070417_01f515ed5b_Episode extends MivorioActivity {
    /**
     * This is a static switch shared by every instance. When it is false, onPrepareOptionsMenu
     * hides all three download items and the context menu leaves out the download entries.
     */
    private static boolean downloadsEnabled = true;

    /**
     * These hold the items found in onCreateOptionsMenu and stay null until the menu has been
     * built. Each update path checks them for null before it changes their visibility.
     */
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
    private MenuItem gotoTrackItem;
    /**
     * The download progress bar is looked up lazily on first use, then reused by
     * hideDownloadProgress and by the progress broadcasts.
     */
    private ProgressBar downloadProgress;

    /**
     * This is the playlist the shown track comes from. It can be replaced by the playlist
     * manager's current playlist, by a new intent, or by the service's own instance when both
     * describe the same playlist.
     */
    private Playlist playlist;

    /**
     * This holds the background colour from the last toolbar swatch. It is only set when the
     * swatch colour is not -1.
     */
    private int toolbarColor;
    /**
     * This is the tint for the control icons and time/status texts until the toolbar theme or a
     * swatch supplies another one in applyColors.
     */
    private int toolbarTextColor = 0xDFFFFFFF;

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ParentChecker whether a parent screen can be reached, with
        // "material" as its key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activity class names come from the string-array resource
        // activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1611070417_01f515ed5b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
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
     * This starts at -1 and is resolved once in onCreate. Later, loadTrack passes it to
     * AudioLabelFormatter.getLabel to build the analytics category.
     */
    int analyticsId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must be set here, because onStart uses it to register all three
        // receivers and onStop uses it to unregister them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1611070417_01f515ed5b_activity_title);

        // The controls layout is inflated into the music_controls stub. If inflation gives no
        // view, the stub is hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The value -1 equals View.NO_ID, so the inflated root keeps whatever id
            // episode_controls itself declares.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not already cached. Registering them for the context
        // menu makes a long press open the menu built in onCreateContextMenu.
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

        // The label id is looked up by the fully qualified podcast name only while analyticsId
        // still holds its -1 default.
        if (analyticsId == -1) {
            analyticsId = AudioLabelFormatter.resolveId(this, "com.mivorio.dev847738.app989449.Podcast_1611070417_01f515ed5b");
        }

        // This restores the track index saved by onSaveInstanceState. The track is reloaded here
        // only if a playlist is already set; otherwise onStart loads it once the playlist is
        // known.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(PARAM_TRACK);
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // This branch runs only when a playlist exists but no track was restored. It takes the
        // TRACK_INDEX extra, which defaults to -1, and loadTrack ignores any index that has no
        // item.
        if (playlist != null && trackIndex == -1) {
            Intent data = getIntent();
            if (data != null) {
                int index = data.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1611070417_01f515ed5b_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        // While this screen is in front, the hardware volume keys change the music stream instead
        // of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyColors read the tint from the toolbar theme instead of using a
        // given colour.
        applyColors(-1);
    }

    /**
     * A colour of -1 means use the tint of the toolbar_theme attribute. If that attribute resolves
     * to 0, the current toolbarTextColor is kept. Opaque white also has the int value -1, so it
     * selects the theme tint as well. Every other value is used directly.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            toolbarTextColor = color;
        }

        // Each view is found again on every call and tinted only if present, so the method works
        // whether or not the controls stub was inflated.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTextColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarTextColor);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarTextColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarTextColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarTextColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A swatch colour of -1 leaves the control and header backgrounds as they are. The text
        // colour is still passed on to applyColors, where -1 again means the theme tint.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * audioServiceConnected turns true only in onServiceConnected, while audioBindRequested turns
     * true as soon as bindService is called. Together they stop onStart and startPlayback from
     * binding a second time before the first connection arrives.
     */
    private boolean audioServiceConnected;
    private boolean audioBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * These are the cache-service counterparts of the audio flags. cacheStartRequested stops a
     * second start and bind, and cacheBound is set when the connection arrives.
     */
    private boolean cacheBound;
    private boolean cacheStartRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager broadcastManager;

    private static final String PARAM_TRACK = "Track";

    /**
     * This is the index of the shown item in playlist, or -1 if none is loaded. It is compared
     * against the playlist's and the service's current index to decide whether this screen shows
     * the track being played.
     */
    private int trackIndex = -1;

    /**
     * When true, the share item is forced onto the toolbar with its icon. When false, the share
     * item is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * The default mode is streaming. onStart replaces it with the value from PodcastPreferences,
     * and the Play button and Play context item pass it to playWithMode.
     */
    private PlayerType playMode = PlayerType.STREAM;

    @Override
    public void onStart() {
        super.onStart();

        // The playlist is fetched from the playlist manager only when none is held yet, so a
        // playlist adopted from the service or a new intent is kept.
        if (playlist == null) {
            playlist = Podcast_1611070417_01f515ed5b_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A known trackIndex, for example from a restored state, wins over the intent.
            // Otherwise the TRACK_INDEX extra is loaded when present.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else {
                Intent data = getIntent();
                if (data != null) {
                    int index = data.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // The service is bound with BIND_AUTO_CREATE but not started here. Playback commands later
        // start it through startService. Player type 2 is the same value that playWithMode and the
        // receivers check.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before it is bound, so it keeps running after onStop
        // unbinds. BIND_IMPORTANT raises its priority while this screen is bound.
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1611070417_01f515ed5b_cache.dat");
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field back to null, so every onStart registers exactly one instance of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // This syncs the seek bar with the service if it is already bound. If it is not, the bar
        // is synced again in onServiceConnected.
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Setting the intent here makes later getIntent calls in onStart see this intent. The
            // playlist is replaced only if the manager returns one, and the track is loaded only
            // if the intent names an index.
            setIntent(intent);

            Playlist newPlaylist = Podcast_1611070417_01f515ed5b_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                loadTrack(track);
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

        // The cache is saved while cacheService still holds the bound instance, since the block
        // below sets it to null.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinding also happens when a bind was only requested and never connected, and both
        // flags are cleared so the next onStart binds again.
        if (audioServiceConnected || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }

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

        // The status text and seek bar references are dropped so the next use looks them up again
        // with findViewById.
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

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Only the track index is saved. The playlist is found again in onStart.
        savedInstanceState.putInt(PARAM_TRACK, trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept in fields so onPrepareOptionsMenu, updateGotoItem and
        // updateDownloadMenuItems can change their visibility later.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareAction) {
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
        // This calls the base class's three-argument overload with the inflater and true, not the
        // framework's single-argument method.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is shown only when the service plays this playlist and the playlist's
        // current index is set and differs from the shown track. For example, with index 3 playing
        // and index 5 shown, the item is visible.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean show = isCurrentPlaylist && currentTrack != -1 && currentTrack != trackIndex;
                gotoTrackItem.setVisible(show);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download items need downloads enabled, a bound cache service and a playlist. Without any
        // of these, all three items are hidden.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownloadItem = false;
            if (item != null && item.isRemote()) {
                // Only remote items that are not yet cached can be downloaded. Local files and
                // cached items never offer the download items.
                showDownloadItem = !cacheService.isCached(fileUri);
            }
            if (downloadItem != null) {
                downloadItem.setVisible(showDownloadItem && canDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                // Here, cancel is shown for queued or downloading items. updateDownloadMenuItems
                // shows it only while the status is DOWNLOADING.
                cancelDownloadItem.setVisible(showDownloadItem && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(fileUri));
            }
        }
        else {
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
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index. A Toast explains when there is no
                // playlist or no current track.
                if (playlist != null) {
                    int track = playlist.getCurrentIndex();
                    if (track != -1) {
                        loadTrack(track);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.stop:
                // Stop is sent only when the service plays this playlist, as a STOP action through
                // startService, not through the bound instance.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Rewinds the service to 0 and clears the saved progress of the playlist's current
                // item. The seek bar is reset only when the shown track is the one playing, so
                // another track's saved position on screen stays untouched.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setItemProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.download:
                // A bound service downloads directly. Otherwise a DOWNLOAD intent with AUTOPLAY
                // false starts the service with the same request.
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFileUri(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling works only through a bound service. There is no intent fallback,
                // unlike download and delete.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                // Delete uses the bound service when available, and otherwise a DELETE intent
                // naming the same URI.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            case R.id.share:
                // The share text defaults to the activity title. With a playlist it becomes "title
                // (details) uri" for the shown item, or an empty string if the index has no item.
                String message = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String text = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        // Details join artist, album and formatted date with ", ". For example,
                        // artist A, album B and a parseable date give "Title (A, B, <short date>)
                        // ". A date that does not parse is left out.
                        if (hasArtist || hasAlbum || hasDate) {
                            text = text + " (";
                            if (hasArtist) {
                                text = text + artist;
                                if (hasAlbum) {
                                    text = text + ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                text = text + album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    text = text + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            text = text + ")";
                        }
                        // A space always separates the text from the item URI, with or without
                        // details.
                        text = text + " ";
                        message = text + audioItem.uri;
                    }
                    title = message;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The composed title fills the listening_to format string, and the result is sent
                // as plain text through ACTION_SEND.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(sendIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds an item only if its id is not already present, so running the menu build more than once
     * never duplicates entries.
     */
    private static void addContextItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(ContextMenu.NONE, id, ContextMenu.NONE, title);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // No items beyond the header are added until the cache service is bound and a playlist is
        // set. The ids 11 to 19 are the ones handled in onContextItemSelected.
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // For remote items that are not cached, the menu offers download choices, cancel,
            // stream, pause and stop. In every other case it offers play, pause and stop.
            if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFileUri())) {
                if (downloadsEnabled && canDownload(getCurrentFileUri())) {
                    addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered only while the item is in none of these states: streaming,
                // downloading, downloaded, playing or paused. For example, QUEUED or NONE still
                // show it.
                boolean showStream = false;
                String fileUri = getCurrentFileUri();
                if (cacheService != null) {
                    CacheStatus status = cacheService.getItemStatus(fileUri);
                    showStream = (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING &&
                            status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING &&
                            status != CacheStatus.PAUSED);
                }
                if (showStream) {
                    addContextItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs the service to be on this track and playing. Stop also accepts
                // paused.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addContextItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService != null) {
                // Play is offered unless this exact track is playing right now.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addContextItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addContextItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addContextItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addContextItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            // Rewind is offered only when the seek bar has a position above 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isCached(getCurrentFileUri())) {
                addContextItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        switch (menuItemId) {
            // Builds a pending intent that plays this track, then starts a download with autoplay
            // that fires it once the file is ready. A fresh request code from RequestCodeSource is
            // used for each intent.
            case 11: // Download And Play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodeSource.next();
                        PendingIntent intent = Podcast_1611070417_01f515ed5b.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFileUri(), false, true, intent);
                        }
                        else {
                            Intent playIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            playIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentFileUri());
                            playIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
                            playIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", intent);
                            startService(playIntent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611070417_01f515ed5b");
                    }
                }
                break;
            case 12: // Download
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFileUri(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13: // Cancel Download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            case 14: // Stream
                // Streaming ignores the preferred mode and forces PlayerType.STREAM.
                playWithMode(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611070417_01f515ed5b");
                break;
            case 15: // Play
                // Play uses the mode read from preferences in onStart.
                playWithMode(playMode);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611070417_01f515ed5b");
                break;
            case 16: // Pause
                // Pause goes through pausePlayback, which checks the playing track again.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            case 17: // Stop
                // This has the same behaviour as the Stop option: a STOP intent, only while the
                // service plays this playlist.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case 18: // Rewind
                if (isPlaylistActive()) {
                    // This has the same rewind as the options menu: the service seeks to 0, the
                    // current item's cached progress is cleared, and the bar is reset if this
                    // track is playing.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setItemProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19: // Delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Looks up the seek bar lazily. onStop clears the field, so the lookup runs again after a
     * restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service is bound and plays the same playlist as this screen, whatever its
     * track.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares against the playlist's own current index, not the service's.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True only when the bound service plays this playlist and its current track index equals the
     * shown trackIndex.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Returns false when no cache service is bound, and also for items that are queued,
     * downloading, downloaded or playing. Every other status, NONE included, allows a download.
     */
    private boolean canDownload(String fileUri) {
        if (cacheService == null) return false;
        CacheStatus status = cacheService.getItemStatus(fileUri);
        return !(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING ||
                status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING);
    }

    private boolean isDownloading(String fileUri) {
        if (cacheService == null) return false;
        CacheStatus status = cacheService.getItemStatus(fileUri);
        return status == CacheStatus.DOWNLOADING;
    }

    /**
     * A queued item counts here, unlike isDownloading, which matches DOWNLOADING only.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if (cacheService == null) return false;
        CacheStatus status = cacheService.getItemStatus(fileUri);
        return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
    }

    /**
     * Pauses only when the service is on this exact track. The cache status is set to PAUSED
     * before the PAUSE action is sent.
     */
    private void pausePlayback() {
        boolean isCurrentFilePlaying = false;
        if (audioService != null && playlist != null) {
            isCurrentFilePlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;
        }
        if (isCurrentFilePlaying) {
            if (cacheService != null) {
                cacheService.setItemStatus(getCurrentFileUri(), CacheStatus.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * The click listeners are single instances, so updateButtons can swap the buttonsView listener
     * between them without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611070417_01f515ed5b");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Returns the bar position, or 0 when the seek bar view is missing.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Nothing is done unless trackIndex is valid in the playlist. The service is handed this
     * playlist with player type 2 and cache use on. The item type and cache state then select one
     * of four paths: local or asset play, cached play, stream, or download and then play.
     */
    @SuppressWarnings("ConstantConditions")
    private void playWithMode(PlayerType mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local files and assets are played right away with the bar's position as SEEK_TO.
                // The same position is saved in the cache, so returning to the track resumes
                // there.
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);

                    int progress = getSeekProgress();
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", progress);
                    if (cacheService != null) {
                        cacheService.setItemProgress(audioItem.uri, progress);
                    }

                    setStatus(CacheStatus.PLAYING);
                    startPlayback(intent);

                    return;
                }

                // Remote items that are not live streams need the cache service. When it is
                // missing, a Toast reports that the cache is unavailable.
                if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isCached(audioItem.uri)) {
                            Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);

                            int progress = getSeekProgress();
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", progress);
                            cacheService.setItemProgress(audioItem.uri, progress);

                            // For a cached file, the status shows STREAMING only if the service is
                            // already streaming this same file. Otherwise it shows PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatus(CacheStatus.STREAMING);
                            } else {
                                setStatus(CacheStatus.PLAYING);
                            }
                            startPlayback(intent);
                        } else {
                            // STREAM mode plays the remote file without downloading it. The status
                            // shows PLAYING when the service is already playing this file from the
                            // cache.
                            if (mode == PlayerType.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);

                                int progress = getSeekProgress();
                                intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", progress);
                                cacheService.setItemProgress(audioItem.uri, progress);

                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                    setStatus(CacheStatus.PLAYING);
                                } else {
                                    setStatus(CacheStatus.STREAMING);
                                }
                                startPlayback(intent);
                            } else {
                                // In any other mode, the file is downloaded with autoplay, but
                                // only if canDownload allows it, the URL is non-empty and external
                                // storage is available. The current position is saved first, so
                                // playback can resume from it after the download.
                                if (canDownload(audioItem.uri)) {
                                    String url = audioItem.uri;
                                    if (url != null && url.length() > 0) {
                                        if (ConnectivityHelper.isExternalStorageAvailable()) {
                                            cacheService.setItemProgress(audioItem.uri, getSeekProgress());
                                            // startDownload returns false when the download cannot
                                            // start, and the user is told with a Toast.
                                            if (!cacheService.startDownload(url, false, true,
                                                    Podcast_1611070417_01f515ed5b.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodeSource.next()))) {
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
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * trackIndex. The broadcast handlers compare incoming URIs against this value.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Null and empty URIs never match, so an empty current URI can never equal an empty broadcast
     * value.
     */
    private boolean isCurrentFile(String fileUri) {
        return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()));
    }

    /**
     * STOPPED and READY clear the status text. Every other status shows its label from
     * CacheStatus.getLabel.
     */
    private void setStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Reports NONE when no cache service is bound.
     */
    private CacheStatus getCacheStatus(String fileUri) {
        if (cacheService != null) {
            return cacheService.getItemStatus(fileUri);
        }
        return CacheStatus.NONE;
    }

    /**
     * Sets free text such as progress, errors or "buffering", instead of a status label.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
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
     * Does nothing if the index has no item, so trackIndex changes only for a valid index.
     * Otherwise it fills the views and syncs status, progress, menus and playback state for the
     * new track.
     */
    @SuppressWarnings("ConstantConditions")
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                trackIndex = index;

                String title = audioItem.title;
                String body = audioItem.description;
                String artist = audioItem.artist;
                String date = "";
                // A parseable date becomes a relative span such as "5 min. ago", counted in
                // minutes. An unparseable date is shown as stored, and a missing date hides the
                // view.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date d = DateParser.parse(audioItem.date);
                    final Date currentTime = new Date();
                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), currentTime.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                                .toString();
                    }
                    else {
                        date = audioItem.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                // Shows the one-based position, so index 0 in a 10-item playlist reads as 1 of 10
                // under the x_of_y format.
                if (trackIndex != -1) {
                    if (playlist != null) {
                        String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                        if (trackText != null) {
                            trackText.setText(trackStr);
                            trackText.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description falls back to the no_description string. An empty one is
                    // shown as empty.
                    if (body != null) {
                        descriptionText.setText(body);
                    }
                    else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // The heading, divider and text for the artist are shown or hidden together,
                // depending on whether the artist is non-empty.
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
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

                // The download progress bar stays only while this item is downloading, so a bar
                // left over from another track is hidden.
                updateCacheStatus(audioItem.uri);
                if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                seekToCachedProgress(audioItem.uri);
                // The bar max is duration × 1000. For example, a duration of 90 gives a max of
                // 90000, the same scale as the millisecond positions later set on the bar.
                if (audioItem.duration > 0) {
                    String time = TimeFormatter.formatDuration(audioItem.duration);
                    setTotalTime(time);
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // Menus and buttons are refreshed after trackIndex changes, because their
                // visibility depends on it.
                updateGotoItem();
                updateDownloadMenuItems();
                refreshPlaybackState();

                getActivityTitleForAnalytics();
                // The analytics category embeds the label resolved from analyticsId, and the event
                // carries the track title.
                Analytics.trackEvent("Podcast (" + AudioLabelFormatter.getLabel(this, analyticsId) + ")",
                        "Show Track", title);
            }
        }
    }

    /**
     * The menu is invalidated only when visibility actually changes. Without that check, every
     * call would rebuild the options menu.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean show = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (visible != show) {
                gotoTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * This recomputes the three download items the same way onPrepareOptionsMenu does and
     * invalidates the menu once, only if any item changed. It does not check downloadsEnabled.
     */
    private void updateDownloadMenuItems() {
        boolean changed = false;

        if (cacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownloadItem = false;
            if (item != null && item.isRemote()) {
                showDownloadItem = !cacheService.isCached(fileUri);
            }
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean show = (showDownloadItem && canDownload(fileUri));
                if (visible != show) {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean show = (showDownloadItem && isDownloading(fileUri));
                if (visible != show) {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean show = item != null && item.isRemote() && cacheService.isCached(getCurrentFileUri());
                if (visible != show) {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }
        }
        else {
            // Without a cache service or playlist, only the items that are still visible are
            // hidden, so an unchanged menu is not rebuilt.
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
     * Treats NONE, and an unbound service, as "no status", and returns the default instead. For
     * example, with no cache record, Playing shows PLAYING.
     */
    private CacheStatus getStatusOrDefault(String fileUri, CacheStatus defaultValue) {
        CacheStatus status = CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getItemStatus(fileUri);
        }
        if (status == CacheStatus.NONE) {
            return defaultValue;
        }
        return status;
    }

    /**
     * Mirrors the STATE_CHANGED handler, but reads the state from the bound service instead of
     * from a broadcast. It is used after a track load.
     */
    private void refreshPlaybackState() {
        if (audioService != null) {
            updateButtons(audioService.isPlaying());

            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing) {
                setupSeekBar();
                startBlink();
                setStatus(getStatusOrDefault(getCurrentFileUri(), CacheStatus.PLAYING));
            }
            else if (state == PlaybackState.Paused) {
                stopBlink();
                setStatus(CacheStatus.PAUSED);
            }
            else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                setStatus(getStatusOrDefault(getCurrentFileUri(), CacheStatus.STOPPED));
            }
            else if (state == PlaybackState.Preparing) {
                // While preparing, "buffering" is shown only for remote items that are not cached,
                // since cached and local files need no network.
                startBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isCached(audioItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }

            }
        }
    }

    /**
     * Does nothing until the cache service is bound. cacheConnection calls it again after binding.
     */
    private void updateCacheStatus(String fileUri) {
        if (cacheService != null) {
            CacheStatus status = cacheService.getItemStatus(fileUri);
            setStatus(status);
        }
    }

    /**
     * Restores the saved position only when it is above 0. A position of 0 leaves the bar and time
     * text unchanged.
     */
    private void seekToCachedProgress(String fileUri) {
        if (cacheService != null) {
            int progress = cacheService.getItemProgress(fileUri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                String time = TimeFormatter.formatMillis(progress);
                setCurrentTime(time);
            }
        }
    }

    /**
     * Resets the bar and the time text to the start. The text is set even when the bar view is
     * missing.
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
     * If the service is prepared and on this track, the bar follows the live duration and
     * position. Otherwise it shows the cached progress for the shown item. It always looks the bar
     * up again and attaches a fresh listener.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentFilePlaying = false;
            if (playlist != null) {
                isCurrentFilePlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex;
            }

            if (audioService.isPrepared() && isCurrentFilePlaying) {
                seekBar.setMax(audioService.getDuration());

                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    String currentTime = TimeFormatter.formatMillis(progress);
                    setCurrentTime(currentTime);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A duration of 0 or less shows "0:00" instead of a formatted value.
                final int duration = audioService.getDuration();
                if (duration > 0) {
                    String totalTime = TimeFormatter.formatMillis(duration);
                    setTotalTime(totalTime);
                }
                else {
                    setTotalTime("0:00");
                }

                // The polling loop in progressUpdater starts only while playing. A paused track
                // gets one snapshot and no timer.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Without a cached position, the bar is set to 0. When there is no cache service
                // or item, the time text is left unchanged.
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (cacheService != null && audioItem != null) {
                    int progress = cacheService.getItemProgress(audioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        String currentTime = TimeFormatter.formatMillis(progress);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // User drags seek the service only when it plays this track, but the time text and
            // cached progress are updated either way. Moving the bar for a track that is not
            // playing sets where it will resume.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrentFilePlaying = false;
                        if (playlist != null) {
                            isCurrentFilePlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex;
                        }
                        if (isCurrentFilePlaying) {
                            audioService.seekTo(position);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(position));
                        if (cacheService != null) {
                            cacheService.setItemProgress(getCurrentFileUri(), position);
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

            // The pause button shows only when the service is playing this track. Another track
            // playing still shows play here.
            updateButtons(audioService.isPlaying() && isCurrentFilePlaying);
        }
    }

    /**
     * Each run copies the service position to the bar when the service is on this track, then
     * reposts itself one second later while playing. Once playback pauses or stops, the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentFilePlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        audioService.currentTrackIndex == trackIndex;
                if (isCurrentFilePlaying) {
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        String currentTime = TimeFormatter.formatMillis(progress);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Shows exactly one of play or pause, and points the buttons container's click at the opposite
     * action. For example, while playing, a tap on the container pauses.
     */
    private void updateButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * This Handler is created with the activity, on the main thread. It runs the delayed status
     * restore after a delete.
     */
    private Handler uiHandler = new Handler();

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * The service is started first so it outlives any unbind. If not yet connected, it is also
     * bound, and onServiceConnected then syncs the seek bar. If already connected, the bar is
     * synced right away.
     */
    private void startPlayback(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference may return null. In that case
            // the connection is left unmarked and nothing else happens.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null)
                return;
            audioServiceConnected = true;

            setupSeekBar();

            // Reconciles playlists. If the service holds the same playlist, its instance is
            // adopted so both share the current index. A different playlist is replaced only when
            // it is not preparing, playing or paused. A null or empty one is always replaced.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.state != PlaybackState.Preparing &&
                            servicePlaylist.state != PlaybackState.Playing &&
                            servicePlaylist.state != PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The go-to and download items depend on audioService, so the menu is rebuilt now
                // that the service is bound.
                supportInvalidateOptionsMenu();

                // When the paused service item is the one shown here, stopBlink is called so the
                // paused state looks the same as a broadcast Paused.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.matches(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            }
            else {
                // Without a local playlist, the service's playlist is adopted only for player type
                // 2 and when this class name equals, or contains, the name stored with that
                // playlist. Its current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className2 = Podcast_1611070417_01f515ed5b_Episode.this.getClass().getName();
                        if (className2.equals(servicePlaylist.className) || className2.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // After a disconnect, audioServiceConnected is false and the next startPlayback binds
            // again.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before this podcast's file is merged into it, then
            // the shown item's status is displayed.
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1611070417_01f515ed5b_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        boolean playlistMatch = false;
                        if (audioService != null) {
                            playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex;
                            // The cached progress is applied only when the service is not on this
                            // track. Otherwise the live position from setupSeekBar stays.
                            if (!playlistMatch) {
                                seekToCachedProgress(audioItem.uri);
                            }
                        } else {
                            seekToCachedProgress(audioItem.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheService makes every cache-dependent check fall back, for example
            // canDownload returns false and getCacheStatus returns NONE.
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Handles playback broadcasts. Each branch changes the screen only for the track shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
                int receivedPlayerType = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev847738.app989449.extra.CURRENT_ITEM");
                boolean isCurrentFilePlaying = false;
                // The broadcast counts as this track only for player type 2, a non-null item, a
                // playlist whose current index equals trackIndex, and an item that matches that
                // playlist's current item.
                if (receivedPlayerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex) {
                    isCurrentFilePlaying = currentItem.matches(playlist.getCurrentItem());
                }
                // Any broadcast about another player or track resets the bar and shows play, so
                // this screen never displays a position that belongs to another item.
                if ((receivedPlayerType != 2 || !isCurrentFilePlaying)) {
                    resetSeekBar();
                    updateButtons(false);
                    startBlink();
                }
                else {
                    // The STATE extra must name a PlaybackState constant, because valueOf accepts
                    // nothing else. The branches below match refreshPlaybackState.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    updateButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        setupSeekBar();
                        startBlink();
                        setStatus(getStatusOrDefault(getCurrentFileUri(), CacheStatus.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        stopBlink();
                        setStatus(CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        setStatus(getStatusOrDefault(getCurrentFileUri(), CacheStatus.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isCached(audioItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }

                    }
                    // Only the Playing state updates the go-to item, since the service's current
                    // track may now differ from the shown one.
                    if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                        updateGotoItem();
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored. For the shown file, the bar and the
                // cached progress both take the new position.
                String currentFile = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if (isCurrentFile(currentFile)) {
                    int position = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.formatMillis(position);
                        setCurrentTime(time);
                    }
                    if (cacheService != null) {
                        cacheService.setItemProgress(currentFile, position);
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // not shown on this screen
            } else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {
                int currentTrack = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", -1);
                // The screen follows the service when it moves to another track of this playlist.
                // loadTrack leaves the screen unchanged when the index has no item.
                if (currentTrack != trackIndex && isPlaylistActive()) {
                    loadTrack(currentTrack);
                }
            } else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    setStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts. Every branch except LOADED reacts only when the URI or file extra
     * equals the shown item's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED refreshes the menu only for the two cache files this screen selects and
            // merges.
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast_1611070417_01f515ed5b_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
                // the menu is refreshed and the status shows DOWNLOADED.
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        setStatus(CacheStatus.DOWNLOADED);
                        if (fromUri != null) {
                            if (cacheService != null && playlist != null) {
                                int position = -1;
                                // When the audio service is on this track, its current position is
                                // stored together with the DOWNLOADED status. Otherwise position
                                // stays -1 and only the status is written.
                                if (isCurrentTrackPlaying()) {
                                    position = audioService.getPosition();
                                }
                                if (position != -1) {
                                    cacheService.setItemState(fromUri, position, CacheStatus.DOWNLOADED);
                                }
                                else {
                                    cacheService.setItemStatus(fromUri, CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {
                // After a delete, "deleted" is shown for 4500 ms. The status is then restored from
                // the playback state, or from the cache when nothing plays, and the menu is
                // refreshed.
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        setStatusText(context.getString(R.string.status_deleted));

                        if (uiHandler != null) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatus(CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            setStatus(CacheStatus.PAUSED);
                                        }
                                        else if (cacheService != null) {
                                            setStatus(cacheService.getItemStatus(getCurrentFileUri()));
                                        }
                                    }
                                    else if (cacheService != null) {
                                        setStatus(cacheService.getItemStatus(getCurrentFileUri()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast_1611070417_01f515ed5b_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled download shows CANCELLED and lets the download items reappear.
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        setStatus(CacheStatus.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors carry the URI in the FILE extra, not in FROM_URI. A non-empty
                // message is shown through the error_message format, and otherwise the ERROR label
                // is used.
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String message = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        }
                        else {
                            setStatus(CacheStatus.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change carries the URI in FILE and the new status as a CacheStatus
                // constant name, which valueOf converts before it is shown.
                String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFileUri())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATUS");
                        if (statusString != null) {
                            CacheStatus status = CacheStatus.valueOf(statusString);
                            setStatus(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles file downloader broadcasts for the shown item's URI only: progress, cancel and
     * error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        long received = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.TOTAL_BYTES", 0);

                        // With a known total size, the text shows received of total and the bar is
                        // updated. Otherwise only the byte count received so far is shown.
                        if (totalSize > 0) {
                            setStatusText(TimeFormatter.formatProgress(context, received, totalSize,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Both byte counts go through the same conversion, so the bar ratio
                            // matches the bytes. The bar hides once progress reaches max.
                            int progress = TimeFormatter.toProgressUnits(received);
                            int max = TimeFormatter.toProgressUnits(totalSize);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatBytes(context, received,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED".equals(action)){
                // On cancel, the CANCELLED label is shown, the progress bar is hidden and the
                // download items are refreshed.
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        setStatus(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR".equals(action)) {
                // Errors with a message use the error_message format, and errors without one use
                // the ERROR label. The progress bar is hidden either way.
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String message = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            setStatus(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Calls start on the blinker built around blinkTask. The Paused branches call this method.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Calls stop on the blinker and forces the current time visible, so the label is not left
     * hidden in mid-toggle. It does nothing until setCurrentTime has looked up currentTimeText.
     */
    private void startBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This records which visibility the next blinkTask run applies. It flips on every run.
     */
    private boolean blinkVisible = false;

    /**
     * Each run switches currentTimeText between VISIBLE and INVISIBLE. INVISIBLE keeps the layout
     * space, so the controls do not shift while the label blinks.
     */
    private Runnable blinkTask = new Runnable() {

        @Override
        public void run() {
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

    };

    /**
     * The blinker is built when the field is initialised and wraps blinkTask, which stopBlink and
     * startBlink control.
     */
    private Blinker blinker = new Blinker(blinkTask);
}
