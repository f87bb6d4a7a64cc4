/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The intent action picks the branch in
 * onHandleIntent, and results land in the static currentPlaylist, which other components read with
 * getCurrentPlaylist once a LOADED or EXPANDED broadcast arrives. Each step records a
 * PlaylistStatus in a volatile field and in shared preferences, so other components can poll it
 * through readStatus and its helpers. A cancel request is handled on the main thread in
 * onStartCommand, which flags the worker and any active loader or expander.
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
public class Radio169873_PlaylistManager extends IntentService {

    /**
     * Also used as the shared-preferences file name where setStatus persists the status and
     * readStatus reads it.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev616791.app601152.Radio169873.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.mivorio.dev616791.app601152.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Set in onCreate, so broadcasts can only be sent after the service has been created.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, since savePlaylist replaces it; this is why
     * onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last status written by setStatus, so broadcasts can fill EXTRA_STATUS without
     * rereading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives the service instance; it is written by broadcast, the expand branch
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Use this factory method to create an intent to load the specified playlist file in a background thread.
     * The loaded playlist will be available using getCurrentPlaylist() after
     * an intent with action BROADCAST_PLAYLIST_LOADED is broadcast
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio169873_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 ms (0 × 24 × 60 × 60 × 1000) makes loadPlaylist accept a saved playlist
        // of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L * 24 * 60 * 60 * 1000);
        return intent;
    }

    public Radio169873_PlaylistManager() {
        super("Radio169873_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets any component check progress without binding to the service; with no stored value it
     * returns UNKNOWN, and a stored name must match a PlaylistStatus constant for valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(Radio169873_PlaylistManager.ACTION_PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * The field is set first so a broadcastError right after reports the new status; commit writes
     * synchronously, so readStatus on another thread sees the value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences(Radio169873_PlaylistManager.ACTION_PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These predicates reread shared preferences on every call, so they reflect the status most
     * recently committed by the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread, while
        // onHandleIntent would only see the cancel intent after the queued work finished. super
        // still queues the intent, and onHandleIntent matches no branch for it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Once the service stops, onDestroy cancels whatever loader or expander is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone, so a save in progress is not cut short when the
        // service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit defaults to one day: 1 × 24 × 60 × 60 × 1000 =
                // 86,400,000 ms, which fits in an int before widening to long.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel may arrive while loadPlaylist runs, so the result is only broadcast
                    // if neither the service flag nor the loader or expander reports cancellation;
                    // otherwise CANCELLED_LOADING replaces whatever status loading set.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcast(BROADCAST_PLAYLIST_LOADED, playlist, filename, null);
                        } else {
                            // The playlist is null when the file was STALE, NOT_FOUND or
                            // unreadable, or when the loader failed (status still LOADING).
                            // The status extra tells receivers which case applies.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);

                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist already in currentPlaylist, so a load must have
                // succeeded first; without one the branch ends in ERROR_EXPANDING with no playlist
                // id.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // Each resource id defaults to 0 when its extra is missing; the four arrays
                    // are handed to the expander together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a filename that is not empty; a
                    // null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived before this point skips the expansion work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it midway.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypesStrings = resources.getStringArray(trackTypesResId);
                                expander.baseUrl = playlistToExpand.baseUrl;
                                expander.pathPrefix = playlistToExpand.pathPrefix;
                                expander.cacheDir = playlistToExpand.cacheDir;
                                expander.extension = playlistToExpand.extension;
                                playlist = expander.expand(filenames, titles, descriptions, trackTypesStrings).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so an expansion cancelled partway
                    // reports CANCELLED_EXPANDING even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the playlist as it was before expansion;
                        // currentPlaylist is replaced by the expanded one just after.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (playlist != null) {
                            currentPlaylist = playlist;
                            broadcast(BROADCAST_PLAYLIST_EXPANDED, currentPlaylist, null, null);
                        }
                        // The save runs in the same worker pass, after the EXPANDED broadcast, and
                        // sends its own SAVED or error broadcast.
                        if (saveAfterExpanding) {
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
                // Saves whatever currentPlaylist holds when this intent is handled; a null
                // playlist or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured against the start of
                // the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed, no status is set here: the status stays
                // LOADING and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with the one-day limit: a timestamp 7,200,000 ms before now gives an
                    // age of two hours, so the playlist is FRESH; a timestamp after now gives a
                    // negative age and STALE, as does any age above 86,400,000 ms.
                    long playlistAge = now - loader.timestamp;
                    if ((maxAgeMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Called by both the save action and the expand branch; it sets SAVING itself because the
     * expand path arrives here with status EXPANDED.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one wrapping the playlist; the SAVING check in
            // onDestroy keeps this loader from being cancelled.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcast(BROADCAST_PLAYLIST_SAVED, null, filename, null);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Besides sending, this stores a non-null playlist in currentPlaylist, which is how a load
     * result reaches getCurrentPlaylist. When both a playlist and a playlistId are given, the
     * playlistId extra is written last and wins.
     */
    private void broadcast(String action, Playlist playlist, String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
        }
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is read from the field, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
