package com.mivorio.dev616791.app601152;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP GET of a file. Network and HTTP failures surface as IOException.
 */
public final class HttpFetcher {

	/** Follows a transfer; returning true from onProgress stops it. */
	public interface TransferListener {
		/** The length of the body, 0 when the server does not tell. */
		void setTotalBytes(long total);

		boolean onProgress(long bytesSoFar);

		/** How many bytes go between two onProgress calls. */
		int getChunkSize();
	}

	private HttpFetcher() {
	}

	/** A connection for a GET of url; accept and userAgent are left out when null. */
	public static HttpURLConnection open(String url, String accept, String userAgent, int connectMillis,
			int readMillis) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectMillis);
		connection.setReadTimeout(readMillis);
		if (accept != null)
			connection.setRequestProperty("Accept", accept);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		return connection;
	}

	/** True when the response's media type, without parameters, is one of mimeTypes. */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		String contentType = connection.getContentType();
		if (contentType == null)
			return false;
		String type = contentType.split(";")[0].trim();
		for (String mimeType : mimeTypes) {
			if (mimeType.equalsIgnoreCase(type))
				return true;
		}
		return false;
	}

	/**
	 * Writes the body to file. A transfer that the listener stops ends quietly, keeping what was
	 * written; an HTTP error status throws.
	 */
	public static void download(HttpURLConnection connection, File file, TransferListener listener)
			throws IOException {
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
			byte[] buffer = new byte[8192];
			long written = 0;
			long next = listener.getChunkSize();
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				written += n;
				if (written >= next) {
					if (listener.onProgress(written))
						return;
					next = written + listener.getChunkSize();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
