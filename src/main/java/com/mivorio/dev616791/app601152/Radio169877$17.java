/*
 * Shows dialog 2 for the captured item using only its title and description, with every other
 * track-info field cleared.
 */
package com.mivorio.dev616791.app601152;

final class Radio169877$17 implements Runnable {
	final Radio169877 radio;
	final com.mivorio.dev616791.app601152.AudioItem item;

	Radio169877$17(Radio169877 radio, com.mivorio.dev616791.app601152.AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio169877.access$5200(radio);
		// Unlike the track-info callback, access$5400 runs here before the fields are filled and
		// before showingTrackInfo is set.
		Radio169877.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio169877.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
