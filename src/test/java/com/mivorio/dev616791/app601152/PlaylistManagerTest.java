/*
 * The runner makes one instance per manager class, 23 in all, and each instance derives its action
 * prefix and playlist file name from the class's simple name. listen records every broadcast of
 * that manager as one string, so each test compares a single list. handle runs one intent on the
 * test thread and then idles to deliver what it broadcast. The expansion tests need a server on
 * RadioServer.port(), because the seed's .pls row points there: one test starts the radio server,
 * and the cancel test holds its own socket to keep the fetch waiting.
 */
package com.mivorio.dev616791.app601152;

import static org.junit.Assert.assertEquals;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * Drives each station's playlist manager through its intents and checks the local broadcasts it
 * sends. The seed expands from Radio169872's arrays, whose playlist row is a .pls on the stand-in
 * radio server's port.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PACKAGE = "com.mivorio.dev616791.app601152.";
	private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
	private static final String ID = PACKAGE + "Radio169872";
	private static final String FOLDER = "Radio169872/radio_playlist";

	/**
	 * Each run is named by its manager class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		List<Object[]> managers = new ArrayList<>();
		for (Class<?> manager : Arrays.asList(
				Radio169871_PlaylistManager.class, Radio169872_PlaylistManager.class,
				Radio169873_PlaylistManager.class, Radio169874_PlaylistManager.class,
				Radio169875_PlaylistManager.class, Radio169876_PlaylistManager.class,
				Radio169877_PlaylistManager.class, Radio169878_PlaylistManager.class,
				Radio169888_PlaylistManager.class, Radio169889_PlaylistManager.class,
				Radio169890_PlaylistManager.class, Radio169891_PlaylistManager.class,
				Radio169892_PlaylistManager.class, Radio169893_PlaylistManager.class,
				Radio169894_PlaylistManager.class, Radio169895_PlaylistManager.class,
				Radio169896_PlaylistManager.class, Radio169897_PlaylistManager.class,
				Radio169898_PlaylistManager.class, Radio169899_PlaylistManager.class,
				Radio169900_PlaylistManager.class, Radio169901_PlaylistManager.class,
				Radio169902_PlaylistManager.class)) {
			managers.add(new Object[] {manager});
		}
		return managers;
	}

	private final Class<? extends IntentService> manager;
	private final String prefix;
	private final String filename;
	private final Context context = RuntimeEnvironment.getApplication();
	private final Device device = new Device();
	/** Each broadcast: its name, then its status and playlist id when it has them. */
	private final List<String> broadcasts = new ArrayList<>();

	public PlaylistManagerTest(Class<? extends IntentService> manager) {
		this.manager = manager;
		// For example, Radio169874_PlaylistManager gives the prefix
		// "…Radio169874.PlaylistManager." and the file "Radio169874_playlist.json".
		String station = manager.getSimpleName().replace("_PlaylistManager", "");
		prefix = PACKAGE + station + ".PlaylistManager.";
		filename = station + "_playlist.json";
	}

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips the prefix and "broadcast." and then appends the status and playlist id
				// when present, giving strings such as "PLAYLIST_NOT_LOADED NOT_FOUND".
				String text = intent.getAction().substring(prefix.length() + "broadcast.".length());
				for (String extra : new String[] {"STATUS", "PLAYLIST_ID"}) {
					if (intent.hasExtra(EXTRA + extra)) {
						text += " " + intent.getStringExtra(EXTRA + extra);
					}
				}
				broadcasts.add(text);
			}
		}, filter);
	}

	@Test
	public void loadOfMissingFileIsNotFound() {
		// Nothing has been saved under this name in the fresh run, so the load reports NOT_FOUND.
		handle(load(filename));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);
	}

	@Test
	public void expansionIsSavedAndLoadsBack() throws Exception {
		seed();
		// The server starts after seeding and stops in finally, so the port is released even if
		// the expansion fails.
		device.start();
		try {
			handle(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		} finally {
			device.stop();
		}
		// The save broadcast carries neither a status nor an id.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED " + ID, "PLAYLIST_SAVED"), broadcasts);
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, filename);
		Playlist saved = loader.getPlaylist(context);
		// Three tracks, and the .pls row in place of its two streams, in the seed's folder.
		assertEquals(5, saved.size());
		assertEquals(FOLDER, saved.folder);

		broadcasts.clear();
		handle(load(filename));
		assertEquals(Arrays.asList("PLAYLIST_LOADED " + ID), broadcasts);
	}

	@Test
	public void loadOfOldFileIsStale() throws Exception {
		new Playlist.PlaylistLoader(seed()).save(context, filename);
		// Waiting 20 ms makes the saved file older than the 10 ms maximum age passed next, so the
		// load reports STALE.
		Thread.sleep(20);
		handle(load(filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), broadcasts);
	}

	/** The .pls fetch hangs on a socket of the test until the cancel has come. */
	@Test
	public void cancelDuringExpansionIsCancelled() throws Exception {
		seed();
		IntentServiceController<? extends IntentService> controller =
				Robolectric.buildIntentService(manager, null).create();
		// A bare socket replaces the radio server so the test decides when the .pls reply arrives.
		// Address reuse allows rebinding a port an earlier test just used, and the 10 s timeout
		// ends accept instead of hanging.
		try (ServerSocket server = new ServerSocket()) {
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), RadioServer.port()));
			server.setSoTimeout(10000);
			// This call only queues the expansion for the manager's worker, so the test goes on to
			// wait for the fetch.
			controller.get().onStartCommand(expand(), 0, 1);
			try (Socket fetch = server.accept()) {
				String request = new BufferedReader(new InputStreamReader(fetch.getInputStream())).readLine();
				assertEquals("GET /playlists/radio169872.pls HTTP/1.1", request);
				// The cancel arrives while the fetch is blocked. The reply is written afterwards,
				// and the socket closes when the try block ends, so the fetch returns and the
				// manager finds the cancel.
				controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
				OutputStream out = fetch.getOutputStream();
				out.write("HTTP/1.0 200 OK\r\n\r\n[playlist]\n".getBytes(StandardCharsets.US_ASCII));
			}
			// The broadcast comes from the worker thread, so the test idles until it is delivered.
			device.waitFor(() -> !broadcasts.isEmpty(), 10000);
		} finally {
			controller.destroy();
		}
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING " + ID), broadcasts);
	}

	@Test
	public void cancelBeforeExpansionIsCancelledOnce() throws Exception {
		seed();
		// The expansion intent is kept by the controller but not run until handleIntent, so the
		// cancel comes first and exactly one ERROR is expected.
		IntentServiceController<? extends IntentService> controller =
				Robolectric.buildIntentService(manager, expand()).create();
		controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
		controller.handleIntent().destroy();
		device.idle();
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING " + ID), broadcasts);
	}

	/** Sets the seed a station hands its manager: id and folder only, through its static setter. */
	private Playlist seed() throws Exception {
		// The seed holds only an id and a folder; its tracks come from the arrays of the EXPAND
		// intent.
		Playlist seed = new Playlist.PlaylistExpander(ID, FOLDER).build();
		List<Method> setters = new ArrayList<>();
		for (Method method : manager.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers())
					&& Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
				setters.add(method);
			}
		}
		// Exactly one static method taking a Playlist must exist, and the message lists what was
		// found otherwise.
		assertEquals(setters.toString(), 1, setters.size());
		// Needed when the setter is not public.
		setters.get(0).setAccessible(true);
		setters.get(0).invoke(null, seed);
		return seed;
	}

	private Intent load(String name) {
		return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", name);
	}

	private Intent expand() {
		// Every manager gets Radio169872's arrays, so each expands the same rows.
		return new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio169872_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio169872_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio169872_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio169872_track_types);
	}

	/** Runs the intent on this thread, then delivers the broadcasts. */
	private void handle(Intent intent) {
		// handleIntent runs the work on this thread before destroy, and the idle then delivers the
		// broadcasts queued on the main looper.
		Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
		device.idle();
	}
}
