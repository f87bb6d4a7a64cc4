package com.mivorio.dev616791.app601152;

final class TrackInfoResetRunnable implements Runnable {
    final Radio169898 owner;
    final AudioItem item;
    
    TrackInfoResetRunnable(Radio169898 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Only title and description come from the item; every other track field is cleared to an
     * empty string before dialog 2 is shown.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio169898.access$5200(owner);
        Radio169898.access$5400(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Radio169898.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
