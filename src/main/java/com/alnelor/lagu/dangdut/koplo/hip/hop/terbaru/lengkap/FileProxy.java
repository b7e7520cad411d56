/*
 * Wraps the MediaPlayer of one source together with whether that source is live, so callers can
 * ask supports before offering seeking and then seek through seekTo.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.media.MediaPlayer;

/**
 * The player of AudioService's current track: the MediaPlayer of one file or stream, and the
 * operations that source supports.
 */
public class FileProxy {

    public enum CALLBACK { SEEK_TO }

    final MediaPlayer mediaPlayer;
    private final boolean live;

    FileProxy(MediaPlayer mediaPlayer, boolean live) {
        this.mediaPlayer = mediaPlayer;
        this.live = live;
    }

    /**
     * A live stream has no position to seek to.
     */
    boolean supports(CALLBACK c) {
        // SEEK_TO is the only callback, so this is simply the inverse of live.
        return c == CALLBACK.SEEK_TO && !live;
    }

    void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }
}
