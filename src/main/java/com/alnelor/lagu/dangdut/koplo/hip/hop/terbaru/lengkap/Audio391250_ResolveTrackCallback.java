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
        this.owner.showTrackInfo(this.item, info);
    }

    /**
     * Callback when an error loading the track occurs.  For reason
     * codes -3 and -1 the string is kept by Audio391250.
     *
     * @param filename original name of the loaded file.
     * @param reason   reason code.
     */
    @Override
    public final void onError(String filename, int reason) {
        // Only reason codes -3 and -1 store the filename in lastBadHtml. Any other code is
        // ignored.
        if (reason == -3 || reason == -1) {
            this.owner.lastBadHtml = filename;
        }
    }
}
