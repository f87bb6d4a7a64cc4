/*
 * Shows track info for an item once a lookup finishes, taking the artist, album and year from the
 * TrackInfo or blanking them when it is null, then refreshing the views and showing dialog 2 after
 * removing dialog 3.
 */
package com.mivorio.dev616791.app601152;

final class Radio169872TrackInfoCallback implements TrackInfoCallback
{
  Radio169872TrackInfoCallback(Radio169872 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    Radio169872.resetTrackInfoState(owner);

    // Save track info strings
    owner.trackInfoTitle = item.title;
    if(trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    // Update track info views
    Radio169872.updateTrackInfoViews(owner);
    owner.showingTrackInfo = true;

    // Show dialog
    Radio169872.prepareTrackInfoDialog(owner);
    owner.showDialog(2);
  }

  final Radio169872 owner;
  final AudioItem item;
}
