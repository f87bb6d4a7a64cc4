/*
 * Passes the Shoutcast info results for one AudioItem back to the owning Radio169889. A loaded
 * result is shown as track info, and certain errors store the returned HTML in lastBadHtml.
 */
package com.mivorio.dev616791.app601152;

final class Radio169889$15 implements ShoutcastInfoLoader.ItemListener {

Radio169889$15(Radio169889 arg1, AudioItem arg2) {
outter=arg1;
item=arg2;
}
final Radio169889 outter;

final AudioItem item;

@Override
public final void onItemLoaded(ShoutcastInfo info) {
outter.showTrackInfo(item, info);
}

@Override
public final void onItemError(String html, int errorId) {
// Only error ids -3 and -1 store the HTML; other errors are ignored.
if (errorId == -3
|| errorId == -1) {
outter.lastBadHtml = html;
}
}
}
