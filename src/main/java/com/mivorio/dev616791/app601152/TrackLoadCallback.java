/*
 * Passes stream info on to the activity along with the item. On error it stores the html in
 * lastBadHtml only for codes -3 and -1; any other code does nothing.
 */
package com.mivorio.dev616791.app601152;

final class TrackLoadCallback implements ItemListener {
  final Radio169892 radio;
  final AudioItem item;

  TrackLoadCallback(final Radio169892 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  @Override
  public final void onStreamInfo(StreamInfo info) {
    radio.showTrackInfo(item, info);
  }
  @Override
  public final void onError(String html, int error) {
    // only these error codes keep the response
    switch (error) {
      case -3:
      case -1:
        radio.lastBadHtml = html;
    }
  }
}
