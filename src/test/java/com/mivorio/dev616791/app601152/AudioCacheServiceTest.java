/*
 * Tests AudioCacheService under Robolectric against the local RadioServer: a download, its
 * deletion and a cancelled stream; the end of the foreground notice for a cached and a failed
 * download; and resume positions that outlive the service in its cache file. A receiver on the
 * process-wide local broadcast manager records each broadcast as its action and one extra, and the
 * tests wait on that list or on the service's state. Before each test the shared controller
 * creates the service and the static cache-map registry is cleared; after it, the service is
 * destroyed and the receiver removed.
 */
package com.mivorio.dev616791.app601152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev616791.app601152.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String P = "com.mivorio.dev616791.app601152.";

	private final Device device = new Device();
	/**
	 * Each entry reads "ACTION VALUE", where VALUE is "null" when the broadcast has neither extra,
	 * as the SAVED and FILE_NOT_FOUND checks below expect.
	 */
	private final List<String> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The error message is taken when present; for an ERROR broadcast the test expects it
			// to be the failed URL.
			received.add(intent.getAction() + " " + intent.getStringExtra(
					intent.hasExtra(P + "extra.ERROR_MESSAGE") ? P + "extra.ERROR_MESSAGE" : P + "extra.STATUS"));
		}
	};
	/** Destroyed after each test, as its receivers stay with the process-wide broadcast manager. */
	private final ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class);

	@Before
	public void listen() {
		service.create();
		// The registry is static, so a map of an earlier test could stand in for the file.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
		filter.addAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		filter.addAction(P + "AudioCache.broadcast.ERROR");
		// An intent matches only when the filter holds every one of its categories, so an intent
		// sent with the default category needs it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasts().registerReceiver(receiver, filter);
	}

	@After
	public void destroy() {
		service.destroy();
		// The receiver is removed only after the service is destroyed, so broadcasts sent while it
		// shuts down still reach the list.
		broadcasts().unregisterReceiver(receiver);
	}

	private static LocalBroadcastManager broadcasts() {
		return LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void downloadsDeletesAndCancels() throws Exception {
		// A live stream never ends by itself: its download runs until it is cancelled.
		String stream = "http://localhost:" + RadioServer.port() + "/stream/one";
		device.start();
		try {
			AudioCacheService cache = service.get();
			// The cache file is chosen before any download is queued.
			cache.changeCacheFile("audio_cache.dat");
			String url = "http://localhost:" + RadioServer.port() + "/files/tone.mp3";
			assertTrue(cache.queueDownload(url));
			device.waitFor(() -> cache.isCached(url), 5000);
			File file = new File(cache.getCachedPath(url));
			// The cached copy must hold exactly as many bytes as the server's source file.
			assertEquals(new File(RadioServer.AUDIO_FILE).length(), file.length());
			assertEquals(CacheState.DOWNLOADED, cache.getCacheItem(url).state);

			assertTrue(cache.deleteCachedFile(url));
			// A deleted file leaves its item in the map in the READY state, so getCacheItem still
			// returns it.
			device.waitFor(() -> cache.getCacheItem(url).state == CacheState.READY, 5000);
			assertFalse(file.exists());
			assertFalse(cache.isCached(url));

			cache.queueDownload(stream);
			// The test waits until the transfer has begun, so the cancel stops a running download
			// rather than a queued one.
			device.waitFor(() -> cache.getCacheItem(stream).state == CacheState.DOWNLOADING, 5000);
			cache.cancelDownload(stream);
			device.idle();
			assertEquals(CacheState.CANCELLED, cache.getCacheItem(stream).state);
		} finally {
			device.stop();
		}
		// The transfer ends with the server; the downloader reports it cancelled, not downloaded.
		device.waitFor(() -> Collections.frequency(received, P + "AudioCache.broadcast.STATUS_CHANGE CANCELLED") == 2, 5000);
		assertFalse(service.get().isCached(stream));
	}

	/** A file already in the cache ends the foreground notice at once; a failed one tells why. */
	@Test
	public void cachedAndFailedDownloadsEnd() throws Exception {
		device.start();
		try {
			AudioCacheService cache = service.get();
			cache.changeCacheFile("audio_cache.dat");
			String url = "http://localhost:" + RadioServer.port() + "/files/tone.mp3";
			cache.queueDownload(url);
			device.waitFor(() -> cache.isCached(url), 5000);
			// Queueing a file already cached is still accepted and ends the foreground notice
			// right away.
			assertTrue(cache.queueDownload(url));
			assertTrue(shadowOf(cache).isForegroundStopped());
			String missing = "http://localhost:" + RadioServer.port() + "/files/missing.txt";
			cache.queueDownload(missing);
			// A missing file ends in an ERROR broadcast whose message is the URL.
			device.waitFor(() -> received.contains(P + "AudioCache.broadcast.ERROR " + missing), 5000);
		} finally {
			device.stop();
		}
	}

	@Test
	public void keepsResumePositionsInTheCacheFile() {
		String url = "http://localhost/files/a.mp3";
		// A second controller, apart from the shared one, is used so that its destroy writes the
		// cache file before the shared service reads it.
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
		first.get().changeCacheFile("audio_cache.dat");
		// The loader first reports that the file does not exist yet, which marks the end of its
		// load.
		device.waitFor(() -> received.contains(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND null"), 5000);
		first.get().setProgress2(url, 5000);
		first.get().setStatus(url, CacheState.PAUSED);
		first.destroy();
		// Destroying the first service saves its map; SAVED marks the file as written.
		device.waitFor(() -> received.contains(P + "AudioCacheSaver.broadcast.SAVED null"), 5000);

		// Clearing the registry again makes the second service read the saved file instead of
		// reusing the first service's map.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService second = service.get();
		second.changeCacheFile("audio_cache.dat");
		// The map is loaded asynchronously, so the test waits for the saved position of 5000 to
		// appear.
		device.waitFor(() -> second.getCacheItem(url).progress == 5000, 5000);
		assertEquals(CacheState.PAUSED, second.getCacheItem(url).state);
	}
}
