package com.mivorio.dev616791.app601152;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups, so that one field can hold, start and cancel whichever runs.
 * Each lookup runs off the main thread and reports on it; a cancelled one reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Receives the tags of a file. */
	public interface Listener {
		/** The tags, or null when the file cannot be read. */
		void onTrackInfo(TrackInfo info);
	}
}
