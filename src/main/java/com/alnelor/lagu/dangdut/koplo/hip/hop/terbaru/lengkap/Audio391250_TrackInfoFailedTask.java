/*
 * Runnable that Audio391250 posts when a metadata read fails. It holds only the owning activity
 * and touches no track-info field, so the title, description and pending-fetch state stay as they
 * were.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.widget.Toast;

/**
 * Runs when retrieving the track info failed. It removes dialog 3 and shows a toast, but does not
 * open dialog 2.
 */
final class Audio391250_TrackInfoFailedTask implements Runnable {
    final Audio391250 owner;

    Audio391250_TrackInfoFailedTask(final Audio391250 owner) {
        this.owner = owner;
    }

    /**
     * Update the UI after Audio391250 failed to retrieve the
     * track info.
     */
    @Override
    public final void run() {
        // Remove the dialog if it is being shown
        this.owner.removeDialog(3);

        // Show a message for the user
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
