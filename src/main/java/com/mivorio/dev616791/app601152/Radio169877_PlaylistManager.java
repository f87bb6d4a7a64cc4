/*
 * An IntentService that loads a playlist from a file, builds an expanded playlist from four
 * string-array resources, and saves a playlist to a file, handling one intent at a time on its
 * worker thread and reporting each outcome as a local broadcast. onHandleIntent dispatches on the
 * intent's action. A successful load or expansion replaces the static currentPlaylist, which a
 * later expand or save then reads. Progress is kept in the volatile status field and also in
 * shared preferences under "STATUS", so the static status checks work from any context. A cancel
 * intent is caught in onStartCommand on the main thread, which flags the running loader or
 * expander before the worker next checks it.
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

public class Radio169877_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. It is replaced only by a successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class resets it, so once a cancel arrives, every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * UNKNOWN until the first setStatus. broadcastError and the not-loaded broadcast copy this
     * value into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return "com.mivorio.dev616791.app601152.Radio169877.PlaylistManager.";
    }

    /**
     * These checks read the persisted status rather than a service field, so they need only a
     * context, not a running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static final String EXTRA_FILENAME = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD_PLAYLIST = Radio169877_PlaylistManager.getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = Radio169877_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = Radio169877_PlaylistManager.getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = Radio169877_PlaylistManager.getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = Radio169877_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio169877_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = Radio169877_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = Radio169877_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = Radio169877_PlaylistManager.getActionPrefix() + "broadcast.ERROR";


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static private final String PREFS_NAME = "com.mivorio.dev616791.app601152.Radio169877.PlaylistManager";

    /**
     * Returns UNKNOWN when the key was never written. valueOf throws IllegalArgumentException if
     * the stored name matches no constant; setStatus only ever writes constant names.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * The field is set before the preference, and commit() writes synchronously. A readStatus call
     * made after this returns therefore sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    public Radio169877_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio169877_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent is handled, and every broadcast below
        // goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel loader if save is in progress
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist stores its own loader in this field. Skipping this step while status is
            // SAVING keeps an in-flight save from being cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent ix, int f, int i) {
        if (ix != null) {
            String a = ix.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(a)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(ix, f, i);
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist. Without this extra, the load
     * would use the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio169877_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent ix) {
        if (ix != null) {
            final String action = ix.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String f = ix.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 3600 * 1000 = 86,400,000 ms. This fits in an int before
                // widening to long.
                long l = ix.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                Playlist playlist = null;
                // A null or empty name ends as ERROR_LOADING. An empty name is still put in the
                // error broadcast's filename extra, while null leaves the extra out.
                if (f != null && !"".equals(f)) {
                    playlist = loadPlaylist(f, l);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(f, null);
                    return;
                }

                // Checked after loading, so a cancel that arrives mid-load discards even a
                // playlist already read. By then loadPlaylist may have set FRESH and notified
                // AudioService.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(f, null);
                    return;
                }

                if (playlist != null) {
                    Intent b = new Intent();
                    b.setAction(BROADCAST_PLAYLIST_LOADED);
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast is sent, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    b.putExtra(EXTRA_FILENAME, f);
                    b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(b);
                } else {
                    // The status extra tells receivers why no playlist came back: STALE, NOT_FOUND
                    // or ERROR_LOADING. It stays LOADING if the loader reported cancelled without
                    // the checks above catching it.
                    Intent b = new Intent();
                    b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    b.putExtra(EXTRA_STATUS, status.name());
                    b.putExtra(EXTRA_FILENAME, f);
                    broadcastManager.sendBroadcast(b);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Set before the null check, so isExpanding briefly reports true even when no
                // playlist is present.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each id defaults to 0, which is not a valid resource id. getStringArray would
                // then throw Resources.NotFoundException, so callers must supply all four ids.
                int filesResId = ix.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = ix.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = ix.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = ix.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String f = ix.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename keeps the flag, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(f) ? false : ix.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field, not a local, so onStartCommand and onDestroy can
                        // cancel it. It is also given the source playlist's metadata.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.link = playlist.link;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during expand() discards whatever the expander built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion. The expanded
                    // copy only becomes current below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expanded != null) {
                        Intent b = new Intent();
                        b.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        b.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(b);
                    }

                    // Saving runs within the same intent, so status moves from EXPANDED to SAVING
                    // to SAVED or ERROR_SAVING. isSavingOrExpanding stays true throughout.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, f);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled, which may come
                // from an earlier load or expansion.
                setStatus(PlaylistStatus.SAVING);
                String f = ix.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, f);

            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist, with status FRESH, only when it was read. Otherwise it returns null
     * with status STALE, NOT_FOUND or ERROR_LOADING, or with the status unchanged when the loader
     * reports cancelled.
     */
    private Playlist loadPlaylist(String f, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before the read, so the read's own duration does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                loader.load(this, f);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled load returns null and leaves the status at LOADING.
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                // For example, now = 1,000,000 and timestamp = 900,000 give an age of 100,000 ms,
                // which is fresh under the 86,400,000 ms default. A maxAge of 0 or less skips the
                // check.
                long age = now - loader.timestamp;
                if (maxAge > 0) {
                    // A negative age (timestamp in the future) also counts as stale
                    if (age < 0 || age > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }

                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent checks for cancellation, so a load it
                // later discards has already been reported here.
                AudioService.onPlaylistLoaded(result);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist or a null or empty filename fails before any write. The loader field is
     * replaced with one wrapping the playlist, and onDestroy leaves that loader alone while status
     * is SAVING.
     */
    private void savePlaylist(Playlist playlist, String f) {
        if (playlist == null || f == null || "".equals(f)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(f, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, f);
            setStatus(PlaylistStatus.SAVED);

            Intent b = new Intent();
            b.setAction(BROADCAST_PLAYLIST_SAVED);
            b.addCategory(Intent.CATEGORY_DEFAULT);
            b.putExtra(EXTRA_FILENAME, f);
            broadcastManager.sendBroadcast(b);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(f, null);
        }
    }

    /**
     * The status extra is read from the field at send time, so each caller sets the final status
     * before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent b = new Intent();
        b.setAction(BROADCAST_ERROR);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) b.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(b);
    }
}
