/*
 * Forwards a Shoutcast info result for one audio item to the Radio169890 instance; on failure it
 * stores the returned HTML in lastBadHtml only for reason codes -3 and -1, and otherwise ignores
 * it.
 */
package com.mivorio.dev616791.app601152;

final class Radio169890$15 implements ShoutcastInfoFetcher.ResultListener {
    final AudioItem val$item;
    final Radio169890 this$0;

    Radio169890$15(Radio169890 radio169890, AudioItem audioItem) {
        this.this$0 = radio169890;
        this.val$item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.this$0.processShoutcastInfo(this.val$item, info);
    }

    @Override
    public final void onFailure(String html, int reason) {
        switch (reason) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
