/*
 * Shows a radio playlist in a list, drives playback through a bound audio service and keeps an
 * audio cache service in step with that list. The playlist comes from a separate playlist-manager
 * service: onCreate either asks it to load a saved copy or builds the list straight from resource
 * arrays, and the manager answers through local broadcasts that hand over a shared Playlist
 * object, which this screen adopts, passes to the audio service and shows. Player events travel
 * the other way as local broadcasts that update the title, seek bar, time label and play/pause
 * buttons, but only while the service holds this same playlist. Services are bound and receivers
 * registered in onStart and released in onStop, so the service and view fields may be null between
 * those calls. Ringtone, notification and alarm actions pass through a chain of write-settings and
 * storage permission checks that parks the action and item index in two pending fields until the
 * result returns.
 */
package com.mivorio.dev616791.app601152;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio169889 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the literal "material" as it stands.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds -1 until onCreate resolves it once through AppInfo; both share actions use it for the
     * fallback text that names the app when no track can be described.
     */
    int appNameId = -1;
    private Playlist playlist;
    /**
     * With pendingItemIndex, this parks an action id (1 ringtone, 2 notification, 3 alarm) and a
     * list position while a permission dialog or system settings screen is open. A value of -1 in
     * either field means nothing is pending, and each path that ends a request, granted or not,
     * sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Overwritten in every onStart from PodcastPreferences, so the value given here only lasts
     * until the first start.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so a new message replaces the text of the toast
     * on screen instead of queuing a second toast behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Default colour for the control icons and labels until applyToolbarTheme resolves one from
     * the toolbar theme or from a swatch handed to onToolbarSwatchReady.
     */
    private int toolbarTextColor = -536870913;    // 0xDFFFFFFF
    /**
     * applyToolbarTheme first copies the text colour here, then replaces it with the theme's
     * accent colour whenever a toolbar theme attribute resolves.
     */
    private int toolbarTint = -536870913;    // 0xDFFFFFFF
    /**
     * Becomes true only inside onServiceConnected. serviceStarted, by contrast, marks that
     * bindService has already been called, so onStart does not bind a second time while the first
     * connection is still pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These four flags gate the context-menu entries, and onContextItemSelected checks them again
     * before acting. With the values set here, the ringtone, notification and alarm entries are
     * not added while share is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Decides whether the toolbar share action is pinned as always shown or removed from the
     * options menu in onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Assigned in onCreate; several handlers call recyclerView.getAdapter() without a null check,
     * so they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog (id 2) should be on screen. It is saved and restored across
     * recreation, so onPrepareDialog can fill the dialog again, and onCreate uses it to ask for a
     * fresh playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; captured from the live view in
     * onSaveInstanceState, reapplied after layout in onPrepareDialog and reset to 0 whenever new
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * The text the info dialog displays; onPrepareDialog hides the heading, divider and text of
     * any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable so a recreated screen knows a lookup was under way, and it is cleared when the
     * lookup finishes or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Holds whichever of the stream, asset or URL lookups is running, so that cancelling dialog 3
     * or destroying the screen can cancel it; it is set back to null when the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Created on the thread that constructs the activity, so the runnables posted to it run there;
     * the dialog changes in showTrackInfo and onPrepareDialog rely on that.
     */
    private final Handler handler = new Handler();
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and clears the field.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Taken from the return value of bindService in onStart rather than from the connection
     * callback, so it also decides whether onStop must call unbindService.
     */
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the service bindings
     * it reads.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * A URL that produced no metadata; isNewHtml refuses it so a live-stream lookup is not
     * repeated. It is saved under the key "LastBad7Html", and volatile gives visibility of writes
     * across threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * picks load versus direct build in onCreate, whether onStop saves the list and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start once both the playlist and the service are ready; onCreate
     * clears it, and onServiceConnected and refreshPlaylistView clear it once they act.
     */
    private boolean pendingAutoPlay;
    /**
     * Set just before a configuration change in onRetainCustomNonConfigurationInstance and cleared
     * again in every onPause.
     */
    private boolean stateRetained;

    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable, so only
     * manager-expanded playlists get a refresh action.
     */
    private boolean needRefreshAction;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. It is saved
     * across recreation and compared with the "no track" string to decide when the title may be
     * blanked.
     */
    private String statusText;
    /**
     * Set when an expansion starts before the options menu exists; onCreateOptionsMenu then starts
     * the refresh animation as soon as it finds the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until the options menu is created, and null again whenever needRefreshAction removed
     * the item from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Blink phase for the time label: the blinker's runnable applies it and then flips it on each
     * tick.
     */
    private boolean timeVisible = false;
    /**
     * List index from the "AutoPlayTrack" intent extra, -1 meaning none. Whichever of
     * onServiceConnected and refreshPlaylistView runs first with both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * This screen's own cache file. On connecting to the cache service, its entries are merged
     * into the shared cache file and the file is deleted.
     */
    private static final String CURRENT_DB_NAME = "Radio169889_cache.dat";

    /**
     * Null until cacheConnection connects. CacheSyncTask needs it; the download and delete menu
     * actions fall back to startService intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private MetadataTask pendingTask;

    /**
     * Taken from the binder in onServiceConnected; onDestroy also clears it. onServiceDisconnected
     * does not, so a non-null value does not by itself prove the connection is still live.
     */
    private AudioService audioService;    // null if not bound
    /**
     * These view fields are looked up lazily with findViewById and then cached; onStop clears
     * trackTitleView and seekBar, and playTrack clears trackTitleView, so they are looked up again
     * the next time they are needed.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio169889_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds "radio_event": the lower-cased literal "Radio" followed by "_event". The callers
     * ignore the returned value.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A fixed preferences file addressed by name, separate from the activity-private file used by
     * saveListPosition; it holds the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev616791.app601152.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the shuffle mode on this screen's playlist and, separately, on the service's playlist,
     * since the two may be different objects. It then stores the enum name under PLAYLIST_MODE and
     * shows msg only when it is non-empty, so options-menu callers pass null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        // Save the shuffle mode in the app settings.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously and returns once the value is stored, so the saved
                // mode is on disk before the toast appears.
                editor.commit();
            }
        }

        // Display a toast to state the shuffle mode
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service is told through setRepeatMode while the local playlist field is set directly;
     * the mode is then stored under REPEAT_MODE. The repeat toggle button passes a message, the
     * menu items pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save the repeat mode in the app settings.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display a toast to state the repeat mode
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Does nothing while layoutManager is null. Otherwise it stores the first fully visible row,
     * the player state and the current index in activity-private preferences; refreshPlaylistView
     * later scrolls back to the stored listIndex.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save the list position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
            // visible, for example with an empty list, and the stored index then falls back to 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and to save
     * the result to the JSON file. The answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast to
     * PlaylistManagerReceiver, which stops the refresh animation that updateRefreshItem starts
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169889.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio169889_PlaylistManager.class);

        // The skeleton carries only the path, source, modes and id; the track data travels as
        // resource ids in the intent extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio169889/radio_playlist_601152_616791_169889";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here, but PlaylistManagerReceiver copies the screen's current repeat
        // mode onto the expanded list when it arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Same id as the directly built playlist in onCreate, so both routes produce playlists
        // that carry the class name as their id.
        expander.id = this.getClass().getName();
        Playlist newPlaylist = expander.build();

        // Stored in the manager's shared slot before startService is called, so the shared object
        // is already in place when the service receives the intent.
        Radio169889_PlaylistManager.setSharedPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169889_track_files);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169889_track_titles);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169889_track_descriptions);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169889_track_types);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169889_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * True only when the service and a playlist both exist and isSameAs matches them. Receivers
     * and button updates check it so that player events for any other playlist leave this screen's
     * controls alone.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the live service
     * state, off the main thread. It returns true when any entry changed, and onPostExecute then
     * redraws the list. The activity field must be set before execute, because doInBackground
     * reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio169889 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // With no playlist or no cache service the pass does nothing and returns false, so the
            // list is not redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network permissions are sampled once per pass; a change during the loop is
                // seen only on the next run.
                boolean autoCache = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is taken from the service only when this playlist is the
                    // one loaded there; otherwise AudioItem.empty() is what each item is matched
                    // against.
                    AudioItem current = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The playlist size is read once; the loop also stops between items as soon as
                    // the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.matches(current);

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry is unpinned when caching is not allowed or its
                                // file no longer exists, and the pass is flagged as changed.
                                if (cacheItem.cached) {
                                    // The file is permanently cached. But if the cached file
                                    // is missing, mark it unpinned.
                                    if (!autoCache || !activity.isCachedFileReadable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = autoCache && activity.isCachedFileReadable(cacheItem.fileName);
                                    if (cachedFileExists) {
                                        // The cached file exists. Pin it.
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        // Missing cache file. The file needs to be re-downloaded.
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are handed to the downloader only when
                                // auto-download is allowed and the item is downloadable and not
                                // live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Download the file.
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsCurrent || !itemIsCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Update the status of the current file from the AudioService state
                            if (playlistIsCurrent && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // The file is permanently cached. But if the cached file
                                    // is missing, mark it unpinned.
                                    boolean cachedFileExists = autoCache && activity.isCachedFileReadable(cacheItem.fileName);
                                    if (!cachedFileExists) {
                                        activity.audioCacheService.setCacheFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = autoCache && activity.isCachedFileReadable(cacheItem.fileName);
                                    if (cachedFileExists) {
                                        // The cached file exists. Pin it.
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        // Missing cache file. The file needs to be re-downloaded.
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the pass and does nothing if the task was cancelled;
         * otherwise a true result redraws every row through notifyDataSetChanged.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean refreshView = (Boolean) o;
            if (!isCancelled()) {
                if (refreshView && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid with a non-null item, that the item is not live and, for the ringtone type only, that
     * the device has a phone; then it hands the item, the folder and the type to
     * SetRingtoneService. Each failed check shows its own toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (storageAvailable) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    boolean isLiveStream = item.type.isLive();
                    if (!isLiveStream) {
                        boolean canSet = true;
                        // Notification and alarm types skip the phone check; only TYPE_RINGTONE is
                        // refused on a device that hasPhone reports as phoneless.
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            canSet = false;
                        }
                        if (canSet) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager types, so ringtoneType must be one of them.
                        String error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String unable = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the "no track"
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {

        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * textColorOverride -1 means take the text colour from the toolbar theme; if the theme
     * attribute does not resolve, toolbarTextColor keeps its previous value. onCreate passes -1
     * and onToolbarSwatchReady passes the swatch's text colour.
     */
    private void applyToolbarTheme(int textColorOverride) {

        int color = textColorOverride;
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context style = ThemeUtils.createThemedContext(this, themeResId);
                color = ThemeUtils.getTextColor(style);
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = color;
        }
        // Set the drawing tint of the controls
        toolbarTint = toolbarTextColor;
        // The theme attribute is resolved a second time, independently of the branch above, to
        // derive the accent tint from the chosen text colour.
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context style = ThemeUtils.createThemedContext(this, themeResId);
            toolbarTint = ThemeUtils.getAccentColor(style, toolbarTextColor);
        }

        // The play, pause and stop icons and both labels all take toolbarTextColor; SRC_IN keeps
        // each icon pixel's alpha and replaces its colour, so the icon shapes stay as drawn.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // Set the tint of the play button
            playIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            // Set the tint of the pause button
            pauseIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            // Set the tint of the stop button
            stopIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the current playlist in the manager's shared slot, then starts the SAVE action; the
     * outcome arrives as PLAYLIST_SAVED or ERROR, and neither broadcast changes this screen.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169889.PlaylistManager.action.SAVE",
                null, this, Radio169889_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169889_playlist.json");
        Radio169889_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause is shown only when playing is true and the service holds this playlist; otherwise play
     * is shown. Exactly one of the two buttons is visible once both are found.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPause = false;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        }
        // Toggle the visibility of the pause and play buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager for the saved JSON copy, passing maxAgeMillis as is. The answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     * Callers pass 0 or 86400000 ms, which is 24 hours.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169889.PlaylistManager.action.LOAD",
                null, this, Radio169889_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169889_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Parks the action and index, then asks the user. On OK the system write-settings screen opens
     * for this package with request code 50, and onActivityResult resumes through
     * ensureStoragePermission when the permission was granted. Cancel, the negative button and
     * dismissal clear the pending pair.
     */
    private void requestWriteSettingsPermission(int actionId, int itemIndex) {

        pendingRequestCode = actionId;
        pendingItemIndex = itemIndex;

        // We are missing the WRITE_SETTINGS permission. Start the
        // WRITE_SETTINGS permission activity.
        String okMsg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(okMsg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent write_settings_intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package name is a literal here and must match the app's own
                                // package, or the settings screen opens for a different app.
                                write_settings_intent.setData(Uri.parse("package:" + "com.mivorio.dev616791.app601152"));
                                startActivityForResult(write_settings_intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names; any other value
     * throws IllegalArgumentException instead of returning a name.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    /**
     * Builds the share text passed to the listening_to string. With a title: the title, then the
     * non-empty artist, album and year in parentheses separated by commas, then a space and the
     * uri when hasUrl holds. Example: title T, artist A, empty album, year Y gives "T (A, Y)".
     * Without a title only the uri is used; with a null item the title stays empty.
     */
    private String describeItem(AudioItem item) {

        String desc = "";
        String title = "";

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three parts is
                // non-empty, so a bare title gets no "()".
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title = title + album;
                            if (haveYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        desc = getString(R.string.listening_to, title);

        return desc;
    }

    /**
     * Prefers the screen's playlist mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists; the PLAYLIST_MODE value saved in preferences is not read here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Clears the lookup state at once, then posts the dialog work: it removes progress dialog 3,
     * fills the info fields, resets the scroll offset and shows dialog 2. The lookup callbacks and
     * the asset failure path call it.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo streamInfo) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Only stream data is filled in here; artist, album and year are blanked. ShoutcastInfo.empty()
     * is compared by reference. With a song title, the title becomes the item title, a blank
     * line, then the song title.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo streamInfo) {

        String streamInfoString;
        if (streamInfo != null && streamInfo != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newLine + newLine + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            streamInfoString = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            streamInfoString = "";
        }
        trackInfoShoutcast = streamInfoString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * False for a null url or for the url stored in lastBadHtml; while lastBadHtml is null every
     * non-null url counts as new.
     */
    private boolean isNewHtml(String url) {

        // A URL that previously produced no metadata is not retried.
        return url != null && !url.equals(lastBadHtml);
    }

    private void showConfirmDialog(String okMsg, DialogInterface.OnClickListener onOKListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        // The same listener serves both buttons and tells them apart by the which argument;
        // dismissing with back goes to the cancel listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(okMsg)
                .setPositiveButton(android.R.string.ok, onOKListener)
                .setNegativeButton(android.R.string.cancel, onOKListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Parks the action and index first. Without storage permission it either explains and then
     * asks, or asks directly, using the action id as request code, so the result reaches
     * onRequestPermissionsResult as 1, 2 or 3. With the permission already granted it performs the
     * action at once and clears the pending pair.
     */
    private void ensureStoragePermission(int actionId, int itemIndex) {

        pendingRequestCode = actionId;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // We are missing the WRITE_EXTERNAL_STORAGE permission. Explain
                // why it is needed before requesting it.
                String okMsg = getString(R.string.file_save_permission_request);
                showConfirmDialog(okMsg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode, which was set to actionId on
                                        // entry, so the request code matches the action that
                                        // started the chain.
                                        ActivityCompat.requestPermissions(Radio169889.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation is needed, just request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionId);
            }
        } else {
            // The needed permission has been granted. Perform the action.
            switch (actionId) {
                // Only ids 1 to 3 map to a ringtone type; any other id falls through without an
                // action but still clears the pending pair below.
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install time, so the check is only needed from 23
     * on, through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE; only a device that reports PHONE_TYPE_NONE counts as having no phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null or empty messages are ignored; otherwise the single reused toast gets the new text and
     * is shown again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh action view to show progress when the menu item exists. Otherwise it
     * sets startProgressWhenReady so onCreateOptionsMenu starts the progress later; when it
     * expands now the flag is cleared.
     */
    private void updateRefreshItem() {

        MenuItem item = refreshItem;
        boolean startLater = false;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
        } else {
            // The menu action is not available yet.
            // Start the progress animation later, when the action is ready.
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the progress view and clears the flag, so a later onCreateOptionsMenu does not
     * restart the animation.
     */
    private void hideRefreshProgress() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Maps the cache entry name to a path through the cache service and checks only that the file
     * exists; it is false when the service is unbound or the name is null or empty.
     */
    private boolean isCachedFileReadable(String path) {

        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Called for every state but Paused: stops the time blink and shows the label, which the blink
     * may have left hidden. Needs timeCurrentView already looked up.
     */
    private void stopBlinker() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called for Paused, the only state that blinks the time.
     */
    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Resets both the seek bar and the time label, looking the seek bar up first if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Hands the new playlist to the audio service, keeping the service's current track when it is still in the list.
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // PlaylistManagerReceiver assigns the new list to the playlist field before
                // calling, so this compares the service's copy with the new list itself. When they
                // differ and the new list is not the same playlist as the service's, the method
                // returns without handing anything over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item at that index is still the
                    // service's current item; otherwise the current item is searched for in the
                    // new list, first as an item and then by uri. Example: the service sits at
                    // index 4, but its current item now appears at 2 in the new list, so the new
                    // list is set to 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service already has a playlist, its player state is copied onto the
                // new list so the list reflects whether playback is running.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            // The same 3 that this screen sends in its PLAYER_TYPE extras; every handover from
            // this screen sets it.
            audioService.playerType = 3;
        }
    }

    /**
     * On connect: takes the service from the binder, refreshes the controls, starts the blink if
     * this list is paused, then reconciles the playlists and honours any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            syncPlayerState();

            // Update the play/pause/stop button state
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinker();
            }

            // Update the audio service with the new playlist
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that isSameAs this one, the
                // screen adopts the service's object so both share one playlist; a non-empty
                // different playlist is left playing and nothing is handed over.
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // recyclerView is expected to exist here because onCreate sets it before
                        // any service can connect.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The service gets this screen's playlist only when it has none or an empty
                    // one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit autoPlayTrack takes priority over pendingAutoPlay, and both are
                // cleared, so at most one track is started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Switches the cache service to the shared file, then merges and deletes this screen's own
     * cache file, so each connection folds any leftover entries into the shared cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Set the cache file to the standard cache file
            audioCacheService.changeCacheFile("audio_cache.dat");

            // Move any entries of this activity's own cache file into the standard cache.
            audioCacheService.mergeAndDeleteCache(CURRENT_DB_NAME);
        }

        // pendingTask is dropped with the connection.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Updates the player controls from the audio service's local broadcasts; every action is
     * ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED".equals(action)) {
                    String playerState = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.STATE");
                    int audioType = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws when the STATE extra is missing or is not a PlayerState
                    // name, so the service must always send a valid name with STATE_CHANGED.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinker();
                            // On stop the title is blanked unless it currently shows the "no
                            // track" text, which is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            syncPlayerState();
                            updatePlayPauseButtons(true);
                            stopBlinker();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinker();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows, so per-row play indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION extra is used directly as seek progress and formatted by
                    // TimeFormat for the label; with no seek bar only the label changes.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormat.format(progress));
                    } else {
                        int progress = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(progress));
                    }
                } else if ("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" string. Non-empty text is blanked while
                    // the service is stopped and the title is not "no track", which keeps a
                    // stopped player's title empty.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev616791.app601152.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Adopts playlists that the manager broadcasts. LOADED takes the shared list, keeps the
     * screen's repeat and shuffle modes, hands it to the service, redraws, saves and syncs the
     * controls. NOT_LOADED triggers an expansion. EXPANDED adopts the list in the same way without
     * saving and stops the progress. ERROR stops the progress only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev616791.app601152.Radio169889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced: true when the service has no
                // playlist or its playlist isSameAs the old one, and false without a service. When
                // true, the service then gets the new list even if applyPlaylistToService returned
                // early.
                boolean playerConnected = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    playerConnected = (p == null || p.isSameAs(playlist));
                }
                // The modes are read from the old playlist before it is replaced, so a reload
                // keeps the user's choices; repeat falls back to OFF, and shuffle goes through
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist sharedPlaylist = Radio169889_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    // The shared Playlist object is not null.
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Apply the new playlist to the current audio service
                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    // The freshly loaded list is written back at once with the modes just applied
                    // to it.
                    savePlaylist();

                    if (playerConnected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update player controls
                    syncPlayerState();
                    // Update the play/pause/stop button state
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.mivorio.dev616791.app601152.Radio169889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved copy the manager falls back to a full expansion, which
                // ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev616791.app601152.Radio169889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playerConnected = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    playerConnected = (p == null || p.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist sharedPlaylist = Radio169889_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Apply the new playlist to the current audio service
                    applyPlaylistToService(playlist);

                    refreshPlaylistView();

                    if (playerConnected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress stops even when no shared playlist was available.
                hideRefreshProgress();

            } else if ("com.mivorio.dev616791.app601152.Radio169889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev616791.app601152.Radio169889.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a STATUS extra that is not a PlaylistStatus name; a
                    // missing extra is skipped by the null check above.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each tick applies timeVisible and then flips it; starting from false, the first tick hides
     * the label, the next shows it, and so on. stopBlinker and onStop make the label visible
     * again.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (timeCurrentView != null) {
                        if (timeVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        timeVisible = !timeVisible;
                    }
                }
            });
    /**
     * Shows the service position on the seek bar and the label, then reposts itself every 1000 ms
     * only while the service is playing, so the loop ends on its own when playback stops.
     * syncPlayerState starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormat.format(seekPosition));
                    } else {
                        // A position of -1 means none; ProgressBar clamps negative progress to its
                        // minimum, and the label reads "0:00".
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    // The seek bar posts the next update here; without one, the time label posts
                    // it instead.
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormat.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as NO_POSITION from the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id carries the list position;
     * onContextItemSelected reads both back. An invalid position gives an empty menu, and the info
     * entry (group 6) is added only for a non-null item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and an action is parked, the chain continues to the storage
     * check; otherwise the parked action is dropped. super always runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes control taps. Play, pause and stop do nothing without a service. Previous and next go
     * to the service when it holds this playlist, otherwise they move this list's own cursor.
     * Shuffle and repeat toggle modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // With no playlist the index sent is 0; otherwise the current index is sent as
                    // it is.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this list, only the local cursor moves and the
                // rows are redrawn so the highlight follows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                String msg = "";
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(mode, msg);
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the no repeat, repeat one, repeat all modes
                Playlist.RepeatMode mode = (playlist != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the cycle
                // starts from OFF, so the first tap selects ONE_TRACK and still reaches the
                // service.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the list position; -1 goes to super. Group 6 opens progress dialog 3, and its
     * lookup starts in onPrepareDialog. Groups 1 to 3 enter the permission chain, 4 shares, and 11
     * to 19 handle download, play, pause, stop, clear-progress and delete, which
     * onCreateContextMenu here does not add.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // trackInfoItem must be set before showDialog(3), because onPrepareDialog reads it to
        // choose the lookup.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // For 1 to 3: with write-settings allowed the flow goes straight to the storage check,
        // otherwise it asks for write-settings first. The selection counts as handled even when
        // the flag is off.
        switch (groupId) {
            case 1:        // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:        // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:        // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4:        // Share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String desc = describeItem(audioItem);
                            // When the description is empty the text falls back to "listening to"
                            // with the app's name.
                            String text = desc.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : desc;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            // Download first, then play when done. Each PendingIntent gets a fresh request code
            // from IdGenerator.next(). PendingIntent matching ignores extras, so reusing a code
            // with flags 0 could return an earlier intent carrying an old track index.
            case 11:       // Download and play when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable, non-live items can be downloaded and then played; other
                    // items end the case without a message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio169889_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for loading this screen's
                        // saved playlist file, created with its own fresh request code.
                        Intent loadIntent = Radio169889_PlaylistManager.createLoadIntent(this,
                                "Radio169889_playlist.json");
                        playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carries AUTOPLAY and the pending play
                            // intent to the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:       // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // A plain download: queued directly when the cache service is bound, otherwise
                    // sent as a DOWNLOAD intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        final Intent intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 13:       // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Both codes start the selected track.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the playlist loaded in
            // the service; otherwise the selection is consumed without any action.
            case 16:
                // Pause
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            // The current track is stopped and its cache progress reset; any other row only has
            // its progress reset, which needs the cache service. Rows are redrawn only when
            // something was cleared.
            case 18:
                // Clear progress
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    boolean clearedProgress = false;
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        // Also clear the audio cache progress for the item
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        clearedProgress = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        clearedProgress = true;
                    }
                    if (clearedProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        final Intent intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only acts when the service holds this playlist. With a track it sets the title (only when no
     * title view is cached yet), shows the position and starts progressUpdater if playing; without
     * a track it shows "0:00". The buttons follow isPlaying in both cases.
     */
    private void syncPlayerState() {

        if (audioService != null && isPlayingThisPlaylist()) {
            // There is an active track
            if (audioService.hasTrack()) {
                // Update the track title
                if (trackTitleView == null) {
                    // trackTitleView is null after onStop or playTrack, so those are the moments
                    // the title is refreshed from the service; setTrackTitle then caches the view
                    // again.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update the seek progress
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormat.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The request codes are the action ids 1 to 3, and an empty grantResults means the request was
     * cancelled. Other codes go to super, and the pending pair is cleared in every case, including
     * codes that did not start here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {

            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Sets the local index first so the list highlights the track even without a service, then
     * takes the item from the adapter. With a service it hands over the playlist and starts the
     * PLAY action at that position. If the service is not yet bound, it binds with the same intent
     * and returns, leaving onServiceConnected to sync the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The adapter is cast to PlaylistAdapter, and recyclerView must already be set.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Start playing now
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", position);
            startService(intent);

            // Clear the track title
            trackTitleView = null;
            // The title view was cleared just above so that syncPlayerState refreshes the title
            // for the new track.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            syncPlayerState();
        }
    }

    /**
     * Creates the adapter the first time, otherwise swaps its playlist, then scrolls to the saved
     * row. It then handles auto-play: autoPlayTrack if set, otherwise track 0 when pendingAutoPlay
     * is set.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // Set up the playlist and its adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio169889)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playerConnected = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so the test is stopped, or paused on another playlist.
                // Example: paused on this very list gives false and nothing starts, so a resume is
                // not overridden.
                if (audioService.isStopped() || audioService.isPaused() && !playerConnected) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track and no pending request, it returns here; pendingAutoPlay
                // is already false.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean playerConnected = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playerConnected) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Inflates the player controls, wires the buttons and the list, restores saved state and reads
     * the auto-play extra. Then it chooses the playlist source: if the manager is busy, it waits
     * for its broadcast; an expandable list is loaded; any other list is built directly from the
     * resource arrays. It ends with the volume stream, the ad, the rotation and the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio169889_activity_title);
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1, View.NO_ID, lets the inflated controls keep the id from their
            // own layout.
            playerStub.setInflatedId(-1);
            View playerView = playerStub.inflate();
            if (playerView == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // Setup play and pause button actions
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        // A lookup was in progress if the info dialog was showing or a saved trackInfoItem exists;
        // either case later forces a fresh playlist load.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html" as spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only the explicit AutoPlayTrack extra starts playback from a new intent; pendingAutoPlay
        // starts cleared.
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, no new request is sent; the pending
        // broadcast will deliver the list.
        if (!Radio169889_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio169889_track_types,
                    R.array.Radio169889_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                // The maximum age is 0 when the info dialog or a lookup is involved, otherwise
                // 86,400,000 ms (24 × 60 × 60 × 1000), a day.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built in place from the four resource arrays
                // with the same path and id as expandPlaylist, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio169889/radio_playlist_601152_616791_169889";
                expander = expander.withTracks(this, R.array.Radio169889_track_files, R.array.Radio169889_track_titles, R.array.Radio169889_track_descriptions, R.array.Radio169889_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio169889_track_types, R.array.Radio169889_track_files);
            }

            // An expansion already in progress shows the refresh progress, or defers it until the
            // menu exists.
            if (Radio169889_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info; its view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The lookup is cancelled and the dialog removed only when a task exists;
                        // removeDialog discards it, so the next showDialog(3) creates a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2 it fills each section from the track info fields; for dialog 3 it starts the
     * lookup that matches trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The fields are applied only while showingTrackInfo is set; each section's heading,
            // divider and text are shown or hidden together.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position of the dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the content has its
                        // height; it is restored only when a description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Live items use the stream server lookup unless the url is lastBadHtml; assets are
            // read through an asset file descriptor; any other item is looked up by url. With no
            // item, the progress dialog is removed.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    // Live streams report their info from the stream server
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        ShoutcastInfoTask.ResultListener streamListener = new ShoutcastInfoTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }
                        };
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A known-bad url skips the network and shows the item with no stream section.
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = audioItem;
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        // The title falls back to the item's own title; a null artist, album or
                        // year hides that section.
                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                        trackInfoArtist = info != null ? info.artist : null;
                        trackInfoAlbum = info != null ? info.album : null;
                        trackInfoYear = info != null ? info.year : null;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/uri, or the bare uri when the playlist has no
                        // folder or is not loaded yet.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, which leads to the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask metadataTask = new UrlInfoTask(metadataListener);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // The removal is posted so it runs after showDialog has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The list position is saved on every pause, so refreshPlaylistView can restore it after the
     * screen comes back.
     */
    @Override
    protected void onPause() {

        super.onPause();

        saveListPosition();
        stateRetained = false;
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean isPlayingThisPlaylist = false;
        MenuInflater menuInflater = this.getMenuInflater();
        // Inflate the options menu from XML
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned as always shown and given its icon; with sharing off it is
        // removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and it starts its progress if an
        // expansion began before the menu existed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, isPlayingThisPlaylist);
    }

    /**
     * goto_current_track always shows the "no current track" toast. Refresh saves the list
     * position, then expands. The repeat items count as handled only with a playlist. Share
     * prefers the service's now-playing text and url and otherwise describes the list's current
     * item. The shuffle items apply their mode but stay unconsumed, so super receives them as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.share: {
                String desc = "";
                // The service's text is used only while it has a track, and the "no track" string
                // is not shared as a title.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (desc.length() > 0) {
                            desc = desc + " ";
                        }
                        desc = desc + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = describeItem(playlist.getCurrentItem());
                }
                String text = desc.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : desc;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            default:
                consumed = false;
        }
        // Unconsumed items return whatever super returns.
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the player type, binds the audio service once, binds the cache service, registers the
     * three receivers with LocalBroadcastManager so that only in-process broadcasts arrive, then
     * syncs the controls, which does nothing until the service connects.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        // serviceStarted blocks a second bind while the first connection is still pending.
        if (!serviceBound && !serviceStarted) {
            // The service binding and startup only happens once.
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev616791.app601152.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, leaving cacheBound false
            // so the next onStart tries again.
            cacheBound = bindService(new Intent("com.mivorio.dev616791.app601152.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev616791.app601152.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev616791.app601152.Radio169889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev616791.app601152.Radio169889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev616791.app601152.Radio169889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev616791.app601152.Radio169889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev616791.app601152.Radio169889.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Update the player controls
        syncPlayerState();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Set just before a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate. trackInfoItem is saved only while a lookup is
     * pending, and the scroll offset is read from the live view only while the info dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Only expandable lists react. An EXPANDED status triggers a new expansion, a SAVED status
     * triggers a reload accepting copies up to 24 hours old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio169889_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Stops the blink and leaves the label visible, saves an expandable list unless the manager is
     * busy, cancels the sync task, unbinds both services, unregisters the receivers, drops the
     * cached views and stops the refresh progress.
     */
    @Override
    protected void onStop() {

        super.onStop();
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        if (playlistExpandable && !Radio169889_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when only serviceStarted is set, since bindService was already called even if
        // the connection never completed; both flags are cleared so the next onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are looked up again after restart, and the cleared title view lets
        // syncPlayerState refresh the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A background of -1 means no swatch colour, and the controls keep their background; the text
     * colour goes to applyToolbarTheme, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }
}
