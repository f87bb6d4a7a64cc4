/*
 * Without any lookup, removes dialog 3 and shows dialog 2 with only the item's title and
 * description.
 */
package com.mivorio.dev616791.app601152;

final class Radio169873$17 implements Runnable {
	final Radio169873 radio;

	final AudioItem item;

	Radio169873$17(Radio169873 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.resetTrackInfoDialog();
		// Unlike the callback path, preparation here runs before the fields are set.
		radio.prepareTrackInfoDialog();

		// Display our custom dialog
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
