/*
 * Holds the mutable state of one cached track. Callers read and write the public fields directly.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

/**
 * One entry of the audio cache: a track's uri, the name of its file in the cache folder, whether
 * it is kept downloaded, its state, download progress and remembered playback position.
 */
public class CacheItem {

    /**
     * Covers both download stages and playback stages, so one field tracks an entry through
     * downloading and playing.
     */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Has a null key and is shared by every lookup that misses, so its fields are the same object
     * for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem(null);

    public String key;
    public String fileName;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int position;
    /** Download percent; not saved. */
    int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /** A shared entry with state NONE, for keys the cache does not hold. */
    static CacheItem empty() {
        return EMPTY;
    }
}
