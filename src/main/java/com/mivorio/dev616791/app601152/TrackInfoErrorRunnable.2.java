/*
 * Removes dialog 3 on the given Radio169876 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio169876 radio;

	TrackInfoErrorRunnable(Radio169876 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
