/*
 * Handles a failed track info lookup by removing dialog 3 and showing a long toast saying the info
 * could not be fetched.
 */
package com.mivorio.dev616791.app601152;

import android.widget.Toast;

final class Radio169872TrackInfoErrorRunnable implements Runnable
{

  Radio169872TrackInfoErrorRunnable(Radio169872 owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Radio169872 owner;
}
