/*
 * Swaps progress dialog 3 for dialog 2 and fills the activity's six track fields from one item,
 * leaving artist, album, year and Shoutcast blank.
 */
package com.mivorio.dev616791.app601152;

/**
 * Shows dialog 2 with only the item's title and description; every lookup field is cleared first.
 */
final class Radio169891ShowTrackInfoRunnable
    implements Runnable
{
    final Radio169891 radio;
    final AudioItem item;

    Radio169891ShowTrackInfoRunnable(Radio169891 callingActivity, AudioItem audioItem)
    {
        radio = callingActivity;
        item = audioItem;
    }

    @Override
	public final void run()
    {
        // removeDialog discards the stored dialog, so a later showDialog(3) builds a fresh one.
        radio.removeDialog(3);
        radio.resetTrackInfoDialog();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs after all six fields are assigned.
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
