/*
 * Handles a track-info result for one item by removing dialog 3, unregistering the callback, and
 * filling the radio's track-info fields from the item and the result. It then prepares them and
 * shows dialog 2.
 */
package com.mivorio.dev616791.app601152;

final class Radio169900$16	implements
		TrackInfoCallback
{
	final Radio169900	radio;
	final AudioItem		item;

	Radio169900$16(Radio169900 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
    	this.radio.removeDialog(3);

        this.radio.unregisterTrackInfoCallback();
        this.radio.trackInfoTitle = this.item.title;
        
        // A null result blanks artist, album and year, so values from a previously shown track do
        // not carry over.
        if (trackInfo != null) {
        	this.radio.trackInfoArtist = trackInfo.artist;
        	this.radio.trackInfoAlbum = trackInfo.album;
        	this.radio.trackInfoYear = trackInfo.year;
        	} else
        {
        	this.radio.trackInfoArtist = "";
        	this.radio.trackInfoAlbum = "";
        	this.radio.trackInfoYear = "";
        }
        
        this.radio.trackInfoShoutcast = "";
        
        this.radio.trackInfoDescription = this.item.description;
        
        this.radio.prepareTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.cancelTrackInfoNotification();
        
        this.radio.showDialog(2);
    }
}
