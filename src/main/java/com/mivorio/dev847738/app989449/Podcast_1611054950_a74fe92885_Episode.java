/*
 * Shows one playlist episode with its details, download status and playback progress, and drives
 * play, stream, pause, stop, rewind, download, cancel, delete and share through the buttons, the
 * option menu and the long-press context menu. onStart binds AudioService, starts and binds
 * AudioCacheService, and registers three local receivers; onStop unbinds both and unregisters the
 * receivers, so the service fields are null outside that span. trackIndex picks the item in
 * playlist, loadTrack fills the views, and the connection callbacks and receivers keep them
 * current. Commands reach AudioService as startService intents tagged with player type 2, and
 * per-URI progress kept by the cache service lets a track the player has not loaded resume where
 * it stopped.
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

public class Podcast_1611054950_a74fe92885_Episode extends MivorioActivity
{      
    /**
     * Static, so it applies to every instance. It is read by onPrepareOptionsMenu, which hides
     * download, cancel and delete when it is false, and by onCreateContextMenu, which then leaves
     * out the two download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable is its only caller here.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set just before bindService and cleared only in onStop. Together with audioConnected it
     * keeps onStart from binding a second time while the first connection is still on its way, and
     * it makes onStop unbind even when onServiceConnected has not run.
     */
    private boolean audioBindPending;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop, so every use has
     * to handle null.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager: created and registered in onStart,
     * then unregistered and nulled in onStop. fileDownloaderReceiver and cacheReceiver follow the
     * same rule.
     */
    private AudioServiceReceiver audioReceiver;
    
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Mirrors audioConnected for the cache service. cacheStartPending is set before startService
     * and bindService, cacheBound is set once the connection arrives, and onStop clears both after
     * unbinding.
     */
    private boolean cacheBound;
    private boolean cacheStartPending;
    /**
     * Can stay null while cacheBound is true, when the binder's reference yields null. Callers
     * therefore test this field, not the flag.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Flipped by the blink runnable on each run; its value decides whether the next run shows or
     * hides the current time.
     */
    private boolean timeVisible;
    /**
     * Last light vibrant swatch colour applied to the controls and header backgrounds.
     */
    private int toolbarColor;
    
    /**
     * Obtained in onCreate so that it exists before onStart registers the three receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * -1 marks the id as not yet resolved. onCreate resolves it once, and loadTrack turns it into
     * an analytics label through AudioLabelFormatter.getLabel.
     */
    int analyticsId = -1;

    /**
     * Index of the shown item in playlist, or -1 while none is shown. loadTrack changes it when
     * the playlist returns an item, onCreate restores it from saved state, and onSaveInstanceState
     * writes it under "Track".
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, the item is forced into
     * the action bar.
     */
    private boolean shareEnabled = true;

    /**
     * The playlist being browsed. onServiceConnected can replace it with the player's own instance
     * when both are the same playlist, so current-index reads then come from the object the player
     * holds.
     */
    private Playlist playlist;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why every
     * visibility update checks them before use.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * Widget references found lazily with findViewById on first use. onStop clears statusText and
     * seekBar so that those two are looked up again.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean audioConnected;
    /**
     * Player type used by the play button and the context Play entry. It defaults to STREAM and is
     * re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Created together with the activity, so it posts to the looper of the thread that constructed
     * it. It carries the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the buttons and texts. applyColorScheme replaces it with a theme or swatch colour
     * and keeps the current value when the theme lookup yields no resource.
     */
    private int tintColor = -536870913;

    /**
     * Shared listener instances, so updatePlayPauseButtons can switch the buttons container
     * between them without creating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Binding callbacks for AudioService. On connect the player's playlist is reconciled with this
     * screen's: this screen's playlist is installed when the player has none or holds an idle
     * different one, the player's instance is adopted when both match, and the player's list is
     * taken over when this screen has none.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder)service;
            // A null reference returns before audioConnected is set, so the rest of the screen
            // keeps treating the player as unbound.
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null)
            {
                return;
            }
            
            audioConnected = true;
            
            // Runs before the reconciliation below, so it compares against the playlist this
            // screen held before any swap.
            updateProgressUi();
            
            if (playlist != null)
            {
                Playlist playingPlaylist = audioService.getPlaylist();
                // Three cases follow: a player with an empty or missing playlist gets this one, a
                // different playlist is replaced only when it is idle, and a matching one is
                // adopted.
                if (playingPlaylist == null || playingPlaylist.size() == 0)
                {
                    // Player doesn't have a playlist set
                    audioService.setPlaylist(playlist);
                    // Player type 2 matches the PLAYER_TYPE extra sent with the bind and play
                    // intents, and it is the value that the else branch below and
                    // AudioServiceReceiver test for.
                    audioService.playerType = 2;
                }
                else if (!playlist.isSamePlaylist(playingPlaylist))
                {
                    // Player has a different playlist set
                    AudioService.PlaybackState state = playingPlaylist.state;
                    // The state is read from the other playlist rather than from
                    // audioService.state. While that playlist is Preparing, Playing or Paused, the
                    // player keeps it and this screen keeps its own.
                    if (state != AudioService.PlaybackState.Preparing && 
                        state != AudioService.PlaybackState.Playing &&
                        state != AudioService.PlaybackState.Paused)
                    {
                        // Safe (not critical) to override so set it
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    // Player has the same playlist set so use its instance
                    playlist = playingPlaylist;
                }
                
                // Menu visibility depends on audioService, which has only just been set, so the
                // option menu is rebuilt through onPrepareOptionsMenu.
                supportInvalidateOptionsMenu();
                
                // If this track is paused then blink the time position
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && 
                    audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null)
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        // Blinking needs the indices to agree and the playlist's current item to
                        // match the player's current item, so a paused item belonging elsewhere
                        // leaves the time steady.
                        if (item.matches(playingItem))
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else
            {
                // No playlist was set, so the player's playlist is taken over only when it has
                // items, was set for player type 2 and names this activity class, either exactly
                // through className or as a substring through classNameFragment.
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() > 0 && 
                    audioService.getPlayerType() == 2)
                {
                    String activityClassName = Podcast_1611054950_a74fe92885_Episode.this.getClass().getName();
                    if (activityClassName.equals(playingPlaylist.className) || 
                        activityClassName.contains(playingPlaylist.classNameFragment))
                    {
                        playlist = playingPlaylist;
                        // Shows the item that the player's playlist marks as current, so reopening
                        // the screen lands on the playing episode.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // audioBindPending stays set here, so onStart does not issue another bind until onStop
            // has reset it.
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect it loads the cache files, shows the
     * shown episode's status and saved progress, and refreshes the download items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            // Set even when the reference is null, so cacheBound alone does not guarantee a usable
            // cacheService.
            cacheBound = true;
            
            // Load-up cache for ASAP for streaming episodes
            if (cacheService != null)
            {
                // onStart runs the same selectFile and loadAndMerge pair when the service is
                // already bound. The LOADED receiver accepts either of these file names as an app
                // file.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1611054950_a74fe92885_cache.dat");
                
                if (playlist != null)
                {
                    // trackIndex can still be -1 here. A null item skips the status and progress
                    // steps, but the download items are refreshed anyway.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateCacheState(item.uri);
                        
                        // True when the player holds this playlist at the shown index, whether
                        // playing or paused. In that case the seek bar keeps the live position
                        // instead of being overwritten by the stored one.
                        boolean sbpRestored = false;
                        if (audioService != null)
                        {
                            Playlist playingPlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(playingPlaylist) && 
                                audioService.currentTrackIndex == trackIndex)
                            {
                                // Current track is playing or paused.  Don't affect it!
                                sbpRestored = true;
                            }
                        }
                        
                        if (!sbpRestored)
                        {
                            restoreSavedProgress(item.uri);
                        }
                    }
                    
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheService = null;
        }
    };
    
    /**
     * Each run shows the current time when timeVisible is set and hides it otherwise, then flips
     * the flag, so successive runs alternate visible and invisible. Blinker decides when the runs
     * happen.
     */
    private Blinker blinkHandler = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // The time text is only found lazily by setCurrentTime, so before that has run the
            // blink has nothing to toggle.
            if (currentTimeText != null)
            {
                if (timeVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                
                timeVisible = !timeVisible;
            }
        }
    });
    
    /**
     * Polls the player while it plays. It writes the position to the seek bar and the time text
     * and re-posts itself after 1000 ms for as long as isPlaying holds. Pausing, a null seekBar or
     * a null audioService (onStop clears both) ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    // The views are updated only for the same playlist at the shown index. While
                    // another track plays, the loop keeps running without touching them.
                    boolean isSameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                          audioService.currentTrackIndex == trackIndex;
                    if (isSameTrack)
                    {
                        int position = audioService.getPosition();
                        // Positions are in milliseconds, the same unit as the seek bar max. Zero
                        // or a negative value is shown as 0:00 instead of being formatted.
                        if (position > 0)
                        {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        }
                        else 
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
    
                    if (audioService.isPlaying())
                    {
                        // Find out again in a second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /* (non-Javadoc)
     * @see com.mivorio.dev847738.app989449.MivorioActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev847738.app989449.MivorioActivity#getParentClassNamesArray()
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Podcast_1611054950_a74fe92885_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout to the base activity through its setContentView hook.
        setContentView(R.layout.audio_episode_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Creates the broadcast manager, inflates the controls stub, wires the play, pause and
        // buttons views, resolves the analytics id, then picks a track from saved state or the
        // launch intent before loading the banner and the colours.
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast_1611054950_a74fe92885_activity_title);
        
        // The controls live in a ViewStub and are swapped in for episode_controls at creation.
        // When inflation yields no view, the stub is hidden instead.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id the inflated root has in its own layout rather than giving it the
            // stub's inflated id.
            controls.setInflatedId(View.NO_ID);
            View embeddedControls = controls.inflate();
            if (embeddedControls == null)
            {
                controls.setVisibility(View.GONE);
            }
        }
        
        // Get play/pause/stop button references
        if (playButton == null)
        {
            // Each button is looked up only if not already cached, gets its click listener, and is
            // registered for the context menu so that a long press opens onCreateContextMenu.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }
        
        // Resolved once per instance; a later onCreate on the same object would skip this step.
        if (analyticsId == -1)
        {
            analyticsId = AudioLabelFormatter.resolveId(this, 
                    "com.mivorio.dev847738.app989449.Podcast_1611054950_a74fe92885");
        }
        
        // Restores the shown index. If playlist is not set yet, onStart loads the restored index
        // instead, because it loads any index other than -1.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track"); 
            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }

        // If track index wasn't set in saved instance state then look for an intent
        if (playlist != null && trackIndex == -1)
        {
            // This path swaps in the manager's current playlist before loading. A missing
            // TRACK_INDEX extra yields -1, which is still handed to loadTrack and has an effect
            // only if the playlist returns an item for it.
            Intent launchIntent = getIntent();
            if (launchIntent != null)
            {
                int index = launchIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1611054950_a74fe92885_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }                    
        
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this banner load into the same layout.
        AdHelper.loadBanner(this, contentAdLayout);
        
        // Set this so that the media volume keys control the app regardless of active context
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Use the toolbar theme's color
        applyColorScheme(-1);
    }
    
    /**
     * Chooses the tint, then applies it. -1 means the colour is taken from the toolbar theme, and
     * any other value is used as given. A colour int of -1 is opaque white (0xFFFFFFFF), so that
     * colour cannot be forced through this parameter. The views are looked up afresh on each call,
     * and the locals named playButton and statusText shadow the fields.
     */
    private void applyColorScheme(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                // A theme id of 0 means the attribute did not resolve, in which case tintColor
                // keeps its previous value.
                tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            tintColor = color;
        }
        
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            // SRC_IN keeps the icon's alpha and replaces its colour with the tint, so icons of any
            // original colour end up in the same colour.
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null)
        {
            timeCurrentText.setTextColor(tintColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            statusText.setTextColor(tintColor);
        }

        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null)
        {
            timeTotalText.setTextColor(tintColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
        {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
        {
            dateText.setTextColor(tintColor);
        }
    }
    
    /**
     * Receives swatch colours where -1 means none. A light colour paints the controls and header
     * backgrounds. The dark colour goes to applyColorScheme, where -1 falls back to the theme
     * tint.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int darkVibrantColor)
    {
        if (lightVibrantColor != -1)
        {
            toolbarColor = lightVibrantColor;
    
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
    
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (headerLayout != null)
            {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        
        applyColorScheme(darkVibrantColor);
    }

    /**
     * Runs each time the screen becomes visible. It settles the playlist and track, reads the play
     * mode, binds the services and registers the receivers that onStop dropped, then refreshes the
     * progress.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        
        // A playlist kept from onCreate, onNewIntent or an earlier start is reused; only a null
        // field falls back to the manager's current playlist.
        if (playlist == null)
        {
            // Nothing passed in so grab the current playlist
            playlist = Podcast_1611054950_a74fe92885_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            // If we have a positive track then just load it
            if (trackIndex != -1)
            {
                // Reloading the same index refreshes every view and status, which matters after
                // onStop has dropped service state and some cached widgets.
                loadTrack(trackIndex);
            }
            else
            {
                // If we still don't have a track index then look for one in the activity intent
                Intent launchIntent = getIntent();
                if (launchIntent != null)
                {
                    // Unlike onCreate, an index of -1 is not passed to loadTrack here.
                    int index = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        loadTrack(index);
                    }
                }                    
            }
        }
        
        // Get Podcast preference
        playMode = PodcastPreferences.getPlayMode(this);
        
        // If AudioService isn't connected then create it and bind to it
        if (!audioConnected && !audioBindPending)
        {
            // Marked pending before bindService, so a second onStart before onServiceConnected
            // does not bind again.
            audioBindPending = true;
            
            // BIND_AUTO_CREATE creates AudioService for this binding without starting it. Play
            // requests start it later through startAndBindService.
            Intent startIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.START", null, 
                    getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
            
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Start and bind cache service
        if (!cacheBound && !cacheStartPending)
        {
            // The cache service is both started and bound, so unbinding in onStop leaves it
            // running. BIND_IMPORTANT asks the system to treat the binding as important to this
            // client.
            cacheStartPending = true;
            Intent startIntent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.START", null, 
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
            // When already bound, the cache files are reloaded on every start, matching what
            // cacheConnection does on first connect.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1611054950_a74fe92885_cache.dat");
        }
        
        // Receivers are created and registered only while their fields are null. onStop nulls them
        // after unregistering, so each start registers one of each.
        if (audioReceiver == null)
        {
            // Player actions handled by AudioServiceReceiver; the filter also carries the DEFAULT
            // category.
            IntentFilter itemFilter = new IntentFilter("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED");
            itemFilter.addAction("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED");
            itemFilter.addAction("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED");
            itemFilter.addAction("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED");
            itemFilter.addAction("com.mivorio.dev847738.app989449.broadcast.ERROR");
            itemFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, itemFilter);
            }
        }
        
        // Downloader actions handled by FileDownloaderReceiver.
        if (fileDownloaderReceiver == null)
        {
            IntentFilter itemFilter = new IntentFilter("com.mivorio.dev847738.app989449.FileDownloader.broadcast.DOWNLOADED");
            itemFilter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS");
            itemFilter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED");
            itemFilter.addAction("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR");
            itemFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                broadcastManager.registerReceiver(fileDownloaderReceiver, itemFilter);
            }
        }
        
        // Cache service actions handled by AudioCacheServiceReceiver, covering load, download,
        // status, delete, cancel and error.
        if (cacheReceiver == null)
        {
            IntentFilter itemFilter = new IntentFilter("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED");
            itemFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED");
            itemFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING");
            itemFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE");
            itemFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE");
            itemFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED");
            itemFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED");
            itemFilter.addAction("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR");
            itemFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, itemFilter);
            }
        }
        
        // If the audio service is not connected yet, this only caches the seek bar and returns.
        // onServiceConnected calls it again once the player is available.
        updateProgressUi();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    /**
     * Handles a re-launch of this activity. It stores the intent for later getIntent calls, adopts
     * the manager's current playlist when there is one, and loads TRACK_INDEX if present; without
     * that extra the shown track stays.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // Save it off in-case we need it later
            setIntent(intent);
    
            // A null manager playlist keeps the one already shown, so a TRACK_INDEX then indexes
            // the old list.
            Playlist currentPlaylist = Podcast_1611054950_a74fe92885_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
            {
                playlist = currentPlaylist;
            }
            // Look for a track index in the new intent
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1)
            {
                loadTrack(track);
            }
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    /**
     * Saves the cache while cacheService is still set, then unbinds both services, unregisters the
     * receivers and drops two cached widgets. The flags are reset so that the next onStart binds
     * again.
     */
    @Override
    public void onStop() 
    {
        super.onStop();
        
        // Has to come before cacheService is nulled below, because the reference is passed in.
        AudioCacheService.requestSave(this, cacheService); 
        
        // A pending bind is unbound too, because bindService registered the connection even if
        // onServiceConnected has not run yet.
        if (audioConnected || audioBindPending)
        {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        
        if (cacheBound || cacheStartPending)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartPending = false;
            cacheService = null;
        }
        
        if (audioReceiver != null) 
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (fileDownloaderReceiver != null) 
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        
        if (cacheReceiver != null) 
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        // Clear the cached widget references
        statusText = null;
        // Clearing these makes later lookups find the views again. Other cached widgets, such as
        // the buttons and time texts, are kept.
        seekBar = null;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    // =============================
    // MENU FUNCTIONS
    // =============================

    @Override
    public void onBackPressed()
    {
        finish();
        
        super.onBackPressed();
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev847738.app989449.MivorioActivity#onDelayedAdLoad()
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // -1 is saved when no track is shown, which onCreate's restore then leaves for onStart to
        // ignore.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev847738.app989449.MivorioActivity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The four items are cached for visibility updates made outside the menu callbacks. The
        // share item is forced into the action bar with its own icon.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
 
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        if (shareEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
     
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
 
    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Visibility is recomputed from the current state each time the menu is prepared.
        if (gotoCurrentItem != null)
        {
            if (playlist != null && audioService != null)
            {
                Playlist playingPlaylist = audioService.getPlaylist();
            
                boolean isPlaylistPlaying = playlist.isSamePlaylist(playingPlaylist);
                int currentTrackIndex = playlist.getCurrentIndex();
            
                // Goto is shown when this playlist is the player's, has a current item, and that
                // item is not the shown one. For example, shown index 2 with current index 5 shows
                // it, while 5 and 5 hides it. The current index comes from the playlist object,
                // not from audioService.currentTrackIndex.
                gotoCurrentItem.setVisible(
                        isPlaylistPlaying && 
                        currentTrackIndex != -1 && 
                        currentTrackIndex != trackIndex);
            }
            else
            {
                gotoCurrentItem.setVisible(false);
            }
        }
        
        // Download, cancel and delete need the flag, a bound cache service and a playlist;
        // otherwise all three are hidden.
        if (downloadEnabled && cacheService != null && playlist != null)
        {
            String uri = getEpisodeUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Only a remote item that is not yet cached can be downloaded or cancelled. Delete
            // appears once a remote item is cached.
            boolean isDownloadable = item != null && item.isRemote() && 
                                            !cacheService.isCached(uri); 
            if (downloadItem != null)
            {
                // Download stays hidden while the status is QUEUED, DOWNLOADING, DOWNLOADED or
                // PLAYING. Cancel appears while the status is QUEUED or DOWNLOADING.
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            }
            
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            
            if (deleteItem != null)
            {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getEpisodeUri()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
 
        return super.onPrepareOptionsMenu(menu);
    }
 
    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // When the cache service is bound, menu actions call it directly. Download and delete fall
        // back to startService intents carrying the URI, while cancel does nothing when unbound.
        switch (item.getItemId())
        {
            case R.id.download:
            {
                if (cacheService != null)
                {
                    cacheService.downloadFile(getEpisodeUri(), false);
                }
                else
                {
                    // FROM_URI names the episode. AUTOPLAY is false here and true in the context
                    // menu's download-and-play path.
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, 
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getEpisodeUri());
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                    startService(intent);
                }
                
                return true;
            }
            
            case R.id.cancel_download:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getEpisodeUri());
                }
                
                return true;
            }
            
            case R.id.delete:
            {
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getEpisodeUri());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, 
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getEpisodeUri());
                    startService(intent);
                }
                
                return true;
            }
    
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    // Moves the screen to the playlist's current item. -1 means there is none, and
                    // a toast says so.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                    {
                        loadTrack(currentTrackIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                
                return true;
            }
    
            // The play mode chosen there is re-read in onStart when the user comes back.
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            
            case R.id.rewind:
            {
                if (isPlaylistPlaying())
                {
                    // Rewinds the player and zeroes the stored progress of the playlist's current
                    // item, which may not be the shown one. The seek bar is reset only when the
                    // shown track is the active one.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            cacheService.setItemProgress(currentItem.uri, 0);
                        }
                    }
                
                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                
                return true;
            }
            
            case R.id.share:
            {
                // Builds "title (album, artist, date) uri" and drops absent parts. With album A,
                // artist B and a date that parses, the result is "T (A, B, date) uri". With only
                // an artist it is "T (B) uri", and with none of the three it is "T uri". A date
                // that fails to parse is left out, so an item with only a date can give "T ()
                // uri".
                String episodeText = "";
                
                String nowPlaying = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null)
                    {
                        String title = episode.title;
                        String album = episode.album;
                        String artist = episode.artist;
                        String dateText = episode.date;
                
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;
                        if (hasAlbum || hasArtist || hasDate)
                        {
                            title += " (";
                            
                            if (hasAlbum)
                            {
                                title += album;
                                if (hasArtist)
                                {
                                    title += ", " + artist;
                                }
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null)
                                    {
                                        CharSequence dateString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        title += ", " + dateString;
                                    }
                                }
                            }
                            else if (hasArtist)
                            {
                                title += artist;
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null)
                                    {
                                        CharSequence dateString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        title += ", " + dateString;
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date date = DateParser.parse(dateText);
                                if (date != null)
                                {
                                    CharSequence dateString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    title += dateString;
                                }
                            }
                            
                            title += ")";
                        }
                        
                        title += " ";
                        title += episode.uri;
                        episodeText = title;
                    }
                    // With a playlist present, the window title is replaced by the built text.
                    // When there is no item at trackIndex, that text is still the empty initial
                    // value.
                    nowPlaying = episodeText;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The text is placed into the listening_to string and offered through ACTION_SEND
                // as plain text.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, nowPlaying));
                startActivity(sendIntent);
                return true;
            }
    
            case R.id.stop:
            {
                // Stop is sent only when the player holds this playlist, whatever track it is on.
                if (isPlaylistPlaying())
                {
                    // Just stop the audio service
                    Intent stopIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null, 
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                
                return true;
            }
                    
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }
    
    /**
     * Adds an item only when its id is not already in the menu, so repeated calls for one id add
     * it once.
     */
    private static void addContextItem(ContextMenu menu, int itemValue, int label)
    {
        MenuItem item = menu.findItem(itemValue);
        if (item == null)
        {
            menu.add(0, itemValue, 0, label);
        }
    }
    
    /**
     * Builds the long-press menu from cache and player state, using ids 11 to 19, which
     * onContextItemSelected handles. Without a bound cache service or a playlist, only the header
     * title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        if (menu == null)
        {
            return;
        }
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            // A remote, uncached item gets the download entries, cancel, stream, pause and stop.
            // The other two branches cover local or cached items.
            if (item != null && item.isRemote() && !cacheService.isCached(getEpisodeUri()))
            {
                if (downloadEnabled && canDownload(getEpisodeUri()))
                {
                    addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextItem(menu, 12, R.string.audio_context_menu_download);
                }
                
                // Cancel can appear alongside the download entries only while the status is QUEUED
                // or DOWNLOADING, which canDownload rejects, so the two never show together.
                if (isQueuedOrDownloading(getEpisodeUri()))
                {
                    addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                
                String fileUri = getEpisodeUri();
                boolean canStream = false;
                if (cacheService != null)
                {
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded, playing or paused. CANCELLED or ERROR, for example, still allow
                    // it.
                    CacheItem.CacheStatus status = cacheService.getItemStatus(fileUri);
                    canStream = status != CacheItem.CacheStatus.STREAMING && 
                                status != CacheItem.CacheStatus.DOWNLOADING && 
                                status != CacheItem.CacheStatus.DOWNLOADED && 
                                status != CacheItem.CacheStatus.PLAYING && 
                                status != CacheItem.CacheStatus.PAUSED; 
                }
                
                if (canStream)
                {
                    addContextItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackActive is false whenever audioService is null, so isPlaying and
                // isPaused are reached only with a bound player.
                if (isCurrentTrackActive() && audioService.isPlaying())
                {
                    addContextItem(menu, 16, R.string.audio_context_menu_pause);
                }
                
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addContextItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService != null)
            {
                // A local or cached item with a bound player gets Play unless this track is
                // already playing, Pause while it plays, and Stop while it plays or is paused.
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                {
                    addContextItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying())
                {
                    addContextItem(menu, 16, R.string.audio_context_menu_pause);
                }
                
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addContextItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (!isCurrentTrackActive() || !audioService.isPlaying())
            {
                // Reached without a bound player. isCurrentTrackActive is then false, so the
                // condition holds and Play is added without isPlaying being called.
                addContextItem(menu, 15, R.string.audio_context_menu_play);
            }
            
            // Rewind is offered whenever the seek bar shows progress above 0, including stored
            // progress for a track the player has not loaded.
            if (seekBar != null)
            {
                if (seekBar.getProgress() > 0) 
                {
                    addContextItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }
            
            // Delete appears for any cached URI in either branch.
            if (cacheService.isCached(getEpisodeUri()))
            {
                addContextItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The ids match those added in onCreateContextMenu. The play entries also log an analytics
        // event.
        switch (item.getItemId()) 
        {
            case 15: // Play
            {
                playEpisode(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611054950_a74fe92885");
                return true;
            }
            case 11: // Download and play
            {
                if (playlist != null)
                {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null)
                    {
                        PendingIntent playIntent = null;
                        
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, because PendingIntents that differ only in their extras are
                        // otherwise treated as the same.
                        int requestCode = RequestCodeSource.next();
                        playIntent = Podcast_1611054950_a74fe92885.buildPlayPendingIntent(this, playlist, 
                                trackIndex, episode.title, requestCode);
                        if (cacheService != null)
                        {
                            // The cache service receives the play PendingIntent directly. Without
                            // a binding, the same PendingIntent travels in AUTOPLAY_INTENT with
                            // AUTOPLAY set to true.
                            cacheService.startDownload(getEpisodeUri(), false, true, playIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, 
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getEpisodeUri());
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611054950_a74fe92885");
                    }
                }
                return true;
            }
            case 14: // Stream
            {
                // Stream forces STREAM whatever playMode says.
                playEpisode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611054950_a74fe92885");
                return true;
            }
            // Same as the Download option menu entry, including the startService fallback when the
            // cache is unbound.
            case 12: // Download
            {
                if (cacheService != null)
                {
                    cacheService.downloadFile(getEpisodeUri(), false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DOWNLOAD", null, 
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getEpisodeUri());
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.AUTOPLAY", false);
                    startService(intent);
                }
                
                return true;
            }
            // Like the option menu entry, cancel needs a bound cache service.
            case 13: // Cancel download
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getEpisodeUri());
                }
                
                return true;
            }
            // Pause is acted on only when the player holds this playlist at the shown index;
            // pausePlayback checks this again.
            case 16: // Pause
            {
                if (isCurrentTrackActive())
                {
                    pausePlayback();
                }
                    
                return true;
            }
            // Same check and STOP intent as the option menu's stop entry.
            case 17: // Stop
            {
                if (isPlaylistPlaying())
                {
                    // Just stop the audio service
                    Intent stopIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.STOP", null, 
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                
                return true;
            }
            case 19: // Delete
            {
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getEpisodeUri());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.AudioCache.action.DELETE", null, 
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.FROM_URI", getEpisodeUri());
                    startService(intent);
                }
                
                return true;
            }
            // Same steps as the Rewind option menu entry.
            case 18: // Rewind
            {
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            cacheService.setItemProgress(currentItem.uri, 0);
                        }
                    }
                    
                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                    
                return true;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
    }

    // =============================
    // Private functions
    // =============================

    final class PauseClickListener implements View.OnClickListener
    {
        /**
         * Acts only when this episode is the one loaded in the player; see pausePlayback.
         */
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    };

    /**
     * Looks the seek bar up again after onStop has cleared it; otherwise it returns the cached
     * view.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        
        return seekBar;
    }

    /**
     * Compares playlists only. It is true whenever the player holds this playlist, whatever track
     * it is on and whether or not it plays.
     */
    private boolean isPlaylistPlaying()
    {
        boolean isPlayingPlaylist = false;
        if (audioService != null && playlist != null)
        {
            Playlist playingPlaylist = audioService.getPlaylist();
            isPlayingPlaylist = playlist.isSamePlaylist(playingPlaylist);
        }
        return isPlayingPlaylist;
    }
    
    /**
     * Uses the playlist's own current index, which can differ from audioService.currentTrackIndex
     * when the player holds another playlist instance.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
    
    /**
     * True when the player holds this playlist and its currentTrackIndex equals the shown index,
     * in any playback state; false while unbound.
     */
    private boolean isCurrentTrackActive()
    {
        boolean isCurrentTrack = false;
        if (audioService != null && playlist != null)
        {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(playingPlaylist) && 
                audioService.currentTrackIndex == trackIndex)
            {
                isCurrentTrack = true;
            }
        }
        
        return isCurrentTrack;
    }
    
    /**
     * A download is allowed for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and
     * is refused while the cache service is unbound.
     */
    private boolean canDownload(String uri)
    {
        if (cacheService == null)
        {
            return false;
        }
        
        CacheItem.CacheStatus status = cacheService.getItemStatus(uri);
        
        return status != CacheItem.CacheStatus.QUEUED &&
               status != CacheItem.CacheStatus.DOWNLOADING &&
               status != CacheItem.CacheStatus.DOWNLOADED &&
               status != CacheItem.CacheStatus.PLAYING;
    }
    
    /**
     * Narrower than isQueuedOrDownloading: a QUEUED item gives false here.
     */
    private boolean isDownloading(String uri)
    {
        if (cacheService == null)
        {
            return false;
        }
        
        CacheItem.CacheStatus status = cacheService.getItemStatus(uri);
        
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }
    
    private boolean isQueuedOrDownloading(String uri)
    {
        if (cacheService == null)
        {
            return false;
        }
        
        CacheItem.CacheStatus status = cacheService.getItemStatus(uri);
        
        return status == CacheItem.CacheStatus.QUEUED ||
               status == CacheItem.CacheStatus.DOWNLOADING;
    }
    
    /**
     * Records PAUSED in the cache before asking the player to pause, and does nothing when another
     * track or playlist is loaded.
     */
    private void pausePlayback()
    {
        boolean isEpisodeActive = 
                audioService != null && 
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
        if (isEpisodeActive)
        {
            if (cacheService != null)
            {
                cacheService.setItemStatus(getEpisodeUri(), CacheItem.CacheStatus.PAUSED);
            }

            // Send a message to the audio service
            Intent pauseIntent = new Intent("com.mivorio.dev847738.app989449.audio.action.PAUSE", null, 
                    getApplicationContext(), AudioService.class);
            // The pause reaches the player as a startService command; the screen updates when the
            // STATE_CHANGED broadcast comes back.
            startService(pauseIntent);
        }
    }
    
    /**
     * Returns the seek bar progress in milliseconds, or 0 without a seek bar. Play requests pass
     * it as SEEK_TO, so playback starts where the thumb was left.
     */
    private int getSeekPosition()
    {
        int item = 0;
        if (getSeekBar() != null)
        {
            item = seekBar.getProgress();
        }
        return item;
    }
    
    /**
     * Starts the shown episode as a local play, a cached play, a stream or a download followed by
     * play. Live streams, and items that are neither local, asset nor remote, fall through without
     * any action.
     */
    private void playEpisode(PlayerType requestedPlayerType)
    {
        // An index that isValidIndex rejects returns here, before the player's playlist is
        // touched.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }
        
        // The player gets this playlist and cache use before the play intent is sent, so the
        // intent's TRACK_INDEX goes out with this playlist in place.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }
    
        AudioItem episode = playlist.getItem(trackIndex);
        if (episode == null)
        {
            return;
        }
        
        if (episode.isLocalFile() || episode.isAsset())
        {
            // Always play fully downloaded items from cache
            Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, 
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
            // The same position is stored as the item's progress, so the saved position matches
            // the one the player is asked to seek to.
            int progress = getSeekPosition();
            intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", progress);
            if (cacheService != null)
            {
                cacheService.setItemProgress(episode.uri, progress);
            }
                        
            updateStatusText(CacheItem.CacheStatus.PLAYING);
            // Sends the intent, and also binds if the player is not yet connected.
            startAndBindService(intent);
        }
        else if (!episode.type.isLiveStream() && episode.isRemote())
        {
            // It can be downloaded so handle the download cases
            if (cacheService != null)
            {
                if (cacheService.isCached(episode.uri))
                {
                    // Always play cached/downloaded items from cache
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, 
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
                    int progress = getSeekPosition();
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", progress);
                    cacheService.setItemProgress(episode.uri, progress);
                    
                    // If the current episode is still being streamed then show it as streaming
                    if (audioService != null && 
                        isCurrentEpisode(audioService.getCurrentItem().uri) &&
                        audioService.isStreaming())
                    {
                        // Even for a cached file, the status reads STREAMING while the player is
                        // still streaming this same episode.
                        updateStatusText(CacheItem.CacheStatus.STREAMING);
                    }
                    else
                    {
                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                    }
                    startAndBindService(intent);
                }
                else if (requestedPlayerType == PlayerType.STREAM)
                {
                    // A stream request for an uncached remote item; the STREAM type comes from
                    // playMode or from the context menu's Stream entry.
                    Intent intent = new Intent("com.mivorio.dev847738.app989449.audio.action.PLAY", null, 
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 2);
                    int progress = getSeekPosition();
                    intent.putExtra("com.mivorio.dev847738.app989449.extra.SEEK_TO", progress);
                    cacheService.setItemProgress(episode.uri, progress);
                    
                    // If the current episode is playing locally then this is not streaming
                    if (audioService != null && 
                        isCurrentEpisode(audioService.getCurrentItem().uri) &&
                        audioService.isPlayingFromCache())
                    {
                        // The reverse case: a stream request shows PLAYING when the player already
                        // plays this episode from cache.
                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                    }
                    else
                    {
                        updateStatusText(CacheItem.CacheStatus.STREAMING);
                    }
                    startAndBindService(intent);
                }
                else if (canDownload(episode.uri))
                {
                    // Otherwise download and then play from cache
                    String url = episode.uri;
                    // An empty URL leaves nothing to download, and the request ends silently.
                    if (url != null && url.length() > 0)
                    {
                        if (ConnectivityHelper.isExternalStorageAvailable())
                        {
                            // Save the seek position for when the download has completed
                            cacheService.setItemProgress(episode.uri, getSeekPosition());
                            // Start downloading this file with autoplay requested
                            if (!cacheService.startDownload(url, false, true,
                                    Podcast_1611054950_a74fe92885.buildPlayPendingIntent(this, playlist, trackIndex, episode.title, RequestCodeSource.next())))
                            {
                                // startDownload returning false is reported with a toast. The play
                                // PendingIntent gets a fresh request code, as in the context menu.
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else
            {
                // Every remote path needs the cache service, so an unbound cache reports an error
                // instead of streaming. Local items do not need it.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item, so
     * callers get a non-null value to compare against.
     */
    private String getEpisodeUri()
    {
        String uri = "";
        if (playlist != null)
        {
            AudioItem episode = playlist.getItem(trackIndex);
            if (episode != null)
            {
                uri = episode.uri;
            }
        }
        
        return uri;
    }
    
    /**
     * Null or empty input gives false before any comparison with the shown item's URI.
     */
    private boolean isCurrentEpisode(String uri)
    {
        boolean itemIsEpisode = false;
    
        if (uri != null && uri.length() > 0)
        {
            itemIsEpisode = uri.equals(getEpisodeUri());
        }
        
        return itemIsEpisode;
    }
    
    private void updateStatusText(CacheItem.CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            // STOPPED and READY clear the text; every other status shows its label.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }
    
    /**
     * NONE when the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheState(String uri)
    {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null)
        {
            status = cacheService.getItemStatus(uri); 
        }
        
        return status;
    }
    
    /**
     * Shows free text, such as buffering or download progress, in the view that updateStatusText
     * also writes, so the next status update replaces it.
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(message);
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    
    /**
     * Makes selectedTrack the shown episode, refreshes every view from it, then syncs status,
     * progress, menus and buttons. It returns early without a playlist and changes nothing when
     * the playlist has no item at selectedTrack.
     */
    private void loadTrack(int selectedTrack)
    {
        if (playlist == null)
        {
            return;
        }
        
        AudioItem episode = playlist.getItem(selectedTrack);
        if (episode != null)
        {
            trackIndex = selectedTrack;
            String title = episode.title;
            String description = episode.description;
            
            String dateString = "";
            String dateText = episode.date;
            // A date that parses becomes relative text at minute resolution with abbreviated month
            // and relative units; a date that fails to parse is shown as given.
            if (dateText != null && dateText.length() > 0)
            {
                Date date = DateParser.parse(dateText);
                Date now = new Date();
                if (date != null)
                {
                    CharSequence displayDate = DateUtils.getRelativeTimeSpanString(
                            date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                    
                    dateString = displayDate.toString();
                }
                else
                {
                    dateString = dateText;
                }
            }

            TextView titleText = (TextView)findViewById(R.id.title_text);
            if (titleText != null)
            {
                titleText.setText(title);
            }
    
            String fullTrackTitle = "";
            TextView trackText = (TextView)findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null)
            {
                // Shown one-based: index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
                fullTrackTitle = getString(R.string.x_of_y, 
                        (trackIndex + 1), playlist.size());
            
                if (trackText != null)
                {
                    trackText.setText(fullTrackTitle);
                    trackText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (trackText != null)
                {
                    trackText.setVisibility(View.GONE);
                }
            }

            TextView dateText2 = (TextView)findViewById(R.id.date_text);
            // The date line is hidden when there is no date text.
            if (dateString != null && dateString.length() > 0)
            {
                if (dateText2 != null)
                {
                    dateText2.setText(dateString);
                    dateText2.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (dateText2 != null)
                {
                    dateText2.setVisibility(View.GONE);
                }
            }
    
            TextView descriptionText = (TextView)findViewById(R.id.description_text);
            if (descriptionText != null)
            {
                if (description != null)
                {
                    descriptionText.setText(description);
                }
                else
                {
                    descriptionText.setText(getString(R.string.no_description));
                }
            }
            
            // A null artist counts as empty, which hides the heading, the rule and the text.
            String artist = episode.artist != null ? episode.artist : "";
    
            TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
            View artistLine = (View)findViewById(R.id.artist_line);
            TextView artistText = (TextView)findViewById(R.id.artist_text);
            if (artist.length() > 0)
            {
                if (artistHeadingText != null)
                {
                    artistHeadingText.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null)
                {
                    artistText.setText(artist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeadingText != null)
                {
                    artistHeadingText.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }
            
            // Show the cache status of the episode
            updateCacheState(episode.uri);
            // The download bar stays visible only while the episode is still DOWNLOADING.
            if (getCacheState(episode.uri) != CacheItem.CacheStatus.DOWNLOADING)
            {
                hideDownloadProgress();
            }
            
            // Stored progress above 0 is put on the seek bar; zero leaves the bar as it was.
            restoreSavedProgress(episode.uri);
            
            // Duration is in seconds and becomes milliseconds for the seek bar max, so 1800
            // becomes 1800000. A duration of 0 or less leaves the total time and the max as they
            // were.
            if (episode.duration > 0)
            {
                setTotalTime(TimeFormatter.formatDuration(episode.duration));
                
                // Use the episode duration as the seek bar max
                if (getSeekBar() != null)
                {
                    seekBar.setMax(episode.duration * 1000);
                }
            }
    
            // Menu items, buttons and status are synced last because they depend on the trackIndex
            // set above.
            updateGotoCurrentItem();
            updateDownloadMenuItems();
            
            // Set the play/pause/stop state if it's not idle
            syncPlaybackState();
            
            getActivityTitleForAnalytics();
            // Logs a Show Track event under the podcast label resolved from analyticsId.
            Analytics.trackEvent("Podcast (" + AudioLabelFormatter.getLabel(this, analyticsId) + ")", "Show Track", title);        
        }
    }
    
    /**
     * Goto is kept visible only when the player holds this playlist and the playlist's current
     * item is not the shown one. The menu is invalidated only when the visibility actually
     * changes.
     */
    private void updateGotoCurrentItem()
    {
        if (gotoCurrentItem != null)
        {
            boolean currentMenuState = gotoCurrentItem.isVisible();
            
            boolean correctMenuState = audioService != null && trackIndex != -1 && 
                                       isPlaylistPlaying() && !isCurrentTrack();
    
            if (currentMenuState != correctMenuState)
            {
                gotoCurrentItem.setVisible(correctMenuState);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Applies the onPrepareOptionsMenu rules outside the menu callback. Each item is changed only
     * when its visibility differs, and the menu is invalidated once if any changed. Cancel here
     * follows isDownloading, so it tracks DOWNLOADING alone, whereas onPrepareOptionsMenu also
     * counts QUEUED.
     */
    private void updateDownloadMenuItems()
    {
        boolean needsUpdate = false;
        if (cacheService != null && playlist != null)
        {
            String uri = getEpisodeUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !cacheService.isCached(uri); 
            boolean correctState;
            boolean currentState;
            if (downloadItem != null)
            {
                currentState = downloadItem.isVisible();
                correctState = isDownloadable && canDownload(uri);
                if (currentState != correctState)
                {
                    needsUpdate = true;
                    downloadItem.setVisible(correctState);
                }
            }
            if (cancelDownloadItem != null)
            {
                currentState = cancelDownloadItem.isVisible();
                correctState = isDownloadable && isDownloading(uri);
                if (currentState != correctState)
                {
                    needsUpdate = true;
                    cancelDownloadItem.setVisible(correctState);
                }
            }
            if (deleteItem != null)
            {
                currentState = deleteItem.isVisible();
                correctState = item != null && item.isRemote() && cacheService.isCached(getEpisodeUri());
                if (currentState != correctState)
                {
                    needsUpdate = true;
                    deleteItem.setVisible(correctState);
                }
            }
        }
        else
        {
            // Without a cache service or a playlist, any visible download, cancel or delete item
            // is hidden.
            if (downloadItem != null && downloadItem.isVisible())
            {
                needsUpdate = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                needsUpdate = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                needsUpdate = true;
                deleteItem.setVisible(false);
            }
        }
        
        if (needsUpdate)
        {
            supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Falls back when the cache has no record. With fallback PLAYING, a status of NONE or an
     * unbound service gives PLAYING, while DOWNLOADED stays DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveCacheState(String uri, CacheItem.CacheStatus fallback)
    {
        CacheItem.CacheStatus state = CacheItem.CacheStatus.NONE;
        if (cacheService != null)
        {
            state = cacheService.getItemStatus(uri);
        }
        
        if (state == CacheItem.CacheStatus.NONE)
        {
            state = fallback;
        }
        
        return state;
    }
    
    /**
     * Brings the buttons, blinking and status in line with the player's current state when a track
     * is loaded. It does not check that the player is on the shown track.
     */
    private void syncPlaybackState()
    {
        if (audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());
    
            AudioService.PlaybackState newMediaState =
                    audioService.getState();
            if (newMediaState == AudioService.PlaybackState.Playing)
            {
                updateProgressUi();
                stopBlinking();
                updateStatusText(resolveCacheState(getEpisodeUri(), CacheItem.CacheStatus.PLAYING));
            }
            else if (newMediaState == AudioService.PlaybackState.Paused)
            {
                // Paused: the current time blinks and the status reads PAUSED.
                startBlinking();
                updateStatusText(CacheItem.CacheStatus.PAUSED);
            }
            else if (newMediaState == AudioService.PlaybackState.Stopped)
            {
                // Stopped: progress goes back to 0:00, and the status falls back to STOPPED, which
                // updateStatusText shows as empty, unless the cache holds a status.
                resetProgress();
                stopBlinking();
                updateStatusText(resolveCacheState(getEpisodeUri(), CacheItem.CacheStatus.STOPPED));
            }
            else if (newMediaState == AudioService.PlaybackState.Preparing)
            {
                stopBlinking();
                
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote())
                    {
                        // Buffering is shown only for remote items that are not cached.
                        boolean isLocalCachedFile = cacheService != null && cacheService.isCached(item.uri);
                        
                        if (!isLocalCachedFile)
                        {
                            // If the file is being streamed rather than being loaded
                            // from the cache display the buffering message
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }
    
    private void updateCacheState(String uri)
    {
        if (cacheService != null)
        {
            CacheItem.CacheStatus state = cacheService.getItemStatus(uri);
            updateStatusText(state);
        }
    }
    
    /**
     * Only progress above 0 is applied, so an item without a record leaves the bar unchanged.
     */
    private void restoreSavedProgress(String uri)
    {
        // Restore the progress for this item if we have a cache record of it
        if (cacheService != null)
        {
            int progress = cacheService.getItemProgress(uri);
            if (progress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }
    
    /**
     * Resets the seek bar and the time text; the text is reset even when there is no seek bar.
     */
    private void resetProgress()
    {
        // Reset play position
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Puts either the player's live position or the stored progress on the seek bar, reattaches
     * the seek listener and updates the buttons. Unlike getSeekBar, it looks the seek bar up on
     * every call, and without the seek bar or the player it stops there.
     */
    private void updateProgressUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
        {
            return;
        }

        // Only continue if we're playing the same track as the one we're showing        
        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
        // The live position is used only when the player is prepared and holds the shown track;
        // otherwise the stored progress is shown.
        if (!audioService.isPrepared() || !isSameTrack)
        {
            // This track isn't loaded in the player so show the progress saved in the cache
            AudioItem item = null;
            if (playlist != null)
            {
                item = playlist.getItem(trackIndex);
            }
            if (cacheService != null && item != null)
            {
                int progress = cacheService.getItemProgress(item.uri);
                if (progress > 0)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
            {
                // Without a cache service or an item, the bar is zeroed but the time text is left
                // as it was.
                seekBar.setProgress(0);
            }
        }
        else
        {
            // The player's duration replaces the max that loadTrack derived from the episode
            // metadata.
            seekBar.setMax(audioService.getDuration());
            
            int position = audioService.getPosition();
            if (position > 0)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
            else 
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration > 0)
            {
                setTotalTime(TimeFormatter.formatMillis(duration));
            }
            else
            {
                setTotalTime("0:00");
            }

            // Starts the once-per-second progressUpdater loop while playing.
            if (audioService.isPlaying()) 
            {
                // Find out again in a second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        
        // The listener is replaced on every call, and only changes made by the user are acted on.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // A drag seeks the player only for the shown track. The time text and the
                    // stored progress always follow the thumb, so a later play starts from the
                    // chosen point through SEEK_TO.
                    if (fromUser && audioService != null)
                    {
                        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
                        if (isSameTrack)
                        {
                            // Only send the fromUser seek message if we are playing this track
                            audioService.seekTo(progress);
                        }

                        // Show updated time value as thumb is dragged
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(getEpisodeUri(), progress);
                        }
                    }
                }
    
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
    
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

        // Pause is shown only while the player is playing the shown track.
        updatePlayPauseButtons(audioService.isPlaying() && isSameTrack);
    }
    
    /**
     * Shows exactly one of play or pause and points the buttons container's click at the matching
     * listener.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Finds the total-time view lazily and writes the text when the view exists.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(time);
        }
    }
    
    private void setCurrentTime(String time)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(time);
        }
    }

    /**
     * Sends the play intent and, if not connected, binds with the same intent so that
     * onServiceConnected refreshes the UI. When already connected, the progress is refreshed
     * directly.
     */
    private void startAndBindService(Intent intent)
    {
        startService(intent);
        
        if (!audioConnected)
        {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateProgressUi();
        }
    }

    private void startBlinking()
    {
        if (blinkHandler != null)
        {
            blinkHandler.start();
        }
    }

    /**
     * Blinking is stopped only when the time text exists, and the text is then left visible.
     */
    private void stopBlinking()
    {
        // Stop blinking and leave the current time visible
        if (blinkHandler != null && currentTimeText != null)
        {
            blinkHandler.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Reacts to player broadcasts. State changes update buttons, blinking and status; position
     * changes move the seek bar and store progress; track changes load the new track; and errors
     * show ERROR.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev847738.app989449.extra.CURRENT_ITEM");
                // The state applies to this screen only for player type 2 with a current item,
                // when the playlist's current index equals the shown one and that item matches the
                // broadcast's. Any other state change resets the view to idle.
                if (playerType == 2 && playlist != null && currentItem != null &&
                    playlist.getCurrentIndex() == trackIndex && 
                    currentItem.matches(playlist.getCurrentItem()))
                {
                    // valueOf needs the extra to be an exact PlaybackState name; a null or unknown
                    // name throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    // Same per-state handling as syncPlaybackState, but driven by the broadcast
                    // state instead of the service's.
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateProgressUi();
                        stopBlinking();
                        updateStatusText(resolveCacheState(getEpisodeUri(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        stopBlinking();
                        updateStatusText(resolveCacheState(getEpisodeUri(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        stopBlinking();
                        
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote())
                            {
                                boolean isLocalCachedFile = cacheService != null && cacheService.isCached(item.uri);
                                
                                if (!isLocalCachedFile)
                                {
                                    // If the file is being streamed rather than being loaded
                                    // from the cache display the buffering message
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    
                    // Only update the goto-current-track item when playing
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoCurrentItem();
                    }
                }
                else
                {
                    // A broadcast for another item or player type resets progress to 0:00, shows
                    // play and stops blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev847738.app989449.broadcast.POSITION_CHANGED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                // Position broadcasts are matched by URI, not by index.
                if (isCurrentEpisode(uri))
                {
                    int position = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    
                    // The position is also stored, so reopening this episode shows it.
                    if (cacheService != null)
                    {
                        cacheService.setItemProgress(uri, position);
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update
            }
            else if ("com.mivorio.dev847738.app989449.broadcast.TRACK_CHANGED".equals(action))
            {
                int index = intent.getIntExtra("com.mivorio.dev847738.app989449.extra.TRACK_INDEX", -1);
                // A missing extra gives -1, which loadTrack ignores unless the playlist returns an
                // item for it. Track changes of another playlist are ignored.
                if (index != trackIndex && isPlaylistPlaying())
                {
                    loadTrack(index);
                }
            }
            else if ("com.mivorio.dev847738.app989449.broadcast.ERROR".equals(action))
            {
                // ERROR is shown only while the player is bound.
                if (audioService != null)
                {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    } // AudioServiceReceiver

    /**
     * Handles downloader progress, cancellation and errors for the shown episode's URI by updating
     * the status text, the download bar and the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    String currentEpisode = getEpisodeUri();
                    if (uri.equals(currentEpisode))
                    {
                        long bytesRead = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev847738.app989449.extra.TOTAL_BYTES", 0);
                        // With a known total, the text shows x of y and the bar is filled in
                        // progress units; it hides once progress reaches max, for example equal
                        // values for read and total bytes. An unknown total of 0 shows only the
                        // bytes read so far.
                        if (totalBytes > 0)
                        {
                            setStatusMessage(TimeFormatter.formatProgress(context, bytesRead, totalBytes, 
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progress = TimeFormatter.toProgressUnits(bytesRead);
                            int max = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null)
                            {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                boolean isDownloading = progress < max;
                                downloadProgress.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            setStatusMessage(TimeFormatter.formatBytes(context, bytesRead, 
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        
                        // Refreshed on every progress event so that the download and cancel items
                        // follow the status.
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    String currentEpisode = getEpisodeUri();
                    if (uri.equals(currentEpisode))
                    {
                        // User cancelled so just reset
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        // A cancelled download hides the bar and restores the download item.
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    String currentEpisode = getEpisodeUri();
                    if (uri.equals(currentEpisode))
                    {
                        // A non-empty message is shown through error_message; otherwise the
                        // generic ERROR label is shown.
                        String message = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            message = context.getString(R.string.error_message, message);
                            setStatusMessage(message);
                        }
                        else
                        {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    } // FileDownloaderReceiver

    /**
     * Handles cache service broadcasts for the shown episode: loads, downloads, deletes,
     * cancellations, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILENAME");
                // Either the shared cache file or this podcast's file counts; other files are
                // ignored.
                boolean isAppFile = fileName != null && 
                        (fileName.equals("audio_cache.dat") || 
                         fileName.equals("Podcast_1611054950_a74fe92885_cache.dat"));
                if (isAppFile)
                {
                    // App level cache file loaded so update cancel download and delete items
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    String currentEpisode = getEpisodeUri();
                    if (uri.equals(currentEpisode))
                    {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev847738.app989449.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // DOWNLOADED and ALREADY_IN_CACHE end the same way: the bar is hidden, the menus
                // are refreshed, the status reads DOWNLOADED, and a DOWNLOADED record is written.
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    String currentEpisode = getEpisodeUri();
                    if (uri.equals(currentEpisode))
                    {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        
                        // Record the downloaded status together with the current playback position
                        if (cacheService != null && playlist != null)
                        {
                            // -1 means the shown track is not loaded in the player, and then only
                            // the status is written. A live position, even 0, is stored together
                            // with the status.
                            int currentPosition = -1;
                            
                            if (isCurrentTrackActive())
                            {
                                currentPosition = audioService.getPosition();
                            }
                            
                            if (currentPosition != -1)
                            {
                                cacheService.setItemState(uri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else
                            {
                                cacheService.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    String currentEpisode = getEpisodeUri();
                    if (uri.equals(currentEpisode))
                    {
                        // The deleted message stays for 4500 ms, after which the runnable restores
                        // a status from the player state or the cache.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null)
                        {
                            // Runs after the delay with whatever the fields hold by then. After
                            // onStop both services are null, and only the menu update runs. The
                            // player checks do not look at which track is loaded.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Check the state of the current track and update
                                    // the status text accordingly
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            updateStatusText(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            updateStatusText(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if (cacheService != null)
                                        {
                                            updateStatusText(cacheService.getItemStatus(getEpisodeUri()));
                                        }
                                    }
                                    else if (cacheService != null)
                                    {
                                        updateStatusText(cacheService.getItemStatus(getEpisodeUri()));
                                    }
                                    
                                    updateDownloadMenuItems();
                                }
                            }, 4500L);
                        }
                        // The toast uses the activity as its context rather than the receiver's
                        // context.
                        Toast.makeText(Podcast_1611054950_a74fe92885_Episode.this, 
                                context.getString(R.string.downloaded_file_deleted), 
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    String currentEpisode = getEpisodeUri();
                    if (uri.equals(currentEpisode))
                    {
                        // User cancelled so just reset
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.ERROR".equals(action))
            {
                // ERROR and STATUS_CHANGE carry the URI in the FILE extra, whereas the other cache
                // actions use FROM_URI.
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if (uri != null && uri.length() > 0)
                {
                    String currentEpisode = getEpisodeUri();
                    if (uri.equals(currentEpisode))
                    {
                        String message = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            message = context.getString(R.string.error_message, message);
                            setStatusMessage(message);
                        }
                        else
                        {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev847738.app989449.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.FILE");
                if (uri != null && uri.length() > 0)
                {
                    String currentEpisode = getEpisodeUri();
                    if (uri.equals(currentEpisode))
                    {
                        String statusName = intent.getStringExtra("com.mivorio.dev847738.app989449.extra.STATUS");
                        if (statusName != null)
                        {
                            // valueOf needs an exact CacheStatus name; an unknown name throws.
                            CacheItem.CacheStatus state = CacheItem.CacheStatus.valueOf(statusName);
                            updateStatusText(state);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    } // AudioCacheServiceReceiver
    
    /**
     * Plays with the preferred player type and logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611054950_a74fe92885");
        }
    };
}
