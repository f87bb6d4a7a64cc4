/*
 * Handles TrackInfoTask results by removing dialog 3, filling outer's track fields and showing
 * dialog 2. With null info, artist, album and year are blanked, so the dialog still appears with
 * the item's title and description.
 */
package com.mivorio.dev616791.app601152;

final class Radio169899$16 implements TrackInfoTask.Listener {
    final Radio169899 outer;
    final AudioItem item;
    
    
    Radio169899$16(Radio169899 radio169899, AudioItem audioItem) {
      outer =radio169899;
      item = audioItem;
    }

    
    @Override
    public void onTrackInfo(TrackInfo info) {
    	outer.removeDialog(3);
    	if (info != null) {
    		Radio169899.clearTrackViews(outer);
    		outer.trackTitle = item.title;
    		outer.trackArtist = info.artist;
    		outer.trackAlbum = info.album;
    		outer.trackYear = info.year;
    		// The Shoutcast field is blanked because this dialog comes from track info, not stream
    		// info.
    		outer.trackShoutcast = "";
    		outer.trackDescription = item.description;
    		Radio169899.refreshTrackViews(outer);
    		outer.showingTrackInfo = true;
    		Radio169899.prepareTrackDialog(outer);    		
    		outer.showDialog(2);
    	} else {
    		Radio169899.clearTrackViews(outer);
    		outer.trackTitle = item.title;
    		outer.trackArtist = "";
    		outer.trackAlbum = "";
    		outer.trackYear = "";
    		outer.trackShoutcast = "";
    		outer.trackDescription = item.description;
    		Radio169899.refreshTrackViews(outer);
    		outer.showingTrackInfo = true;
    		Radio169899.prepareTrackDialog(outer);    		
    		outer.showDialog(2);
    	}
    }
}
