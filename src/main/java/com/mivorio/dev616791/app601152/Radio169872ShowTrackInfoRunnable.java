/*
 * Fills the owner's track info fields from an AudioItem alone, keeping its title and description
 * and blanking the artist, album, year and shoutcast text, then refreshes the views, marks track
 * info as showing, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev616791.app601152;

final class Radio169872ShowTrackInfoRunnable implements Runnable
{
  Radio169872ShowTrackInfoRunnable(Radio169872 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  public final void run()
  {
    owner.removeDialog(3);
    Radio169872.resetTrackInfoState(owner);

    Radio169872.prepareTrackInfoDialog(owner);

    // Save track info strings
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    // Update track info views
    Radio169872.updateTrackInfoViews(owner);
    owner.showingTrackInfo = true;

    // Show dialog
    owner.showDialog(2);
  }

  final Radio169872 owner;
  final AudioItem item;
}
