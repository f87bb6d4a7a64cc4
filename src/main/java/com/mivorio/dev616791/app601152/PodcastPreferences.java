package com.mivorio.dev616791.app601152;

import android.content.Context;

/**
 * The player settings.
 */
public class PodcastPreferences {

	/** The app has one player type: tracks are streamed. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
