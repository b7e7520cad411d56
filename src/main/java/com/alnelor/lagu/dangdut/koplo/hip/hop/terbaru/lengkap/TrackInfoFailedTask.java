package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoFailedTask implements Runnable {
    private final Audio623741 owner;

    TrackInfoFailedTask(Audio623741 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
