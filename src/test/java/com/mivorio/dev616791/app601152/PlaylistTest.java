/*
 * Checks Playlist by itself: expanding arrays into items, saving to and loading from an app file,
 * fetching a playlist entry from a RadioServer on a free port, and moving the cursor under each
 * repeat mode. expand always builds two rows: the given file and type, then an asset "a.mp3".
 */
package com.mivorio.dev616791.app601152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static Playlist expand(String file, String type) {
		return new Playlist.PlaylistExpander("Radio169889", "Radio169889/radio_playlist")
				.expand(new String[] {file, "a.mp3"}, new String[] {"Station", "Song"},
						new String[] {"Live", "In the assets"}, new String[] {type, "asset"})
				.build();
	}

	@Test
	public void savedPlaylistLoadsBackEqual() throws Exception {
		Playlist playlist = expand("http://localhost/remote.mp3", "remote");
		playlist.setCurrentIndex(1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
		saver.save(context, "test_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "test_playlist.json");
		// The timestamp is written with the playlist, so the loader reads back the saver's value.
		assertEquals(saver.timestamp, loader.timestamp);
		assertFalse(loader.isFinished() || loader.isRunning() || loader.hasFailed());
		Playlist loaded = loader.getPlaylist(context);
		assertTrue(loaded.isEqualTo((Object) playlist));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals("In the assets", loaded.getItem(1).description);
		// An expanded row has no album, and none comes back after loading.
		assertNull(loaded.getItem(1).album);
		assertTrue(loaded.getItem(0).isDownloadable());
	}

	@Test(expected = FileNotFoundException.class)
	public void missingFileIsNotFound() throws Exception {
		new Playlist.PlaylistLoader().load(context, "no_such_playlist.json");
	}

	@Test
	public void playlistEntryExpandsToLiveStreams() throws Exception {
		// Port 0 lets the server take any free port, read back through getPort.
		RadioServer server = RadioServer.start(0);
		try {
			String base = "http://localhost:" + server.getPort();
			Playlist playlist = expand(base + "/playlists/radio.pls", "playlist");
			// The .pls gives two streams that replace the entry, and the asset row is kept, making
			// 3.
			assertEquals(3, playlist.size());
			assertEquals(base + "/stream/one", playlist.getUri(0));
			assertEquals("Stand-in Radio 2", playlist.getItem(1).title);
			assertTrue(playlist.getItem(1).type.isLive());
			assertTrue(playlist.getItem(2).isAsset());
			// An .m3u has no titles, so its streams take the entry's.
			Playlist m3u = expand(base + "/playlists/radio.m3u", "playlist");
			assertEquals(base + "/stream/two", m3u.getUri(1));
			assertEquals("Station", m3u.getItem(1).title);
			// A playlist that cannot be fetched fails the whole expansion.
			assertNull(expand(base + "/playlists/missing.txt", "playlist"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void cursorStopsOrWrapsAtTheEnds() {
		Playlist playlist = expand("http://localhost/remote.mp3", "remote");
		// With no repeat, advancing past the last track leaves the cursor at -1, and previous from
		// there returns to the last index 1. With ALL_TRACKS, advancing from 1 wraps to 0 and
		// previous from 0 wraps to 1. With ONE_TRACK, an automatic advance stays on 1.
		playlist.advance(Playlist.AdvanceMode.MANUAL);
		playlist.advance(Playlist.AdvanceMode.MANUAL);
		playlist.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(-1, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(1, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(1, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(1, playlist.getCurrentIndex());
	}
}
