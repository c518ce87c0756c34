/*
 * Turns each start intent into one download and reports every step as a local broadcast. Cancel
 * intents are handled on the main thread in onStartCommand, which stamps cancelTimes; the worker
 * thread reads that map while it works, so a cancel stops a queued or running download. A request
 * is validated in onHandleIntent, then streamed by download into a ".part" file that is renamed
 * onto the target only when complete. onCreate must set broadcastManager before the first intent
 * reaches the worker.
 */
package com.mivorio.dev847738.app989449;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per start intent (FROM_URI to TO_PATH) over HTTP, one at a time on its worker
 * thread. It broadcasts DOWNLOADING, then PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, 0 when the
 * server gives no length), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); each broadcast
 * carries the extras of the intent that asked for the download. The file is written beside TO_PATH
 * and moved there when complete, so TO_PATH only ever holds a whole file.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.mivorio.dev847738.app989449.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Every broadcast copies all of the request's extras, so a receiver can match a broadcast to
     * its request by FROM_URI and TO_PATH.
     */
    private static final String EXTRA = "com.mivorio.dev847738.app989449.extra.";
    private static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA + "ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = EXTRA + "OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = EXTRA + "TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";

    /** At most one PROGRESS broadcast in this time, besides the last one. */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * The TIMESTAMP of the latest cancel for each URI. It stops the downloads of that URI asked for
     * at or before that time, whether queued or running, and none asked for later.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel takes effect here on the main thread, not behind the downloads in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel without FROM_URI records nothing. One without TIMESTAMP uses the current
            // time, so it stops every download of that URI asked for so far.
            if (from != null)
                cancelTimes.put(from, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued for the worker, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing URI or an empty path ends in ERROR with no DOWNLOADING broadcast before it.
        if (from == null || to == null || to.length() == 0) {
            broadcastError(intent, getString(R.string.download_error_file));
            return;
        }
        File file = new File(to);
        // Without OVERWRITE, an existing target counts as done: DOWNLOADED is sent and no request
        // is made.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            broadcast(BROADCAST_DOWNLOADED, intent);
            return;
        }
        download(intent, from, file);
    }

    /**
     * Worked example: with a cancel stamped 1000, requests stamped 900 or 1000 are cancelled (the
     * test is <=), and one stamped 1100 proceeds. Entries are never removed; a later cancel
     * replaces the time.
     */
    private boolean isCancelled(String from, long requested) {
        Long cancelled = cancelTimes.get(from);
        return cancelled != null && requested <= cancelled;
    }

    private void download(Intent request, String from, File file) {
        // A request without TIMESTAMP reads as 0, so any recorded cancel for its URI stops it.
        long requested = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // Checked before connecting, so a download cancelled while it waited in the queue
            // sends CANCELLED and never DOWNLOADING.
            if (isCancelled(from, requested)) {
                broadcast(BROADCAST_CANCELLED, request);
                return;
            }
            broadcast(BROADCAST_DOWNLOADING, request);

            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200–299 is an error; for example, 404 / 100 = 4 and 304 / 100 = 3
            // both fail.
            if (code / 100 != 2) {
                broadcastError(request, getString(R.string.download_error_http, code,
                        connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            List<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null) {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg". The refused list is compared
                // exactly, so its entries must be lowercase and carry no parameters.
                type = type.split(";")[0].trim().toLowerCase();
                if (refused.contains(type)) {
                    broadcastError(request, getString(R.string.download_error_type, type));
                    return;
                }
            }

            // getContentLength gives -1 when the length is unknown; max turns that into 0.
            long total = Math.max(0, connection.getContentLength());
            long bytes = 0;
            // Starting at 0 lets the first chunk read normally broadcast at once, because uptime
            // is already past the interval.
            long progressTime = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16 * 1024];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Cancels are checked once per 16 KiB chunk. The break leaves the
                    // try-with-resources block, which closes both streams before the part file is
                    // deleted.
                    if (isCancelled(from, requested))
                        break;
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (SystemClock.uptimeMillis() - progressTime >= PROGRESS_INTERVAL_MILLIS) {
                        broadcastProgress(request, bytes, total);
                        progressTime = SystemClock.uptimeMillis();
                    }
                }
            }
            // Checking again covers both a break from the loop and a cancel that arrived after the
            // last chunk was read.
            if (isCancelled(from, requested)) {
                partFile.delete();
                broadcast(BROADCAST_CANCELLED, request);
                return;
            }
            // Sent without throttling, so receivers always see the final byte count.
            broadcastProgress(request, bytes, total);
            // The old target is deleted first, in case the rename cannot replace an existing file.
            // Either failure throws, so the catch below removes the part file and sends ERROR.
            if ((file.exists() && !file.delete()) || !partFile.renameTo(file))
                throw new IOException(getString(R.string.download_error_file));
            broadcast(BROADCAST_DOWNLOADED, request);
        } catch (IOException e) {
            // Removing the partial data here lets a later request start from zero.
            partFile.delete();
            broadcastError(request, e.toString());
        } finally {
            // Runs on every path, including the early returns after an HTTP or type error.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcast(String action, Intent request) {
        // CATEGORY_DEFAULT is added so that receivers whose filters name it still match.
        broadcastManager.sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PROGRESS)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request)
                .putExtra(EXTRA_PROGRESS_BYTES, bytes)
                .putExtra(EXTRA_TOTAL_BYTES, total));
    }

    private void broadcastError(Intent request, String message) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request)
                .putExtra(EXTRA_ERROR_MESSAGE, message));
    }
}
