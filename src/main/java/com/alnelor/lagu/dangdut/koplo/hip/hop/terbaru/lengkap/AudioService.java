package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist. This placeholder holds only the parts the playlist model and managers need;
 * the playback service replaces it.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Called by the playlist managers on their worker thread when a saved playlist was loaded.
     */
    public static void onPlaylistLoaded(Playlist p) {
    }

    /**
     * Called by the playlist managers on their worker thread with the seed of an expansion.
     */
    public static void onPlaylistExpanded(Playlist seed) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
