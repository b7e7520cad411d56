/*
 * Receives the result of a file tag read for one AudioItem and fills Audio391243's track-info
 * fields from it before opening the info dialog. The shoutcast text is always cleared on this
 * path, and the item captured at construction supplies the title and description.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

final class Audio391243_TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audio391243 outer;
   final AudioItem item;

   Audio391243_TrackInfoLoadedCallback(Audio391243 activity, AudioItem audioItem) {
      outer = activity;
      item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // The progress dialog is removed before the track info dialog is shown. A null info leaves
      // artist, album and year empty.
      outer.removeDialog(Audio391243.DIALOG_GETTING_TRACK_INFO);
      outer.discardPreviousTrackInfo();
      outer.trackInfoTitle = item.title;
      if (info != null) {
         outer.trackInfoArtist = info.artist;
         outer.trackInfoAlbum = info.album;
         outer.trackInfoYear = info.year;
      } else {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      // updateTrackInfoFields resets the scroll offset, so the dialog opens at the top for the new
      // content.
      outer.updateTrackInfoFields();
      outer.showingTrackInfo = true;

      outer.showDialog(Audio391243.DIALOG_TRACK_INFO);
   }
}
