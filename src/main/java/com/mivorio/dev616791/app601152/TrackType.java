package com.mivorio.dev616791.app601152;

import java.util.Locale;

/**
 * Kind of a track, one per word of a station's track_types array: {@code live} (a stream URL),
 * {@code remote} (an audio file URL), {@code asset} (a file under the playlist folder in the
 * assets) and {@code playlist} (the URL of a .pls or .m3u file, expanded into live tracks).
 */
public enum TrackType {
	LIVE, REMOTE, ASSET, PLAYLIST;

	/** The type named by a track_types word. */
	public static TrackType of(String word) {
		return valueOf(word.trim().toUpperCase(Locale.ROOT));
	}

	/** True for a live stream: never downloaded, its track info comes from the Shoutcast status. */
	public boolean isLive() {
		return this == LIVE;
	}
}
