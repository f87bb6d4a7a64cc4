package com.mivorio.dev616791.app601152;

import java.util.Locale;

/**
 * Formats play positions and durations.
 */
public class TimeFormat {

	/** Milliseconds as m:ss, or as h:mm:ss from an hour on. */
	public static String format(int ms) {
		int seconds = ms / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
