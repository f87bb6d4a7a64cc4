/*
 * Removes dialog 3 from the radio and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Radio169874 radio;
	
	TrackInfoErrorRunnable(final Radio169874 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
