/*
 * Callback for one AudioItem that removes the owner's dialog with id 3 and takes title and
 * description from the item and artist, album and year from the loaded TrackInfo. It then prepares
 * the fields, starts fetching art and shows the dialog with id 2.
 */
package com.mivorio.dev616791.app601152;

// Fills in the track info fields and shows the track info dialog.
final class TrackInfoLoadedCallback implements
        TrackInfoCallback {

    final Radio169895 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio169895 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.updateLastLoadedMetadata();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field has no source in this callback and is cleared so an earlier value
        // does not remain.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.trackInfoCanShowArt = true;
        owner.fetchAudioItemArt();
        owner.showDialog(2);
    }
}
