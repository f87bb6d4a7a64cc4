/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches by action to
 * loadPlaylist, the expand branch or savePlaylist, and each of these records a PlaylistStatus
 * through setStatus before broadcasting. That status is also written to shared preferences, so the
 * static getStatus and is* helpers can read it without a service instance. The static
 * loadedPlaylist is the shared result: loads and expansions replace it, and saves and expansions
 * read it. Cancel intents are intercepted in onStartCommand so they act while earlier work is
 * still running.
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

public class Radio169871_PlaylistManager extends IntentService
{
  // Actions
  private static final String ACTION_PREFIX = "com.mivorio.dev616791.app601152.Radio169871.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  // Intent Extras
  private static final String EXTRA_PREFIX = "com.mivorio.dev616791.app601152.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  public static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.mivorio.dev616791.app601152.Radio169871.PlaylistManager.broadcast.";
  public static final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String ERROR_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
  
  private static final String PREFS_FILENAME_PREFIX = "com.mivorio.dev616791.app601152.Radio169871.PlaylistManager";
  private static final String STATUS_PREFS_KEY = "STATUS";

  /**
   * loader and expander are volatile because onStartCommand and onDestroy run on the main thread
   * and cancel them while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel intent on the main thread and read by the load and expand branches on the
   * worker thread.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so the last loaded or expanded playlist outlives a single intent. Other components read
   * it through getLoadedPlaylist and set it through setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcastManager;

  public Radio169871_PlaylistManager()
  {
    super("Radio169871_PlaylistManager");
  }

  /**
   * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so a
   * stored playlist of any age is accepted. Without this extra, onHandleIntent would fall back to
   * 24 hours.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio169871_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads filename with a new PlaylistLoader and returns the playlist only when it loaded and is
   * young enough. Otherwise it returns null with the status set to NOT_FOUND, ERROR_LOADING or
   * STALE. When the loader was cancelled, the status stays LOADING and the caller reports the
   * cancellation.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if(loader != null)
    {
      try
      {
        // The time is taken before loading, so the age is measured from the moment the request
        // started.
        long currentTime = System.currentTimeMillis();
        loader.load(this, filename);
        if(loader.isCancelled())
        {
          // Cancelled
        }
        else if(loader.hasFailed())
        {
          // Error
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else
        {
          // For example, with maxAgeMillisecs 86,400,000 (24 hours) and a timestamp 7,200,000 ms
          // earlier, the age is 7,200,000 and the playlist is accepted as FRESH. A timestamp 25
          // hours earlier, or one in the future (negative age), is STALE. A max age of 0 or less
          // skips the check.
          long playlistAge = currentTime - loader.timestamp;
          if((maxAgeMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs)))
          {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the new playlist before onHandleIntent stores it in
            // loadedPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            // Stale
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch(FileNotFoundException e)
      {
        // FileNotFoundException is caught ahead of its superclass IOException, so a missing file
        // is reported as NOT_FOUND rather than as a generic load error.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the status last written by setStatus from shared preferences, so it reflects the latest
   * step of any service instance. It returns UNKNOWN when nothing has been stored yet. A stored
   * name that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

    // Get status
    PlaylistStatus resultStatus = defaultStatus;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME_PREFIX, MODE_PRIVATE);
    if(prefs != null)
    {
      if(prefs.contains(STATUS_PREFS_KEY))
      {
        String statusName = prefs.getString(STATUS_PREFS_KEY, defaultStatus.name());
        resultStatus = PlaylistStatus.valueOf(statusName);
      }
    }

    return resultStatus;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null playlist,
   * a null or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast
   * instead.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // Initialize loader
    setStatus(PlaylistStatus.SAVING);
    // A loader wrapping the given playlist does the writing, and it replaces the field so that a
    // cancel in onStartCommand and the check in onDestroy act on this save.
    loader = new Playlist.PlaylistLoader(playlist);
    if(loader == null) return;

    // Save
    try
    {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);

      Intent savedBroadcast = new Intent();
      savedBroadcast.setAction(PLAYLIST_SAVED_BROADCAST);
      savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      savedBroadcast.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(savedBroadcast);
    }
    catch(IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Keeps the in-memory status for broadcasts and persists it with a synchronous commit, so
   * getStatus called right after this returns already sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    // Set status
    this.status = status;

    // Write status to prefs
    SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME_PREFIX, MODE_PRIVATE);
    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null)
      {
        editor.putString(STATUS_PREFS_KEY, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends ERROR_BROADCAST carrying the current status name, so callers set the specific error
   * status before calling. The filename and playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorBroadcast = new Intent();
    errorBroadcast.setAction(ERROR_BROADCAST);
    errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

    errorBroadcast.putExtra(EXTRA_STATUS, status.name());
    if(filename != null)
    {
      errorBroadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null)
    {
      errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(errorBroadcast);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Create broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader is not flagged cancelled while the status is SAVING, so destroying the service
    // does not mark an in-progress save as cancelled. A pending or running expander is cancelled
    // either way.
    if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if((expander != null) && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent != null)
    {
      String action = intent.getAction();
      if(ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The 24-hour default (86,400,000 ms) applies only when the intent lacks the extra;
        // createLoadIntent sets 0.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60000);

        if((filename == null) || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

          // Cancellation is checked first because a cancelled load also returns null and would
          // otherwise be reported as not loaded.
          if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if(playlist == null)
          {
            // Reached for missing, stale or failed playlists. The status extra tells receivers
            // which of those loadPlaylist recorded.
            Intent notLoadedBroadcast = new Intent();
            notLoadedBroadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
            notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
            notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedBroadcast);
          }
          else
          {
            if(playlist != null)
            {
              // Broadcast that playlist loaded
              Intent loadedBroadcast = new Intent();
              loadedBroadcast.setAction(PLAYLIST_LOADED_BROADCAST);
              loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // The playlist is stored before the broadcast so that receivers can fetch it through
              // getLoadedPlaylist.
              loadedPlaylist = playlist;
              loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
              loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(loadedBroadcast);
            }
          }
        }
      }
      else if(ACTION_EXPAND.equals(action))
      {
        // Expansion works on whatever loadedPlaylist currently holds, so a load or
        // setLoadedPlaylist must come first. With no playlist, it ends in ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = loadedPlaylist;
        if(playlist != null)
        {
          String playlistId = playlist.id;

          // Get extras
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving. A null filename passes this check, but savePlaylist
          // then reports ERROR_SAVING.
          boolean saveAfterExpanding = ("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Expand
          Playlist expandedPlaylist = null;
          if(cancelled)
          {
            // Broadcast that expansion was cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else
          {
            if(playlist != null)
            {
              Resources resources = getResources();
              if(resources != null)
              {
                // The expander takes the id and folder, and then the creator, info, annotation and
                // image, from the loaded playlist, so the expanded playlist keeps that metadata.
                // The four arrays supply the track data.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                if(expander != null)
                {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypesStrings = resources.getStringArray(trackTypesResId);

                  // Get playlist
                  expander.creator = playlist.creator;
                  expander.info = playlist.info;
                  expander.annotation = playlist.annotation;
                  expander.image = playlist.image;
                  expandedPlaylist = expander.expand(files, titles, descriptions, trackTypesStrings).build();
                }
              }
            }
          }

          // Checked before the result, so a cancel during expand is reported as
          // CANCELLED_EXPANDING even if a playlist was built.
          if((expander != null) && expander.isCancelled())
          {
            // Cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if(expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if(expandedPlaylist != null)
            {
              // Broadcast that playlist expanded
              Intent expandedBroadcast = new Intent();
              expandedBroadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
              expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // Replaces the shared playlist with the expanded one before broadcasting, so
              // receivers and any later save see the expanded version.
              loadedPlaylist = expandedPlaylist;
              expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(expandedBroadcast);
            }

            // Save expanded playlist
            if(saveAfterExpanding)
            {
              // Saving runs on the same worker thread, so the status moves from EXPANDED to SAVING
              // and then to SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if(ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves the shared loadedPlaylist. If none is loaded, savePlaylist reports ERROR_SAVING.
        savePlaylist(loadedPlaylist, filename);
      }
      else if(ACTION_CANCEL.equals(action))
      {
        // Handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
   * expander while onHandleIntent is still busy with earlier work. The cancel intent is still
   * passed to super and is later handled as a no-op.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if(intent != null)
    {
      String action = intent.getAction();
      if(ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if(loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null)
        {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which also cancels any pending or running work.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
