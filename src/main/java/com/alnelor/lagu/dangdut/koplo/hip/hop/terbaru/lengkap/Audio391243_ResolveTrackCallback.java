/*
 * Passes the remote metadata result to Audio391243. A resolved track goes to showTrackInfo
 * together with the item captured at construction, while certain error codes store the failing
 * message in lastBadHtml.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

final class Audio391243_ResolveTrackCallback implements RemoteMetadataTask.LoadCallback {
   final Audio391243 outer;
   final AudioItem item;

   Audio391243_ResolveTrackCallback(Audio391243 activity, AudioItem audioItem) {
      outer = activity;
      item = audioItem;
   }

   @Override
   public final void onResolved(ResolvedTrack track) {
      outer.showTrackInfo(item, track);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep the message. Other codes are ignored.
      if (code == -3 || code == -1) outer.lastBadHtml = message;
   }
}
