package com.mivorio.dev616791.app601152;

/**
 * Hands the fetched Shoutcast info to the given Radio169891 for the item it was created with.
 */
final class TrackLookupCallback implements ShoutcastInfoTask.ResultListener {
    final Radio169891 radio;
    final AudioItem item;

    TrackLookupCallback(Radio169891 callingActivity, AudioItem audioItem) {
        radio = callingActivity;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only the failure codes -3 and -1 keep the stream URL, whose lookup is then skipped.
        switch (statusCode) {
            case -3:
            case -1:
                radio.lastBad7Html = html;
                return;
            // Any other code is ignored without touching radio.
            default:
                return;
        }
    }
}
