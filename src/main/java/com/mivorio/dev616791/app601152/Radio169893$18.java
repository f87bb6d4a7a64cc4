/*
 * Removes dialog 3 on Radio169893 and shows a toast saying the track info could not be obtained.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class Radio169893$18 implements Runnable {
    final Radio169893 this$0;

    Radio169893$18(Radio169893 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
