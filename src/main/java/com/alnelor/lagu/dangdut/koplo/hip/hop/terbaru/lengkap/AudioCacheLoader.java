/*
 * Loads a saved cache index in the background. onHandleIntent takes the file named by the FILENAME
 * extra and passes it to readIndex, which copies the bytes into memory and parses them as UTF-8
 * JSON into a fresh AudioCacheMap sized by AudioCacheService.defaultCacheSize(). The map is
 * registered with AudioCacheService before the result goes out as a local broadcast, and the
 * broadcast carries back the incoming FILENAME and MERGE_AND_DELETE extras. AudioCacheUpdater
 * reuses readIndex for indexes that are not yet registered.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache index named by FILENAME from the files folder into a new AudioCacheMap,
 * registers it with AudioCacheService and then reports LOADED, FILE_NOT_FOUND or ERROR as a local
 * broadcast, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.AudioCacheLoader.";
    private static final String BROADCAST_LOADED = PREFIX + "broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // ERROR is the default, so a null or empty FILENAME skips all file work and still answers
        // ERROR.
        String result = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            final File file = getFileStreamPath(filename);
            // A missing file gets its own broadcast, distinct from a read or parse failure.
            if (!file.exists()) {
                result = BROADCAST_FILE_NOT_FOUND;
            } else {
                try {
                    // registered before the broadcast: the service looks the map up when LOADED arrives
                    AudioCacheService.registerCache(filename, readIndex(file));
                    result = BROADCAST_LOADED;
                } catch (IOException | JSONException e) {
                    // A read failure or malformed JSON both end as ERROR, and nothing is
                    // registered because registerCache only runs after readIndex returns.
                    result = BROADCAST_ERROR;
                }
            }
        }
        final Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE falls back to false when the request lacks it.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** A new map holding the entries of an index written by AudioCacheSaver. Also used by AudioCacheUpdater. */
    static AudioCacheMap readIndex(File file) throws IOException, JSONException {
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        final FileInputStream in = new FileInputStream(file);
        try {
            final byte[] buffer = new byte[8192];
            int count;
            // Reads in 8 KB chunks until read returns -1; a 20,000-byte file takes reads of 8192,
            // 8192 and 3616 bytes.
            while ((count = in.read(buffer)) != -1)
                text.write(buffer, 0, count);
        } finally {
            in.close();
        }
        // With no delete listener, entries evicted while an index larger than the default size is
        // read still have their files deleted by deleteEvicted, but no one is told.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.readJson(text.toString("UTF-8"));
        return map;
    }
}
