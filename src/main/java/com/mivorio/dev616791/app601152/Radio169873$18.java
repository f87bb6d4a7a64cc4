/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class Radio169873$18 implements Runnable {
	final Radio169873 radio;

	Radio169873$18(Radio169873 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
