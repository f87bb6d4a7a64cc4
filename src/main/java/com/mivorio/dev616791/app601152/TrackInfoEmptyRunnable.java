/*
 * Fills the track info fields of the given Radio169876 from the audio item alone, refreshes the
 * track info views, marks track info as showing and shows dialog 2.
 */
package com.mivorio.dev616791.app601152;

final class TrackInfoEmptyRunnable implements Runnable {
	final Radio169876 radio;
	final AudioItem item;

	TrackInfoEmptyRunnable(Radio169876 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio169876.hideRefreshAction(radio);
		Radio169876.stopLoadingIndicator(radio);

		radio.trackInfoTitle = item.title;
		// Cleared so that artist, album, year and shoutcast values from an earlier track are not
		// shown again.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio169876.refreshTrackInfoViews(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
