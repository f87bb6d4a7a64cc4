/*
 * Runnable that removes the owner's dialog with id 3 and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio169895 owner;

    TrackInfoErrorRunnable(Radio169895 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        // Show error message.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
