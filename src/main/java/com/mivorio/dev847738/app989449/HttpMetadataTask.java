package com.mivorio.dev847738.app989449;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 status page: executed with the stream's URL, it fetches
 * 7.html from the same server and reports the parsed TrackInfo.
 */
public class HttpMetadataTask extends LoadTask<String, TrackInfo> {
    /** The page was read but is not a 7.html line. */
    public static final int ERROR_BAD_CONTENT = -1;
    /** The server could not be reached or the page not read. */
    public static final int ERROR_UNREACHABLE = -2;
    /** The server answered with an error status. */
    public static final int ERROR_HTTP_STATUS = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * onError(streamUrl, code) reports a failure (code one of the ERROR_ constants), and is
     * followed by onTrackInfo(TrackInfo.empty()); a success gives onTrackInfo alone.
     */
    public interface MediaListener {
        void onTrackInfo(TrackInfo info);

        void onError(String url, int errorCode);
    }

    private final MediaListener listener;
    private String streamUrl;
    private int errorCode;

    public HttpMetadataTask(MediaListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        Uri stream = Uri.parse(streamUrl);
        String page = stream.buildUpon().path("/7.html").query(null).fragment(null).build().toString();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 sends the status page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP_STATUS;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1 && out.size() < 65536; ) {
                    out.write(buffer, 0, n);
                }
                TrackInfo info = TrackInfo.parse(out.toString("UTF-8"));
                errorCode = info == null ? ERROR_BAD_CONTENT : 0;
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void deliver(TrackInfo info) {
        if (info == null) {
            listener.onError(streamUrl, errorCode);
            info = TrackInfo.empty();
        }
        listener.onTrackInfo(info);
    }
}
