/*
 * Passes a ShoutcastInfoTask result for one AudioItem to the radio's showTrackInfo.
 */
package com.mivorio.dev616791.app601152;

final class StreamInfoListener implements ShoutcastInfoTask.ResultListener {
	private final Radio169874 radio;
	private final AudioItem item;

	StreamInfoListener(Radio169874 radio, AudioItem item) {
		this.radio = radio;
        this.item = item;
	}

    @Override
    public final void onResult(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

    @Override
    public final void onError(String message, int error) {
		// Only error codes -3 and -1 keep the message, in lastBadHtml; other codes are ignored.
		switch (error) {
			case -3:
			case -1:
				radio.lastBadHtml = message;
		}
	}

}
