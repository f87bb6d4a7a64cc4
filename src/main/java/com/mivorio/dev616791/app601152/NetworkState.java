package com.mivorio.dev616791.app601152;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the network and the storage allow the audio cache to do. AudioCacheService hands over the
 * application context when it is created; until then no network counts as available.
 */
public final class NetworkState {

	private static Context context;

	private NetworkState() {
	}

	static void init(Context c) {
		context = c.getApplicationContext();
	}

	/** True while a network is connected, so files can be downloaded. */
	public static boolean isAvailable() {
		if (context == null)
			return false;
		NetworkInfo info = connectivity().getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}

	/** True while the connected network is not metered, so queued downloads go on by themselves. */
	public static boolean isAutoDownloadAllowed() {
		return isAvailable() && !connectivity().isActiveNetworkMetered();
	}

	/** True while external storage, which holds the downloaded files, is mounted. */
	public static boolean isCacheAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
