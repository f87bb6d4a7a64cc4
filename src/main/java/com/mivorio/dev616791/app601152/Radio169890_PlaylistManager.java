/*
 * Runs playlist work on a background queue: loading a saved playlist file, expanding the current
 * playlist from four parallel string-array resources, and saving it. Each result is reported as a
 * local broadcast. onHandleIntent handles each queued intent in turn, and every status change goes
 * through setStatus, which keeps a volatile field and a SharedPreferences copy so the static
 * helpers can read progress from any context. The static currentPlaylist is replaced by a
 * successful load or expand and read by expand and save, so those two need an earlier load or
 * setCurrentPlaylist. CANCEL intents act in onStartCommand, which flags the service and cancels
 * the active loader or expander before anything reaches the queue.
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
 * Each start intent is handled on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread.
 */
public class Radio169890_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and BROADCAST_ string begins with the prefix returned by getActionPrefix, but
     * the EXTRA_ keys use a different prefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev616791.app601152.Radio169890.PlaylistManager";
    /**
     * The status is stored under this key as the enum constant's name(), which readStatus turns
     * back with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance; it is written by onPlaylistLoaded,
     * onPlaylistExpanded and setCurrentPlaylist without any locking.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand, and checked after a load and before an
     * expand.
     */
    private volatile boolean cancelled = false;

    public Radio169890_PlaylistManager() {
        super("Radio169890_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so the file is accepted whatever
     * its timestamp; the one-day default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio169890_PlaylistManager.ACTION_LOAD, null, context, Radio169890_PlaylistManager.class);
        intent.putExtra(Radio169890_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio169890_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * young enough; that path sets FRESH and tells AudioService. Otherwise it returns null with
     * STALE, NOT_FOUND or ERROR_LOADING, or with the status unchanged after a cancelled or failed
     * load.
     */
    private Playlist loadPlaylist(String str, long j) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            PlaylistStatus aPlaylistStatus;
            try {
                // The time is taken before the load, so the age is measured from when loading
                // started.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, str);
                if (!(this.playlistFile.isCancelled() || this.playlistFile.hasFailed())) {
                    long j2 = this.playlistFile.timestamp;
                    // Example: a timestamp 1000 ms older than the start time with j = 86400000
                    // gives an age of 1000, which is within range, so the file is FRESH. A
                    // timestamp in the future gives a negative age and counts as stale whenever j
                    // > 0.
                    currentTimeMillis -= j2;
                    // A non-positive max age disables the staleness check.
                    if (j <= 0 || (currentTimeMillis >= 0 && currentTimeMillis <= j)) {
                        playlist = this.playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // A cancelled or failed loader returns null without a status change, so the status
                // is still the LOADING the caller set.
                return playlist;
            } catch (FileNotFoundException e) {
                aPlaylistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
                aPlaylistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(aPlaylistStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works without a live service instance; a missing key gives
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus aPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, 0);
        return (sharedPreferences == null || !sharedPreferences.contains(PREF_STATUS)) ? aPlaylistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving-or-expanding below. The preference holds the
     * last status written, which may come from an earlier run.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, so every broadcast made in onHandleIntent has a
        // manager to send through.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only while it is pending or running, and not while the status is
        // SAVING, because playlistFile then holds the loader that savePlaylist is writing with.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistFile == null || (!this.playlistFile.isPending() && !this.playlistFile.isRunning()))) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.playlistExpander == null || (!this.playlistExpander.isRunning() && !this.playlistExpander.isPending()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms) when the extra is missing.
                long longExtra = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once; broadcastError then omits the filename
                // only if it is null.
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(stringExtra, longExtra);
                // Cancellation is checked before the result, so a playlist that finished loading
                // just before a cancel is still not published. An expander left from an earlier
                // intent in this instance is also checked.
                if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                } else if (loadPlaylist != null) {
                    onPlaylistLoaded(stringExtra, loadPlaylist);
                } else {
                    // The status carried here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                    // when the loader failed without throwing.
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra(EXTRA_STATUS, this.status.name());
                    intent2.putExtra(EXTRA_FILENAME, stringExtra);
                    this.localBroadcastManager.sendBroadcast(intent2);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                int i;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // currentPlaylist is read once into a local variable, so the rest of the expansion
                // uses one consistent source.
                Playlist playlist2 = currentPlaylist;
                if (playlist2 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String str = playlist2.id;
                // All four extras must be valid array resource ids; with the default 0,
                // getStringArray throws Resources.NotFoundException.
                int intExtra = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int intExtra2 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int intExtra3 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int intExtra4 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String stringExtra2 = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still uses the flag, and
                // savePlaylist then rejects it with ERROR_SAVING.
                if ("".equals(stringExtra2)) {
                    i = 0;
                } else {
                    i = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? 1 : 0;
                }
                // A cancel that arrived before expansion began ends the work early, and the
                // broadcast carries the source id.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist2.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the source playlist's id and folder and is
                        // handed its descriptive fields before expand runs over the four arrays.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist2.id, playlist2.folder);
                        if (this.playlistExpander != null) {
                            String[] stringArray = resources.getStringArray(intExtra);
                            String[] stringArray2 = resources.getStringArray(intExtra2);
                            String[] stringArray3 = resources.getStringArray(intExtra3);
                            String[] stringArray4 = resources.getStringArray(intExtra4);
                            Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                            playlistExpander.description = playlist2.description;
                            playlistExpander.author = playlist2.author;
                            playlistExpander.imageUrl = playlist2.imageUrl;
                            playlistExpander.category = playlist2.category;
                            playlist = playlistExpander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                        }
                    }
                }
                // A cancel during expansion takes priority over any playlist the expander built.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, str);
                } else if (playlist != null) {
                    onPlaylistExpanded(playlist2, stringExtra2, playlist, i);
                } else {
                    // Reached when no playlist was built, for example when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, str);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment under the given filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // Runs as the intent arrives, before super queues it, so a cancel reaches the work already
        // running in onHandleIntent; the queued CANCEL itself then does nothing there.
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, i, i2);
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it wraps the
     * playlist in a loader and writes it, broadcasting SAVED with the filename, or ERROR_SAVING if
     * an IOException is thrown.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile points onDestroy and onStartCommand at this saving loader
            // instead of an earlier loading one.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.save(this, str);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra(EXTRA_FILENAME, str);
                    this.localBroadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(str, null);
                    return;
                }
            }
            return;
        }
    }

    private void onPlaylistLoaded(String fileLoadedAsName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is set before the broadcast, so a receiver calling
            // getCurrentPlaylist already sees the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileLoadedAsName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void onPlaylistExpanded(Playlist sourcePlaylist, String saveName, Playlist expandedPlaylist, int save) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is given the source playlist, while currentPlaylist becomes the expanded
        // one.
        AudioService.onPlaylistExpanded(sourcePlaylist);
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            this.localBroadcastManager.sendBroadcast(intent);
        }
        // The save runs after the EXPANDED broadcast, so its SAVED or error broadcast always
        // follows it.
        if (save != 0) {
            savePlaylist(expandedPlaylist, saveName);
        }
    }

    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // Every caller sets the status just before calling, so the broadcast status names the
        // failure that caused it.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (playlistFileName != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The field serves this instance, and the preference serves the static readers; commit writes
     * synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }
}
