/*
 * Stand-in for the ad service, which cannot be had here: it shows no ads.
 */
package com.mivorio.dev616791.app601152;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

	/** Would load the bottom ad into the container; shows none. */
	public static void loadContentAd(Activity activity, LinearLayout container) {
	}

	/** Would refresh the ads when a screen returns; does nothing. */
	public static void refresh() {
	}
}
