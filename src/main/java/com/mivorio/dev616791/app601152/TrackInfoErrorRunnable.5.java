/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio169898 owner;
    
    TrackInfoErrorRunnable(Radio169898 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
