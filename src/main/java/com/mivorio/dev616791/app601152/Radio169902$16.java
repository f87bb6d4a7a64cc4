/*
 * Track-info callback for one AudioItem: closes dialog 3, stops the Shoutcast service, and fills
 * the radio's info fields. Title and description come from the item, artist, album and year come
 * from the result, or are blank when it is null. It then refreshes the views and buttons and shows
 * dialog 2.
 */
package com.mivorio.dev616791.app601152;

final class Radio169902$16 implements TrackInfoCallback {
	final Radio169902 radio;
	final AudioItem item;
	
	Radio169902$16(Radio169902 parent, AudioItem item) {
		radio = parent;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);

		radio.stopShoutcastService();
		radio.infoTitle = item.title;
		if (result != null) {
			radio.infoArtist = result.artist;
			radio.infoAlbum = result.album;
			radio.infoYear = result.year;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;

		radio.setTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.updateUiButtons();
		radio.showDialog(2);
	}
}
