/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the current playlist in a static field that other code reads and replaces through
 * static accessors. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll progress through getStatus and the is-helpers
 * without binding to the service. Results go out as local broadcasts carrying the filename, the
 * playlist id or the status name. Expanding and saving read the shared playlist, so a successful
 * load or setSharedPlaylist must come first. A cancel intent takes effect in onStartCommand on the
 * main thread while queued work is still running.
 */
package com.mivorio.dev616791.app601152;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio169889_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names share getActionPrefix, which ends in a dot, so this yields the
	 * prefix followed by "action.LOAD".
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String EXTRA_FILENAME = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * The prefix without its trailing dot, i.e.
	 * "com.mivorio.dev616791.app601152.Radio169889.PlaylistManager", names the preferences file
	 * that holds the persisted status.
	 */
	public static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	public static final String STATUS = "STATUS";
	public static final String EXTRA_STATUS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Replaced after each successful load or expansion and read by the expand and save actions, so
	 * it outlives any single service instance.
	 */
	private static Playlist sharedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel the work in progress, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set only by a cancel intent; the load path checks it after loading and the expand path
	 * checks it before starting.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the value that setStatus writes to preferences; error broadcasts read this field for
	 * their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio169889_PlaylistManager() {
		super("Radio169889_PlaylistManager");
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, unlike the 24-hour default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Radio169889_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, staleness or I/O error. Status is set for stale,
	 * not-found, error, a cancelled loader and a failed loader.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return null;
		}
		try {
			// The time is taken before loading, so a slow load does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			this.loader.load(this, fileName);
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				setStatus(this.loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
			// exceeds the limit and the result is STALE; a timestamp in the future gives a
			// negative age and is also STALE, while maxAge 0 or less skips the check.
			long age = now - this.loader.timestamp;
			if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = this.loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist here, before onHandleIntent sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Reads the persisted value so callers outside the service can see progress; it is UNKNOWN
	 * when nothing is stored, and valueOf throws IllegalArgumentException if the stored name is
	 * not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev616791.app601152.Radio169889.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null or empty filename or a null playlist ends at ERROR_SAVING with an error broadcast;
	 * success ends at SAVED with a saved broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now wraps the playlist being saved; onDestroy leaves it running while
		// the status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, fileName);
			this.broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status just set by the failing step goes with the error, so receivers can tell which
		// stage failed.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled and an unfinished expansion is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a playlist older than 24 hours (86,400,000 ms) counts as stale.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			/* synchronous load */
			Playlist playlist = loadPlaylist(filename, maxAge);
			// A cancel arriving during the synchronous load overrides whatever loadPlaylist
			// returned or set, and is reported as CANCELLED_LOADING.
			if (this.cancelled
					|| (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status extra carries the reason loadPlaylist recorded, such as STALE or
			// NOT_FOUND.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, this.status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcast);
				return;
			}
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced before the broadcast goes out, so receivers
				// calling getSharedPlaylist get the new one.
				sharedPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = sharedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = playlist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving even when the flag is true; a missing (null)
			// filename passes this test and then ends at ERROR_SAVING in savePlaylist.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expanded;
			// A cancel that came before expansion starts skips it and reports the original
			// playlist's id.
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expanded = null;
				return;
			} else {
				expanded = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
			}
			// Catches a cancel that arrived while the synchronous expansion was running.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expanded != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					sharedPlaylist = expanded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}
				// Saving comes after the expanded broadcast, so the status moves on from EXPANDED
				// to SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is currently shared, which a load, an expansion or
			// setSharedPlaylist placed there.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = sharedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread even while onHandleIntent is busy, so it can flag the
		// running loader and expander; the intent is still passed to super and queued, and
		// onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The playlist's artist, artwork, album and genre are copied onto a new expander, which builds
	 * tracks from four string arrays read from the given resource ids.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Resources resources = getResources();
		if (resources == null) {
			return null;
		}
		this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
		if (this.expander == null) {
			return null;
		}
		String[] resFiles = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources.getStringArray(descriptionsResId);
		String[] trackTypes = resources.getStringArray(trackTypesResId);
		this.expander.artist = playlist.artist;
		this.expander.artwork = playlist.artwork;
		this.expander.album = playlist.album;
		this.expander.genre = playlist.genre;
		/* synchronous expansion */
		Playlist expandedPlaylist = this.expander.expand(resFiles, titles, descriptions, trackTypes).build();
		return expandedPlaylist;
	}
}
