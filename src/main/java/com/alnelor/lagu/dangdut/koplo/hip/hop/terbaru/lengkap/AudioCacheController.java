/*
 * Contract between cache clients and the cache: downloads, deletes and cancels take a source uri,
 * while entries are looked up, checked and updated by key, and StatusListener shapes state change
 * notices.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: downloads, deletes and the state of cached entries.
 * AudioCacheService implements it.
 */
public interface AudioCacheController {

    interface StatusListener {
        /**
         * Gets the key of the entry and its new state.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void selectFile(String fileName);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadDefault(String fromUri);

    boolean deleteCachedFile(String fromUri);

    void cancelDownload(String fromUri);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getCurrentCacheDir();

    String getFilePath(String key);

    String getFileName(String key);

    void setStatus(String key, CacheItem.CacheState status);

    void setDownloadedFlag(String key, boolean isDownloaded);

    /**
     * Takes a progress value with the state, unlike setStatus, which takes the state alone.
     */
    void setProgressStatus(String key, int progress, CacheItem.CacheState status);
}
