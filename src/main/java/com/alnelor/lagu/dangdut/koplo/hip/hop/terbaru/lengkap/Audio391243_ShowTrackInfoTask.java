/*
 * Runnable that swaps Audio391243's progress dialog for the track-info dialog using only the
 * item's own title and description. Artist, album, year and shoutcast text are all blanked.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

final class Audio391243_ShowTrackInfoTask implements Runnable {
   final Audio391243 outer;
   final AudioItem item;

   Audio391243_ShowTrackInfoTask(Audio391243 activity, AudioItem audioItem) {
      outer = activity;
      item = audioItem;
   }

   @Override
   public final void run() {
      outer.removeDialog(Audio391243.DIALOG_GETTING_TRACK_INFO);
      outer.discardPreviousTrackInfo();

      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.updateTrackInfoFields();
      // Set before showDialog, so a state save while the dialog is open records it as showing.
      outer.showingTrackInfo = true;
      outer.showDialog(Audio391243.DIALOG_TRACK_INFO);
   }
}
