/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static status helpers can read progress from any
 * context. A successful load publishes its result as the static current playlist. An expand needs
 * that playlist, rebuilds it from four string-array resources and can then save it. Cancel
 * requests are caught in onStartCommand on the main thread, which sets a flag and cancels the
 * worker's loader or expander before the queued intent is reached.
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

public class Radio169897_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent; CANCEL is acted on only in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.action.CANCEL";

    /**
     * Reply actions sent through LocalBroadcastManager; PLAYLIST_NOT_LOADED and ERROR carry
     * EXTRA_STATUS so receivers can tell the reason apart.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference file and key holding the last status name, which the static status helpers read.
     */
    private static final String PREFS_NAME = "com.mivorio.dev616791.app601152.Radio169897.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Used when a load intent has no max-age extra: 86400000 ms is 24 hours. A value of 0 or below
     * turns the age check off.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; successful loads and expands also replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker; setStatus also persists every value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only in onStartCommand and never cleared, so once true it stays true for the rest of
     * this instance.
     */
    private volatile boolean cancelled; // so that UI can cancel even if the service is still 'waiting' to start
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the worker's
     * current loader or expander; savePlaylist also reuses loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    public Radio169897_PlaylistManager() {
        super("Radio169897_PlaylistManager");
    }


    /**
     * Max age 0 disables the staleness check in loadPlaylist, so a file read through this intent
     * is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent mgrIntent = new Intent(ACTION_LOAD, null, context, Radio169897_PlaylistManager.class);
        mgrIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        mgrIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return mgrIntent;
    }


    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is not
     * stale; otherwise it returns null with the reason in status. A cancelled or failed load that
     * throws nothing sets no status here.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeInMilliseconds) {
        Playlist aPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading so the age is measured from when loading began.
                long creationDate = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageInMilliseconds = creationDate - loader.timestamp;
                    // Example: maxAge 86400000 and a timestamp 90000000 ms before creationDate
                    // gives age 90000000, above the limit, so STALE and a null result. A timestamp
                    // in the future gives a negative age, also STALE.
                    if ((maxAgeInMilliseconds > 0) && ((ageInMilliseconds < 0) || ageInMilliseconds > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        aPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(aPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets NOT_FOUND; any other IOException gets ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return aPlaylist;
    }


    /**
     * Reads the persisted status, so it works in any component without a service instance and
     * returns UNKNOWN when nothing was saved yet. A stored string that names no PlaylistStatus
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(
                sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Matches the common start of the ACTION_ and BROADCAST_ names.
     */
    public static String getPrefix() {
        return "com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.";
    }


    /**
     * Installs the playlist that ACTION_EXPAND and ACTION_SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise
     * status moves to SAVING, then to SAVED or ERROR_SAVING, each with a matching broadcast.
     */
    private void savePlaylist(Playlist aPlaylist, String playlistFilename) {
        if (aPlaylist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this loader alone; a CANCEL intent still
            // sets its state.
            loader = new Playlist.PlaylistLoader(aPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFilename);

                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcastReply = new Intent();
                broadcastReply.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastReply.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastReply.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcaster.sendBroadcast(broadcastReply);
            } catch (IOException e) {
                e.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }


    /**
     * Commits synchronously, so a status read right after, in any component, sees the new value.
     * Callers must set the status before broadcastError, which sends the current one.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPrefs =
            this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(KEY_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }


    /**
     * The broadcast carries the current status name, plus filename and playlist id only when they
     * are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastReply = new Intent();
        broadcastReply.setAction(BROADCAST_ERROR);
        broadcastReply.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastReply.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastReply.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastReply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastReply);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These helpers read the persisted status, not the field, so they answer with whatever the
     * last instance wrote.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast path relies on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Cancels a running or pending load or expand when the service stops, for example after
     * stopSelf from a cancel request.
     */
    @Override
    public void onDestroy() {
        // cancel the loader and expander if running
        // a save in progress is not cancelled
        if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isRunning() || loader.isPending())) {

            // The loader is cancelled by setting its state directly; the expander has its own
            // cancel method.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        String playlistId;
        String playlistFilename;
        boolean saveAfterExpanding;
        // IntentService hands intents to this method one after another on its single worker
        // thread, so handlers never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    PLAYLIST_MAX_AGE_MILLISECS_DEFAULT);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    final Playlist aPlaylist = loadPlaylist(playlistFilename, maxAgeInMilliseconds);
                    // Any cancellation, by flag, loader or expander, overrides the load result:
                    // status becomes CANCELLED_LOADING and the playlist is not published even if
                    // it was read.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {

                        if (aPlaylist != null) {
                            Intent broadcastReply = new Intent();
                            broadcastReply.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastReply.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = aPlaylist;
                            broadcastReply.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastReply.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
                            broadcaster.sendBroadcast(broadcastReply);
                        } else {
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcastReply = new Intent();
                            broadcastReply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastReply.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastReply.putExtra(EXTRA_STATUS, status.name());
                            broadcastReply.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcaster.sendBroadcast(broadcastReply);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Works on the playlist published by an earlier load or setCurrentPlaylist; with
                // none, the expand fails with ERROR_EXPANDING.
                Playlist aPlaylist = currentPlaylist;
                if (aPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = aPlaylist.id;
                    // Each resource id defaults to 0, which names no resource, so getStringArray
                    // below throws Resources.NotFoundException when an id extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra and a filename other than empty. A null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(playlistFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this intent was dequeued stops here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aPlaylist.id);
                        return;
                    } else if (aPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.folder);
                            if (expander != null) {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.creator = aPlaylist.creator;
                                expander.image = aPlaylist.image;
                                expander.info = aPlaylist.info;
                                expander.location = aPlaylist.location;

                                expandedPlaylist = expander.expand(filesArray, titlesArray,
                                    descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel during expansion wins over any built result: status becomes
                    // CANCELLED_EXPANDING and the current playlist is kept.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(aPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastReply = new Intent();
                            broadcastReply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastReply.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later
                            // ACTION_SAVE saves it.
                            currentPlaylist = expandedPlaylist;
                            broadcastReply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastReply);
                        }

                        // Saving moves status on to SAVING and then SAVED or ERROR_SAVING, so
                        // EXPANDED is not the final status here.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // currentPlaylist may be null here, and savePlaylist then reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued for onHandleIntent.
        // A cancel therefore reaches the work in progress, and loads and expands still waiting see
        // the flag.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // Every intent, cancel included, is passed on and queued; onHandleIntent does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
