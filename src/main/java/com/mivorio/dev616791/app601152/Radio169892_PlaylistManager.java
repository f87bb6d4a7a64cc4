/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the latest result in the static currentPlaylist, and reports each outcome as a local
 * broadcast. onHandleIntent picks a branch by action: loadPlaylist, an inline expand step, or
 * savePlaylist. Each step records its progress through setStatus, which writes the volatile status
 * field and also private SharedPreferences, so the static getStatus queries can read it from any
 * context. Cancel requests skip the queue in onStartCommand and flag or cancel the active loader
 * and expander, which the worker checks after each step. onCreate must run before any broadcast is
 * sent, because it gets the LocalBroadcastManager.
 */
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the results through local broadcasts.
 */
public class Radio169892_PlaylistManager extends IntentService
{
    /**
     * Each load or save replaces this loader. It is volatile because onStartCommand and onDestroy
     * read it on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Each expand request assigns a new expander here, and the main thread cancels it on a cancel
     * intent or on destroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last persisted status. onDestroy reads it to leave a save running, and
     * broadcastError and the NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel intent sets this flag; the load and expand branches read it to report a
     * cancelled outcome.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate. Every success and error broadcast goes through it, so the broadcasts
     * are delivered only within the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it lasts across requests and service instances: a successful LOAD or EXPAND
     * replaces it, EXPAND reads its input from it, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    public Radio169892_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio169892_PlaylistManager");
    }

    /**
     * Every action and broadcast name starts with this prefix, e.g.
     * "com.mivorio.dev616791.app601152.Radio169892.PlaylistManager.action.LOAD". Senders and
     * receivers must build names the same way to match.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev616791.app601152." + "Radio169892" + ".PlaylistManager.";
    }

    /**
     * onStartCommand and onHandleIntent compare incoming actions against these strings.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast actions. Each sender adds CATEGORY_DEFAULT, so receivers must match that category
     * as well.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Senders must use these exact keys; when a key is missing, the reads fall back to defaults
     * such as 0, false or 24 hours.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS";

    /**
     * The status name lives in this private preferences file, so it outlasts the service instance
     * that wrote it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev616791.app601152.Radio169892.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    static Intent createLoadIntent(Context context, String playlistJsonFilename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio169892_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistJsonFilename);
        // loadPlaylist checks staleness only when maxAge > 0, so a max age of 0 makes this load
        // accept a stored playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio169892_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return Radio169892_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the persisted status. For example, EXPANDING makes this and isSavingOrExpanding both
     * return true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads from preferences rather than from a service field, so it works without a running
        // instance and sees the last value setStatus committed.
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS))
        {
            // The stored string must be a PlaylistStatus constant name, because valueOf throws
            // IllegalArgumentException for anything else; setStatus only writes name().
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Don't cancel SAVING
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending()))
        {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status is; only the loader is spared during a
        // save.
        if (expander != null
                && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because IntentService queues intents, so
            // onHandleIntent would see this one only after the current load or expand had
            // finished.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation of any loader or
                // expander still running or pending.
                stopSelf();
            }
        }

        // The intent is still passed to super, so it is queued and reaches onHandleIntent, whose
        // CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Call loadPlaylist in this service
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the sender leaves out the extra, the default is 86400000 ms, which is 24
                // hours; createLoadIntent always puts 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and ends in an ERROR_LOADING error
                // broadcast.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Check if user has cancelled service
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        // Cancellation is checked before the null result, so a playlist that
                        // finished loading just before a cancel is thrown away and reported as
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // Load succeeded so broadcast loaded message
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast is sent, so receivers can
                        // fetch it at once with getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        // Load failed so broadcast not loaded message
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // This carries the reason loadPlaylist left in status: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader was still running or already
                        // finished.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Call expandPlaylist in this service
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from the static current playlist, so a LOAD must have succeeded
                // first; otherwise the error broadcast carries ERROR_EXPANDING with no filename or
                // id.
                Playlist zippedPlaylist = currentPlaylist;
                if (zippedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = zippedPlaylist.id;
                // Each of the four resource ids defaults to 0 when the extra is absent.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING for
                // it; an empty filename skips the save entirely.
                boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Check for cancel
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, zippedPlaylist.id);
                    return;
                }
                else if (zippedPlaylist != null)
                {
                    Resources resources = getResources();
                    // The new expander is stored in the field before expanding, so a cancel from
                    // the main thread can reach it while expand runs.
                    if (resources != null && (expander = new Playlist.PlaylistExpander(zippedPlaylist.id, zippedPlaylist.folder)) != null)
                    {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);
                        // Metadata is copied from the playlist being expanded, so the built
                        // playlist keeps its author, description, language and image.
                        expander.author = zippedPlaylist.author;
                        expander.description = zippedPlaylist.description;
                        expander.language = zippedPlaylist.language;
                        expander.imageUrl = zippedPlaylist.imageUrl;
                        playlist = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
                // Check for cancel or error
                if (expander != null && expander.isCancelled())
                {
                    // Cancelled while running
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // The expander's cancel state is checked before the result, so a cancel during
                    // expansion wins even when build returned a playlist.
                    broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
                    // Expand succeeded so notify audio service
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives zippedPlaylist, the playlist the expansion
                    // started from.
                    AudioService.onPlaylistExpanded(zippedPlaylist);
                    // Broadcast expanded message
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Replacing the current playlist means a later SAVE request writes the
                        // expanded version.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Save if expanded
                    if (saveAfterExpand)
                    {
                        // Save the playlist to disk
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Call savePlaylist in this service
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds at this moment; if it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Creates a fresh loader in playlistStore and reads the file into it, then rejects the result
     * by age. It returns the playlist with status FRESH, or null with status set to the reason. It
     * also tells AudioService on success.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null)
        {
            return playlist;
        }

        try
        {
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);

            // If still running or already finished then we're done for now
            if (playlistStore.isRunning() || playlistStore.isFinished())
            {
                // Returns null with status still LOADING. onHandleIntent reports a cancelled
                // loader as CANCELLED_LOADING.
                return playlist;
            }

            // If stale then stop and report stale
            long age = now - playlistStore.timestamp;
            // For example, with now=10,000,000 and timestamp=9,000,000, age is 1,000,000, which is
            // within 86,400,000, so the playlist is fresh. A timestamp later than now gives a
            // negative age, and that also counts as stale.
            if (maxAge > 0 && (age < 0 || age > maxAge))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Return the loaded playlist
            playlist = playlistStore.getPlaylist(this);
            // FRESH is set only here; the success branch in onHandleIntent does not set the status
            // again.
            setStatus(PlaylistStatus.FRESH);

            // Notify the audio service
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            // This catch has to come before the IOException catch, because FileNotFoundException
            // is a subclass and a later catch for it would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Checks its inputs, then wraps the playlist in a new loader stored in playlistStore; while
     * the status is SAVING, onDestroy leaves that loader uncancelled. It ends with a SAVED
     * broadcast or with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // The status is set again here because the expand path calls this method while the status
        // is EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null)
        {
            return;
        }

        try
        {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first and then preferences. commit writes synchronously, so a getStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name so receivers can tell the cause; the filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
