/*
 * Runnable posted when no metadata will be fetched for an item. It closes progress dialog 3 and
 * clears the pending fetch. It then fills the title and description from the item, leaves every
 * other field empty, and opens info dialog 2.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

/**
 * Shows Audio391250's track info without retrieved information,
 * filling in only the item's title and description.
 */
final class Audio391250_ShowTrackInfoTask implements Runnable {
    final Audio391250 owner;
    final AudioItem item;

    Audio391250_ShowTrackInfoTask(final Audio391250 owner, final AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    /**
     * Fill in and show the track info dialog without shoutcast information.
     */
    @Override
    public final void run() {
        // Don't have shoutcast information
        this.owner.removeDialog(3);

        // Clear existing info
        this.owner.discardPreviousTrackInfo();

        // Fill in title and description
        this.owner.trackInfoTitle = this.item.title;
        // Every retrieved field is blanked; only the title and description have values.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // Fill in values in the track info UI.
        this.owner.updateTrackInfoFields();

        // Track info is now being shown
        this.owner.showingTrackInfo = true;
        // Dialog 2 opens only after the fields and showingTrackInfo are set, so whatever prepares
        // it finds them already filled in.
        this.owner.showDialog(2);
    }
}
