/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description filled, blanking
 * artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev616791.app601152;

final class Radio169894$17 implements Runnable {
	final Radio169894 radio;
	final AudioItem item;
	Radio169894$17(Radio169894 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio169894.access$5200(radio);
		// Unlike the track-info callback, access$5400 runs here before the fields are set.
		Radio169894.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio169894.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
