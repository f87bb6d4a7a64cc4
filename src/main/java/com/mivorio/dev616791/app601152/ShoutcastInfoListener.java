/*
 * Receives results of a ShoutcastInfoTask for one AudioItem: on status -3 or -1 it keeps the
 * returned HTML in the owner's lastBadHtml, and when info arrives it passes the item and info to
 * the owner's fetchShoutcastArtCallback.
 */
package com.mivorio.dev616791.app601152;

final class ShoutcastInfoListener implements
        ShoutcastInfoTask.ResultListener {

    final Radio169895 owner;
    final AudioItem item;

    ShoutcastInfoListener(Radio169895 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onStatus(String html, int status) {
        switch (status) {
            case -3:
            case -1:
                // Keep the response for these status codes.
                owner.lastBadHtml = html;
                break;
            // Any other status leaves lastBadHtml as it was.
            default:
                break;
        }
    }

    @Override
    public void onShoutcastInfoLoaded(ShoutcastInfo si) {
        owner.fetchShoutcastArtCallback(item, si);
    }
}
