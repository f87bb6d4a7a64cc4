/*
 * When track info arrives for the captured item, removes dialog 3, fills the radio's track-info
 * fields from the item and that info, then shows dialog 2.
 */
package com.mivorio.dev616791.app601152;

final class Radio169873$16 implements TrackInfoCallback {
	final Radio169873 radio;

	final AudioItem item;

	Radio169873$16(Radio169873 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);

		radio.resetTrackInfoDialog();

		// Set the track details
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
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

		radio.updateTrackInfo();

		// Display our custom dialog
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
