package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

/**
 * Receives the tags a file metadata task read, on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * @param info the tags, or null when the file could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
