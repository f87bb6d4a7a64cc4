/*
 * Receives stream-info results for one audio item and shows them on the radio screen. On error
 * codes -1 or -3 it stores the stream in lastBadUrl; other codes are ignored.
 */
package com.mivorio.dev616791.app601152;

final class Radio169900$15	implements
		StreamInfoTask.ItemListener
{
	final Radio169900	radio;
	final AudioItem		item;

	Radio169900$15(Radio169900 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		this.radio.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onStreamError(String stream, int errorCode)
	{
		switch (errorCode) {
		case	-1:
		case	-3:
				this.radio.lastBadUrl = stream;
				break;
		default:
				break;
		    }
	}
}
