/*
 * Shows track info built only from an AudioItem: it removes dialog 3, resets the radio's track
 * fields, fills in title and description with the others blank, refreshes the views, then opens
 * dialog 2.
 */
package com.mivorio.dev616791.app601152;

final class FallbackTrackInfoRunnable implements Runnable {
	private final Radio169874 radio;
	private final AudioItem item;
	
	FallbackTrackInfoRunnable(final Radio169874 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
        radio.removeDialog(3);

        radio.resetTrackInfoState();
        radio.updateTrackInfoControls();

		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.shoutcastInfo = "";
		radio.trackDescription = item.description;

		radio.refreshTrackInfoViews();

		radio.showingTrackInfo = true;
        radio.showDialog(2);
	}

}
