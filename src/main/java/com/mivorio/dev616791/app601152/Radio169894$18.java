/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class Radio169894$18 implements Runnable {
	final Radio169894 radio;
	Radio169894$18(Radio169894 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
