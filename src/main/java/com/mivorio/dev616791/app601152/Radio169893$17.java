/*
 * Fills Radio169893's track-info fields for one audio item using only its title and description,
 * and clears artist, album, year and Shoutcast text. It then removes dialog 3, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev616791.app601152;

final class Radio169893$17 implements Runnable
{
	final Radio169893 this$0;
	final AudioItem val$updateAudioItem;
	
	Radio169893$17(Radio169893 radio, AudioItem audioItem)
	{
		this$0 = radio;
		val$updateAudioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Radio169893.access$5200(this.this$0);
		Radio169893.access$5400(this.this$0);
		this.this$0.trackInfoTitle = this.val$updateAudioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$updateAudioItem.description;
		Radio169893.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
