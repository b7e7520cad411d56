package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoFailedTask implements Runnable {
    private final Audio623741 owner;

    TrackInfoFailedTask(Audio623741 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(Audio623741.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
