/*
 * Listener bound to one captured audio item that passes fetched stream info on to the radio's
 * track-info lookup.
 */
package com.mivorio.dev616791.app601152;

final class Radio169873$15 implements StreamInfoFetcher.ItemListener {

	final Radio169873 radio;
	final AudioItem item;

	Radio169873$15(Radio169873 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.fetchTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int result) {
		// Only these two result codes keep the HTML on the radio.
		if (result == -3 || result == -1) {
			radio.lastBadHtml = html;
		}
	}
}
