package com.mivorio.dev616791.app601152;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads an audio cache file from the app's private files and registers its map with
 * AudioCacheService under the file's name before it broadcasts LOADED.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result = "FILE_NOT_FOUND";
		if (file.exists()) {
			try {
				AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file));
				result = "LOADED";
			} catch (Exception e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev616791.app601152.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME and MERGE_AND_DELETE go back as they came.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
