/*
 * Handles a ShoutcastInfoTask result for one item: success hands the info to
 * Radio169896.showTrackInfo, and failure may keep the returned HTML on the radio as lastBadHtml.
 */
package com.mivorio.dev616791.app601152;

final class ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {
	final Radio169896 radio;
	final AudioItem item;

	ShoutcastResultListener(Radio169896 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onResult(ShoutcastInfo shoutcastInfo) {
		Radio169896.showTrackInfo(radio, item, shoutcastInfo);
	}

	@Override
	public void onError(String html, int commsElaspedTimeMillis) {
		// the response is only kept for these two error codes
		if (commsElaspedTimeMillis == -3 ||
				commsElaspedTimeMillis == -1) {
			radio.lastBadHtml = html;
		}
	}
}
