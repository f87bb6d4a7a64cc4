/*
 * Passes fetched ShoutcastInfo for one AudioItem to the owner's showTrackInfo. For status codes -3
 * and -1 it also stores the received HTML in the owner's lastHtml.
 */
package com.mivorio.dev616791.app601152;

final class Radio169888$15 implements HtmlReceiver.ResultListener {
    final Radio169888          owner;
    final AudioItem            item;
    Radio169888$15(final Radio169888 radio, final AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo si) {
        owner.showTrackInfo(item, si);
    }

    @Override
    public final void onStatus(final String html, final int status) {
        // Any other status leaves lastHtml unchanged.
        switch (status) {
            case -3:
                owner.lastHtml = html;
                break;
            case -1:
                owner.lastHtml = html;
                break;
        }
    }
};
