/*
 * Copies the result of a track-info lookup for one AudioItem into the radio's trackInfo fields,
 * using empty artist, album and year when the result is null, then clears infoTask and trackItem,
 * resets the scroll offset, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev616791.app601152;

final class Radio169874TrackInfoLoadedCallback implements TrackInfoTask.Listener {
	final Radio169874 radio;
	final AudioItem item;

	Radio169874TrackInfoLoadedCallback(final Radio169874 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);

        radio.infoTask = null;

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

		radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.trackItem = null;
        radio.showDialog(2);
	}

}
