package com.mivorio.dev616791.app601152;

final class Radio169875TrackInfoLoadedCallback implements TrackInfoTask.Listener {
	final Radio169875 radio;
	final AudioItem item;

	Radio169875TrackInfoLoadedCallback(Radio169875 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Clears dialog 3 and the pending lookup, fills the fields, then shows dialog 2. A null trackInfo
	 * leaves artist, album and year empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.pendingTask = null;
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		
		this.radio.trackInfoScrollY = 0;

		this.radio.showingTrackInfo = true;
		this.radio.pendingItem = null;
		this.radio.showDialog(2);
	}
}
