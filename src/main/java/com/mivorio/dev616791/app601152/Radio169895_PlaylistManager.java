/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept in a status that setStatus also
 * writes to SharedPreferences, so the static helpers can read it from other components. A
 * successful load or expand stores the result in the static currentPlaylist, and later expand and
 * save requests work on that, so a load must come first. Cancel requests are handled on the main
 * thread in onStartCommand, which sets flags that the worker checks after a load or expand
 * returns.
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
import java.util.concurrent.TimeUnit;

public class Radio169895_PlaylistManager extends IntentService {

	/**
	 * getActionPrefix only returns a literal, so calling it from these static initializers is
	 * fine.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	public static final String EXTRA_FILENAME = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; the only
	 * assignment sets it to true, so once set it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives the service instance and is what getCurrentPlaylist,
	 * setCurrentPlaylist, expand and save all share.
	 */
	private static Playlist currentPlaylist;

	public Radio169895_PlaylistManager() {
		super("Radio169895_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Falls back to UNKNOWN when the key is absent; stored values come only from setStatus, which
	 * writes enum names that valueOf can parse.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev616791.app601152.Radio169895.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio169895_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check only
		// applies when maxAgeMillisecs > 0.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev616791.app601152.Radio169895.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may still be busy, so a cancel reaches
		// the job that is running rather than waiting in the queue behind it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is one day (86,400,000 ms);
				// createLoadIntent always supplies 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked only after loading returns, so a cancel discards
					// even a playlist that loaded successfully.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent bcast = new Intent();
								bcast.setAction(BROADCAST_PLAYLIST_LOADED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								bcast.putExtra(EXTRA_FILENAME, fileName);
								bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bcast);
							}
						} else {
							// The status sent here is whatever loadPlaylist left, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							bcast.putExtra(EXTRA_STATUS, status.name());
							bcast.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(bcast);
						}
					}
				} else {
					// Reached when the file name is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier load or setCurrentPlaylist;
				// with none, it reports ERROR_EXPANDING without a file name or id.
				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// Each array id defaults to 0, so callers need to supply all four for
					// getStringArray to find real arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty check, so save then depends only on the
					// flag, and savePlaylist later rejects the null name with ERROR_SAVING.
					boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
			                // The expander gets the source playlist's id and folder here; its
			                // artist, artwork, album and genre are copied onto it below.
			                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
			                if (playlistExpander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
				                playlistExpander.artist = playlistToExpand.artist;
				                playlistExpander.artwork = playlistToExpand.artwork;
				                playlistExpander.album = playlistToExpand.album;
								playlistExpander.genre = playlistToExpand.genre;
								expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
			                }
						}
					}
					// Checked after build, so a cancel that arrives during expand discards the
					// result even when expandedPlaylist is set.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
		                // AudioService is passed playlistToExpand, while currentPlaylist is
		                // replaced by expandedPlaylist just below.
		                AudioService.onPlaylistExpanded(playlistToExpand);
						if (expandedPlaylist != null) {
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = expandedPlaylist;
	                        bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        broadcastManager.sendBroadcast(bcast);
	                    }
						// Saving runs after the EXPANDED broadcast, moving the status on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, fileName);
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
				setStatus(PlaylistStatus.SAVING);
				// Intents are handled in order, so a save queued after a load or expand sees that
				// request's result here.
				Playlist playlistToSave = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when it is fresh; otherwise it returns null and records why in the
	 * status. For example, with a max age of 3,600,000 and a timestamp 7,200,000 ms before
	 * startTime, age exceeds the limit and the result is STALE. A timestamp later than startTime
	 * gives a negative age and is also treated as STALE. A cancelled, non-failed load leaves
	 * status null, so nothing is set here and the caller detects the cancel.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus status = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long startTime = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = startTime - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						status = PlaylistStatus.STALE;
					} else {
						playlist = playlistLoader.getPlaylist(this);
						// FRESH is set directly, so the local status stays null and is not written
						// again below.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			if (status != null) {
				setStatus(status);
			}
		}
		return playlist;
	}

	/**
	 * saved stays false for a null playlist, a null or empty name, or an IOException, and each of
	 * those ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		boolean saved = false;
		if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistLoader, so onStartCommand and onDestroy act on the save loader from
			// now on.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_SAVED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(bcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus called elsewhere sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev616791.app601152.Radio169895.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone so a save in progress is not cancelled at
		// destroy; the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Carries the current status name so receivers can tell the CANCELLED_* cases from the ERROR_*
	 * cases; the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			bcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcast);
	}
	
}
