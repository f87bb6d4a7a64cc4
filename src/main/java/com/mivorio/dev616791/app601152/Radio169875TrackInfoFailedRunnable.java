/*
 * Removes dialog 3 from the given activity, then shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class Radio169875TrackInfoFailedRunnable implements Runnable {
	final Radio169875 radio;

	Radio169875TrackInfoFailedRunnable(Radio169875 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Removing the dialog means the next showDialog(3) builds and prepares a new one.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
