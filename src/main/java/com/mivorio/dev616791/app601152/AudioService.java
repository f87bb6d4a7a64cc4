package com.mivorio.dev616791.app601152;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the shared Playlist.
 */
public class AudioService extends Service {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
