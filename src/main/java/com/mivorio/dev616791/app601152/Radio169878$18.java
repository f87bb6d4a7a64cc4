/*
 * Removes dialog 3 and shows a toast saying track info is unavailable. A duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class Radio169878$18 implements Runnable {
    final Radio169878 radio;

    Radio169878$18(Radio169878 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
