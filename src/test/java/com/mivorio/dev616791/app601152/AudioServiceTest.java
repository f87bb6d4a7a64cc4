/*
 * Drives the player service through its start intents and checks the states and positions it
 * announces by local broadcast. Before each test, the receiver is registered, both services are
 * made bindable through Device, and the looper is idled so the bindings settle. The player is then
 * handed a two-track playlist. After each test, the services are destroyed before the receiver is
 * unregistered. Each action is sent by startService and followed by an idle, so Device delivers it
 * at once. play moves the main looper's clock, so a track that Device reports as TRACK_MILLIS long
 * can run to its end.
 */
package com.mivorio.dev616791.app601152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String P = "com.mivorio.dev616791.app601152.";
	private static final String A = "http://localhost/a.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Device device = new Device();
	/** The STATE of each STATE_CHANGED, and the SEEK_POSITION of each POSITION_CHANGED. */
	private final List<String> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A STATE_CHANGED is recorded by its state name, and anything else by "@" and its
			// position, so a seek to 5000 ms reads "@5000" and a missing position reads "@-1".
			received.add(intent.hasExtra(P + "extra.STATE") ? intent.getStringExtra(P + "extra.STATE")
					: "@" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
		}
	};
	private AudioCacheService cache;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bind() {
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.POSITION_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The cache service is made bindable before the player is created, because the player
		// binds it as it asks to.
		cache = device.bindable(AudioCacheService.class,
				new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
		service = device.bindable(AudioService.class,
				new Intent(P + "audio.action.START", null, app, AudioService.class));
		// Runs the posted binding callbacks before the playlist is set.
		device.idle();
		playlist = twoTracks("Radio");
		service.setPlaylist(playlist);
	}

	/** The services' receivers stay with the process-wide broadcast manager unless they are destroyed. */
	@After
	public void destroy() {
		device.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private static Playlist twoTracks(String id) {
		return new Playlist.PlaylistExpander(id, null).expand(new String[] {A, "http://localhost/b.mp3"},
				new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"remote", "remote"}).build();
	}

	private void send(String action) {
		// Every action carries track index 0; only the reload test sends another index.
		app.startService(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0));
		device.idle();
	}

	/** Lets the player run for millis. */
	private void play(long millis) {
		// Advancing the clock runs the player's timed callbacks, and the idle that follows starts
		// any service they asked for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		device.idle();
	}

	@Test
	public void playsPausesResumesGoesOnAtTheEndAndStops() {
		send(service.getPlayAction());
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
		assertTrue(service.isStreaming());
		send(service.getPauseAction());
		send(service.getPlayAction());
		play(Device.TRACK_MILLIS);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("B", service.getNowPlayingText());
		send(service.getStopAction());
		assertFalse(service.hasTrack());
		// The first "@0" comes before Paused, since no time has passed when pausing. Running 60000
		// ms ends A, so B goes through Preparing and Playing and reports position 0 before Stop.
		assertEquals(Arrays.asList("Preparing", "Playing", "@0", "Paused", "Playing", "Preparing", "Playing", "@0",
				"Stopped"), received);
	}

	@Test
	public void aTrackLeftForAnotherResumesWhereItWas() {
		send(service.getPlayAction());
		play(5000);
		send(service.getNextAction());
		// Moving to the next track after 5000 ms of A leaves 5000 as A's progress in the cache,
		// and going back seeks to it.
		assertEquals(5000, cache.getCacheItem(A).progress);
		send(service.getPreviousAction());
		assertEquals("@5000", received.get(received.size() - 1));
		assertEquals(5000, service.getPosition());
	}

	@Test
	public void aPlayAfterADownloadReloadsThePlaylistTheServiceNoLongerHolds() {
		Intent load = new Intent(P + "test.LOAD");
		// The playlist id "Other" differs from the held "Radio", so the player broadcasts the load
		// PendingIntent and stays stopped until the playlist arrives.
		app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", "Other")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(app, 0, load, 0)));
		device.idle();
		assertEquals(load.getAction(), shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(service.isStopped());
		Playlist other = twoTracks("Other");
		// The static callback reaches the running player, which then plays from index 1 as the
		// intent asked.
		AudioService.onPlaylistLoaded(other);
		device.idle();
		assertSame(other, service.getPlaylist());
		assertEquals(1, other.getCurrentIndex());
		assertTrue(service.isPlaying());
	}
}
