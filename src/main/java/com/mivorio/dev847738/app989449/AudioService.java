package com.mivorio.dev847738.app989449;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's items with MediaPlayer: remote files and live streams by their URL, bundled
 * tracks from the playlist's asset folder. Screens bind to it (action START) to hand it their
 * playlist and read its state, and send it the actions below with startService; it tells them
 * what happens through local broadcasts, and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String PREFIX = "com.mivorio.dev847738.app989449.";
    /** Plays TRACK_INDEX (default: the list's current one) from SEEK_TO ms, or resumes it. */
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREV = PREFIX + "audio.action.PREV";

    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    /**
     * With PLAY: the id of the list TRACK_INDEX counts in. When the service holds another list it
     * sends PLAYLIST_LOAD_INTENT (a PendingIntent to the list's PlaylistManager) and plays once
     * the manager hands the list over (onPlaylistLoaded); TITLE is shown meanwhile.
     */
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_FILE = PREFIX + "extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** STATE (a PlaybackState name), PLAYER_TYPE, CURRENT_ITEM (when there is one). */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    /** SEEK_POSITION (ms), FILE (the item's uri); every second while playing, and on a seek. */
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    /** TRACK_INDEX. */
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    /** NOW_PLAYING_TEXT. */
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    /** ERROR_MESSAGE. */
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final long POSITION_INTERVAL_MILLIS = 1000;
    private static final String CHANNEL_ID = "audio_playback";
    /** The download cache the screens share (AudioCacheService.selectFile). */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";

    /** The running instance, for the PlaylistManagers' static hand-over. */
    private static AudioService running;

    /** Which kind of screen handed over the playlist (the screens' own codes). */
    public int playerType;
    /** The index in the playlist of the track loaded last, -1 before any. */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private boolean useCache;
    private MediaPlayer player;
    /** Read by the podcasts' Episode screens. */
    PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem = AudioItem.empty();
    private boolean streaming;
    private boolean fromCache;
    private int seekOnPrepare;
    private String nowPlayingText = "";
    private String awaitedPlaylistId;
    private int awaitedIndex;
    private int awaitedSeek;
    private Handler handler;
    private LocalBroadcastManager broadcasts;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            broadcastPosition();
            if (state == PlaybackState.Playing) {
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcasts = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
            int seek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                awaitList(id, intent.getIntExtra(EXTRA_TRACK_INDEX, -1), seek, intent);
            } else {
                play(index, seek);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                start(playlist.getCurrentItem(), 0);
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                start(playlist.getCurrentItem(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        handler.removeCallbacksAndMessages(null);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /** A PlaylistManager read a saved list: the service takes it when it waits for it. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A PlaylistManager expanded a list: the service takes it when it waits for it. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist list) {
        final AudioService service = running;
        if (service == null || list == null) {
            return;
        }
        // the managers call from their worker thread
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (list.size() > 0 && list.id != null && list.id.equals(service.awaitedPlaylistId)) {
                    service.awaitedPlaylistId = null;
                    service.playlist = list;
                    service.play(service.awaitedIndex >= 0 ? service.awaitedIndex : list.getCurrentIndex(),
                            service.awaitedSeek);
                }
            }
        });
    }

    private void awaitList(String id, int index, int seek, Intent intent) {
        awaitedPlaylistId = id;
        awaitedIndex = index;
        awaitedSeek = seek;
        String title = intent.getStringExtra(EXTRA_TITLE);
        setNowPlayingText(title != null ? title : "");
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            if (load != null) {
                load.send();
            }
        } catch (PendingIntent.CanceledException e) {
            awaitedPlaylistId = null;
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /** Plays the item at this index, or goes on with it when it is the one paused or playing. */
    private void play(int index, int seek) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (playlist.isCurrentIndex(index) && item.matches(currentItem) && state != PlaybackState.Stopped) {
            if (seek > 0) {
                seekTo(seek);
            }
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                showNotification();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        start(item, seek);
    }

    private void start(AudioItem item, int seek) {
        release();
        currentItem = item;
        currentTrackIndex = playlist.getCurrentIndex();
        seekOnPrepare = seek;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
                streaming = false;
                fromCache = false;
            } else {
                AudioCacheMap cache = useCache ? AudioCacheService.getCacheMap(SHARED_CACHE_FILE) : null;
                boolean cached = cache != null && cache.isCached(item.uri);
                player.setDataSource(cached ? cache.getItemPath(item.uri) : item.uri);
                streaming = item.isRemote() && !cached;
                fromCache = cached;
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(item);
            return;
        }
        Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
        changed.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcasts.sendBroadcast(changed);
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        setState(PlaybackState.Preparing);
        showNotification();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (seekOnPrepare > 0) {
            mp.seekTo(seekOnPrepare);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            start(playlist.getCurrentItem(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        return true;
    }

    private void fail(AudioItem item) {
        stop();
        broadcastError(getString(R.string.error_unable_to_play,
                item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            stopForeground(false);
        }
    }

    private void stop() {
        release();
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
        currentItem = AudioItem.empty();
        stopForeground(true);
        stopSelf();
    }

    private void release() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcasts.sendBroadcast(intent);
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.post(positionTicker);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcasts.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        broadcasts.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        broadcasts.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /** Keeps the service in the foreground with what it plays; a tap opens the list's screen. */
    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist.title != null ? playlist.title : getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        if (playlist.className != null) {
            Intent open = new Intent().setClassName(this, playlist.className)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether remote files are played from the download cache when they are in it. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing, paused or preparing a remote file or a live stream from its URL (not the cache). */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && streaming;
    }

    /** Playing, paused or preparing a remote file from its copy in the download cache. */
    public boolean isPlayingFromCache() {
        return state != PlaybackState.Stopped && fromCache;
    }

    /** The track is ready to report its position and duration (playing or paused). */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** A track is loaded (preparing, playing or paused). */
    public boolean hasCurrentTrack() {
        return state != PlaybackState.Stopped && currentItem != AudioItem.empty();
    }

    /** The loaded track, or the empty item when none is. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the track, -1 when none is playing or paused. */
    public int getPosition() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in ms, -1 when it is unknown (a live stream) or none is loaded. */
    public int getDuration() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(millis);
            broadcastPosition();
        } else {
            seekOnPrepare = millis;
        }
    }

    /** Sets the repeat mode of the list the service plays. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREV;
    }
}
