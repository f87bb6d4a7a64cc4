/*
 * Listener for a Shoutcast info lookup bound to one AudioItem: a result goes to
 * radio.showShoutcast with that item, while an error stores the URL as lastBadUrl for codes -3 and
 * -1 and is otherwise ignored.
 */
package com.mivorio.dev616791.app601152;

final class Radio169902$15 implements ShoutcastInfoTask.ResultListener {
	final Radio169902 radio;
	final AudioItem item;

	Radio169902$15(Radio169902 parent, AudioItem item) {
		radio = parent;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		radio.showShoutcast(item, result);
	}

	@Override
	public final void onError(String url, int responseCode) {
		// only these two error codes mark the URL as bad
		if (responseCode != -3 && responseCode != -1) {
			return;
		}
		radio.lastBadUrl = url;
	}
}
