/*
 * Shows the owning Radio169889's info dialog for one AudioItem with only its title and
 * description, after clearing the artist, album, year and Shoutcast fields; unlike Radio169889$16,
 * it runs as a Runnable.
 */
package com.mivorio.dev616791.app601152;

final class Radio169889$17 implements Runnable {

Radio169889$17(Radio169889 arg1, AudioItem arg2) {
outter=arg1;
item=arg2;
}
final Radio169889 outter;

final AudioItem item;

@Override
public final void run() {
outter.removeDialog(3);
outter.hideInfoViews();
outter.resetTrackInfo();
outter.infoTitle = item.title;
outter.infoArtist = "";
outter.infoAlbum = "";
outter.infoYear = "";
outter.infoShoutcast = "";
outter.infoDescription = item.description;
outter.updateInfoViews();
outter.showingTrackInfo = true;
outter.showDialog(2);
}
}
