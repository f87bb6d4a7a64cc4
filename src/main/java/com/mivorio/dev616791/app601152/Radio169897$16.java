/*
 * Fills Radio169897's track-info fields for the captured item from a TrackInfo, using empty
 * strings for artist, album and year when none is given. It then closes dialog 3, loads the art,
 * refreshes the display and opens dialog 2.
 */
package com.mivorio.dev616791.app601152;

final class Radio169897$16 implements TrackInfoCallback {
	final Radio169897 radio;
	final AudioItem item;
	
	Radio169897$16(final Radio169897 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
    	radio.removeDialog(3);
    	radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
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
		radio.loadTrackArt();
    	radio.showingTrackInfo = true;
		radio.updateTrackInfoAndArt();
		radio.showDialog(2);
	}
	
};
