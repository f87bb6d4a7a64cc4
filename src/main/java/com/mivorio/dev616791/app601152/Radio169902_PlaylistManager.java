package com.mivorio.dev616791.app601152;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, save and expand requests one at a time on its worker thread.
 * Cancel is acted on in onStartCommand so it does not wait behind a running job. Each status
 * change is also written to shared preferences so other components can read it through the static
 * helpers.
 */
public class Radio169902_PlaylistManager extends IntentService {

    public Radio169902_PlaylistManager() {
        super("Radio169902_PlaylistManager");
    }

    public static final String ACTION_LOAD = "com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.action.CANCEL";

    // Activity Intent broadcasts
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = "com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.broadcast.ERROR";

    /*
     * Intent extras used both for sending and receiving intents
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Broadcast extra holding the id of the playlist that was loaded, expanded or involved in an
     * error
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Used to send the resource id of the {@code String} {@code Array} of playlist files to
     * expand.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Used to send the resource id of the {@code String} {@code Array} of playlist item titles.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Used to send the resource id of the {@code String} {@code Array} of playlist item descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Used to send the resource id of the {@code String} {@code Array} of playlist item tracktypes.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra passed to the service to specify the filename of the playlist. Also used to dispatch
     * loaded playlists.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";
    /**
     * Extra passed to the service when expanding to determine if the expanded playlist should be
     * saved. If true, the expanded playlist will be saved to the same filename as in the
     * {@code EXTRA_FILENAME} extra
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast extra holding the status of the playlist manager when a playlist is not loaded or
     * an error occurs
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS";
    /**
     * Local broadcast manager to send broadcasts to the activity
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * A volatile copy of the current playlist loader. Used primarily to cancel the loader if
     * necessary
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * A volatile copy of the current playlist expander. Used primarily to cancel the expander if
     * necessary
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * A volatile flag that's set true when a cancel action is received to indicate that a
     * loader/expander has been cancelled
     */
    private volatile boolean cancelled;
    /**
     * Contains the current playlist
     */
    private static Playlist currentPlaylist;
    /**
     * A volatile copy of the current playlist manager status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Preference file to store status details
     */
    private static final String PREFERENCE_FILE = "com.mivorio.dev616791.app601152.Radio169902.PlaylistManager";
    /**
     * Preference id for the last known playlist manager status. Used if service was destroyed
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Default maximum age a playlist can be (in milliseconds) before it is considered stale
     * (1 day)
     */
    private static final long ONE_DAY_MILLISECS = 86400000;

    /**
     * Creates an intent that loads the playlist from the given file without any age limit
     *
     * @param context  {@code Context} used to address the service
     * @param filename name of the file to load
     * @return {@code Intent} for the load action
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent addressed to this service class; the null data Uri leaves only the
        // action and the extras.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio169902_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while onHandleIntent may be busy with a queued job, so
            // cancel takes effect during a running load or expand rather than after it.
            if (ACTION_CANCEL.equals(action)) {
                // Never cleared within this service instance, so every later load or expand
                // handled by the same instance also ends as cancelled.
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
        // The cancel intent is still passed on and queued; onHandleIntent treats ACTION_CANCEL as
        // a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // don't cancel the loader when destroyed while saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled on destroy whatever the status, unlike the loader above.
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
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String currentFilename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, the default is one day; createLoadIntent passes 0, which
            // skips the age check.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
            Playlist loadedPlaylist;
            // A null or empty filename ends as ERROR_LOADING. broadcastError leaves the filename
            // extra out only when it is null.
            if (currentFilename != null && !"".equals(currentFilename)) {
                loadedPlaylist = loadPlaylist(currentFilename, maxAgeMilliSecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(currentFilename, null);
                return;
            }
            // Checked after loadPlaylist returns because cancel arrives from the main thread
            // mid-load. A cancelled expander left from an earlier expand also makes this load
            // count as cancelled.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(currentFilename, null);
                return;
            }
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only on success, so a failed or stale load keeps the previous
                    // playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcast.putExtra(EXTRA_FILENAME, currentFilename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // Status here is the one left by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or
                // still LOADING when the loader failed without throwing.
                final Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, currentFilename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds. A null playlist or a null or empty filename
            // ends in an ERROR_SAVING broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // Read once so a concurrent setCurrentPlaylist does not change which playlist is
            // expanded or whose id is reported.
            final Playlist originalPlaylist = currentPlaylist;
            final String originalPlaylistId = originalPlaylist != null ? originalPlaylist.id : null;
            if (originalPlaylist != null) {
                // All four ids must be supplied. The default 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String currentFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is only requested when a filename is present. A null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(currentFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypesStringArray = resources.getStringArray(trackTypesResId);
                            // Playback state is copied so the expanded playlist resumes at the
                            // same item, position and modes.
                            expander.currentIndex = originalPlaylist.currentIndex;
                            expander.shuffleMode = originalPlaylist.shuffleMode;
                            expander.repeatMode = originalPlaylist.repeatMode;
                            expander.position = originalPlaylist.position;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypesStringArray).build();
                        }
                    }
                }
                // Cancellation is tested before the result, so a cancel during expand reports
                // CANCELLED_EXPANDING even if expand returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the original playlist, before currentPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, currentFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else {
                // There is no current playlist to expand, so the error carries neither a filename
                // nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    /**
     * Sets the currentPlaylist to the specified playlist
     *
     * @param playlist {@code Playlist} to set as the current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Only swaps the static reference; no status is written and nothing is broadcast.
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist manager status as held in the shared preferences file
     *
     * @param contextWrapper {@code ContextWrapper} most often a {@code Service} or an
     *                       {@code Activity}
     * @return {@code PlaylistStatus}
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // The stored value is whatever setStatus last wrote. If the process ended mid-operation,
        // readers may still see LOADING, EXPANDING or SAVING.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException when the stored text is no longer a
                // PlaylistStatus constant name, for example after a rename.
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns a boolean indicating whether the playlist manager is expanding a playlist. Checks the
     * shared preferences file for the current status
     *
     * @param contextWrapper {@code ContextWrapper} most often a {@code Service} or an
     *                       {@code Activity}
     * @return boolean {@code true} if manager is expanding, false otherwise
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a boolean indicating whether the playlist manager is loading or expanding a playlist.
     * Checks the shared preferences file for the current status
     *
     * @param contextWrapper {@code ContextWrapper} most often a {@code Service} or an
     *                       {@code Activity}
     * @return boolean {@code true} if manager is loading or expanding, false otherwise
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // An expand in progress also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a boolean indicating whether the playlist manager is saving or expanding a playlist.
     * Checks the shared preferences file for the current status
     *
     * @param contextWrapper {@code ContextWrapper} most often a {@code Service} or an
     *                       {@code Activity}
     * @return boolean {@code true} if manager is saving or expanding, false otherwise
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // An expand also counts as saving, since it may save afterwards.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads a playlist from file, checking its age and returning {@code null} if it is too old
     *
     * @param currentFilename  name of file to load
     * @param maxAgeMillisecs  maximum age (in milliseconds) that the playlist can be
     * @return the loaded {@code Playlist}, or {@code null} if it was not loaded
     */
    private Playlist loadPlaylist(final String currentFilename, final long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening does not add to the age.
                final long now = System.currentTimeMillis();
                loader.load(this, currentFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // Example: with maxAge 86400000 and a file stamped 90000000 ms ago, the file is
                // STALE. A negative age from a future timestamp is stale too. A maxAge of 0 or
                // less skips the check.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    loadedPlaylist = null;
                } else {
                    // The full read happens only after the age check passes, so stale files are
                    // never parsed.
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must stay before the
                // general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Saves the playlist to file. Should only be called where playlist is not null, but if it's
     * null, an error is broadcast
     *
     * @param playlist          to save
     * @param currentFilename   filename to save the playlist to
     */
    private void savePlaylist(final Playlist playlist, final String currentFilename) {
        if (playlist != null && currentFilename != null && !"".equals(currentFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field; onDestroy does not cancel it while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, currentFilename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, currentFilename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException while saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(currentFilename, null);
    }

    /**
     * Returns the action prefix for this {@code IntentService}
     *
     * @return {@code PREFIX} the action prefix for this {@code IntentService}
     */
    public static String getActionPrefix() {
        // The ACTION_* constants start with this prefix. The EXTRA_* keys use a different one.
        return Radio169902_PlaylistManager.ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.";

    /**
     * Update the service status in the shared preferences file
     *
     * @param status - the current service status
     * @see #status
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set before persisting so a broadcast sent right after carries the new
        // status name.
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(
                PREFERENCE_FILE,
                MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            final SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously on the calling thread, so the new status is on
                // disk before the next step runs.
                preferenceEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent to the local broadcast manager
     *
     * @param currentFilename   filename involved in error if any. May be {@code null}
     * @param originalPlaylistId the id of the playlist involved with the error. May be {@code null}
     */
    private void broadcastError(final String currentFilename, final String originalPlaylistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell the kind of error apart, such as ERROR_LOADING
        // versus CANCELLED_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (currentFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, currentFilename);
        }
        if (originalPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns current playlist. Should only be called if and when the playlist manager is no
     * longer loading/expanding
     *
     * @return {@code Playlist} current playlist
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist is shared across service instances and outlives onDestroy while
        // the process lives.
        return currentPlaylist;
    }
}
