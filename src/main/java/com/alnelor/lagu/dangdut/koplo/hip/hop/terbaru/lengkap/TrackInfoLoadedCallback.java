/*
 * Handles the result of a track info lookup on behalf of its owner. A null result still opens the
 * dialog, with only the item's title and description filled in.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

/**
 * Fills the owner's track fields for this item and then shows the track info dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    private final Audio623741 owner;
    private final AudioItem item;

    TrackInfoLoadedCallback(Audio623741 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio623741.DIALOG_PROGRESS);
        owner.discardPreviousTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result leaves the artist, album and year blank, so text from the previous track
        // cannot show up in the dialog.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the lookup returned.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;

        owner.showDialog(Audio623741.DIALOG_TRACK_INFO);
    }
}
