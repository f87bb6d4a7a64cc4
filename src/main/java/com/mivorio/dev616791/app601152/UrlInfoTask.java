package com.mivorio.dev616791.app601152;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from its URL or file path.
 */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final Listener listener;

	public UrlInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The headers form takes network URLs as well as paths; the plain form takes paths only.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// not a source the device can read
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing more to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
