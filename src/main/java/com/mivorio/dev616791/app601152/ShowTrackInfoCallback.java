/*
 * Fills the radio's track-info fields from a lookup result for item and then shows dialog 2. It
 * first removes dialog 3 and resets the old info, and updates the views before the dialog opens.
 */
package com.mivorio.dev616791.app601152;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio169896 radio;
	final AudioItem item;
	ShowTrackInfoCallback(Radio169896 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio169896.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with only the item's title and description filled
        // in.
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
		Radio169896.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio169896.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
	}
}
