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
 * An {@link IntentService} subclass for handling asynchronous task requests.
 */
public class Radio169872_PlaylistManager extends IntentService {

    /**
     * The master prefix for our Intent actions
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev616791.app601152.Radio169872.PlaylistManager.";

    /**
     * Name of the preferences that hold the status
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev616791.app601152.Radio169872.PlaylistManager";

    // Intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Intent extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";
    /**
     * Zero or less turns the age check off, and createLoadIntent always sends 0. The 24 hour
     * default in onHandleIntent applies only when this extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts, so receivers can tell
     * why the operation failed.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS";

    // Broadcast actions
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * These go through LocalBroadcastManager, so only receivers registered in this process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Were we cancelled?
     */
    private volatile boolean cancelled;

    /**
     * Current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Playlist store
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Expands the current playlist
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Local broadcast manager
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Creates the service with the name of its worker thread.
     */
    public Radio169872_PlaylistManager() {
        super("Radio169872_PlaylistManager");
    }

    /**
     * Get the master prefix for Intent actions
     */    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Gets the current status
     *
     * @param context The context to get the preferences from
     * @return Status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Load the status from preferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is read from preferences rather than from a service instance, so callers get
        // the last stored value even after the service has been destroyed.
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Creates a Load intent
     *
     * @param context  Context
     * @param playlist Playlist to load
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String playlist) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio169872_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlist);
        // 0 disables the age check, so any stored copy of the playlist is accepted.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent runs queued intents
            // one at a time. A cancel handled there would only run after the current task had
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                // The task is being cancelled
                cancelled = true;

                // Cancel any loading or expanding
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Tell us to stop
                stopSelf();
            }
        }
        // The cancel intent is still queued by super. onHandleIntent matches no action for it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the specified playlist
                setStatus(PlaylistStatus.LOADING);
                final String playlist = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 = 86,400,000 ms. It is computed as an int, which it fits,
                // and widened to long.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24); // 24 hours by default
                handleActionLoad(playlist, maxAgeMillis);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // currentPlaylist is static, so a playlist loaded by an earlier, already destroyed
                // instance is still used here. Missing resource extras become 0, and
                // getStringArray(0) throws Resources.NotFoundException.
                handleActionExpand(currentPlaylist,
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0),
                        intent.getStringExtra(EXTRA_FILENAME),
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                handleActionSave(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public void onDestroy() {
        // This runs on the main thread while the worker may still be busy, which is why status and
        // both workers are volatile. While the status is SAVING, playlistStore holds the saving
        // loader created in savePlaylist.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            // Cancel any load, but not any save
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // Cancel any expanding
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private void handleActionLoad(String filename, long maxAgeMillis) {
        // A null name is broadcast without a filename extra.
        if (filename == null || "".equals(filename)) {
            // No playlist to load
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // Report an error if we were cancelled
        if (cancelled || ((playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
            // cancelled is only ever set to true. For the rest of this instance's life, any queued
            // load or expand also reports cancelled.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }

        Intent broadcastIntent;
        if (playlist != null) {
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Save this as the current playlist
            currentPlaylist = playlist;

            // Broadcast to show we've finished loading the playlist
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            // currentPlaylist is replaced only on success. A failed or stale load keeps the
            // previous one.
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        } else {
            // Broadcast that the playlist was not loaded
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is STALE, NOT_FOUND or ERROR_LOADING, or it is still LOADING when the
            // loader failed without throwing.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }                        

    /**
     * Loads a playlist with optional age checking
     *
     * @param filename playlist file name
     * @return requested playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader is created per call, so a cancel from onStartCommand or onDestroy reaches
        // the one currently in use.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // start is taken before loading, so the time spent loading does not add to the
                // age.
                final long start = System.currentTimeMillis();

                // Load the playlist
                playlistStore.load(this, filename);
                // age = start - timestamp. With a maxAge of 86,400,000 and a file stamped 25 h
                // before start, age is 90,000,000, so the result is STALE and null is returned. A
                // negative age, where the timestamp is after start, also counts as stale.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Not cancelled and no errors

                    // Get the playlist age
                    final long age = start - playlistStore.timestamp;

                    // Have we been asked to check the playlist's age?
                    if (!(maxAgeMillis <= 0) && (age < 0 || age > maxAgeMillis)) {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Use this playlist
                        playlist = playlistStore.getPlaylist(this);
                        // Only a fresh playlist is returned and handed to AudioService. Every
                        // other path returns null.
                        setStatus(PlaylistStatus.FRESH);

                        // Inform AudioService of the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fe) {
                // FileNotFoundException is an IOException, so this catch must stay first or
                // NOT_FOUND would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Handle action Expand in the provided background thread with the provided
     * parameters.
     */
    private void handleActionExpand(Playlist playlist, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId, String saveName, boolean saveAfterExpanding) {
        Intent broadcastIntent;

        if (playlist == null) {
            // Nothing to expand
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        // The id is kept so that error broadcasts sent after expansion still name the source
        // playlist.
        String playlistId = playlist.id;

        // Expand the playlist
        Playlist newPlaylist = null;
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        } else {
            Resources resources = getResources();
            if (resources != null) {
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                if (playlistExpander != null) {
                    // Load the track information
                    final String[] filenames = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    playlistExpander.artist = playlist.artist;
                    playlistExpander.artwork = playlist.artwork;
                    playlistExpander.album = playlist.album;
                    playlistExpander.genre = playlist.genre;
                    newPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                }
            }
        }

        // Checked after build, so a cancel that arrives mid-expansion reports CANCELLED_EXPANDING
        // instead of EXPANDED.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }

        if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Inform AudioService that we've expanded this playlist
            AudioService.onPlaylistExpanded(playlist);

            // Tell 'em we've finished expanding the playlist
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Save this as the current playlist
            currentPlaylist = newPlaylist;

            // Send the playlist ID with the intent
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            // EXPANDED is broadcast before any save, so receivers may then also get SAVED or an
            // error for the same run.
            broadcaster.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }

        // Save the playlist
        if (saveAfterExpanding && !"".equals(saveName)) {
            // A null saveName gets past this test, and savePlaylist then reports ERROR_SAVING.
            savePlaylist(newPlaylist, saveName);
        }
    }

    /**
     * Get whether we are or were expanding a playlist
     *
     * @param context Current context
     * @return True if we are or were expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the stored status, so it stays true after the service has gone if EXPANDING
        // was the last status written.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Get whether we are or were loading or expanding a playlist
     *
     * @param context Current context
     * @return True if we are or were loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get whether we are or were saving or expanding a playlist
     *
     * @param context Current context
     * @return True if we are or were saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Handle action Save in the provided background thread with the provided
     * parameters.
     */
    private void handleActionSave(Playlist playlist, String saveName) {
        savePlaylist(playlist, saveName);
    }

    /**
     * Handle saving a playlist.
     *
     * @param playlist Playlist to save
     * @param saveName Name to save the playlist under
     */
    private void savePlaylist(Playlist playlist, String saveName) {
        // ACTION_SAVE also arrives here with currentPlaylist, which is null if nothing has been
        // loaded or set yet.
        if (playlist == null || saveName == null || "".equals(saveName)) {
            // Invalid playlist
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveName, null);
            return;
        }

        // We're saving
        setStatus(PlaylistStatus.SAVING);

        // Save the playlist to storage
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            // playlistStore now holds this saving loader. onDestroy leaves it running while the
            // status is SAVING.
            playlistStore.save(this, saveName);

            // Done saving
            setStatus(PlaylistStatus.SAVED);

            // Broadcast to show we've finished saving
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Send the save name with the intent
            intent.putExtra(EXTRA_FILENAME, saveName);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveName, null);
        }
    }

    /**
     * Set a new status
     *
     * @param status New status
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves readers in this service, and the preferences serve getStatus callers
        // elsewhere.
        this.status = status;
        // Save the new status into preferences
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus sees the new value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast that there has been an error
     *
     * @param saveName   Name of the playlist, if relevant
     * @param playlistId Id of the playlist, if relevant
     */
    private void broadcastError(String saveName, String playlistId) {
        // Send a message back to say the operation failed
        Intent intent = new Intent();
        intent.setAction(Radio169872_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the error status with the intent
        intent.putExtra(EXTRA_STATUS, status.name());

        // Both extras are optional, and receivers get neither when the values are null.
        if (saveName != null) {
            // Send the save name with the intent
            intent.putExtra(EXTRA_FILENAME, saveName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Return the current playlist
     *
     * @return Current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist
     *
     * @param playlist Playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // This replaces the playlist used by the next EXPAND or SAVE intent.
        currentPlaylist = playlist;
    }
}
