package com.mivorio.dev616791.app601152;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started.
 */
public class BlinkTimer {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {

		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};
	private boolean started;

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; does nothing when already started. */
	public void start() {
		if (!started) {
			started = true;
			handler.postDelayed(loop, INTERVAL_MS);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(loop);
	}
}
