package com.mivorio.dev616791.app601152;

import android.widget.Toast;

/**
 * Show an error message if unable to load the track info.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Radio169901 this$0;

	TrackInfoErrorRunnable(final Radio169901 radio169901) {
		this$0 = radio169901;
	}

	@Override
	public void run() {
		// Removed before the toast so dialog 3 is not left showing.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
