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
 * Intent service that loads, expands and saves the shared playlist one intent at a time on its
 * worker thread. Results go out as local broadcasts, and the status is also persisted so other
 * components can read it.
 */
public class Radio169893_PlaylistManager	extends IntentService {
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and is shared with every caller of
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    public static String getPackagePrefix() {
        return "com.mivorio.dev616791.app601152.Radio169893.PlaylistManager.";
    }

    private static final String ACTION_LOAD_PLAYLIST =
			getPackagePrefix() + "action.LOAD";

	private static final String ACTION_EXPAND_PLAYLIST =
			getPackagePrefix() + "action.EXPAND";

	private static final String ACTION_SAVE_PLAYLIST =
			getPackagePrefix() + "action.SAVE";

	private static final String ACTION_CANCEL_PLAYLIST =
			getPackagePrefix() + "action.CANCEL";


	public Radio169893_PlaylistManager() {
		super("Radio169893_PlaylistManager");
	}

	public static final String EXTRA_FILENAME =
			"com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS =
			"com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED =
			getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
			getPackagePrefix() + "broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";


	static Intent createReloadIntent(Context context, String filename) {
		Intent result = new Intent(
				ACTION_LOAD_PLAYLIST, null, context,
				Radio169893_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so the file is reloaded however
		// old it is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}


	/** Sets current playlist.
	 * @param playlist Playlist object to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio169893_PlaylistManager.currentPlaylist = playlist;
	}


    /** Gets current playlist.
     * @return Current {@link Playlist}
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/** Gets last known status for the playlist manager.
	 * @param contextWrapper Context wrapper so we can get shared preferences.
	 * @return Playlist manager status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Return "unknown" if we have no status info in persisted state.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name must match the one used in setStatus, or the persisted status is
		// never seen here.
		SharedPreferences sharedPrefs =
				contextWrapper.getSharedPreferences(
						"com.mivorio.dev616791.app601152.Radio169893.PlaylistManager",
                        ContextWrapper.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PLAYLIST_MANAGER_STATUS)) {
                // The stored string must name a PlaylistStatus constant; valueOf throws for any
                // other value.
                result = PlaylistStatus.valueOf(
                        sharedPrefs.getString(
                                PLAYLIST_MANAGER_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
		return result;
	}


	/** Saves a playlist to a file.
	 * If the save is successful, broadcasts {@link #BROADCAST_PLAYLIST_SAVED}.
	 * If not, broadcasts {@link #BROADCAST_ERROR}.
	 * @param playlist Playlist from which contents are to be saved.
	 * @param filename Name of file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, reports ERROR_SAVING with no playlist id
		// and writes nothing.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// ...notify that the save failed
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// ...notify that the save was successful.
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(savedIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// ...there was an exception. Notify that the save failed.
		broadcastError(filename, null);
	}


	/** Sets last known status for the playlist manager.
	 * Also persists the status in shared preferences
	 * so it can be read outside this class.
	 * @param playlistManagerStatus Playlist manager status to set.
	 */
	private void setStatus(PlaylistStatus playlistManagerStatus) {
		// The field is set first because broadcastError reads it, so setStatus must always run
		// before broadcastError.
		status = playlistManagerStatus;
        SharedPreferences sharedPrefs =
                getSharedPreferences(
                		"com.mivorio.dev616791.app601152.Radio169893.PlaylistManager",
                		MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS,
                        playlistManagerStatus.name());
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
	}


	/** Broadcasts error with status, filename and/or playlist id, if present.
	 * @param loadPlaylistFilename Filename that we were trying to load during the error,
	 *                           if present.
	 * @param loadPlaylistId Playlist id that we were trying to expand during the error,
	 *                           if present.
	 */
	private void broadcastError(
			String loadPlaylistFilename, String loadPlaylistId) {

		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Broadcast playlist manager status.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		// Optionally broadcast the filename
		// in case we were loading a file.
		if (loadPlaylistFilename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, loadPlaylistFilename);
		}

		// Optionally broadcast the Playlist id
		// in case we were expanding a playlist.
		if (loadPlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, loadPlaylistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Reads the persisted status, not the instance field, so callers need no reference to the
	 * running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
        // Returns true if the PlaylistManager is loading or expanding.
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}


	static boolean isExpanding(ContextWrapper cw) {
        // Returns true if the PlaylistManager is expanding.
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
        // Returns true if the PlaylistManager is saving or expanding.
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}


	/** Loads a playlist from its filesystem file.
	 * @param filename Filesystem file name for the playlist.
	 * @param maxAgeMilliseconds If > 0, maximum allowable age in milliseconds. If not, no maximum.
	 * @return The loaded playlist, or null, if could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

		Playlist loadedPlaylist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the read, so the time spent loading does not count toward the
				// file's age.
				long currentTime = System.currentTimeMillis();
				// Read the playlist file.
				playlistLoader.load(this, filename);
				if ((playlistLoader.isCancelled())||(playlistLoader.hasFailed())) {
					// ...the playlistLoader says the loading was cancelled or is in error.
					return loadedPlaylist;
				}
				// Check the playlist file age
				long playlistAgeMilliseconds =
						currentTime - playlistLoader.timestamp;
				// Example: with the default limit of 86400000 (one day), a file stamped 25 hours
				// ago is 90000000 ms old and is STALE. A negative age means a timestamp in the
				// future, which is also STALE.
				if ((maxAgeMilliseconds > 0) &&
						((playlistAgeMilliseconds < 0) ||
								(playlistAgeMilliseconds > maxAgeMilliseconds))) {
                    // ...the playlist age is in the future or
                    // exceeds the maximum allowable age,
                    // so return null indicating "not loaded".
					setStatus(PlaylistStatus.STALE);
					// No broadcast here; onHandleIntent sends PLAYLIST_NOT_LOADED carrying the
					// STALE status.
					return null;
				}
				// Parse the playlist file.
				loadedPlaylist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (FileNotFoundException e) {
				// This must stay ahead of the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the save is not cut short by the service
		// being destroyed.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null)&&
					((playlistLoader.isPending())||
							(playlistLoader.isRunning()))) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null)&&
				((playlistExpander.isPending())||
						(playlistExpander.isRunning()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int xmlRes;
		String filename;
		boolean saveAfterExpanding;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist =loadPlaylist(filename, maxAgeMilliseconds);
					// Checked after loading ends, so a cancel request wins over a result that has
					// already loaded.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (((playlistLoader != null) &&
							(playlistLoader.isCancelled())) ||
							((playlistExpander != null) &&
									(playlistExpander.isCancelled()))) {
						// We were cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
                            if (playlist != null) {
                                // Let listeners know that the playlist was loaded.
                                Intent loadedIntent = new Intent();
                                loadedIntent
                                        .setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so receivers calling
                                // getCurrentPlaylist get this playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent
                                        .putExtra(EXTRA_PLAYLIST_ID,
                                                playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
						} else {
							// We tried to load, but couldn't get the playlist.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				saveAfterExpanding = false;

				// Get the current playlist.
				Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist == null) {
					// There is no current playlist. Notify that expansion failed.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept so the error broadcasts below can still name the playlist that was being
				// expanded.
				String currentPlaylistId = currentPlaylist.id;

				// All four array resource ids are required; getStringArray throws for the default
				// of 0.
				xmlRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesXmlRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsXmlRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int tracktypesXmlRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still gives true here, because only "" is excluded; savePlaylist
				// then rejects the null and reports ERROR_SAVING.
				saveAfterExpanding = ((!("".equals(filename))) &&
						(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
				// If we were told to cancel,
				// notify that expansion was cancelled.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {

					Resources resources = getResources();
					if (resources != null) {
						playlistExpander =
								new Playlist.PlaylistExpander(
										currentPlaylist.id,
                                        currentPlaylist.folder);

						if (playlistExpander != null) {
							String[] files =
									resources.getStringArray(
											xmlRes);
							String[] titles =
									resources.getStringArray(
											titlesXmlRes);
							String[] descriptions =
									resources.getStringArray(
											descriptionsXmlRes);
							String[] tracktypes =
									resources.getStringArray(
											tracktypesXmlRes);

							playlistExpander.description = currentPlaylist.description;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.artworkUrl = currentPlaylist.artworkUrl;
							playlistExpander.link =
									currentPlaylist.link;

							expandedPlaylist =
									playlistExpander.expand(
											files, titles, descriptions,
											tracktypes)
											.build();
						}
					}
				}

				// If we were told to cancel while expanding,
				// notify that expansion was cancelled.
				if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
					// We were cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if (expandedPlaylist != null) {
					// Replace the current playlist with
					// the playlist we just expanded.
					setStatus(PlaylistStatus.EXPANDED);


					AudioService.onPlaylistExpanded(currentPlaylist);

					// Let listeners know that the expanded playlist
					// is available.
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Class-qualified because the local currentPlaylist hides the static
						// field.
						Radio169893_PlaylistManager.currentPlaylist = expandedPlaylist;
						expandedIntent
								.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// If we were told to save the expanded playlist,
					// do that.
					if (saveAfterExpanding) {
						// This runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// We tried to Expand, but couldn't get the playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(intent.getAction())) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
                // Cancellation is handled in onStartCommand.
            }
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		// Runs on the main thread before the intent is queued. That lets a cancel reach a job
		// already running, instead of waiting behind it.
		if (intent != null) {
			if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
				// Nothing in this class ever clears this flag. Any later load or expand on this
				// instance therefore reports a cancellation.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stops the service once the queue drains; onDestroy then cancels any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
