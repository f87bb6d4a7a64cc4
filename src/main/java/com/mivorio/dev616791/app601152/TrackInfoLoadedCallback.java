package com.mivorio.dev616791.app601152;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio169874 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(final Radio169874 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before any state changes, and dialog 2 is shown last with the new
        // values.
        radio.removeDialog(3);

        radio.resetTrackInfoState();

		radio.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from a previous track are
		// never shown.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.shoutcastInfo = "";
		// Title and description always come from the item, not from the fetched track info.
		radio.trackDescription = item.description;

		radio.refreshTrackInfoViews();

        radio.showingTrackInfo = true;
        radio.updateTrackInfoControls();
        radio.showDialog(2);
	}

}
