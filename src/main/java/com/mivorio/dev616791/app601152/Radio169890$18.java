/*
 * Closes dialog 3 and shows a long toast (duration 1) saying that track info could not be fetched.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class Radio169890$18 implements Runnable {
    final Radio169890 this$0;

    Radio169890$18(Radio169890 radio169890) {
        this.this$0 = radio169890;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
