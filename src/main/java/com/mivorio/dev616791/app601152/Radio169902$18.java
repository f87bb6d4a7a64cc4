/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class Radio169902$18 implements Runnable {
	final Radio169902 radio;
	
	Radio169902$18(Radio169902 parent) {
		radio = parent;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
