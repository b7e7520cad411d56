/*
 * Handles queued requests one at a time on the IntentService worker thread. Each download is
 * written to a side file, renamed onto its target, and reported through local broadcasts keyed by
 * source uri and cache file name. A cancel works in two steps: onStartCommand records the mark on
 * the main thread as soon as the intent arrives, and the download loop on the worker thread reads
 * it through the shared concurrent map. The CANCEL intent itself is handled later, in queue order,
 * where it clears its own mark. Intents with any other action are ignored.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per intent (an intent without an action) for AudioCacheService and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts. A CANCEL intent stops
 * a queued or running download of its uri.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Connect and read timeouts are in milliseconds. A stalled read past 30 s ends as an
     * IOException and is reported as an ERROR broadcast.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * This is the minimum gap between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Cancel times by uri, set at once in onStartCommand. A download queued at or before its uri's
     * cancel time stops; the mark goes when the CANCEL intent itself is handled.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so the mark takes effect even while another
        // download is holding the worker thread. Without a timestamp the current time is used,
        // which covers every request already queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null)
                cancels.put(fromUri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // The two-argument remove clears the mark only if it still holds this same timestamp.
            // A newer CANCEL for the same uri that replaced it keeps its mark.
            if (fromUri != null)
                cancels.remove(fromUri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0));
        } else if (action == null) {
            download(intent);
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        final Long cancelTime = cancels.get(fromUri);
        // A download queued at 1000 stops under a cancel stamped 1500, since 1000 <= 1500. One
        // queued at 2000 goes ahead.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void download(Intent intent) {
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        final String cacheFileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        // A request without a timestamp reads 0, so it stops whenever any cancel mark exists for
        // its uri.
        final long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        // A missing or empty uri or path is reported as ERROR with no message.
        if (fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0) {
            broadcastError(fromUri, cacheFileName, null);
            return;
        }
        if (isCancelled(fromUri, timestamp)) {
            broadcastCancelled(fromUri, cacheFileName);
            return;
        }
        final File target = new File(toPath);
        final boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
        // An existing target without overwrite is reported as DOWNLOADED without any network
        // access.
        if (target.exists() && !overwrite) {
            broadcastDownloaded(intent, fromUri, toPath, cacheFileName);
            return;
        }
        final Intent downloading = newBroadcast(BROADCAST_DOWNLOADING, fromUri, cacheFileName);
        downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        send(downloading);

        // The data goes to a side file first, so the target only ever holds a whole download.
        final File part = new File(toPath + ".part");
        URLConnection connection = null;
        try {
            connection = new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            final String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            if (connection instanceof HttpURLConnection) {
                // Asking for the response code sends the request. Any code outside 200–299,
                // including 304, ends as an error message such as "HTTP 404".
                final int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) {
                    broadcastError(fromUri, cacheFileName, getString(R.string.download_failed, "HTTP " + code));
                    return;
                }
            }
            final String mimeType = mimeTypeOf(connection.getContentType());
            final ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The type is lowercased before this check, so only lowercase entries in the refused
            // list can match. A response with no content type skips the check.
            if (mimeType != null && refused != null && refused.contains(mimeType)) {
                broadcastError(fromUri, cacheFileName, getString(R.string.download_failed, mimeType));
                return;
            }
            // getContentLength gives -1 when the length is unknown, so receivers then see a total
            // of 0.
            final long total = Math.max(0, connection.getContentLength());
            final File folder = target.getParentFile();
            // The result of mkdirs is not checked. If the folder still cannot be written, opening
            // the part file throws an IOException, which the catch below reports.
            if (folder != null)
                folder.mkdirs();
            long done = 0;
            // Starting at 0 means the first chunk always sends a PROGRESS broadcast. After that
            // one is sent at most every 500 ms.
            long lastProgress = 0;
            final InputStream in = connection.getInputStream();
            try {
                final OutputStream out = new FileOutputStream(part);
                try {
                    final byte[] buffer = new byte[16 * 1024];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // The check runs before each chunk is written, so a cancel stops the copy
                        // within one read. The part file is removed, and the finally blocks still
                        // close both streams.
                        if (isCancelled(fromUri, timestamp)) {
                            out.close();
                            part.delete();
                            broadcastCancelled(fromUri, cacheFileName);
                            return;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        final long now = System.currentTimeMillis();
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            final Intent progress = newBroadcast(BROADCAST_PROGRESS, fromUri, cacheFileName);
                            progress.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                            progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
                            progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                            send(progress);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // The old file is removed only when overwrite is set, so the part file can be renamed
            // into its place. If the rename fails, the part file is deleted and ERROR is sent with
            // the target path.
            if (overwrite)
                target.delete();
            if (!part.renameTo(target)) {
                part.delete();
                broadcastError(fromUri, cacheFileName, getString(R.string.download_failed, toPath));
                return;
            }
            broadcastDownloaded(intent, fromUri, toPath, cacheFileName);
        } catch (IOException e) {
            part.delete();
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            broadcastError(fromUri, cacheFileName, getString(R.string.download_failed, String.valueOf(e.getMessage())));
        } finally {
            // This runs on every exit, including the early HTTP and MIME returns, so the
            // connection is always released.
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }

    /** "Text/HTML; charset=utf-8" gives "text/html". */
    private static String mimeTypeOf(String contentType) {
        // A null content type gives null, which makes the refusal check in download pass.
        if (contentType == null)
            return null;
        final int semicolon = contentType.indexOf(';');
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
    }

    /**
     * Every broadcast carries the source uri and cache file name, so a receiver can match it to
     * the request that caused it.
     */
    private Intent newBroadcast(String action, String fromUri, String cacheFileName) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
        return intent;
    }

    /**
     * The autoplay flag, false when absent, and the autoplay PendingIntent are copied from the
     * request unchanged into the DOWNLOADED broadcast.
     */
    private void broadcastDownloaded(Intent request, String fromUri, String toPath, String cacheFileName) {
        final Intent intent = newBroadcast(BROADCAST_DOWNLOADED, fromUri, cacheFileName);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        final PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null)
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        send(intent);
    }

    private void broadcastCancelled(String fromUri, String cacheFileName) {
        send(newBroadcast(BROADCAST_CANCELLED, fromUri, cacheFileName));
    }

    private void broadcastError(String fromUri, String cacheFileName, String message) {
        final Intent intent = newBroadcast(BROADCAST_ERROR, fromUri, cacheFileName);
        if (message != null)
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered inside this app's process.
     */
    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
