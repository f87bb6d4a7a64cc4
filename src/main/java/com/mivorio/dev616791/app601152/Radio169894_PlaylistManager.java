/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A LOAD reads a playlist file and, if it is fresh,
 * stores it in the static sharedPlaylist. An EXPAND builds a fuller playlist from that shared one
 * using string-array resources and replaces it. A SAVE writes the shared playlist to a file. Each
 * step records a PlaylistStatus in a field and in private shared preferences, so the static
 * readStatus helpers can report progress; a CANCEL intent is acted on at once in onStartCommand,
 * which flags the current loader or expander.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio169894_PlaylistManager extends IntentService {
	/**
	 * Playlist handed between requests: a successful load or expand stores its result here, and
	 * EXPAND and SAVE read from it, so an EXPAND or SAVE with no prior load or setSharedPlaylist
	 * call finds null and reports an error.
	 */
	private static Playlist sharedPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and cancelled from the main thread; savePlaylist also replaces
	 * loader with a loader that writes the file.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by onStartCommand when a CANCEL arrives; checked after loading finishes and before an
	 * expand starts.
	 */
	private volatile boolean cancelRequested;

	
	public Radio169894_PlaylistManager() {
		super("Radio169894_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach a load or expand
	 * already running on the worker thread; the CANCEL intent itself is still queued by the
	 * superclass and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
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

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is the one writing the file, so it is left running;
		// the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && 
					(loader.isPending() || loader.isRunning())) {
				// If loading operation is in progress, ask it to cancel.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			// If expanding operation is in progress, ask it to cancel.
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time in arrival order, so two requests
	 * never work on loader, expander or sharedPlaylist at the same moment.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fn = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty file name fails before any loader is created; the error
				// broadcast then carries a file name only if it was empty rather than null.
				if (fn == null || "".equals(fn)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fn, null);
				} else {
					// Load playlist.
					Playlist p = loadPlaylist(fn, maxAgeMillisecs);
					// Cancellation wins over any result: even a playlist that loaded is dropped
					// and never stored in sharedPlaylist.
					if (cancelRequested || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Load operation is cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fn, null);
					} else {
						// p is null when the file was missing (NOT_FOUND), too old (STALE) or
						// unreadable (ERROR_LOADING), or when the loader reported failure, in
						// which case status is still LOADING; the status extra tells receivers
						// which.
						if (p == null) {
							// Unable to load playlist.
							final Intent bIntent = new Intent();
							bIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Add the status as an extra to help identify why the load failed.
							bIntent.putExtra(EXTRA_STATUS, status.name());
							bIntent.putExtra(EXTRA_FILENAME, fn);
							// Broadcast to the specified receiver within the package.
							broadcaster.sendBroadcast(bIntent);
						} else {
							// Broadcast intent with loaded playlist.
							broadcastLoadedPlaylist(p, fn);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get data to expand.
				Playlist p = sharedPlaylist;
				if (p != null) {
					final String pid = p.id;
					final int idArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String resultFn = intent.getStringExtra(EXTRA_FILENAME);
					// An empty result file name turns saving off; a null name keeps the extra's
					// value, and the save then fails with ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(resultFn) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist resultList = null;
					// A CANCEL that arrived before this request ran stops it before any expander
					// is created.
					if (cancelRequested) {
						// Expand operation is cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources r = getResources();
						if (r != null) {
							// Expand the playlist.
							expander = new Playlist.PlaylistExpander(p.id, p.folder);
							if (expander != null) {
								String[] idList = r.getStringArray(idArrayId);
								String[] titleList = r.getStringArray(titleArrayId);
								String[] descList = r.getStringArray(descArrayId);
								String[] typeList = r.getStringArray(trackTypeArrayId);
								expander.description = p.description;
								expander.downloadFolder = p.downloadFolder;
								expander.imageUrl = p.imageUrl;
								expander.category = p.category;
								resultList = expander.expand(idList, titleList, descList, typeList).build();
							}
						}
					}
					// When the expander was not cancelled, a null result means expansion failed or
					// no resources were available, and is reported as ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (resultList == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, pid);
						} else {
							// Successfully expanded. Set appropriate status and broadcast message.
							setStatus(PlaylistStatus.EXPANDED);
							broadcastExpandedPlaylist(p, resultList, resultFn, saveAfterExpanding);
						}
					} else {
						// Expand operation is cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is shared at this moment, which after a successful
				// expand is the expanded one.
				Playlist op = sharedPlaylist;
				final String fn = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(op, fn);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Builds an explicit LOAD intent for this service; a max age of 0 makes loadPlaylist skip its
	 * age check.
	 */
	static Intent createLoadIntent(Context context, String fn) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio169894_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fn);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // Ensures playlist doesn't expire.
		return intent;
	}

	/**
	 * Returns the playlist only if loading was not cancelled, did not fail and passed the age
	 * check; otherwise returns null, with status set to NOT_FOUND, STALE or ERROR_LOADING, or left
	 * at LOADING on cancel or loader failure.
	 */
	private Playlist loadPlaylist(String fn, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus resultStatus = null;
			try {
				final long loadTime = System.currentTimeMillis();

				loader.load(this, fn);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age runs from the file's stored timestamp to when loading began: with the
					// one-day default of 86400000 ms, a list stamped 90000000 ms earlier is STALE,
					// as is one stamped in the future (negative age); a limit of 0 or less skips
					// the check.
					final long listAgeMillisecs = loadTime - loader.timestamp;
					if (maxAgeMillisecs > 0 &&
							(listAgeMillisecs < 0 || listAgeMillisecs > maxAgeMillisecs)) {
						resultStatus = PlaylistStatus.STALE;
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Pass the loaded playlist to the audio service.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				resultStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				resultStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (resultStatus != null) {
				setStatus(resultStatus);
			}
		}
		return result;
	}

	/**
	 * Updates the in-memory status and writes it with commit, which is synchronous, so a
	 * readStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
        status = s;
        
		// Get application preferences.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
	        // Save status as shared preference.
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(STATUS_KEY, s.name());
	        	editor.commit();
	        }
        }
	}

	/**
	 * Reads the last status saved by setStatus through any context, so it works without a service
	 * instance; returns UNKNOWN when nothing has been saved, and the stored name must match a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Set the default result.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
		// Get application preferences.
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
        	result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
	}
	
	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
        		status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving; an expand request can end by calling savePlaylist when its
	 * save flag is set.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
        		status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sends ACTION_ERROR with the current status name; file name and playlist id are added only
	 * when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String fn, String plid) {
        final Intent bIntent = new Intent();
        bIntent.setAction(ACTION_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add the status as an extra to help identify error.
        bIntent.putExtra(EXTRA_STATUS, status.name());
        if (fn != null) {
            bIntent.putExtra(EXTRA_FILENAME, fn);
        }
        if (plid != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, plid);
        }
        // Broadcast to the specified receiver within the package.
        broadcaster.sendBroadcast(bIntent);
	}
	
	private void broadcastLoadedPlaylist(Playlist list, String fn) {
		if (list != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Save loaded playlist in a shared variable for access by other components.
            sharedPlaylist = list;
            intent.putExtra(EXTRA_FILENAME, fn);
            intent.putExtra(EXTRA_PLAYLIST_ID, list.id);
	        // Broadcast to the specified receiver within the package.
	        broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * AudioService gets the playlist as it was before expanding, while sharedPlaylist and the
	 * broadcast id switch to the expanded one; the optional save then runs on the same worker
	 * thread, moving status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
	 */
	private void broadcastExpandedPlaylist(Playlist unexpanded, Playlist expanded, String fnAfterExpanding, boolean saveAfterExpanding) {
		AudioService.onPlaylistExpanded(unexpanded);
    	
    	// Broadcast expanded playlist.
    	final Intent bIntent = new Intent();
    	bIntent.setAction(ACTION_PLAYLIST_EXPANDED);
    	bIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Save expanded playlist in shared variable for access by other components.
        sharedPlaylist = expanded;
        // Add the playlist ID.
    	bIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        // Broadcast to the specified receiver within the package.
        broadcaster.sendBroadcast(bIntent);
        if (saveAfterExpanding) {
        	savePlaylist(expanded, fnAfterExpanding);
        }
	}
	
	/**
	 * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching
	 * the loader; otherwise a new loader wrapping the playlist writes it, and an IOException also
	 * ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist p, String fn) {
		if (p == null || 
			fn == null ||
			"".equals(fn)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, fn);
					// Saved successfully. Set appropriate status and broadcast message.
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fn);
		    		// Broadcast to the specified receiver within the package.
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fn, null);
				}
			}
		}
	}

	/**
	 * Returns the common start of the ACTION_ strings below; the EXTRA_ keys use a different
	 * prefix and do not begin with it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.";
	}

    /**
     * Request actions are private, so intents for them can only be built inside this class, as
     * createLoadIntent does for LOAD.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = 
    		"com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = 
    		"com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = 
    		"com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
    		"com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Optionally set in LOAD call to force reload if playlist exceeds maximum age in milliseconds.
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Results are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them, each with CATEGORY_DEFAULT.
     */
    static final String ACTION_PLAYLIST_LOADED =
    		"com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_SAVED =
    		"com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_NOT_LOADED = 
    		"com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED =
    		"com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = 
    		"com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.broadcast.ERROR";
    
    static final String EXTRA_STATUS = 
    		"com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS";

    /**
     * Preference file and key under which setStatus stores the status enum's name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev616791.app601152.Radio169894.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
	/**
	 * Let other components read or replace the playlist that EXPAND and SAVE work on.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}
}
