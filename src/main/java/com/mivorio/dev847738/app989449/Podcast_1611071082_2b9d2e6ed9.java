/*
 * Runs the podcast episode list screen: a RecyclerView of episodes backed by a Playlist, a
 * transport bar, and context and options menus that drive playback, downloads, sharing, track info
 * dialogs and ringtone requests. The playlist is either built at once from string-array resources
 * or requested from Podcast_1611071082_2b9d2e6ed9_PlaylistManager, which hands results back
 * through its static current playlist and local broadcasts. onStart binds AudioService and
 * AudioCacheService and registers four broadcast receivers. onStop may save the playlist, cancels
 * the background CacheSyncTask, unbinds both services and unregisters the receivers, so the
 * service fields are only meaningful between those calls. When a service connects, the activity
 * reconciles its playlist with the service's, starts a cache sync and may auto-play a track once.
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

public class Podcast_1611071082_2b9d2e6ed9 extends MivorioActivity implements
        View.OnClickListener,
        EpisodeViewHolder.EpisodeClickListener,
        EpisodeViewHolder.ContextMenuListener,
        EpisodeAdapter.AdapterItemListener,
        EpisodeAdapter.AdapterCallbacks {

    /**
     * Static, so the setting is shared by every instance of this activity in the process;
     * populateContextMenu offers the download and download-and-play entries only while it is true.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Handles AudioCacheService broadcasts delivered through the LocalBroadcastManager registered
     * in onStart, so onReceive runs on the main thread and may touch recyclerView and playlist
     * directly. The action strings must match the ones added to cacheFilter in onStart, or a
     * branch is not reached.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change can concern any row, so the whole list is rebound rather than
                // one item; the adapter is null until refreshAdapter has run once, which is why it
                // is checked.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion is reported only when the uri belongs to this playlist (indexOfUri
                // returns -1 otherwise), so files removed for tracks not listed here produce no
                // toast.
                fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast_1611071082_2b9d2e6ed9.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this activity selects and merges, in onStart and in
                // cacheServiceConnection, trigger a resync; a LOADED broadcast naming any other
                // file, or with no filename, is ignored.
                String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
                if (filename != null &&
                    (filename.equals("audio_cache.dat") ||
                     filename.equals("Podcast_1611071082_2b9d2e6ed9_cache.dat"))) {
                    // Cancelling first keeps at most one CacheSyncTask current, so a pass working
                    // from the old records is asked to stop before the new one starts; this is the
                    // same sequence startCacheSync uses.
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    // The list is rebound at once so freshly loaded records show before the
                    // background sync finishes; the sync's onPostExecute rebinds again only if it
                    // changed something.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors from the cache service are surfaced as a long toast with the service's
                // own text; a missing or empty message shows nothing.
                String error = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast_1611071082_2b9d2e6ed9.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Listens for the two results SetRingtoneService can broadcast after setRingtone starts it;
     * neither result changes any activity state here.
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
    /**
     * Handles the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
     * manager's static current playlist, carry over the repeat mode, sync with the service and
     * rebuild the list; PLAYLIST_NOT_LOADED falls back to expanding from resources, and ERROR only
     * acts for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.Podcast_1611071082_2b9d2e6ed9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterwards the comparison would be
                // against the new object. True when the service has no playlist or already plays
                // this one; for example, if the service is playing a different podcast this is
                // false and the service is not handed the loaded playlist below.
                boolean sameAsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat mode comes from the playlist being replaced (OFF if there was none),
                // so a choice made through setRepeatMode survives the reload instead of taking
                // whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshAdapter so the current index and playback state copied
                    // from the service are already on the playlist when rows are bound.
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // Written back through the manager so the stored copy carries the modes just
                    // applied; the EXPANDED branch below skips this because expandPlaylist asks
                    // the manager to save after expanding.
                    savePlaylist();
                    if (sameAsCurrent && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilding the menu lets onPrepareOptionsMenu recompute whether the
                    // go-to-current-track item is visible for the new playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611071082_2b9d2e6ed9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load a saved playlist, the activity asks it to build
                // one from the track resources instead; the outcome comes back as
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611071082_2b9d2e6ed9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    if (sameAsCurrent && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner started by expandPlaylist is stopped even when the manager returned
                // no playlist, so it does not keep running after a finished expansion.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611071082_2b9d2e6ed9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611071082_2b9d2e6ed9.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING
                // has an effect, ending the spinner that expandPlaylist started.
                String statusName = intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Handles AudioService broadcasts. Every action is dropped unless the service is playing this
     * activity's playlist, so playback started from another screen does not move this seek bar or
     * change the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
                intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {
                // Views are looked up lazily and cached; onStop clears seekBar and trackTitleView,
                // so they are found again after the activity restarts.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent. The maximum is reset on every
                    // update from audioService.getDuration(); audioService is non-null here
                    // because isPlayingCurrentPlaylist checked it above.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title; setTrackTitle also keeps it in
                // statusText, which onSaveInstanceState stores so the message is shown again after
                // recreation.
                String error = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * One static ParentChecker is shared by all instances; isParentReachable passes it this
     * activity and the key material.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1611071082_2b9d2e6ed9_activity_title);
    }

    /**
     * A swatch color of -1 is skipped, so toolbarColor keeps its earlier value in that case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True only for a fresh launch with no saved state that did not come from a notification.
     * Whichever of refreshAdapter or onServiceConnected first sees both a playlist and the service
     * consumes it, so auto-play is attempted at most once per creation.
     */
    private boolean startupAutoPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; when set it wins
     * over startupAutoPlay and is reset to -1 after the single attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * The background cache reconciliation pass; both places that start one cancel the previous one
     * first, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The track info dialog's state: whether dialog 2 is open and the texts it shows. These fields
     * are written to the Bundle in onSaveInstanceState and read back in onCreate, so
     * onPrepareDialog can refill the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata fetch started from onPrepareDialog for dialog 3; it is cancelled in
     * onDestroy and when the progress dialog is cancelled.
     */
    LoadTask trackInfoTask;
    /**
     * Non-null while track info is being fetched; saved as a Parcelable so onCreate knows a fetch
     * was pending, which makes it ask the playlist manager for a load with max age 0.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Uri compared in isNewTrackInfo; it is volatile so a value written on one thread is seen by
     * the others. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadPage;

    /**
     * Set when the activity is retained for a configuration change and cleared in the next
     * onPause.
     */
    private boolean configChanging;
    /**
     * Whether the track resources describe a playlist the playlist manager must expand; it decides
     * between asking the manager and building the playlist in place, and whether onRestart and
     * onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a request to show the refresh spinner made while refreshItem did not exist yet;
     * onCreateOptionsMenu replays it once the menu item is found.
     */
    private boolean startProgressWhenReady;
    private String statusText;

    /**
     * Service objects taken from the binders in the two ServiceConnections; each is null until its
     * connection reports, and cacheService is set back to null in onStop.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheControl cacheProvider;
    private Playlist playlist;

    /**
     * Each receiver is non-null exactly while it is registered: onStart registers only when the
     * field is null, and onStop unregisters and clears it, which prevents double registration
     * across start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * One Toast is reused so quick repeat-mode taps replace the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    int labelStyle = -1;

    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    /**
     * showShareAction decides whether the share options item is pinned to the toolbar or removed;
     * shareEnabled gates the share context entry and its handler.
     */
    private boolean showShareAction = true;
    private boolean shareEnabled = true;

    /**
     * needRefreshAction keeps the refresh item in the menu; refreshItem is the item whose action
     * view is expanded and collapsed to show the refresh spinner, and is null when the menu has no
     * refresh item.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * cacheBinding is true from bindService until onStop; cacheBound becomes true when the
     * connection reports. Together they keep onStart from binding a second time while a bind is
     * still pending.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    private int toolbarColor;
    /**
     * Created on the main thread together with the activity, so work posted from metadata
     * listeners runs on the UI thread.
     */
    final private Handler handler = new Handler();

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Builds the list and transport bar, restores dialog and refresh state from savedState, reads
     * the auto-play request and then either builds the playlist from resources or asks the
     * playlist manager for it. Services are bound later, in onStart, so audioService is normally
     * still null here.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Obtained here because onStart registers all receivers through it and onStop unregisters
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1611071082_2b9d2e6ed9_activity_title);
        // The list's transport bar (audio_main's music_controls stub), whose buttons call onClick.
        ((ViewStub) findViewById(R.id.music_controls)).inflate();

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not depend on the adapter contents, so
        // content changes do not force a relayout of the list view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the track info dialog was open or a fetch was pending before
        // recreation; such a restore makes the playlist load use max age 0 instead of the 24-hour
        // limit.
        boolean gettingTrackInfo = false;

        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The keys read here must match the ones written in onSaveInstanceState; a missing key
            // yields null, false or the given default.
            lastBadPage = savedState.getString("LastBad7Html");
            trackInfoItem = savedState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // A status message saved before recreation, such as a player error, is put back into
            // the track title at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only when the activity is created fresh; after a rotation
            // it is forced to -1 so playback is not restarted.
            autoPlayTrack = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launcher start gives true; a start from the playback notification, or any
        // recreation with saved state, gives false.
        startupAutoPlay = savedState == null && !fromNotification;

        // If the manager is already loading or expanding, no new request is sent and the result is
        // left to arrive through PlaylistManagerReceiver.
        if (!Podcast_1611071082_2b9d2e6ed9_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1611071082_2b9d2e6ed9_track_types,
                    R.array.Podcast_1611071082_2b9d2e6ed9_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, passed as the load's MAX_AGE_MILLISECS; 0 is sent
                // instead when track info was showing or being fetched before recreation.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the files,
                // titles, descriptions and types arrays, with the asset folder, manual load mode
                // and repeat OFF, and the list is shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Podcast_1611071082_2b9d2e6ed9/podcast_playlist_16";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this,
                        R.array.Podcast_1611071082_2b9d2e6ed9_track_files,
                        R.array.Podcast_1611071082_2b9d2e6ed9_track_titles,
                        R.array.Podcast_1611071082_2b9d2e6ed9_track_descriptions,
                        R.array.Podcast_1611071082_2b9d2e6ed9_track_types);
                tracksExpander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.className = "com.mivorio.dev847738.app989449.Podcast_1611071082_2b9d2e6ed9_Episode";
                playlist = tracksExpander.build();
                refreshAdapter();
            }
        } else {
            // After recreation playlistExpandable and needRefreshAction were already restored from
            // savedState, so they are recomputed only on a fresh start.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1611071082_2b9d2e6ed9_track_types,
                        R.array.Podcast_1611071082_2b9d2e6ed9_track_files);
                needRefreshAction = playlistExpandable;
            }
            // startRefreshAnimation only records the request when the menu is not built yet;
            // onCreateOptionsMenu shows the spinner later.
            if (Podcast_1611071082_2b9d2e6ed9_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display's current rotation is recorded in displayRotation; it stays -1 if no display
        // is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Returns podcast_event, built by lower-casing the activity type and appending the suffix.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the four local receivers. Each step is guarded by a flag
     * or a null check so that repeated onStart calls without an onStop in between do not bind or
     * register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayMode(this);

        // audioServiceBinding is set before bindService, so a second onStart before the connection
        // reports does not bind again; the intent carries the player type 2 that the activity also
        // assigns to audioService.playerType.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent i = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; the intent is built on the application context.
            Intent i = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(i);
            bindService(i, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1611071082_2b9d2e6ed9_cache.dat");
        }

        // The actions added to each filter must match the branches of the corresponding receiver;
        // an action missing here is not delivered to it.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev847738.app989449.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev847738.app989449.Podcast_1611071082_2b9d2e6ed9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611071082_2b9d2e6ed9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611071082_2b9d2e6ed9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611071082_2b9d2e6ed9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611071082_2b9d2e6ed9.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Runs only when returning from a stop. For an expandable playlist it refreshes the ad and
     * follows the manager's last recorded status: EXPANDED re-runs the expansion, SAVED reloads
     * the saved file with the 24-hour limit, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Podcast_1611071082_2b9d2e6ed9_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

    /**
     * Stores the list scroll position and current track state before the screen can be stopped or
     * destroyed, and clears configChanging.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private int displayRotation = -1;

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding; an
        // expansion started by expandPlaylist carries the save-after-expanding flag.
        if (playlistExpandable && !Podcast_1611071082_2b9d2e6ed9_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync reads the service fields that are torn down below, so it is cancelled and
        // dropped first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is also called while a bind is still pending, because bindService has
        // already registered the connection.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter loses its cache control before the cache service is unbound, so rows are not
        // bound against a service this activity no longer holds.
        EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (episodeAdapter != null) {
            episodeAdapter.setCacheControl(null);
        }

        // The save request goes out while cacheService still refers to the bound service; the
        // reference is cleared a few steps below.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            // Only the cache service reference is cleared here; audioService is kept until
            // onDestroy.
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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

        // The cached views are dropped so the receivers and setTrackTitle look them up again after
        // a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any pending track info fetch and drops the item and service references before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks a configuration change in progress before the superclass builds the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the track info dialog texts, its scroll offset, a pending fetch, the status text and
     * the refresh flags under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is pending; its absence on restore means no fetch was
        // running.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog is
        // showing; otherwise no key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
     * Asks the playlist manager to expand the track resources into a playlist. A skeleton playlist
     * with the asset folder, modes and episode class name is published as the manager's current
     * playlist before the service is started, because the intent itself carries only resource ids,
     * the file name and the save-after-expanding flag. PlaylistManagerReceiver stops the spinner
     * started here on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent i = new Intent("com.mivorio.dev847738.app989449.Podcast_1611071082_2b9d2e6ed9.PlaylistManager.action.EXPAND", null, context, Podcast_1611071082_2b9d2e6ed9_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Podcast_1611071082_2b9d2e6ed9/podcast_playlist_16";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.className = "com.mivorio.dev847738.app989449.Podcast_1611071082_2b9d2e6ed9_Episode";
        Podcast_1611071082_2b9d2e6ed9_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        i.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1611071082_2b9d2e6ed9_track_files);
        i.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1611071082_2b9d2e6ed9_track_titles);
        i.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1611071082_2b9d2e6ed9_track_descriptions);
        i.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1611071082_2b9d2e6ed9_track_types);
        i.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611071082_2b9d2e6ed9_playlist.json");
        i.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Creates the EpisodeAdapter on first use and otherwise swaps in the current playlist, then
     * restores the saved scroll position and performs the one-time auto-play if the service is
     * already connected. It runs after the playlist is built in onCreate and after each LOADED or
     * EXPANDED broadcast.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        // cacheService may still be null on first creation; cacheServiceConnection hands it to the
        // adapter when it connects.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new EpisodeAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1611071082_2b9d2e6ed9);
            recyclerView.setAdapter(adapter);
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheControl(cacheService);
                }
            }
        }
        // The scroll index saved by saveListPosition is applied after every rebuild, so a refresh
        // returns the list to where it was.
        restoreListPosition();
        // Without both a playlist and a connected service the auto-play flags stay set, and
        // onServiceConnected makes the same decision later.
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            // auto-play when the service is stopped, or paused on another playlist
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 starts;
            // if the service is paused on this same playlist nothing is played, yet the flags are
            // still cleared so the attempt is not repeated.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            startupAutoPlay = false;
            return;
        }
        if (startupAutoPlay) {
            // auto-play when the service is stopped, or paused on another playlist
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            startupAutoPlay = false;
            return;
        }
    }

    /**
     * Opens the episode screen for a row. Negative positions are ignored; the index travels as
     * TRACK_INDEX while the playlist itself is handed over as the manager's static current
     * playlist, and FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing episode
     * screen. The launch runs through AdHelper.runWithInterstitial.
     */
    @Override
    public final void openEpisode(int position) {
        if (position < 0) return;
        Intent i = new Intent(this, Podcast_1611071082_2b9d2e6ed9_Episode.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("TRACK_INDEX", position);
        Podcast_1611071082_2b9d2e6ed9_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.runWithInterstitial(this, new EpisodeLaunchAction(this, i));
    }

    /**
     * Starts playback of a row through AudioService: the playlist cursor is moved first, the item
     * comes from the adapter, and nothing is sent when the adapter or the service is missing.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem newTrack = adapter != null ? (AudioItem) ((EpisodeAdapter) adapter).getItem(position) : null;

        if (newTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            // The service gets this playlist, player type 2 and cache use before the play intent
            // arrives, so the index in TRACK_INDEX refers to this playlist.
            audioService.setUseCache(true);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                // A stored cache position of 0 or more is passed as SEEK_TO; for example progress
                // 45000 is sent as SEEK_TO 45000, while -1 adds no SEEK_TO extra.
                int cachePosition = cacheService.getItemProgress(newTrack.uri);
                if (cachePosition >= 0) {
                    i.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", cachePosition);
                }
            }

            // startService keeps the service running independently of the binding; if the activity
            // is not bound yet, it binds with the same intent and marks the bind as pending.
            startService(i);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
     * the SharedPreferences file named com.mivorio.dev847738.app989449.SoundBoardActivity with a
     * synchronous commit, and shows repeatToastText when it is non-empty. The options menu passes
     * null, so only the transport button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatToastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev847738.app989449.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (repeatToastText != null && repeatToastText.length() > 0) {
            if (repeatToastText != null && repeatToastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(repeatToastText);
                    toast.show();
                }
            }
        }
    }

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
     * Scrolls to the index stored by saveListPosition in this activity's private preferences; with
     * nothing stored it scrolls to 0, the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible because
     * findFirstCompletelyVisibleItemPosition then returns -1, plus the playlist's playback state
     * name and current index, with a synchronous commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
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
     * Inflates the options menu, pins or removes the share item, and keeps the refresh item only
     * when needRefreshAction is set. refreshItem is captured so startRefreshAnimation can expand
     * its action view, and a spinner request recorded earlier through startProgressWhenReady is
     * replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The go-to-current-track item is visible only while the service holds this playlist and the
     * playlist has a current index; the menu is invalidated after playlist changes and after the
     * service connects so this is recomputed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(samePlaylist && currentTrack != -1);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items; any case that does not set handled, including the shuffle items and
     * repeat items with no playlist, falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The episode screen is opened for the current track only when the service plays this
            // playlist and an index is set; otherwise the no_current_track toast is shown.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (!samePlaylist || currentTrack == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, Podcast_1611071082_2b9d2e6ed9_Episode.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1611071082_2b9d2e6ed9_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(i);
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.preferences: {
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // The share text prefers the service: its now-playing text, unless it equals the
            // no_track string, followed by the current item's uri, which may belong to another
            // playlist. Without a current service track it uses buildShareText on the playlist's
            // current item, and with neither it falls back to the formatted activity label.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += current.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = buildShareText(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, labelStyle));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);
                handled = true;
                break;
            }
            // The scroll position is saved first, so when the expanded playlist arrives
            // refreshAdapter returns the list to the same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1611071082_2b9d2e6ed9");
                Analytics.trackEvent("Podcast", "Refresh", null);
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected and holds a playlist that isSamePlaylist matches
     * with this one; the receivers and the prev and next buttons use it to decide whether to
     * address the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Context menu group ids: populateContextMenu adds each entry with one of these as its group
     * and the track index as its item id, and onContextItemSelected switches on the group.
     */
    final static int RINGTONE_TYPE = 1;
    final static int NOTIFICATION_TYPE = 2;
    final static int ALARM_TYPE = 3;
    final static int PLAY_TYPE = 15;
    final static int PAUSE_TYPE = 16;
    final static int STOP_TYPE = 17;
    final static int REWIND_TYPE = 18;
    final static int DOWNLOAD_AND_PLAY_TYPE = 11;
    final static int DOWNLOAD_TYPE = 12;
    final static int CANCEL_DOWNLOAD_TYPE = 13;
    final static int STREAM_TYPE = 14;
    final static int DELETE_TYPE = 19;
    final static int SHOW_INFO_TYPE = 6;
    final static int SHARE_TYPE = 4;

    /**
     * Builds the long-press menu for one row. Remote tracks that are not cached get download,
     * stream and transport entries based on their cache status; local or cached tracks get play,
     * pause, stop, rewind and delete based on the playlist's playback state. Without a bound cache
     * service only the share entry can appear.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {

        // An invalid index or a missing playlist leaves the menu empty, without even a header.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            boolean samePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());

            if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                if (showDownloadOptions) {
                    // download entries only when the item is not already queued, downloading, downloaded or playing
                    CacheItem.CacheStatus downloadStatus;
                    // Example: status NONE shows both download entries; QUEUED, DOWNLOADING,
                    // DOWNLOADED or PLAYING show neither; STREAMING shows only plain download,
                    // because download-and-play is skipped below while the track streams.
                    boolean showDownloadMenuItems = cacheService != null
                            && (downloadStatus = cacheService.getItemStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                            && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                            && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                            && downloadStatus != CacheItem.CacheStatus.PLAYING;
                    if (showDownloadMenuItems) {
                        if (cacheService.getItemStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(DOWNLOAD_AND_PLAY_TYPE, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(DOWNLOAD_TYPE, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel is offered only while the status is DOWNLOADING.
                boolean isDownloading = cacheService != null && cacheService.getItemStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (isDownloading) {
                    menu.add(CANCEL_DOWNLOAD_TYPE, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus streamStatus;
                boolean canStream = cacheService != null
                        && (streamStatus = cacheService.getItemStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(STREAM_TYPE, trackIndex, 0, R.string.audio_context_menu_stream);
                }
                // canPlay means this row is the service's current item in this playlist;
                // samePlaylist being true also guarantees audioService is non-null for the calls
                // below.
                boolean canPlay = samePlaylist && playlist.isCurrentIndex(trackIndex);
                if (canPlay && audioService.isPlaying()) {
                    menu.add(PAUSE_TYPE, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                // Stop needs a playing or paused current row, with rewind added when the service
                // position is past 0; for any other row rewind appears when a stored progress
                // above 0 exists.
                if (canPlay && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(STOP_TYPE, trackIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(REWIND_TYPE, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getItemProgress(item.uri) > 0) {
                    menu.add(REWIND_TYPE, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // For local or cached tracks the decisions use playlist.state rather than querying
                // the service.
                boolean canPlay = samePlaylist && playlist.isCurrentIndex(trackIndex);
                AudioService.PlaybackState playbackState = playlist.state;
                // Play is offered unless this row is the current one and already playing; pause is
                // also offered while the current row is Preparing.
                if (!canPlay || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(PLAY_TYPE, trackIndex, 0, R.string.audio_context_menu_play);
                }
                if (canPlay) {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(PAUSE_TYPE, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(STOP_TYPE, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(REWIND_TYPE, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getItemProgress(item.uri) > 0) {
                    menu.add(REWIND_TYPE, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
                // If track is downloaded, add delete option
                if (item != null && cacheService.isCached(item.uri)) {
                    menu.add(DELETE_TYPE, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added whenever shareEnabled is set, even when the cache service is missing.
        if (shareEnabled) {
            menu.add(SHARE_TYPE, trackIndex, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Dispatches on the group id set in populateContextMenu, with the item id carrying the track
     * index. Every listed group marks the selection as handled even when its preconditions fail,
     * and other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Context context = this;
        // An item id of -1 is passed to the superclass untouched.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);

        boolean handled = false;

        switch (item.getGroupId()) {

            // Download-and-play accepts only remote, non-live items. A fresh request code from
            // RequestCodeSource keeps this PendingIntent distinct from others for the same
            // service. With a bound cache service the download starts directly; otherwise a
            // DOWNLOAD intent carrying the uri and the autoplay extras is sent to
            // AudioCacheService.
            case DOWNLOAD_AND_PLAY_TYPE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        int requestCode = RequestCodeSource.next();
                        PendingIntent pendingPlayIntent = getPlayPendingIntent(context, playlist, trackIndex, trackItem.title, requestCode);
                        if (pendingPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent i = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", trackItem.uri);
                                i.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1611071082_2b9d2e6ed9");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            }

            // Plain download follows the same route as above, without autoplay and without a
            // PendingIntent.
            case DOWNLOAD_TYPE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri, false);
                        } else {
                            Intent i = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", trackItem.uri);
                            i.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                handled = true;
                break;
            }

            // Cancelling needs the bound cache service; without it the choice is consumed and
            // nothing happens.
            case CANCEL_DOWNLOAD_TYPE:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                handled = true;
                break;

            // Stream and play both call playTrack, which passes the stored cache position as
            // SEEK_TO when there is one.
            case STREAM_TYPE: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1611071082_2b9d2e6ed9");
                handled = true;
                break;
            }

            case PLAY_TYPE: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1611071082_2b9d2e6ed9");
                handled = true;
                break;
            }

            // Pause and stop act only when the row is the service's current item in this playlist;
            // for other rows the selection is still consumed.
            case PAUSE_TYPE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case STOP_TYPE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Rewind on the current row seeks the service to 0 and clears the stored progress; on
            // any other row only the stored progress is cleared, and only when the cache service
            // is bound. The rows are rebound when either happened so progress indicators reset.
            case REWIND_TYPE:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    boolean sameAudioAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (sameAudioAsCurrent) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            // Deletion goes straight to the bound cache service or, if it is not bound, through a
            // DELETE intent; a DELETED broadcast for a uri in this playlist shows a toast in
            // AudioCacheServiceReceiver.
            case DELETE_TYPE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", trackItem.uri);
                            startService(i);
                        }
                    }
                }
                handled = true;
                break;

            // Track info takes two steps: the item is stored and progress dialog 3 is shown, and
            // onPrepareDialog for dialog 3 starts the metadata fetch.
            case SHOW_INFO_TYPE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;

            // Builds a plain-text share; the label fallback applies only if buildShareText returns
            // an empty string.
            case SHARE_TYPE:
                if (shareEnabled) {
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String message = buildShareText(trackItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, labelStyle));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                handled = true;
                break;

            // Ringtone, notification and alarm follow the same chain: when settings are writable,
            // go on to the storage permission; otherwise ask for write-settings first, and
            // onActivityResult resumes with the storage permission after the user returns.
            case RINGTONE_TYPE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, trackIndex);
                    }
                }
                handled = true;
                break;

            case NOTIFICATION_TYPE:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, trackIndex);
                    }
                }
                handled = true;
                break;

            case ALARM_TYPE:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_STORAGE_PERMISSION_FOR_ALARM, trackIndex);
                    }
                }
                handled = true;
                break;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0; intents that differ only in
     * extras share one PendingIntent, so callers pass a distinct request code to keep them apart.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String titleText, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, titleText), 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when a playlist exists, the manager's action prefix and the title when non-empty. It also
     * embeds a PendingIntent around the manager's load intent for the saved playlist file, with
     * its own request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String titleText) {
        Intent playIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1611071082_2b9d2e6ed9_PlaylistManager.getActionPrefix());
        if (titleText != null && titleText.length() > 0) {
            playIntent.putExtra("com.mivorio.dev847738.app989449.extra.TITLE", titleText);
        }
        Intent loadIntent = Podcast_1611071082_2b9d2e6ed9_PlaylistManager.createLoadIntent(context, "Podcast_1611071082_2b9d2e6ed9_playlist.json");
        playIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeSource.next(), loadIntent, 0));
        return playIntent;
    }

    private final static int REQUEST_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private final static int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
    private final static int REQUEST_STORAGE_PERMISSION_FOR_ALARM = 3;

    /**
     * The ringtone request in progress and its track index while the permission dialogs are open;
     * -1 means none. They are set when a request starts and cleared on refusal, cancellation,
     * completion or a permission result.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;

    /**
     * Second step of setting a ringtone: checks WRITE_EXTERNAL_STORAGE, shows a rationale first
     * when the system says to, or requests it directly. If it is already granted, setRingtone runs
     * at once with the RingtoneManager type matching requestType, and the pending state is
     * cleared.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        permissionRequest = requestType;
        permissionTrack = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending requestType, so
                                        // onRequestPermissionsResult can pick the ringtone type.
                                        ActivityCompat.requestPermissions(Podcast_1611071082_2b9d2e6ed9.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequest);
                                        break;
                                    default:
                                        permissionRequest = -1;
                                        permissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequest = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Both buttons share one listener and are told apart by the which argument; dismissing with
     * back or a touch outside goes to the cancel listener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Finishes the storage permission step using the track stored in permissionTrack. An empty
     * grantResult, as for an interrupted request, or a denial sets nothing; the pending state is
     * cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResult);
                break;
        }
        permissionRequest = -1;
        permissionTrack = -1;
    }

    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Records the pending request and, after the rationale, opens the system screen that lets the
     * user allow this package to modify system settings; the return is handled in onActivityResult
     * under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        permissionRequest = requestType;
        permissionTrack = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mivorio.dev847738.app989449"));
                                startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists from API 23; before that no runtime grant is needed, and the
     * short-circuit avoids calling it on older devices.
     */
    private boolean canWriteSettings()  {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Called by the metadata listeners once a fetch ends. It clears the task state at once and
     * posts the dialog work to handler, so that work runs on the main thread whatever thread the
     * listener calls from: it removes progress dialog 3, fills the track info fields and shows
     * dialog 2, whose onPrepareDialog copies them into the views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // TrackInfo.empty() is compared by reference; with no metadata only the item's
                    // title is shown and the stream section is blanked.
                    if (metadata == null || metadata == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // Example: item title Episode and song title Intro give Episode, two line
                        // separators, then Intro; an empty song title leaves just the item title.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section lists online or offline status, where a non-zero
                        // streamStatus means online, then current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + newline +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are left empty, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Analytics records whether the uri differs from lastBadPage.
                    boolean firstBad = isNewTrackInfo(item.uri);
                    if (firstBad) {
                        Analytics.trackEvent("Podcast", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Podcast", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadPage; a null uri counts as not new.
     */
    private boolean isNewTrackInfo(String fromUri) {
        return
                fromUri != null &&
                        !fromUri.equals(lastBadPage);
    }

    /**
     * Creates dialog 2, the track info view, and dialog 3, the progress shown while fetching.
     * Their content is filled in onPrepareDialog, which runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, since onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo so a recreation does
                                // not reopen the dialog.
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

            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling tears down only when a fetch exists; removeDialog discards
                        // the dialog so the next showDialog(3) creates it again and
                        // onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 it copies the stored texts into the views; for dialog 3 it starts the metadata
     * fetch for trackInfoItem, choosing an HTTP task for live streams, an asset task for bundled
     * files and a stream task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream, description) shows its heading, divider line
        // and text when its value is non-empty and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The saved scroll offset is applied in a posted Runnable, after the
                            // scroll view has laid out the new description text.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                // Live streams are fetched over HTTP only when their uri differs from lastBadPage;
                // otherwise the dialog shows empty info at once.
                if (trackItem.type.isLiveStream()) {
                    boolean firstBad = isNewTrackInfo(trackItem.uri);
                    if (firstBad) {
                        trackInfoItem = trackItem;
                        HttpMetadataTask.MediaListener metadataListener = new TrackDownloadListener(this, trackItem);

                        HttpMetadataTask streamTask = new HttpMetadataTask(metadataListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, TrackInfo.empty());
                    }
                } else {
                    trackInfoItem = trackItem;
                    MediaMetadataListener metadataListener = new TrackMetadataListener(this, trackItem);

                    // Bundled assets are opened inside the playlist folder; for example folder
                    // Podcast_1611071082_2b9d2e6ed9/podcast_playlist_16 and uri ep.mp3 open
                    // Podcast_1611071082_2b9d2e6ed9/podcast_playlist_16/ep.mp3, while an empty
                    // folder uses the uri alone.
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;

                        try {
                            String trackUri = trackItem.uri;
                            String playlistFolder = playlist.folder;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                trackUri = playlistFolder + "/" + trackUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackUri);
                            assetTask.execute(afd);
                        } catch (IOException ioex) {
                            // An asset that cannot be opened ends the fetch at once. On the main
                            // thread the progress dialog gives way to the item's title and path.
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, trackItem));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(trackItem.uri);
                    }
                }
            } else {
                // With no item to describe, a posted TrackInfoUnavailableTask handles the failure
                // on the main thread and the event is logged.
                if (handler != null) {
                    handler.post(new TrackInfoUnavailableTask(this));
                }
                Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed and a request is still
     * pending, it continues to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionTrack != -1) {
                    requestStoragePermission(permissionRequest, permissionTrack);
                }
            } else {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE; a missing
     * TelephonyManager is also treated as having a phone.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live item, and
     * phone hardware when the type is TYPE_RINGTONE; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the ringtone type, and
     * SetRingtoneReceiver listens for its result broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException, and the callers in this class pass only these three.
     */
    private String getRingtoneLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * True only in the MEDIA_MOUNTED state; a read-only mount does not count.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds title (album, artist, date) uri from the item, leaving out missing parts and the
     * parentheses when none are present, then wraps the text in the listening_to string. Example:
     * title Ep 1, album Show, artist Host and no date give Ep 1 (Show, Host) followed by a space
     * and the uri. Without a title only the uri is used; a null item gives listening_to with empty
     * text.
     */
    private String buildShareText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean albumPresent = album != null && album.length() > 0;
                boolean artistPresent = artist != null && artist.length() > 0;
                boolean yearPresent = year != null && year.length() > 0;
                message = title;
                if (albumPresent || artistPresent || yearPresent) {
                    message += " (";
                    if (albumPresent) {
                        message += album;
                        if (artistPresent) {
                            message += ", " + artist;
                        }
                        if (yearPresent) {
                            // Dates are parsed with DateParser and formatted as an abbreviated,
                            // date-only string for the context's locale.
                            message += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (artistPresent) {
                        message += artist;
                        if (yearPresent) {
                            message += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (yearPresent) {
                        message += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    message += ")";
                }
                if (message.length() > 0) {
                    message += " ";
                }
                message += item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    private int savedFlagsA = -536870913;
    private int savedFlagsB = -536870913;

    /**
     * On connect, the activity and service settle on one playlist: if the service already holds a
     * non-empty playlist matching this one, the activity adopts the service's instance; if it
     * holds a different non-empty playlist, that one stays; with none or an empty one, the service
     * gets the activity's playlist. Then a cache sync starts and the one-time auto-play is
     * decided.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object means later changes the service makes to
                        // it are seen by this activity and the adapter without copying.
                        playlist = servicePlaylist;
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
                startCacheSync();
                // Evaluated after any setPlaylist above. Example: a stopped service allows
                // auto-play; a service paused on another podcast allows it; a service paused on
                // this playlist does not.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startupAutoPlay = false;
                } else if (startupAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startupAutoPlay = false;
                }
            }
            // The menu is rebuilt so the go-to-current-track item reflects the service just
            // connected.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * On connect it selects the main cache file, merges the per-podcast one, enables cache use if
     * the service plays this playlist, hands the cache to the adapter and starts a sync. On
     * disconnect it clears cacheBound and cacheProvider and detaches the adapter.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1611071082_2b9d2e6ed9_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheProvider = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(null);
            }
        }
    };

    /**
     * Transport bar buttons. Play first hands this playlist to the service and starts its current
     * index, or 0 with no playlist; pause and stop go to the service whatever it is playing. Prev
     * and next reach the service only when it plays this playlist, otherwise they move the local
     * cursor and rebind the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1611071082_2b9d2e6ed9");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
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
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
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
                getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the spinner by expanding refreshItem's action view; while the menu item does not exist
     * it records the request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and drops any pending spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge as the age limit in
     * milliseconds; the answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.mivorio.dev847738.app989449.Podcast_1611071082_2b9d2e6ed9.PlaylistManager.action.LOAD", null, this, Podcast_1611071082_2b9d2e6ed9_PlaylistManager.class);
        i.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611071082_2b9d2e6ed9_playlist.json");
        i.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * The SAVE intent carries only the file name, so the playlist to write is first published as
     * the manager's static current playlist.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev847738.app989449.Podcast_1611071082_2b9d2e6ed9.PlaylistManager.action.SAVE", null, this, Podcast_1611071082_2b9d2e6ed9_PlaylistManager.class);
        i.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611071082_2b9d2e6ed9_playlist.json");
        Podcast_1611071082_2b9d2e6ed9_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Stores the text in statusText for onSaveInstanceState and shows it in the track title view
     * when the view exists.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Cancels any running pass and starts a new CacheSyncTask; both service connections call it
     * once connected.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * False for a missing service or an empty file name; otherwise checks whether the path the
     * cache service gives for that file name exists.
     */
    private boolean cachedFileExists(AudioCacheService service, String filename) {
        return service != null && filename != null && filename.length() > 0
                && new File(service.getItemPath(filename)).exists();
    }

    // Carries the current track and play state over to the playlist that was just loaded.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist. If the service's playlist equals the activity's
        // current one, only the playback state is copied; if it is not the same playlist as the
        // new one, the method returns and the service keeps what it has.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The index is taken from the service's playlist when its item there matches
                    // the service's current item; otherwise the current item is looked up in the
                    // new playlist, first by indexOf and then by uri. Example: service index -1
                    // with the current item at position 2 of the new playlist gives 2.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrack = newPlaylist.indexOf(current);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index the new playlist does not hold is not applied, leaving its own
                    // current index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service had no playlist, so the service then receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible; the first run hides it
     * because blinkVisible starts false.
     */
    private Blinker blinker = new Blinker(new Runnable() {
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

    /**
     * Copies the service position to the seek bar and time label, showing 0:00 when the position
     * is -1, and reposts itself on the seek bar every 1000 ms while the service is playing; it
     * stops rescheduling once playback stops or the seek bar or service is missing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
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
     * Reconciles the cache service's records for every track of this playlist with the files on
     * disk and with what the service is playing. It runs on a background thread and reads the
     * activity's fields once, when it starts.
     */
    private final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean updated = false;
            // The fields are copied into locals once so the pass works on one consistent set of
            // objects even if the main thread replaces them; cancellation is checked before each
            // item.
            final Playlist playlist = Podcast_1611071082_2b9d2e6ed9.this.playlist;
            final AudioCacheService cacheService = Podcast_1611071082_2b9d2e6ed9.this.cacheService;
            final AudioService audioService = Podcast_1611071082_2b9d2e6ed9.this.audioService;
            if (playlist != null && cacheService != null) {
                // Queued downloads are restarted only when ConnectivityHelper reports a
                // connection.
                boolean queueOk = ConnectivityHelper.isConnected();
                if (audioService != null) {
                    boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, sameAsCurrent is false, so the
                    // playback-status block below is skipped for every row.
                    AudioItem currentItem = sameAsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    for (int idx = 0, limit = playlist.size(); idx < limit; ++idx) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (cacheService.isEntryPresent(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                // Example: a record flagged downloaded whose file is gone loses
                                // the flag; a record with status DOWNLOADED but no flag gets the
                                // flag if the file exists and is reset to NONE if not.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cachedFileExists(cacheService, cacheItem.fileName);
                                    if (!fileExists) {
                                        cacheService.setItemFlag(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = cachedFileExists(cacheService, cacheItem.fileName);
                                    if (fileExists) {
                                        cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }

                                // The status is read from the record fetched above, before any
                                // update made in this iteration.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                if (queueOk && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!sameAsCurrent || !isCurrentItem)) {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; in any other state it is skipped
                            // without counting as an update.
                            if (sameAsCurrent && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the downloaded-flag and file checks
                    // run; queued downloads and playback statuses are left alone.
                    for (int idx = 0, limit = playlist.size(); idx < limit; ++idx) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (cacheService.isEntryPresent(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cachedFileExists(cacheService, cacheItem.fileName);
                                    if (!fileExists) {
                                        cacheService.setItemFlag(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = cachedFileExists(cacheService, cacheItem.fileName);
                                    if (fileExists) {
                                        cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        /**
         * Runs on the main thread; the list is rebound only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

}
