/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a LocalBroadcastManager broadcast. onHandleIntent dispatches on the
 * intent action: loading and saving go through a Playlist.PlaylistLoader, and expanding goes
 * through a Playlist.PlaylistExpander. Every step records a PlaylistStatus both in the status
 * field and in private SharedPreferences, so the static getStatus-based checks work without a
 * running instance. The loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND and SAVE read, so a LOAD or setCurrentPlaylist has to happen first. Cancel requests are
 * caught in onStartCommand before they are queued and set flags that the handler checks after
 * loading or expanding.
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

public class Radio169878_PlaylistManager extends IntentService {

  /**
   * Action names are built from getActionPrefix, so senders and receivers must use the same prefix
   * to match.
   */
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED =getActionPrefix() +  "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =getActionPrefix() +  "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() +  "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =  getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String EXTRA_STATUS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILENAME = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * These are volatile because the worker thread assigns them, while onStartCommand and onDestroy
   * read them on the main thread to cancel work in progress.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist outlives any one service instance and is shared by every request, and
   * by callers of getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Set only by a cancel request and never reset, so once it is true every later LOAD or EXPAND
   * handled by this instance reports a cancellation.
   */
  private volatile boolean cancelled;

  public Radio169878_PlaylistManager() {
    super("Radio169878_PlaylistManager");
  }

  /**
   * Max age 0 tells loadPlaylist to accept the stored playlist however old it is, unlike the
   * 24-hour default used when the extra is missing.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Radio169878_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Reads the status persisted by setStatus and falls back to UNKNOWN when nothing has been stored
   * yet.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev616791.app601152.Radio169878.PlaylistManager", MODE_PRIVATE);
    if (sp != null && sp.contains("STATUS")) {
      status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return "com.mivorio.dev616791.app601152.Radio169878.PlaylistManager.";
  }

  static void setCurrentPlaylist(final Playlist currentPlaylist) {
    Radio169878_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * A null or empty filename, or a null playlist, is reported as ERROR_SAVING without touching
   * storage; a successful save broadcasts PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);

    // Stored in the field so onDestroy can see it; onDestroy leaves the loader alone while the
    // status is SAVING, so a save is never cut short.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) return;

    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      final Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcast);
    } catch (final IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Returns the playlist only if the loader finished without cancellation or failure and the data
   * is fresh enough; otherwise it returns null. In that case the status is STALE, NOT_FOUND or
   * ERROR_LOADING, or it stays LOADING when the loader itself was cancelled or failed.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null) return null;

    try {
      // The clock is read before loading, so age is measured from when the request started, not
      // from when reading finished.
      final long nowTicks = System.currentTimeMillis();
      loader.load(this, filename);
      if (!loader.isCancelled() && !loader.hasFailed()){
        long age = nowTicks - loader.timestamp;
        // For example, maxAge 86400000 with a timestamp 2 hours old gives age 7200000, which is
        // FRESH. A timestamp in the future gives a negative age, which counts as STALE unless
        // maxAge is 0 or less.
        if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before any broadcast goes out.
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      }
    } catch (final FileNotFoundException ex) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (final IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * These checks read the persisted status, so they reflect the last status written by any
   * instance, even one that has stopped.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = Radio169878_PlaylistManager.getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(final ContextWrapper context) {
    final PlaylistStatus status = Radio169878_PlaylistManager.getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = Radio169878_PlaylistManager.getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this manager, and onCreate runs before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The expander is stopped through cancel(), while the loader is stopped by writing its state
    // directly.
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {

    if (intent == null) return;
    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Falls back to 86400000 ms (24 hours) when the sender gives no max age.
      final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          86400000L);

      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

      // Cancellation is checked after loading and wins over any loaded result.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
      if (loadedPlaylist == null) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
        return;
      }

      if (loadedPlaylist != null) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is updated before the broadcast, so receivers that call
        // getCurrentPlaylist see the new playlist.
        currentPlaylist = loadedPlaylist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcastManager.sendBroadcast(broadcast);
      }

    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      Playlist playlist = currentPlaylist;

      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      final String playlistId = playlist.id;
      // Resource ids default to 0, so senders must supply all four for getStringArray to find the
      // arrays.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename turns off saving. A null filename passes this check, and savePlaylist
      // then reports ERROR_SAVING.
      final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
          false);

      Playlist expandedPlaylist = null;
      // A cancel that arrived earlier stops expansion before any resources are read and reports
      // the playlist id.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;

      } else if (playlist != null) {
        final Resources res = getResources();
        if (res != null) {
          expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
          if (expander != null) {
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descrs = res.getStringArray(descrsResId);
            final String[] trackTypes = res.getStringArray(trackTypesResId);
            // The metadata is copied onto the expander so the built playlist keeps it.
            expander.description = playlist.description;
            expander.link = playlist.link;
            expander.author = playlist.author;
            expander.imageUrl = playlist.imageUrl;
            // The four arrays are passed in matching order, one entry per track.
            expandedPlaylist = expander.expand(files, titles, descrs, trackTypes).build();
          }
        }
      }
      // A cancel during expansion takes priority over a built result.
      if ((expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);

      } else if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        if (expandedPlaylist != null) {
          final Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced before the broadcast and before the optional save, so both
          // see the expanded playlist.
          currentPlaylist = expandedPlaylist;
          broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(broadcast);
        }
        if (saveAfterExpand) {
          savePlaylist(expandedPlaylist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever playlist the last load, expand or setCurrentPlaylist left in
      // currentPlaylist.
      final Playlist playlist = currentPlaylist;
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);

    } else if (ACTION_CANCEL.equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancel is handled here because onStartCommand runs on the main thread right away, while
      // onHandleIntent would wait behind the request currently running.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * commit() writes synchronously, so a getStatus call made after this returns sees the new value.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences sp = getSharedPreferences("com.mivorio.dev616791.app601152.Radio169878.PlaylistManager", MODE_PRIVATE);
    if (sp != null) {
      final SharedPreferences.Editor spEditor = sp.edit();
      if (spEditor != null) {
        spEditor.putString("STATUS", status.name());
        spEditor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status field, so setStatus must be called before this
   * method.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
}
