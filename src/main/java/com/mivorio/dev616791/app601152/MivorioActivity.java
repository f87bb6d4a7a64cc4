package com.mivorio.dev616791.app601152;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout through the setContentView() hook, sets up the
 * toolbar, and leads Up to the first parent class that the screen names.
 */
public class MivorioActivity extends AppCompatActivity {

	private static final long AD_DELAY_MILLIS = 1000;

	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
		handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
	}

	/**
	 * Called once the screen's own onCreate is done, so its views exist. -1 means no swatch.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Sets the screen's layout; called from onCreate. */
	protected void setContentView() {
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean baseItems) {
		return true;
	}

	/** Loads the ads some time after onCreate. */
	public void onDelayedAdLoad() {
	}

	/** Gives the toolbar's background and text colour; -1 means none. */
	protected void onToolbarSwatchReady(int background, int foreground) {
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/** Returns the class names of the parent activities. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String[] parents = getParentClassNamesArray();
			if (isParentReachable() && parents.length > 0) {
				Intent intent = new Intent().setClassName(this, parents[0]);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen's parent is part of the app.
	 */
	public static class ParentChecker {

		public boolean isReachable(MivorioActivity activity, String flavor) {
			for (String name : activity.getParentClassNamesArray()) {
				try {
					Class.forName(name);
					return true;
				} catch (ClassNotFoundException e) {
					// Not in this app; try the next one.
				}
			}
			return false;
		}
	}
}
