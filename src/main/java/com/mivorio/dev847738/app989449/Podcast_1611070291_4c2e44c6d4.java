/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves state, unbinds and unregisters them, so the
 * receivers act only between those two calls. The playlist is either built directly from resource
 * arrays, or comes from the playlist manager service, which loads a saved JSON file or expands the
 * track list and answers by broadcast. Each playlist that arrives passes through
 * syncServicePlaylist and refreshAdapter. A background CacheRefreshTask matches cache records
 * against files on disk and against the player's state, and the context menu sends rows to play,
 * download, delete, share or ringtone actions, the last behind settings and storage permission
 * checks.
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

public class Podcast_1611070291_4c2e44c6d4 extends MivorioActivity implements View.OnClickListener,
                    EpisodeViewHolder.EpisodeClickListener,
                    EpisodeViewHolder.ContextMenuListener,
                    EpisodeAdapter.AdapterItemListener,
                    EpisodeAdapter.AdapterCallbacks {

    /**
     * Static, so it is shared by every instance of this activity. While true, populateContextMenu
     * may offer the Download and Download-and-play entries for remote rows that are not yet
     * cached; it does not affect streaming, deleting or the cache refresh task.
     */
    private static boolean cacheEnabled = true;

    /**
     * Reacts to AudioService broadcasts. The early return in onReceive drops every action while
     * the service's playlist is not this screen's playlist, so position ticks or errors from
     * another list never move this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // A state change only triggers a redraw of all rows. The state and player-type extras
            // are read from the intent, but the redraw does not depend on them.
            if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is nulled in onStop and looked up again lazily here, so the first
                // position broadcast after a restart binds to the current layout's bar.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
                    // The maximum is reset from the service's duration on every tick, so the
                    // position in milliseconds maps straight onto the bar; for a duration of
                    // 300000 and a position of 150000 the thumb sits halfway.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        // Mirrors the bar's position as text; the same lazy lookup is repeated
                        // because timeCurrentView may be null before the first tick.
                        timeCurrentView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action)) {
                // setTrackTitle also stores the message in statusText, which onSaveInstanceState
                // writes out and onCreate shows again, so an error message survives rotation.
                String status = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Reacts to AudioCacheService broadcasts. Unlike the audio receiver it does not check which
     * playlist is playing, because cache records are keyed by URI and rows of this list may change
     * status at any time.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                            "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 &&
                                playlist != null) {
                    playlist.indexOfUri(fileUri);
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 &&
                                playlist != null) {
                    // indexOfUri returns -1 when the deleted URI is not in this playlist, so the
                    // toast appears only for files that belong to this list's episodes.
                    int index = playlist.indexOfUri(fileUri);
                    if (index != -1) {
                        Toast.makeText(Podcast_1611070291_4c2e44c6d4.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
                // Only the shared cache file and this screen's own cache file count; these are the
                // two names that onStart and cacheConnection pass to selectFile and loadAndMerge.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                                filename.equals(CACHE_FILENAME))) {
                    // Any running refresh task is cancelled before a new one starts, so at most
                    // one CacheRefreshTask from this path reconciles the freshly loaded records at
                    // a time.
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheRefreshTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                if (status != null && status.length() > 0) {
                    Toast.makeText(Podcast_1611070291_4c2e44c6d4.this, status, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies playlists delivered by the manager. Each one keeps the current repeat mode, gets the
     * current shuffle mode, is synced with the service and redraws the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's replies. In both the loaded and expanded branches the
            // local variable named playlist shadows the field, which is why the field is always
            // written through the qualified this.
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = true;
                // Java binds && tighter than ||, so attachToService becomes false when there is no
                // service, or when the service holds a different non-null playlist. It stays true
                // when the service has no playlist or already holds this same list.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(Podcast_1611070291_4c2e44c6d4.this.playlist)) {
                    attachToService = false;
                }
                // The repeat mode is carried over from the previous playlist object, falling back
                // to OFF when none has been set yet, so reloading the list does not reset the
                // user's choice.
                Playlist.RepeatMode repeatMode = Podcast_1611070291_4c2e44c6d4.this.playlist != null
                        ? Podcast_1611070291_4c2e44c6d4.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast_1611070291_4c2e44c6d4_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast_1611070291_4c2e44c6d4.this.playlist = playlist;
                    Podcast_1611070291_4c2e44c6d4.this.playlist.repeatMode = repeatMode;
                    Podcast_1611070291_4c2e44c6d4.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Podcast_1611070291_4c2e44c6d4.this.playlist);
                    refreshAdapter();
                    // Only the loaded path writes the playlist back here; the expanded path relies
                    // on startPlaylistExpand having asked the manager to save after expanding.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(Podcast_1611070291_4c2e44c6d4.this.playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilding the options menu lets onPrepareOptionsMenu recheck whether the
                    // go-to-current-track item should be visible for the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that nothing was loaded, the list is rebuilt by
                // expansion instead, which also shows the refresh spinner.
                startPlaylistExpand();
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(Podcast_1611070291_4c2e44c6d4.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Podcast_1611070291_4c2e44c6d4.this.playlist != null
                        ? Podcast_1611070291_4c2e44c6d4.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast_1611070291_4c2e44c6d4_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast_1611070291_4c2e44c6d4.this.playlist = playlist;
                    Podcast_1611070291_4c2e44c6d4.this.playlist.repeatMode = repeatMode;
                    Podcast_1611070291_4c2e44c6d4.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Podcast_1611070291_4c2e44c6d4.this.playlist);
                    refreshAdapter();
                    if (attachToService) {
                        audioService.setPlaylist(Podcast_1611070291_4c2e44c6d4.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Closes the spinner opened by startPlaylistExpand, even when getCurrentPlaylist
                // returned null.
                hideRefreshing();
            } else if ("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws IllegalArgumentException for a name it does not know, so
                    // the status extra must be one of the PlaylistStatus names.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only an expansion error stops the spinner, because in this class only
                    // expansion shows it; save and load errors return without changing the screen.
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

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
     * Builds "podcast_event" by lower-casing "Podcast" and appending "_event".
     */
    private static String getEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }
    /**
     * These three group ids double as permission request codes and as ringtone type selectors: 1
     * maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM in
     * requestStoragePermission and onRequestPermissionsResult.
     */
    public static final int ITEM_TYPE_GROUP1 = 1;
    public static final int ITEM_TYPE_GROUP2 = 2;
    public static final int ITEM_TYPE_GROUP3 = 3;

    /**
     * Context-menu group ids for per-row actions. Each entry is added with the row index as its
     * item id, and onContextItemSelected switches on the group id to choose the action.
     */
    private static final int ITEM_TYPE_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_TYPE_DOWNLOAD = 12;
    private static final int ITEM_TYPE_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_TYPE_STREAM = 14;
    private static final int ITEM_TYPE_PLAY = 15;
    private static final int ITEM_TYPE_PAUSE = 16;
    private static final int ITEM_TYPE_STOP = 17;
    private static final int ITEM_TYPE_REWIND = 18;
    private static final int ITEM_TYPE_DELETE = 19;


    /**
     * Share and track-info groups use 4 and 6, which differ from the ringtone groups 1 to 3 and
     * the action groups 11 to 19, so no two switch cases in onContextItemSelected collide.
     */
    public static final int ITEM_TYPE_SHARE = 4;
    public static final int ITEM_TYPE_TRACK_INFO = 6;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    @Override
    protected boolean isParentReachable() {
        return Podcast_1611070291_4c2e44c6d4.parentChecker.isReachable(this,
                "material"
        );
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1611070291_4c2e44c6d4_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart runs, because every receiver registration and unregistration in
        // this class goes through this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1611070291_4c2e44c6d4_activity_title);
        // The list's transport bar (audio_main's music_controls stub), whose buttons call onClick.
        ((ViewStub) findViewById(R.id.music_controls)).inflate();

        playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        playlistView.setLayoutManager(layoutManager);

        // Set when a track-info fetch was still pending at save time; together with
        // showingTrackInfo it chooses a maximum age of 0 for the playlist load below.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtmlUrl = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_POS, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on first creation; after recreation it is forced to
            // -1, so a rotation does not start the requested episode again. -1 means no explicit
            // track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is armed only for a fresh launch that did not come from the
        // notification. refreshAdapter or audioConnection clears it once it has been handled.
        if (savedInstanceState != null || fromNotification) {
            autoPlayPending = false;
        } else {
            autoPlayPending = true;
        }

        // When the manager is already loading or expanding, no new request is sent; the activity
        // waits for its broadcast instead.
        if (!Podcast_1611070291_4c2e44c6d4_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable
                    = Playlist.isExpandable(this,
                                    R.array.Podcast_1611070291_4c2e44c6d4_track_types,
                                    R.array.Podcast_1611070291_4c2e44c6d4_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age sent to the manager is 0 while a track-info dialog is shown or
                // being restored, and DAY (86400000 ms) otherwise.
                long maxAge;
                if (showingTrackInfo || restoredTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = DAY;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, with the same id, modes and episode class used by startPlaylistExpand,
                // so no manager round trip is needed.
                Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast_1611070291_4c2e44c6d4/podcast_playlist_13";
                Playlist.PlaylistExpander filledExpander = expander
                        .addTracks(this,
                                R.array.Podcast_1611070291_4c2e44c6d4_track_files,
                                R.array.Podcast_1611070291_4c2e44c6d4_track_titles,
                                R.array.Podcast_1611070291_4c2e44c6d4_track_descriptions,
                                R.array.Podcast_1611070291_4c2e44c6d4_track_types);
                filledExpander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.className = "com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4_Episode";
                playlist = filledExpander.build();
                refreshAdapter();
            }
        } else {
            // On recreation these flags were already restored from the bundle, so they are
            // recomputed only for a fresh creation that found the manager busy.
            if (savedInstanceState == null) {
                playlistExpandable
                        = Playlist.isExpandable(this,
                                R.array.Podcast_1611070291_4c2e44c6d4_track_types,
                                R.array.Podcast_1611070291_4c2e44c6d4_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner again when an expansion is still running, for example after
            // rotation.
            if (Podcast_1611070291_4c2e44c6d4_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayMode(this);

        // bindingInProgress prevents a second bind between bindService and onServiceConnected. The
        // player type extra 2 is the same value this class assigns to audioService.playerType
        // everywhere.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.START",
                            null, this,
                            AudioService.class);
            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound; a started service keeps running after
        // unbindService in onStop until it stops itself, so downloads can outlive this screen.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START",
                            null, getApplicationContext(),
                            AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so each start-stop cycle registers each receiver once.
        if (cacheReceiver == null) {
            IntentFilter filter = null;
            filter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }


        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev847738.app989449.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A restart refreshes only an expandable list: an EXPANDED status triggers a new
        // expansion, a SAVED status reloads the file with a one-day maximum age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Podcast_1611070291_4c2e44c6d4_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DAY;
                loadPlaylist(maxAge);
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

        // The first fully visible row is written out here so restoreListPosition can scroll back
        // to it after the list is rebuilt.
        saveListPosition();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it to true again when
        // the activity is torn down for a configuration change.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adContainer);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so this save is not sent on top of a
        // save or expansion still in progress.
        if (playlistExpandable && !Podcast_1611070291_4c2e44c6d4_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The refresh task is cancelled before the services are unbound, because its loop reads
        // audioService and cacheService.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // The adapter's cache control is cleared before cacheService is nulled, so rows do not
        // keep using the service after it is unbound.
        EpisodeAdapter adapter = (EpisodeAdapter) playlistView.getAdapter();
        if (adapter != null) {
            adapter.setCacheControl(null);
        }
        // The save request receives the cache service reference while it is still set, before the
        // unbind below clears the field.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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


        // Both views are looked up lazily, so they are cleared here and found again in the current
        // layout after the next start.
        titleView = null;
        seekBar = null;

        // The spinner is closed on every stop; onCreate or onStart paths show it again if an
        // expansion is still running.
        hideRefreshing();
    }

    @Override
    public void onDestroy() {
        // Cancels any running metadata task so it does not report into a destroyed activity;
        // pendingItem is cleared for the same reason.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the teardown as a configuration change; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {

    }


    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String CACHE_FILENAME = "Podcast_1611070291_4c2e44c6d4_cache.dat";


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a fetch was running, which lets onCreate tell a
        // restored fetch apart by a non-null parcel.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtmlUrl);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing; otherwise the key is absent
        // and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_POS, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager with an empty playlist shell that has this screen's id, modes and episode
     * class, then sends the four resource array ids and the JSON filename shared with loadPlaylist
     * and savePlaylist. The spinner stays up until the expanded or error broadcast, or onStop.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Podcast_1611070291_4c2e44c6d4_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast_1611070291_4c2e44c6d4/podcast_playlist_13";
        expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4_Episode";
        Podcast_1611070291_4c2e44c6d4_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1611070291_4c2e44c6d4_track_files);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1611070291_4c2e44c6d4_track_titles);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1611070291_4c2e44c6d4_track_descriptions);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1611070291_4c2e44c6d4_track_types);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611070291_4c2e44c6d4_playlist.json");
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }



    /**
     * Creates the adapter once, and on later calls swaps in the current playlist and, when bound,
     * the cache service. The saved scroll position is restored each time, and then any pending
     * autoplay is handled.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView
                            .setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1611070291_4c2e44c6d4));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheControl(cacheService);
                }
            }
        }
        restoreListPosition();
        // Autoplay needs both a playlist and a bound service; without the service nothing is
        // cleared, and audioConnection repeats the check when the service connects.
        if (playlist != null && audioService != null) {
            // An explicit track wins over track 0. Playback starts only if the service is stopped,
            // or paused on another list; for example, paused on this same list does nothing, yet
            // the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so the method returns early and leaves both flags as
                // they are.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void openEpisode(int index) {

        // A negative index means no row, so nothing opens.
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1611070291_4c2e44c6d4_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        // The episode screen receives only the index in its intent, so the playlist object is
        // handed over through the manager's static current playlist first.
        Podcast_1611070291_4c2e44c6d4_PlaylistManager.setCurrentPlaylist(playlist);

        // CLEAR_TOP reuses an existing episode screen in the task; the launch runs through
        // AdHelper so an interstitial can come before it.
        AdHelper.runWithInterstitial(this, new EpisodeLaunchAction(this, intent));
    }

    /**
     * Moves the playlist's cursor to index even when no service is bound, then sends the play
     * action with the track index to the service, along with the cache's saved position when it
     * has one.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) playlistView.getAdapter();
        AudioItem nextItem = null;
        if (adapter != null) {
            nextItem = (AudioItem) adapter.getItem(index);
        }
        if (nextItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int bookmark = cacheService.getItemProgress(nextItem.uri);
                // getItemProgress is treated as a bookmark in milliseconds when it is 0 or more; a
                // negative value means none, so no SEEK_TO extra is sent and playback starts at
                // the beginning.
                if (bookmark >= 0) {
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", bookmark);
                }
            }
            startService(intent);
            // Cleared so setTrackTitle looks the view up again for the new track.
            titleView = null;
            // startService runs before the bind, so the play request reaches the service whether
            // or not a bind is already under way.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }



    /**
     * Applies the mode to the service and to the playlist, then stores its enum name under
     * REPEAT_MODE in a named preferences file; commit writes synchronously. One Toast instance is
     * reused, so quick taps replace the text instead of queueing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev847738.app989449.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Supplies the shuffle mode for every playlist this activity builds or receives, and for the
     * shuffle indicator in onClick.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Keys in this activity's private preferences (getPreferences); listIndex is the scroll
     * position that restoreListPosition reads back, defaulting to row 0.
     */
    private static final int PLAYLIST_CURRENT_INDEX_DEFAULT = 0;
    private static final String PLAYLIST_LIST_INDEX = "listIndex";
    private static final String PLAYLIST_CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Scrolls to the stored first visible row; a missing value gives row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PLAYLIST_LIST_INDEX, PLAYLIST_CURRENT_INDEX_DEFAULT);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
     * visible, for example on an empty list, and 0 is stored instead. The playlist's state name
     * and current index are written alongside.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) {
            first = PLAYLIST_CURRENT_INDEX_DEFAULT;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PLAYLIST_LIST_INDEX, first);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.state.name());
                    editor.putInt(PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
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
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantAlpha) {
        // -1 means no swatch colour was found, so the previous toolbar colour is kept.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
        }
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);


        // The share item is either forced into the toolbar with its icon or removed from the menu
        // entirely.
        if (showShareAction) {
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

        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed (startProgressWhenReady) is shown now that the item can expand.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service is playing this list and
        // the list has a current index other than -1.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isPlayingList = false;
            int index = -1;
            if (playlist != null && audioService != null) {
                isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                index = playlist.getCurrentIndex();
            }
            item.setVisible(isPlayingList && index != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private Toast toast = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {

            // Uses the same test as onPrepareOptionsMenu and toasts when it fails. Unlike
            // openEpisode, this launch goes straight to startActivity without AdHelper.
            case R.id.goto_current_track: {
                boolean isPlayingList = false;
                int index = -1;
                if (playlist != null && audioService != null) {
                    isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    index = playlist.getCurrentIndex();
                }
                if (isPlayingList && index != -1) {
                    Intent intent = new Intent(this, Podcast_1611070291_4c2e44c6d4_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast_1611070291_4c2e44c6d4_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            // The scroll position is saved before expanding so that refreshAdapter scrolls back to
            // it when the expanded list arrives. One analytics event is sent with this screen's
            // label and one with a null label.
            case R.id.refresh: {
                saveListPosition();
                startPlaylistExpand();
                String prefix = getEventPrefix();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1611070291_4c2e44c6d4");
                Analytics.trackEvent("Podcast", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }


            // Each repeat item is handled only with a playlist present; without one, handled stays
            // false and the item falls through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode modeOff = Playlist.RepeatMode.OFF;
                    setRepeatMode(modeOff, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode modeSingle = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(modeSingle, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode modeAll = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(modeAll, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share: {

                String shareText = "";
                AudioItem currentItem = null;

                // Without a current service track, the text is built from the playlist's current
                // item. Otherwise it is the now-playing text, unless that equals the no_track
                // string, followed by the current item's URI; for now-playing text "Episode 5" and
                // URI "ep5.mp3" the result is listening_to formatted with "Episode 5", then "
                // ep5.mp3".
                if (audioService == null || !audioService.hasCurrentTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                } else {
                    String now_playing_text = audioService.getNowPlayingText();
                    if (now_playing_text != null && now_playing_text.length() > 0 &&
                                    !now_playing_text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, now_playing_text);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                // An empty result falls back to the label for selectedIndex, so the share sheet
                // never receives an empty string.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, selectedIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        if (handled) {
            return handled;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, date) uri", leaving out empty parts; with only an artist "A"
     * and title "Ep 1" the text is "Ep 1 (A) uri". An item with an empty title yields just its
     * URI, and a null item formats listening_to with an empty string.
     */
    private String buildShareText(AudioItem item) {
        String url = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean AAY = album != null && album.length() > 0;
                boolean AR = artist != null && artist.length() > 0;
                boolean Y = year != null && year.length() > 0;
                if (AAY || AR || Y) {
                    title += " (";
                    if (AAY) {
                        title += album;
                        if (AR) {
                            title += ", " + artist;
                        }
                        if (Y) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date; the same formatting is repeated in each branch below.
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (AR) {
                        title += artist;
                        if (Y) {
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (Y) {
                        title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    url = title + " ";
                } else {
                    url = title;
                }
                url += item.uri;
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    url = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, url);
    }

    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. On return from the system
        // settings screen, the stored group and index resume the request if writing is now
        // allowed; otherwise they are cleared.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when no TelephonyManager exists or the phone type is anything but
        // PHONE_TYPE_NONE, so only a device that reports PHONE_TYPE_NONE counts as having no
        // telephony.
        return (tel == null) || (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream, and that ringtones are set only on
     * devices with telephony. It then hands the item, the playlist folder and the type to
     * SetRingtoneService. Each failed check shows a toast and stops.
     */
    private void setAsRingtone(int index, int type) {

        if (isExternalStorageMounted()) {

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                        getString(R.string.unable_to_set_live_stream, typeName),
                                        Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev847738.app989449.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this,
                            getString(R.string.unable_to_set_no_external_storage, typeName),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types; the callers in this class pass only
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        // Mounted means readable and writable external storage; a read-only mount fails this
        // check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Builds the menu for one row only when the index is valid. Each entry's group id picks the
     * action and its item id carries the row index; MODE_PRIVATE, which is 0, fills the order
     * argument, so entries keep the order they are added in.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isPlayingItem;
                // This branch is for remote items that are not local files and are not cached;
                // everything else, including null items, goes to the local branch.
                if (item != null
                        && item.isRemote() && !item.isLocalFile()
                        && !cacheService.isCached(item.uri)) {
                    if (cacheEnabled) {
                        CacheItem.CacheStatus status = cacheService.getItemStatus(item.uri);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing; download-and-play is hidden as well while it streams.
                        boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (cacheService.getItemStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(ITEM_TYPE_DOWNLOAD_AND_PLAY, index, MODE_PRIVATE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(ITEM_TYPE_DOWNLOAD, index, MODE_PRIVATE, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService.getItemStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(ITEM_TYPE_CANCEL_DOWNLOAD, index, MODE_PRIVATE, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = cacheService.getItemStatus(item.uri);
                    // Stream is offered only when the item is not already streaming, downloading,
                    // downloaded or playing.
                    if (streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING) {
                        menu.add(ITEM_TYPE_STREAM, index, MODE_PRIVATE, R.string.audio_context_menu_stream);
                    }
                    // A row counts as playing only when the service holds this list and the row is
                    // the current index.
                    isPlayingItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isPlayingItem && audioService.isPlaying()) {
                        menu.add(ITEM_TYPE_PAUSE, index, MODE_PRIVATE, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the current row when the service is playing or paused, and
                    // rewind when the service position is above 0. Other rows get rewind only when
                    // the cache holds a bookmark above 0.
                    if (isPlayingItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(ITEM_TYPE_STOP, index, MODE_PRIVATE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(ITEM_TYPE_REWIND, index, MODE_PRIVATE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getItemProgress(item.uri) > 0) {
                        menu.add(ITEM_TYPE_REWIND, index, MODE_PRIVATE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or cached items the decision uses the playlist's own state instead
                    // of the service flags. Play is offered unless this row is current and
                    // Playing, pause appears when Playing or Preparing, and stop appears unless
                    // Stopped.
                    isPlayingItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState state = playlist.state;
                    if (!isPlayingItem || state != AudioService.PlaybackState.Playing) {
                        menu.add(ITEM_TYPE_PLAY, index, MODE_PRIVATE, R.string.audio_context_menu_play);
                    }
                    if (isPlayingItem) {
                        if (state == AudioService.PlaybackState.Playing ||
                                        state == AudioService.PlaybackState.Preparing) {
                            menu.add(ITEM_TYPE_PAUSE, index, MODE_PRIVATE, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(ITEM_TYPE_STOP, index, MODE_PRIVATE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(ITEM_TYPE_REWIND, index, MODE_PRIVATE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int bookmark = cacheService.getItemProgress(item.uri);
                        if (bookmark > 0) {
                            menu.add(ITEM_TYPE_REWIND, index, MODE_PRIVATE, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for items whose file is in the cache.
                    if (item != null) {
                        if (cacheService.isCached(item.uri)) {
                            menu.add(ITEM_TYPE_DELETE, index, MODE_PRIVATE, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }
            if (shareEnabled) {
                menu.add(ITEM_TYPE_SHARE, index, MODE_PRIVATE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index that populateContextMenu stored; -1 marks entries without a
        // row, which go to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case ITEM_TYPE_TRACK_INFO:
                if (playlist != null) {
                    AudioItem nextItem = playlist.getItem(index);
                    if (nextItem != null) {
                        pendingItem = nextItem;
                        // The item is parked in pendingItem, and onPrepareDialog for
                        // DIALOG_GET_TRACK_INFO starts the metadata fetch from it.
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Each ringtone group acts only while its enable flag is true; all three start false
            // in this class. The system write-settings permission is checked first, then storage.
            case ITEM_TYPE_GROUP1:
                if (enableGroup1Menu) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(ITEM_TYPE_GROUP1, index);
                    } else {
                        requestWriteSettingsPermission(ITEM_TYPE_GROUP1, index);
                    }
                }
                break;
            case ITEM_TYPE_GROUP2:
                if (enableGroup2Menu) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(ITEM_TYPE_GROUP2, index);
                    } else {
                        requestWriteSettingsPermission(ITEM_TYPE_GROUP2, index);
                    }
                }
                break;
            case ITEM_TYPE_GROUP3:
                if (enableGroup3Menu) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(ITEM_TYPE_GROUP3, index);
                    } else {
                        requestWriteSettingsPermission(ITEM_TYPE_GROUP3, index);
                    }
                }
                break;
            case ITEM_TYPE_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem nextItem = playlist.getItem(index);
                        if (nextItem != null) {
                            String text = buildShareText(nextItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AudioLabelFormatter.getLabel(this, selectedIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;


            case ITEM_TYPE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem nextItem = playlist.getItem(index);
                    // Only remote items that are not live streams can be downloaded; other rows do
                    // nothing here.
                    if (nextItem != null && nextItem.isRemote() && !nextItem.type.isLiveStream()) {
                        // Android matches PendingIntents by intent and request code, not by
                        // extras, so this one stays apart from earlier play intents only when
                        // RequestCodeSource gives a different code.
                        int requestCode = RequestCodeSource.next();
                        PendingIntent autoplayIntent = buildPlayPendingIntent(this, playlist, index, nextItem.title, requestCode);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                // With the cache bound, the download starts directly and fires
                                // autoplayIntent; otherwise an explicit DOWNLOAD intent to
                                // AudioCacheService carries the same URI, autoplay flag and
                                // PendingIntent.
                                cacheService.startDownload(nextItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", nextItem.uri);
                                intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            String prefix = getEventPrefix();
                            String activityTitle = getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1611070291_4c2e44c6d4");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case ITEM_TYPE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem nextItem = playlist.getItem(index);
                    if (nextItem != null && nextItem.isRemote() && !nextItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Same fallback as above, with autoplay off and no PendingIntent.
                            cacheService.downloadFile(nextItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", nextItem.uri);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case ITEM_TYPE_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem nextItem = playlist.getItem(index);
                    if (nextItem != null) {
                        cacheService.cancelDownload(nextItem.uri);
                    }
                }
                break;
            case ITEM_TYPE_STREAM: {
                playTrack(index);
                String prefix = getEventPrefix();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1611070291_4c2e44c6d4");
                break;
            }
            case ITEM_TYPE_PLAY: {
                playTrack(index);
                String prefix = getEventPrefix();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1611070291_4c2e44c6d4");
                break;
            }
            case ITEM_TYPE_PAUSE:
                // Pause and stop are sent only when the row is the service's current item in this
                // list, so a stale menu cannot stop another list.
                if (audioService != null &&
                                playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case ITEM_TYPE_STOP:
                if (audioService != null &&
                                playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case ITEM_TYPE_REWIND:
                if (audioService != null && playlist != null) {
                    boolean modified = false;
                    // Rewinding the current track seeks the player to 0 and clears the bookmark;
                    // for any other row only the cached bookmark is reset to 0. Rows are redrawn
                    // only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        modified = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case ITEM_TYPE_DELETE:
                if (playlist != null) {
                    AudioItem nextItem = playlist.getItem(index);
                    if (nextItem != null) {
                        // Deletes through the bound service when possible, and otherwise through
                        // an explicit DELETE intent carrying the same URI.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(nextItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", nextItem.uri);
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

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0, so the caller's request code
     * is what separates it from other pending intents with the same action.
     */
    static PendingIntent buildPlayPendingIntent(
                    Context context,
                    Playlist playlist,
                    int index,
                    String title,
                    int requestCode) {
        Intent playIntent = buildPlayIntent(context,
                playlist,
                index,
                title
        );
        PendingIntent pendingIntent
                = PendingIntent.getService(context,
                requestCode,
                playIntent,
                0);
        return pendingIntent;
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when a playlist is given, and the manager's action prefix. A title is added only when
     * non-empty, and a nested PendingIntent holds the manager's load intent for the same JSON file
     * used by loadPlaylist.
     */
    private static Intent buildPlayIntent(
                    Context context,
                    Playlist playlist,
                    int index,
                    String title) {
        int playerType = 2;
        Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY",
                null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", playerType);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1611070291_4c2e44c6d4_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev847738.app989449.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1611070291_4c2e44c6d4_PlaylistManager.createLoadIntent(
                context,
                "Podcast_1611070291_4c2e44c6d4_playlist.json"
        );
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                RequestCodeSource.next(),
                loadIntent,
                0);
        intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    // The request code doubles as the menu group (1, 2 or 3) that chose the sound type.
    private void requestStoragePermission(int menuGroup, int index) {
        // The group and index are stored before any check, so the dialog and permission callbacks
        // know which row and sound type were asked for.
        pendingRingtoneType = menuGroup;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        !=
                        PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the request goes through the explanation dialog
            // first; OK requests the permission with the stored group as request code, and Cancel
            // or dismissal clear the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            ) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast_1611070291_4c2e44c6d4.this,
                                                new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRingtoneType
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            } else {
                // The request code is the menu group, which onRequestPermissionsResult maps back
                // to a ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        menuGroup
                );
            }
            return;
        }
        // Permission is already granted, so the group maps straight to a type and the pending
        // values are cleared afterwards.
        switch (menuGroup) {
            case ITEM_TYPE_GROUP1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case ITEM_TYPE_GROUP2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ITEM_TYPE_GROUP3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument; a
     * back press or outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder
                = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The request code is the menu group, so groups 1 to 3 map to ringtone, notification and alarm
     * and act only on a grant. A denial changes nothing. The pending values are cleared after
     * every result, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ITEM_TYPE_GROUP1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ITEM_TYPE_GROUP2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ITEM_TYPE_GROUP3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues from there; Cancel or dismissal clear the pending values.
     */
    private void requestWriteSettingsPermission(int menuGroup, int index) {
        pendingRingtoneType = menuGroup;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev847738.app989449"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSystemSettings() {
        // Before Android 6.0 the write-settings permission is granted at install time, so only
        // newer versions ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True only when both objects exist and the service's playlist is the same list as this
     * screen's; the audio receiver and the prev and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_POS = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * A null URL returns false, and so does a URL equal to lastBadHtmlUrl. For live streams, true
     * starts an HTTP metadata fetch and false shows empty track info at once.
     */
    private boolean isBadHtmlChanged(String url) {
        return url != null && !url.equals(lastBadHtmlUrl);
    }

    /**
     * Clears the running task and pending item, then posts the dialog switch through handler: the
     * progress dialog is removed, fields are filled, scroll is reset to the top and the info
     * dialog is shown. handler is created with the activity, so the posted work runs on that
     * thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    boolean seven = isBadHtmlChanged(item.uri);
                    if (seven) {
                        Analytics.trackEvent("Podcast", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Podcast", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo result) {
        // A null result or the TrackInfo.empty() instance leaves only the item's title and clears
        // the stream block; the reference comparison matches the value used by onPrepareDialog for
        // unchanged live streams.
        if (result == null || result == TrackInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String line_separator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // The song title follows the item title after two line separators, so it shows as
                // a separate paragraph in the dialog.
                trackInfoTitle = item.title + line_separator + line_separator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero streamStatus counts as online. The stream block has five lines: status,
            // current and unique listeners, peak, maximum and bitrate.
            String status =
                            getString(result.streamStatus != 0 ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline);
            String listeners =
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            String peakListeners =
                            getString(R.string.metadata_peak_listeners, result.peakListeners);
            String maxListeners =
                            getString(R.string.metadata_max_listeners, result.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
            trackInfoShoutcast =
                            status + line_separator +
                                            listeners + line_separator +
                                            peakListeners + line_separator +
                                            maxListeners + line_separator +
                                            bitrate;
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides those three sections
        // for every track fetched here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated layout is kept in trackInfoView because onPrepareDialog fills it
                // and onSaveInstanceState reads its scroll offset.
                final View trackInfoLayout = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = trackInfoLayout;
                AlertDialog.Builder builder
                        = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoLayout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog by OK or by cancel clears showingTrackInfo,
                                // so a later save does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                   @Override
                                   public void onCancel(DialogInterface dialog) {
                                       showingTrackInfo = false;
                                   }
                               }
                        );
                dialog = builder.create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and drops the pending
                        // item, so no late result opens the info dialog.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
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
        // Each of the five sections shows its heading, divider and text only when its text is
        // non-empty; otherwise all three views are set to GONE.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out, restoring the saved offset or 0 for a new fetch.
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch, so a dialog restored after
            // rotation fetches again for the saved pending item.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean isChanged = isBadHtmlChanged(item.uri);
                    if (isChanged) {
                        pendingItem = item;
                        HttpMetadataTask streamTask = new HttpMetadataTask(new TrackInfoMediaListener(this, item));
                        currentTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                    return;
                } else {
                    pendingItem = item;
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(new TrackInfoMetadataListener(this, item));
                        currentTask = assetTask;
                        try {
                            String file = item.uri;
                            String folder = playlist.folder;
                            String assetFile = null;
                            // An empty or null folder uses the file name as is; folder "audio"
                            // with file "a.mp3" opens "audio/a.mp3" from the assets.
                            if (folder == null || "".equals(folder)) {
                                assetFile = file;
                            } else {
                                assetFile = folder + "/" + file;
                            }
                            AssetFileDescriptor assetFileDescriptor
                                    = getAssets().openFd(assetFile);
                            assetTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and pending item are
                            // cleared and a fallback runnable is posted in place of the fetch.
                            e.printStackTrace();

                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                            return;
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoMetadataListener(this, item));
                        currentTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, a failure runnable is posted and the error is reported to
                // analytics.
                if (handler != null) {
                    handler.post(new TrackInfoFailureRunnable(this));
                }
                Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }


    private TextView titleView;

    /**
     * Stores the text for saving across recreation and shows it when the title view can be found;
     * the view is looked up lazily because onStop and playTrack clear it.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private boolean showShareAction = true;

    private int toolbarColor;
    private int selectedIndex = -1;



    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * One day in milliseconds, 86400000, which fits in an int.
     */
    private static final int DAY = 24 * 60 * 60 * 1000;

    private CacheRefreshTask cacheTask;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean bindingInProgress = false;
    private boolean serviceBound = false;
    private boolean cacheBinding;
    private boolean cacheBound;

    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private MenuItem refreshMenuItem;
    private boolean configChanging;

    private AudioCacheControl cacheList;

    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private boolean playlistExpandable;

    // Applies the service's current track and state to a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is the very object held in the playlist field, only the
        // playback state is copied. A different object that is not the same list makes the method
        // return without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.logState();
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it points at the service's current item;
                    // otherwise the current item is searched in the new list by identity, then by
                    // URI, and -1 is left when nothing matches.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            // Reached whenever the method did not return early, including when the service had no
            // playlist, so the service ends up holding the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Asks the cache service for the local path of the given name and checks that the file exists;
     * callers pass the record's fileName. This touches the disk, and here it runs inside the
     * background refresh task.
     */
    private boolean isCachedFileAvailable(String fileUri) {
        AudioCacheService service = cacheService;
        return service != null && fileUri != null && fileUri.length() > 0
                && new File(service.getItemPath(fileUri)).exists();
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // The binder's serviceReference yields the service object, which the rest of the class
            // uses through direct calls instead of intents.
            audioService = (AudioService) ((ServiceBinder) arg1).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // When the service already holds this same list, its object is adopted, so the
                // screen and the player share one cursor and state. When the service has no list
                // or an empty one, it is given this screen's list.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheRefreshTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                // Covers the case where the playlist was ready before the service connected. An
                // explicit AutoPlayTrack wins over the default of playing track 0. As in
                // refreshAdapter, playback starts only if the service is stopped, or paused on
                // another list.
                boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingList);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both autoplay flags are cleared here, so a later refreshAdapter call does
                    // not start playback a second time.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Runs even without a playlist, so the options menu reflects the new binding.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // Loads the shared cache file and this screen's own cache file, enables cache use when
            // the service is playing this list, hands the cache to the adapter and starts a fresh
            // refresh task.
            cacheService = (AudioCacheService) ((ServiceBinder) arg1).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            EpisodeAdapter adapter = (EpisodeAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(cacheService);
            }
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheRefreshTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flags and the adapter link are cleared; the cacheService field keeps its
            // reference until onStop.
            cacheBound = false;
            cacheList = null;
            EpisodeAdapter adapter = (EpisodeAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(null);
            }
        }
    };

    /**
     * Reconciles cache records with files on disk and with the player, off the main thread. It
     * returns a Boolean telling whether any record changed, and onPostExecute redraws the list
     * only in that case.
     */
    final class CacheRefreshTask extends AsyncTask {

        public CacheRefreshTask() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            Playlist currentPlaylist = playlist;
            // Local copies, so the loop keeps working on the same objects if the fields change.
            final Playlist playlist = currentPlaylist;
            final AudioCacheService cacheService = Podcast_1611070291_4c2e44c6d4.this.cacheService;
            boolean updates = false;
            // Nothing is checked without both a playlist and a cache service. The loop stops early
            // once the task is cancelled.
            if (currentPlaylist != null && cacheService != null) {
                // Wi-Fi is checked once per run, so queued downloads start only when the run began
                // on Wi-Fi.
                final boolean downloadAllowed = ConnectivityHelper.isWifiConnected();
                if (audioService != null) {
                    boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, so no row in this list counts as current.
                    AudioItem currentItem = isPlayingList ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileUri = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (cacheService.isEntryPresent(fileUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(fileUri);
                            // A record flagged as downloaded loses the flag when its file is gone.
                            if (cacheItem.downloaded) {
                                if (!isCachedFileAvailable(cacheItem.fileName)) {
                                    cacheService.setItemFlag(fileUri, false);
                                    updates = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (isCachedFileAvailable(cacheItem.fileName)) {
                                    cacheService.setItemFlag(fileUri, true);
                                } else {
                                    cacheService.setItemStatus(fileUri, CacheItem.CacheStatus.NONE);
                                }
                                updates = true;
                            }
                            CacheItem.CacheStatus itemStatus = cacheItem.status;
                            // A queued remote, non-live item starts downloading during a Wi-Fi
                            // run; without Wi-Fi it stays queued for a later run.
                            if (downloadAllowed && itemStatus == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.downloadFile(item.uri, false);
                                }
                            } else if ((itemStatus == CacheItem.CacheStatus.PLAYING ||
                                            itemStatus == CacheItem.CacheStatus.STREAMING)
                                    && (!isPlayingList || !isCurrentItem)) {
                                cacheService.setItemStatus(fileUri, CacheItem.CacheStatus.STOPPED);
                                updates = true;
                            }
                        }
                        // Update status of playing track
                        if (isPlayingList && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(fileUri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    cacheService.setItemStatus(fileUri, CacheItem.CacheStatus.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(fileUri, CacheItem.CacheStatus.PAUSED);
                            } else {
                                // When the current item is neither playing nor paused, its status
                                // is left alone and no update is counted.
                                continue;
                            }
                            updates = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; no download is
                    // started and no playback status is touched.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileUri = item.uri;
                        if (cacheService.isEntryPresent(fileUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(fileUri);
                            if (cacheItem.downloaded) {
                                if (isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setItemFlag(fileUri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (isCachedFileAvailable(cacheItem.fileName)) {
                                    cacheService.setItemFlag(fileUri, true);
                                } else {
                                    cacheService.setItemStatus(fileUri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            updates = true;
                        }
                    }
                }

            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return updates;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task or a run with no
            // changes leaves the list as it is.
            if (!isCancelled() && ((Boolean) result) && playlistView != null) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected void onCancelled() {
        }
    }

    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView timeCurrentView;


    private final Handler handler = new Handler();

    /**
     * Each run flips the time view between visible and invisible; the flag flips only while the
     * view exists.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the bar and time text from the service position and posts itself again every
     * PROGRESS_UPDATE_INTERVAL (1000 ms) while the service is playing. Once playback stops or the
     * bar is gone the chain ends and must be posted again to resume. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                }
            }
        }
    };

    private static final int PROGRESS_UPDATE_INTERVAL = 1000;


    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this list to the service and starts at the playlist's current index, or at 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
                startService(intent);
                String prefix = getEventPrefix();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1611070291_4c2e44c6d4");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, prev and next go to the service; otherwise
            // only the list's own cursor moves and the rows are redrawn, without starting
            // playback.
            boolean isPlayingAList = isPlayingThisPlaylist();
            if (isPlayingAList) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            boolean isPlayingAList = isPlayingThisPlaylist();
            if (isPlayingAList) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            int stringId = 0;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                stringId = R.string.audio_shuffle_is_on;
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                stringId = R.string.audio_shuffle_is_off;
            }
            String shuffleMessage = getString(stringId);
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // new mode; without a playlist the cycle starts from OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    String repeatMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, repeatMessage);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    repeatMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, repeatMessage);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    repeatMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, repeatMessage);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the request is
     * remembered in startProgressWhenReady, which onCreateOptionsMenu acts on and
     * onSaveInstanceState keeps across recreation.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending request too, so a menu created later does not show a spinner.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private View trackInfoView;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Content of the track-info dialog, written by fillTrackInfo, read by onPrepareDialog, and
     * saved and restored under the STATE_ keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    boolean showingTrackInfo;
    AudioItem pendingItem;
    LoadTask currentTask;
    /**
     * Compared by isBadHtmlChanged and saved under LAST_BAD_7_HTML; being volatile, a write from
     * any thread is seen by the next read.
     */
    volatile String lastBadHtmlUrl;

    private String statusText;

    private int unsetIntX = -536870913;
    private int unsetIntY = -536870913;
    /**
     * While these are false, onContextItemSelected ignores the three ringtone groups.
     */
    private boolean enableGroup1Menu = false;
    private boolean enableGroup2Menu = false;
    private boolean enableGroup3Menu = false;
    private boolean shareEnabled = true;

    private PlayerType playbackMode = PlayerType.STREAM;
    private int displayRotation = -1;

    /**
     * Asks the manager to load the saved JSON file, passing the maximum age in milliseconds. The
     * playlist receiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED leads to an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.action.LOAD",
                null, this,
                Podcast_1611070291_4c2e44c6d4_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611070291_4c2e44c6d4_playlist.json");
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev847738.app989449.Podcast_1611070291_4c2e44c6d4.PlaylistManager.action.SAVE",
                null, this,
                Podcast_1611070291_4c2e44c6d4_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "Podcast_1611070291_4c2e44c6d4_playlist.json");
        // The SAVE intent carries only the filename, so the list to write is handed to the
        // manager's static current playlist before the service starts.
        Podcast_1611070291_4c2e44c6d4_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
