/*
 * Drives the radio screen and checks its station list, transport buttons, clock text, share and
 * repeat menu items, and track-info dialog. Each test opens Radio259112 with the intent that a tap
 * on the home's Radio row would start. The Services helper sends the screen's play, pause, next
 * and stop intents to one shared AudioService, so the tests can check the service's state
 * directly. The media player shadow reports every source as playable and 180000 ms long. The main
 * looper is idled by hand, so posted UI updates run before each assertion. Track info arrives
 * asynchronously, so trackInfoDialog polls for the dialog until it appears.
 */
package com.mivorio.dev847738.app989449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.mivorio.dev847738.standin.StandInServer;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 6: the radio, opened from the home, plays through AudioService and shows track info. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * The station's URL on the local server. The share test expects it at the end of the shared
     * text, and the track-info test connects to it as a listener.
     */
    private static final String STREAM = StandInServer.BASE_URL + "/radio/stream";
    /**
     * The services helper, the service instance and the screen are all built fresh before each
     * test, so no state carries between tests.
     */
    private Services services;
    private AudioService service;
    private Radio259112 radio;

    @Before
    public void openFromHome() throws Exception {
        // The server is started before anything else, so the stream and its status page answer
        // when the screen or a test reaches them.
        StandInServer.start();
        // the device: every source plays, three minutes long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // The Services constructor registers binders for the START bind intents. It has to exist
        // before the activity is built, or the screen's binds during create would find no service.
        services = new Services();
        // This is the same instance the binds hand to the screen, so assertions on it see whatever
        // the screen's buttons did.
        service = services.get(AudioService.class);
        radio = Robolectric.buildActivity(Radio259112.class, HomeTest.tapSection("Radio")).setup().get();
        // Idling runs the work the screen posted during setup, so the list rows exist before a
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // Destroys every service that was created and resets the cache's static registry, so the
        // next test starts with no player state.
        services.destroy();
    }

    private void deliver() throws Exception {
        // A click only queues a startService intent. This call hands each queued intent to its
        // service and then idles the main looper, which is why every button click below is
        // followed by deliver().
        services.deliver();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row with no laid-out holder. Only
        // rows bound on screen can be read, which are positions 0 and 1 here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return PodcastTest.text(parent, id);
    }

    private void contextMenu(int position, String title) {
        PodcastTest.pickContextItem(radio, row(position), title);
    }

    /** Waits for the track-info dialog of this track, which the metadata tasks open from their threads. */
    private View trackInfoDialog(String track) throws InterruptedException {
        // 100 tries with a 50 ms sleep each allow about five seconds before the AssertionError.
        // Each try idles the main looper first, so a dialog shown through a posted call gets to
        // appear.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog may be an older one or some other type. Checking the start of its
            // title picks this track's dialog, for example "Mivorio Live\n\n..." for the station.
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && text(dialog.findViewById(R.id.scrollview), R.id.title_text).startsWith(track)) {
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no track info");
    }

    @Test
    public void listsTheStationsAndATapPlaysOneWithItsTitleAndTime() throws Exception {
        assertEquals(2, ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Mivorio Live", text(row(0), R.id.title_text));
        assertEquals("Station Chime", text(row(1), R.id.title_text));

        // The tap only queues a play intent, so the service starts playing only after deliver().
        row(0).performClick();
        deliver();
        assertTrue(service.isPlaying());
        // isStreaming is true for the live station. After next moves to the bundled chime it is
        // false, which is how the test tells a stream from a bundled track.
        assertTrue(service.isStreaming());
        assertEquals("Mivorio Live", text(radio.getWindow().getDecorView(), R.id.track_title));
        // The play button is GONE while playing. The pause test checks that it becomes VISIBLE
        // again.
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        // Moving the main looper's clock forward 3.5 s lets the periodic time updates run. The
        // label shows whole seconds, so 3500 ms reads "0:03".
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals("0:03", text(radio.getWindow().getDecorView(), R.id.time_current));

        // play plays the list's current track; next moves the service on to the chime
        radio.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Station Chime", service.getNowPlayingText());
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals("Station Chime", text(radio.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void pauseBlinksTheTimeAndStopEndsPlayback() throws Exception {
        radio.findViewById(R.id.play).performClick();
        deliver();
        assertTrue(service.isPlaying());
        radio.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        View time = radio.findViewById(R.id.time_current);
        // While paused, the time label blinks every 500 ms: INVISIBLE after the first 500 ms,
        // VISIBLE again after the next 500 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        radio.findViewById(R.id.stop).performClick();
        deliver();
        // Stop resets the clock to "0:00" and the title to "No track". A full second later the
        // label is still VISIBLE, which shows the blinking stops along with playback.
        assertTrue(service.isStopped());
        assertEquals("0:00", text(radio.getWindow().getDecorView(), R.id.time_current));
        assertEquals("No track", text(radio.getWindow().getDecorView(), R.id.track_title));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shareSendsTheNowPlayingTextAndTheRepeatItemsSetTheMode() throws Exception {
        row(0).performClick();
        deliver();
        // The share intent's text is "Listening to ", the playing station's title, a space, and
        // the stream URL.
        shadowOf(radio).clickMenuItem(R.id.share);
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Mivorio Live " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));

        // No deliver() runs between these clicks and the checks. Each repeat item therefore
        // changes the bound service's playlist mode synchronously.
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoShowsTheStreamsListenersAndBitrateAndTheAssetsTags() throws Exception {
        // Opening the stream and reading 256 bytes registers one connected listener, so the status
        // page reports "Listeners: 1 (1 unique)". The try block keeps the connection open until
        // the station assertions have run.
        try (InputStream listener = new URL(STREAM).openStream()) {
            listener.read(new byte[256]);
            contextMenu(0, "Track info");
            View info = trackInfoDialog("Mivorio Live");
            assertEquals("Mivorio Live\n\nMivorio - Mivorio Tone", text(info, R.id.title_text));
            String station = text(info, R.id.shoutcast_text);
            // Only the prefix and suffix are checked, because the peak-listener count in between
            // is not fixed by this test.
            assertTrue(station, station.startsWith("On the air\nListeners: 1 (1 unique)\nPeak listeners: "));
            assertTrue(station, station.endsWith("\nMax listeners: 32\nBitrate: 32 kbit/s"));
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        radio.removeDialog(2); // Robolectric's showDialog prepares a dialog only when it creates it

        // the device's tag reader, given the bundled chime's tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
        ShadowMediaMetadataRetriever.addMetadata("bundled track", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata("bundled track", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Radio Jingles");
        ShadowMediaMetadataRetriever.addMetadata("bundled track", MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        contextMenu(1, "Track info");
        View tags = trackInfoDialog("Station Chime");
        assertEquals("Station Chime|Mivorio|Radio Jingles|2023|The chime between the shows",
                text(tags, R.id.title_text) + "|" + text(tags, R.id.artist_text) + "|" + text(tags, R.id.album_text)
                        + "|" + text(tags, R.id.year_text) + "|" + text(tags, R.id.description_text));
        // The chime is not a stream, so its dialog hides the station block and shows the tag
        // fields instead.
        assertEquals(View.GONE, tags.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoWithoutAStatusPageShowsTheStationAlone() throws Exception {
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        ((AudioItem) ((EpisodeAdapter) list.getAdapter()).getItem(0)).uri = "http://127.0.0.1:9/stream";
        contextMenu(0, "Track info");
        View info = trackInfoDialog("Mivorio Live");
        assertEquals("Mivorio Live", text(info, R.id.title_text));
        assertEquals("The station, live around the clock", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
