/*
 * Shows dialog 2 for one audio item without any lookup result, after removing dialog 3. Only the
 * item's title and description are filled, and artist, album, year and Shoutcast are left blank.
 */
package com.mivorio.dev616791.app601152;

final class Radio169878$17 implements Runnable {
    final AudioItem item;
    final Radio169878 radio;

    Radio169878$17(Radio169878 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoView();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.fillTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
