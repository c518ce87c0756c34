/*
 * Parameterized Robolectric tests that run once for each podcast section listed in sections(),
 * resolving each section's list and Episode activity classes by name. Before each test,
 * StandInServer serves the feeds, every media source reports three minutes, and a receiver records
 * the last word of each PlaylistManager broadcast in heard. After each test, every opened screen,
 * the services and that receiver are torn down. The tests open the list through the home, wait on
 * heard or on service state with services.runUntil, and call services.deliver after each action
 * before reading views.
 */
package com.mivorio.dev847738.app989449;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev847738.standin.StandInServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 7 to 12 of a podcast section, opened from the home: its list (Podcast_X), its Episode
 * screen (Podcast_X_Episode) and its PlaylistManager, with the section's feed on the stand-in
 * server. A section joins by one line in sections().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastTest {
    /**
     * The app's package prefix; section class names, broadcast actions and preference file names
     * are formed by appending to it.
     */
    private static final String APP = "com.mivorio.dev847738.app989449.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> sections() {
        // Each row's six values feed the constructor's parameters in order, and the first, the
        // section's class name, also names the test.
        return Arrays.asList(new Object[][] {
            // section, its title on the home, its episodes, the first one's title, description, length
            {"Podcast_1611054720_ef80d61f89", "Tech Talk", 3, "Caching audio",
                "How an episode is kept for listening offline", "0:05"},
            {"Podcast_1611070095_5b8deccac2", "Science Weekly", 3, "Why the sky is blue",
                "Light, air and the scattering of short waves", "0:04"},
            {"Podcast_1611070291_4c2e44c6d4", "Kitchen Notes", 3, "Bread without a mixer",
                "Flour, water, salt and a long night", "0:05"},
            {"Podcast_1611070417_01f515ed5b", "Book Club", 3, "Letters in novels",
                "Stories told through the letters their people write", "0:05"},
            {"Podcast_1611070871_013703daba", "Garden Hours", 3, "Compost in a small yard",
                "Turning kitchen scraps into soil", "0:05"},
            {"Podcast_1610990882_32255073da", "Morning Briefing", 3, "The day ahead",
                "Weather, traffic and what to expect this morning", "0:05"},
            {"Podcast_1611054950_a74fe92885", "History Hour", 3, "The printing press",
                "How movable type changed what people could read", "0:05"},
            {"Podcast_1611071571_4c754ad801", "Money Minutes", 3, "A budget in five lines",
                "Where the money goes each month, written down", "0:05"},
            {"Podcast_1611071986_037a3ff439", "Music Corner", 3, "The sound of the cello",
                "How a cello is made and why it sings", "0:05"},
            {"Podcast_1611071720_d6e99d30d5", "Sports Roundup", 3, "Cup final recap",
                "Every goal of the final, one by one", "0:05"},
            {"Podcast_1611071082_2b9d2e6ed9", "Travel Diaries", 3, "Night train north",
                "Twelve hours, three borders and one shared sleeper", "0:05"},
            {"Podcast_1611071245_40396a0322", "Health Matters", 3, "Sleep first",
                "Why a regular bedtime does more than an early one", "0:05"},
        });
    }

    private final String section;
    private final String title;
    private final int episodes;
    private final String firstTitle;
    private final String firstDescription;
    private final String firstLength;
    private final Class<? extends Activity> listClass;
    private final Class<? extends Activity> episodeClass;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the action suffixes in arrival order, and the tests compare its toString with expected
     * sequences.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so APP + section +
            // ".PlaylistManager.broadcast.PLAYLIST_SAVED" is recorded as PLAYLIST_SAVED.
            heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    /**
     * Every controller opened through open() is kept so stop() can destroy it, and a test that
     * closes one itself removes it first.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private Services services;
    private AudioService audio;
    private AudioCacheService cache;
    private Activity list;

    public PodcastTest(String section, String title, int episodes, String firstTitle, String firstDescription,
            String firstLength) throws Exception {
        this.section = section;
        this.title = title;
        this.episodes = episodes;
        this.firstTitle = firstTitle;
        this.firstDescription = firstDescription;
        this.firstLength = firstLength;
        // Class.forName fails construction with ClassNotFoundException when a section lacks its
        // list or _Episode class, and asSubclass fails with ClassCastException when the class is
        // not an Activity.
        listClass = Class.forName(APP + section).asSubclass(Activity.class);
        episodeClass = Class.forName(APP + section + "_Episode").asSubclass(Activity.class);
    }

    @Before
    public void start() throws Exception {
        StandInServer.start();
        // the device: every source plays, three minutes long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        services = new Services();
        audio = services.get(AudioService.class);
        cache = services.get(AudioCacheService.class);
        String manager = APP + section + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        // An IntentFilter matches only when every category of the intent is in the filter, so the
        // default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(manager + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(managerReceiver, filter);
    }

    /** The screens, services and broadcast receivers are static or app-wide: leave none behind. */
    @After
    public void stop() {
        for (ActivityController<? extends Activity> screen : screens) {
            // Each screen goes through pause, stop and destroy in that order, as a finishing
            // activity would.
            screen.pause().stop().destroy();
        }
        services.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(managerReceiver);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() creates, starts and resumes the activity, and the controller is stored for
        // teardown before the activity is returned.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Taps the section on the home and waits until its PlaylistManager has saved its list, or failed. */
    private void openList() throws Exception {
        // Cleared first so the wait below cannot be satisfied by a broadcast from an earlier load.
        heard.clear();
        list = open(listClass, HomeTest.tapSection(title));
        // ERROR also ends the wait, so a feed that fails returns here as well.
        services.runUntil(() -> heard.contains("PLAYLIST_SAVED") || heard.contains("ERROR"));
        services.deliver();
    }

    private PlaylistStatus status() {
        // Mode 0 is Context.MODE_PRIVATE. With nothing stored, the default "UNKNOWN" is parsed,
        // and valueOf throws IllegalArgumentException for any text that names no PlaylistStatus
        // constant.
        String saved = app.getSharedPreferences(APP + section + ".PlaylistManager", 0).getString("STATUS", "UNKNOWN");
        return PlaylistStatus.valueOf(saved);
    }

    private RecyclerView rows() {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    /** The row at this position, scrolled into view. */
    private View row(int position) {
        rows().scrollToPosition(position);
        // Without this frame the scrolled row is not laid out, findViewHolderForAdapterPosition
        // returns null, and the next line fails with a NullPointerException.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // a frame: the rows' layout
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioItem item(int position) {
        // The adapter is cast to EpisodeAdapter to reach the AudioItem behind a row, whose uri and
        // title are compared with the service's current item and with shared text.
        return (AudioItem) ((EpisodeAdapter) rows().getAdapter()).getItem(position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Picks an item of a view's context menu, as a long press and a tap on it do. */
    static void pickContextItem(Activity screen, View view, String item) {
        // createContextMenu fills the builder through the view's context-menu callbacks. Items are
        // then matched by title text, the first match goes to the screen's onContextItemSelected,
        // and a missing title fails with AssertionError.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (item.equals(entry.getTitle().toString())) {
                screen.onContextItemSelected(entry);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    private void contextMenu(Activity screen, View view, String item) throws Exception {
        pickContextItem(screen, view, item);
        services.deliver();
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        services.deliver();
    }

    /** A row tap: the interstitial stand-in runs the launch of the row's Episode screen at once. */
    private Activity openEpisode(int position) throws Exception {
        row(position).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // TRACK_INDEX defaults to -1 when absent, which equals no position, so the row must pass
        // its own position.
        assertEquals(position, intent.getIntExtra("TRACK_INDEX", -1));
        // Robolectric only records the intent, so the Episode screen is built from it here and
        // tracked for teardown.
        Activity episode = open(episodeClass, intent);
        services.deliver();
        return episode;
    }

    private String shared(Activity screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        // Only a direct ACTION_SEND passes, and the shared text is read from its EXTRA_TEXT.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void job7_theFeedLoadsThroughTheManagerARefreshExpandsAgainAndALaterStartLoadsTheSavedList()
            throws Exception {
        openList();
        // A first start finds no saved list, so the manager expands the feed and then saves the
        // result.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertEquals(episodes, rows().getAdapter().getItemCount());
        assertEquals(firstTitle, text(row(0), R.id.title_text));
        assertEquals(firstDescription, text(row(0), R.id.description_text));

        heard.clear();
        shadowOf(list).clickMenuItem(R.id.refresh);
        services.runUntil(() -> heard.contains("PLAYLIST_SAVED"));
        // A refresh skips the load and goes straight to expanding the feed again.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());

        // the screen goes; a new one reads the list saved on the way out, without the feed
        // (the status is still SAVED from the refresh: wait for this save's own broadcast)
        heard.clear();
        // Removed from screens so stop() does not destroy it a second time.
        screens.remove(0).pause().stop().destroy();
        services.runUntil(() -> heard.contains("PLAYLIST_SAVED"));
        openList();
        // LOADED now takes the place of NOT_LOADED and EXPANDED.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heard.toString());
        assertEquals(firstTitle, text(row(0), R.id.title_text));
        assertEquals(null, item(episodes - 1).description); // the feed gives the last one none
    }

    @Test
    public void job7_aFeedThatCannotBeFetchedEndsInErrorExpanding() throws Exception {
        // The JVM-wide default selector is kept so the finally block can restore it even if
        // openList throws, leaving later tests with direct connections.
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() { // the network is down: nothing answers
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, the feed's included, is sent through this one proxy address.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, java.io.IOException e) {
            }
        });
        try {
            openList();
        } finally {
            ProxySelector.setDefault(direct);
        }
        // After the failed expansion nothing is saved, the stored status is ERROR_EXPANDING, and
        // the list never gets an adapter.
        assertEquals("[PLAYLIST_NOT_LOADED, ERROR]", heard.toString());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(null, rows().getAdapter());
    }

    @Test
    public void job8_aRowStreamsThroughTheServiceTheButtonsMoveItAndTheEpisodeSeeksAndStopsIt() throws Exception {
        openList();
        // Stream plays row 1 from its remote URI, so isStreaming must be true.
        contextMenu(list, row(1), "Stream");
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(item(1).uri, audio.getCurrentItem().uri);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS); // the bar follows the episode
        // Two seconds of main-looper time move the current-time text to 0:02.
        assertEquals("0:02", text(list.getWindow().getDecorView(), R.id.time_current));
        assertEquals(180000, ((SeekBar) list.findViewById(R.id.seekbar)).getMax());
        click(list, R.id.pause);
        assertTrue(audio.isPaused());
        click(list, R.id.play);
        assertTrue(audio.isPlaying());
        // next and prev move from item 1 to item 2 and back, following the order of the list's
        // rows.
        click(list, R.id.next);
        assertEquals(item(2).uri, audio.getCurrentItem().uri);
        click(list, R.id.prev);
        assertEquals(item(1).uri, audio.getCurrentItem().uri);
        click(list, R.id.stop);
        assertTrue(audio.isStopped());

        Activity episode = openEpisode(1);
        click(episode, R.id.play);
        assertTrue(audio.isPlaying());
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true at 60000 ms, as a drag would call it,
        // and the looper is then idled so the seek reaches the service.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, audio.getPosition());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // 60 s from the seek plus 2 s of looper time gives 1:02.
        assertEquals("1:02", text(episode.getWindow().getDecorView(), R.id.time_current));
        assertEquals("Playing", text(episode.getWindow().getDecorView(), R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.stop);
        services.deliver();
        assertTrue(audio.isStopped());
        assertEquals("", text(episode.getWindow().getDecorView(), R.id.status_text)); // stopped: no status
    }

    @Test
    public void job9_aDownloadFillsTheCacheWithProgressThenPlaysFromItAndIsCancelledOrDeleted() throws Exception {
        // External storage is reported as mounted before the list opens, so the downloads below
        // run with it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openList();
        // Stops the episode that starts by itself on a fresh start, so the next play comes from
        // the download.
        shadowOf(list).clickMenuItem(R.id.stop);
        String uri = item(0).uri;
        contextMenu(list, row(0), "Download and play");
        services.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isPlayingFromCache());
        assertEquals("Downloaded", text(row(0), R.id.status_text));
        // The path after the base URL names the file under StandInServer.DATA, so the cached copy
        // must match the served bytes exactly.
        String served = uri.substring(StandInServer.BASE_URL.length());
        assertArrayEquals(Files.readAllBytes(new File(StandInServer.DATA, served).toPath()),
                Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
        // offline, the list shown again keeps the download
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back once the offline restart is
        // checked.
        NetworkInfo online = network.getActiveNetworkInfo();
        screens.get(0).pause().stop();
        shadowOf(network).setActiveNetworkInfo(null);
        // restart and resume bring the same screen back with no active network, and 500 ms of
        // services time lets it reload the list.
        screens.get(0).restart().resume();
        services.runFor(500);
        shadowOf(network).setActiveNetworkInfo(online);
        assertTrue(cache.isCached(uri));

        // the Episode screen shows the progress of its own download, and cancels one
        Activity episode = openEpisode(1);
        List<String> progress = new ArrayList<>();
        // Registered once the Episode screen is open, so it records that screen's status text at
        // each progress broadcast.
        IntentFilter filter = new IntentFilter(APP + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(text(episode.getWindow().getDecorView(), R.id.status_text));
            }
        }, filter);
        shadowOf(episode).clickMenuItem(R.id.download);
        services.runUntil(() -> cache.isCached(item(1).uri));
        // The backreference \1 requires both numbers to be equal, as in "Downloading 40 of 40", so
        // the last progress seen is a complete one. The whole list is the failure message.
        assertTrue(progress.toString(), progress.get(progress.size() - 1).matches("Downloading (.+) of \\1"));
        assertEquals("Downloaded", text(episode.getWindow().getDecorView(), R.id.status_text));

        Activity last = openEpisode(2);
        shadowOf(last).clickMenuItem(R.id.download);
        // Robolectric records the started service instead of running it, so the download intent is
        // held and the test chooses when it runs.
        Intent download = shadowOf(app).getNextStartedService();
        contextMenu(last, last.findViewById(R.id.buttons), "Cancel download");
        services.start(download); // the cancel came first: the download stops before it starts
        // The wait ends once the cache marks item 2's entry CANCELLED, and after that both the
        // Episode screen and the row show it.
        services.runUntil(() -> cache.getItemStatus(item(2).uri) == CacheItem.CacheStatus.CANCELLED);
        assertEquals("Download cancelled", text(last.getWindow().getDecorView(), R.id.status_text));
        assertEquals("Download cancelled", text(row(2), R.id.status_text));

        contextMenu(list, row(1), "Delete the download");
        services.runUntil(() -> !cache.isCached(item(1).uri));
        // Both the cache entry and the file at its path must be gone.
        assertFalse(new File(cache.getItemPath(item(1).uri)).exists());
        assertEquals("The downloaded episode was deleted", ShadowToast.getTextOfLatestToast());

        // the Episode screen's delete removes its own download (not a file of the app's own)
        Activity first = openEpisode(0);
        // Item 0 was downloaded at the start of this test, so its Episode menu shows delete.
        assertTrue(shadowOf(first).getOptionsMenu().findItem(R.id.delete).isVisible());
        shadowOf(first).clickMenuItem(R.id.delete);
        // uri is item 0's, captured before its download.
        services.runUntil(() -> !cache.isCached(uri));
    }

    @Test
    public void job10_aRowOpensItsEpisodeWithItsDetailsAndPlaysAndPausesThere() throws Exception {
        openList();
        // The automatic start of the first episode is stopped so that the play below starts it
        // from the Episode screen.
        shadowOf(list).clickMenuItem(R.id.stop);
        services.deliver();
        Activity episode = openEpisode(0);
        View screen = episode.getWindow().getDecorView();
        assertEquals(firstTitle, text(screen, R.id.title_text));
        // The track text is the 1-based position over the number of episodes, so row 0 reads 1.
        assertEquals("1 of " + episodes, text(screen, R.id.track_text));
        assertTrue(episode.findViewById(R.id.date_text).isShown() && !text(screen, R.id.date_text).isEmpty());
        assertEquals(firstDescription, text(screen, R.id.description_text));
        assertEquals(firstLength, text(screen, R.id.time_total));
        assertEquals("Not downloaded", text(screen, R.id.status_text));

        click(episode, R.id.play);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(item(0).uri, audio.getCurrentItem().uri);
        assertEquals("Playing", text(screen, R.id.status_text));
        // While playing, the pause button is shown, and after pausing the play button is shown
        // instead.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(screen, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        View last = openEpisode(episodes - 1).getWindow().getDecorView();
        // The last episode, whose feed entry gives no description, shows this placeholder text.
        assertEquals("No description", text(last, R.id.description_text));
    }

    @Test
    public void job11_theMenusAndTheRowsShareSendTheEpisodesText() throws Exception {
        openList();
        // the first episode plays by itself on a fresh start
        shadowOf(list).clickMenuItem(R.id.share);
        // The list menu's share uses the current item and has no parenthesised part between the
        // title and the URI.
        assertEquals("Listening to " + firstTitle + " " + item(0).uri, shared(list));
        contextMenu(list, row(1), "Share");
        String row = shared(list);
        // Row and Episode shares put a parenthesised part between the title and the URI, and only
        // its two ends are checked.
        assertTrue(row, row.startsWith("Listening to " + item(1).title + " (") && row.endsWith(") " + item(1).uri));
        Activity episode = openEpisode(0);
        shadowOf(episode).clickMenuItem(R.id.share);
        String text = shared(episode);
        assertTrue(text, text.startsWith("Listening to " + firstTitle + " (") && text.endsWith(") " + item(0).uri));
    }

    @Test
    public void job12_thePreferencesScreenSetsWhetherAnEpisodeStreamsOrIsDownloadedFirst() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openList();
        shadowOf(list).clickMenuItem(R.id.stop);
        services.deliver();
        shadowOf(list).clickMenuItem(R.id.preferences);
        Intent settings = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), settings.getComponent().getClassName());
        PodcastPreferences preferences = open(PodcastPreferences.class, settings);
        RecyclerView options = ((PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        // Clicking the first preference row switches the play mode to DOWNLOAD, read back through
        // PodcastPreferences.
        options.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(app));

        Activity episode = openEpisode(1);
        String uri = item(1).uri;
        click(episode, R.id.play);
        services.runUntil(() -> audio.isPlaying()); // downloaded, then played
        // Both the cache entry and playback from the cache confirm the episode was downloaded
        // before it played.
        assertTrue(cache.isCached(uri) && audio.isPlayingFromCache());
        assertEquals(uri, audio.getCurrentItem().uri);
    }
}
