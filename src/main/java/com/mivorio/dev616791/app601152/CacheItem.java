package com.mivorio.dev616791.app601152;

import java.io.Serializable;

/**
 * One track's entry in the audio cache: its state, whether its downloaded file is kept, the file
 * and the saved play position. AudioCacheMap writes the fields; callers only read them.
 */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Where a track stands in the cache and in the player. */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** True while the downloaded file is kept in the cache. */
	public boolean cached;
	/** The absolute path of the downloaded file, null before a download. */
	public String fileName;
	/** The resume position in milliseconds; 0 plays from the start. */
	public int progress;

	/** The entry of a track the cache does not know. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
