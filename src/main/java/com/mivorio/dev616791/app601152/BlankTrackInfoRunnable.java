/*
 * Fills the activity's track info fields from the audio item alone, using only its title and
 * description, then closes dialog 3 and shows dialog 2 with the showing flag set.
 */
package com.mivorio.dev616791.app601152;

/**
 * Show a blank track info screen just showing the description.
 */
final class BlankTrackInfoRunnable implements Runnable {

	final Radio169901 this$0;

	final AudioItem val$item;
	
	BlankTrackInfoRunnable(final Radio169901 radio169901, final AudioItem audioitem) {
		this$0 = radio169901;
		val$item = audioitem;
	}

	@Override
	public void run() {
		this$0.removeDialog(3);
		Radio169901.access$5200(this$0);
		Radio169901.access$5400(this$0);
		this$0.trackInfoTitle = val$item.title;
		// Artist, album, year and shoutcast are blanked so values left from a previously shown
		// item do not carry over.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio169901.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
