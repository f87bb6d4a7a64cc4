/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class Radio169888$18 implements Runnable {
    final Radio169888          owner;
    Radio169888$18(final Radio169888 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
