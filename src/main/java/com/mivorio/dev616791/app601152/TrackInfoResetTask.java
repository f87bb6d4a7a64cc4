/*
 * Shows track info from the item alone: artist, album, year and the shoutcast field are blanked.
 * The dialog is prepared before the fields are set and the views updated, then the info is marked
 * as showing and the dialog is shown.
 */
package com.mivorio.dev616791.app601152;

final class TrackInfoResetTask implements Runnable {
  final Radio169892 activity;
  final AudioItem track;

  TrackInfoResetTask(final Radio169892 activity, final AudioItem track) {
    this.activity = activity;
    this.track = track;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.stopRefreshAnimation();
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = track.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = track.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
