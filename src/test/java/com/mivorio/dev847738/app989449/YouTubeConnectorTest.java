/*
 * Runs YouTubeConnector under Robolectric against the local StandInServer. Before each test,
 * useStandIn writes the server's root URL into the default preferences. Each test loads videos for
 * one channel id. It then reads the stored rows back through the content resolver, and the
 * next-page token and max-items count from preferences. It checks page sizes, thumbnail choice,
 * token handling and the numbered codes in errorMessage.
 */
package com.mivorio.dev847738.app989449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import com.mivorio.dev847738.standin.StandInServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YouTubeConnectorTest {
    /**
     * The public API root that the test URLs are built on; with ROOT_URL_SETTING pointing at the
     * local server, the tests expect requests to reach that server's /youtube/v3/ paths.
     */
    static final String API = "https://www.googleapis.com/youtube/v3/";

    private Context context;
    private ContentResolver resolver;

    /** Points the connector at the stand-in YouTube Data API. */
    static void useStandIn(Context context) throws Exception {
        // start() keeps one server per JVM and returns the running one, so every test can call
        // this.
        StandInServer.start();
        // commit() writes synchronously, so the setting is in place before any connector is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(YouTubeConnector.ROOT_URL_SETTING, StandInServer.BASE_URL + "/").commit();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        useStandIn(context);
    }

    /** The rows stored for a channel, newest first: "video_id|title|pubdate|thumb" */
    private List<String> rows(long channelId) {
        List<String> rows = new ArrayList<>();
        // Filtered by channel and sorted by pubdate descending; pubdate is an ISO-8601 string, so
        // text order is time order.
        try (Cursor cursor = resolver.query(YouTubeContract.Videos.CONTENT_URI,
                new String[] {"video_id", "title", "pubdate", "thumb"}, "channel_id = ?",
                new String[] {String.valueOf(channelId)}, "pubdate DESC")) {
            while (cursor.moveToNext()) {
                // String concatenation turns a null column into the text null, so a missing value
                // still shows in the row.
                rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2) + "|"
                        + cursor.getString(3));
            }
        }
        return rows;
    }

    private String storedToken(long channelId) {
        // Tokens live in their own preferences file, one entry per channel keyed by its id as
        // text; null means no next page is stored.
        return context.getSharedPreferences("com.mivorio.dev847738.app989449.YouTubeConnector.nextPageTokens",
                Context.MODE_PRIVATE).getString(String.valueOf(channelId), null);
    }

    @Test
    public void searchStoresAFullLoadThenTheNextPageFromTheStoredToken() {
        // The mixed-case q checks that matching ignores case; the local server lowercases both q
        // and each video's title and description.
        Uri uri = Uri.parse(API + "search?part=snippet&q=radio%20SHOW&key=standin-key");
        YouTubeConnector connector = new YouTubeConnector(context);

        // a full load is one page of 50 (maxItems 50); the rest waits behind the stored token
        assertTrue(connector.searchVideos(uri, 7, resolver, false));
        List<String> rows = rows(7);
        // 56 videos match, but one full load stops at a page of 50, and 50 also becomes the
        // channel's maxItems.
        assertEquals(50, rows.size());
        // Newest first, so #56 leads, with its channel's maxres thumbnail, the largest size
        // served.
        assertEquals("rsf51eee2be|Mivorio Radio Show #56: cooking|2026-01-26T18:00:00.000Z|"
                + StandInServer.BASE_URL + "/youtube/thumbs/UCmivorioRadio/maxres.png", rows.get(0));
        assertNotNull(storedToken(7));
        assertEquals(50, YouTubeConnector.getMaxItems(context, 7));

        // a new-items load takes a page of 10 from the token: the last 6; maxItems grows past them
        assertTrue(connector.searchVideos(uri, 7, resolver, true));
        rows = rows(7);
        // 50 + 6 = 56 rows; the oldest, #1, ends the list.
        assertEquals(56, rows.size());
        assertTrue(rows.get(55).startsWith("rsedce1347b|Mivorio Radio Show #1: gardening|"));
        // The last page carried no nextPageToken, so the stored token is cleared.
        assertNull(storedToken(7));
        // maxItems rises by the requested page size, 50 + 10, not by the 6 received.
        assertEquals(60, YouTubeConnector.getMaxItems(context, 7));

        // nothing left: no request, nothing new; a full load again replaces the rows, no copies
        assertTrue(connector.searchVideos(uri, 7, resolver, true));
        assertTrue(connector.searchVideos(uri, 7, resolver, false));
        assertEquals(56, rows(7).size());
        // An empty string, not null, after only successful calls.
        assertEquals("", connector.errorMessage);
    }

    @Test
    public void playlistLoadsPageByPageUpToMaxItems() {
        YouTubeConnector connector = new YouTubeConnector(context);
        // Set before loading, so the connector has to page past 50 to reach 53.
        YouTubeConnector.putMaxItems(context, 3, 53);
        // 56 uploads: a page of 50, then the 3 still missing for maxItems 53
        assertTrue(connector.loadPlaylistVideos(
                Uri.parse(API + "playlistItems?playlistId=UUmivorioRadio&key=standin-key"), 3, resolver, false));
        assertEquals(53, rows(3).size());
        // 3 uploads remain after the first 53, so a token is kept for them.
        assertNotNull(storedToken(3));

        // a playlist of two channels: the podcasts' videos have no maxres thumbnail, so high
        assertTrue(connector.loadPlaylistVideos(
                Uri.parse(API + "playlistItems?playlistId=PLmivorioFavourites&key=standin-key"), 4, resolver, false));
        List<String> rows = rows(4);
        // The playlist lists 5 videos, fewer than one page, so one request gets them all and no
        // token is stored.
        assertEquals(5, rows.size());
        assertEquals("pt0ee42548f|Tech Talk: the trailer|2024-11-05T09:30:00.000Z|"
                + StandInServer.BASE_URL + "/youtube/thumbs/UCmivorioPodcasts/high.png", rows.get(4));
        assertNull(storedToken(4));
    }

    @Test
    public void channelLoadsItsUploadsPlaylist() {
        YouTubeConnector connector = new YouTubeConnector(context);
        // The channel is found by user name (matched without regard to case by the local server);
        // its 6 uploads become rows, newest first.
        assertTrue(connector.loadChannelVideos(
                Uri.parse(API + "channels?forUsername=mivoriopodcasts&key=standin-key"), 5, resolver, false));
        List<String> rows = rows(5);
        assertEquals(6, rows.size());
        assertTrue(rows.get(0).startsWith("ptd1e57f483|Book Club: the trailer|2024-11-09T09:30:00.000Z|"));
    }

    @Test
    public void errorsGiveTheirCodeInTheMessage() {
        YouTubeConnector connector = new YouTubeConnector(context);
        // An unknown playlistId gets a 404 playlistNotFound answer, which the connector reports as
        // 54.
        assertFalse(connector.loadPlaylistVideos(
                Uri.parse(API + "playlistItems?playlistId=PLnoSuchList&key=standin-key"), 1, resolver, false));
        assertEquals("Could not load the YouTube videos (54)", connector.errorMessage);

        // A key not in the server's list gets 400 keyInvalid, reported as 53.
        assertFalse(connector.searchVideos(Uri.parse(API + "search?q=radio&key=wrong-key"), 1, resolver, false));
        assertEquals("Could not load the YouTube videos (53)", connector.errorMessage);

        // The channels answer for this id gives the connector no uploads playlist to follow,
        // reported as 56.
        assertFalse(connector.loadChannelVideos(
                Uri.parse(API + "channels?id=UCmivorioArchive&key=standin-key"), 1, resolver, false));
        assertEquals("Could not load the YouTube videos (56)", connector.errorMessage);

        // No key parameter at all: the local server would answer keyInvalid just as for a wrong
        // key, yet the code is 52, so the connector tells this case apart itself.
        assertFalse(connector.searchVideos(Uri.parse(API + "search?q=radio"), 1, resolver, false));
        assertEquals("Could not load the YouTube videos (52)", connector.errorMessage);

        // an answer that is no JSON error (the stand-in's plain 404) has no details: the code is 99
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(YouTubeConnector.ROOT_URL_SETTING, StandInServer.BASE_URL + "/missing/").commit();
        // Built again after the setting changes, so that the new root is used.
        connector = new YouTubeConnector(context);
        assertFalse(connector.loadPlaylistVideos(
                Uri.parse(API + "playlistItems?playlistId=UUmivorioRadio&key=standin-key"), 1, resolver, false));
        assertEquals("Could not load the YouTube videos (99)", connector.errorMessage);
        // None of the failed loads stored any rows for channel 1.
        assertEquals(0, rows(1).size());
    }
}
