/*
 * Runs on the Radio169891 activity to end a track info lookup that failed: it removes dialog 3 and
 * shows a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class Radio169891TrackInfoErrorRunnable
    implements Runnable
{
    final Radio169891 radio;
    Radio169891TrackInfoErrorRunnable(Radio169891 callingActivity)
    {
        radio = callingActivity;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
