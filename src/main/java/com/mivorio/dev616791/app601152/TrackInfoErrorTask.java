/*
 * Removes the activity's dialog and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Radio169892 activity;

  TrackInfoErrorTask(final Radio169892 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
