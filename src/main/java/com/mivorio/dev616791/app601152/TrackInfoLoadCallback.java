package com.mivorio.dev616791.app601152;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Radio169898 owner;
    final AudioItem item;
    
    TrackInfoLoadCallback(Radio169898 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio169898.access$5200(owner);
        owner.trackTitle = item.title;
        // A null trackInfo clears artist, album and year to empty strings rather than keeping the
        // previous track's values.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Shoutcast text is always cleared when file track info is shown.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Radio169898.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio169898.access$5400(owner);
        owner.showDialog(2);
    }
}
