package com.mivorio.dev616791.app601152;

import android.app.PendingIntent;

/**
 * What the station screens use of AudioCacheService: each track's cache entry, keyed by its URI,
 * the track's download and its resume position.
 */
public interface MetadataTask {

	/** Told about every status change of an entry. */
	interface CacheEventListener {
		void onStatusChanged(String key, CacheItem.CacheState newState);
	}

	void setCacheFlag(String key, boolean cached);

	void setStatus(String key, CacheItem.CacheState newState);

	/** Sets the resume position in milliseconds; 0 resets it. */
	void setProgress2(String key, int progress);

	/** Makes the named file in the app's private files the current cache. */
	void changeCacheFile(String filename);

	boolean hasEntry(String key);

	boolean isCached(String key);

	/** The absolute path for a key or for the file name an entry holds. */
	String getCachedPath(String keyOrFileName);

	/** Never null. */
	CacheItem getCacheItem(String key);

	boolean deleteCachedFile(String key);

	boolean queueDownload(String key);

	void cancelDownload(String key);

	/** Downloads key into the cache; with autoplay set, autoplayIntent is sent when it is done. */
	boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
