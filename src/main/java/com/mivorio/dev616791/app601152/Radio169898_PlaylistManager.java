/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step as a PlaylistStatus in shared preferences and reports each outcome through
 * in-process broadcasts. A load reads a file with a PlaylistLoader, rejects it as stale when it is
 * too old, and stores the result in the static current playlist. An expand needs that current
 * playlist from an earlier load: it builds a larger playlist from four string-array resources with
 * a PlaylistExpander and can then save it. Cancel intents are caught on the main thread in
 * onStartCommand, which sets flags that the worker checks between steps.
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

public class Radio169898_PlaylistManager extends IntentService {

	/**
	 * Written only through setStatus, which also persists it. It is volatile because onDestroy
	 * reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load and each save. The main thread reads it in onStartCommand and
	 * onDestroy, so a cancel reaches the loader of the request now running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set to true only by a cancel intent, so it stays true for the rest of this service instance.
	 * A later load or expand in the same instance is then reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives the service instance. A successful load or expand sets it, and later
	 * expand and save requests read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Returns UNKNOWN when no status has been stored yet. Because the status is kept in
	 * preferences, it shows the last state set even after the service has stopped. valueOf throws
	 * IllegalArgumentException if the stored text matches no enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		if (prefs != null ) {
			if ( prefs.contains(PREFS_KEY_STATUS)) {
				ps = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ps;
	}

	
	public static String getActionPrefix() {
		return "com.mivorio.dev616791.app601152.Radio169898.PlaylistManager.";
	}
	
	private static final String getPrefsName() {
		return "com.mivorio.dev616791.app601152.Radio169898.PlaylistManager";
	}
	
	  private static final String PREFS_KEY_STATUS = "STATUS"; 

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS";


	/**
	 * These are sent with LocalBroadcastManager, so only receivers registered inside this app
	 * process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()	+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()	+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	
	/**
	 * Sets the max age to 0, which turns off the stale check in loadPlaylist. Without this extra,
	 * onHandleIntent would use its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Radio169898_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}
	

	public Radio169898_PlaylistManager() {
		super("Radio169898_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast sent by this class
		// goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Leaves the loader alone while the status is SAVING, so a save already running can
		// finish. The expander is cancelled in every case.
		if ( status != PlaylistStatus.SAVING ) { 
			if ( playlistLoader != null ) {
				if ( playlistLoader.isRunning() || playlistLoader.isPending() ) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if ( playlistExpander != null ) {
			if ( playlistExpander.isRunning() || playlistExpander.isPending() ) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the current request. The intent is still passed on and queued;
		// onHandleIntent then ignores it.
		if ( intent != null ) {
			String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if ( playlistLoader != null ) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( playlistExpander != null ) {
					playlistExpander.cancel();
				}				
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a playlist synchronously and returns it, or null if it could not be
	 * loaded, the load was cancelled, or it is older than maxAgeMillis.
	 * @param filename -- file name of the playlist
	 * @param maxAgeMillis -- maximum age of the playlist file, or zero if any age is acceptable
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A new loader for each call lets a cancel target this load alone.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if ( this.playlistLoader != null ) {
			try {
				long before = System.currentTimeMillis();

					// Blocks the worker thread until the file is read. A cancel arriving meanwhile
					// shows up through isCancelled once it returns.
					playlistLoader.load(this, filename); 
					// process playlist
					if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {
						// For example, before = 10,000 and timestamp = 4,000 give an age of
						// 6,000 ms, which is stale when maxAgeMillis is 5,000.
						long fileAge = before - playlistLoader.timestamp;
						// A negative age, meaning a timestamp later than now, also counts as
						// stale. A maxAgeMillis of 0 or less skips the check, so any age is
						// accepted.
						if ( maxAgeMillis > 0 && ( fileAge < 0 || fileAge > maxAgeMillis )  ) {
							// Playlist is stale!
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = playlistLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent stores the playlist as
							// current and broadcasts it.
							AudioService.onPlaylistLoaded(playlist);
						}
					}
			
			} catch (FileNotFoundException notfound ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch ( IOException ioe ) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}  
		}
		// Null means stale, not found, an I/O error, a cancelled load or a failed load. The status
		// that was set tells them apart, except that a failed load leaves LOADING in place.
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		if ( readStatus(context) == PlaylistStatus.EXPANDING ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Also true during EXPANDING, so a caller waiting for loading to finish also waits for an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);		
		if (( ps == PlaylistStatus.LOADING ) || (  ps == PlaylistStatus.EXPANDING )) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Also true during EXPANDING, because an expand can end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);		
		if ( ( ps == PlaylistStatus.SAVING )  || ( ps == PlaylistStatus.EXPANDING)) {
			return true;
		} else {
			return false;
		}		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ( ACTION_LOAD.equals(action)) {				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if ( filename != null && !"".equals(filename) ) {					
					Playlist playlist = loadPlaylist(filename, maxAge);
					Intent broadcast = new Intent();
					// Cancellation is checked first. Even a playlist that loaded successfully is
					// then dropped: it is not stored and an error broadcast is sent instead.
					if ( cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())) ) { 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if ( playlist != null ) {
							if (playlist != null) {
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored as current so that a later EXPAND or SAVE acts on it.
								Radio169898_PlaylistManager.setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// Send default broadcast.
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind, such as STALE or
							// NOT_FOUND, so receivers can tell why no playlist arrived.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					// Covers a null or empty filename; no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = Radio169898_PlaylistManager.getCurrentPlaylist();
				if ( currentPlaylist != null ) {
					String currentId = currentPlaylist.id;
					// The sender must supply all four resource IDs; a missing extra gives 0, which
					// getStringArray is then asked to resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfter = false;
					// A null filename passes this test. If saveAfter is set, savePlaylist then
					// reports ERROR_SAVING for the null path.
					if (!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					// A cancel received before expansion starts returns at once, without touching
					// the resources.
					if ( cancelled ) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if ( resources != null ) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
							if ( playlistExpander != null ) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								// Copies the current playlist's sources so the expanded playlist
								// keeps them.
								expander.fileSource = currentPlaylist.fileSource;
								expander.titleSource = currentPlaylist.titleSource;
								expander.descriptionSource = currentPlaylist.descriptionSource;
								expander.typeSource = currentPlaylist.typeSource;
								expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
								
							}
						}
					}
					// Checked after expansion, so a cancel that arrives during expand discards the
					// result even if one was built.
					if ( (playlistExpander != null ) && (playlistExpander.isCancelled()) ) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					} else if ( expandedPlaylist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist from before expansion, because the
						// current playlist is replaced only below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio169898_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);								
							localBroadcastManager.sendBroadcast(broadcast);						
						}
						if ( saveAfter ) {
							// Runs on the same worker thread, so the status goes from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					}
				} else {
					// Reached when EXPAND arrives without an earlier successful load.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Radio169898_PlaylistManager.getCurrentPlaylist();
				String path = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty path ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, path);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus in other components sees the new status as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus pstatus) {
		status = pstatus;
		SharedPreferences prefs = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(PREFS_KEY_STATUS, pstatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Includes the current status so receivers can tell a cancel from a failure. The filename and
	 * playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);						
	}

	private void savePlaylist(Playlist playlist, String path) {
		if ( playlist != null ) {
			if ( path != null && !"".equals(path)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader field, so onDestroy sees this save together with the SAVING
				// status and does not cancel it.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if ( playlistLoader == null ) {
					return;
				}
				try { 
					playlistLoader.save(this, path);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, path);								
					localBroadcastManager.sendBroadcast(broadcast);						
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(path, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(path, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}
	
}
