/*
 * Runs on the IntentService worker thread, one intent at a time: onHandleIntent reads the item,
 * the asset folder and the type, and copy writes the audio into a public folder. The handler then
 * registers that file with the media store and makes it the default. It sends one local broadcast
 * for either outcome.
 */
package com.mivorio.dev847738.app989449;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): it copies the track to the shared Ringtones, Notifications or Alarms folder, adds it to
 * the media store and makes it the default, then broadcasts RINGTONE_SET (with AUDIO_ITEM) or
 * ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every action and extra name uses this prefix except EXTRA_ERROR_MESSAGE, which has its own.
     */
    private static final String PREFIX = "com.mivorio.dev847738.app989449.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's asset folder, for a bundled track. */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev847738.app989449.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type becomes TYPE_RINGTONE, and this one value picks both the folder in copy
        // and the media-store flags.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // insert returns null when no row is added; throwing here sends the error broadcast
            // instead of setting a null default.
            if (uri == null) {
                throw new IOException("the media store refused " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_AUDIO_ITEM, item);
        } catch (IOException | RuntimeException e) {
            // Checked I/O failures and runtime ones, such as a null item, both end here;
            // String.valueOf turns a null message into "null".
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types get their own folders; every other type value goes to
        // Ringtones.
        String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file takes the last path segment of the item's uri as its name, so a uri ending in
        // /show/ep1.mp3 becomes ep1.mp3.
        File target = new File(Environment.getExternalStoragePublicDirectory(dir),
                Uri.parse(item.uri).getLastPathSegment());
        // mkdirs is tried only when the folder is missing, and its false result counts as an error
        // only then.
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
            throw new IOException("cannot create " + target.getParent());
        }
        // A bundled asset is opened under the folder when one is given, so folder pod with uri
        // a.mp3 opens pod/a.mp3. A local file is read directly, and anything else is fetched as a
        // URL.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : item.isLocalFile() ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
        try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return target;
    }
}
