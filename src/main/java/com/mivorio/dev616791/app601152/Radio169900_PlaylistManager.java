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

/**
 * Loads, expands and saves playlists in a background service with a worker thread. 
 */
public class Radio169900_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives this service instance and getCurrentPlaylist still returns
	 * it after the service stops.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because handleCancel and onDestroy run on the main thread while the worker thread
	 * replaces these.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Only handleCancel sets this, and nothing clears it, so every later load or expand in this
	 * instance reports a cancel.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Action names
	private static final String ACTION_LOAD = "com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.action.LOAD";
	static final String BROADCAST_LOADED = "com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_NOT_LOADED = "com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	protected static final String ACTION_CANCEL = "com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.action.EXPAND";
	static final String BROADCAST_EXPANDED = "com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	protected static final String ACTION_SAVE = "com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.action.SAVE";
	static final String BROADCAST_SAVED = "com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_ERROR = "com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PREFS_NAME = "com.mivorio.dev616791.app601152.Radio169900.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Create an intent to load a playlist in the background.
	 *  
	 * @param context The context used for the intent
	 * @param playlistName The name of the playlist to be loaded
	 * @return An intent to load the playlist
	 */
	static Intent createLoadIntent(final Context context, final String playlistName) {

		final Intent i = new Intent(ACTION_LOAD, null, context, Radio169900_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistName);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * @return The prefix shared by the action and broadcast names of this service
	 */
	public static String getActionPrefix() {

		// Must stay the leading part of every ACTION_ and BROADCAST_ name above. The EXTRA_ names
		// use a different prefix and do not match it.
		return "com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.";
	}

	/**
	 * Read the saved status of the playlist manager.
	 * 
	 * @return The current saved status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {

		// Reads what setStatus committed, so it shows the last status written by any instance of
		// the service, even one that has stopped.
		final SharedPreferences preferences = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (preferences != null && preferences.contains(Radio169900_PlaylistManager.PREF_STATUS)) {
			// Stored names must stay PlaylistStatus constant names, because valueOf throws for any
			// other string.
			status = PlaylistStatus.valueOf(preferences.getString(
					Radio169900_PlaylistManager.PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return The currently loaded and ready playlist 
	 */
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	 * @param currentPlaylist The new current playlist
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {

		Radio169900_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * @param context The context to use
	 * @return True if a playlist is currently being expanded
	 */
	static boolean isExpanding(final ContextWrapper context) {

		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context The context to use
	 * @return True if a playlist is currently being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {

		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context The context to use
	 * @return True if a playlist is currently being saved or expanded
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {

		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Radio169900_PlaylistManager() {
		// Superclass constructor needs a name to use for the worker thread 
		super("Radio169900_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While saving, playlistLoader holds the loader that savePlaylist created, so it is left
		// running and the save is not aborted.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.content.Context#startService(android.content.Intent)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent takes intents one at a time.
			// A queued cancel would otherwise wait until the running load or expand ends.
			if (ACTION_CANCEL.equals(action)) {
				handleCancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread to process a request to 
	 * load, expand or save a playlist.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The 86,400,000 ms default (24 hours) applies only when the extra is absent.
				// createLoadIntent always passes 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && ! "".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Any of the three cancel flags discards the result, including one set on an
					// expander from an earlier expand.
					if (! cancelled 
							&& (playlistLoader == null || ! playlistLoader.isCancelled())
							&& (playlistExpander == null || ! playlistExpander.isCancelled())) {
						if (loadedPlaylist != null) {
							// Inform listener(s) that a playlist was loaded
							if (loadedPlaylist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only when the load succeeded and was not cancelled.
								currentPlaylist = loadedPlaylist;
								loadedIntent.putExtra(EXTRA_FILENAME, fileName);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// Inform listener(s) that a playlist was *not* loaded
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells listeners why: STALE, NOT_FOUND, ERROR_LOADING, or still
							// LOADING when the loader reported an error.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						handleCancel(fileName);
					}
				} else {
					handleError(fileName);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Local copy, because the static field can be replaced while this expand runs.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each id must name a string-array resource. getStringArray throws
					// Resources.NotFoundException for anything else, including the default 0.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name never saves. A null name with the flag set reaches
					// savePlaylist, which reports ERROR_SAVING.
					final boolean savePlaylist = ! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						handleCancel(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								// Create the expander and get the expanded playlist
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
								if (playlistExpander != null) {
									final String[] filenames = res.getStringArray(filesId);
									final String[] titles = res.getStringArray(titlesId);
									final String[] descriptions = res.getStringArray(descriptionsId);
									final String[] trackTypes = res.getStringArray(trackTypesId);								
									playlistExpander.description = playlist.description;
									playlistExpander.link = playlist.link;
									playlistExpander.author = playlist.author;
									playlistExpander.imageUrl = playlist.imageUrl;
									expandedPlaylist = playlistExpander.expand(
											filenames, 
											titles,
											descriptions,
											trackTypes).build();
								}
							}
						}
					}
					// A cancel during expand() wins over its result, and the expanded playlist is
					// dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						handleCancel(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							// Broadcast that a playlist was expanded
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								final Intent intent1 = new Intent();
								intent1.setAction(BROADCAST_EXPANDED);
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers calling getCurrentPlaylist get
								// the expanded playlist.
								currentPlaylist = expandedPlaylist;
								intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(intent1);
							}
							if (savePlaylist) {
								// Runs on the same worker thread after the broadcast. The status
								// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(currentPlaylist, fileName);
							}
						} else {
							handleError(null, playlistId);
						}
					}
				} else {
					handleError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current. With no current playlist this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Load a playlist from a file in the background.
	 * Returns null if there was an error or if a playlist was not found.
	 * 
	 * @param fileName The name of the file the playlist is in
	 * @param maxAgeMilliSecs The maximum acceptable age for the file
	 * @return The loaded Playlist or NULL
	 */
	private Playlist loadPlaylist(final String fileName, final long 
			maxAgeMilliSecs) {
		
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward its
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled()) {
					if (! playlistLoader.hasFailed()) {
						final long ageMilliSecs = now - playlistLoader.timestamp;
						// Example: a max age of 86,400,000 and a file modified 90,000,000 ms ago
						// gives STALE and null. A negative age, meaning a file stamped in the
						// future, is stale unless the max age is 0 or less.
						if (maxAgeMilliSecs <= 0
								|| (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
							playlist = playlistLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (final FileNotFoundException e) {
				// Must come before IOException, of which it is a subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save a playlist to a local file in the background.
	 * 
	 * @param playlist The playlist to save
	 * @param fileName The name to save the file under
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistLoader, which is why onDestroy leaves the loader alone while the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(Radio169900_PlaylistManager.EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(savedIntent);
					// This is the only path that does not end in ERROR_SAVING.
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName);
	}

	/**
	 * Handle a cancel intent.
	 */
	private void handleCancel() {

		// Runs on the main thread. The worker thread checks these flags after its load or expand
		// returns.
		cancelled = true;
		if (playlistLoader != null) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null) {
			playlistExpander.cancel();
		}
		// stopSelf() without an id stops the service even with intents still queued. onDestroy
		// then cancels again.
		stopSelf();
	}

	/**
	 * Handle a cancel while loading a playlist
	 * 
	 * @param fileName The name to use for the playlist file
	 */
	private void handleCancel(final String fileName) {
		
		setStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(fileName);
	}

	/**
	 * Handle an error loading a playlist
	 * 
	 * @param fileName The name to use for the playlist file
	 */
	private void handleError(final String fileName) {
		
		setStatus(PlaylistStatus.ERROR_LOADING);
		broadcastError(fileName);
	}

	/**
	 * Handle a cancel while expanding a playlist
	 * 
	 * @param fileName The name to use for the playlist file
	 * @param playlistId The playlist id
	 */
	private void handleCancel(final String fileName, final String playlistId) {
		
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(fileName, playlistId);
	}

	/**
	 * Handle an error expanding a playlist
	 * 
	 * @param fileName The name to use for the playlist file
	 * @param playlistId The playlist id
	 */
	private void handleError(final String fileName, final String playlistId) {
		
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(fileName, playlistId);
	}

	/**
	 * Set the playlist status and save it to the preferences.
	 * 
	 * @param status The new status to use
	 */
	private void setStatus(final PlaylistStatus status) {

		// Set first because broadcastError reads this field for EXTRA_STATUS.
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(Radio169900_PlaylistManager.PREF_STATUS, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message
	 * 
	 * @param fileName The name that was being used for the playlist
	 */
	private void broadcastError(final String fileName) {
		
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller just set, so listeners can tell a cancel from an error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast an error message
	 * 
	 * @param fileName The name that was being used for the playlist
	 * @param playlistId The playlist id
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
