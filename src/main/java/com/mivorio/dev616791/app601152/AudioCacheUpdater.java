package com.mivorio.dev616791.app601152;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a download that finished after AudioCacheService moved on to another cache file: marks
 * KEY as downloaded to PATH in the map of AUDIO_CACHE_FILENAME (registered or on disk) and saves
 * that file. It is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.KEY");
		String result = "SAVED";
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
				map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
			map.setPath(key, intent.getStringExtra("com.mivorio.dev616791.app601152.extra.PATH"));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(file);
		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivorio.dev616791.app601152.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back as they came.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
