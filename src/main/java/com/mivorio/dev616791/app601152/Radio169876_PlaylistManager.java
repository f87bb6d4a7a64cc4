package com.mivorio.dev616791.app601152;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on the worker thread. Every status change is also written to
 * shared preferences, so activities can read it through getStoredStatus without binding to the
 * service.
 */
public class Radio169876_PlaylistManager extends IntentService {

	/*
	 * Runs the load, expand and save actions on playlists on the service's worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Written from the main thread in onStartCommand and onDestroy while the worker reads it, so
	 * these fields are volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static so it survives between service instances. IntentService stops itself once its queue
	 * is empty, and a later intent gets a new instance.
	 */
	private static Playlist currentPlaylist;

	public Radio169876_PlaylistManager() {
		super("Radio169876_PlaylistManager");
	}

	// Builds an intent that loads the given playlist file regardless of the file's age.
	static Intent createLoadIntent(Context context, String provisionedPlaylistFilename) {
		Intent intent = new Intent(ACTION_LOAD_CODE, null, context, Radio169876_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, provisionedPlaylistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loaded = null;
		// Stored in the field so a cancel or onDestroy can reach the loader while it is still
		// running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the request. For
				// example, a file modified 2 hours earlier has an age of 7,200,000 ms, which is
				// under the one-day default of 86,400,000 ms, so it is FRESH.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					final long fileDateTime = loader.timestamp;
					final long ageMillisecs = now - fileDateTime;// Age of file in milliseconds
					// A file dated in the future has a negative age, so it is STALE unless the age
					// check is off.
					if (maxAgeMillisecs <= 0 // Caller doesn't want to check the file date
							|| ( // Check the file date
							ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {// The file is recent
						loaded = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					} else {
						// The file is too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return loaded;
	}

	/**
	 * valueOf throws if the stored text is not a constant name. Renaming a PlaylistStatus constant
	 * makes values already stored unreadable.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper activity) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	// Save the given playlist to the given filename
	private void savePlaylist(Playlist playlist, String targetFilename) {
		if (playlist != null
				&& targetFilename != null
				&& !"".equals(targetFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, targetFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, targetFilename);
					broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Only reached on failure, because the success path returns early. A null or empty
		// filename or a null playlist ends here.
		setStatus(PlaylistStatus.ERROR_SAVING);// Set status and default to the error case
		broadcastError(targetFilename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes before returning, so the stored status is current by the time any
		// broadcast that follows is received.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	// Broadcast that an error has occurred. Callers should have called setStatus before calling this.
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, which is why callers must call setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper activity) {
		return getStoredStatus(activity) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStoredStatus(activity);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStoredStatus(activity);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a running loader unless a save is in progress, and cancel a running expander.
		if (status != PlaylistStatus.SAVING) {// If we're not saving the playlist...
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// Interrupt the loader
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_CODE.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra missing, files older than one day are treated as STALE.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
					if (filename == null
							|| "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					} else {
						final Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
						// A cancel that lands after loading has finished still reports
						// CANCELLED_LOADING, and currentPlaylist is not replaced.
						if (cancelled
								|| (loader != null && loader.isCancelled()) // The loader was cancelled
								|| (expander != null && expander.isCancelled())) {// The expander was cancelled
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else {
							if (loaded != null) {
								if (loaded != null) {
									
									Intent broadcast = new Intent();
									broadcast.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									// Set before the broadcast so receivers that call
									// getCurrentPlaylist get the new playlist.
									currentPlaylist = loaded;
									broadcast.putExtra(EXTRA_FILENAME, filename);
									broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
									broadcaster.sendBroadcast(broadcast);// Using LocalBroadcastManager means intents don't leave the owning process so we don't need to worry about permissions here
								}
							} else {// The specified file could not be loaded
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// This is whatever loadPlaylist left: STALE, NOT_FOUND
								// or ERROR_LOADING.
								broadcast.putExtra(EXTRA_STATUS, status.name());
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcaster.sendBroadcast(broadcast);// Using LocalBroadcastManager means intents don't leave the owning process so we don't need to worry about permissions here
							}
						}
					}
			} else if (ACTION_EXPAND_CODE.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = currentPlaylist;// The current playlist
				if (source != null) {
					final String sourceId = source.id;
					// All four resource IDs must be supplied. With the default of 0,
					// getStringArray throws Resources.NotFoundException.
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int artistsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);// Where to save the expanded playlist if saving was requested
					// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
					final boolean doSave = !"".equals(targetFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
						return;
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							// Assigned before expand runs so a cancel arriving during expansion
							// can reach it.
							expander = new Playlist.PlaylistExpander(source.id, source.folder);
							if (expander != null) {
								String[] files = res.getStringArray(filesArrayId);
								String[] titles = res.getStringArray(titlesArrayId);
								String[] artists = res.getStringArray(artistsArrayId);
								String[] types = res.getStringArray(typesArrayId);
								expander.startTime = source.startTime;
								expander.repeatMode = source.repeatMode;
								expander.expandFolders = source.expandFolders;
								expander.bitrateCap = source.bitrateCap;
								expanded = expander.expand(files, titles, artists, types)// Expand the playlist
										.build();
							}
						}
					}
					if ((expander != null && expander.isCancelled())) {// If the expander has been cancelled we broadcast that we've cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else {
						if (expanded != null) {// We got a valid expanded playlist
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(source);
							if (expanded != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers see the expanded
								// playlist. The save below also uses it.
								currentPlaylist = expanded;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcaster.sendBroadcast(broadcast);// Using LocalBroadcastManager means intents don't leave the owning process so we don't need to worry about permissions here
							}

							if (doSave) {
								savePlaylist(expanded, targetFilename);
							}
						} else {// expanded == null i.e. we got an error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourceId);
						}
					}
				} else {// (source == null) i.e. we got an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_CODE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With nothing loaded or expanded yet this is null, and the save reports
				// ERROR_SAVING.
				Playlist source = currentPlaylist;// This is the most recently loaded or expanded playlist
				final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(source, targetFilename);
			} else if (ACTION_CANCEL_CODE.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	// Cancellation is handled here so it takes effect without waiting for onHandleIntent to reach the cancel intent.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents behind the one being handled, so cancel takes effect here
		// on the main thread. super still queues the intent, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL_CODE.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.";
	}

	private static final String ACTION_LOAD_CODE = "com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND_CODE = "com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_CODE = "com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_CODE = "com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR_BROADCAST = "com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID";// Resource ID of the array of files used to expand the playlist
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID";// Resource ID of the array of titles used to expand the playlist
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";// Resource ID of the array of descriptions used to expand the playlist
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID";// Resource ID of the array of track types used to expand the playlist
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";// Whether to save the playlist after expanding it
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";// Maximum age of the playlist file in milliseconds.
	// A value of 0 or less means the file's age is not checked.
	private static final String PREFS_NAME = "com.mivorio.dev616791.app601152.Radio169876.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

}
