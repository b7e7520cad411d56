/*
 * Runnable that shows the track info dialog for one track using only the track's own title and
 * description, with every looked-up field cleared.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

final class Audio391263_ShowTrackInfoTask
  implements Runnable
{
  final Audio391263 outer;
  final AudioItem track;

  Audio391263_ShowTrackInfoTask(Audio391263 audio, AudioItem item)
  {
    this.outer = audio;
    this.track = item;
  }

  @Override
  public final void run()
  {
    // Clears dialog 3 and any earlier info before the fields are filled.
    this.outer.removeDialog(3);
    this.outer.discardPreviousTrackInfo();

    // This fills the same fields as the TrackInfoCallback path, but without looked-up info: only
    // title and description come from the track.
    this.outer.trackInfoTitle = this.track.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.track.description;
    this.outer.updateTrackInfoFields();
    // Set before showDialog(2), so the flag already holds when the dialog appears.
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
