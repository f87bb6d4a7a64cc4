package com.mivorio.dev616791.app601152;

import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The audio cache: a CacheItem per track URI. AudioCacheService and the threads of its saver,
 * loader and updater share it, so every access is synchronized.
 */
public class AudioCacheMap {

	/** Told about the files the map deletes itself. */
	public interface DeleteResultListener {
		void onDeleteResult(String fromUri, String toPath, boolean success);
	}

	/** A shared empty map; it never gets listeners. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The folder downloads go to, set by AudioCacheService when it is created. */
	static String downloadDir;

	public MetadataTask.CacheEventListener stateListener;
	public DeleteResultListener deleteListener;
	private HashMap<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteResultListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public synchronized boolean hasEntry(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		return getItem(key).cached;
	}

	public synchronized void setCached(String key, boolean cached) {
		entry(key).cached = cached;
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	/** Every call is reported to stateListener, also when the state stays the same. */
	public synchronized void setStatus(String key, CacheItem.CacheState state) {
		entry(key).state = state;
		if (stateListener != null)
			stateListener.onStatusChanged(key, state);
	}

	public synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	/**
	 * The file of key's entry, "" before a download; a name that is no key, such as the path an
	 * entry holds, is returned as it is.
	 */
	public synchronized String getPath(String keyOrPath) {
		CacheItem item = items.get(keyOrPath);
		if (item == null)
			return keyOrPath;
		return (item.fileName != null) ? item.fileName : "";
	}

	/** A file that the new path replaces, such as what a cancelled download left, is deleted. */
	public synchronized void setPath(String key, String path) {
		CacheItem item = entry(key);
		String old = item.fileName;
		item.fileName = path;
		if ((old != null) && !old.equals(path) && new File(old).exists()) {
			boolean deleted = new File(old).delete();
			if (deleteListener != null)
				deleteListener.onDeleteResult(key, old, deleted);
		}
	}

	/** Never null: an unknown key gives an empty item. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	/** Adds other's entries; where both have a key, other's entry wins. */
	public synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			items.putAll(other.items);
		}
	}

	public String getDownloadDir() {
		return downloadDir;
	}

	/** A new file in the download folder, named after the URL behind a time stamp, so it is unique. */
	public String createFilePath(String key) {
		String name = System.currentTimeMillis() + "-" + URLUtil.guessFileName(key, null, null);
		return new File(getDownloadDir(), name).getPath();
	}

	/** Writes the entries to file, for read. */
	synchronized void write(File file) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(items);
		}
	}

	/** A map, without listeners, of the entries that write stored in file. */
	@SuppressWarnings("unchecked")
	static AudioCacheMap read(File file) throws IOException, ClassNotFoundException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			map.items = (HashMap<String, CacheItem>) in.readObject();
		}
		return map;
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
}
