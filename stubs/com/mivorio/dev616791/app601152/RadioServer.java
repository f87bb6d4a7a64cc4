/*
 * Stand-in for the internet radio (Shoutcast) server, which cannot be had here: a small HTTP server
 * on 127.0.0.1 that streams a short test tone in a loop, answers the Shoutcast status page /7.html,
 * serves the tone for downloads and hands out playlists of its two streams.
 * Settings (system properties): radio.server.port, radio.server.max, radio.server.title.
 */
package com.mivorio.dev616791.app601152;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RadioServer {

	public static final int DEFAULT_PORT = 8765;

	/** The audio file, relative to the working directory (the project root). */
	static final String AUDIO_FILE = "stubs/radio-server/tone.mp3";

	/** Layer III bitrates in kbps by index, for MPEG-1 and for MPEG-2/2.5. */
	private static final int[] KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "radio-server");
		t.setDaemon(true);
		return t;
	});
	private final byte[] audio;
	private final int bitrate;
	private final Set<InetAddress> addresses = new HashSet<>();
	private volatile boolean running = true;
	private int current;
	private int peak;

	/** The port setting: system property radio.server.port, or DEFAULT_PORT. */
	public static int port() {
		return Integer.getInteger("radio.server.port", DEFAULT_PORT);
	}

	/** Starts a server on 127.0.0.1:port (0 picks a free port). */
	public static RadioServer start(int port) throws IOException {
		return new RadioServer(port);
	}

	private RadioServer(int port) throws IOException {
		audio = Files.readAllBytes(Paths.get(AUDIO_FILE));
		bitrate = bitrate(audio);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		// The dispatcher thread takes its daemon flag from the thread that starts it.
		try {
			executor.submit(() -> server.start()).get();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Stops the server; the streams end. */
	public void stop() {
		running = false;
		server.stop(0);
		executor.shutdownNow();
	}

	/** The bitrate in kbps from the first MPEG audio layer III frame header of the file. */
	static int bitrate(byte[] mp3) {
		for (int i = 0; i + 2 < mp3.length; i++) {
			if ((mp3[i] & 0xFF) == 0xFF && (mp3[i + 1] & 0xE6) == 0xE2) {
				int[] kbps = (mp3[i + 1] & 0x18) == 0x18 ? KBPS_V1 : KBPS_V2;
				int index = (mp3[i + 2] >> 4) & 0x0F;
				if (index < kbps.length && index > 0) {
					return kbps[index];
				}
			}
		}
		throw new IllegalArgumentException("no MPEG audio layer III frame");
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/stream/") && path.length() > 8) {
			stream(ex);
		} else if (path.equals("/7.html")) {
			String title = System.getProperty("radio.server.title", "Stand-in Radio - Test Tone");
			String line;
			synchronized (this) {
				line = current + "," + (running ? 1 : 0) + "," + peak + "," + Integer.getInteger("radio.server.max", 32)
						+ "," + addresses.size() + "," + bitrate + "," + title;
			}
			send(ex, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/files/") && path.endsWith(".mp3")) {
			download(ex);
		} else if (path.startsWith("/playlists/") && path.endsWith(".pls")) {
			StringBuilder pls = new StringBuilder("[playlist]\n");
			for (int i = 1; i <= 2; i++) {
				pls.append("File").append(i).append('=').append(streamUrl(i)).append('\n');
				pls.append("Title").append(i).append("=Stand-in Radio ").append(i).append('\n');
			}
			pls.append("NumberOfEntries=2\nVersion=2\n");
			send(ex, 200, "audio/x-scpls", pls.toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/playlists/") && path.endsWith(".m3u")) {
			StringBuilder m3u = new StringBuilder("#EXTM3U\n");
			for (int i = 1; i <= 2; i++) {
				m3u.append("#EXTINF:-1,Stand-in Radio ").append(i).append('\n').append(streamUrl(i)).append('\n');
			}
			send(ex, 200, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private String streamUrl(int i) {
		return "http://localhost:" + getPort() + "/stream/" + (i == 1 ? "one" : "two");
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Sends the file in eight parts over about a second, as a slow network would. */
	private void download(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.sendResponseHeaders(200, audio.length);
		int part = (audio.length + 7) / 8;
		try (OutputStream out = ex.getResponseBody()) {
			for (int pos = 0; pos < audio.length; pos += part) {
				out.write(audio, pos, Math.min(part, audio.length - pos));
				out.flush();
				Thread.sleep(125);
			}
		} catch (InterruptedException e) {
			// the server stopped
		}
	}

	/** Sends the audio in a loop, a quarter second's worth at a time, while the listener stays. */
	private void stream(HttpExchange ex) {
		synchronized (this) {
			current++;
			peak = Math.max(peak, current);
			addresses.add(ex.getRemoteAddress().getAddress());
		}
		int chunk = bitrate * 1000 / 8 / 4;
		try (OutputStream out = ex.getResponseBody()) {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, 0);
			for (int pos = 0; running; pos %= audio.length) {
				int n = Math.min(chunk, audio.length - pos);
				out.write(audio, pos, n);
				out.flush();
				pos += n;
				Thread.sleep(250);
			}
		} catch (IOException | InterruptedException e) {
			// the listener left or the server stopped
		} finally {
			synchronized (this) {
				current--;
			}
			ex.close();
		}
	}
}
