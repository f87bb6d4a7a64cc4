/*
 * Runs a RadioServer on a free port for each test and checks, over real HTTP, its status page and
 * its .pls.
 */
package com.mivorio.dev616791.app601152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RadioServerTest {

	private RadioServer server;

	@Before
	public void setUp() throws IOException {
		server = RadioServer.start(0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String get(String path) throws IOException {
		URL url = new URL("http://127.0.0.1:" + server.getPort() + path);
		return new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void statusCountsListeners() throws Exception {
		// Only the leading count and the fields after the second change here: the leading count
		// becomes 1 while a listener reads and returns to 0 after it leaves, and the others stay
		// at 1.
		assertEquals("<html><body>0,1,0,32,0,16,Stand-in Radio - Test Tone</body></html>", get("/7.html"));
		HttpURLConnection listener = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/stream/one").openConnection();
		assertTrue(listener.getInputStream().read() >= 0);
		assertTrue(get("/7.html").startsWith("<html><body>1,1,1,32,1,"));
		listener.disconnect();
		// The server notices the disconnect on its own time, so the page is polled for up to 5 s.
		long deadline = System.currentTimeMillis() + 5000;
		while (!get("/7.html").startsWith("<html><body>0,1,1,32,1,") && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertTrue(get("/7.html").startsWith("<html><body>0,1,1,32,1,"));
	}

	@Test
	public void playlistListsBothStreams() throws IOException {
		String streams = "http://localhost:" + server.getPort() + "/stream/";
		// Both stream URLs are built from the request's port, each with a numbered title, followed
		// by the entry count and version lines.
		assertEquals("[playlist]\nFile1=" + streams + "one\nTitle1=Stand-in Radio 1\nFile2=" + streams
				+ "two\nTitle2=Stand-in Radio 2\nNumberOfEntries=2\nVersion=2\n", get("/playlists/any.pls"));
	}
}
