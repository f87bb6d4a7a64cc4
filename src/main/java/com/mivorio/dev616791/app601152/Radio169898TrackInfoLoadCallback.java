/*
 * Turns a metadata lookup result for one audio item into the Radio169898 track info dialog. It
 * removes dialog 3 and clears trackInfoTask and gettingTrackItem. It copies the title and
 * description from the item and the artist, album and year from the result, blanking those when
 * the result is null, then resets the scroll offset and shows dialog 2.
 */
package com.mivorio.dev616791.app601152;

final class Radio169898TrackInfoLoadCallback implements TrackInfoTask.Listener {
    final Radio169898 owner;
    final AudioItem item;
    
    Radio169898TrackInfoLoadCallback(Radio169898 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackItem = null;
        owner.showDialog(2);
    }
}
