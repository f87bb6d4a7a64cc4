/*
 * Routes the outcome of a ShoutcastInfoTask for one audio item: a result goes to
 * Radio169876.showTrackInfo, and an error only stores the returned text.
 */
package com.mivorio.dev616791.app601152;

final class TrackInfoResultListener implements ShoutcastInfoTask.ResultListener {
	final Radio169876 radio;
	final AudioItem item;

	TrackInfoResultListener(Radio169876 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcast) {
		Radio169876.showTrackInfo(radio, item, shoutcast);
	}

	@Override
	public final void onError(String html, int reason) {
		// Only these failure codes keep the returned text
		if (reason == -3) {
			// Any other reason code leaves lastBadHtml unchanged.
			radio.lastBadHtml = html;
		} else if (reason == -1) {
			radio.lastBadHtml = html;
		}
	}
	
}
