/*
 * Handles a finished track-info lookup for one item: it closes dialog 3, clears the pending task
 * and item, fills the owner's track-info fields, and then opens dialog 2 to show them.
 */
package com.mivorio.dev616791.app601152;

final class Radio169890$16 implements TrackInfoTask.Listener {
    final AudioItem val$item;
    final Radio169890 this$0;

    Radio169890$16(Radio169890 radio169890, AudioItem audioItem) {
        this.this$0 = radio169890;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is closed and the pending task cleared before the result is shown.
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        Radio169890 radio169890;
        // A null result still opens dialog 2, with artist, album and year left blank; the title
        // and description always come from the item, not from the lookup.
        if (info != null) {
            radio169890 = this.this$0;
            radio169890.trackInfoArtist = info.artist;
            radio169890 = this.this$0;
            radio169890.trackInfoAlbum = info.album;
            radio169890 = this.this$0;
            radio169890.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, so text from an earlier stream is not shown.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
}
