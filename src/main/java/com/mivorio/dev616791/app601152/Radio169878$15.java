/*
 * Handles the outcome of a Shoutcast info request for one audio item. A result is passed with that
 * item to the radio's showTrackInfo. For error codes -3 and -1, the response HTML is stored in
 * lastBadHtml; any other code is ignored.
 */
package com.mivorio.dev616791.app601152;

final class Radio169878$15 implements ShoutcastInfoTask.ResultListener {
    final AudioItem item;
    final Radio169878 radio;

    Radio169878$15(Radio169878 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String responseHtml, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                break;
            default:
                return;
        }
        radio.lastBadHtml = responseHtml;
    }
}
