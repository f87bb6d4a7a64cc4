/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class Radio169899$18 implements Runnable {
final Radio169899 outer;

Radio169899$18(Radio169899 radio169899) {
outer = radio169899;
}

@Override
public void run() {
outer.removeDialog(3);
Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
