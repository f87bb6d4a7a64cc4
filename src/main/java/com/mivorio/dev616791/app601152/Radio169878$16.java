/*
 * Shows dialog 2 with track info for one audio item after removing dialog 3. Title and description
 * come from the item; artist, album and year come from the result, or are blank when it is null;
 * the Shoutcast field is cleared.
 */
package com.mivorio.dev616791.app601152;

final class Radio169878$16 implements TrackInfoCallback {
    final AudioItem item;
    final Radio169878 radio;

    Radio169878$16(Radio169878 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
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
        radio.fillTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoView();
        radio.showDialog(2);
    }
}
