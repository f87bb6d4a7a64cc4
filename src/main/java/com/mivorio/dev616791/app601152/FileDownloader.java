/*
 * Downloads one URI per queued intent to a file or directory on the IntentService worker thread,
 * and reports each stage (downloading, progress, downloaded, cancelled, error) as local broadcasts
 * that repeat the request's extras. onStartCommand runs on the main thread and handles cancel
 * intents at once by raising the shared cancelled flags. Download requests are queued to
 * onHandleIntent, which reads the extras, calls download and picks the final broadcast. download
 * holds a Wi-Fi lock around an HttpFetcher transfer and routes progress through a
 * DownloadListener, whose onProgress return value hands the cancel flag back to the transfer.
 */
package com.mivorio.dev616791.app601152;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate, and every broadcast goes through it, so events stay inside this app's
     * process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand writes or reads them on the main thread
     * while onHandleIntent uses them on the worker.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced at the start of each download; onStartCommand and onDestroy reach through it to
     * flag the running transfer, so it refers to the current or last download's listener.
     */
    volatile DownloadListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets a transfer still running on the worker see the stop at its next
        // progress callback.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download request.
        if ("com.mivorio.dev616791.app601152.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Gets data from the incoming Intent
        cancelled = false;
        sourceUri = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev616791.app601152.extra.TIMESTAMP", 0);
        String targetPath = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.mivorio.dev616791.app601152.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so without this extra an existing target is fetched again.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev616791.app601152.extra.OVERWRITE", true);
        // Check for valid parameters
        if (sourceUri == null || targetPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // Start download
        File file = download(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancelled is checked before the result, so a stopped transfer reports CANCELLED even
        // when download returns its file; a null file means download has already broadcast an
        // error.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }
        if (file != null)
            broadcastDownloaded(sourceUri, file.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel if requested
        if (intent != null) {
            String intentAction = intent.getAction();
            if (intentAction != null && intentAction.equals("com.mivorio.dev616791.app601152.FileDownloader.action.CANCEL")) {
                String targetUri = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev616791.app601152.extra.TIMESTAMP", 0);
                boolean timestampMatches = true;
                // A cancel older than the running download's timestamp is ignored, and zero on
                // either side skips the check. Example: with a download stamped 500, a cancel
                // stamped 400 is ignored, while 600 or 0 matches.
                if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp)
                    timestampMatches = false;
                // A cancel without FROM_URI stops whatever is running; otherwise the URI must be
                // non-empty and equal the current sourceUri, so a cancel for another URI is
                // dropped.
                if (targetUri == null
                        || (targetUri.length() > 0 && targetUri.equals(sourceUri) && timestampMatches)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(sourceUri, intent);
                    // No need to run again so stop the service.
                    stopSelf();
                }
            }
        }
        // Cancel intents are still passed on and queued, which is why onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    private File download(String uri, String filePath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                          boolean overwrite, Intent originalIntent) {
        if (uri == null || filePath == null)
            return null;
        File file = new File(filePath);
        // A directory target gets a file name guessed from the URI; a null guess throws.
        if (file.isDirectory()) {
            String fileName;
            fileName = URLUtil.guessFileName(uri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, fileName);
        }
        // Without overwrite, an existing file is returned untouched and onHandleIntent then
        // reports it as downloaded.
        if (!overwrite && file.exists()) {
            return file;
        }
        WifiManager.WifiLock wifiLock;
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock
                // regardless of how often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // Announce the download, then open the connection
            String targetFile = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev616791.app601152.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // Request extras are copied first so FROM_URI and TO_PATH below override them,
                // TO_PATH with the resolved absolute path.
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", uri);
            intent.putExtra("com.mivorio.dev616791.app601152.extra.TO_PATH", targetFile);
            broadcastManager.sendBroadcast(intent);
            // A fresh listener per download, holding a copy of the request intent for its progress
            // broadcasts.
            progressListener = new DownloadListener(uri, new Intent(originalIntent));
            HttpURLConnection urlConnection;
            urlConnection = HttpFetcher.open(uri, acceptHeader, null, 30000, 60000);
            if (urlConnection != null) {
                // A rejected content type becomes a FileNotFoundException, which the IOException
                // handler turns into an error broadcast and a null result.
                if (unacceptableMimeTypes == null || !HttpFetcher.hasUnacceptableContentType(urlConnection, unacceptableMimeTypes))
                    HttpFetcher.download(urlConnection, file, progressListener);
                else
                    throw new FileNotFoundException("Unacceptable content-type.");
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), originalIntent);
        } finally {
            // Released in finally so the lock is freed after success, an I/O failure or an
            // unchecked exception.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastDownloaded(String uri, String path, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev616791.app601152.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String uri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev616791.app601152.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message comes from the caught exception and may be null.
     */
    private void broadcastError(String uri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev616791.app601152.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Bridges HttpFetcher's transfer callbacks to progress broadcasts and carries the cancel flag,
     * which the main thread sets, hence volatile.
     */
    private final class DownloadListener implements HttpFetcher.TransferListener {

        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        DownloadListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long total) {
            // Kept for progress broadcasts and for sizing chunks in getChunkSize.
            totalBytes = total;
        }
        @Override
        public final boolean onProgress(long progress) {
            // Progress is broadcast only while not cancelled, and the flag is returned so the
            // transfer learns of a cancel at each callback.
            if (!cancelled)
                FileDownloader.this.broadcastProgress(fromUri, progress, totalBytes, originalIntent);
            return cancelled;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total download, but at least 2 MiB.
            return Math.max( (int)(totalBytes * 0.05), 2097152);
        }
    }

    /**
     * Each progress event repeats the request extras plus the bytes so far and the listener's
     * total.
     */
    private void broadcastProgress(String uri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev616791.app601152.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev616791.app601152.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
