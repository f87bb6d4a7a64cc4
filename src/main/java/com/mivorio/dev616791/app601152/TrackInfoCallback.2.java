/*
 * Handles a track info result by filling the activity's track info fields from the item and
 * result, or blanking artist, album and year when the result is null. It then refreshes the views
 * and swaps the dialogs.
 */
package com.mivorio.dev616791.app601152;

final class TrackInfoCallback implements TrackInfoListener {
  final Radio169892 radio;
  final AudioItem item;

  TrackInfoCallback(final Radio169892 radio, final AudioItem item){
    this.radio = radio;
    this.item = item;
  }
  @Override
  public final void onTrackInfo(TrackInfo info) {
    radio.removeDialog(3);
    radio.stopRefreshAnimation();
    radio.trackInfoTitle = item.title;

    if(info != null){
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    }
    else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }

    // Always cleared, because neither the item nor the result gives a value for it.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }
}
