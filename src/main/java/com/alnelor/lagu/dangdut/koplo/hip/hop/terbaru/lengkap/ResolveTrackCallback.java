/*
 * Passes the result of a remote metadata lookup for one item back to its owner: on success the
 * owner shows the resolved track info. On an error, only the text that comes with codes -3 and -1
 * is kept, in the owner's lastBadHtml.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

final class ResolveTrackCallback implements RemoteMetadataTask.LoadCallback {
    private final Audio623741 owner;
    private final AudioItem item;

    ResolveTrackCallback(Audio623741 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResolved(ResolvedTrack resolvedTrack) {
        owner.showTrackInfo(item, resolvedTrack);
    }

    @Override
    public void onError(String html, int responseCode) {
        // Only the texts reported with codes -3 and -1 are kept.
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
