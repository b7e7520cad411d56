/*
 * Runnable that closes Audio391243's track-info progress dialog and shows a long toast saying the
 * track info could not be retrieved.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.widget.Toast;

final class Audio391243_TrackInfoFailedTask implements Runnable {
   final Audio391243 outer;

   Audio391243_TrackInfoFailedTask(Audio391243 activity) {
      outer = activity;
   }

   @Override
   public final void run() {
      outer.removeDialog(Audio391243.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
