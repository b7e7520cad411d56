/*
 * Handles a single action, SET_DOWNLOADED, on a worker thread after going to the foreground
 * through AudioCacheSaver.startInForeground. It uses the cache map registered for the target file,
 * or reads that file with AudioCacheLoader.readIndex, or starts an empty map when no file exists.
 * It registers the map, records the key's file name, downloaded flag and DOWNLOADED state, and
 * writes it with AudioCacheSaver.writeIndex. The result broadcast always carries KEY, and only on
 * success also PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for (AUDIO_CACHE_FILENAME) when
 * that file is no longer the current one: it marks KEY downloaded in that file's map (registered,
 * or loaded from disk), saves it and reports SAVED or ERROR as a local broadcast. It is started as
 * a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.AudioCacheUpdater.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = PREFIX + "broadcast.SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final int NOTIFICATION_ID = RequestCodes.next();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        boolean saved = false;
        // Any missing or empty extra skips the update and answers ERROR.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.findCache(filename);
                if (map == null) {
                    final File file = getFileStreamPath(filename);
                    map = file.exists() ? AudioCacheLoader.readIndex(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    // A map read or created here is registered before it is changed, just as
                    // AudioCacheLoader registers what it reads.
                    AudioCacheService.registerCache(filename, map);
                }
                // Only the last path segment is stored: a PATH of "/x/cache/abc.mp3" gives
                // "abc.mp3", which AudioCacheMap later joins to its cache root.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                // The file name and flag are set before the status, so a status listener called
                // here already sees an entry that isCached accepts.
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                saved = AudioCacheSaver.writeIndex(this, filename, map);
            } catch (IOException | JSONException e) {
                saved = false;
            }
        }
        final Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_KEY, key);
        if (saved) {
            result.putExtra(AudioCacheService.EXTRA_PATH, path);
            // AUTOPLAY falls back to false, and the autoplay PendingIntent is passed on only when
            // the request had one.
            result.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            final PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null)
                result.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
