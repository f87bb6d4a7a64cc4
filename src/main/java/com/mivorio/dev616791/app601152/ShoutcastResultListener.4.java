package com.mivorio.dev616791.app601152;

/**
 * Passes the shoutcast info for an audio item on to the activity.
 * On an error status of -3 or -1 the returned text is kept by the activity.
 */
final class ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {

	/**
	 * The item captured at construction is passed on with every result.
	 */
	final Radio169901 this$0;
	final AudioItem val$item;
	
	ShoutcastResultListener(Radio169901 radio169901, AudioItem audioitem) {
		this$0 = radio169901;
		val$item = audioitem;
	}

	@Override
	public void onResult(final ShoutcastInfo shoutcastinfo) {
		Radio169901.access$3100(this$0, val$item, shoutcastinfo);
	}

	@Override
	public void onError(final String s, final int status) {
		// Other error statuses are ignored and leave lastBadHtml unchanged.
		if (status == -3 || status == -1) {
			this$0.lastBadHtml = s;
		}
	}
}
