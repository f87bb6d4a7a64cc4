/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches the LOAD, EXPAND
 * and SAVE actions. LOAD goes through loadPlaylist; EXPAND builds a new playlist from four
 * string-array resources on top of lastPlaylist; SAVE writes lastPlaylist out. Every status change
 * is kept in a field and persisted to private shared preferences, so the static helpers can report
 * progress to other components. Cancel requests are handled in onStartCommand on the main thread,
 * which sets flags on the loader and expander fields while the worker may still be using them.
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

public class Radio169874_PlaylistManager extends IntentService {
	/**
	 * With its trailing dot removed, this names the shared preferences file used by setStatus and
	 * getStatus; getActionPrefix returns it with the dot.
	 */
	private static final String PKG_PREFIX = "com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.";

	private static final String ACTION_LOAD = "com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Preference key under which the status is stored */
	private static final String PREF_STATUS = "STATUS";

	/** Current playlist */
	private static Playlist lastPlaylist = null;

	/** Current status for the service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Holds reference to loader object */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Expander for the current EXPAND request; set on the worker thread and cancelled from
	 * onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/** Holds reference to broadcast manager */
	private LocalBroadcastManager broadcastManager;

	/** Set when a cancel request arrives */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
	 * this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio169874_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * The name passed to super labels the worker thread.
	 */
	public Radio169874_PlaylistManager() {
		super("Radio169874_PlaylistManager");
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough, otherwise null with the status
	 * already set: ERROR_LOADING on failure, STALE when too old, NOT_FOUND for a missing file,
	 * ERROR_LOADING on other IO errors, and an unchanged status on cancellation. The loader is
	 * stored in the field so that a cancel request can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {

				// The time is taken before loading, so age is measured from when the request
				// started rather than when reading finished.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// check age of playlist
				long age = now - loader.timestamp;
				// A timestamp in the future (negative age) also counts as stale. Example: with
				// maxAge 86400000 and a timestamp two days old, age is 172800000 and the playlist
				// is rejected as STALE.
				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			}
			catch (FileNotFoundException fileNotFoundException) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException error) {
				error.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Reads the value that setStatus persists and returns UNKNOWN if nothing has been stored yet;
	 * valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PKG_PREFIX
				.substring(0, PKG_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return PKG_PREFIX;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is written through a loader, and success sets SAVED and
	 * broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		this.loader = new Playlist.PlaylistLoader(playlist);
		if(this.loader == null)
			return;

		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PKG_PREFIX.substring(0,
				PKG_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the error status first. The
	 * filename and the playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * isLoading and isSaving both treat EXPANDING as true.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the broadcast manager is ready before
		// anything is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled only outside SAVING, so a save that is already running is left to
	 * finish. A pending or running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel while saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Used when the extra is absent: 1000 × 3600 × 24 = 86400000 ms.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000l * 3600l * 24l); // 1
																	// day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is detected through the flag, the loader state, or the expander
				// from the latest EXPAND request. It overrides any loaded result and reports
				// CANCELLED_LOADING.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				
				if (playlist != null) {

					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist changes only on a successful load, so a failed LOAD leaves
						// the playlist that EXPAND and SAVE will use as it was.
						lastPlaylist = playlist;
						intent2.putExtra(EXTRA_FILENAME, filename);
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent2);
					}

				}
				else {
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist left behind, for example STALE or
					// NOT_FOUND, so receivers can tell why loading failed.
					intent2.putExtra(EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent2);
				}

			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The original is captured once, so the rest of the expansion works on one
				// playlist even if lastPlaylist is reassigned.
				Playlist origPlaylist = lastPlaylist;
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String origPlaylistId = origPlaylist.id;

				// A missing resource extra defaults to 0 and is still passed to getStringArray
				// below.
				int filesResourceId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty string turns saving off here. A null filename with the flag set
				// still reaches savePlaylist, which then reports ERROR_SAVING after the expansion
				// has succeeded.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				}
				else if(origPlaylist != null) {

					final Resources res = getResources();
					if(res != null) {
						// The expander takes the original's id and folder and copies its creator,
						// info, annotation and image, so the expanded playlist keeps the
						// original's metadata.
						this.expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.folder);
						if(this.expander != null) {
							final String[] files = res.getStringArray(filesResourceId);
							final String[] titles = res.getStringArray(titlesResourceId);
							final String[] descriptions = res.getStringArray(descriptionsResourceId);
							final String[] trackTypes = res.getStringArray(trackTypesResourceId);
							this.expander.creator = origPlaylist.creator;
							this.expander.info = origPlaylist.info;
							this.expander.annotation = origPlaylist.annotation;
							this.expander.image = origPlaylist.image;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
				else {
					if (playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the original playlist, before lastPlaylist is replaced
						// by the expanded one.
						AudioService.onPlaylistExpanded(origPlaylist);
						
						if(playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever lastPlaylist holds, whether it came from the last load, the last
				// expansion or setLastPlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
	 * waiting behind the request in progress. The intent is still passed to super and queued,
	 * where its branch in onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if(this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
