/*
 * Connects RemoteMetadataTask to Audio391250. A resolved track is handed to showTrackInfo together
 * with the item captured at construction. An error with one of the two status-page codes stores
 * the failing uri in lastBadHtml, and any other code changes nothing.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

/**
 * Callback for the remote metadata task; once the track is resolved,
 * Audio391250 shows the track info for the item.
 */
final class Audio391250_ResolveTrackCallback implements RemoteMetadataTask.LoadCallback {
    final Audio391250 owner;
    final AudioItem item;

    Audio391250_ResolveTrackCallback(final Audio391250 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Callback to track information.
     *
     * @param info the track information.
     */
    @Override
    public final void onResolved(ResolvedTrack info) {
        // The item comes from construction, not from the result, so the dialog describes the row
        // that was asked about even if the result arrives late.
        this.owner.showTrackInfo(this.item, info);
    }

    /**
     * Callback when an error loading the track occurs.  For reason
     * codes -3 and -1 the string is kept by Audio391250.
     *
     * @param badUri   the stream uri whose status could not be read.
     * @param reason   reason code.
     */
    @Override
    public final void onError(String badUri, int reason) {
        // Only reason codes -3 and -1 store the uri in lastBadHtml. Any other code is
        // ignored.
        if (reason == RemoteMetadataTask.NO_STATUS_PAGE || reason == RemoteMetadataTask.NOT_STATUS_PAGE) {
            this.owner.lastBadHtml = badUri;
        }
    }
}
