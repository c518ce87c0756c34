/*
 * Shows a podcast's episode list with a transport bar, playing episodes through a bound
 * AudioService, downloading them through a bound AudioCacheService and leaving playlist loading,
 * expansion and saving to a PlaylistManager service. onCreate builds the playlist from resource
 * arrays or requests it from the manager. onStart binds both services and registers four local
 * broadcast receivers, and onStop unbinds and unregisters them. The receivers turn service
 * broadcasts into list redraws, seek bar and title updates, toasts or a swap of the shared
 * playlist field. A background CacheRefreshTask reconciles cache entries with the files on disk
 * and with the player's state.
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
import java.util.Date;

public class Podcast_1611054950_a74fe92885 extends MivorioActivity
        implements View.OnClickListener,
        EpisodeViewHolder.EpisodeClickListener,
        EpisodeViewHolder.ContextMenuListener,
        EpisodeAdapter.AdapterItemListener,
        EpisodeAdapter.AdapterCallbacks {
    /**
     * Reacts to the cache service's local broadcasts, registered in onStart for seven actions. A
     * status change only redraws the list. A LOADED broadcast for either of the two cache files
     * this screen loads restarts the reconciliation pass, because the set of known entries may
     * have changed. A DELETED broadcast shows a toast only for a uri this playlist holds, and an
     * ERROR broadcast shows its message when it is not empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The adapter exists only after refreshAdapter has run. For an expandable playlist
                // that waits for the manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, so
                // a status change arriving before then is ignored here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    Playlist playlist = Podcast_1611054950_a74fe92885.this.playlist;
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    Playlist playlist = Podcast_1611054950_a74fe92885.this.playlist;
                    if (playlist != null) {
                        // indexOfUri returns -1 for a uri outside this playlist, so a deletion
                        // reported for some other list's file produces no toast.
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast_1611054950_a74fe92885.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
                // Only loads of the shared audio_cache.dat or of this screen's own cache file
                // restart the pass. These are the two files selected and merged in onStart and in
                // cacheConnection; loads of any other file name are ignored.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast_1611054950_a74fe92885_cache.dat"))) {
                    // The running pass is cancelled before a new one replaces it, because the
                    // field holds only one task and onStop can cancel only the task the field
                    // still points to.
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.cancel(true);
                    }
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
                // A null or empty message shows nothing.
                String s = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                if (s != null && s.length() > 0) {
                    Toast.makeText(Podcast_1611054950_a74fe92885.this, s, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles the player's local broadcasts, but every action is dropped unless isPlaylistPlaying
     * holds. Playback started from another screen's playlist therefore never moves this screen's
     * list, seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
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
                // onStop clears the cached seek bar, so after a restart the view is looked up
                // again on the first position update.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                SeekBar bar = seekBar;
                if (bar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
                    // The maximum is reset from the service on every update, so the bar follows a
                    // track change without needing a separate event. With a duration of 180000 ms
                    // and a position of 45000 ms, the thumb sits at a quarter of the bar and the
                    // time label shows TimeFormatter's text for 45000.
                    bar.setMax(audioService.getDuration());
                    bar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String time = TimeFormatter.formatMillis(position);
                        currentTimeView.setText(time);
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
                // setTitleText also stores the text in statusText, which onSaveInstanceState saves
                // and onCreate shows again, so the error survives recreation.
                String message = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Applies the PlaylistManager's results. LOADED and EXPANDED both put the manager's current
     * playlist in place of the field, carry over this screen's repeat and shuffle modes, reconcile
     * it with the player and redraw. NOT_LOADED falls back to expanding from the resource arrays,
     * and an ERROR carrying ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if ("com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
                // wasPlaying is taken before the field is replaced, because isSamePlaylist must
                // compare against the old playlist. It is also true when the service holds no
                // playlist, so in that case the service is handed the new one as well.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep the repeat and shuffle mode when taking over the loaded playlist
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager shares its playlist through a static slot. A null value leaves the
                // field, the adapter and the service untouched.
                Playlist newPlaylist = Podcast_1611054950_a74fe92885_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Set the new playlist into the audioService
                    updateCurrentPlaylist();
                    // Now that a playlist is present, refreshAdapter creates or updates the
                    // adapter, and it may run a pending autoplay if the service is already bound.
                    refreshAdapter();
                    // Only the LOADED path writes the playlist back. The EXPANDED path skips this
                    // because expandPlaylist already asked the manager, through
                    // SAVE_AFTER_EXPANDING, to save once expansion is done.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        // Every place where this screen hands the service a playlist sets
                        // playerType to 2, the same value sent as the PLAYER_TYPE extra when
                        // binding in onStart and in buildPlayIntent.
                        audioService.playerType = 2;
                    }
                    // Rebuilding the options menu lets onPrepareOptionsMenu check again whether
                    // the go-to-current-track item applies to the new playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
                // expandPlaylist starts the refresh spinner, which the EXPANDED branch or an
                // ERROR_EXPANDING status stops later.
                expandPlaylist();
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep the repeat and shuffle mode when taking over the expanded playlist
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Podcast_1611054950_a74fe92885_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Set the new playlist into the audioService
                    updateCurrentPlaylist();
                    refreshAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager has no playlist to hand over, so a null
                // result does not leave it running.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)) {
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885.PlaylistManager.broadcast.ERROR".equals(s)) {
                String status = intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The extra must be the exact name of a PlaylistStatus constant, because
                    // valueOf throws IllegalArgumentException for any other string.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only expansion drives the spinner, so only an expansion failure
                            // stops it; save and load failures leave the menu as it is.
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR actions. It is registered and
     * unregistered together with the other receivers in onStart and onStop.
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
     * Ids for the managed dialogs. GETTING_TRACK_INFO is a progress dialog whose preparation
     * starts the metadata fetch, and TRACK_INFO shows the fetched result once showTrackInfo has
     * filled the track fields.
     */
    private static final int CALLBACK_DIALOG_TRACK_INFO = 2;
    private static final int CALLBACK_DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu actions travel as the menu item's group id while the item id carries the
     * playlist index, and onContextItemSelected decodes them the same way. The ringtone,
     * notification and alarm values also serve as permission request codes in
     * checkStoragePermission and onRequestPermissionsResult, so they must not collide with
     * WRITE_SETTINGS_REQUEST_CODE.
     */
    private static final int MENU_CONTEXT_RINGTONE = 1;
    private static final int MENU_CONTEXT_NOTIFICATION = 2;
    private static final int MENU_CONTEXT_ALARM = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_TRACK_INFO = 6;
    private static final int MENU_CONTEXT_PLAY_AND_CACHE = 11;
    private static final int MENU_CONTEXT_CACHE_ONLY = 12;
    private static final int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_STREAM = 14;
    private static final int MENU_CONTEXT_PLAY = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_REWIND = 18;
    private static final int MENU_CONTEXT_DELETE = 19;

    /**
     * 1000 * 60 * 60 * 24 is 86,400,000 ms, one day. It is the max age sent with the LOAD request
     * on a fresh start and in onRestart.
     */
    private static final int MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Shared by all instances. When it is false, populateContextMenu offers no download entries
     * for remote items.
     */
    private static boolean cacheActionsEnabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Index handed to AudioLabelFormatter when a share message would otherwise be empty; -1 is its
     * starting value.
     */
    int selectedIndex = -1;
    /**
     * Last text shown in the title view. It is kept so it can be saved with the instance state and
     * shown again in onCreate.
     */
    private String statusText;

    /**
     * The track info fields hold the dialog's content between showTrackInfo and onPrepareDialog,
     * and they are saved and restored across recreation. trackInfoScrollY is the description's
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose metadata is being fetched. It is saved as a parcelable, and a restored non-null
     * value makes onCreate send a max age of 0 with its load request.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it when a result arrives.
     */
    LoadTask currentTask;
    /**
     * isNewHtml compares this against an item's uri to choose between a fresh HTTP metadata fetch
     * and an immediate empty result. It is saved and restored with the instance state.
     */
    volatile String lastCheckedHtml;

    /**
     * True when the resource arrays describe a playlist that the manager must load or expand. In
     * that case the playlist arrives by broadcast and is saved in onStop; when false, onCreate
     * builds the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from the notification. It asks for track 0 to
     * play once both a playlist and the service are present.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before onCreateOptionsMenu has supplied the refresh item, so
     * the spinner can start when the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean needRefresh;
    private View trackInfoView;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheControl cacheControl;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private int toolbarSwatch;

    /**
     * Switches for the context menu actions. The ringtone, notification and alarm handlers in
     * onContextItemSelected run only when their switch is on. shareEnabled gates both adding and
     * handling the share entry, and shareMenuVisible decides whether the options menu pins its
     * share item or removes it.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Applies a repeat mode to the service, to the local playlist and to shared preferences under
     * REPEAT_MODE, so the three stay in step. A non-empty message is then shown as a toast. Menu
     * items pass null and show nothing, while the repeat indicator passes a description of the new
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                // commit writes synchronously on the calling thread, so the value is stored before
                // this method returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so quick taps on the repeat indicator
            // replace the text of the same toast instead of queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Each service has a binding flag, set when bindService is called, and a bound flag, set in
     * onServiceConnected. onStart binds only when both are false. onStop unbinds when either is
     * true, because a binding still in progress also has to be released.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts are delivered only inside this app's process, and all four receivers are
     * registered through this manager.
     */
    private LocalBroadcastManager broadcastManager;

    private int toolbarColorPrimary = -536870913;
    private int toolbarColorAccent = -536870913;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1611054950_a74fe92885_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the layout and the transport bar, restores the saved state, reads the autoplay
     * extras and then obtains the playlist. The bundle is read first because the restored track
     * info flag and pending item decide which max age the load request carries.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1611054950_a74fe92885_activity_title);
        // The list's transport bar (audio_main's music_controls stub), whose buttons call onClick.
        ((ViewStub) findViewById(R.id.music_controls)).inflate();

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so
        // updates need not remeasure the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // refresh becomes true when a track info dialog or a pending metadata fetch is being
        // restored, and the load request then carries 0 instead of the one-day limit. A fresh
        // start leaves it false, and the request carries 86,400,000 ms.
        boolean refresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            refresh = showingTrackInfo;
            lastCheckedHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                refresh = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A track index of -1 means no autoplay request. An index of 0 or more is played once
            // the service is bound. A recreated activity does not read it again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra(AutoPlayExtra, -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated activity and a launch from the notification never autoplay track 0; only a
        // fresh, ordinary launch does.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no second request is sent and the
        // result arrives through PlaylistManagerReceiver. In that case expandability is recomputed
        // only on a fresh start, so a recreated activity keeps the flags it restored.
        if (!Podcast_1611054950_a74fe92885_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1611054950_a74fe92885_track_types, R.array.Podcast_1611054950_a74fe92885_track_files);
            if (playlistExpandable) {
                this.needRefresh = true;
                // A restored track info dialog loads the saved playlist regardless of its age
                loadPlaylist(!showingTrackInfo && !refresh ? MAX_PLAYLIST_AGE_MILLISECS : 0);
            } else {
                // A playlist that needs no expansion is built here synchronously from the same
                // four resource arrays and shown at once. It uses the same id, load mode, repeat
                // mode and episode class as expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast_1611054950_a74fe92885/podcast_playlist_11";
                Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Podcast_1611054950_a74fe92885_track_files,
                        R.array.Podcast_1611054950_a74fe92885_track_titles,
                        R.array.Podcast_1611054950_a74fe92885_track_descriptions,
                        R.array.Podcast_1611054950_a74fe92885_track_types);
                resources.loadMode = Playlist.PlaylistLoadMode.MANUAL;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.className = "com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885_Episode";
                playlist = resources.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1611054950_a74fe92885_track_types, R.array.Podcast_1611054950_a74fe92885_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is expanding, the spinner is requested. When the menu does not exist
            // yet, startRefreshSpinner only sets startProgressWhenReady and onCreateOptionsMenu
            // starts it later.
            if (Podcast_1611054950_a74fe92885_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Returns "podcast_event": the lower-cased word Podcast followed by _event.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    private int displayRotation = -1;

    /**
     * Binds the player with PLAYER_TYPE 2, starts and binds the cache service, and registers the
     * four local receivers. The cache service is started as well as bound, so it keeps running
     * after onStop unbinds it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1611054950_a74fe92885_cache.dat");
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and clears the field, so each start and stop pair registers it exactly once.
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev847738.app989449.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Runs before onStart when the screen comes back from being stopped. For an expandable
     * playlist it reads the manager's saved status: EXPANDED triggers a new expansion and SAVED
     * triggers a load limited to one day. Any other status sends nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Podcast_1611054950_a74fe92885_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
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
     * Stores the list position and playback fields on every pause, and clears retainingInstance,
     * which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    /**
     * Tears down in a fixed order. It saves the playlist, cancels the reconciliation pass and
     * unbinds the player. It then detaches the cache from the adapter before the cache service is
     * released, asks the cache to save and unbinds it. Finally it unregisters the receivers and
     * drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // No save is sent while the manager is already saving or expanding; an expansion
            // started by expandPlaylist saves its own result.
            if (!Podcast_1611054950_a74fe92885_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // serviceBinding is checked as well, because a bindService call whose connection has not
        // yet arrived still has to be matched by unbindService.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter's cache reference is cleared first, so the adapter does not keep querying a
        // service this screen is about to release.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheControl(null);
        }
        // requestSave receives the current cacheService reference, which is still set at this
        // point and is null only when the connection never completed.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped; setTitleText and the position broadcast
        // look them up again after a restart.
        this.titleView = null;
        this.seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels any metadata task and drops the pending item and the service reference before the
     * base class destroys the activity.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the metadata fetch in progress, the track info dialog state and its fields, the
     * refresh and spinner flags, expandability and the title text, all of which onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastCheckedHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog is
        // showing. Otherwise no offset is written, and getInt in onCreate defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager service to expand the playlist from the four resource array ids and then
     * save the result to the playlist file. The manager's shared slot is first seeded with a
     * playlist built without addTracks, carrying this screen's id, load mode, modes and episode
     * class. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1611054950_a74fe92885_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast_1611054950_a74fe92885/podcast_playlist_11";
        expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885_Episode";
        // The seeded playlist is placed in the manager's slot before the expand request is sent.
        Podcast_1611054950_a74fe92885_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1611054950_a74fe92885_track_files);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1611054950_a74fe92885_track_titles);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1611054950_a74fe92885_track_descriptions);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1611054950_a74fe92885_track_types);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611054950_a74fe92885_playlist.json");
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist and, when
     * bound, its cache. It then scrolls to the saved row and runs any pending autoplay if the
     * service is already bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // cacheService may still be null here; cacheConnection hands it to the adapter once the
        // cache service connects.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1611054950_a74fe92885));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheControl(cacheService);
                }
            }
        }
        // The saved row is restored on every refresh. After a refresh from the menu, which saves
        // the position first, the list therefore returns to the same row.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Autoplay only fires when the service is stopped, or is paused on a different
            // playlist. The && binds before ||, so a service paused on this same playlist is left
            // alone. autoPlayTrack is reset even when nothing is played.
            if (autoPlayTrack >= 0) {
                // Example: launched with AutoPlayTrack 3 while the service is stopped,
                // playTrack(3) runs, autoPlayTrack becomes -1 and autoPlayPending becomes false.
                // If the service is instead paused on this same playlist, nothing plays, but both
                // flags are still cleared.
                boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playlistIsSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playlistIsSame) {
                    playTrack(0);
                }
            } else {
                // With no request pending, nothing else is done; autoPlayPending is already false
                // on this path.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Opens the episode screen for a row. Negative positions are ignored, the playlist is handed
     * over through the manager's shared slot, and the launch runs through the interstitial helper.
     * With CLEAR_TOP, an episode screen already in the task has the activities above it closed and
     * is reused rather than stacked.
     */
    @Override
    public final void openEpisode(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1611054950_a74fe92885_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1611054950_a74fe92885_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.runWithInterstitial(this, new EpisodeLaunchAction(this, intent));
    }

    /**
     * Plays one row. It moves the local playlist's current index and looks the item up through the
     * adapter. It then hands the playlist to the service and starts its play action with the track
     * index, resuming from the cache's saved progress.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The current index moves even when no item is found or the service is not bound, so
            // the list's current row can change without playback starting.
            playlist.setCurrentIndex(index);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(index);
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", index);
            // A progress of 0 or more is sent as SEEK_TO; for example, a saved 42000 resumes 42
            // seconds in. A negative value leaves the start position to the service.
            if (cacheService != null) {
                int pos = cacheService.getItemProgress(selectedItem.uri);
                if (pos >= 0) {
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", pos);
                }
            }
            startService(intent);
            titleView = null;
            // Binding again when the player is not bound lets playerConnection deliver the service
            // and run its setup.
            if (!serviceBound) {
                serviceBinding  = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Falls back to OFF when there is no playlist or its mode is unset.
     */
    private Playlist.RepeatMode getRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the row that savePlaybackState stored as listIndex, or to row 0 when nothing was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences pref;
        pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Writes the first fully visible row to this activity's own preferences, and when a playlist
     * exists also its playback state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Depending on shareMenuVisible, the share item is either pinned to the toolbar with its icon
     * or removed. The refresh item is kept and remembered only when needRefresh holds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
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
        // refreshItem is the handle that startRefreshSpinner and stopRefreshSpinner use. A request
        // recorded before the menu existed starts the spinner now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The go-to-current-track item shows only when the service holds this playlist and the
     * playlist has a current index. The receivers and playerConnection call
     * supportInvalidateOptionsMenu so this is evaluated again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean isVisible = false;
            if (playlist != null && audioService != null) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                isVisible = isSame && currentIndex != -1;
            }
            menuItem.setVisible(isVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar items. Any item this switch does not claim, including both shuffle
     * items, ends with result false and is passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String s;
        Intent intent;

        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // The break inside the check skips the toast, so the toast appears only when the
                // service and this screen share no playlist with a current track.
                if (playlist != null && audioService != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isSame && currentIndex != -1) {
                        intent = new Intent(this, Podcast_1611054950_a74fe92885_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1611054950_a74fe92885_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String message;

                s = "";
                // When the service holds a current track, the message is the listening_to string
                // for the now-playing text, then a space and the item's uri. If the now-playing
                // text is empty or equals no_track, only the uri is used. Otherwise describeItem
                // describes the local playlist's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = describeItem(playlist.getCurrentItem());
                }
                message = s;

                // An empty message falls back to the listening_to string with the label
                // AudioLabelFormatter gives for selectedIndex.
                if (message.length() == 0) {
                    String title = AudioLabelFormatter.getLabel(this, selectedIndex);
                    message = getString(R.string.listening_to, title);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The list position is saved first, so refreshAdapter scrolls back to the same row
                // once the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1611054950_a74fe92885");
                Analytics.trackEvent("Podcast", "Refresh", null);
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                result = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items are handled only when a playlist exists; otherwise result is
                // false and the base class receives them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * True when the service holds a playlist that counts as the same as the local one, whatever
     * the playback state. The checks are ordered so that neither audioService nor playlist is
     * dereferenced when it is null.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row, with the row index as every item's id. Without a
     * cache service, only share can appear. Remote items that are neither local nor cached get
     * download, cancel, stream, pause, stop and rewind entries as their cache status allows. Other
     * items get play, pause, stop, rewind and delete entries driven by playlist.state.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        // Nothing at all is added when there is no playlist or when isValidIndex rejects the
        // index.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean isSame = false;
                boolean isPlaylistSame = false;
                // This branch covers remote uris that are not local files and have no cached copy;
                // every other item falls to the else branch.
                if (selectedItem != null && selectedItem.isRemote() &&
                        !selectedItem.isLocalFile() && !cacheService.isCached(selectedItem.uri)) {
                    if (cacheActionsEnabled) {
                        boolean canDownload = false;
                        String path = selectedItem.uri;
                        if (cacheService != null) {
                            CacheItem.CacheStatus status = cacheService.getItemStatus(path);
                            // Downloading is offered only when the entry is not already queued,
                            // downloading, downloaded or playing. While the item streams, only the
                            // plain download entry is added, not download-and-play.
                            canDownload = status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDownload) {
                            CacheItem.CacheStatus status = cacheService.getItemStatus(selectedItem.uri);
                            if (status != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_CONTEXT_PLAY_AND_CACHE, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_CONTEXT_CACHE_ONLY, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean downloading = false;
                    String path = selectedItem.uri;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getItemStatus(path);
                        // Cancel is offered only while the status is exactly DOWNLOADING.
                        if (status == CacheItem.CacheStatus.DOWNLOADING) {
                            downloading = true;
                        }
                    }
                    if (downloading) {
                        menu.add(MENU_CONTEXT_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean allowStreaming = false;
                    String path1 = selectedItem.uri;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getItemStatus(path1);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing. This branch has no separate play entry, so
                        // streaming is how a remote item is started.
                        if (status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING) {
                            allowStreaming = true;
                        }
                    }
                    if (allowStreaming) {
                        menu.add(MENU_CONTEXT_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    if (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isSame = true;
                    }
                    boolean isSameSelected = isSame && playlist.isCurrentIndex(index);
                    if (isSameSelected && audioService.isPlaying()) {
                        menu.add(MENU_CONTEXT_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears for the service's current item while it is playing or paused,
                    // and rewind appears only once its position is past 0. For any other item,
                    // rewind appears when the cache holds saved progress above 0.
                    if (isSameSelected && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_CONTEXT_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null) {
                            if (audioService.getPosition() > 0) {
                                menu.add(MENU_CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else if (cacheService.getItemProgress(selectedItem.uri) > 0) {
                        menu.add(MENU_CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isPlaylistSame = true;
                    }
                    boolean isSameSelected = isPlaylistSame && playlist.isCurrentIndex(index);
                    // playlist.state is the copy updateCurrentPlaylist takes from the service.
                    // Play is offered unless this row is the current one and already Playing;
                    // pause is offered while Playing or Preparing; stop is offered in every state
                    // except Stopped.
                    AudioService.PlaybackState playbackState = playlist.state;
                    if (!isSameSelected || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_CONTEXT_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isSameSelected) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_CONTEXT_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_CONTEXT_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null) {
                            if (audioService.getPosition() > 0) {
                                menu.add(MENU_CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else if (cacheService.getItemProgress(selectedItem.uri) > 0) {
                        menu.add(MENU_CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items that have a cached copy.
                    if (selectedItem != null && cacheService.isCached(selectedItem.uri)) {
                        menu.add(MENU_CONTEXT_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(MENU_CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the action from the group id and the playlist index from the item id, as
     * populateContextMenu set them. It returns true for every group it handles and passes other
     * groups to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem selectedItem;
        String s;
        Intent intent;
        boolean found;

        int id = item.getItemId();
        // An item id of -1 cannot be a playlist index, so such items are left to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The track info action stores the item and shows the progress dialog; onPrepareDialog for
        // that dialog starts the metadata fetch.
        if (groupId == MENU_CONTEXT_TRACK_INFO) {
            if (playlist != null) {
                selectedItem = playlist.getItem(id);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(CALLBACK_DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // The ringtone, notification and alarm actions first need permission to write system
            // settings, asked for through a dialog and the system screen. They then need storage
            // permission before setAsRingtone runs.
            case MENU_CONTEXT_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(MENU_CONTEXT_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(MENU_CONTEXT_RINGTONE, id);
                    }
                }
                break;
            case MENU_CONTEXT_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(MENU_CONTEXT_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(MENU_CONTEXT_NOTIFICATION, id);
                    }
                }
                break;
            case MENU_CONTEXT_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(MENU_CONTEXT_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(MENU_CONTEXT_ALARM, id);
                    }
                }
                break;
            case MENU_CONTEXT_SHARE:
                if (shareEnabled) {
                    Intent intent1 = null;
                    if (playlist != null) {
                        AudioItem selectedItem1 = playlist.getItem(id);
                        if (selectedItem1 != null) {
                            s = describeItem(selectedItem1);
                            if (s.length() == 0) {
                                String title = AudioLabelFormatter.getLabel(this, selectedIndex);
                                s = getString(R.string.listening_to, title);
                            }
                            intent1 = new Intent(Intent.ACTION_SEND);
                            intent1.setType("text/plain");
                            intent1.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent1 != null) {
                        startActivity(intent1);
                    }
                }
                break;
            // For the service's current item, rewinding seeks the player to 0 and resets the saved
            // progress. For any other row only the saved progress is reset, which needs the cache
            // service. The list is redrawn when either of these happened.
            case MENU_CONTEXT_REWIND:
                if (audioService != null && playlist != null) {
                    found = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (found) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String path = playlist.getUri(id);
                            cacheService.setItemProgress(path, 0);
                        }
                    } else {
                        if (cacheService != null) {
                            String path = playlist.getUri(id);
                            cacheService.setItemProgress(path, 0);
                            found = true;
                        }
                    }
                    if (found) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Stop and pause act only on the service's current item in this playlist; for other
            // rows they do nothing.
            case MENU_CONTEXT_STOP:
                if (audioService != null && playlist != null) {
                    found = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (found) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case MENU_CONTEXT_PAUSE:
                if (audioService != null && playlist != null) {
                    found = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (found) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Downloading without playing applies only to remote items that are not live streams.
            // A bound cache service is called directly; otherwise the cache service is started
            // with a DOWNLOAD action and AUTOPLAY set to false.
            case MENU_CONTEXT_CACHE_ONLY:
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isRemote() &&
                            !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.uri, false);
                        } else {
                            s = "com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD";
                            intent = new Intent(s, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                    }
                }
                break;
            case MENU_CONTEXT_PLAY_AND_CACHE:
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isRemote() &&
                            !selectedItem.type.isLiveStream()) {
                        // Each pending intent gets its own request code. PendingIntent.getService
                        // returns the existing pending intent when intents differ only in extras
                        // and the request code matches, which would merge play requests for
                        // different tracks.
                        int requestCode = RequestCodeSource.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, id, selectedItem.title, requestCode);
                        if (playIntent != null) {
                            // The play pending intent reaches the cache service either directly or
                            // as the AUTOPLAY_INTENT extra, together with the item's uri.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, playIntent);
                            } else {
                                s = "com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD";
                                intent = new Intent(s, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1611054950_a74fe92885");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_CONTEXT_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Play and stream both go through playTrack with the row index, and playTrack tells
            // the service to use the cache.
            case MENU_CONTEXT_PLAY:
            case MENU_CONTEXT_STREAM:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1611054950_a74fe92885");
                break;
            // Deleting the cached copy goes straight to a bound cache service, or otherwise
            // through a DELETE start intent. The DELETED broadcast then shows a toast, because the
            // uri belongs to this playlist.
            case MENU_CONTEXT_DELETE:
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            s = "com.mivorio.dev847738.app989449.AudioCache.action.DELETE";
                            intent = new Intent(s, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    protected static final String AutoPlayExtra = "AutoPlayTrack";

    /**
     * Builds the explicit PLAY intent for AudioService. It carries the track index, player type 2,
     * the playlist id when there is a playlist, the manager's action prefix and the title when it
     * is not empty. It also carries a pending intent that starts the manager loading the saved
     * playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent result = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, context, AudioService.class);
        result.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", index);
        result.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            result.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_ID", playlist.id);
        }
        String actionPrefix = Podcast_1611054950_a74fe92885_PlaylistManager.getActionPrefix();
        result.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
        if (title != null && !title.isEmpty()) {
            result.putExtra("com.mivorio.dev847738.app989449.extra.TITLE", title);
        }
        // The load pending intent takes its own request code from RequestCodeSource, for the same
        // reason as the play pending intent.
        Intent loadIntent = Podcast_1611054950_a74fe92885_PlaylistManager.createLoadIntent(context, "Podcast_1611054950_a74fe92885_playlist.json");
        int requestCode = RequestCodeSource.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(context, requestCode, loadIntent, 0);
        result.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return result;
    }

    /**
     * Wraps the play intent in a service pending intent with the caller's request code. The caller
     * takes a fresh code from RequestCodeSource for each track.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        PendingIntent result = PendingIntent.getService(context, requestCode, intent, 0);
        return result;
    }

    /**
     * The action and row waiting on a permission; -1 in both means nothing is waiting. They are
     * set before any dialog or request so the callbacks can finish the action.
     */
    private int pendingAction = -1;
    private int pendingItemId = -1;

    /**
     * Runs a ringtone, notification or alarm action once storage write permission is granted. If
     * it is already granted, the action runs at once. If the system wants a rationale, a confirm
     * dialog comes first and its OK requests the permission; otherwise the permission is requested
     * directly. The action value is the request code, which onRequestPermissionsResult maps back
     * to a type.
     */
    private void checkStoragePermission(final int action, final int id) {
        pendingAction = action;
        pendingItemId = id;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // After a confirm, pendingAction is used as the request code. Cancel, any other
            // button, or dismissing the dialog clears both pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1611054950_a74fe92885.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingAction);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingAction = -1;
                                pendingItemId = -1;
                                break;

                            default:
                                pendingAction = -1;
                                pendingItemId = -1;
                                break;

                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingAction = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    action);
            return;
        }
        switch (action) {
            case MENU_CONTEXT_RINGTONE:
                setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_CONTEXT_NOTIFICATION:
                setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_CONTEXT_ALARM:
                setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingAction = -1;
        pendingItemId = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Maps the request code back to a ringtone type and uses the stored row. A denial does
     * nothing, and the pending values are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_CONTEXT_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_CONTEXT_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_CONTEXT_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingAction = -1;
        pendingItemId = -1;
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from the three action codes used for the storage permission.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Explains the write-settings need in a dialog. OK opens the system screen for this package,
     * and onActivityResult continues with the storage check once settings can be written.
     */
    private void requestWriteSettingsPermission(final int action, final int id) {
        pendingAction = action;
        pendingItemId = id;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev847738.app989449"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingAction = -1;
                        pendingItemId = -1;
                        break;

                    default:
                        pendingAction = -1;
                        pendingItemId = -1;
                        break;

                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingAction = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime check for writing settings, so true is
     * returned without asking.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Turns a metadata result into the track info dialog. It clears the running task and pending
     * item. Then, on the main thread, it removes the progress dialog, fills the track fields,
     * resets the scroll offset and shows the info dialog. Artist, album and year are set to empty,
     * so those rows are hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        currentTask = null;
        pendingItem = null;
        // The handler is created with the activity on the main thread, so the dialog and field
        // changes run there whichever thread calls this method.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(CALLBACK_DIALOG_GETTING_TRACK_INFO);
                    String crlf = System.getProperty("line.separator");
                    // The comparison with TrackInfo.empty() is by reference, so only the exact
                    // instance that call returns counts as no metadata. Without metadata, the
                    // title is the item's own and the stream text is empty, which hides that row.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        // A non-empty song title is appended to the item's title after two line
                        // separators.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackTitle = item.title + crlf + crlf + trackInfo.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // The stream text is five lines joined by the line separator: online or
                        // offline, depending on whether streamStatus is non-zero, then current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackShoutcast =
                                getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + crlf +
                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(CALLBACK_DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the uri differs from lastCheckedHtml.
                    if (isNewHtml(item.uri)) {
                        Analytics.trackEvent("Podcast", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Podcast", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * The transport bar's pause button takes the place of its play button (the track info helpers
     * call it as they show the dialog).
     */
    void replacePlayButtonWithPauseButton() {
        View play = findViewById(R.id.play);
        View pause = findViewById(R.id.pause);
        if (play != null) {
            play.setVisibility(View.GONE);
        }
        if (pause != null) {
            pause.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastCheckedHtml; a null value
     * always gives false. While lastCheckedHtml is null, any non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if (html != null) {
            if (!html.equals(lastCheckedHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Creates the two managed dialogs on first use. The activity keeps and reuses them, and
     * onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progress;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position. OK and cancel both clear
            // showingTrackInfo, so a later recreation does not bring the dialog back.
            case CALLBACK_DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            // Cancelling the progress dialog cancels the running fetch and removes the dialog.
            // When no task is running, the listener does nothing further.
            case CALLBACK_DIALOG_GETTING_TRACK_INFO:
            {
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(CALLBACK_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

            }
            break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the track fields, or starts the metadata fetch for the progress
     * dialog. It runs on every showDialog call, after onCreateDialog on the first one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case CALLBACK_DIALOG_TRACK_INFO:
                // The artist, album, year, stream and description rows each show their heading,
                // divider and text only when the field is non-empty, and hide all three otherwise.
                // The title always shows, with a placeholder when it is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    View v;
                    TextView text;
                    v = trackInfoView.findViewById(R.id.title_text);
                    if (v != null) {
                        text = ((TextView) v);
                        if (trackTitle != null && trackTitle.length() > 0) {
                            text.setText(trackTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    text = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    text = ((TextView) trackInfoView.findViewById(R.id.album_text));
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    text = ((TextView) trackInfoView.findViewById(R.id.year_text));
                    if (trackYear != null && trackYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    text = ((TextView) trackInfoView.findViewById(R.id.description_text));
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the pending layout pass, once
                            // the description text is laid out, and it restores the offset saved
                            // before recreation.
                            final ScrollView scrollview = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case CALLBACK_DIALOG_GETTING_TRACK_INFO:
                // Chooses the fetch by item type. A live stream uses an HTTP metadata task, unless
                // its uri equals lastCheckedHtml, in which case empty info is shown at once. An
                // asset item is read through an asset file descriptor. Any other item is read by a
                // stream metadata task from its uri.
                AudioItem tempItem = pendingItem;
                if (tempItem != null) {
                    if (tempItem.type.isLiveStream()) {
                        if (isNewHtml(tempItem.uri)) {
                            pendingItem = tempItem;
                            HttpMetadataTask httpTask = new HttpMetadataTask(new Podcast_1611054950_a74fe92885MediaListener(this, tempItem));
                            currentTask = httpTask;
                            httpTask.execute(tempItem.uri);
                        } else {
                            showTrackInfo(tempItem, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = tempItem;
                        final AudioItem item = tempItem;
                        MediaMetadataListener callback = new Podcast_1611054950_a74fe92885MetadataListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            currentTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist.folder;
                                // Asset paths are prefixed with the playlist's folder when the
                                // folder is non-empty; folder podcast and uri ep1.mp3 give
                                // podcast/ep1.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(afd);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast_1611054950_a74fe92885FallbackRunnable(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            currentTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so a toast runnable is
                    // posted and the failure is counted in analytics.
                    if (handler != null) {
                        handler.post(new Podcast_1611054950_a74fe92885ToastRunnable(this));
                    }
                    Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * On return from the system write-settings screen, the ringtone action goes on to the storage
     * check only if settings can now be written and an action is still pending. Otherwise the
     * pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingAction != -1 && pendingItemId != -1) {
                    checkStoragePermission(pendingAction, pendingItemId);
                }
            } else {
                pendingAction = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; when the
     * manager is unavailable, the answer stays true.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the item is not a live stream, and for the ringtone type that the device has telephony.
     * Each failed check shows its own toast. Otherwise SetRingtoneService is started with the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int type) {
        boolean isSDPresent = isStorageMounted();
        if (isSDPresent) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException. The callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * True only when the primary external storage state is MEDIA_MOUNTED; a read-only mount
     * reports a different state and does not count.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean result = Environment.MEDIA_MOUNTED.equals(state);
        return result;
    }

    /**
     * Builds a share line: the title, optional details in parentheses, a space and the uri, all
     * wrapped in the listening_to string. Title Ep 1 with album A, artist B and a date gives Ep 1
     * (A, B, formatted date) followed by the uri. With only an artist it gives Ep 1 (B) and the
     * uri. With no title the uri stands alone, and a null item wraps an empty string.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are added only when at least one of album, artist and date is present.
                // The album comes first, then the artist, then the date as DateUtils formats it
                // with abbreviated names.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder builder = new StringBuilder(title);
                    builder.append(" (");
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ");
                            builder.append(artist);
                        }
                        if (hasYear) {
                            builder.append(", ");
                            Date date = DateParser.parse(year);
                            builder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) {
                            builder.append(", ");
                            Date date = DateParser.parse(year);
                            builder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        builder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                if (title.length() > 0) {
                    title += " ";
                }
                result = title + item.uri;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    result = item.uri;
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Track index requested by the AutoPlayTrack extra, where -1 means none. refreshAdapter or
     * playerConnection resets it to -1 once it has been handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the transport bar's buttons. Play, pause and stop need the bound service. Previous
     * and next go to the service when it holds this playlist; otherwise they move only the local
     * playlist's current row. The repeat indicator cycles from OFF to ONE_TRACK to ALL_TRACKS and
     * back to OFF, with a toast for each step.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the service this screen's playlist and plays its current index, or index 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = 0;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1611054950_a74fe92885");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is not on this playlist, only the local current row moves and the
            // list redraws, so the next play starts from the new row.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            Playlist.ShuffleMode shuffle = getShuffleMode();
            int messageId = -1;
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                messageId = R.string.audio_shuffle_is_on;
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                messageId = R.string.audio_shuffle_is_off;
            }
            if (messageId != -1) {
                String msg = getString(messageId);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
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
     * Expanding the refresh item's action view shows the spinner. Without the menu item, the
     * request is recorded and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItem item = refreshItem;
            MenuItemCompat.expandActionView(item);
            startProgressWhenReady = false;
        } else {
            // Started once the options menu provides the refresh item
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and always clears any recorded request, so a
     * menu built later does not start a spinner nobody asked for anymore.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItem item = refreshItem;
            MenuItemCompat.collapseActionView(item);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the max age. The answer comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885.PlaylistManager.action.LOAD", null, this, Podcast_1611054950_a74fe92885_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611054950_a74fe92885_playlist.json");
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes the current playlist in the manager's shared slot and then asks the manager to
     * save it to the playlist file. The slot is set first, so the save request finds this playlist
     * there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885.PlaylistManager.action.SAVE", null, this, Podcast_1611054950_a74fe92885_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611054950_a74fe92885_playlist.json");
        Podcast_1611054950_a74fe92885_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles a newly adopted playlist with the player. If the service holds a different
     * playlist, nothing changes. If it holds the same list as another object, the service's
     * current track is located in the new one. The service's state is then copied, and the service
     * is handed the new playlist.
     */
    private void updateCurrentPlaylist() {
        if (audioService == null) {
            return;
        }
        if (playlist == null) {
            return;
        }

        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.logState();

            // The search runs only for a different object; when the service already holds an equal
            // playlist, the index is kept.
            if (!oldPlaylist.equals(playlist)) {
                if (!oldPlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                // Find the track the service is playing in the new playlist
                int index = oldPlaylist.getCurrentIndex();
                // The old index is kept when it still points at the service's current item.
                // Otherwise the item is searched for in the new playlist, first by equality and
                // then by uri. For example, an old index of -1 with the current item's uri at row
                // 2 of the new list gives 2. An index that isValidIndex rejects leaves the new
                // playlist's index unchanged.
                if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = playlist.indexOf(currentItem);
                        if (index == -1) {
                            index = playlist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // Copied so the context menu, which reads playlist.state, reflects the service
            // without querying it.
            playlist.state = audioService.getState();
        }

        // This is also reached when the service had no playlist. Once past the early returns, the
        // service therefore ends up holding this screen's playlist unless it held another one.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
    }

    /**
     * Stores the text for the instance state and shows it in the title view. The view is found
     * lazily because onStop and playTrack clear the cached reference.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgSwatch, int textSwatch) {
        // A value of -1 means no background swatch, so the previous value is kept.
        if (bgSwatch != -1) {
            toolbarSwatch = bgSwatch;
        }
    }

    /**
     * Created together with the activity, so it posts to the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run toggles the title view between visible and invisible; blinkVisible flips only when
     * the view exists.
     */
    private Blinker uiBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (titleView != null) {
                if (blinkVisible) {
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Updates the seek bar and the time label from the service's position, and reposts itself
     * every 1000 ms while the service is playing. It therefore stops by itself when playback stops
     * or when there is no seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00, and the seek bar clamps the -1 progress to its
                    // minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            String time = TimeFormatter.formatMillis(position);
                            currentTimeView.setText(time);
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Takes the service from the binder and reconciles playlists. If the service already has a
     * non-empty playlist that counts as the same, the screen and the adapter adopt the service's
     * object. If it has none or an empty one, it is given this screen's playlist. The cache pass
     * is then restarted and any pending autoplay runs.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    // A non-empty service playlist that is not the same one is left alone, and the
                    // screen keeps its own.
                    if (playlist.isSamePlaylist(loadedPlaylist)) {
                        playlist = loadedPlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }

                // The cache pass reads the service's current item, so it is run again now that the
                // player is known.
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.cancel(true);
                }
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.execute();
                }
                // autoPlayTrack wins over autoPlayPending. Both are cleared here, so a later
                // refreshAdapter does not start playback a second time. As in refreshAdapter,
                // playback starts only when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The menu is rebuilt even without a playlist, since the go-to-current-track check
            // depends on the service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called only when the connection is lost, not on unbindService; the audioService
            // reference is kept.
            serviceBound = false;
        }
    };

    /**
     * Takes the cache service and selects and merges the cache files. It lets the player use the
     * cache when the player holds this playlist, gives the adapter the cache and restarts the
     * reconciliation pass.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            // The shared cache file is selected before this screen's file is merged into it, and
            // each load is answered with a LOADED broadcast.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1611054950_a74fe92885_cache.dat");

            // The player is told to use the cache only when it holds this screen's playlist.
            if (audioService != null) {
                if (playlist != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSamePlaylist(oldPlaylist);
                    if (isSamePlaylist) {
                        audioService.setUseCache(true);
                    }
                }
            }

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(cacheService);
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
        public void onServiceDisconnected(ComponentName className) {
            // The adapter's cache is cleared on a lost connection, while cacheService itself is
            // left as it was.
            cacheBound = false;
            cacheControl = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(null);
            }

        }
    };

    /**
     * The latest reconciliation pass. It is started from the cache LOADED broadcast and from both
     * connection callbacks, and it is cancelled and cleared in onStop.
     */
    CacheRefreshTask cacheRefreshTask;

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
        public CacheRefreshTask() {
        }

        /**
         * Runs on a background thread and returns true when any cache entry changed, which makes
         * onPostExecute redraw the list. It reads the activity's playlist and audioService fields
         * directly.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            // Read once, so a service released by onStop is still usable for this pass.
            final AudioCacheService cacheService = Podcast_1611054950_a74fe92885.this.cacheService;
            boolean result = false;
            if (playlist != null && cacheService != null) {
                // The file existence checks below look only at the local files.
                boolean autoSave = ConnectivityHelper.isWifiConnected();

                if (audioService != null) {
                    AudioItem currentItem = null;

                    // Player statuses are assigned only when the service holds this playlist;
                    // otherwise each row is matched against AudioItem.empty() instead of the
                    // service's item.
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsPlaying) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    // The loop checks isCancelled on every row, so cancel(true) from onStop or
                    // from a newer pass ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem cacheItem = playlist.getItem(i);
                        if (cacheItem != null) {
                            String key = cacheItem.uri;
                            boolean isCurrent = cacheItem.matches(currentItem);
                            if (cacheService.isEntryPresent(key)) {
                                CacheItem item = cacheService.getCacheItem(key);
                                // A downloaded flag whose file is gone is cleared. A DOWNLOADED
                                // status without the flag gets the flag when the file exists, or
                                // is reset to NONE when it does not. For example, an entry still
                                // flagged as downloaded after its file was removed is unflagged,
                                // and the list redraws.
                                if (item.downloaded) {
                                    boolean fileIsCached = isFileCached(Podcast_1611054950_a74fe92885.this, item.fileName);
                                    if (!fileIsCached) {
                                        cacheService.setItemFlag(key, false);
                                        result = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileIsCached = isFileCached(Podcast_1611054950_a74fe92885.this, item.fileName);
                                    if (fileIsCached) {
                                        cacheService.setItemFlag(key, true);
                                    } else {
                                        cacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheStatus status = item.status;
                                // On Wi-Fi, a queued entry for a remote item that is not a live
                                // stream starts downloading. A PLAYING or STREAMING status left on
                                // a row that is not the service's current item in this playlist
                                // becomes STOPPED.
                                if (autoSave && status == CacheItem.CacheStatus.QUEUED) {
                                    if (cacheItem.isRemote() &&
                                            !cacheItem.type.isLiveStream()) {
                                        cacheService.downloadFile(cacheItem.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playlistIsPlaying || !isCurrent) {
                                        cacheService.setItemStatus(key, CacheItem.CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current row then gets STREAMING or PLAYING while it
                            // plays and PAUSED while it is paused. This status is set even when
                            // the cache has no entry for the row yet.
                            if (playlistIsPlaying) {
                                if (isCurrent) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setItemStatus(key, CacheItem.CacheStatus.STREAMING);
                                        } else {
                                            cacheService.setItemStatus(key, CacheItem.CacheStatus.PLAYING);
                                        }
                                        result = true;
                                    } else if (audioService.isPaused()) {
                                        cacheService.setItemStatus(key, CacheItem.CacheStatus.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the file flags are reconciled. Rows whose flag
                    // already agrees with the disk are skipped with continue and do not change the
                    // result.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem cacheItem = playlist.getItem(i);
                        if (cacheItem != null) {
                            String key = cacheItem.uri;
                            if (cacheService.isEntryPresent(key)) {
                                CacheItem item = cacheService.getCacheItem(key);
                                if (item.downloaded) {
                                    boolean fileIsCached = isFileCached(Podcast_1611054950_a74fe92885.this, item.fileName);
                                    if (fileIsCached) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(key, false);
                                } else {
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileIsCached = isFileCached(Podcast_1611054950_a74fe92885.this, item.fileName);
                                    if (fileIsCached) {
                                        cacheService.setItemFlag(key, true);
                                    } else {
                                        cacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return result;
        }

        /**
         * Runs on the main thread and redraws only when the pass changed an entry and the view
         * still exists.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() &&
                    result &&
                    recyclerView != null) {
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

    /**
     * True when the cache service is known, the name is non-empty and the path the service maps
     * the name to exists on disk. The method is static, so the background pass passes the activity
     * in.
     */
    static boolean isFileCached(Podcast_1611054950_a74fe92885 activity, String path) {
        AudioCacheService service = activity.cacheService;
        boolean result = service != null && path != null && path.length() > 0 && new File(service.getItemPath(path)).exists();
        return result;
    }
}
