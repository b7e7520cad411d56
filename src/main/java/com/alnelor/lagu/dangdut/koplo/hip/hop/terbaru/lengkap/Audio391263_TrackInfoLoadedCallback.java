/*
 * Callback that fills the activity's track info fields from a looked-up TrackInfo and the track's
 * own title and description, then shows dialog 2.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

final class Audio391263_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio391263 outer;
	final AudioItem track;

	Audio391263_TrackInfoLoadedCallback(Audio391263 audio, AudioItem item) {
		outer = audio;
		track = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		// Earlier info is discarded before any field is written, so no value from a previous track
		// survives.
		outer.discardPreviousTrackInfo();
		outer.trackInfoTitle = track.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// instead of null.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast is always empty on this path, whatever the lookup returned.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		outer.updateTrackInfoFields();
		outer.showingTrackInfo = true;

		// Dialog 3 is removed first, and dialog 2 is shown only after all track info fields have
		// been set.
		outer.showDialog(2);
	}
}
