/*
 * Listens for the result of a ShoutcastInfoTask for one AudioItem. On success it shows the track
 * info; on an error code of -1 or -3 it records the URL as outer.lastBadUrl.
 */
package com.mivorio.dev616791.app601152;

final class Radio169899$15 implements ShoutcastInfoTask.ResultListener {
    final Radio169899 outer;
    final AudioItem item;
    
    
    Radio169899$15(Radio169899 radio169899, AudioItem audioItem) {
      outer = radio169899;
      item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {            	
    	Radio169899.showTrackInfo(outer, item, info);
    }    
    
    @Override
    public final void onError(String url, int httpResponse) {
    	if (( httpResponse == -1 ) || ( httpResponse == -3)) {
    		outer.lastBadUrl = url;
    	}
    }
}
