package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

final class Audio391243$18 implements Runnable {
   final Audio391243 outer;
   final AudioItem item;

   Audio391243$18(Audio391243 activity, AudioItem audioItem) {
      outer = activity;
      item = audioItem;
   }

   @Override
   public final void run() {
      outer.removeDialog(3);
      Audio391243.access$5300(outer);
      Audio391243.access$5500(outer);
      outer.infoTitle = item.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
      outer.infoComment = "";
      outer.infoLocation = item.location;
      Audio391243.access$5100(outer);
      outer.trackInfoShown = true;
      outer.showDialog(2);
   }
}
