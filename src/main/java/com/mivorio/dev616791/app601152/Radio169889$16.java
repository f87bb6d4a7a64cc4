/*
 * Fills the owning Radio169889's info fields from a track lookup for one AudioItem, then shows its
 * info dialog. The title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or are blank when it is null.
 */
package com.mivorio.dev616791.app601152;

final class Radio169889$16 implements TrackInfoCallback {

Radio169889$16(Radio169889 arg1, AudioItem arg2) {
outter=arg1;
item=arg2;
}
final Radio169889 outter;

final AudioItem item;

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
outter.removeDialog(3);
outter.hideInfoViews();
outter.infoTitle = item.title;
if (trackInfo != null) {
outter.infoArtist = trackInfo.artist;
outter.infoAlbum = trackInfo.album;
outter.infoYear = trackInfo.year;
} else {
outter.infoArtist = "";
outter.infoAlbum = "";
outter.infoYear = "";
}
outter.infoShoutcast = "";
outter.infoDescription = item.description;
outter.updateInfoViews();
outter.showingTrackInfo = true;
// resetTrackInfo runs here after the fields are filled, while Radio169889$17 calls it before
// filling them.
outter.resetTrackInfo();
outter.showDialog(2);
}
}
