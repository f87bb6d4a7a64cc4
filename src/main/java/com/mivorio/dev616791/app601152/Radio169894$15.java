/*
 * Hands a Shoutcast info result for one item back to the radio screen; on some errors it keeps the
 * HTML that came back.
 */
package com.mivorio.dev616791.app601152;

final class Radio169894$15 implements ShoutcastInfoTask.ResultListener {
	final Radio169894 radio;
	final AudioItem item;
	Radio169894$15(Radio169894 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onResult(ShoutcastInfo info) {
		Radio169894.access$3100(radio, item, info);
	}
	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 store the HTML; any other code leaves lastBadHtml as it was.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		radio.lastBadHtml = html;
	}
}
