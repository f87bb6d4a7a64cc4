/*
 * Relays a shoutcast info lookup for one audio item to its owner: loaded info is passed to the
 * owner with the item. For error codes -3 or -1 the bad stream text is stored in
 * owner.lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev616791.app601152;

final class ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {
    final Radio169898 owner;
    final AudioItem item;
    
    ShoutcastResultListener(Radio169898 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        Radio169898.access$3100(owner, item, shoutcastInfo);
    }

    @Override
    public final void onError(String lastBadStream, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = lastBadStream;
        }
    }
    
}
