/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records its PlaylistStatus
 * both in a volatile field and in private shared preferences, so readStatus and the isLoading,
 * isExpanding and isSaving helpers can check progress from any Context. A loaded or expanded
 * playlist is cached in the static currentPlaylist, and EXPAND and SAVE requests work on that
 * cache, so a LOAD or setCurrentPlaylist call must come first. CANCEL is acted on in
 * onStartCommand on the main thread, by flagging the service and the current loader and expander.
 */
package com.mivorio.dev616791.app601152;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio169888_PlaylistManager extends IntentService {
	
	// Intent Actions
	private static final String ACTION_PREFIX = getActionPrefix();
	/**
	 * ACTION_PREFIX is declared above these constants, so it is set first and each action string
	 * begins with the value from getActionPrefix.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Intent Extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev616791.app601152.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Broadcast Actions
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Every broadcast built from these also carries CATEGORY_DEFAULT, and it is sent only through
	 * the LocalBroadcastManager created in onCreate.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
		
	// underlying objects
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile like loader, because onStartCommand and onDestroy read these on the main thread
	 * while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * response read it to tell receivers why a request failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// shared preferences
	private static final String PREFS_NAME = "com.mivorio.dev616791.app601152.Radio169888.PlaylistManager";

	// concurrency
	private volatile boolean cancelled;
	
	// broadcasting
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// playlist cache
	private static Playlist currentPlaylist;
	
	public Radio169888_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Radio169888_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev616791.app601152.Radio169888.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the stored file however old it is, which overrides
	 * the default age that onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio169888_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio169888_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when setStatus has never stored a value. valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {	
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as loading too, so callers see work in progress for the whole expand step.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as saving because an EXPAND request can end by saving the expanded
	 * playlist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader that wraps it, then broadcasts PLAYLIST_SAVED
	 * with the filename. A null playlist, a null or empty filename, or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the loader is replaced, so onDestroy, which checks this status,
			// does not cancel the loader while it is writing.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent response = new Intent();
					response.setAction(Radio169888_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(Radio169888_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(response);
					// Returning here skips the error path below, which every other route reaches.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns a playlist only when the load succeeded, was not cancelled and is recent enough.
	 * Every other outcome returns null and leaves the reason in status: STALE, NOT_FOUND,
	 * CANCELLED_LOADING or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maximumAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {	
			try {	
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.hasFailed() && !loader.isCancelled()) {
					// For example, with a max age of 86400000 and a timestamp 3600000 ms before
					// now, the age is 3600000, so the playlist is accepted. An age of 90000000 is
					// STALE, and so is a negative age, where the timestamp lies after now.
					long timeSinceLastModified = now - loader.timestamp;
					// if a maximumAgeMilliseconds is passed in then compare maximum age to the last modified date
					if (maximumAgeMilliseconds <= 0 || (timeSinceLastModified >= 0 && timeSinceLastModified <= maximumAgeMilliseconds)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent caches it
						// and sends the broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException catch, because FileNotFoundException
				// is its subclass. A missing file is then reported as NOT_FOUND instead of
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * commit() writes synchronously, so readStatus called from elsewhere right afterwards sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers set the status before calling this. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because it needs the service's Context, which is attached only after
		// construction.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a destroy during SAVING does not cut the write
		// short. Otherwise a pending or running loader is marked CANCELLED directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// An active expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each branch first stores a starting status, so readers of the preferences see work in
		// progress, and then reports the result by broadcast.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms (24 hours) applies only when the extra is missing.
				// createLoadIntent always supplies 0, which means no age limit.
				final long maxMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				// validate input
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxMilliseconds);
					// A loader or expander marked cancelled after the load means a cancel interrupted
					// it.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// announce in the broadcastManager
							if (playlist != null) {
								Intent response = new Intent();
								response.setAction(Radio169888_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
								response.addCategory(Intent.CATEGORY_DEFAULT);
								// The static cache is updated before the broadcast is sent, so
								// receivers that call getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								response.putExtra(Radio169888_PlaylistManager.EXTRA_FILENAME, filename);
								response.putExtra(Radio169888_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(response);
							}
						} else {
							// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and
							// the status extra tells receivers which one.
							Intent response = new Intent();
							response.setAction(Radio169888_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							response.putExtra(Radio169888_PlaylistManager.EXTRA_STATUS, status.name());
							response.putExtra(Radio169888_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(response);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expands the cached playlist with string arrays from the resources named by the
				// intent's ids. With no cached playlist, the request goes straight to
				// ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty. A null filename
					// passes this test and is then rejected inside savePlaylist.
					boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before the work starts ends the request here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if (expander != null) {
								// Each resource-id extra must name a string-array resource. With
								// the default of 0, getStringArray throws
								// Resources.NotFoundException.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.files = sourcePlaylist.sourceFiles;
								expander.titles = sourcePlaylist.sourceTitles;
								expander.descriptions = sourcePlaylist.sourceDescriptions;
								expander.trackTypes = sourcePlaylist.trackTypes;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// An expander marked cancelled after expand() was cancelled while working.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (expandedPlaylist != null) {
							Intent response = new Intent();
							response.setAction(Radio169888_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the cache means a later SAVE request writes the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							response.putExtra(Radio169888_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(response);
						}
						if (savePlaylist) {
							// The save runs within this same call, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and a second
							// broadcast follows the EXPANDED one.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the cache holds from the last LOAD, EXPAND or setCurrentPlaylist.
				// savePlaylist sets SAVING again itself.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio169888_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand(), not here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
