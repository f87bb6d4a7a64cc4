/*
 * Turns a metadata lookup result for one audio item into the track info dialog of Radio169891. It
 * removes dialog 3 and resets the dialog state. It then takes the title and description from the
 * item, and the artist, album and year from the result, blanking those three when the result is
 * null. Last, it refreshes the views, marks the info as showing, prepares dialog 2 and shows it.
 */
package com.mivorio.dev616791.app601152;

final class Radio169891TrackInfoCallback implements TrackInfoTask.Listener
{
    final Radio169891 radio;
    final AudioItem item;

    Radio169891TrackInfoCallback(Radio169891 callingActivity, AudioItem audioItem)
    {
        radio = callingActivity;
        item = audioItem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
		radio.removeDialog(3);
		radio.resetTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
