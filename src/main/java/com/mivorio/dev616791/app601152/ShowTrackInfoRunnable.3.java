/*
 * Shows the track-info dialog for item without any lookup, filling in only its title and
 * description and blanking the other fields. Unlike ShowTrackInfoCallback, it calls
 * prepareTrackInfoDialog before setting the fields.
 */
package com.mivorio.dev616791.app601152;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio169896 radio;
	final AudioItem item;
	ShowTrackInfoRunnable(Radio169896 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public void run() {
        radio.removeDialog(3);
        Radio169896.resetTrackInfo(radio);
        Radio169896.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio169896.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
