/*
 * Closes dialog 3 and clears the radio's pending lookup and item, fills the track info fields from
 * the item alone (title and description, with artist, album, year and Shoutcast text empty) and
 * shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev616791.app601152;

final class Radio169875TrackInfoPlaceholderRunnable implements Runnable {
	final Radio169875 radio;
	final AudioItem item;

	Radio169875TrackInfoPlaceholderRunnable(Radio169875 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.pendingTask = null;
		this.radio.pendingItem = null;

		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
