/*
 * Closes dialog 3 on Radio169897 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class Radio169897$18 implements Runnable {
	final Radio169897 radio;
	Radio169897$18(final Radio169897 radio) {
		this.radio = radio;
	}
	
    @Override
    public final void run() {
    	radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
