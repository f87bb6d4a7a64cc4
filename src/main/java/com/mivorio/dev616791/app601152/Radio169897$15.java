/*
 * Passes a Shoutcast info lookup's result to Radio169897 to show for the captured item, and keeps
 * the returned HTML on the radio when the status is -3 or -1.
 */
package com.mivorio.dev616791.app601152;

final class Radio169897$15 implements ShoutcastInfoTask.ResultListener {
	final Radio169897 radio;
	final AudioItem item;
	
	Radio169897$15(final Radio169897 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	

    @Override
	public final void onResult(final ShoutcastInfo result) {
    	radio.showTrackInfo(item, result);
	}


	@Override
	public final void onStatus(String html, final int status) {
		if (status == -3 ||
				status == -1) {
			radio.lastBadHtml = html;
		}
	}

}
