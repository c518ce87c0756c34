/*
 * Shows one podcast's episode list and lets the user play, stream, download, rewind, share or
 * inspect each episode through a bound playback service and a bound download-cache service. The
 * episode list comes from one of two places: it is built at once from resource arrays, or it is
 * loaded or re-fetched by a separate playlist manager service that sends its result back as a
 * local broadcast. onStart binds both services and registers four local broadcast receivers, and
 * onStop undoes each of those steps. The activity, the playback service and the manager all pass
 * around one Playlist object. When a new playlist arrives, updatePlaylistState copies the
 * service's position and state into it and setupAdapter shows it. CacheSyncTask runs in the
 * background and brings cache entries back in line with the files on disk and with what the player
 * is doing.
 */
package com.mivorio.dev847738.app989449;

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
 * The activity is the episode adapter's click, context-menu, item and callback listener all at
 * once, because setupAdapter passes this as the first three adapter arguments. Row taps,
 * long-press menus and the transport bar's buttons therefore all come back to the methods below.
 */
public class Podcast_1611070095_5b8deccac2 extends MivorioActivity implements View.OnClickListener,
        EpisodeViewHolder.EpisodeClickListener, EpisodeViewHolder.ContextMenuListener,
        EpisodeAdapter.AdapterItemListener, EpisodeAdapter.AdapterCallbacks {

    /**
     * Static and never changed in the shown code. While true, populateContextMenu offers the
     * "download" and "download and play" entries for remote tracks that are not yet cached.
     */
    private static boolean showDownloadOptions = true;
    /**
     * One checker is shared by every instance. isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each of the four receivers is non-null only between onStart and onStop. onStart registers a
     * receiver only while its field is null, so a second onStart cannot register it twice, and
     * onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * cacheBindPending is set when bindService is called and cacheBound is set in
     * onServiceConnected. onStop unbinds when either one is true, so a bind that is still in
     * flight gets undone as well.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    /**
     * Null until the cache connection completes, and null again after onStop. Every use below
     * checks for null, or falls back to sending an intent to the cache service.
     */
    private AudioCacheService cacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The track whose info the progress dialog (id 3) is fetching. It is saved as
     * "GettingTrackInfo", so a fetch that a recreation interrupts starts again when the dialog is
     * prepared again.
     */
    AudioItem pendingTrack;
    /**
     * The metadata task that is running for pendingTrack, if any. It is cancelled in onDestroy and
     * when the user cancels the progress dialog, and showTrackInfo clears it.
     */
    LoadTask currentLoader;

    /**
     * A track URL that isNewTrackInfo treats as not new. It is restored from and saved under the
     * "LastBad7Html" key. The field is volatile so that a write from another thread is seen by the
     * thread reading it.
     */
    volatile String lastBadHtml;

    /**
     * At most one sync task is kept here. Each caller cancels the old task before starting a new
     * one, and onStop cancels it and sets the field to null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the track resources describe a playlist the manager can expand. It chooses the
     * load or save path in onCreate, onRestart and onStop, and it is kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * The playlist the list shows. After a load or expand it is replaced with the manager's
     * current playlist. Once the service has adopted it, it can be the same object as the
     * service's own playlist.
     */
    private Playlist playlist;
    /**
     * True only on a fresh start that did not come from the notification. When both the playlist
     * and the service are present, the first track is played once and the flag is cleared.
     */
    private boolean autoPlayPending;

    /**
     * Filled from the play-mode preference in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioCacheControl cacheControl;

    private AudioService audioService;
    /**
     * Created once and reused by setRepeatMode. Repeated taps on the repeat indicator change the
     * text of one toast instead of stacking several.
     */
    private Toast toast = null;

    /**
     * Same bound/pending pair as the cache connection. playTrack can also set audioBindPending
     * when it binds from a play intent.
     */
    private boolean audioBound = false;
    private boolean audioBindPending = false;

    /**
     * These flags gate the ringtone, notification-sound, alarm-sound and share handlers in
     * onContextItemSelected. canShare also decides whether populateContextMenu adds the share
     * entry.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareMenu = true;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    private int windowColor = -536870913;
    private int statusBarColor = -536870913;
    /**
     * Set only from onToolbarSwatchReady, and only for colors other than -1.
     */
    private int toolbarColor;

    /**
     * The blink state: the next run of timeBlinker makes the time view visible when this is true
     * and hides it when false, then flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created together with the activity, so anything posted to it runs on the thread that created
     * the activity. The track-info callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * The display's rotation, read once in onCreate. It stays -1 if no display was available.
     */
    private int displayRotation = -1;
    /**
     * The "AutoPlayTrack" extra, read only on a fresh start. -1 means no track was asked for.
     * onServiceConnected or setupAdapter uses it, whichever of them first has both the playlist
     * and the service, and then resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Runs on every (re)bind. It adopts or hands over the playlist, restarts the cache sync now
     * that the player's state is known, and carries out a pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service rather than the service itself. The null
            // check below covers the case where that reference yields nothing.
            ServiceBinder mediaServiceBinder = (ServiceBinder) service;
            audioService = (AudioService) mediaServiceBinder.serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                // Sync the activity's playlist with the service's.
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist, the activity takes the
                // service's object only when it is the same playlist, so that both share one
                // current index and state. A different playlist that the service is playing is
                // left alone. An empty or missing one is replaced with the activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 2 is the same value the bind intent sends in PLAYER_TYPE,
                        // and every play path in this activity sets it again.
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                // Cancel the old sync, then start a new one, so the statuses are worked out again
                // against the service that just connected.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Auto-play never interrupts the user. It runs only when the service is stopped,
                // or when it is paused on some other playlist. For example, if the service is
                // paused on this same playlist, canAutoPlay is false, nothing starts, and the
                // flags are still cleared.
                final boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist);
                // An explicit track index wins over the plain first-track auto-play. Both flags
                // are cleared in either branch, so auto-play can happen at most once per fresh
                // start.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Rebuilds the menu so that onPrepareOptionsMenu can check again whether "go to
            // current track" should be shown, now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder mediaServiceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) mediaServiceBinder.serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file first, then merges this screen's own cache file into
            // it. onStart repeats this same pair of calls when the service is already bound.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1611070095_5b8deccac2_cache.dat");
            // Turns cache use on in the service only if the service is already playing this
            // playlist, so another screen's playback settings are left unchanged.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            // Hands the service to the adapter so the rows can show each episode's download status
            // and saved progress.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(cacheService);
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches the adapter from the lost service so that no row queries it after the
            // disconnect.
            cacheBound = false;
            cacheControl = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(null);
            }
        }
    };
    /**
     * Each run flips the time view between visible and hidden. Run repeatedly, it makes the
     * elapsed-time text blink.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Shows the player's position on the seek bar and in the time text. While the player is
     * playing it posts itself again on the seek bar one second later, so the loop stops by itself
     * once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar is given that value and the
                    // text is reset to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating once a second while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1611070095_5b8deccac2.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Reachability is worked out by the shared static checker under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the activity_000_classes string array, so the list can change
        // without any code change.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The same category string is passed as the first argument of every Analytics.trackEvent
        // call in this activity.
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1611070095_5b8deccac2_activity_title);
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
        // The audio_main layout supplies the recycler, the music_controls stub, the track title,
        // the seek bar and time views, and the ad container that the methods below look up by id.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the list and restores any saved UI state. It then either starts a manager load or
     * builds the playlist at once, depending on whether the playlist can be expanded and whether
     * the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1611070095_5b8deccac2_activity_title);
        // The list's transport bar (audio_main's music_controls stub), whose buttons call onClick.
        ((ViewStub) findViewById(R.id.music_controls)).inflate();

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its adapter's contents, so changing the
        // episode list does not force the whole list view to be measured again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restoringTrackInfo becomes true when the track-info dialog was showing or a fetch was in
        // progress. In that case the load below passes a max age of 0 instead of one day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title or error text is restored and shown again, so a rotation does not
            // blank the title line.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            // Restoring these two flags lets onCreateOptionsMenu keep the refresh item and start
            // its spinner again once the menu exists.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean notificationClicked = false;
        if (intent != null) {
            // The extra is read only on a fresh start. A recreated activity does not replay the
            // requested track.
            if (savedInstanceState == null) {
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            notificationClicked = intent.getBooleanExtra("fromNotification", false);
        }
        // Stream the first track automatically only on a fresh start that did not come from the notification.
        autoPlayPending = savedInstanceState == null && !notificationClicked;

        // When the manager is already loading or expanding, no second request is sent here. The
        // broadcast from the request already running will deliver the playlist.
        if (!Podcast_1611070095_5b8deccac2_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track-types and track-files resource arrays together.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1611070095_5b8deccac2_track_types, R.array.Podcast_1611070095_5b8deccac2_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int before it
                // is widened to long. The value is sent to the manager as MAX_AGE_MILLISECS.
                long maxAgeMillis = 1000 * 60 * 60 * 24; // one day
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that cannot be expanded is built right here from the four resource
                // arrays, and no broadcast will follow. So setupAdapter is called straight away
                // instead of waiting for PLAYLIST_LOADED.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses this same id string, so a playlist built here and one
                // produced by the manager carry the same id.
                expander.id = "Podcast_1611070095_5b8deccac2/podcast_playlist_12";
                expander = expander.addTracks(this,
                        R.array.Podcast_1611070095_5b8deccac2_track_files,
                        R.array.Podcast_1611070095_5b8deccac2_track_titles,
                        R.array.Podcast_1611070095_5b8deccac2_track_descriptions,
                        R.array.Podcast_1611070095_5b8deccac2_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = "com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2_Episode";
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // On a fresh start the expandable flag and the refresh-action flag are worked out
            // again. On recreation the values restored from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1611070095_5b8deccac2_track_types, R.array.Podcast_1611070095_5b8deccac2_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner matches a manager expansion that is still running. The PLAYLIST_EXPANDED
            // or ERROR_EXPANDING broadcast stops it.
            if (Podcast_1611070095_5b8deccac2_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys change the music stream instead
        // of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, in which case displayRotation keeps its initial value
        // of -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

    }

    private static String getAnalyticsEvent() {
        // Evaluates to "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Reads the play mode again, binds the two services if they are not bound yet, and registers
     * the four local receivers. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // The bound and pending flags together prevent a double bind. onStop clears both, so the
        // next onStart binds again. BIND_AUTO_CREATE creates the service if it is not running.
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, Podcast_1611070095_5b8deccac2.this, AudioService.class);
            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises the importance of the bound service.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1611070095_5b8deccac2_cache.dat");
        }

        // The cache service's actions. They come through LocalBroadcastManager, so only broadcasts
        // sent inside this process reach the receiver.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // The playback service's state, position, text, track and error broadcasts.
        // AudioServiceReceiver ignores all of them unless the service is playing this playlist.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // SetRingtoneService reports success or failure through these two actions.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev847738.app989449.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The manager's loaded, not-loaded, saved, expanded and error broadcasts. These drive the
        // playlist into the list.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Only for expandable playlists: after the activity comes back from the stopped state, the
     * manager's saved status decides the next step. EXPANDED starts a new expansion, SAVED loads
     * the file with a one-day max age, and any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Podcast_1611070095_5b8deccac2_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000 * 60 * 60 * 24; // one day
                loadPlaylist(maxAgeMillis);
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
     * Saves the scroll position and playback cursor each time the screen leaves the foreground.
     * onCreate and setupAdapter read them back.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainedForConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in a set order. It saves the playlist, cancels the sync, unbinds playback,
     * detaches the cache from the adapter, asks for a cache save while the service reference still
     * exists, unbinds the cache and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists are saved. The save is skipped while the manager is saving or
        // expanding, so a second request is not queued on top of the first.
        if (playlistExpandable) {
            if (!Podcast_1611070095_5b8deccac2_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the bind is only pending, because bindService registered the
        // connection as soon as it was called.
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheControl(null);
        }

        // Called before cacheService is set to null below, so the save request gets the live
        // service when the bind had finished. If it had not, it gets null.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached view references are dropped. showTrackTitle and the position handler find the
        // views again by id the next time they need them.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels the running metadata fetch before the activity goes away, so it does not
        // complete against a destroyed activity.
        if (currentLoader != null) {
            currentLoader.cancel(true);
            currentLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    private boolean retainedForConfig;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here when the framework keeps state across a configuration change, and cleared again
        // in onPause.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key written here is the one onCreate reads back. The track-info scroll offset is taken
     * from the live dialog only while that dialog is showing, and otherwise the last known offset
     * is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Passed to AudioLabelFormatter.getLabel to build the fallback share text when no track text
     * could be made.
     */
    int pendingIndex = -1;
    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) and the playlist index of a "set as
     * sound" action that is waiting on a permission dialog or the system settings screen. -1 means
     * nothing is waiting. Every cancel, denial and result resets them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;

    /**
     * The manager's current playlist is set to an empty shell with this screen's id and modes, and
     * the manager is then sent the resource ids to fill it from. It is also told the JSON file to
     * save to afterwards. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, which
     * stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast_1611070095_5b8deccac2_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast_1611070095_5b8deccac2/podcast_playlist_12";
        expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2_Episode";
        Podcast_1611070095_5b8deccac2_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1611070095_5b8deccac2_track_files);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1611070095_5b8deccac2_track_titles);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1611070095_5b8deccac2_track_descriptions);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1611070095_5b8deccac2_track_types);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611070095_5b8deccac2_playlist.json");
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }


    /**
     * The first call creates the adapter, whose cache service may still be null. Later calls only
     * swap in the new playlist and attach the cache service once it exists. After that the saved
     * scroll position is restored and any pending auto-play is tried.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast_1611070095_5b8deccac2));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheControl(cacheService);
                }
            }
        }
        restoreScrollPosition();
        // With no service yet, nothing is consumed, so onServiceConnected can carry out the
        // auto-play later. If neither auto-play request is set, the method returns without
        // touching autoPlayPending.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                final boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. The playlist is
     * handed over through the manager's static slot for the episode screen. CLEAR_TOP brings an
     * existing episode screen to the front instead of stacking a new one. The launch goes through
     * the interstitial helper.
     */
    @Override
    public final void openEpisode(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(Podcast_1611070095_5b8deccac2.this, Podcast_1611070095_5b8deccac2_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1611070095_5b8deccac2_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.runWithInterstitial(this, new EpisodeLaunchAction(this, intent));
    }

    /**
     * Moves the playlist cursor even when the play itself cannot start. The track is taken from
     * the adapter, and the play intent is sent only when that track and the service both exist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            // The play intent names the track, and it names a resume point when the cache has
            // saved progress. For example, a saved progress of 0 still adds SEEK_TO 0, while -1
            // (no record) leaves it out, so the service's default start applies.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int pos = cacheService.getItemProgress(track.uri);
                if (pos >= 0) {
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", pos);
                }
            }

            startService(intent);

            // Cleared so that the next showTrackTitle looks the title view up again.
            trackTitleView = null;

            // If the service is not bound, the same play intent is also used to bind to it.
            // onServiceConnected then picks up the playlist that was just set.
            if (!audioBound) {
                audioBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * Applies the repeat mode to the service, to this playlist and to the stored REPEAT_MODE
     * preference, which commit writes synchronously. A toast appears only for a non-empty message,
     * so the menu's repeat entries, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences asp = getSharedPreferences("com.mivorio.dev847738.app989449.SoundBoardActivity", 0);
        if (asp != null) {
            SharedPreferences.Editor ed = asp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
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

    private Playlist.ShuffleMode getShuffleMode() {
        // The local variable starts as SEQUENTIAL, so that is the value returned to the playlist
        // builders and to the shuffle indicator.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row index that savePlaybackState stored under "listIndex", or to row 0 if
     * none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION). It
     * also stores the playlist's state name and current index, and writes them synchronously with
     * commit.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * The share item is pinned to the action bar with its icon, or removed. The refresh item is
     * kept only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareMenu) {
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

        // refreshItem is captured here so the spinner can be shown. A spinner that
        // startRefreshAnimation asked for before the menu existed (refreshPending) is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * "Go to current track" is shown only when the service is playing this very playlist and the
     * playlist has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                visible = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                visible = visible && index != -1;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Uses the same condition as onPrepareOptionsMenu. A match opens the episode screen
            // directly, without the interstitial that openEpisode uses. Otherwise the user gets a
            // toast, and the item still counts as handled.
            case R.id.goto_current_track: {
                boolean found = false;
                if (playlist != null && audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    found = isPlayingPlaylist && index != -1;
                    if (found) {
                        Intent intent = new Intent(Podcast_1611070095_5b8deccac2.this, Podcast_1611070095_5b8deccac2_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast_1611070095_5b8deccac2_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!found) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            case R.id.preferences: {
                Intent prefsIntent = new Intent(Podcast_1611070095_5b8deccac2.this, PodcastPreferences.class);
                startActivity(prefsIntent);
                handled = true;
                break;
            }
            // Saves the scroll position and cursor first, because the expansion replaces the
            // playlist and setupAdapter then restores from them.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                String event = getAnalyticsEvent();
                String label = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1611070095_5b8deccac2");
                Analytics.trackEvent("Podcast", "Refresh", null);
                handled = true;
                break;
            }
            // The three repeat entries do nothing without a playlist. In that case they fall
            // through to the superclass as unhandled.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // The share text prefers the service's now-playing text, skipping empty text and the
            // no_track placeholder, followed by the current item's URI. Without a current service
            // track it uses the playlist's current item. If the text is still empty, it falls back
            // to a label built from pendingIndex.
            case R.id.share: {
                String currentText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null) {
                        if (trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                            currentText = getString(R.string.listening_to, trackName);
                        }
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (currentText.length() > 0) {
                            currentText += " ";
                        }
                        currentText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = currentText.length() == 0
                        ? getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, pendingIndex))
                        : currentText;

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Only sends the service its stop action. The playlist and the list are
                    // updated later by the service's broadcasts.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefreshAction;

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same playlist as this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's item id is the playlist index, and its group id names the action: 4 share, 11
     * download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop,
     * 18 rewind, 19 delete. onContextItemSelected switches on the same group ids.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                int resId = R.string.audio_context_menu_title;
                menu.setHeaderTitle(resId);
            }

            // Without a connected cache service, no playback or download entries are added, and
            // only the share entry can appear.
            if (cacheService != null) {
                if (track != null
                        && track.isRemote()
                        && !track.isLocalFile()
                        && !cacheService.isCached(track.uri)) {

                    // Both download entries are left out while the track is queued, downloading,
                    // downloaded or playing. "Download and play" is also left out while it is
                    // streaming.
                    if (showDownloadOptions) {
                        CacheItem.CacheStatus downloadStatus = cacheService.getItemStatus(track.uri);
                        boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                                && downloadStatus != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (cacheService.getItemStatus(track.uri) != CacheItem.CacheStatus.STREAMING) {
                                int resId = R.string.audio_context_menu_download_and_play;
                                menu.add(11, index, 0, resId);
                            }
                            int resId = R.string.audio_context_menu_download;
                            menu.add(12, index, 0, resId);
                        }
                    }
                    if (cacheService.getItemStatus(track.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        int resId = R.string.audio_context_menu_cancel_download;
                        menu.add(13, index, 0, resId);
                    }
                    // Streaming is offered only when the track is not already streaming,
                    // downloading, downloaded or playing.
                    CacheItem.CacheStatus streamStatus = cacheService.getItemStatus(track.uri);
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        int resId = R.string.audio_context_menu_stream;
                        menu.add(14, index, 0, resId);
                    }
                    // Remote, uncached tracks use the service's live state. Pause appears while
                    // the track is playing. Stop appears while it is playing or paused, and rewind
                    // appears too once the position is past 0. A track that is not current gets
                    // rewind when the cache holds saved progress above 0.
                    boolean isPlayingPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    final boolean isPlayingTrack = isPlayingPlaylist && playlist.isCurrentIndex(index);
                    if (isPlayingTrack && audioService.isPlaying()) {
                        int resId = R.string.audio_context_menu_pause;
                        menu.add(16, index, 0, resId);
                    }
                    if (isPlayingTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        int resId = R.string.audio_context_menu_stop;
                        menu.add(17, index, 0, resId);

                        if (audioService != null && audioService.getPosition() > 0) {
                            resId = R.string.audio_context_menu_rewind;
                            menu.add(18, index, 0, resId);
                        }
                    } else if (cacheService.getItemProgress(track.uri) > 0) {
                        int resId = R.string.audio_context_menu_rewind;
                        menu.add(18, index, 0, resId);
                    }
                } else {
                    // Local or cached tracks use playlist.state instead of asking the service.
                    // Play is offered unless this exact track is Playing. Pause is offered while
                    // Playing or Preparing, stop unless Stopped, and delete only when the file is
                    // cached.
                    boolean isPlayingPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    final boolean isPlayingTrack = isPlayingPlaylist && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState state = playlist.state;
                    if (!isPlayingTrack || state != AudioService.PlaybackState.Playing) {
                        int resId = R.string.audio_context_menu_play;
                        menu.add(15, index, 0, resId);
                    }
                    if (isPlayingTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            int resId = R.string.audio_context_menu_pause;
                            menu.add(16, index, 0, resId);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            int resId = R.string.audio_context_menu_stop;
                            menu.add(17, index, 0, resId);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            int resId = R.string.audio_context_menu_rewind;
                            menu.add(18, index, 0, resId);
                        }
                    } else if (cacheService.getItemProgress(track.uri) > 0) {
                        int resId = R.string.audio_context_menu_rewind;
                        menu.add(18, index, 0, resId);
                    }
                    if (track != null && cacheService.isCached(track.uri)) {
                        int resId = R.string.audio_context_menu_delete;
                        menu.add(19, index, 0, resId);
                    }
                }
            }
            if (canShare) {
                int resId = R.string.audio_context_menu_share;
                menu.add(4, index, 0, resId);
            }
        }
    }

    /**
     * The item id is the playlist index set by populateContextMenu. An id of -1 comes from some
     * other menu and goes to the superclass. Unknown groups also go to the superclass, and every
     * handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Context context = this;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Storing the track and showing dialog 3 is enough here. onPrepareDialog for that
            // dialog starts the metadata fetch.
            case 6: { // track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                break;
            }
            // If the system settings permission is already granted, it moves straight on to the
            // storage permission. Otherwise it first asks for the settings permission, and
            // onActivityResult continues the chain after request code 50.
            case 1: { // set as ringtone
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(1, index);
                        break;
                    }
                    requestSettingsPermissionThen(1, index);
                }
                break;
            }
            case 2: { // set as notification sound
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(2, index);
                        break;
                    }
                    requestSettingsPermissionThen(2, index);
                }
                break;
            }
            case 3: { // set as alarm sound
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(3, index);
                        break;
                    }
                    requestSettingsPermissionThen(3, index);
                }
                break;
            }
            // Shares the long-pressed track, not the one playing, as "listening to" text. A
            // missing playlist or item produces an error toast and nothing is sent.
            case 4: { // share
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            String currentText = text.length() == 0
                                    ? getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, pendingIndex))
                                    : text;

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, currentText);
                        } else {
                            Toast.makeText(
                                    context,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        context.startActivity(intent);
                    }
                }
                break;
            }
            // Only remote tracks that are not live streams can be downloaded. A new request code
            // keeps each play PendingIntent separate, because PendingIntents that differ only in
            // extras would otherwise replace one another. Without a bound service, the same
            // request goes to the cache service as a DOWNLOAD intent with the autoplay extras.
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        final int requestCode = RequestCodeSource.next();
                        PendingIntent pendingIntent = buildPlayPendingIntent(context, playlist, index, track.title, requestCode);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", pendingIntent);
                                context.startService(downloadIntent);
                            }
                            String event = getAnalyticsEvent();
                            String label = getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1611070095_5b8deccac2");
                        } else {
                            Toast.makeText(context, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same download path as group 11, but with no autoplay intent.
            case 12: { // download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(track.uri, false);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                            context.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Needs the bound service. Unlike download and delete, there is no intent fallback.
            case 13: { // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case 14: { // stream
                // Stream and play both go through playTrack. Whether the track streams or plays
                // from the cache is left to the service, which is given setUseCache(true).
                playTrack(index);
                String event = getAnalyticsEvent();
                String label = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1611070095_5b8deccac2");
                break;
            }
            case 15: { // play
                playTrack(index);
                String event = getAnalyticsEvent();
                String label = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1611070095_5b8deccac2");
                break;
            }
            // Pause and stop act only when the long-pressed row is the service's current track in
            // this playlist. Otherwise they quietly do nothing.
            case 16: { // pause
                boolean isPlayingPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean isPlayingTrack = isPlayingPlaylist && playlist.isCurrentIndex(index);
                if (isPlayingTrack) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getPauseAction(), null, context, audioService.getClass()));
                }
                break;
            }
            case 17: { // stop
                boolean isPlayingPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean isPlayingTrack = isPlayingPlaylist && playlist.isCurrentIndex(index);
                if (isPlayingTrack) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getStopAction(), null, context, audioService.getClass()));
                }
                break;
            }
            // For the current track it seeks the player to 0 and clears the saved progress. For
            // any other track it only clears the saved progress, which needs the cache service.
            // The list is then redrawn so the progress shown in the rows resets.
            case 18: { // rewind
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    final boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlayingTrack) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes through the bound service, or sends a DELETE intent when unbound. The
            // DELETED broadcast then shows a toast.
            case 19: { // delete downloaded file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", track.uri);
                            context.startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Flags 0 means an existing PendingIntent with the same request code and intent is reused, so
     * callers pass a new code each time, taken from RequestCodeSource.next().
     */
    static PendingIntent buildPlayPendingIntent(final Context context, Playlist playlist, int index, String title, int requestCode) {
        final Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }


    /**
     * Builds an explicit PLAY intent for the audio service. It carries the track index, player
     * type 2, the playlist id and the manager's action prefix, plus a title only when one is
     * non-empty.
     */
    private static Intent buildPlayIntent(final Context context, Playlist playlist, int index, String title) {
        final Intent intent = new Intent(
                "com.mivorio.dev847738.app989449.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1611070095_5b8deccac2_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev847738.app989449.extra.TITLE", title);
        }
        // PLAYLIST_LOAD_INTENT carries a PendingIntent which, when sent, starts the playlist
        // manager with a load intent for this screen's saved JSON file.
        Intent playlistIntent =
                Podcast_1611070095_5b8deccac2_PlaylistManager.createLoadIntent(context, "Podcast_1611070095_5b8deccac2_playlist.json");
        PendingIntent playlistPending = PendingIntent.getService(context, RequestCodeSource.next(), playlistIntent, 0);
        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_LOAD_INTENT", playlistPending);
        return intent;
    }

    /**
     * The request code doubles as the permission request code, so onRequestPermissionsResult can
     * map the result back to the sound type. When the permission is already granted, the sound is
     * set at once and the pending state is cleared.
     */
    private void requestStoragePermissionThen(int requestCode, int requestItem) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = requestItem;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            // The permission is asked for with the stored
                            // pendingPermissionRequest, not the method parameter. Both hold the
                            // same value at this point, since it was stored on entry.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the permission, callback will receive result if user agrees.
                                ActivityCompat.requestPermissions(Podcast_1611070095_5b8deccac2.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm sound types 1, 2 and 4.
            switch (requestCode) {
                case 1: {
                    setAsSound(requestItem, 1);
                    break;
                }
                case 2: {
                    setAsSound(requestItem, 2);
                    break;
                }
                case 3: {
                    setAsSound(requestItem, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by button id. The cancel
     * listener covers back presses and touches outside the dialog, so every way out clears or
     * moves on with the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Uses the same 1→1, 2→2, 3→4 mapping as requestStoragePermissionThen. An empty results array,
     * as sent when the request is interrupted, counts as a denial. The pending state is cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * OK opens the system "modify system settings" screen for this package with request code 50,
     * and onActivityResult picks up there. Cancel and dismiss drop the pending request.
     */
    private void requestSettingsPermissionThen(int requestCode, int requestItem) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = requestItem;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev847738.app989449"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    private boolean canWriteSettings() {
        // The runtime check exists only from API 23 (M). Earlier versions grant the permission at
        // install time, so the result there is always true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * Clears the fetch bookkeeping at once, then posts the dialog work to the handler so it runs
     * on the thread that owns the activity's views. There it swaps the progress dialog for the
     * filled track-info dialog, starting scrolled to the top.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo info) {
        currentLoader = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    if (isNewTrackInfo(track.uri)) {
                        Analytics.trackEvent("Podcast", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Podcast", "Show Track Info", "Invalid 7.html");
                    }

                }
            });
        }
    }

    /**
     * With real info, the title gets the song title after a blank line: "Ep 1" and "Live set"
     * become "Ep 1", an empty line, then "Live set". The stream block lists online state,
     * listeners, peak, max and bitrate, one per line. Without info, only the track title remains
     * and the stream block is empty, so its section is hidden.
     */
    private void fillTrackInfo(AudioItem track, TrackInfo info) {
        String value;
        // TrackInfo.empty() is compared by reference. Only that exact instance counts as "no
        // info".
        if (info != null && info != TrackInfo.empty()) {
            String linesep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                value = track.title + linesep + linesep + info.getSongTitle();
            } else {
                value = track.title;
            }
            trackInfoTitle = value;

            value = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linesep
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + linesep
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + linesep
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + linesep
                    + getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = value;
        } else {
            value = track.title;
            trackInfoTitle = value;

            value = "";
            trackInfoShoutcast = value;
        }

        // Artist, album and year are always cleared, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * A null URL, or one equal to lastBadHtml, counts as not new. Live streams with such a URL
     * skip the HTTP fetch and show empty info.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True from showTrackInfo until the dialog's OK or cancel. It is saved across recreation and
     * decides whether onPrepareDialog fills the view.
     */
    boolean showingTrackInfo;
    /**
     * Inflated afresh each time buildTrackInfoDialog runs. onPrepareDialog and onSaveInstanceState
     * find their views inside it.
     */
    private View trackInfoView;
    /**
     * The dialog's text, filled by fillTrackInfo and saved in onSaveInstanceState, so a recreated
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The vertical scroll offset to restore in the track-info dialog. showTrackInfo resets it to
     * 0.
     */
    int trackInfoScrollY;

    /**
     * Managed dialogs: 2 is the track-info display and 3 is the progress dialog shown while the
     * info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: { // track info
                dialog = buildTrackInfoDialog();
                break;
            }
            case 3: { // getting track info
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the dialog. The check
                // for a loader means a cancel after the fetch has finished does nothing.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentLoader != null) {
                            currentLoader.cancel(true);
                            currentLoader = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Each info section (heading, divider line and text) is shown only when its string is
     * non-empty, and otherwise hidden with GONE. An empty title falls back to the
     * track_has_no_title text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            int resId = R.string.track_has_no_title;
                            titleText.setText(getString(resId));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading !=null) {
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
                        if (artistHeading !=null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading !=null) {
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
                        if (albumHeading !=null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading !=null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading !=null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                   }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading !=null) {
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
                        if (shoutcastHeading !=null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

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
                            // The scroll is posted so it runs after the new text has been laid
                            // out. The saved offset would have nothing to scroll against before
                            // then.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                break;
            }
            // Preparing the progress dialog is what starts the fetch. Live streams query their
            // status page over HTTP when the URL counts as new. Asset files are opened through the
            // asset manager, and everything else is read from its URI. Each task calls back into a
            // listener that ends in showTrackInfo.
            case 3: {
                final AudioItem getTrackInfoFor = pendingTrack;
                if (getTrackInfoFor != null) {
                    if (getTrackInfoFor.type.isLiveStream()) {
                        // Live streams get their info from the stream's status page.
                        if (isNewTrackInfo(getTrackInfoFor.uri)) {
                            pendingTrack = getTrackInfoFor;
                            HttpMetadataTask.MediaListener liveCallback = new Podcast_1611070095_5b8deccac2MediaListener(this, getTrackInfoFor);
                            HttpMetadataTask task = new HttpMetadataTask(liveCallback);
                            currentLoader = task;
                            task.execute(new String[]{getTrackInfoFor.uri});
                            return;
                        }
                        showTrackInfo(getTrackInfoFor, TrackInfo.empty());
                        return;
                    }
                    pendingTrack = getTrackInfoFor;
                    MediaMetadataListener trackCallback = new Podcast_1611070095_5b8deccac2MetadataListener(this, getTrackInfoFor);

                    if (getTrackInfoFor.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(trackCallback);
                        currentLoader = task;
                        try {
                            String filename = getTrackInfoFor.uri;
                            String folder = playlist.folder;
                            // For example, folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
                            // A null or empty folder leaves just "ep1.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentLoader = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Podcast_1611070095_5b8deccac2FallbackRunnable(this, getTrackInfoFor));
                            }
                            return;
                        }
                    }

                    StreamMetadataTask task = new StreamMetadataTask(trackCallback);
                    currentLoader = task;
                    task.execute(new String[]{getTrackInfoFor.uri});
                    return;
                }
                // With no pending track there is nothing to fetch, so a toast runnable is posted
                // and the error is logged to analytics.
                if (handler != null) {
                    handler.post(new Podcast_1611070095_5b8deccac2ToastRunnable(this));
                }
                Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                break;
            }
        }
    }

    /**
     * Both OK and cancel clear showingTrackInfo, so a later recreation does not show the dialog
     * again.
     */
    private Dialog buildTrackInfoDialog() {
        LayoutInflater inflater = LayoutInflater.from(Podcast_1611070095_5b8deccac2.this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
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
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Coming back from the system settings screen: if the permission is now granted and a
            // request is still waiting, it goes on to the storage permission step. If it is not
            // granted, the waiting request is dropped.
            case 50: { // write settings permission screen
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        requestStoragePermissionThen(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE blocks the
        // ringtone type.
        return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
     * and telephony for the ringtone type (1). Only then is SetRingtoneService started, and each
     * failure gets its own toast.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // Live streams by definition have no start or end.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_ITEM", track);
                        setIntent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Turns the sound types 1, 2 and 4 into display names. Any other value throws, and the callers
     * in this activity pass only those three.
     */
    private String soundTypeName(int type) {
        String name;
        switch (type) {
            case 1: {
                name = getString(R.string.ringtone);
                break;
            }
            case 2: {
                name = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return name;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        // Only a read-write mount counts. MEDIA_MOUNTED_READ_ONLY and every other state give
        // false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mounted = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mounted = false;
        } else {
            mounted = false;
        }
        return mounted;
    }

    /**
     * Builds the "listening to" text as the title, then "(album, artist, date)" with only the
     * parts present, then the URI. For example, title "Ep 5" with album "S2" and a date gives "Ep
     * 5 (S2, <abbreviated date>) <uri>". With no title, the URI alone is used, and with neither
     * the placeholder is filled with an empty string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String title = "";
        if (track != null) {
            String name = track.title;
            if (name != null && name.length() > 0) {
                title = name;
                String album = track.album;
                String artist = track.artist;
                String release = track.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = release != null && release.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", "
                                    + DateUtils.formatDateTime(Podcast_1611070095_5b8deccac2.this,
                                    DateParser.parse(release).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", "
                                    + DateUtils.formatDateTime(Podcast_1611070095_5b8deccac2.this,
                                    DateParser.parse(release).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        title += DateUtils.formatDateTime(Podcast_1611070095_5b8deccac2.this,
                                DateParser.parse(release).getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += track.uri;
            } else {
                String uri = track.uri;
                if (uri != null) {
                    if (uri.length() > 0) {
                        title = track.uri;
                    }
                }
            }
        }

        String description =
                getString(R.string.listening_to, title);

        return description;
    }

    /**
     * Handles the transport bar's buttons. Play, pause and stop always go to the service. Previous
     * and next go to the service only while it is playing this playlist, and otherwise just move
     * the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, play starts at index 0. With one, it resumes the
                    // playlist's current index.
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);

                    startService(intent);
                    String event = getAnalyticsEvent();
                    String label = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1611070095_5b8deccac2");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing a different playlist or none, the local cursor moves
                // instead and the list is redrawn to show the new current row.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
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
            } else if (viewId == R.id.indicator_shuffle) {
                String message;
                Playlist.ShuffleMode effectiveState = getShuffleMode();
                if (effectiveState == Playlist.ShuffleMode.SEQUENTIAL) {
                    effectiveState = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    effectiveState = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                String toastText;
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step. A missing
                // playlist or repeat mode counts as OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode effectiveMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (effectiveMode) {
                    case OFF: {
                        effectiveMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(effectiveMode, toastText);
                        break;
                    }
                    case ONE_TRACK: {
                        effectiveMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(effectiveMode, toastText);
                        break;
                    }
                    case ALL_TRACKS: {
                        effectiveMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(effectiveMode, toastText);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * If the menu has not been built yet, the request is remembered in refreshPending, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }
    /**
     * Always clears refreshPending, so a spinner that was asked for before the menu existed does
     * not start later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Asks the manager to load the saved JSON file, using the max age given. The answer comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2.PlaylistManager.action.LOAD",
                null, this, Podcast_1611070095_5b8deccac2_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME",
                "Podcast_1611070095_5b8deccac2_playlist.json");
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
     * manager finds it when the intent arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2.PlaylistManager.action.SAVE",
                null, this, Podcast_1611070095_5b8deccac2_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME",
                "Podcast_1611070095_5b8deccac2_playlist.json");
        Podcast_1611070095_5b8deccac2_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState can keep it.
     */
    private void showTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Carries the playing position and state over from the service's playlist to a newly loaded one.
    private void updatePlaylistState(Playlist newPlaylist) {
        // If the service holds a different object that is still the same playlist, its cursor is
        // copied over. The service's index is used when it still points at the playing item, and
        // otherwise the playing item is looked up in the new playlist, first by item and then by
        // URI. For example, an item moved from index 4 to 6 is found at 6.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // The comparison is with the playlist field, which the receivers have already
                // replaced with the new one. When the service already holds that same object, only
                // the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // The service is playing some other playlist. It returns before setPlaylist,
                    // so that playlist is left in place.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int current = servicePlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            current = newPlaylist.indexOf(playing);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(playing.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no color was found, and the previous toolbar color is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * STATUS_CHANGE and cache-file LOADED redraw the list, and LOADED also restarts the sync for
     * either of the two files this screen merges. DELETED shows a toast only for URIs in this
     * playlist. ERROR shows a toast only when the message is non-empty.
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
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast_1611070095_5b8deccac2.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat")
                                || filename.equals("Podcast_1611070095_5b8deccac2_cache.dat"))) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1611070095_5b8deccac2.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so another screen's
     * playback does not move this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
                int playerId = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily because onStop clears the reference. Its
                // maximum is set again from the service's duration each time, so a track change
                // gets the right range.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
                // Playback errors go into the title line, where onSaveInstanceState keeps them as
                // statusText.
                final String message = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                if (message != null) {
                    showTrackTitle(message);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist. They keep the old repeat mode, copy
     * the service's cursor into the new list and rebuild the adapter, and LOADED also saves the
     * playlist back. NOT_LOADED starts an expansion. An ERROR for expansion stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old playlist. The service is switched to the new one only if it had no
                // playlist or was playing this one.
                boolean syncServiceAndActivityPlaylists =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded or expanded playlist keeps the current repeat mode and takes the shuffle
                // mode from getShuffleMode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromFile = Podcast_1611070095_5b8deccac2_PlaylistManager.getCurrentPlaylist();
                if (playlistFromFile != null) {
                    playlist = playlistFromFile;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistState(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (syncServiceAndActivityPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu(); // refresh the options menu
                }

            } else if ("com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncServiceAndActivityPlaylists =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromFile = Podcast_1611070095_5b8deccac2_PlaylistManager.getCurrentPlaylist();
                if (playlistFromFile != null) {
                    playlist = playlistFromFile;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistState(playlist);
                    setupAdapter();
                    if (syncServiceAndActivityPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu(); // refresh the options menu
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611070095_5b8deccac2.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string must be one of the PlaylistStatus constant names, because
                    // Enum.valueOf throws IllegalArgumentException for any other string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                }
            }
        }
    }

    /**
     * Registered for the success and error actions, but neither branch takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev847738.app989449.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Brings the cache entries' statuses in line with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs off the main thread against the cache entries for each track in the playlist. With
         * a service it reconciles the file flags, starts queued downloads on Wi-Fi, and brings the
         * playing statuses in line with the player. Without one it only reconciles the file flags.
         * It returns whether anything changed.
         */
        @Override
        protected Boolean doInBackground(Void... values) {
            // The field is read once into a local, so the loop keeps one reference even if onStop
            // sets the field to null while the task runs.
            final AudioCacheService cacheService = Podcast_1611070095_5b8deccac2.this.cacheService;
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                // Queued downloads are started only while Wi-Fi is connected. Otherwise they stay
                // QUEUED for a later sync.
                boolean canDownload = ConnectivityHelper.isWifiConnected();

                if (audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // eq below marks the playlist track that matches the service's current item.
                    // When the service is playing another playlist, it is compared with an empty
                    // item instead.
                    AudioItem cond = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // isCancelled is checked before each track, so cancel(true) from onStop or
                    // from a newer sync ends the loop early.
                    for (int count = playlist.size(), i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String fromUri = track.uri;
                            boolean eq = track.matches(cond);
                            if (cacheService.isEntryPresent(fromUri)) {
                                CacheItem item = cacheService.getCacheItem(fromUri);
                                boolean exists;
                                // An entry flagged as cached whose file is missing loses the flag.
                                // A DOWNLOADED entry without the flag gains it if the file exists,
                                // or falls back to NONE if not.
                                if (item.downloaded) {
                                    exists = cacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && new File(cacheService.getItemPath(item.fileName)).exists();

                                    if (!exists) {
                                        cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        exists = cacheService != null
                                                && item.fileName != null && item.fileName.length() > 0
                                                && new File(cacheService.getItemPath(item.fileName)).exists();

                                        if (exists) {
                                            cacheService.setItemFlag(fromUri, true);
                                        } else {
                                            cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The status is read from the item fetched before the flag fixes
                                // above. A track that was just reset to NONE is still judged here
                                // by its earlier status.
                                CacheItem.CacheStatus status = item.status;
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        cacheService.downloadFile(track.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playingPlaylist || !eq)) {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The player's current track is marked STREAMING, PLAYING or PAUSED. A
                            // stopped player leaves the status alone. This runs even when the
                            // track had no cache entry before.
                            if (playingPlaylist && eq) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded-file check runs. No downloads
                    // start and no playing statuses change.
                    for (int count = playlist.size(), i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String fromUri = track.uri;
                            if (cacheService.isEntryPresent(fromUri)) {
                                CacheItem item = cacheService.getCacheItem(fromUri);
                                if (item.downloaded) {
                                    boolean usable = cacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && new File(cacheService.getItemPath(item.fileName)).exists();

                                    if (!usable) {
                                        cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean exists = cacheService != null
                                                && item.fileName != null && item.fileName.length() > 0
                                                && new File(cacheService.getItemPath(item.fileName)).exists();

                                        if (exists) {
                                            cacheService.setItemFlag(fromUri, true);
                                        } else {
                                            cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        /**
         * Runs on the main thread. The list is redrawn only for a sync that was not cancelled and
         * found something to change.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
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
