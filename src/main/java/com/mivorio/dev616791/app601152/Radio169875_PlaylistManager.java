package com.mivorio.dev616791.app601152;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev616791.app601152.Playlist.PlaylistExpander;
import com.mivorio.dev616791.app601152.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService to handle loading, expanding and saving playlists in a non-blocking background thread.
 */
public class Radio169875_PlaylistManager extends IntentService {
	/*
	 * Playlist manager actions.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/*
	 * Playlist manager broadcasts.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/*
	 * Current state of the playlist. It is also stored in the preferences and sent in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * Extras sent in intents with the above actions. Extras sent with broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME"; // playlist filename
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID"; // resource array id
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID"; // resource array id
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // resource array id
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // resource array id
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean flag
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS"; // max age of file before considering it stale
	private static final String EXTRA_STATUS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS"; // status name, sent with errors and when a playlist is not loaded
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID"; // sent with errors and with loaded/expanded broadcasts

	/*
	 * The current application-wide activePlaylist. This can be retrieved using static methods in this class while our
	 * current instance is loading, expanding and after finishing loading/expanding.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both touch them.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

	/**
	 * Create a new PlaylistManager.
	 */
	public Radio169875_PlaylistManager() {
		super("Radio169875_PlaylistManager");
	}

	/*
	 * Prefix of the manager's actions and broadcasts; without the trailing dot it is also the preferences name.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev616791.app601152.Radio169875.PlaylistManager.";
	}
	
	/**
	 * Creates an intent that loads a playlist asynchronously.
	 * 
	 * @param context
	 * @param xmlFileName
	 */
	static Intent createLoadIntent(Context context, String xmlFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio169875_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, xmlFileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// this intent is never reported STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Creates persistent static instance of current playlist.
	 * 
	 * @param activePlaylist
	 */
	static void setCurrentPlaylist(Playlist activePlaylist) {
		// The playlist is held in a static field, so it outlives this service instance but not the
		// process.
		Radio169875_PlaylistManager.currentPlaylist = activePlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gets the current status of the playlist.
	 * @param context
	 * @return The current status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name is the action prefix without its trailing dot, and setStatus must
		// use the same name. If "STATUS" was never written, UNKNOWN is returned. A stored name
		// that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		SharedPreferences settings = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Check if the playlist is currently being expanded.
	 * 
	 * @return TRUE if the playlist is being expanded.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if the playlist is currently being loaded or expanded.
	 * 
	 * @return TRUE if the playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if the playlist is currently being saved or expanded.
	 * 
	 * @return TRUE if the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Saves a playlist to the filesystem.
	 * @param expandedPlaylist
	 * @param filename
	 */
	private void savePlaylist(final Playlist expandedPlaylist, final String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if (expandedPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Now save the playlist in the background.
			loader = new PlaylistLoader(expandedPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					// Notify we saved the file
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					
					// Only a successful save returns here; every other path ends in ERROR_SAVING
					// and an error broadcast.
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
	 * Loads a playlist from the filesystem or the application.
	 * @param filename
	 * @param maxAge
	 * @return the loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist loaded = null;

		// Load the playlist in the background
		loader = new PlaylistLoader();
		if (loader != null) {

			// Load the playlist
			try {
				// The time is taken before loading, so time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled or failed load sets no status here and returns null, and the caller
				// decides what to broadcast.
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Check if the list is up to date
					long age = now - loader.timestamp;
					// Only a positive maxAge is checked. With now 100,000,000 and lastModified
					// 10,000,000, the age is 90,000,000 ms, which is over a one-day maxAge of
					// 86,400,000, so the playlist is STALE. A negative age, meaning a modification
					// time after now, also counts as stale. A stale playlist returns null.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						loaded = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Update the audio service so it knows about the loaded playlist
						AudioService.onPlaylistLoaded(loaded);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return loaded;
	}
	
	/**
	 * Set the status and store it in the user preferences.
	 * @param newStatus
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// broadcastError and the NOT_LOADED broadcast send this field, so the status must be set
		// before broadcasting.
		this.status = newStatus;
		SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows, and getStatus elsewhere reads it.
				editor.commit();
			}
		}
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Don't cancel the loader while saving.
		if (status != PlaylistStatus.SAVING && (loader != null && (loader.isPending() || loader.isRunning()))) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread, because intents wait in a queue for
			// onHandleIntent one at a time and would only arrive after the running work ended. The
			// cancelled flag is never reset in this instance.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, so it also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day count as stale: 1000 * 60 * 60 * 24
				// = 86,400,000 ms, which fits in an int before widening.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				if (filename != null && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(filename, maxAge);
			
					// Cancellation wins over a successful load, and the loaded playlist is dropped
					// with CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (loaded != null) {
						final Playlist expanded = loaded;
						
						// Notify we loaded the file successfully
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only after a successful load, so the static
							// getters return the previous playlist while loading.
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Notify we could not load the file
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING after a failed load.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// This saves whatever load, expand or setCurrentPlaylist last stored; a null
				// playlist gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String expandedPlaylistId = null;
				Playlist expanded = null;
				
				// Expand the playlist from the parameters provided.
				// Expansion can be cancelled at any time.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					expandedPlaylistId = sourcePlaylist.id;
					// Missing resource ids default to 0, which is not a valid resource id, so
					// getStringArray below needs all four extras set.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					// If we're cancelled don't expand so we exit faster
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander gets the source playlist's own arrays as well as
								// the resource arrays passed to expand.
								expander.sourceFiles = sourcePlaylist.files;
								expander.sourceTitles = sourcePlaylist.titles;
								expander.sourceDescriptions = sourcePlaylist.descriptions;
								expander.sourceTrackTypes = sourcePlaylist.trackTypes;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
	
					// Check if have been cancelled while we were expanding
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
						
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Let the audio service know the playlist was expanded
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						// Notify we expanded the playlist
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcast);
						
						// Save the expanded playlist if requested
						if (save && expanded != null) {
							savePlaylist(expanded, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Broadcasts an error carrying the current status.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status field, so every caller sets the status first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
