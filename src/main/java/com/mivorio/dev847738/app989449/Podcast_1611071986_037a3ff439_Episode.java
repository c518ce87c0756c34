/*
 * Shows one podcast episode from a playlist and lets the user play, pause, rewind, stream,
 * download, cancel or delete it. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers; onStop saves cache data, unbinds both services and unregisters
 * the receivers. loadTrack fills the screen for trackIndex, and most actions find their file
 * through getCurrentUri, which reads that index. Service connections and broadcasts keep the
 * play/pause buttons, seek bar, status text and options items in step. While the cache service is
 * not yet bound, download and delete requests go to it as service intents instead.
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
 * Episode activity: the screen that shows the details of a single podcast episode
 * and provides its play controls.
 */
public class Podcast_1611071986_037a3ff439_Episode extends MivorioActivity {

    /**
     * Static, so one value serves every instance of this screen. When it is false,
     * onPrepareOptionsMenu hides Download, Cancel and Delete entirely, and onCreateContextMenu
     * offers neither of the two download choices.
     */
    private static boolean downloadsEnabled = true;  // whether download options are offered for episodes

    // parent class names from the string resources
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Title string for the analytics base class; loadTrack and the play handlers also call it
     * before logging their events.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1611071986_037a3ff439_activity_title);
    }

    /**
     * Screen type sent to analytics; the same literal is the category of the Play events logged in
     * this class.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Uses the audio_episode_main layout; onCreate then looks in it for the music_controls
     * ViewStub and fills it with the episode controls.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    // determine parent reachability at run-time, return True if yes
    private static ParentChecker reachabilityChecker = new ParentChecker();
    /**
     * The answer comes from the shared static ParentChecker for this activity with the "material"
     * key; this class adds no logic of its own.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Stays -1 until onCreate resolves it through AudioLabelFormatter from this podcast's class
     * name; loadTrack passes it to AudioLabelFormatter.getLabel to build the category of Show
     * Track analytics events.
     */
    int podcastId = -1;
    /**
     * -1 means no track is shown yet. Set by loadTrack only after the playlist returns an item for
     * the index, and by onCreate from the "Track" value that onSaveInstanceState writes.
     * getCurrentUri, isPlayingCurrent, the menus and the receivers all compare against it.
     */
    private int trackIndex = -1;
    /**
     * Playlist whose track is shown, taken from PlaylistManager's cached playlist in onStart or
     * onNewIntent, or adopted from AudioService when the service connects. When the service
     * already holds an equal playlist, the connection swaps this reference for the service's own
     * instance, so the current index and state are read from the object the player uses.
     */
    private Playlist playlist;

    private boolean shareEnabled = true;

    /**
     * Reread from PodcastPreferences on every onStart. The Play button and context item 15 pass it
     * to playEpisode; context item 14 ignores it and always streams.
     */
    private PlayerType playMode = PlayerType.STREAM; // user's selected play mode
    /**
     * Main-thread handler, used only to post the delayed status restore after a DELETED broadcast
     * for the shown track.
     */
    private final Handler handler = new Handler();
    /**
     * The blinkTimer runnable reads and flips this on each run, so the current-time readout
     * alternates between visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Last toolbar colour delivered to onToolbarSwatchReady, applied as the background of the
     * controls strip and the episode header.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the text readouts. It keeps this default until
     * applyAccentColor either finds a toolbar theme or receives an explicit colour.
     */
    private int accentColor = 0xdfffffff;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Wires up the controls, resolves podcastId and tries to show a track; services and receivers
     * are left to onStart. The button fields are normally null at this point, so each is looked up
     * by id. All three views are registered for the context menu, so a long press on them builds
     * the menu in onCreateContextMenu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager is obtained only here, and onStart and onStop rely on it to
        // register and unregister the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Podcast_1611071986_037a3ff439_activity_title);

        // Inflate the episode's media control layout
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by episode_controls. NO_ID as the inflated id means the inflated
        // root keeps the id given in that layout. If inflation yields no view, the stub is hidden
        // instead. The button lookups below may then find nothing, and each later use is guarded
        // by a null check.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playListener); // start playback when Play button pressed
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener); // pause active playback when Pause button pressed
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons); // play/pause buttons
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Resolved only while still -1, so a value already held is kept; resolution goes through
        // AudioLabelFormatter with this podcast's class name.
        if (podcastId == -1) {
            podcastId = AudioLabelFormatter.resolveId(this, "com.mivorio.dev847738.app989449.Podcast_1611071986_037a3ff439");
        }

        // Restores the index written by onSaveInstanceState. The track is loaded here only if a
        // playlist reference is already held; otherwise onStart, which fetches the cached
        // playlist, loads the restored index.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        // With no restored index, the index comes from the TRACK_INDEX extra, and the playlist is
        // replaced by PlaylistManager's cached one before loading. A missing extra gives -1, which
        // is passed to loadTrack as is.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1611071986_037a3ff439_PlaylistManager.getCachedPlaylist();
                loadTrack(index);
            }
        }
        // The same banner load is repeated in onDelayedAdLoad.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC); // make volume buttons control music volume

        // -1 asks applyAccentColor to derive the accent from the toolbar theme;
        // onToolbarSwatchReady may apply a different colour later.
        applyAccentColor(-1);
    }

    // -1 derives the accent color from the toolbar theme
    private void applyAccentColor(int accentColorFromUi) {
        // When the theme defines toolbar_theme, the accent is the control-colour variant that
        // ThemeUtils computes from that theme's tint colour; a resource id of 0 keeps the current
        // accentColor. Any other argument is used as the colour directly. The result tints the
        // play and pause icons with SRC_IN, which keeps each icon's shape and replaces its colour.
        // It also colours the five text readouts, and views absent from the layout are skipped.
        if (accentColorFromUi == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarTitleColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = ThemeUtils.getControlColorVariant(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTitleColor);
            }
        } else {
            accentColor = accentColorFromUi;
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }
        timeText = (TextView)findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }
        TextView textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A colour of -1 means no toolbar colour arrived, so the backgrounds of the controls strip and
     * episode header stay as they are. The accent is applied either way, so an accent of -1
     * re-derives it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColorFromUi) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout mcView = (LinearLayout)findViewById(R.id.music_controls);
            if (mcView != null) {
                mcView.setBackgroundColor(toolbarColor);
            }
            LinearLayout evHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (evHeader != null) {
                evHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyAccentColor(accentColorFromUi);
    }

    /**
     * Runs each time the screen becomes visible. It fetches the cached playlist if none is held,
     * shows the remembered or requested track, rereads the play mode, binds the services,
     * registers the receivers, then syncs the seek bar. The bind flags and null receiver fields
     * limit each step to once per start/stop cycle; onStop clears them so the next onStart repeats
     * the work.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast_1611071986_037a3ff439_PlaylistManager.getCachedPlaylist();
        }
        // A held trackIndex wins over the intent, so a restored or previously shown track stays on
        // screen; the TRACK_INDEX extra is used only when no track has been shown yet and the
        // extra is not -1.
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getPlayMode(this);
        // connect to service
        if (!audioBound && !audioBindRequested) {
            // flag that we are trying to bind so we don't try it more than once
            audioBindRequested = true;
            // BIND_AUTO_CREATE creates the AudioService if needed; audioConnection later sets
            // audioBound and reconciles the playlists. The PLAYER_TYPE value 2 is the same value
            // this screen checks in STATE_CHANGED broadcasts and sets on the service in
            // playEpisode.
            Intent audioIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStartRequested) {
            // The cache service is started as well as bound, so it is not destroyed when onStop
            // unbinds it; BIND_IMPORTANT raises its priority while bound. When it is already
            // bound, the else branch reselects the shared audio_cache.dat and merges this
            // podcast's file again, the same two calls cacheConnection makes on first connection.
            cacheStartRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound && cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1611071986_037a3ff439_cache.dat");
            }
        }
        // listen for state change and playlist position/track changes from AudioService
        if (audioReceiver == null) {
            // The receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // inside this app's process reach them. Each filter also carries CATEGORY_DEFAULT.
            // Each receiver field is nulled in onStop, so the next onStart creates and registers a
            // fresh receiver.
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

        // listen for download progress and job completion from the file downloader
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // listen for download completion and status changes from the AudioCacheService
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
        // Called before either service has necessarily connected; with no AudioService it only
        // looks up the seek bar, and audioConnection calls it again once bound.
        updateSeekBar();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * The new intent replaces getIntent(), so later onStart calls read its TRACK_INDEX. The cached
     * playlist replaces the current one only when PlaylistManager has one. The track loads at once
     * when an index is given; with no index, the shown track is kept.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // Use the cached playlist if there is one
            Playlist incomingPlaylist = Podcast_1611071986_037a3ff439_PlaylistManager.getCachedPlaylist();
            if (incomingPlaylist != null) {
                playlist = incomingPlaylist;
            }

            // Load the track specified in the intent
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * Order matters: cache data is saved through requestSave while cacheService is still set,
     * before the unbind clears it. The requested flags are part of each unbind test, so a binding
     * still in progress is released too. statusText and seekBar are nulled so the setters and
     * getSeekBar look the views up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        // store cache data when closing
        AudioCacheService.requestSave(this, cacheService);
        // disconnect from services
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }
        // unregister receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver); // stop listening for state change and playlist position changes
            audioReceiver = null; // set to null so we know it has been cleaned up
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver); // stop listening for download progress
            downloaderReceiver = null; // set to null so we know it has been cleaned up
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver); // stop listening to know when downloads complete
            cacheReceiver = null; // set to null so we know it has been cleaned up
        }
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
    /**
     * Runs when the base class triggers a delayed ad load, and reloads the banner into the
     * container onCreate used.
     */
    @Override 
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override 
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex); // store index of track being shown in track view
    }
    @Override 
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * References to four items are kept so updateGoToItem and updateDownloadMenu can change their
     * visibility later; those methods check for null because they can run before this menu is
     * created. When shareEnabled is true, Share is forced into the action bar with its own icon;
     * otherwise it is removed. The base class's three-argument overload finishes the setup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track); // Move to current track in playlist
        downloadItem = menu.findItem(R.id.download); // start download of current track
        cancelDownloadItem = menu.findItem(R.id.cancel_download); // cancel download if in progress for current track
        deleteItem = menu.findItem(R.id.delete); // delete download of current track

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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * Recomputed each time the menu is prepared. Go To Current Track is visible if, say, the
     * service plays index 3 of this playlist while index 5 is shown; showing 3, an index of -1 or
     * another playlist in the service hide it. Download needs a remote, uncached track that
     * canDownload accepts. Cancel needs a remote, uncached track that is queued or downloading.
     * Delete needs a remote, cached track. These rules never show more than one of the three at
     * once.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            // Show "Go To Current Track" only if this playlist is loaded and a different track of it is current
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible(samePlaylist && (playlistTrackIndex != -1) && (playlistTrackIndex != trackIndex));
            } else {
                goToTrackItem.setVisible(false); 
            }
        }
        if (downloadsEnabled && cacheService != null && playlist != null) {
            // Show download options only for remote files that are not cached
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean showDownloadOptions = (audioItem != null) && audioItem.isRemote() && !cacheService.isCached(uri);
            if (downloadItem != null) {
                // Enable "Download" if not already queued or downloading or downloaded/cached
                downloadItem.setVisible(showDownloadOptions && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                // Enable "Cancel Download" if queued or downloading
                cancelDownloadItem.setVisible(showDownloadOptions && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                // Enable "Delete" if item is currently cached
                deleteItem.setVisible((audioItem != null) && audioItem.isRemote() && cacheService.isCached(uri));
            }
        } else {
            // Hide all the download/cache controls.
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
    
    /**
     * Download, cancel, delete, rewind and stop act on the shown track's URI or on this playlist.
     * Each handled item returns true, so the base class is only consulted for other ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;

        switch (menuItem.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Jumps the screen to the playlist's current track. A current index of -1 means the
            // playlist has none and a toast says so; with no playlist an error toast is shown
            // instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex(); // index of the current track, -1 if none
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // With the cache service bound, the download starts directly; otherwise the same
            // request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY false, so it
            // still works before the binding completes.
            case R.id.download:
                // start download of current track
                if (cacheService != null) {

                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    // service wasn't ready; start download via an intent instead
                    intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancelling needs the bound service; without it the selection is consumed and nothing
            // is sent.
            case R.id.cancel_download:
                // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            // Same pattern as Download: a direct call when bound, otherwise a DELETE intent
            // carrying the URI.
            case R.id.delete:
                // Delete cached file, if it exists
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    // service wasn't ready; request the deletion via an intent instead
                    intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            // Acts only when AudioService holds this playlist. The player seeks to 0 and the
            // stored progress of the playlist's current item is reset. The bar and time readout
            // are reset only when the shown track is that current item, since otherwise they show
            // a different track's saved progress.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // Reset the stored progress of the current track
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setItemProgress(audioItem.uri, 0);
                        }
                    }
                    // If this track (not just this playlist) is playing, reset progress bar too
                    if (getSeekBar() != null  &&  isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // The STOP request goes to the service as an intent, and only while this playlist is
            // the active one, so nothing is sent while another playlist is loaded.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            // Builds "title (author, album, date) uri" from the shown item, leaving out empty
            // parts. The date goes through DateParser and is formatted as an abbreviated date; it
            // is skipped when parsing fails. For example, title "Ep 5", author "A", album "B" and
            // no date give "Ep 5 (A, B) " followed by the URI. With no playlist the activity title
            // is used. The result fills the listening_to string, sent as plain text with
            // ACTION_SEND.
            case R.id.share: {
                // Share podcast
                String text = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String name = item.title;
                        String artistOrAuthor = item.author;
                        String album = item.album;
                        String releaseDate = item.date;
                        boolean haveAuthor = (artistOrAuthor != null) && (artistOrAuthor.length() > 0);
                        boolean haveAlbum = (album != null) && (album.length() > 0);
                        boolean haveReleaseDate = (releaseDate != null) && (releaseDate.length() > 0);
                        if (haveAuthor || haveAlbum || haveReleaseDate) name += " (";
                        if (haveAuthor) {
                            name += artistOrAuthor;
                            if (haveAlbum) {
                                name += ", " + album;
                            }
                            if (haveReleaseDate) {
                                Date releaseDateObject = DateParser.parse(releaseDate);
                                if (releaseDateObject != null) {
                                    name += ", " + DateUtils.formatDateTime(this, releaseDateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (haveAlbum) {
                            name += album;
                            if (haveReleaseDate) {
                                Date releaseDateObject = DateParser.parse(releaseDate);
                                if (releaseDateObject != null) {
                                    name += ", " + DateUtils.formatDateTime(this, releaseDateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (haveReleaseDate) {
                            // Release date only, no author or album
                            Date releaseDateObject = DateParser.parse(releaseDate);
                            if (releaseDateObject != null) {
                                name += DateUtils.formatDateTime(this, releaseDateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        if (haveAuthor || haveAlbum || haveReleaseDate) name += ")";
                        name += " ";
                        name += item.uri;
                        text = name;
                    }
                    title = text;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(sendIntent);
            }
            return true;
            
            default: break;
        }
        return super.onOptionsItemSelected(menuItem);
    } // onOptionsItemSelected

    /**
     * Adds the item only when its id is not in the menu yet, so the same id is never added twice;
     * new items go in group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, title);
        }
    }

    /**
     * Builds the long-press menu with fixed ids 11 to 19, which onContextItemSelected handles.
     * Apart from the header, nothing is added until both cacheService and playlist are present.
     * Remote, uncached tracks get download, cancel, stream, pause and stop choices; local or
     * cached tracks get play, pause and stop. Rewind and Delete are checked for every track
     * afterwards.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View srcView, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, srcView, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Configure menu items based on playlist/service status
        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean showDownloadOptions = (audioItem != null) && audioItem.isRemote() && !cacheService.isCached(getCurrentUri());
            // This flag picks the branch: true for a remote track the cache does not hold, false
            // for local tracks and for cached copies, which get the Play branch instead.
            if (showDownloadOptions) {
                // Enable "Download" if not already queued or downloading or downloaded/cached, if download feature is enabled
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play); // download and start playing
                    addMenuItem(menu, 12, R.string.audio_context_menu_download); // only download
                }
                // Enable "Cancel Download" if queued or downloading
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download); // cancel download
                }

                // Stream/Pause/Stop
                boolean newStreamEnabled = false;
                // Stream is offered only while the cache status is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING and PAUSED, so an item already streaming, playing or being
                // fetched is not offered again.
                if (cacheService != null) {
                    CacheItem.CacheStatus cacheStatus = cacheService.getItemStatus(getCurrentUri());
                    newStreamEnabled = cacheStatus != CacheItem.CacheStatus.STREAMING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                            && cacheStatus != CacheItem.CacheStatus.PLAYING
                            && cacheStatus != CacheItem.CacheStatus.PAUSED;
                }
                if (newStreamEnabled) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Both conditions test isPlayingCurrent first, which is false without
                // AudioService, so audioService is only read once it is known to be bound. For
                // example, the shown track paused in the service gets Stop but not Pause.
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // "Play" for local and cached tracks
                if (audioService != null) {
                    // Play is offered unless the shown track is the service's current one and
                    // playing. So a paused current track shows Play and Stop, a playing one shows
                    // Pause and Stop, and any other track shows only Play.
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    // "Pause" if playing
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Without AudioService, isPlayingCurrent() is false, so the condition is
                    // settled before audioService is dereferenced and Play is always added.
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }

            // Rewind
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind depends on the seekBar field as last looked up: it needs a progress above
                // 0, and while the field is null, as after onStop until updateSeekBar runs again,
                // Rewind is not offered.
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete cached file, if it exists
            if (cacheService.isCached(getCurrentUri())) {
                // cacheService is used without a check here because the enclosing test already
                // required it.
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }
    /**
     * The ids match those added in onCreateContextMenu; 12, 13, 17, 18 and 19 repeat the matching
     * options-menu actions for download, cancel, stop, rewind and delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PendingIntent pendingIntent;
        Intent intent;
        switch (item.getItemId()) {
            case 13: // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 12: // download only
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    // service wasn't ready; start download via an intent instead
                    intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // The play PendingIntent for this playlist and track gets a fresh request code from
            // RequestCodeSource, which keeps it apart from PendingIntents built earlier with other
            // codes. It travels with the download, either directly or as AUTOPLAY_INTENT in the
            // DOWNLOAD intent, so playback can start when the download completes. Nothing happens
            // without a playlist or an item at trackIndex.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem podcastItem = playlist.getItem(trackIndex);
                    if (podcastItem != null) {
                        int requestCode = RequestCodeSource.next();
                        pendingIntent = Podcast_1611071986_037a3ff439.buildPlayPendingIntent(this, playlist, trackIndex, podcastItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            // service wasn't ready; start download via an intent instead
                            intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071986_037a3ff439");
                    }
                }
                return true;
            // Item 14 streams whatever the saved play mode says, while item 15 uses playMode; both
            // log the same Play event as the Play button.
            case 14: // stream
                playEpisode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071986_037a3ff439");
                return true;
            case 15: // play
                playEpisode(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071986_037a3ff439");
                return true;
            // Only sent for the shown track when it is the service's current one; pausePlayback
            // repeats that check itself.
            case 16: // pause
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18: // rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // Reset the stored progress of the current track
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setItemProgress(audioItem.uri, 0);
                        }
                    }
                    // If this track (not just this playlist) is playing, reset progress bar too
                    if (getSeekBar() != null  &&  isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // delete cached file, if it exists
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    // service wasn't ready; request the deletion via an intent instead
                    intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default: break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Set from the binder in audioConnection and cleared on disconnect or in onStop. It is absent
     * until the binding completes, which is why callers check it for null.
     */
    private AudioService audioService;
    /**
     * audioBound is true only between a connection with a live service reference and a disconnect
     * or onStop. audioBindRequested is set whenever a bind is issued. onStart binds only when both
     * are false, startAndBind binds whenever audioBound is false, and onStop clears both.
     */
    private boolean audioBound;
    private boolean audioBindRequested; // true while binding to the service

    private AudioServiceReceiver audioReceiver;

    /**
     * The binder is this app's ServiceBinder holding a reference to the service; when that
     * reference yields null the connection is ignored and audioBound stays false. Otherwise the
     * seek bar is synced first and then the playlists are reconciled.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            if (audioService == null) return; // Make sure service reference is still valid
            audioBound = true;
            updateSeekBar();

            // Adopts the service's playlist only if it is non-empty, was loaded for player type 2,
            // and names this class, either exactly in className or through a classNameFragment
            // contained in the class name. The shown track then becomes the service's current
            // index.
            if (playlist == null) {
                // This Activity was started without a target playlist, so sync to whatever AudioService has.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null  &&  activePlaylist.size() > 0  &&  audioService.getPlayerType() == 2) {
                    String thisClassName = getClass().getName();
                    if (thisClassName.equals(activePlaylist.className) || thisClassName.contains(activePlaylist.classNameFragment)) {
                        // The active playlist belongs to this activity, so open it
                        playlist = activePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            } else {
                // Decides what the service holds. An empty service takes this playlist without
                // starting playback. An equal playlist makes this screen switch to the service's
                // instance. A different one that is preparing, playing or paused is left alone,
                // and any other is replaced. The menu is then invalidated so Go To Current Track
                // is recomputed.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null  ||  activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist); // load new session but don't start playback
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(activePlaylist)) {
                    playlist = activePlaylist;
                } else if (((activePlaylist.state == AudioService.PlaybackState.Preparing) || (activePlaylist.state == AudioService.PlaybackState.Playing)) || (activePlaylist.state == AudioService.PlaybackState.Paused)) {
                    // another playlist is active; leave it alone
                } else {
                    audioService.setPlaylist(playlist); // load new session but don't start playback
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                
                // When the shown track is the playlist's current one and the service is paused on
                // that same item, stopBlink starts the blinking readout.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
                    // This activity shows the currently active track
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if ((currentItem != null) && (currentItem.matches(audioService.getCurrentItem()))) {
                            stopBlink(); // paused
                        }
                    }
                }
            }
        }

        // audioBindRequested stays true here, so onStart does not bind again until onStop clears
        // it; startAndBind checks only audioBound and binds again.
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * These mirror the audio fields: set on connection, cleared on disconnect or in onStop.
     * cacheStartRequested is set when onStart starts and binds the service, and tells onStop that
     * an unbind is due.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheStartRequested;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // cacheBound is set as soon as the connection arrives. With a live service, the shared
        // audio_cache.dat is selected and this podcast's cache file is merged into it. The shown
        // track's status is then displayed, and its saved progress is restored unless AudioService
        // is on this very track, whose position updateSeekBar takes from the player instead.
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // Load downloads list from disk
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1611071986_037a3ff439_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateStatusFor(currentItem.uri);

                        boolean playlistAndTrackAreActive = false;
                        if (audioService != null) {
                            Playlist activePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(activePlaylist) && (audioService.currentTrackIndex == trackIndex)) {
                                playlistAndTrackAreActive = true;
                            }
                        }
                        if (!playlistAndTrackAreActive) {
                            // restore the seekbar position from the cache
                            restoreProgress(currentItem.uri);
                        }
                    }
                    updateDownloadMenu();
                }
            }
        }
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };

    private AudioCacheServiceReceiver cacheReceiver;

    // play/pause button parent and play/pause buttons
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each run shows the readout when blinkVisible is true and hides it otherwise, then flips the
     * flag, so successive runs alternate. Until setCurrentTime has looked up currentTimeText, a
     * run does nothing and the flag is not flipped.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) currentTimeText.setVisibility(View.VISIBLE);
                else currentTimeText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Receives FileDownloader progress, cancel and error broadcasts; created in onStart and nulled
     * in onStop like the other two receivers.
     */
    private FileDownloaderReceiver downloaderReceiver;

    // Options menu items whose visibility depends on the track state
    private MenuItem goToTrackItem; // Move to current track item in Options menu
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Found lazily by the FileDownloader progress handler and by hideDownloadProgress, and kept
     * afterwards; onStop does not clear it.
     */
    private ProgressBar downloadProgress; // progress of download of current item
    private LocalBroadcastManager broadcastManager;

    // Text controls on screen
    private TextView statusText;
    /**
     * Looked up lazily: statusText by setStatus and setStatusText, seekBar by getSeekBar,
     * updateSeekBar and resetSeekBar, and the time readouts by their setters. onStop nulls only
     * statusText and seekBar.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;


    /**
     * Set on the play button in onCreate, and on the buttons container by updatePlayButtons while
     * not playing; every click plays with the saved mode and logs a Play event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        public PlayClickListener() {
        }

        @Override
        public void onClick(View v) {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611071986_037a3ff439");
        }
    };
    private Podcast_1611071986_037a3ff439_Episode.PlayClickListener playListener = new Podcast_1611071986_037a3ff439_Episode.PlayClickListener();

    /**
     * Set on the pause button in onCreate and on the container while playing; pausePlayback
     * ignores the click unless the shown track is the one the service is on.
     */
    private final class PauseClickListener implements View.OnClickListener {
        public PauseClickListener() {
        }

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    };
    private Podcast_1611071986_037a3ff439_Episode.PauseClickListener pauseListener = new Podcast_1611071986_037a3ff439_Episode.PauseClickListener();

    /**
     * A self-rescheduling tick. While the service is playing, it moves the bar, then posts itself
     * again through the seek bar after 1000 ms. When paused, it updates once and stops; otherwise
     * it returns at once. The bar and readout change only for the service's current track, and a
     * position of 0 or less shows 0:00.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // update the seekbar to current track progress and time readout
            if (seekBar == null || audioService == null) return;
            if (!audioService.isPlaying()  &&  !audioService.isPaused()) {
                return;
            }
            if (isPlayingCurrent()) {
                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            if (audioService.isPlaying()) {
                // continue to call this every second
                seekBar.postDelayed(seekUpdater, 1000);
            }
        }
    };

    /**
     * Reacts to AudioService broadcasts; NOW_PLAYING_TEXT_CHANGED passes the filter but is
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
                // Audio playback state changed.  Update the controls only if the current track of this playlist is the one shown.
                String stateName = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev847738.app989449.extra.CURRENT_ITEM");
                // The controls follow the broadcast only when its player type is 2, the playlist's
                // current index is the shown track, and the broadcast item matches that track. Any
                // other state change is treated as the shown track not playing: the bar is reset,
                // the Play button shown and the readout kept steady.
                if ((playerType == 2)
                        && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && currentItem.matches(playlist.getCurrentItem())) {
                    // An unknown or missing STATE name makes valueOf throw, since it accepts only
                    // the exact constant names of PlaybackState.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayButtons(newState == AudioService.PlaybackState.Playing);
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        // The label comes from the cache, falling back to PLAYING, so a track with
                        // its own cache status such as DOWNLOADED keeps that label while playing.
                        setStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        stopBlink();                        
                        setStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        setStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        // Preparing keeps the readout steady and shows buffering only for a remote
                        // track the cache does not hold; local and cached tracks leave the status
                        // text unchanged.
                        startBlink();
                        if (playlist != null) {
                            // Show buffering status for remote tracks that are not cached
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioItem.isRemote()) {
                                    if (cacheService == null || !cacheService.isCached(audioItem.uri)) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateGoToItem();
                    }
                } else {
                    // This track isn't playing, so show the Play button
                    resetSeekBar();
                    updatePlayButtons(false);
                    startBlink();
                }

            } else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {
                // Move the slider to the seek position reported by the service
                String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if (isCurrentUri(filename)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setItemProgress(filename, seekPosition);
                    }
                }

            } else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do

            } else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {
                // Playback moved to a new track, so show that track
                int nextIndex = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", -1);
                // -1 is the default when the extra is missing. The screen follows only if this
                // playlist is active and the index differs from the shown one. loadTrack leaves
                // the screen unchanged if the playlist returns no item for the index.
                if (nextIndex != trackIndex && isPlaylistActive()) {
                    loadTrack(nextIndex);
                }

            } else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
                // Audio playback reported an error
                if (audioService != null) {
                    // Shown only while bound. No file is read from this broadcast, so the shown
                    // track's status becomes ERROR whichever track the error concerned.
                    setStatus(CacheItem.CacheStatus.ERROR);
                }

            }
        }
    }

    /**
     * Reacts to cache broadcasts. Apart from LOADED, each one is matched to the shown track by
     * URI, read from FILE for status changes and errors and from FROM_URI for the rest.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache loaded from disk, refresh the download menu items
                String feedFilename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
                // Only the two files this screen loads, the shared cache file and this podcast's
                // own, trigger a menu refresh.
                if (feedFilename != null  &&  (feedFilename.equals("audio_cache.dat") || feedFilename.equals("Podcast_1611071986_037a3ff439_cache.dat"))) {
                    updateDownloadMenu();
                } 
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                // A track's cache status changed
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    String newStatus = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATUS");
                    if (newStatus != null) {
                        // valueOf throws for any STATUS string that is not a CacheItem.CacheStatus
                        // constant name.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(newStatus);
                        setStatus(status);
                        updateDownloadMenu();
                    }
                }

            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {
                // A cached file was deleted; show a deleted status for 4.5 seconds, then restore the status text
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    setStatusText(context.getString(R.string.status_deleted));

                    // After the delay the label is rebuilt from live state: PLAYING or PAUSED when
                    // the bound service reports that, otherwise the cache's status for whatever
                    // track is shown by then. The toast below appears immediately.
                    if (handler != null) handler.postDelayed(new Runnable() {
                        public void run() {
                            // Restore old status text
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
                            // Update Options menu items for whether Download or Delete are available
                            updateDownloadMenu();
                        }
                    }, 4500);

                    Toast.makeText(Podcast_1611071986_037a3ff439_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download started
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    updateDownloadMenu();
                }

            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    setStatus(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenu();
                }

            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    // A non-empty message is shown inside the error_message string; otherwise the
                    // generic ERROR label is used. The same rule appears in the FileDownloader
                    // error branch.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenu();
                }

            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download completed, update the controls and the cache entry
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                // A finished download and a file already in the cache are handled alike: the
                // progress bar is hidden, the menu refreshed and DOWNLOADED shown, and the status
                // is recorded in the cache entry when both cacheService and playlist are
                // available.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateDownloadMenu();

                    // Set status text to download complete
                    setStatus(CacheItem.CacheStatus.DOWNLOADED);

                    if (cacheService != null) {
                        if (playlist != null) {
                            // -1 marks that no audio service is bound or that it is on another
                            // track. In that case only the status is stored and the saved
                            // progress is left as it was.
                            int seekTime = -1;
                            if (audioService != null && isPlayingCurrent()) {
                                seekTime = audioService.getPosition();
                            }
                            if (seekTime != -1) {
                                cacheService.setItemState(fromUri, seekTime, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts for the shown track; DOWNLOADED passes the filter but has
     * no branch here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.TOTAL_BYTES", 0);
                    // A total of 0 or less means the size is unknown, so only the byte count is
                    // shown. With a known total, both counts pass through toProgressUnits before
                    // becoming the bar's max and progress, and the bar is hidden once progress
                    // reaches the total.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Show Download progress controls
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Set progress text only
                        setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenu();
                }

            } else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    setStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }

            } else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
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
     * Labels come from status.getLabel. The view is found lazily, and found again after onStop
     * clears it.
     */
    private void setStatus(CacheItem.CacheStatus status) {
        // Show the text for a cache status; stopped and ready show nothing
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * NONE when the cache service is not bound; loadTrack treats that as not downloading and so
     * hides the progress bar.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri) {
        if (cacheService != null) {
            return cacheService.getItemStatus(uri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    private void setStatusText(String text) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void hideDownloadProgress() {
        // Hide Download progress controls
        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the status text as it is while the cache service is unbound; cacheConnection calls
     * this again for the shown track once connected.
     */
    private void updateStatusFor(String uri) {
        if (cacheService != null) {
            setStatus(cacheService.getItemStatus(uri));
        }
    }

    // Show the details of the track at the given index
    private void loadTrack(int index) {
        // An index with no item leaves the screen and trackIndex unchanged. Otherwise trackIndex
        // is set first, because getCurrentUri and the status, menu and playback-sync calls further
        // down all read it.
        if (playlist != null) {
            AudioItem newTrack = playlist.getItem(index);
            if (newTrack == null) return;
            trackIndex = index;
            String name = newTrack.title;
            String description = newTrack.description;
            String niceReleaseDate = "";
            // A parseable date becomes a relative span from now, to the minute, with abbreviated
            // units and month. An unparseable one is shown as given, and an empty or missing one
            // hides the date view.
            if (newTrack.date != null && newTrack.date.length() > 0) {
                Date releaseDateObject = DateParser.parse(newTrack.date);
                Date now = new Date();
                if (releaseDateObject != null) {
                    niceReleaseDate = DateUtils.getRelativeTimeSpanString(releaseDateObject.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    // Couldn't parse release date, just show as is
                    niceReleaseDate = newTrack.date;
                }
            }

            TextView titleView = (TextView) findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(name);
            }

            TextView trackNumberView = (TextView) findViewById(R.id.track_text);
            // The position is shown one-based: index 0 of a 12-item playlist fills x_of_y with 1
            // and 12.
            if ((trackIndex != -1) && playlist!=null) {
                String trackCount = getString(R.string.x_of_y, (trackIndex+1), playlist.size());
                if (trackNumberView != null) {
                    trackNumberView.setText(trackCount);
                    trackNumberView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackNumberView != null) trackNumberView.setVisibility(View.GONE);
            }

            TextView dateView = (TextView) findViewById(R.id.date_text);
            if (niceReleaseDate == null || niceReleaseDate.length() <= 0) {
                if (dateView != null) dateView.setVisibility(View.GONE);
            } else {
                if (dateView != null) {
                    dateView.setText(niceReleaseDate);
                    dateView.setVisibility(View.VISIBLE);
                }
            }

            TextView descriptionView = (TextView) findViewById(R.id.description_text);
            if (descriptionView != null) {
                if (description != null) {
                    descriptionView.setText(description);
                } else {
                    descriptionView.setText(getString(R.string.no_description));
                }
            }

            // A null artist counts as empty. The heading, divider line and text are shown or
            // hidden together.
            String artist = (newTrack.artist != null) ? newTrack.artist : "";
            TextView artistLbl = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistTxt = (TextView) findViewById(R.id.artist_text);
            if (artist.length() > 0) {
                if (artistLbl != null) artistLbl.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistTxt != null) {
                    artistTxt.setText(artist);
                    artistTxt.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistLbl != null) artistLbl.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistTxt != null) {
                    artistTxt.setVisibility(View.GONE);
                }
            }

            // update status display
            updateStatusFor(newTrack.uri); // get status from cache and display it in status controls

            // hide download progress if it isn't downloading
            if (getCacheStatus(newTrack.uri) != CacheItem.CacheStatus.DOWNLOADING) hideDownloadProgress();

            // The duration is multiplied by 1000, so the bar runs in milliseconds like the player
            // positions: 90 gives a max of 90000. The max is set before restoreProgress because
            // SeekBar caps progress at its max. A duration of 0 keeps the previous max and total.
            if (newTrack.duration > 0) {
                setTotalTime(TimeFormatter.formatDuration(newTrack.duration));
                if (getSeekBar() != null) seekBar.setMax(newTrack.duration * 1000);
            }

            // restore the seekbar position from the cache
            restoreProgress(newTrack.uri);
            // These refresh Go To, the download items and the play controls for the new track,
            // then log a Show Track event whose category includes the podcast label.
            updateGoToItem();
            updateDownloadMenu();
            syncPlaybackState();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast (" + AudioLabelFormatter.getLabel(this, podcastId) + ")", "Show Track", name);
        }
    }

    /**
     * Invalidates the menu only when the visibility actually changes. The item is visible when the
     * service is bound, a track is shown, this playlist is active and the shown track is not the
     * playlist's current one.
     */
    private void updateGoToItem() {
        if (goToTrackItem == null) return;
        boolean oldVisible = goToTrackItem.isVisible();
        boolean newVisible = (audioService != null) && (trackIndex != -1) && (isPlaylistActive() && !isCurrentTrack());
        if (oldVisible != newVisible) {
            goToTrackItem.setVisible(newVisible);
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * isCurrentTrack compares with the playlist's own current index. isPlayingCurrent uses the
     * service's currentTrackIndex and also requires the service to hold this playlist.
     * isPlaylistActive checks only the playlist.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isPlayingCurrent() {
        // Returns true if the showing track is the current track of the active playlist
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
    }

    /**
     * Sets the three download items from the shown track's cache state. An item changes only when
     * its visibility differs, and the menu is invalidated once if anything changed. Without
     * service or playlist all three are hidden. Here Cancel follows isDownloading, so a QUEUED
     * track shows neither Download nor Cancel until its download begins.
     */
    private void updateDownloadMenu() {
        if (cacheService == null || playlist == null) {
            boolean changed = false;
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
            if (changed) supportInvalidateOptionsMenu();
            return;
        }
        boolean changed = false;
        // Enable/disable download menu items depending on the current status
        String uri = getCurrentUri();
        AudioItem audioItem = playlist.getItem(trackIndex);
        boolean showDownloadOptions = (audioItem != null) && audioItem.isRemote() && !cacheService.isCached(uri);
        if (downloadItem != null) {
            boolean oldVisible = downloadItem.isVisible();
            // Enable "Download" if not already queued or downloading or downloaded/cached
            boolean newVisible = showDownloadOptions && canDownload(uri);
            if (oldVisible != newVisible) {
                downloadItem.setVisible(newVisible);
                changed = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean oldVisible = cancelDownloadItem.isVisible();
            // Enable "Cancel Download" if currently downloading
            boolean newVisible = showDownloadOptions && isDownloading(uri);
            if (oldVisible != newVisible) {
                cancelDownloadItem.setVisible(newVisible);
                changed = true;
            }
        }
        if (deleteItem != null) {
            boolean oldVisible = deleteItem.isVisible();
            // Enable "Delete" if currently cached
            boolean newVisible = (audioItem != null) && audioItem.isRemote() && cacheService.isCached(uri);
            if (oldVisible != newVisible) {
                deleteItem.setVisible(newVisible);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    // get the cache status of a track using the cache service.
    // If the service isn't running or has no status for it, return 'defStatus'.
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus defStatus) {
        // For example, a DOWNLOADED entry is returned as is when playback passes PLAYING as the
        // default, so a downloaded track keeps that label; an unbound service or a NONE entry
        // yields the default.
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getItemStatus(uri);
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return defStatus;
    }


    /**
     * Set the states of the play/pause buttons, seek bar and status text to match the
     * current playback state of the audio service.
     */
    private void syncPlaybackState() {
        // Maps the service state to the controls the same way STATE_CHANGED does, but reads it
        // straight from the bound service without checking that the shown track is the service's
        // current one. Without a service nothing changes.
        if (audioService == null) {
            return;
        }
        updatePlayButtons(audioService.isPlaying());
        AudioService.PlaybackState newState = audioService.getState();
        if (newState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            setStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
        } else if (newState == AudioService.PlaybackState.Paused) {
            stopBlink();
            setStatus(CacheItem.CacheStatus.PAUSED);
        } else if (newState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();
            setStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
        } else if (newState == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                // Show buffering status for remote tracks that are not cached
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (cacheService == null || !cacheService.isCached(audioItem.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    // Start playback of the shown track, streaming or downloading it first depending on the mode
    private void playEpisode(PlayerType mode) {
        // Nothing happens unless trackIndex is a valid index. When the service is bound, it is
        // first given this playlist, player type 2 and cache use. Every PLAY intent carries the
        // track index, type 2 and the bar position as SEEK_TO. That position is also stored as the
        // item's cache progress when the cache service is bound, so playback starts where the bar
        // shows.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets play directly and never reach the download path; the
                // status shows PLAYING at once rather than waiting for a broadcast.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setItemProgress(item.uri, seekTo);
                    }
                    setStatus(CacheItem.CacheStatus.PLAYING);
                    startAndBind(intent);
                    return;
                }
                // Remote, non-live tracks are tried three ways in order: a cached copy, then
                // streaming when the mode is STREAM, then a download that starts playback when
                // complete. Live streams and any other tracks fall through, and nothing is played.
                if (!item.type.isLiveStream() && item.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isCached(item.uri)) {
                            // play the cached file
                            Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekTo);
                            cacheService.setItemProgress(item.uri, seekTo);
                            // A cached file is labelled STREAMING only when the service is already
                            // streaming this same URI; otherwise it is labelled PLAYING.
                            if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatus(CacheItem.CacheStatus.STREAMING);
                            } else {
                                setStatus(CacheItem.CacheStatus.PLAYING);
                            }
                            startAndBind(intent);
                            return;
                        }
                        if (mode == PlayerType.STREAM) {
                            Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", seekTo);
                            cacheService.setItemProgress(item.uri, seekTo);
                            // The mirror case: a stream request is labelled PLAYING when the
                            // service already plays this URI from the cache, and STREAMING
                            // otherwise.
                            if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                setStatus(CacheItem.CacheStatus.PLAYING);
                            } else {
                                setStatus(CacheItem.CacheStatus.STREAMING);
                            }
                            startAndBind(intent);
                            return;
                        }
                        // If canDownload refuses (queued, downloading, downloaded or playing),
                        // nothing further happens for this request.
                        if (canDownload(item.uri)) {
                            // download first; playback starts when the download completes
                            String uri = item.uri;
                            if (uri != null && uri.length() > 0) {
                                // The bar position is stored before the download starts, so it is
                                // in place when playback begins. Without external storage a toast
                                // explains the failure, and a failed start shows its own toast.
                                if (ConnectivityHelper.isExternalStorageAvailable()) {
                                    cacheService.setItemProgress(item.uri, getSeekProgress());
                                    if (!cacheService.startDownload(uri, false, true,
                                            Podcast_1611071986_037a3ff439.buildPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodeSource.next()))) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Marks the cache entry PAUSED before sending the PAUSE intent. It does nothing unless the
     * service holds this playlist with the shown track as its current one.
     */
    private void pausePlayback() {
        // Pause playback if the shown track is the one playing
        boolean samePlaylist = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean playingCurrent = samePlaylist && (audioService.currentTrackIndex == trackIndex);
        if (samePlaylist && playingCurrent) {
            if (cacheService != null) cacheService.setItemStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            Intent pauseIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Falls back to 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * For example, NONE, CANCELLED or ERROR allow a download; QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING refuse it, as does an unbound service.
     */
    private boolean canDownload(String uri) {
        // Return true if the file is not queued, downloading, downloaded or playing
        if (cacheService == null) return false;
        CacheItem.CacheStatus cacheStatus = cacheService.getItemStatus(uri);
        return (cacheStatus != CacheItem.CacheStatus.QUEUED &&
                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                cacheStatus != CacheItem.CacheStatus.PLAYING);
    }

    private boolean isDownloading(String uri) {
        // Return true if the file is currently downloading
        if (cacheService == null) return false;
        CacheItem.CacheStatus cacheStatus = cacheService.getItemStatus(uri);
        return (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
    }

    private boolean isQueuedOrDownloading(String uri) {
        // Return true if download has been requested but hasn't completed
        if (cacheService == null) return false;
        CacheItem.CacheStatus cacheStatus = cacheService.getItemStatus(uri);
        return (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Returns an empty string, not null, when no item is shown. isCurrentUri and the receivers
     * reject empty URIs, so no URI-based broadcast matches while no track is shown.
     */
    private String getCurrentUri() {
        // URI of the shown track
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) return audioItem.uri;
        }
        return "";
    }

    private boolean isCurrentUri(String uri) {
        return ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())));
    }

    /**
     * Only positive stored progress moves the bar; a stored value of 0 or less leaves the bar and
     * readout as they were.
     */
    private void restoreProgress(String uri) {
        // set seekbar position on page
        if (cacheService != null) {
            int progressSeconds = cacheService.getItemProgress(uri);
            if (progressSeconds > 0) {
                // restore old progress
                if (getSeekBar() != null) {
                    seekBar.setProgress(progressSeconds);
                    setCurrentTime(TimeFormatter.formatMillis(progressSeconds));
                }
            }
        }
    }

    /**
     * Looks the bar up afresh on every call. For the service's current track once it is prepared,
     * max and position come from the player, and the tick is scheduled while playing. Otherwise
     * the bar shows the cache's saved progress for the shown track, or 0. A new change listener is
     * attached each time, replacing the previous one.
     */
    private void updateSeekBar() {
        // Sets the seekbar thumb to the current track's progress and time readouts, and starts the seekUpdater
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))); // true if this playlist is active
            boolean playingCurrent = samePlaylist && (audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && playingCurrent) {
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime > 0) {
                    setTotalTime(TimeFormatter.formatMillis(totalTime));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // continue to call this every second
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                AudioItem currentTrack = null;
                if (playlist != null) {
                    currentTrack = playlist.getItem(trackIndex);
                }
                if (cacheService != null && currentTrack != null) {
                    int progress = cacheService.getItemProgress(currentTrack.uri);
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
            // Only user drags act. They seek the player when the shown track is the service's
            // current one, and in every case they update the readout and store the position as
            // cache progress, so dragging on a track that is not playing sets where playEpisode
            // will start it.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
                            // this track of the active playlist, so set the playback position
                            audioService.seekTo(progress);
                        }
                        // update the time display and the cache to match the seekbar position
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setItemProgress(getCurrentUri(), progress);
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar2) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar2) {
                }
            });
            // Pause shows only while the service plays this very track; a service playing another
            // track leaves the Play button showing.
            updatePlayButtons(audioService.isPlaying() && playingCurrent); // switch to Pause/Play buttons depending on play state and whether this track is active
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Exactly one of Play and Pause is visible, and the container's click listener is set to the
     * matching action, so a tap on the container toggles playback.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Show either the Play or the Pause button depending on the player state.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike updateSeekBar, this leaves the bar's max and the total-time readout untouched.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starting the service first delivers the play request even while the binding is pending. When
     * already bound, only the seek bar is refreshed, since the connection callback that would do
     * it does not run again.
     */
    private void startAndBind(Intent serviceIntent) {
        // Start playback and bind to the AudioService so we get play position updates and state change events
        startService(serviceIntent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Called from the paused branches of STATE_CHANGED, syncPlaybackState and the audio connection
     * callback.
     */
    private void stopBlink() {
        // blink the current time while paused
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Called for the playing, stopped, preparing and not-current states. It needs currentTimeText,
     * which setCurrentTime looks up; before that lookup the call does nothing.
     */
    private void startBlink() {
        // stop blinking and keep the current time visible
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

}
