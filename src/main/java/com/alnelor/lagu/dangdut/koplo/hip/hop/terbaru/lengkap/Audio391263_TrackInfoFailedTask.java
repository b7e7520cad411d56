/*
 * Runnable for a failed track info lookup: it removes dialog 3 and shows a long toast saying the
 * info could not be got.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.widget.Toast;

final class Audio391263_TrackInfoFailedTask
  implements Runnable
{
  final Audio391263 outer;

  Audio391263_TrackInfoFailedTask(Audio391263 audio)
  {
    this.outer = audio;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
