/*
 * Opens the track-info dialog for one item with only its title and description, leaving artist,
 * album, year and Shoutcast empty, which gives the same dialog state as a lookup that returned
 * null.
 */
package com.mivorio.dev616791.app601152;

final class Radio169890$17 implements Runnable {
    final AudioItem val$item;
    final Radio169890 this$0;

    Radio169890$17(Radio169890 radio169890, AudioItem audioItem) {
        this.this$0 = radio169890;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and clears the pending task and item first, the same as the lookup callback.
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The scroll position is reset so the dialog opens at the top.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
