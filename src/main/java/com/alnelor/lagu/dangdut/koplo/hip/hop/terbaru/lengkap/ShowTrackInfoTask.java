/*
 * Shows the track info dialog for one item using only its own title and description. It closes the
 * progress dialog, clears the earlier info, blanks the artist, album, year and shoutcast fields,
 * and refreshes the fields before the dialog opens.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

final class ShowTrackInfoTask implements Runnable {
    private final Audio623741 owner;
    private final AudioItem item;

    ShowTrackInfoTask(Audio623741 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(Audio623741.DIALOG_PROGRESS);
        owner.discardPreviousTrackInfo();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        // The flag is set before showDialog, so the owner counts the info as showing by the time
        // the dialog is built.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio623741.DIALOG_TRACK_INFO);
    }
}
