/*
 * Keeps an in-memory audio download cache (an AudioCacheMap keyed by source URI) for one named
 * cache file at a time, and drives the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. Requests arrive as start intents or through the MetadataTask methods
 * of the bound binder; results come back as local broadcasts to the four inner receivers, which
 * update the map and re-broadcast AudioCache events. The fields currentFile, savingFile and
 * loadingFile, plus the change and save timestamps, are shared by all of these paths and decide
 * what is saved, loaded or ignored. The static cacheMaps registry is how a map is handed to or
 * from the saver and loader by file name. onCreate must run before anything else, because it
 * creates broadcastManager and registers the receivers.
 */
package com.mivorio.dev616791.app601152;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Exposed to clients through ServiceBinder, so the MetadataTask overrides below run on whatever
 * thread calls them, while receiver callbacks arrive through LocalBroadcastManager.
 */
public class AudioCacheService extends Service implements MetadataTask {

    /**
     * Handles FileDownloader broadcasts. An event is acted on only if it was started under the
     * current cache file (its AUDIO_CACHE_FILENAME extra) or if its URI already has an entry in
     * the active map, so downloads that belong to no known cache are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String currentFile = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.AUDIO_CACHE_FILENAME");
            // The local currentFile holds the name sent with the download and shadows the field,
            // so the field has to be reached through AudioCacheService.this. A missing extra gives
            // false.
            final boolean isCurrentFile = (currentFile != null) && currentFile.equals(AudioCacheService.this.currentFile);

            if ("com.mivorio.dev616791.app601152.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // The hasEntry test lets a download started under another cache file still
                    // update this map when the same URI is present in it.
                    if (isCurrentFile || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Recording the URI as pending is what later lets DOWNLOADED, CANCELLED
                        // and ERROR know that this download is counted in activeDownloads and must
                        // call onDownloadFinished.
                        trackDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev616791.app601152.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.TO_PATH");
                        // The cached flag is set before the DOWNLOADED status, so the status
                        // change reported through cacheListener happens after the entry is already
                        // marked cached.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent travels inside the downloader's broadcast
                        // extras; it is only fired when the AUTOPLAY flag is also true.
                        if (intent.getBooleanExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false)) {
                            Parcelable parcelable = intent.getParcelableExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT");
                            if (parcelable != null) {
                                PendingIntent autoplay = (PendingIntent)parcelable;
                                try {
                                    // A cancelled PendingIntent is swallowed so that the cache
                                    // bookkeeping and broadcasts below still run.
                                    autoplay.send();
                                } catch(PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // queued has to be read before removePendingDownload, because removing the
                        // key makes isQueued false. onDownloadFinished then balances the increment
                        // that downloadFile made for this URI.
                        boolean queued = isCurrentFile || isQueued(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (queued)
                            onDownloadFinished();
                    }
                    // A download started under a different cache file is handed to
                    // AudioCacheUpdater with that file's name, so that file's cache can record it.
                    // This runs even when the block above also ran because the URI is in the
                    // active map. startUpdater does nothing if the name, URI or path is empty, for
                    // example when the extra was absent.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.TO_PATH");
                        startUpdater(currentFile, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.mivorio.dev616791.app601152.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.hasEntry(fromUri)) {
                        // Both sizes default to 0 when the extra is missing, which gives an empty
                        // progress bar rather than an exception.
                        long progressSize = intent.getLongExtra("com.mivorio.dev616791.app601152.extra.PROGRESS_BYTES", 0);
                        long fileSize = intent.getLongExtra("com.mivorio.dev616791.app601152.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.TO_PATH");
                        // The notification text stays empty when no target path was sent;
                        // otherwise only the last path segment is shown.
                        String toFile = "";
                        if (toPath != null)
                            toFile = fileNameOf(toPath);
                        // The shared builder is reused and notify is called with the same id that
                        // startForeground used, so the foreground notification is updated in place
                        // instead of a second one being added.
                        Notification notification = getNotificationBuilder()
                            .setContentText(toFile)
                            .setProgress((int)fileSize, (int)progressSize, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev616791.app601152.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.hasEntry(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Only downloads that are counted (current file or tracked as pending) end
                        // a foreground period; a status change alone does not touch
                        // activeDownloads.
                        if (isCurrentFile || isQueued(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
            if ("com.mivorio.dev616791.app601152.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.hasEntry(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorString = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on; otherwise an ERROR
                        // broadcast with an empty FILE extra is sent instead.
                        if ((errorString != null) && (errorString.length() > 0))
                            broadcastDownloadError(errorString);
                        else
                            broadcastGenericError();
                        // The pending entry is removed before onDownloadFinished, matching the
                        // DOWNLOADED path, so a later event for the same URI is not counted twice.
                        if (isCurrentFile || isQueued(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    };

    /**
     * Handles AudioCacheSaver results. Only the file named in savingFile is accepted; results for
     * an earlier save that was replaced by a newer startSaver call are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
                if ("com.mivorio.dev616791.app601152.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    // Recording the save time makes hasUnsavedChanges false until cacheListener or
                    // a load sets lastChangeTime again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Clearing savingFile lets startSaver accept the same name again; while it is
                    // set, a repeat save of that file is skipped.
                    savingFile = "";
                    // A load deferred in nextFile is started once the save has finished, and
                    // nextFile is cleared so that it runs only once.
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            if ("com.mivorio.dev616791.app601152.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            if ("com.mivorio.dev616791.app601152.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastGenericError();
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    };

    /**
     * Handles AudioCacheLoader results in two modes: merge-and-delete loads started by
     * mergeAndDeleteCache, and normal loads of the current cache file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev616791.app601152.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev616791.app601152.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeIntoCache returns false when the name is the current file or no map
                        // is registered for it; nothing is broadcast and lastChangeTime is left
                        // unchanged in that case.
                        if (mergeIntoCache(filename)) {
                            // Bumping lastChangeTime marks the merged data as unsaved, so the next
                            // saveCurrentIfChanged writes it to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // With replace set, activateCache takes the map the loader registered,
                        // hands the in-memory map to its merge call, and makes it the active
                        // cache, so entries added before the load finished are passed along.
                        activateCache(filename, true);
                        if (filename.equals(nextFile))
                            nextFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev616791.app601152.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            // In merge mode, a missing file is flagged in preferences so that mergeAndDeleteCache
            // skips that name from then on.
            if ("com.mivorio.dev616791.app601152.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev616791.app601152.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            }
            // Merge-mode errors are dropped; only a failure of the file being loaded reaches
            // listeners as a generic error.
            if ("com.mivorio.dev616791.app601152.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev616791.app601152.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            }
        }
    };

    /**
     * Handles AudioCacheUpdater results, keyed by the URI in the KEY extra and not by a cache file
     * name.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev616791.app601152.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.PATH");
                    // These AUTOPLAY extras are the ones startUpdater copied from the downloader's
                    // DOWNLOADED broadcast.
                    if (intent.getBooleanExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false)) {
                        Parcelable parcelable = intent.getParcelableExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT");
                        if (parcelable != null) {
                            PendingIntent autoplay = (PendingIntent)parcelable;
                            try {
                                autoplay.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The URI is pending only if this service tracked it (a DOWNLOADING event for
                    // a known entry); then the download is also finished and counted down.
                    // Otherwise only DOWNLOADED is re-broadcast.
                    boolean queued = isQueued(fromUri);
                    if (queued) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev616791.app601152.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // As with SAVED, only a tracked URI ends the foreground period; an untracked
                    // cancel or error changes nothing here.
                    if (isQueued(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
            if ("com.mivorio.dev616791.app601152.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isQueued(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    };

    /**
     * URIs with a download in flight. The field is null whenever the set is empty, and isQueued
     * checks for that.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the file that backs the active map; "" until changeCacheFile or a load response sets
     * it.
     */
    private String currentFile = "";
    /**
     * File being saved right now, "" when no save is running; set to "" in onCreate and onDestroy.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * A load to run after the current save finishes; "" means nothing is deferred.
     */
    private String nextFile = "";
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds; the map has unsaved changes
     * when the change time is later than the save time.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloadFile calls not yet balanced by onDownloadFinished; the service stays in
     * the foreground while it is above zero.
     */
    private int activeDownloads;
    /**
     * Optional extra listener that receives each status change after the STATUS_CHANGE broadcast
     * is sent.
     */
    private MetadataTask.CacheEventListener statusListener;

    /**
     * Created in onCreate; every broadcast helper and receiver registration depends on it.
     */
    LocalBroadcastManager broadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Static, so the saver, loader and updater services in the same process can fetch a map by
     * file name through getCacheMap. The ConcurrentHashMap allows those lookups from other
     * threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Creates the registry on first use. A null cache removes the name, and an empty or null name
     * is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, when nothing has been registered yet, or for an unknown
     * name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
            cacheMap = cacheMaps.get(filename);

        return cacheMap;
    }

    /**
     * Saves only when the map changed after the last recorded save, for the current file.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * Receives delete results from the map: success broadcasts DELETED with URI and path, and
     * failure broadcasts an ERROR whose message is formatted with the path.
     */
    private AudioCacheMap.DeleteResultListener mapListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else {
                String errorString = getString(R.string.unable_to_delete_file, toPath);
                broadcastError(fromUri, errorString);
            }
        }
    };

    /**
     * The active map. activateCache and mergeIntoCache replace it, and onDestroy sets it to null,
     * which is why the MetadataTask methods check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    @Override
    public void onCreate() {
        super.onCreate();

        // broadcastManager must exist before the receivers are registered and before any broadcast
        // helper is called.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Initialises NetworkState, which downloadFile and deleteCachedFile query before they
        // start any work.
        NetworkState.init(this);
        // Downloads go to this app's music folder on external storage, or to its private files
        // while no external storage is mounted.
        File musicDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        AudioCacheMap.downloadDir = ((musicDir != null) ? musicDir : getFilesDir()).getPath();

        // From API 26 a notification must name an existing channel; this creates the "audio_cache"
        // channel that getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_LOW;

            final String channelName = getString(R.string.audio_manager_notification_channel);
            final NotificationChannel notificationChannel =
                new NotificationChannel("audio_cache", channelName, importance);

            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // AudioCacheMap.EMPTY is replaced with a new map so that entries are never written into
        // that shared instance.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
            cache = new AudioCacheMap(mapListener);
        // Attaching cacheListener makes every status change mark the cache as changed and
        // broadcast it.
        cache.stateListener = cacheListener;

        // Each receiver is created and registered only if it is not already there, so onCreate
        // never registers the same receiver twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev616791.app601152.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev616791.app601152.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev616791.app601152.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev616791.app601152.FileDownloader.broadcast.ERROR");
            // All AudioCache broadcasts in this service add CATEGORY_DEFAULT, and the filters list
            // it too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev616791.app601152.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev616791.app601152.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // An empty savingFile means no save is running, so the first startSaver call is
                // accepted.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev616791.app601152.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev616791.app601152.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev616791.app601152.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // An empty loadingFile means no load is running, so the first loadFile call is
                // accepted.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev616791.app601152.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev616791.app601152.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results that arrive after this point, including the
        // SAVED reply to the save below, no longer reach this service.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save uses the current file name and map; it goes through startSaver, so it is
        // skipped if that same file is already being saved.
        saveCurrentIfChanged();
        if (cache != null) {
            // The map can stay reachable through the static registry, so its listeners are
            // detached to stop it from calling back into this destroyed service.
            cache.stateListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service, which clients use as a
        // MetadataTask.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing here beyond having the
     * service started. START_NOT_STICKY means the system does not restart the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev616791.app601152.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev616791.app601152.AudioCache.action.SAVE_CACHE")) {
            // An empty FILENAME extra falls back to the current file; if both are empty,
            // startSaver ignores the request.
            String filename = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0))
                    filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges is true;
            // without it, the map is always saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev616791.app601152.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.mivorio.dev616791.app601152.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE: an empty name uses currentFile, and loadFile ignores an
            // empty result.
            String filename = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0))
                    filename = currentFile;
            }
            loadFile(filename);
        }
        else if (action.equals("com.mivorio.dev616791.app601152.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD")) {
            // A null FROM_URI reaches downloadFile, whose checks turn it into a finished,
            // unsuccessful request.
            String fromUri = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev616791.app601152.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev616791.app601152.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Persists "notfound_" plus the file name as true in the "AudioCacheService" preferences;
     * apply writes asynchronously. An empty or null name is ignored.
     */
    private static void markNotFound(final Context context, final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name, because AudioCacheSaver gets only the name in its
     * intent and must find the map through getCacheMap. A second save of the file already being
     * saved is skipped. A save of another file replaces savingFile, so the earlier save's reply is
     * then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) &&
            (cacheMap != null) && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.mivorio.dev616791.app601152.extra.FILENAME", filename);
            savingFile = filename;
            // Started as a foreground service through ContextCompat, which falls back to
            // startService before API 26.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map registered for filename the active cache, or starts loading it when none is
     * registered. With replace, the current map is passed to the registered map's merge first,
     * unless both are the same object.
     */
    private void activateCache(String filename, boolean replace) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap != null) {
            // Both listeners are rebound, because a map registered by another component may carry
            // none or old ones.
            cacheMap.deleteListener = mapListener;
            cacheMap.stateListener = cacheListener;
            if (replace && (cache != null)) {
                if (cacheMap != cache)
                    cacheMap.merge(cache);
            }
            cache = cacheMap;
        }
        else {
            // No registered map yet: an empty map is registered and made active immediately, and
            // the loader's LOADED reply later calls activateCache again, which then finds this
            // registered map.
            cache = new AudioCacheMap(mapListener);
            cache.stateListener = cacheListener;
            registerCacheMap(filename, cache);
            loadFile(filename);
        }
        // currentFile changes in both branches, even while the load is still running.
        currentFile = filename;
    }

    /**
     * Every status change from the active map bumps lastChangeTime, so hasUnsavedChanges becomes
     * true and the next conditional save writes the map.
     */
    private CacheEventListener cacheListener = new CacheEventListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState newState) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(fileName, newState);
            if (statusListener != null)
                statusListener.onStatusChanged(fileName, newState);
        }
    };

    /**
     * The MetadataTask setters forward to the active map and are silently dropped after onDestroy
     * has set cache to null.
     */
    @Override
    public void setCacheFlag(String filename, boolean flag) {
        if (cache != null) {
            cache.setCached(filename, flag);
        }
    }

    @Override
    public void setStatus(String filename, CacheItem.CacheState newState) {
        if (cache != null) {
            cache.setStatus(filename, newState);
        }
    }

    @Override
    public void setProgress2(String filename, int progress) {
        if (cache != null) {
            cache.setProgress(filename, progress);
        }
    }

    /**
     * Starts AudioCacheLoader for a file unless that same file is already loading; the result
     * arrives in AudioCacheLoaderReceiver. A pending nextFile with the same name is cleared, since
     * it is now being loaded.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev616791.app601152.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(nextFile))
                nextFile = "";
        }
    }

    /**
     * Switching files takes three routes. Same name: nothing to do. No current file: activateCache
     * with replace, so entries gathered before any file existed are kept. Otherwise, for example
     * from "a" to "b": "a" is registered and saved, then "b" is activated without merging, either
     * from its registered map or by loading it.
     */
    @Override
    public void changeCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile))
                    return; // if new name is same as current, everything is already done
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    activateCache(filename, true);
                    return;
                }
                registerCacheMap(currentFile, cache); // keep this file's cache available to the saver
                saveCache(currentFile);
            }
            activateCache(filename, false);
        }
    }

    /**
     * Strictly later: at start both are 0, so a fresh service reports no unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Runs after a merge-and-delete load has put the other file's map into the registry. That map
     * is made the active cache under currentFile, after being handed the old active map to merge,
     * and its source file is then deleted, flagged as not found and dropped from the registry. It
     * returns true only when a registered map was found for a name other than the current one.
     */
    private boolean mergeIntoCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFile)) {
            // take data from temp map, then delete original file
            AudioCacheMap cacheMap = getCacheMap(filename);
            if (cacheMap != null) {
                if (cacheMap != null) {
                    cacheMap.deleteListener = mapListener;
                    cacheMap.stateListener = cacheListener;
                    if ((cacheMap != cache) && (cache != null))
                        cacheMap.merge(cache);
                    cache = cacheMap;
                    registerCacheMap(currentFile, cache);
                }

                // getFileStreamPath resolves the name inside the app's private files directory,
                // the same place the cache file names refer to.
                File temp = getFileStreamPath(filename);
                final String path = temp.getAbsolutePath();
                if (temp.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteTaskCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            // nothing to do once the temporary file is handled
                        }
                    });
                    deleteTask.execute(path);
                }
                // The name is flagged whether or not the asynchronous delete succeeds, so
                // mergeAndDeleteCache will not try to load it again.
                markNotFound(AudioCacheService.this, filename);

                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                    cacheMaps.remove(filename);

                return true;
            }
        }

        return false;
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in another cache file. It returns
     * without doing anything if the file name, URI or path is empty.
     */
    private void startUpdater(String currentFile, String key, String path, Intent oldIntent) {
        if ((currentFile == null) || currentFile.isEmpty() || (key == null) || key.isEmpty()
                || (path == null) || path.isEmpty())
            return;
        Intent intent = new Intent("com.mivorio.dev616791.app601152.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (oldIntent != null) {
            // All extras of the downloader's broadcast are copied, including AUTOPLAY and
            // AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver reads back from the updater's SAVED
            // broadcast.
            Bundle extras = oldIntent.getExtras();
            intent.putExtras(extras);
        }
        // These three extras are put after the copy, so they override any values of the same name
        // taken from the old intent.
        intent.putExtra("com.mivorio.dev616791.app601152.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.KEY", key);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The lookups fall back to false, "" or CacheItem.empty() when no active map exists, so
     * callers never get a null map.
     */
    @Override
    public boolean hasEntry(String key) {
        if (cache != null)
            return cache.hasEntry(key);
        else
            return false;
    }

    @Override
    public boolean isCached(String key) {
        if (cache != null)
            return cache.isCached(key);
        else
            return false;
    }

    @Override
    public String getCachedPath(String key) {
        if (cache != null)
            return cache.getPath(key);
        else
            return "";
    }

    @Override
    public CacheItem getCacheItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        else
            return CacheItem.empty(); // empty item
    }

    /**
     * Returns the last path segment: "/music/a.mp3" gives "a.mp3" and "C:\\x\\b.ogg" gives
     * "b.ogg". Backslashes are searched only when there is no forward slash; a name with no
     * separator comes back unchanged, and null gives "".
     */
    private static String fileNameOf(String s) {
        if (s == null)
            return "";
        int pos = s.lastIndexOf('/');
        if (pos < 0)
            pos = s.lastIndexOf('\\');
        if (pos >= 0)
            s = s.substring(pos + 1);

        return s;
    }

    /**
     * Returns true when a delete was started or the entry was reset, not when the file is already
     * gone, because the delete runs asynchronously. Nothing happens, and false is returned,
     * without an active map, for an empty key, while the network is unavailable, or when the key
     * is not cached.
     */
    @Override
    public boolean deleteCachedFile(final String key) {
        boolean success = false;
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            if (NetworkState.isAvailable()) {
                if (cache.isCached(key)) {
                    final String path = cache.getPath(key);
                    if ((path != null) && (path.length() > 0)) {
                        File existing = new File(path);
                        if (existing.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteTaskCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    // On success the entry is marked not cached and READY and
                                    // DELETED is broadcast; on failure an ERROR with the formatted
                                    // message is sent and the entry is left unchanged.
                                    if (success) {
                                        cache.setCached(key, false);
                                        cache.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        String errorString = getString(R.string.unable_to_delete_file, path);
                                        broadcastError(key, errorString);
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        }
                        else {
                            // The file is already missing, so the entry is reset directly, with no
                            // DELETED broadcast.
                            cache.setCached(key, false);
                            cache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    // success is also set when the cached path is empty, even though nothing was
                    // changed then.
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Queues a plain download: the file already in the cache is reused, and nothing is played
     * afterwards.
     */
    @Override
    public boolean queueDownload(String key) {
        return downloadFile(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are sent to FileDownloader's CANCEL action; any outcome
     * comes back through FileDownloaderReceiver's CANCELLED or ERROR handling.
     */
    @Override
    public void cancelDownload(String key) {
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            CacheItem.CacheState state = cache.getStatus(key);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.mivorio.dev616791.app601152.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", key);
                long now = System.currentTimeMillis();
                intent.putExtra("com.mivorio.dev616791.app601152.extra.TIMESTAMP", now);
                intent.putExtra("com.mivorio.dev616791.app601152.extra.AUDIO_CACHE_FILENAME", currentFile); // save current file so we know if download is current or not even
                // if we change the file while download is in progress
                startService(intent);
            }
        }
    }

    /**
     * An already pending key returns true without touching the counter. Otherwise activeDownloads
     * is incremented and the foreground notification shown before any check, so every other path
     * must end in onDownloadFinished: the cached and failure paths call it at once, and a started
     * download waits for a downloader or updater broadcast.
     */
    @Override
    public boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(key))
            return true;

        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            // A cached entry whose file no longer exists falls through and is downloaded again.
            if (!overwrite && cache.isCached(key)) {
                String path = cache.getPath(key);
                File existing = new File(path);
                if (existing.exists()) {
                    cache.setStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    onDownloadFinished();
                    return true;
                }
            }
            if (NetworkState.isAvailable()) {
                cache.setStatus(key, CacheItem.CacheState.QUEUED);
                File downloadDir = new File(cache.getDownloadDir());
                // The download directory is created if needed, because the downloader is given a
                // path inside it.
                downloadDir.mkdirs();
                // A new target path is generated and stored, and the intent then reads it back
                // through getPath.
                String tempFile = cache.createFilePath(key);
                cache.setPath(key, tempFile);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev616791.app601152.extra.TO_PATH", cache.getPath(key));
                intent.putExtra("com.mivorio.dev616791.app601152.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", autoplay);
                // Passing the current file name lets the receiver tell later whether the result
                // belongs to the active map or must go to AudioCacheUpdater.
                intent.putExtra("com.mivorio.dev616791.app601152.extra.AUDIO_CACHE_FILENAME", currentFile); // save current file so we know if download is current or not even
                // if we change the file while download is in progress
                long now = System.currentTimeMillis();
                intent.putExtra("com.mivorio.dev616791.app601152.extra.TIMESTAMP", now);
                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always gets OVERWRITE false; the overwrite parameter only decides
                // whether the cached-file shortcut above is skipped.
                intent.putExtra("com.mivorio.dev616791.app601152.extra.OVERWRITE", false);
                ArrayList<String> badTypes = new ArrayList<>();
                // Responses typed text/html are listed as unacceptable for the downloader.
                badTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev616791.app601152.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                startService(intent);
                // Tracked right after starting, so the DOWNLOADED, CANCELLED or ERROR broadcast
                // for this key is counted down.
                trackDownload(key);
                return true;
            }
        }

        // Reached without an active map, with an empty key, or with no network; the increment
        // above is undone at once.
        onDownloadFinished();
        return false;
    }

    /**
     * Builds the shared builder once, with the "audio_cache" channel id; callers change its
     * content text and progress before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Null-safe, since pendingDownloads is null whenever no download is pending.
     */
    boolean isQueued(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * The set is dropped when it becomes empty, keeping the rule that an empty set is stored as
     * null.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    private void trackDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Counts one download as finished and clamps at zero. For example, with two downloads the
     * first brings the count from 2 to 1 and the service stays in the foreground; the second
     * brings it to 0, saves the current file if it changed, and removes the notification.
     */
    private void onDownloadFinished() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Starts a merge-and-delete load of another cache file, so its entries are folded into the
     * active map by mergeIntoCache. Names flagged as not found and the current file are skipped.
     */
    public void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", 0);
            boolean notFound = (prefs != null) && prefs.getBoolean("notfound_" + filename, false);
            if (!notFound) { // do not even try loading files that are not found
                if (!filename.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev616791.app601152.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev616791.app601152.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Each broadcast helper sends through LocalBroadcastManager, so only receivers in this process
     * get it, and adds CATEGORY_DEFAULT to match the filters.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev616791.app601152.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev616791.app601152.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev616791.app601152.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev616791.app601152.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state goes as its enum name in STATUS and the URI under FILE, so receivers must turn the
     * name back into a CacheState.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheState newState) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev616791.app601152.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.STATUS", newState.name());
        intent.putExtra("com.mivorio.dev616791.app601152.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev616791.app601152.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String key, String errorString) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev616791.app601152.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE", errorString);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this ERROR carries no FILE extra, and broadcastGenericError sends
     * FILE as "" without any message; receivers must expect all three forms.
     */
    private void broadcastDownloadError(String errorString) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev616791.app601152.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE", errorString);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev616791.app601152.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev616791.app601152.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev616791.app601152.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
}
