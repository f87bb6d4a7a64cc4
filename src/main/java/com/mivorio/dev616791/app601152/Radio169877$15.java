/*
 * Passes a successful lookup result to the radio together with the item captured at construction.
 * On error it only keeps the returned HTML.
 */
package com.mivorio.dev616791.app601152;

final class Radio169877$15 implements ShoutcastInfoTask.ResultListener {
	final Radio169877 radio;
	final com.mivorio.dev616791.app601152.AudioItem item;

	Radio169877$15(Radio169877 radio, com.mivorio.dev616791.app601152.AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -1 and -3 store the HTML in lastBadHtml. Any other code leaves the earlier
		// value untouched.
		switch (errorCode) {
		case -1: 
		case -3: 
			radio.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		Radio169877.access$3100(radio, item, result);
	}
}
