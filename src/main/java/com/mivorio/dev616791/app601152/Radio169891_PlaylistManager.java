/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * request at a time, and reports each outcome as a local broadcast. onHandleIntent picks the
 * branch from the intent action. Each step records progress in the volatile status field and in
 * private SharedPreferences, so the static helpers such as isLoading can read it from other
 * components. The last loaded or expanded playlist is kept in a static field that callers read
 * through getCurrentPlaylist. Cancel requests are handled on the main thread in onStartCommand,
 * which sets a flag and cancels the active loader or expander; the worker checks for cancellation
 * after each load or expand.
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

public class Radio169891_PlaylistManager extends IntentService {
  /**
   * Broadcast receivers must match these action strings exactly; getActionPrefix exposes the
   * prefix for building filters, and the extras use a different prefix.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev616791.app601152.Radio169891.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.mivorio.dev616791.app601152.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  /**
   * These are sent through LocalBroadcastManager, so only receivers registered in this process get
   * them.
   */
  private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String PREFERENCES = "com.mivorio.dev616791.app601152.Radio169891.PlaylistManager";
  /**
   * Holds the PlaylistStatus name written by setStatus and parsed back by readStatus.
   */
  private static final String PREF_STATUS = "STATUS";

  /**
   * Static, so it outlives a single service instance; it is replaced only after a successful load
   * or expand.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on each load or save and read by onStartCommand and onDestroy on the main thread, so
   * a cancel there reaches the running object.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist currentPlaylist) {
    Radio169891_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; otherwise the stored name must be a
   * PlaylistStatus constant, because valueOf throws for anything else.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

    if (preferences != null && preferences.contains(PREF_STATUS)) {
      result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the age
   * limit is above 0. An intent without this extra gets the one-day default in onHandleIntent
   * instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent result = new Intent(ACTION_LOAD, null, context, Radio169891_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));
    return result;
  }

  public Radio169891_PlaylistManager() {
    super("Radio169891_PlaylistManager");
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader reports
   * cancelled or failed. In that last case no status is set, so the status stays LOADING from
   * onHandleIntent.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // The time is taken before load so age is measured from the request. Example: timestamp
        // 1000, now 5000, max age 3000 gives age 4000, which is STALE. A timestamp after now gives
        // a negative age and is also treated as stale.
        long now = System.currentTimeMillis();
        loader.load(this, filename);

        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long playlistAge = now - loader.timestamp;

          if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about fresh playlists, and before onHandleIntent sends the
            // loaded broadcast.
            AudioService.onPlaylistLoaded(result);
          }
        }
      }
      catch (FileNotFoundException fnf) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /**
   * The playlist must be non-null and the filename non-empty; otherwise control falls through to
   * ERROR_SAVING and an error broadcast. On success it broadcasts SAVED and returns early,
   * skipping the error path. An IOException also falls through to that path.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // This replaces the field, so onStartCommand or onDestroy would act on this save loader.
      // onDestroy leaves it alone while status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);

          return;
        }
        catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
      else {
        return;
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so readStatus in another component sees the new value once this
   * returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status name, so setStatus must be called first for receivers to learn which
   * step failed. The filename and id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast uses this manager. The platform runs onCreate before any intent is
    // delivered, so it is set by then.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;

      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null) {
        expander.cancel();
      }

      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A save in progress is not cancelled when the service is destroyed.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (expander != null && (expander.isRunning() || expander.isPending())) {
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
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // max age defaults to 1 day

      if (filename != null && !"".equals(filename)) {
        Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

        // Cancellation takes priority over a loaded playlist, so a playlist loaded during a cancel
        // is neither stored nor announced.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (newPlaylist != null) {
          if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before broadcasting, so receivers that call getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader failed or
          // was cancelled without throwing.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    }
    else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the playlist stored by an earlier load or expand.
      Playlist playlist = currentPlaylist;

      if (playlist != null) {
        String oldPlaylistId = playlist.id;
        Playlist newPlaylist = null;
        // Callers must supply all four resource ids; a missing extra gives 0, which getStringArray
        // cannot resolve.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The save flag needs a non-empty filename. With a null filename and the flag set, save is
        // true and savePlaylist then reports ERROR_SAVING.
        boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // Catches a cancel that arrived before expansion starts.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null) {
          Resources res = getResources();

          if (res != null) {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

            if (expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              // The play settings are copied so the expanded playlist keeps the original
              // behaviour.
              expander.repeatMode = playlist.repeatMode;
              expander.continuousPlay = playlist.continuousPlay;
              expander.shuffle = playlist.shuffle;
              expander.autoPlay = playlist.autoPlay;
              newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // A cancel can arrive while expand is running, so this is checked after building.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylistId);
        }
        else if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the playlist object that was current before expansion, before
          // currentPlaylist is replaced.
          AudioService.onPlaylistExpanded(playlist);

          if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }

          // Saving runs after the expanded broadcast, so the status moves from EXPANDED to SAVING,
          // then to SAVED or ERROR_SAVING.
          if (save) {
            savePlaylist(newPlaylist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, oldPlaylistId);
        }
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if (ACTION_SAVE.equals(action)) {
      // savePlaylist sets SAVING again itself, but returns straight to ERROR_SAVING for a null
      // playlist or empty filename.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
    else if (ACTION_CANCEL.equals(action)) {
      // cancellation is handled in onStartCommand
    }
  }
}
