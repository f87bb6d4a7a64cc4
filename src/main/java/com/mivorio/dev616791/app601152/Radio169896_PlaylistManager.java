/*
 * Runs playlist load, expand and save requests one at a time on a background worker. Each outcome
 * is reported through local broadcasts, and the current status is saved to shared preferences so
 * the static helpers can query it. A load reads a saved playlist through Playlist.PlaylistLoader,
 * rejects it as stale past a maximum age, and publishes it as the static current playlist. An
 * expand builds a new playlist from string-array resources using that current playlist's id,
 * folder and settings, and can chain a save. Cancel requests arrive in onStartCommand, outside the
 * queue, and flag the in-flight loader or expander through the volatile fields.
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

public class Radio169896_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from this prefix; the extras use their own separate
	 * prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev616791.app601152.Radio169896.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS";
	/**
	 * Preferences file holding just the last status name, written by setStatus and read by
	 * getStatus.
	 */
	private static final String PREFS = "com.mivorio.dev616791.app601152.Radio169896.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it is shared across service instances and callers: a successful load or expand
	 * sets it, and expand and save read it as their input.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent changes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio169896_PlaylistManager() {
		super("Radio169896_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the saved file is accepted
	 * however old; leaving the extra out would give the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio169896_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status rather than an instance field, so it works with no running
	 * service; a missing key yields UNKNOWN. setStatus is the only writer of this key here and
	 * stores enum names, which valueOf turns back into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop any unfinished load or expansion; a save is left to finish
		if (status != PlaylistStatus.SAVING && loader != null && 
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * still running on the worker. The cancel intent still goes through super and reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// onHandleIntent reads this flag after a load returns and before an expansion
				// starts.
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
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a new loader, which replaces the loader field, and written to the
	 * file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			    broadcast.addCategory(Intent.CATEGORY_DEFAULT);	
			    broadcast.putExtra(EXTRA_FILENAME, filename);	
	    	    localBroadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Called on the single worker thread, one intent at a time, so a load, expand and save in this
	 * service never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means 24 hours, while createLoadIntent passes 0 to turn the
				// check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); // 24 hours
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after loadPlaylist returns: any of the three cancellation sources turns
				// the request into CANCELLED_LOADING, even if a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					// signal this one is good to go
				    if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					    broadcast.addCategory(Intent.CATEGORY_DEFAULT);	
					    currentPlaylist = playlist;
					    broadcast.putExtra(EXTRA_FILENAME, filename);	
					    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    	    localBroadcastManager.sendBroadcast(broadcast);
				    }
				} else {
					// The status extra tells receivers why nothing was loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    broadcast.addCategory(Intent.CATEGORY_DEFAULT);	
				    broadcast.putExtra(EXTRA_STATUS, status.name());
				    broadcast.putExtra(EXTRA_FILENAME, filename);	
		    	    localBroadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding needs a playlist that is already loaded; without one the request ends
				// with ERROR_EXPANDING and no ids.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				Playlist currentPlaylist = Radio169896_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
				    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				    String filename = intent.getStringExtra(EXTRA_FILENAME);
				    // Saving after expansion needs the flag and a filename that is not empty. A
				    // missing filename still passes this test and is then rejected by savePlaylist
				    // with ERROR_SAVING.
				    boolean save = !"".equals(filename) && 
				    			   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				    
			    	if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, currentPlaylist.id);
			    		return;
					} else if (currentPlaylist != null) {
				    	Resources res = getResources();
				    	if (res != null) {
					    	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
					    	if (expander != null) {
						    	// The resource ids default to 0 when their extras are absent; each
						    	// one must name a string array.
						    	String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The new playlist carries over the current one's properties,
								// metadata, settings and options.
								expander.properties = currentPlaylist.properties;
								expander.metadata = currentPlaylist.metadata;
								expander.settings = currentPlaylist.settings;
								expander.options = currentPlaylist.options;
						    	playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					    	}
				    	}
					}

			    	if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
				    	// AudioService is told about the playlist that was expanded before the
				    	// static current playlist is replaced by the expanded result.
				    	AudioService.onPlaylistExpanded(currentPlaylist);

						// signal it is done
					    if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    broadcast.addCategory(Intent.CATEGORY_DEFAULT);	
						    Radio169896_PlaylistManager.currentPlaylist = playlist;
						    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    	    localBroadcastManager.sendBroadcast(broadcast);
					    }
						
						// Saving runs after the expanded broadcast, so listeners see the expansion
						// first and then SAVED or an error.
						if (save) {
							savePlaylist(playlist, filename);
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
				String filename = intent.getStringExtra(EXTRA_FILENAME);	
				// Saves whichever playlist was last loaded or expanded.
				savePlaylist(currentPlaylist, filename);
	    	} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;

        // Each load replaces the loader field, so cancel and onDestroy reach the one in progress.
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading, so age is measured against the moment the load started.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed - return
					return playlist; 
				}

				// Example: with maxAgeMillis 86,400,000, a file stamped 25 hours earlier gives an
				// age of 90,000,000 and is stale. A timestamp in the future gives a negative age
				// and is stale too, and maxAgeMillis 0 skips this test.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// out of date
					setStatus(PlaylistStatus.STALE);
					return null; 
				}
				
				// Only a playlist that passed the age test is built and reported to AudioService.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
		    	AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				// A missing file counts as NOT_FOUND rather than ERROR_LOADING and prints no stack
				// trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
    	return playlist;
	}

	/**
	 * Updates both the in-memory field, used in broadcast extras, and the preferences read by
	 * getStatus; commit writes synchronously, so a read right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Every error broadcast carries the current status, and filename and playlist id are attached
	 * only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);	
	    broadcast.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	broadcast.putExtra(EXTRA_FILENAME, filename);	
	    }
	    if (playlistId != null) {
	    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    localBroadcastManager.sendBroadcast(broadcast);
	}
	
}
