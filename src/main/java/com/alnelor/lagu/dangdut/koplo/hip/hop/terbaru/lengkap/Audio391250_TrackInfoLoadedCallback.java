/*
 * Finishes a file tag read for one item. It closes progress dialog 3, clears the pending fetch,
 * and copies artist, album and year from the result, or blanks them when there is none. The
 * shoutcast text is cleared, the title and description come from the item, and dialog 2 is
 * reopened. Because the item is fixed at construction, a late result still describes the row that
 * was asked about.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

/**
 * Holds Audio391250's track info callback; after the info is retrieved,
 * Audio391250 calls back to display the UI and fill in the fields.
 */
final class Audio391250_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio391250 owner;
    final AudioItem item;

    Audio391250_TrackInfoLoadedCallback(final Audio391250 owner, final AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    /**
     * Callback with shoutcast information that was retrieved by Audio391250.
     *
     * @param shoutcastInfo the track information; null if an error occurred.
     */
    @Override
    public final void onTrackInfo(TrackInfo shoutcastInfo) {
        // Got the shoutcast information, so remove dialog
        this.owner.removeDialog(3);

        // Clear existing info
        this.owner.discardPreviousTrackInfo();

        // The title and description always come from the item, even when no track information was
        // retrieved.
        this.owner.trackInfoTitle = this.item.title;

        // Fill in track info values from the track information
        if (shoutcastInfo != null) {
            // The values are copied as given. A null artist, album or year inside a non-null
            // result is not turned into an empty string, and onPrepareDialog-style checks then
            // treat it like an empty value.
            this.owner.trackInfoArtist = shoutcastInfo.artist;
            this.owner.trackInfoAlbum = shoutcastInfo.album;
            this.owner.trackInfoYear = shoutcastInfo.year;

        } else {
            // Empty strings, not null, are stored when the track information is null.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // This path never carries stream statistics, so the shoutcast section is always cleared
        // and its dialog section hidden.
        this.owner.trackInfoShoutcast = "";

        // Description
        this.owner.trackInfoDescription = this.item.description;

        // Fill in values in the track info UI.
        this.owner.updateTrackInfoFields();

        // Track info is now being shown
        this.owner.showingTrackInfo = true;

        // Reopen the dialog
        this.owner.showDialog(2);
    }
}
