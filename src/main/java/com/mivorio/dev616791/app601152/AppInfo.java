package com.mivorio.dev616791.app601152;

import android.content.Context;

/**
 * The app's name, the last resort of the share and now-playing texts.
 */
public class AppInfo {

	/** Returns the resource id of the app's name, or 0 when the label is plain text. */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int id) {
		if (id == 0) {
			return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		}
		return context.getString(id);
	}
}
