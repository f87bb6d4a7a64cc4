/*
 * Relays a Shoutcast info lookup for an item to the owner: a result is shown through
 * showTrackInfo, error codes -3 and -1 keep the returned html in lastBadHtml, and any other code
 * is ignored.
 */
package com.mivorio.dev616791.app601152;

final class Radio169872StreamInfoListener implements ShoutcastInfoTask.ResultListener
{
  final Radio169872 owner;
  final AudioItem item;

  Radio169872StreamInfoListener(Radio169872 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    owner.showTrackInfo(item, shoutcastInfo);
  }

  public final void onError(String html, int errorCode)
  {
    switch(errorCode)
    {
    case -3:
    case -1:
      owner.lastBadHtml = html;
      break;
    }
  }
}
