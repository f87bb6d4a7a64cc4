/*
 * Shows looked-up track info on the given Radio169876: the title and description come from the
 * audio item, while artist, album and year come from the result, before dialog 2 is shown.
 */
package com.mivorio.dev616791.app601152;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio169876 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio169876 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio169876.hideRefreshAction(radio);
		
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with those three fields left empty.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio169876.refreshTrackInfoViews(radio);

		radio.showingTrackInfo = true;
		Radio169876.stopLoadingIndicator(radio);
		radio.showDialog(2);
	}
}
