/*
 * Fills the radio's track-info fields from the captured item and the fetched track info, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev616791.app601152;

final class Radio169877$16 implements TrackInfoCallback {
	final Radio169877 radio;
	final com.mivorio.dev616791.app601152.AudioItem item;

	Radio169877$16(Radio169877 radio, com.mivorio.dev616791.app601152.AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(com.mivorio.dev616791.app601152.TrackInfo trackInfo) {
		radio.removeDialog(3);
		com.mivorio.dev616791.app601152.Radio169877.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog. Artist, album and year are then set to empty
		// strings, so values from an earlier track do not carry over.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both paths.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		com.mivorio.dev616791.app601152.Radio169877.access$5000(radio);
		radio.showingTrackInfo = true;
		com.mivorio.dev616791.app601152.Radio169877.access$5400(radio);
		radio.showDialog(2);
	}
}
