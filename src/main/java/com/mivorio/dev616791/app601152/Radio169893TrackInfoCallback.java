/*
 * Turns a metadata lookup result for one audio item into the Radio169893 track info dialog. It
 * removes dialog 3 and drops pendingTask and pendingItem, so nothing is left waiting. It takes the
 * title and description from the item and the artist, album and year from the result, blank when
 * the result is null, then resets the scroll offset to zero and shows dialog 2.
 */
package com.mivorio.dev616791.app601152;

final class Radio169893TrackInfoCallback implements TrackInfoTask.Listener {
	final Radio169893 this$0;
	final AudioItem val$updateAudioItem;
	
	Radio169893TrackInfoCallback(Radio169893 radio, AudioItem audioItem) {
		this$0 = radio;
		val$updateAudioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.pendingTask = null;
		this.this$0.trackInfoTitle = this.val$updateAudioItem.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$updateAudioItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingItem = null;
		this.this$0.showDialog(2);
	}
}
