/*
 * Shows dialog 2 for an AudioItem with only its title and description, blanking every other
 * track-info field.
 */
package com.mivorio.dev616791.app601152;

final class Radio169888$17 implements Runnable {
    final Radio169888          owner;
    final AudioItem            item;
    Radio169888$17(final Radio169888 radio, final AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Unlike the TrackInfo callback, this prepares the dialog before the fields are set and
        // the views are refreshed.
        owner.prepareTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
