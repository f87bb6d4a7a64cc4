package com.mivorio.dev616791.app601152;

/**
 * The status a SHOUTcast v1 server gives on its /7.html page.
 */
public class ShoutcastInfo {

	/** Shown when there is no status; callers compare it by reference. */
	private static final ShoutcastInfo EMPTY = parse("0,0,0,0,0,0,");

	public final int currentListeners;
	/** Not 0 when the source is on the air. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	private ShoutcastInfo(String[] fields) {
		currentListeners = Integer.parseInt(fields[0].trim());
		status = Integer.parseInt(fields[1].trim());
		peakListeners = Integer.parseInt(fields[2].trim());
		maxListeners = Integer.parseInt(fields[3].trim());
		uniqueListeners = Integer.parseInt(fields[4].trim());
		bitrate = Integer.parseInt(fields[5].trim());
		songTitle = fields[6];
	}

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * Parses the line current,status,peak,max,unique,bitrate,song title; the title is the rest of the
	 * line and may hold commas. Returns null for any other text.
	 */
	static ShoutcastInfo parse(String line) {
		String[] fields = line.split(",", 7);
		try {
			return fields.length == 7 ? new ShoutcastInfo(fields) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The song on the air, never null. */
	public String getSongTitle() {
		return songTitle;
	}
}
