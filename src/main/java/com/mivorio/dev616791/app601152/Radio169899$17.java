/*
 * Removes dialog 3, blanks artist, album, year and Shoutcast fields, then shows dialog 2 with only
 * the item's title and description. prepareTrackDialog runs here before the fields are set.
 */
package com.mivorio.dev616791.app601152;

final class Radio169899$17 implements Runnable {
final Radio169899 outer;
final AudioItem item;

Radio169899$17(Radio169899 radio169899, AudioItem audioItem) {
  outer =radio169899;
  item = audioItem;
}



@Override
public void run() {
	outer.removeDialog(3);
	Radio169899.clearTrackViews(outer);
	Radio169899.prepareTrackDialog(outer);
	outer.trackTitle = item.title;
	outer.trackArtist = "";
	outer.trackAlbum = "";
	outer.trackYear = "";
	outer.trackShoutcast = "";
	outer.trackDescription = item.description;
	Radio169899.refreshTrackViews(outer);
	outer.showingTrackInfo = true;
	outer.showDialog(2);
}
}
