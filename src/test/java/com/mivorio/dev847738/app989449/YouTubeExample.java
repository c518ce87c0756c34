/*
 * Prints each connector call's result, the final errorMessage and every row of the videos table
 * instead of asserting them, so it fails only on an exception.
 */
package com.mivorio.dev847738.app989449;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: under Robolectric, with the API's root URL set to the stand-in server,
 * YouTubeConnector searches videos (channel 1), loads a playlist (channel 2) and a channel's
 * uploads (channel 3), then the rows of the videos table are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        // Reuses the test's setup, so the local server is running and the root URL points at it.
        YouTubeConnectorTest.useStandIn(context);
        String api = YouTubeConnectorTest.API;
        YouTubeConnector connector = new YouTubeConnector(context);
        System.out.println("searchVideos: " + connector.searchVideos(
                Uri.parse(api + "search?q=garden&key=standin-key"), 1, resolver, false));
        System.out.println("loadPlaylistVideos: " + connector.loadPlaylistVideos(
                Uri.parse(api + "playlistItems?playlistId=PLmivorioFavourites&key=standin-key"), 2, resolver, false));
        System.out.println("loadChannelVideos: " + connector.loadChannelVideos(
                Uri.parse(api + "channels?forUsername=mivoriopodcasts&key=standin-key"), 3, resolver, false));
        // Quoted, so an empty message stays visible in the output.
        System.out.println("errorMessage: \"" + connector.errorMessage + "\"");

        // A null projection returns every column, and ordering by _id lists the rows in the order
        // of their ids.
        try (Cursor rows = resolver.query(YouTubeContract.Videos.CONTENT_URI, null, null, null, "_id")) {
            System.out.println("== videos (" + rows.getCount() + " rows) ==");
            System.out.println(String.join(" | ", rows.getColumnNames()));
            while (rows.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < rows.getColumnCount(); i++) {
                    // The first column gets no separator before it, and a null value prints as
                    // null.
                    row.append(i == 0 ? "" : " | ").append(rows.getString(i));
                }
                System.out.println(row);
            }
        }
    }
}
