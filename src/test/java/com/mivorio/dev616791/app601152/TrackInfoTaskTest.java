/*
 * Exercises the info tasks against a live local RadioServer, against a port with nothing
 * listening, and against Robolectric's metadata retriever shadow, and also checks TimeFormat.
 * Recorder takes whichever callback a task makes. Its await idles the main looper until a result
 * is recorded or ten seconds pass.
 */
package com.mivorio.dev616791.app601152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	/** Keeps what a task reports. */
	private static class Recorder implements ShoutcastInfoTask.ResultListener, TrackInfoTask.Listener {
		volatile boolean done;
		Object result;
		String errorUrl;
		int errorCode;

		@Override
		public void onResult(ShoutcastInfo info) {
			result = info;
			done = true;
		}

		@Override
		public void onError(String url, int code) {
			// An error alone does not end await, so the task must still report a result, which is
			// null in that case.
			errorUrl = url;
			errorCode = code;
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			result = info;
			done = true;
		}

		/** Runs the main looper until the task has reported. */
		void await() throws InterruptedException {
			// Idles the main looper every 10 ms for up to ten seconds, then fails if no result
			// arrived.
			for (long end = System.currentTimeMillis() + 10000; !done && System.currentTimeMillis() < end; Thread.sleep(10)) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(done);
		}
	}

	private static HttpURLConnection listen(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Reading one byte waits until the server's stream handler has counted this listener.
		assertTrue(connection.getInputStream().read() >= 0);
		return connection;
	}

	@Test
	public void statusPageGivesFields() throws Exception {
		// The title holds commas but is the last field of the comma-separated status line, so it
		// must come back whole.
		System.setProperty("radio.server.title", "Artist, The - Tune, live");
		System.setProperty("radio.server.max", "5");
		RadioServer server = RadioServer.start(0);
		try {
			String stream = "http://localhost:" + server.getPort() + "/stream/one";
			HttpURLConnection first = listen(stream);
			HttpURLConnection second = listen(stream);
			Recorder recorder = new Recorder();
			new ShoutcastInfoTask(recorder).execute(stream);
			recorder.await();
			ShoutcastInfo info = (ShoutcastInfo) recorder.result;
			// Two listeners are open, so the fields read: current 2, status 1 while running, peak
			// 2, max 5 from the property, 1 unique address because both come from loopback, and 16
			// kbps read from the server's audio file.
			assertEquals("2,1,2,5,1,16", info.currentListeners + "," + info.status + "," + info.peakListeners + ","
					+ info.maxListeners + "," + info.uniqueListeners + "," + info.bitrate);
			assertEquals("Artist, The - Tune, live", info.getSongTitle());
			first.disconnect();
			second.disconnect();
		} finally {
			server.stop();
			System.clearProperty("radio.server.title");
			System.clearProperty("radio.server.max");
		}
	}

	@Test
	public void silentServerGivesErrorThenNull() throws Exception {
		// Binding port 0 finds a free port, and closing it leaves nothing listening there.
		ServerSocket socket = new ServerSocket(0);
		String stream = "http://localhost:" + socket.getLocalPort() + "/stream/one";
		socket.close();
		Recorder recorder = new Recorder();
		new ShoutcastInfoTask(recorder).execute(stream);
		recorder.await();
		assertNull(recorder.result);
		assertEquals(stream, recorder.errorUrl);
		assertEquals(ShoutcastInfoTask.NO_ANSWER, recorder.errorCode);
	}

	@Test
	public void urlInfoReadsTags() throws Exception {
		String url = "http://localhost/files/tune.mp3";
		// The shadow returns these tags for this url, so the task reads them without a network
		// request.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Recorder recorder = new Recorder();
		new UrlInfoTask(recorder).execute(url);
		recorder.await();
		TrackInfo info = (TrackInfo) recorder.result;
		assertEquals("Tune/Album/Artist/1999", info.title + "/" + info.album + "/" + info.artist + "/" + info.year);
	}

	@Test
	public void timeTakesHoursFromAnHourOn() {
		// Times show minutes and seconds below an hour. 3599999 ms shows 59:59, so part seconds
		// are dropped, and 3600000 ms adds the hour field.
		assertEquals("0:00", TimeFormat.format(0));
		assertEquals("1:01", TimeFormat.format(61000));
		assertEquals("59:59", TimeFormat.format(3599999));
		assertEquals("1:00:00", TimeFormat.format(3600000));
	}
}
