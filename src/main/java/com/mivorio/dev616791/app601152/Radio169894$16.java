/*
 * Fills the radio screen's track-info fields for one item from a track-info callback, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev616791.app601152;

final class Radio169894$16 implements TrackInfoCallback {
	final Radio169894 radio;
	final AudioItem item;
	Radio169894$16(Radio169894 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio169894.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null result still shows the item's title and description, with artist, album and year
		// set to empty strings rather than left null.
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
		Radio169894.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio169894.access$5400(radio);
		radio.showDialog(2);
	}
}
