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
    // The value 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
