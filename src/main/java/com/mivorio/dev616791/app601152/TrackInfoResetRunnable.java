/*
 * Ends a track info fetch for one item without shoutcast data. It removes dialog 3, clears the
 * owner's task and pending item, and fills the track fields from the item's title and description
 * with the rest blank. It then resets the scroll to the top and shows dialog 2.
 */
package com.mivorio.dev616791.app601152;

final class TrackInfoResetRunnable implements Runnable {
    final Radio169898 owner;
    final AudioItem item;
    
    TrackInfoResetRunnable(Radio169898 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
