package com.mivorio.dev616791.app601152;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the colours of a theme named by an attribute of the screen's theme.
 */
public class ThemeUtils {

	/** Returns the resource id the theme attribute points at, or 0. */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The text and icon colour of the theme. */
	public static int getTextColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
	}

	/** The theme's accent colour, or the fallback when the theme has none. */
	public static int getAccentColor(Context themed, int fallback) {
		return getColor(themed, R.attr.colorAccent, fallback);
	}

	private static int getColor(Context themed, int attr, int fallback) {
		TypedArray array = themed.obtainStyledAttributes(new int[] { attr });
		try {
			return array.getColor(0, fallback);
		} finally {
			array.recycle();
		}
	}
}
