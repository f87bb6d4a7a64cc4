/*
 * Follows the same display sequence as the TrackInfoCallback in Radio169897$16 but with no
 * metadata: only the item's title and description are shown, and artist, album, year and Shoutcast
 * text stay blank.
 */
package com.mivorio.dev616791.app601152;

final class Radio169897$17 implements Runnable {
	final Radio169897 radio;
	final AudioItem item;
	Radio169897$17(final Radio169897 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void run() {
    	radio.removeDialog(3);
    	radio.resetTrackInfo();
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.loadTrackArt();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoAndArt();
		radio.showDialog(2);
	}
	
}
