/*
 * Drives one station screen per parameter through a whole device session. Before each test the
 * device starts and binds its services, and the launcher opens. The test taps the launcher row at
 * the station's position in R.array.station_classes and waits until the track list holds five
 * rows. Tests act only through views, toolbar options and row context menus. They read the
 * expected titles and files from the station's own resource arrays. After each test the device is
 * stopped and destroyed, so the two tests that stop it mid-way start it again before they return.
 */
package com.mivorio.dev616791.app601152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Every job of a station screen, run from the launcher as a user would. Each station joins by
 * being added to the list.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {

	/**
	 * Test names show the station class, and adding a class here runs every test against it.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> stations() {
		return Arrays.asList(new Object[][] {
			{ Radio169871.class },
			{ Radio169872.class },
			{ Radio169873.class },
			{ Radio169874.class },
			{ Radio169875.class },
			{ Radio169876.class },
			{ Radio169877.class },
			{ Radio169878.class },
			{ Radio169888.class },
			{ Radio169889.class },
			{ Radio169890.class },
			{ Radio169891.class },
			{ Radio169892.class },
			{ Radio169893.class },
			{ Radio169894.class },
			{ Radio169895.class },
			{ Radio169896.class },
			{ Radio169897.class },
			{ Radio169898.class },
			{ Radio169899.class },
			{ Radio169900.class },
			{ Radio169901.class },
			{ Radio169902.class },
		});
	}

	// Rows: the live stream, the remote file, the asset, then the two streams of the playlist file.
	private static final int LIVE = 0, REMOTE = 1, ASSET = 2;
	/**
	 * Group ids of the row context menu entries, matched against MenuItem.getGroupId by
	 * pickRowEntry; a group that is absent from a row's menu fails the test.
	 */
	private static final int TRACK_INFO = 6, SHARE = 4, PLAY_AND_SAVE = 11, SAVE = 12, CANCEL = 13,
			DELETE = 19, RESET = 18;

	private final Class<? extends Activity> station;
	private final String number;
	private final Context app = RuntimeEnvironment.getApplication();
	private final Device device = new Device();
	private Activity screen;

	public StationTest(Class<? extends Activity> station) {
		this.station = station;
		// Drops the five characters of Radio, so Radio169872 gives 169872 for building resource
		// names.
		this.number = station.getSimpleName().substring(5);
	}

	@Before
	public void open() throws Exception {
		device.start();
		device.bindServices();
		device.launch(Dashboard.class);
		screen = openFromLauncher();
		// The list fills after the screen opens, so the wait allows up to ten seconds for all five
		// rows.
		device.waitFor(() -> rows() == 5, 10000);
	}

	@After
	public void close() {
		device.stop();
		device.destroy();
	}

	private Activity openFromLauncher() {
		ListView stations = (ListView) device.current().findViewById(R.id.stations);
		// The row clicked is the class name's index in the same array the launcher lists.
		int row = Arrays.asList(app.getResources().getStringArray(R.array.station_classes)).indexOf(station.getName());
		stations.performItemClick(null, row, row);
		device.idle();
		assertEquals(station, device.current().getClass());
		return device.current();
	}

	private int rows() {
		RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		// Gives 0 until the screen sets an adapter, so waitFor can poll this before loading
		// starts.
		return adapter == null ? 0 : adapter.getItemCount();
	}

	private String title(int index) {
		return app.getResources().getStringArray(res("titles"))[index];
	}

	private String file(int index) {
		return app.getResources().getStringArray(res("files"))[index];
	}

	/**
	 * Builds Radio<number>_track_<array>, for example Radio169872_track_titles. getIdentifier
	 * gives 0 for a missing name, and getStringArray then throws.
	 */
	private int res(String array) {
		return app.getResources().getIdentifier("Radio" + number + "_track_" + array, "array", app.getPackageName());
	}

	private void tapRow(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// A RecyclerView creates view holders only after layout; without this measure and layout,
		// findViewHolderForAdapterPosition returns null.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		device.idle();
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		device.idle();
	}

	private boolean shows(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Picks the entry of the row's context menu with this group, or fails if the row has none. */
	private void pickRowEntry(int position, int group) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		// Picks the first item in the group and hands it straight to the activity's
		// onContextItemSelected.
		ContextMenu menu = device.contextMenu(list.findViewHolderForAdapterPosition(position).itemView);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				device.idle();
				return;
			}
		}
		// Reached only when no item of the menu carries the group.
		throw new AssertionError("row " + position + " has no entry " + group);
	}

	private MenuItem option(int id) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void pickOption(int id) {
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		device.idle();
	}

	/**
	 * Joins the text of every shown TextView in the latest dialog, one per line, so tests can look
	 * for a string anywhere in it. It first asserts that the dialog is showing.
	 */
	private String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		StringBuilder text = new StringBuilder();
		collect(dialog.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		// isShown also checks ancestors, so text in hidden parts of the dialog is left out.
		if (view instanceof TextView && view.isShown()) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collect(((android.view.ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	private AudioCacheService cache() {
		return device.service(AudioCacheService.class);
	}

	@Test
	public void listLoadsThroughItsManagerThenFromTheSavedFile() throws Exception {
		assertEquals(title(LIVE), ((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
				.getAdapter()).getItem(LIVE)).title);
		File saved = new File(app.getFilesDir(), "Radio" + number + "_playlist.json");
		device.waitFor(saved::exists, 5000);
		device.stop();
		device.back();
		screen = openFromLauncher();
		device.waitFor(() -> rows() == 5, 5000);
		device.start();
	}

	@Test
	public void playPauseStopAndMoveBetweenTracks() {
		tapRow(REMOTE);
		device.settle(2500);
		assertEquals(title(REMOTE), text(R.id.track_title));
		assertTrue(shows(R.id.pause));
		assertFalse(shows(R.id.play));
		assertEquals("0:02", text(R.id.time_current));

		tap(R.id.pause);
		assertTrue(shows(R.id.play));
		// While paused the current time blinks: ten samples taken 200 ms apart must hold both
		// VISIBLE and INVISIBLE and no other value.
		Set<Integer> blinks = new HashSet<>();
		for (int i = 0; i < 10; i++) {
			device.settle(200);
			blinks.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), blinks);

		// Next moves from the remote row to the asset row after it, and previous moves back,
		// following the row order.
		tap(R.id.next);
		device.settle(500);
		assertEquals(title(ASSET), text(R.id.track_title));
		tap(R.id.prev);
		device.settle(500);
		assertEquals(title(REMOTE), text(R.id.track_title));

		tap(R.id.stop);
		assertTrue(shows(R.id.play));
		assertTrue(device.service(AudioService.class).isStopped());
		tap(R.id.play);
		device.settle(1500);
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
	}

	@Test
	public void playWithNothingToPlayStaysStopped() {
		// No row was tapped, so play must leave the service not playing and the play button shown.
		tap(R.id.play);
		device.settle(500);
		assertTrue(shows(R.id.play));
		assertFalse(device.service(AudioService.class).isPlaying());
	}

	@Test
	public void shuffleAndRepeatApplyAndAreRemembered() {
		// Modes picked before any track plays must reach the service's playlist once a row is
		// tapped. They must also be saved in the AudioActivity preferences under their enum names.
		pickOption(R.id.shuffle_mode_on);
		pickOption(R.id.repeat_mode_all);
		tapRow(REMOTE);
		Playlist playing = device.service(AudioService.class).getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
		android.content.SharedPreferences prefs = app.getSharedPreferences(
				"com.mivorio.dev616791.app601152.AudioActivity", 0);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
	}

	/** Each tap goes on from the mode in force, and a refresh keeps both modes. */
	@Test
	public void indicatorsTurnShuffleOffAndCycleRepeatAcrossARefresh() {
		// The refresh falls between the two rounds of taps, so the later taps only end at
		// SEQUENTIAL and OFF if the refresh kept the modes.
		tap(R.id.indicator_shuffle);
		tap(R.id.indicator_repeat);
		tap(R.id.indicator_repeat);
		MenuItem refresh = option(R.id.refresh);
		pickOption(R.id.refresh);
		// Refresh has finished once its action view collapses.
		device.waitFor(() -> !MenuItemCompat.isActionViewExpanded(refresh), 5000);
		tap(R.id.indicator_shuffle);
		tap(R.id.indicator_repeat);
		android.content.SharedPreferences prefs = app.getSharedPreferences(
				"com.mivorio.dev616791.app601152.AudioActivity", 0);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void refreshExpandsThePlaylistAgain() {
		MenuItem refresh = option(R.id.refresh);
		assertNotNull(refresh);
		pickOption(R.id.refresh);
		// The refresh option shows its action view while working and collapses it when done.
		assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
		device.waitFor(() -> !MenuItemCompat.isActionViewExpanded(refresh), 5000);
		assertEquals(5, rows());
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		tapRow(REMOTE);
		pickOption(R.id.share);
		// sentOut keeps outgoing intents in order, and removing the first one leaves the list
		// empty for the row share.
		Intent shared = device.sentOut.remove(0);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(title(REMOTE)));
		pickRowEntry(LIVE, SHARE);
		shared = device.sentOut.remove(0);
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(title(LIVE)));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStationStatus() {
		pickRowEntry(LIVE, TRACK_INFO);
		// Waits for the online status in the dialog; 32 matches RadioServer's radio.server.max
		// default.
		device.waitFor(() -> dialogText().contains(app.getString(R.string.metadata_status_online)), 5000);
		assertTrue(dialogText().contains(app.getString(R.string.metadata_max_listeners, 32)));
	}

	@Test
	public void trackInfoOfALiveStreamWhoseServerDoesNotAnswer() throws Exception {
		// With the device stopped, the dialog must still show the title but without the online
		// status. The device is started again before close stops it.
		device.stop();
		pickRowEntry(LIVE, TRACK_INFO);
		device.waitFor(() -> dialogText().contains(title(LIVE)), 5000);
		assertFalse(dialogText().contains(app.getString(R.string.metadata_status_online)));
		device.start();
	}

	@Test
	public void trackInfoOfARemoteFileAfterAnotherRowShowsItsOwnTags() {
		pickRowEntry(LIVE, TRACK_INFO);
		device.waitFor(() -> dialogText().contains(title(LIVE)), 5000);
		// Dismissing the first dialog makes the remote row's dialog the latest one for dialogText.
		ShadowDialog.getLatestDialog().dismiss();
		device.tags(file(REMOTE), "Remote Tag Title", "Remote Artist", "Remote Album", "2001");
		pickRowEntry(REMOTE, TRACK_INFO);
		device.waitFor(() -> dialogText().contains("Remote Artist"), 5000);
		// The live row's title must not carry over into the remote row's info.
		assertFalse(dialogText().contains(title(LIVE)));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() {
		device.tags(null, "Asset Tag Title", "Asset Artist", "Asset Album", "1999");
		pickRowEntry(ASSET, TRACK_INFO);
		device.waitFor(() -> dialogText().contains("Asset Artist"), 5000);
	}

	@Test
	public void saveCancelAndDeleteAFile() {
		pickRowEntry(REMOTE, SAVE);
		// Save is done once the cache service reports the file cached, and its path must then
		// exist on disk.
		device.waitFor(() -> cache().isCached(file(REMOTE)), 5000);
		String path = cache().getCachedPath(file(REMOTE));
		assertTrue(new File(path).exists());
		pickRowEntry(REMOTE, DELETE);
		// Delete must remove both the file and the cache entry.
		device.waitFor(() -> !new File(path).exists() && !cache().isCached(file(REMOTE)), 5000);

		pickRowEntry(REMOTE, SAVE);
		// The second save is cancelled while it is DOWNLOADING, and it must end CANCELLED and not
		// cached.
		device.waitFor(() -> cache().getCacheItem(file(REMOTE)).state == CacheItem.CacheState.DOWNLOADING, 5000);
		pickRowEntry(REMOTE, CANCEL);
		device.waitFor(() -> cache().getCacheItem(file(REMOTE)).state == CacheItem.CacheState.CANCELLED, 5000);
		assertFalse(cache().isCached(file(REMOTE)));
	}

	@Test
	public void playAndSavePlaysOnceDownloaded() {
		pickRowEntry(REMOTE, PLAY_AND_SAVE);
		device.waitFor(() -> cache().isCached(file(REMOTE)), 5000);
		device.waitFor(() -> device.service(AudioService.class).isPlaying(), 5000);
		assertEquals(title(REMOTE), text(R.id.track_title));
		// Once the file is cached, playback must not be streaming.
		assertFalse(device.service(AudioService.class).isStreaming());
	}

	@Test
	public void resetPositionStartsTheTrackAgain() {
		tapRow(REMOTE);
		device.settle(2000);
		tap(R.id.pause);
		// Reset on the paused row must bring the cache item's progress back to 0.
		pickRowEntry(REMOTE, RESET);
		device.settle(200);
		assertEquals(0, cache().getCacheItem(file(REMOTE)).progress);
	}

	@Test
	public void upLeadsBackToTheLauncher() {
		// android.R.id.home is the toolbar's up item, and it must return to the launcher screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		device.idle();
		assertTrue(device.current() instanceof Dashboard);
	}
}
