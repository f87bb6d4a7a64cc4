/*
 * Fills the owner's track-info fields from a TrackInfo for one AudioItem, then prepares and shows
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev616791.app601152;

final class Radio169888$16 implements TrackInfoCallback {
    final Radio169888          owner;
    final AudioItem            item;
    Radio169888$16(final Radio169888 radio, final AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.infoTitle = item.title;
        // A null TrackInfo blanks artist, album and year so values from an earlier item do not
        // remain. Title and description always come from the item.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
