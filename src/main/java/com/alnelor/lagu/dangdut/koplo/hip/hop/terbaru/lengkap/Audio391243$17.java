package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

final class Audio391243$17 implements TrackInfoCallback {
   final Audio391243 outer;
   final AudioItem item;

   Audio391243$17(Audio391243 activity, AudioItem audioItem) {
      outer = activity;
      item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and genre
      // empty.
      outer.removeDialog(3);
      Audio391243.access$5300(outer);
      outer.infoTitle = item.title;
      if (info != null) {
         outer.infoArtist = info.artist;
         outer.infoAlbum = info.album;
         outer.infoGenre = info.genre;
      } else {
         outer.infoArtist = "";
         outer.infoAlbum = "";
         outer.infoGenre = "";
      }
      outer.infoComment = "";
      outer.infoLocation = item.location;
      Audio391243.access$5100(outer);
      outer.trackInfoShown = true;
      Audio391243.access$5500(outer);
      outer.showDialog(2);
   }
}
