package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

final class Audio391263_ResolveTrackCallback
  implements RemoteMetadataTask.LoadCallback
{
  final Audio391263 outer;
  final AudioItem track;

  Audio391263_ResolveTrackCallback(Audio391263 audio, AudioItem item)
  {
    this.outer = audio;
    this.track = item;
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned html in lastBadHtml; other errors are dropped.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.outer.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onResolved(ResolvedTrack resolvedTrack)
  {
    this.outer.showTrackInfo(this.track, resolvedTrack);
  }
}
