/*
 * Used when track info can't be fetched: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Radio169896 radio;
	TrackInfoFailedRunnable(Radio169896 radio) {
		this.radio = radio;
	}
	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
