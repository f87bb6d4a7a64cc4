package com.mivorio.dev616791.app601152;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	/** Gets true when the file was deleted. */
	public interface DeleteTaskCallback {
		void onComplete(boolean success);
	}

	private final DeleteTaskCallback callback;

	public FileDeleteTask(DeleteTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onComplete(success);
	}
}
