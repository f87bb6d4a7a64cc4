package com.mivorio.dev616791.app601152;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the status of a live stream on its server's SHOUTcast v1 status page, http://host:port/7.html.
 * It is executed with the stream URL.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

	/** Error code: the server did not answer. */
	public static final int NO_ANSWER = -1;
	/** Error code: the answer is not a status page. */
	public static final int NOT_STATUS_PAGE = -3;

	private static final int TIMEOUT_MS = 10000;

	/** Receives the status of a stream. */
	public interface ResultListener {
		/** The status, or null when the lookup failed, after onError. */
		void onResult(ShoutcastInfo info);

		/** The lookup for the stream url failed: NO_ANSWER, NOT_STATUS_PAGE or the page's HTTP status. */
		default void onError(String url, int code) {
		}
	}

	private final ResultListener listener;
	private String url;
	private int error;

	public ShoutcastInfoTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			// v1 servers send the audio itself to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try {
				error = connection.getResponseCode();
				if (error != HttpURLConnection.HTTP_OK) {
					return null;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder page = new StringBuilder();
				for (String line; (line = reader.readLine()) != null;) {
					page.append(line);
				}
				error = NOT_STATUS_PAGE;
				return ShoutcastInfo.parse(page.toString().replaceAll("<[^>]*>", ""));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = NO_ANSWER;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			listener.onError(url, error);
		}
		listener.onResult(info);
	}
}
