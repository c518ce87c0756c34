/*
 * Unit tests of moving through a Playlist, of building one with PlaylistExpander, and of the
 * playlist manager service. The expander helper makes a list of ASSET tracks named track0.mp3 and
 * upward, with the chosen repeat and shuffle modes. One test walks next and previous through each
 * mode. One expands every entry type, including a feed served by StandInServer. One sends load and
 * save intents straight to onHandleIntent and reads the status it stores.
 */
package com.mivorio.dev847738.app989449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.mivorio.dev847738.app989449.Playlist.AdvanceReason;
import com.mivorio.dev847738.app989449.Playlist.PlaylistExpander;
import com.mivorio.dev847738.app989449.Playlist.RepeatMode;
import com.mivorio.dev847738.app989449.Playlist.ShuffleMode;
import com.mivorio.dev847738.standin.StandInServer;
import java.util.ArrayDeque;
import java.util.Deque;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The core's rules: moving through a list, building one, a manager loading a saved one. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String BASE = StandInServer.BASE_URL;

    private static PlaylistExpander expander(int tracks, RepeatMode repeat, ShuffleMode shuffle) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "ASSET";
        }
        PlaylistExpander expander = new PlaylistExpander("list", "List");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        // The file names double as titles, and the description array is empty even when there are
        // tracks, so expand must accept fewer descriptions than files.
        return expander.expand(files, files, new String[0], types);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist off = expander(3, RepeatMode.OFF, ShuffleMode.SEQUENTIAL).build();
        assertTrue(off.next(AdvanceReason.MANUAL));
        assertTrue(off.next(AdvanceReason.COMPLETED));
        // From index 0 of three tracks, MANUAL moves to 1 and COMPLETED to 2. A third next fails
        // and leaves the index at 2, since repeat is off.
        assertFalse(off.next(AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.previous());
        assertTrue(off.previous());
        // previous mirrors next, going from 2 to 1 to 0, and then returns false at the first
        // track.
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist all = expander(3, RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL).build();
        // With ALL_TRACKS, previous from index 0 wraps to the last index, 2, and next from 2 wraps
        // back to 0.
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.next(AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());

        // a finished track plays again; the listener's "next" still moves on
        Playlist one = expander(3, RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL).build();
        assertTrue(one.next(AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.next(AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());

        // episodes (MANUAL load mode) stop after a track unless all tracks repeat
        PlaylistExpander episodes = expander(3, RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        episodes.loadMode = Playlist.PlaylistLoadMode.MANUAL;
        Playlist manual = episodes.build();
        assertFalse(manual.next(AdvanceReason.COMPLETED));
        assertTrue(manual.next(AdvanceReason.MANUAL));
        // repeatMode is a public field of the built Playlist, so changing it affects the next call
        // without a rebuild, and COMPLETED then moves from 1 to 2.
        manual.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(manual.next(AdvanceReason.COMPLETED));
        assertEquals(2, manual.getCurrentIndex());

        // shuffle never repeats the track just played, and previous walks back the same way
        Playlist shuffled = expander(4, RepeatMode.OFF, ShuffleMode.SHUFFLE).build();
        Deque<Integer> played = new ArrayDeque<Integer>();
        // Twenty MANUAL steps over four tracks push each index before moving, so the deque holds
        // the history newest first.
        for (int i = 0; i < 20; i++) {
            played.push(shuffled.getCurrentIndex());
            assertTrue(shuffled.next(AdvanceReason.MANUAL));
            assertNotEquals((int) played.peek(), shuffled.getCurrentIndex());
        }
        // Popping yields the history in reverse, so each previous must land on the index held
        // before the matching next. After twenty calls the list is back at its starting index.
        while (!played.isEmpty()) {
            assertTrue(shuffled.previous());
            assertEquals((int) played.pop(), shuffled.getCurrentIndex());
        }
        // An empty list has size 0, and next returns false even with every track repeating and
        // shuffle on.
        assertEquals(0, expander(0, RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE).build().size());
        assertFalse(expander(0, RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE).build().next(AdvanceReason.MANUAL));
    }

    @Test
    public void expansionTurnsEachEntryTypeIntoItems() throws Exception {
        StandInServer.start();
        // Built from the application context, unlike the helper's id-and-title constructor; folder
        // becomes the playlist's id.
        PlaylistExpander expander = new PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.folder = "Section/playlist_1";
        Playlist list = expander.expand(
                new String[] {BASE + "/radio/stream", BASE + "/radio/tone.mp3", "/sdcard/a.mp3", "chime.mp3",
                        BASE + "/feeds/example.rss", BASE + "/feeds/missing.rss"},
                new String[] {"Live", "Tone", "Local", "Chime", "Feed", "Gone"},
                new String[] {"d0", "d1", "d2", "d3", "d4", "d5"},
                new String[] {"LIVE_STREAM", "REMOTE_FILE", "LOCAL_FILE", "ASSET", "PODCAST_FEED",
                        "PODCAST_FEED"}).build();
        assertEquals("Section/playlist_1", list.id);
        // Six entries give six items. Four entries map one to one, the example feed adds two
        // episodes in the order Second then First, and the missing feed adds none without failing
        // the expansion. Each item prints as its type, a space and its URI.
        String[] expected = {
                "LIVE_STREAM " + BASE + "/radio/stream|Live", "REMOTE_FILE " + BASE + "/radio/tone.mp3|Tone",
                "LOCAL_FILE /sdcard/a.mp3|Local", "ASSET chime.mp3|Chime",
                "REMOTE_FILE " + BASE + "/radio/tone.mp3|Second episode",
                "REMOTE_FILE " + BASE + "/radio/tone.mp3?first|First episode"};
        assertEquals(expected.length, list.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], list.getItem(i) + "|" + list.getItem(i).title);
        }
        AudioItem episode = list.getItem(5);
        assertEquals("The older one", episode.description);
        assertEquals("Mon, 01 Jan 2024 08:00:00 GMT", episode.date);
        assertEquals(95, episode.duration);
        assertEquals("Guest", episode.artist);
        assertEquals(3723, list.getItem(4).duration);
        assertEquals("Mivorio", list.getItem(4).artist);
        assertEquals("Example Feed", list.getItem(4).album);
        // the feed fills the list's own fields
        assertEquals("Example Feed", list.title);
        assertEquals("Mivorio", list.author);
        assertEquals(BASE + "/feeds/cover.png", list.imageUrl);
    }

    @Test
    public void theManagerLoadsAFreshSavedListAndReportsAStaleOrMissingOne() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Radio259112_PlaylistManager manager =
                org.robolectric.Robolectric.buildIntentService(Radio259112_PlaylistManager.class).create().get();
        Intent load = Radio259112_PlaylistManager.createLoadIntent(app, "r_playlist.json");
        // onHandleIntent runs on the test thread here, so the status is stored before readStatus
        // reads it, and with nothing saved yet the load reports NOT_FOUND.
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.NOT_FOUND, Radio259112_PlaylistManager.readStatus(app));

        Playlist list = expander(2, RepeatMode.OFF, ShuffleMode.SEQUENTIAL).build();
        Radio259112_PlaylistManager.setLoadedPlaylist(list);
        // The SAVE action name is built from the manager's action prefix, and the save writes the
        // list set as loaded just above.
        manager.onHandleIntent(new Intent(Radio259112_PlaylistManager.getActionPrefix() + "action.SAVE")
                .putExtra("com.mivorio.dev847738.app989449.PlaylistManager.extra.FILENAME", "r_playlist.json"));
        assertEquals(PlaylistStatus.SAVED, Radio259112_PlaylistManager.readStatus(app));
        // Clearing the loaded list means the next load can only report it by reading the saved
        // file.
        Radio259112_PlaylistManager.setLoadedPlaylist(null);

        // The same load intent is reused, and putExtra replaces its maximum age with 60000 ms,
        // within which the file just saved counts as FRESH.
        manager.onHandleIntent(load.putExtra(
                "com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", 60000L));
        assertEquals(PlaylistStatus.FRESH, Radio259112_PlaylistManager.readStatus(app));
        assertTrue(Radio259112_PlaylistManager.getLoadedPlaylist().isSamePlaylist(list));
        assertEquals(2, Radio259112_PlaylistManager.getLoadedPlaylist().size());

        // Sleeping 5 ms makes the saved file older than the 1 ms maximum set next, so the load
        // reports STALE.
        Thread.sleep(5);
        manager.onHandleIntent(load.putExtra(
                "com.mivorio.dev847738.app989449.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
        assertEquals(PlaylistStatus.STALE, Radio259112_PlaylistManager.readStatus(app));
    }
}
