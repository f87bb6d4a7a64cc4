/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one action intent
 * at a time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, so the static readStatus helpers let other components
 * follow progress without a service instance. A successful load or expansion stores its result in
 * the static currentPlaylist, which later expand and save requests work on, so those need an
 * earlier load or a setCurrentPlaylist call. Cancel intents are caught in onStartCommand on the
 * main thread, which flips volatile state that the busy worker checks.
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

public class Radio169901_PlaylistManager extends IntentService {
	/**
	 * Request actions; the cancel action is acted on in onStartCommand, the others in
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.action.SAVE";
	
	/**
	 * Results are sent through LocalBroadcastManager, so only receivers in this process get them;
	 * ERROR and PLAYLIST_NOT_LOADED carry the status name in EXTRA_STATUS.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the actions, without the Radio169901 segment, so
	 * getActionPrefix does not cover them.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev616791.app601152.Radio169901.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * 24 h = 86,400,000 ms; used only when a load intent has no max-age extra, which
	 * createLoadIntent never produces because it always puts 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

	/**
	 * Static, so it outlives one service instance: set after each successful load or expansion and
	 * read by expand and save requests.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread and reads these.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistExpander expander;
	volatile private boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio169901_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. A cancel
	 * reported by the loader returns without changing the status; a failure records ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Kept in the field so a cancel from onStartCommand can mark this loader CANCELLED while
		// load() is running.
		loader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;

		if (loader != null) {
			try {
				// Age is measured from before the load. Example: maxAge 86,400,000 ms and a file
				// saved 25 h earlier gives age 90,000,000, so STALE; a timestamp in the future
				// makes age negative and is also stale.
				long then = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel the status stays LOADING here; onHandleIntent then sees
				// loader.isCancelled() and records CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long dateSaved = loader.timestamp;
				long age = then - dateSaved;
				// A maxAgeMillisecs of 0 or below skips the age check entirely.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Reads the value persisted by setStatus, so it reflects the last step of whichever service
	 * instance ran; with nothing stored yet it gives UNKNOWN. valueOf relies on the stored string
	 * being an enum name, which is how setStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			if (settings.contains(PREFS_STATUS)) {
				String statusString = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR
	 * broadcast; otherwise it wraps the playlist in a new loader, writes it, and sends
	 * PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
	 		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field; onDestroy skips cancelling it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
 			setStatus(PlaylistStatus.SAVED);
    		Intent intent = new Intent();
    		intent.setAction(ACTION_PLAYLIST_SAVED);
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
	 * commit() writes synchronously, so the stored status is in place before any following
	 * broadcast and a receiver calling readStatus sees it.
	 */
	private void setStatus(PlaylistStatus statusIn) {
		status = statusIn;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0); 
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the status first; a null filename or id is
	 * simply left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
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

	public Radio169901_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Radio169901_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, not the field, so they work from any ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
			return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Ready before any intent is handled, since onCreate precedes onStartCommand and
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is cancelled only when no save is in progress, so a running save is not marked
		// cancelled on destroy; a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		// Intents run in arrival order on one worker thread, so a load, an expand and a save
		// queued in that order run one after another.
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// Status is already LOADING here, so an empty filename moves it straight to
			// ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
		 		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// Checked after loadPlaylist returns: a cancel arriving mid-load gives
			// CANCELLED_LOADING even if a playlist was built, and that playlist is not stored.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		 		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
		    		Intent broadcast = new Intent();
		    		broadcast.setAction(ACTION_PLAYLIST_LOADED);
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		setCurrentPlaylist(playlist);
		    		broadcast.putExtra(EXTRA_FILENAME, filename);
		    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		broadcastManager.sendBroadcast(broadcast);
				}
			} else {
	    		// Reached for STALE, NOT_FOUND or ERROR_LOADING; EXTRA_STATUS tells the receiver
	    		// which one.
	    		Intent broadcast = new Intent();
	    		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcast.putExtra(EXTRA_STATUS, status.name());
	    		broadcast.putExtra(EXTRA_FILENAME, filename);
	    		broadcastManager.sendBroadcast(broadcast);
			}
			
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist fileList = getCurrentPlaylist();
			String playlistId = null;
			// Expansion works on the playlist from an earlier load; without one it fails at once,
			// with no id in the error.
			if (fileList == null) {
		 		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
				return;
			}
			playlistId = fileList.id;
			
			// Each id defaults to 0; getStringArray throws Resources.NotFoundException for an id
			// that is not a string array resource, so callers must supply all four.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a filename other than empty; a null filename passes this
			// test, and savePlaylist then records ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			
			if (cancelled) {
		 		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, fileList.id);
				return;
			} else if (fileList != null) {

				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(fileList.id, fileList.folder);
					if (expander != null) {
						String[] xpFileList = resources.getStringArray(filesResId);
						String[] xpTitleList = resources.getStringArray(titlesResId);
						String[] xpDescriptionList = resources.getStringArray(descriptionsResId);
						String[] xpTrackTypeStringList = resources.getStringArray(trackTypesResId);
						// The built playlist inherits the loaded playlist's defaults for artist,
						// album, image and genre.
						expander.defaultArtist = fileList.defaultArtist;
						expander.defaultAlbum = fileList.defaultAlbum;
						expander.defaultImage = fileList.defaultImage;
						expander.defaultGenre = fileList.defaultGenre;
						Playlist.PlaylistExpander xp = expander.expand(xpFileList, xpTitleList, xpDescriptionList, xpTrackTypeStringList);
						playlist = xp.build();
					}
				}				
			}
			
			// A cancel during expand() wins over any built playlist, which is then not stored.
			if (expander != null && expander.isCancelled()) {
		 		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, fileList.id);
				return;
			}
			
			if (playlist != null) {
		 		setStatus(PlaylistStatus.EXPANDED);
				// Receives the playlist as it was before expansion; the expanded one becomes
				// currentPlaylist just below.
				AudioService.onPlaylistExpanded(fileList);
				if (playlist != null) {
		    		Intent broadcast = new Intent();
		    		broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		setCurrentPlaylist(playlist);
		    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		broadcastManager.sendBroadcast(broadcast);
				}
	    		// Runs after the EXPANDED broadcast, so receivers see the expansion finish before
	    		// any save result.
	    		if (saveAfterExpanding) {
	    			savePlaylist(playlist, filename);
	    		}
			} else {
		 		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
			}
			
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again, or
			// ERROR_SAVING if nothing has been loaded.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy, so a cancel reaches the
		// running loader or expander at once instead of waiting in the queue.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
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
		
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
