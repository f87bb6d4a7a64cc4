/*
 * Runnable that removes the owner's dialog with id 3, refreshes metadata, starts fetching the
 * item's art, fills the track info fields from the AudioItem and shows the dialog with id 2.
 */
package com.mivorio.dev616791.app601152;

// Shows the track info dialog using only the item's own data.
final class ShowTrackInfoRunnable implements Runnable {

    final Radio169895 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio169895 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.updateLastLoadedMetadata();
        owner.fetchAudioItemArt();
        owner.trackInfoTitle = item.title;
        // Fields with no source in the item are set to empty strings before prepareTrackInfo, so
        // values from an earlier track do not carry over.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.trackInfoCanShowArt = true;
        owner.showDialog(2);
    }
}
