/*
 * Passes a Shoutcast info result for one audio item back to its Radio169893 instance through
 * access$3100, and on certain error codes keeps the returned HTML in that instance's lastBadHtml.
 */
package com.mivorio.dev616791.app601152;

/**
 * Receives Shoutcast info results for an audio item.
 */
final class Radio169893$15 implements ShoutcastInfoTask.ResultListener {
    final Radio169893 this$0;
    final AudioItem val$updateAudioItem;

    Radio169893$15(Radio169893 radio, AudioItem audioItem) {
        this$0 = radio;
        val$updateAudioItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        Radio169893.access$3100(this.this$0, this.val$updateAudioItem, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Codes -3 and -1 drop out of the switch to the assignment below; every other code returns
        // without storing anything.
        switch (errorCode) {
            default:
                return;
            case -3:
            case -1:
        }
        this.this$0.lastBadHtml = html;
    }
}
