/*
 * Copies loaded track info into the activity's fields, taking the title and description from the
 * audio item itself, then marks track info as showing and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev616791.app601152;

/**
 * Show the track info once it has been loaded.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {

	final Radio169901 this$0;

	final AudioItem val$item;
	
	TrackInfoLoadCallback(final Radio169901 radio169901, final AudioItem audioitem) {
		this$0 = radio169901;
		val$item = audioitem;
	}

	@Override
	public void onTrackInfoLoaded(final TrackInfo trackinfo) {
		
		this$0.removeDialog(3);
		Radio169901.access$5200(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null result still shows the dialog; artist, album and year become empty strings rather
		// than null.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Shoutcast text is cleared on both paths.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio169901.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio169901.access$5400(this$0);
		this$0.showDialog(2);
	}
}
