/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and type extras, setDefault copies the audio from open into a new MediaStore entry
 * flagged for that type and makes it the default, and the outcome goes out as a local broadcast.
 * setDefault picks one of two storage paths by SDK level and removes its partial copy when writing
 * fails. A missing item or uri, an unknown type, a refused insert, an IOException or a
 * SecurityException all end in BROADCAST_ERROR.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it into the matching
 * public folder (Ringtones, Notifications or Alarms), adds it to the MediaStore with the matching
 * flag and sets it as the default of that type. From Android 10 on, the MediaStore itself places
 * the file in that folder. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PACKAGE_NAME = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap";

    /** The AudioItem to use. */
    public static final String EXTRA_AUDIO_ITEM = PACKAGE_NAME + ".SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder (may be null). */
    public static final String EXTRA_AUDIO_FOLDER = PACKAGE_NAME + ".SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PACKAGE_NAME + ".SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = PACKAGE_NAME + ".SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = PACKAGE_NAME + ".SetRingtoneService.ERROR";

    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // Without the extra, the type is ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try {
                // The && chain skips setDefault when the item or its uri is null, leaving done
                // false.
                done = item != null && item.uri != null && setDefault(item, folder, type);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
        }
        // Only the action tells success from failure; the answer carries no extras.
        Intent answer = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Every category of an intent must be in a receiver's filter, so listeners have to list
        // CATEGORY_DEFAULT to get this answer.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Returns false for an unknown type, before anything is opened, and after a refused insert; a
     * failed copy throws after removing the partial file or entry.
     */
    private boolean setDefault(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // Each type maps to its public folder and to the MediaStore column that marks files of
        // that kind.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }

        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.title + ".mp3";
        }
        // The MIME type comes from the name's extension, so song.mp3 gives audio/mpeg; an
        // extension the map does not know falls back to audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(name)).toString()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // All four kind flags are cleared and only the chosen one is then set, so the entry is
        // marked for exactly one kind.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        values.put(flag, true);

        ContentResolver resolver = getContentResolver();
        Uri inserted;
        // The source is opened before anything is written, so an unreadable source leaves no file
        // or entry behind; try-with-resources closes it on every path.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore creates the file in the public folder and hands it out for writing.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The insert reserves the entry before any bytes exist; a null uri means the
                // MediaStore refused it.
                inserted = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (inserted == null) {
                    return false;
                }
                try (OutputStream out = resolver.openOutputStream(inserted)) {
                    copy(in, out);
                } catch (IOException e) {
                    // The half-written entry is removed before the error goes on to
                    // onHandleIntent.
                    resolver.delete(inserted, null, null);
                    throw e;
                }
            } else {
                // Before Android 10 the file is written straight into the public folder; the
                // mkdirs result is not checked, and a folder that cannot be written to surfaces as
                // FileOutputStream throwing.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                // A file of the same name in that folder is overwritten.
                File target = new File(dir, name);
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                } catch (IOException e) {
                    // The partial file is removed before the error goes on.
                    target.delete();
                    throw e;
                }
                String path = target.getAbsolutePath();
                // The row points at the copied file by path; the size is read after the output
                // stream has closed, so it is the full length.
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.SIZE, target.length());
                // A row left by an earlier copy to the same path is replaced.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[] {path});
                inserted = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (inserted == null) {
                    return false;
                }
            }
        }
        // Reached only once an entry exists; the default is set to the MediaStore content uri, not
        // to a file path.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, inserted);
        return true;
    }

    /**
     * Copies in 8 KB chunks until end of input; neither stream is closed here, since the callers'
     * try blocks own them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Opens the track: an asset (under the playlist folder when one is set), a local file, or
     * a remote file that is downloaded.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is prefixed to the asset path, so folder music and uri a.mp3 open
            // music/a.mp3; a null or empty folder opens the uri as it is.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        Uri uri = Uri.parse(item.uri);
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Only 200 is accepted; any other code disconnects and throws, which ends in
            // BROADCAST_ERROR.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + item.uri);
            }
            // The stream is read and closed by setDefault's try block.
            return connection.getInputStream();
        }
        // A uri without a scheme is taken as a plain file path, such as /sdcard/a.mp3.
        if (scheme == null) {
            return new FileInputStream(item.uri);
        }
        // Other schemes, such as content or file, go through the content resolver.
        return getContentResolver().openInputStream(uri);
    }
}
