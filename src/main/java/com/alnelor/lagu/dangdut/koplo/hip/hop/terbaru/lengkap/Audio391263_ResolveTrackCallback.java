/*
 * Receives the outcome of a remote metadata lookup for one track and hands it back to Audio391263:
 * success shows the track info, and some failures record the uri.
 */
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
  public final void onError(String badUri, int errorCode)
  {
    // Only error codes -3 and -1 keep the uri in lastBadHtml; other errors are dropped.
    if ((errorCode == RemoteMetadataTask.NO_STATUS_PAGE) || (errorCode == RemoteMetadataTask.NOT_STATUS_PAGE)) {
      this.outer.lastBadHtml = badUri;
    }
  }
  
  @Override
  public final void onResolved(ResolvedTrack resolvedTrack)
  {
    // Pairs the result with the track captured at construction.
    this.outer.showTrackInfo(this.track, resolvedTrack);
  }
}
