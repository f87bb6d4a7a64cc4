package com.mivorio.dev616791.app601152;

final class Radio169875ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {
	final Radio169875 radio;
	final AudioItem item;

	Radio169875ShoutcastResultListener(Radio169875 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		this.radio.showTrackInfo(this.item, info);
	}

	/**
	 * Only error types -3 and -1 store the stream url as lastBadHtml; other errors are ignored.
	 */
	@Override
	public final void onError(String description, int errorType) {
		if(errorType == -3 || errorType == -1)
			this.radio.lastBadHtml = description;
	}

}
