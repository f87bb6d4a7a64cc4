/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message over the radio
 * activity.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class Radio169900$18	implements
		Runnable
{
	final Radio169900	radio;

	Radio169900$18(Radio169900 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
    	this.radio.removeDialog(3);
    	
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
