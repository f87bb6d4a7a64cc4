/*
 * Shows track info for an item when no lookup result is used. It removes dialog 3, drops the
 * callback and notification, and keeps only the item's title and description, blanking the other
 * fields before showing dialog 2.
 */
package com.mivorio.dev616791.app601152;

final class Radio169900$17	implements
		Runnable
{
	final Radio169900	radio;
	final AudioItem		item;

	Radio169900$17(Radio169900 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
    	this.radio.removeDialog(3);
    	
        this.radio.unregisterTrackInfoCallback();
        this.radio.cancelTrackInfoNotification();

        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        
        this.radio.prepareTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
	}
}
