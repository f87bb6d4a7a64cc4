/*
 * Fallback for one AudioItem when there is no track info: closes dialog 3, stops the Shoutcast
 * service, and shows dialog 2. Only the item's title and description are filled in; artist, album,
 * year and Shoutcast text are always blank.
 */
package com.mivorio.dev616791.app601152;

final class Radio169902$17 implements Runnable {
	final Radio169902 radio;
	final AudioItem item;

	Radio169902$17(Radio169902 parent, AudioItem item) {
		radio = parent;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.stopShoutcastService();

		radio.updateUiButtons();

		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;

		radio.setTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
};
