/*
 * Removes dialog 3 on the owning Radio169889 and shows the unable_to_get_track_info toast.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class Radio169889$18 implements Runnable {

Radio169889$18(Radio169889 arg1) {
outter=arg1;
}
final Radio169889 outter;

@Override
public final void run() {
outter.removeDialog(3);
Toast.makeText(outter, R.string.unable_to_get_track_info, 1).show();
}
}
