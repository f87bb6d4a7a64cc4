/*
 * Hosts the radio playlist screen: it lists the station tracks in a RecyclerView, controls
 * playback through a bound AudioService, and keeps per-track cache state through a bound
 * AudioCacheService. The playlist is built from resource arrays, either directly or through the
 * Radio169892_PlaylistManager service, which loads, expands and saves it and reports back by local
 * broadcast to PlaylistManagerReceiver. AudioServiceReceiver copies player state into the
 * play/pause buttons, seek bar, elapsed time and title line, but only while the service is playing
 * this activity's playlist. Context menu actions can set a track as a ringtone, notification or
 * alarm sound (after a write-settings and storage-permission flow), share it, download it, or open
 * a track info dialog filled by asynchronous info tasks. The service bindings and receivers exist
 * only between onStart and onStop, which create and tear them down in matching pairs.
 */
package com.mivorio.dev616791.app601152;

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
import android.support.v4.view.MenuItemCompat;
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

import com.mivorio.dev616791.app601152.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Acts as its own click listener for the play, pause and stop buttons, and as the PlaylistAdapter
 * callback for row taps and row menus, so every user action on the list and controls ends up in
 * this class.
 */
public class Radio169892
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {
    //region constants

    private static final String SHARED_PREF_PREFIX = "com.mivorio.dev616791.app601152.AudioActivity";

    /**
     * Intent extra with the index of a track to start once the playlist and the audio service are
     * both ready; onCreate reads it with -1 meaning no track.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Intent extra key that onCreate reads from the launching intent.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Context menu group ids. Each menu item carries the action in its group id and the track's
     * list position in its item id, and onContextItemSelected switches on the group.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD_ONLY = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_QUEUE = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Permission request codes, also used as the requestCode argument of setSoundWithPermission.
     * MENU_RINGTONE, MENU_NOTIFICATION and MENU_ALARM have the same values (1, 2, 3), so a code
     * stored by requestWriteSettings can be passed on to setSoundWithPermission unchanged. For
     * example MENU_RINGTONE (1) later selects PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE
     * (1).
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     * The "getting" dialog is a progress spinner whose preparation starts the info fetch, and the
     * info dialog shows the result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Keys for the state that onSaveInstanceState writes and onCreate reads back, so an open or
     * loading track info dialog and the refresh state survive recreation.
     */
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_LAST_BAD = "LastBad7Html";
    /**
     * Key under which a track whose info was still being fetched is saved as a parcelable.
     * Restoring it makes onCreate treat track info as in progress.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";

    //endregion

    //region nested classes

    /**
     * Clears track info status
     */
    class TrackInfoResetTask implements Runnable {
        /**
         * Holds the activity weakly so a posted runnable does not keep a finished activity alive;
         * run does nothing if the activity is gone or finishing.
         */
        private WeakReference<Radio169892> activityRef;
        private AudioItem item;

        public TrackInfoResetTask(Radio169892 activity, AudioItem item) {
            activityRef = new WeakReference<>(activity);
            this.item = item;
        }

        @Override
        public void run() {
            Radio169892 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Closes the progress dialog. Because this is an inner class, removeDialog is
                // called on the enclosing instance.
                removeDialog(GETTING_TRACK_INFO_DIALOG);
                // Puts the track's own title back in the title line after its asset info could not
                // be opened.
                activity.setTrackTitle(item.title);
            }
        }
    }

    /**
     * Closes the track info progress dialog when there is no track
     */
    class TrackInfoErrorTask implements Runnable {
        /**
         * Weak reference with the same role as in TrackInfoResetTask. It is used when the progress
         * dialog was prepared without a pending item to look up.
         */
        private WeakReference<Radio169892> activityRef;

        public TrackInfoErrorTask(Radio169892 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            Radio169892 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Only dismisses the spinner; no info dialog is opened because there is no item to
                // describe.
                removeDialog(GETTING_TRACK_INFO_DIALOG);
            }
        }
    }

    /**
     * Receives track details for non-live items and opens the info dialog with the shoutcast
     * section empty. Unreadable tags arrive as null info and leave the tag fields blank.
     */
    class TrackInfoCallback implements TrackInfoTask.Listener {
        /**
         * Held weakly because the info task may report after the activity has been destroyed.
         */
        private WeakReference<Radio169892> activityRef;
        private AudioItem item;

        public TrackInfoCallback(Radio169892 activity, AudioItem item) {
            activityRef = new WeakReference<Radio169892>(activity);
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            // Clears the pending fields first, so a later onSaveInstanceState does not store the
            // item again and a cancel on the spinner no longer targets the finished task.
            pendingTask = null;
            pendingItem = null;
            // The result is posted to the activity's handler, which was created on the thread that
            // built the activity, so the dialog and field updates run on the main thread whatever
            // thread delivers onTrackInfo.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio169892 activity = activityRef.get();
                    if (activity != null && !activity.isFinishing()) {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        Radio169892.this.trackInfoTitle = item.title;
                        // A null info leaves artist, album, year and description null, and
                        // onPrepareDialog hides every section whose text is null or empty, so only
                        // the title shows.
                        Radio169892.this.trackInfoArtist = info != null ? info.artist : null;
                        Radio169892.this.trackInfoAlbum = info != null ? info.album : null;
                        Radio169892.this.trackInfoYear = info != null ? info.year : null;
                        // An empty station string hides the station section, because that section
                        // belongs to live items only.
                        Radio169892.this.trackInfoShoutcast = "";
                        Radio169892.this.trackInfoDescription = info != null ? info.description : null;
                        // Starts the description at the top; a restored scroll offset is only kept
                        // across recreation, through onSaveInstanceState.
                        trackInfoScrollY = 0;
                        // Must be set before showDialog, because onPrepareDialog fills the info
                        // views only when showingTrackInfo is true.
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                }
            });
        }
    }

    /**
     * Station info for live items. A load error arrives as null info and still opens the dialog,
     * like empty station info.
     */
    class TrackLoadCallback implements ShoutcastInfoTask.ResultListener {
        private AudioItem item;
        /**
         * Weak reference so a slow station lookup cannot keep the activity alive.
         */
        private WeakReference<Radio169892> activityRef;

        public TrackLoadCallback(Radio169892 activity, AudioItem item) {
            activityRef = new WeakReference<Radio169892>(activity);
            this.item = item;
        }

        @Override
        public void onResult(ShoutcastInfo info) {
            Radio169892 activity = activityRef.get();

            if (activity != null && !activity.isFinishing()) {
                // Hands over the info, which may be null, to showTrackInfo. That method posts the
                // dialog and records the item's uri as the last failed lookup when info is null.
                showTrackInfo(item, info);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the results that the playlist manager service broadcasts: a loaded list, a list that
     * could not be loaded (which triggers expansion), an expanded list, a save, or an error
     * status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean playAlways;

            if ("com.mivorio.dev616791.app601152.Radio169892.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // playAlways becomes true only when the service has no playlist or already holds
                // one that isSameAs this activity's list. Only then is the new list pushed to the
                // service, so a service playing another screen's playlist is left alone.
                playAlways = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)) {

                        playAlways = true;
                    }
                }

                // Keeps the user's repeat and shuffle choices across the reload. A freshly loaded
                // list gets the old repeat mode (OFF when there was no list) and the current
                // shuffle mode.
                repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                // The manager passes the loaded list through its static current-playlist slot, not
                // through the broadcast intent.
                Playlist newList = Radio169892_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // At this point the playlist field already holds the new list. syncPlaylists
                    // then moves its current index to the track the service is on and hands the
                    // list to the service when the two match.
                    Radio169892.this.syncPlaylists(playlist);
                    updateList();
                    // Writes the loaded list back through the manager right away.
                    savePlaylist();
                    // playAlways can only be true inside the audioService != null branch above, so
                    // audioService is not null here.
                    if (playAlways) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Resumes the blinking elapsed time if the service is paused on this list,
                    // matching what the Paused broadcast and onServiceConnected do.
                    if (audioService != null) {
                        if (Radio169892.this.isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {

                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev616791.app601152.Radio169892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {

                // No stored list could be used, so it is rebuilt from the resource arrays; the
                // result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev616791.app601152.Radio169892.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {

                // Same merge as PLAYLIST_LOADED, except that there is no savePlaylist here,
                // because expandPlaylist already asks the manager to save after expanding.
                playAlways = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)) {

                        playAlways = true;
                    }
                }

                repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                Playlist expandedList = Radio169892_PlaylistManager.getCurrentPlaylist();

                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio169892.this.syncPlaylists(playlist);
                    updateList();
                    if (playAlways) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The expansion is finished whether or not a list came back, so the refresh
                // spinner in the toolbar is collapsed in either case.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev616791.app601152.Radio169892.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {

                // nothing to do once saved
            } else if ("com.mivorio.dev616791.app601152.Radio169892.PlaylistManager.broadcast.ERROR"
                .equals(action)) {

                // The status extra holds the name of a PlaylistStatus constant. valueOf needs an
                // exact constant name, so a non-null value must match one.
                String statusName = intent.getStringExtra(
                    "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        default:
                            break;

                        // Only a failed expansion changes the UI, by stopping the refresh
                        // animation that expandPlaylist started; load and save errors leave the
                        // screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts in the playback controls: state changes, now-playing text,
     * position ticks and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another screen's playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED"
                .equals(action)) {

                // The broadcast must carry a state name that matches an AudioService.PlayerState
                // constant, because valueOf below accepts nothing else.
                String stateName = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.STATE");
                intent.getIntExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(stateName)) {
                    default:
                        break;

                    // A new track is loading, so the title is refreshed from the service and the
                    // pause button is shown. Any blinking is stopped with the time made visible,
                    // and the seek bar and time restart at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);

                        // The blinker may have left the time view invisible, so it is made visible
                        // explicitly after the blinker stops.
                        if (blinker != null
                            && currentTimeView != null) {

                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // onStop clears seekBar, so it is looked up again here before it is reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);

                        if (blinker != null
                            && currentTimeView != null) {

                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Blanks the title after a stop unless it already shows the no-track text,
                        // so that placeholder stays in place.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi also schedules progressUpdater, which keeps advancing
                        // the time once a second while the track plays.
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);

                        if (blinker != null
                            && currentTimeView != null) {

                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // While paused the play button is shown and the elapsed time blinks
                        // through the blinker's runnable.
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Every state change refreshes all rows so each row's playback indicator follows
                // the service. recyclerView is assigned in onCreate before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) {

                String title = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT");
                // Chooses the title text. An empty or missing text becomes the no-track string. A
                // non-empty text arriving while the player is stopped is replaced by "" unless the
                // title already shows the no-track string. For example, "Song A" arriving while
                // stopped and the title reads "Song B" gives "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            } else if ("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED"
                .equals(action)) {

                // The same position value drives the seek bar progress and the formatted elapsed
                // time; only the time is updated when the seek bar has not been found.
                int position;

                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else {
                if ("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED"
                    .equals(action)) {

                    // nothing to do on a track change
                } else if ("com.mivorio.dev616791.app601152.broadcast.ERROR"
                    .equals(action)) {

                    // A playback error message is shown in the title line; a broadcast without a
                    // message changes nothing.
                    String message = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results. onReceive only compares the
     * action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev616791.app601152.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk, the
     * network policy and the live player state. It returns whether any entry changed, so the list
     * is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * doInBackground and onPostExecute both dereference this field, so it has to be set before
         * the task is executed.
         */
        Radio169892 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean needsUpdate = false;

            final Playlist list = activity.playlist;

            if (list != null && activity.cacheService != null) {
                // The network policy is read once per pass, so every item in one run sees the same
                // answers.
                boolean allowSave = NetworkState.isCacheAllowed();
                boolean allowDownload = NetworkState.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service is playing another list, current is AudioItem.empty(), so
                    // each item is compared with an empty item rather than with the service's
                    // track.
                    final boolean isMyPlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    final AudioItem current = isMyPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.matches(current);

                            // Only items that already have a cache entry are reconciled against
                            // the disk; items without an entry can still get a player status set
                            // in the isCurrent block below.
                            if (activity.cacheService.hasEntry(url)) {
                                final CacheItem entry =
                                        activity.cacheService.getCacheItem(url);

                                if (entry.cached) {
                                    // An entry marked as cached loses that flag when caching is no
                                    // longer allowed or its file is gone from the cache folder.
                                    if (!allowSave
                                            || !activity.isCachedFileAvailable(entry.fileName)) {

                                        activity.cacheService.setCacheFlag(url, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    // A finished download that is not yet flagged becomes cached
                                    // when caching is allowed and the file exists; otherwise its
                                    // status falls back to NONE. Both outcomes count as a change.
                                    if (entry.state == CacheState.DOWNLOADED) {
                                        if (allowSave
                                                && activity.isCachedFileAvailable(entry.fileName)) {

                                            activity.cacheService.setCacheFlag(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }

                                final CacheState entryState = entry.state;

                                // Queued entries are queued again only when automatic download is
                                // allowed and the item is a downloadable, non-live track.
                                if (allowDownload
                                        && entryState == CacheState.QUEUED) {

                                    if (item.isDownloadable() &&
                                            !item.type.isLive()) {

                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (entryState == CacheState.PLAYING ||
                                        entryState == CacheState.STREAMING) {

                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track in this list is moved to STOPPED.
                                    // For example, after the service switches to another playlist,
                                    // every such row here becomes STOPPED.
                                    if (!isMyPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(url, CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }

                            // The service's current track gets its status from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. This
                            // happens even when the item had no cache entry before.
                            if (isMyPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                url,
                                                CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(
                                                url,
                                                CacheState.PLAYING);
                                    }

                                    needsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run. continue skips
                    // needsUpdate when nothing changed. For example, a cached entry whose file
                    // still exists leaves the flag false, so that item causes no redraw.
                    final int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String url = item.uri;

                            if (activity.cacheService.hasEntry(url)) {
                                final CacheItem entry = activity.cacheService.getCacheItem(url);

                                if (entry.cached) {
                                    if (!allowSave ||
                                            !activity.isCachedFileAvailable(entry.fileName)) {

                                        activity.cacheService.setCacheFlag(url, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (entry.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowSave &&
                                            activity.isCachedFileAvailable(entry.fileName)) {

                                        activity.cacheService.setCacheFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean update = ((Boolean) result).booleanValue();

            // onStop cancels the task, so a late result after a cancel never touches the adapter,
            // and an unchanged pass skips the redraw.
            if (!isCancelled()
                    && update
                    && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //endregion

    //region static variables

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultFlag = true;

    //endregion

    //region member variables

    int appNameId = -1;

    /**
     * Holds a sound request while a permission dialog or the settings screen is open; -1 means no
     * request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the list position of the track to set as a sound, because
     * setSoundWithPermission passes its type argument to setTrackAsSound as the position.
     */
    private int pendingSoundType = -1;
    /**
     * Last text put in the title line. It is kept even when the view is missing, and it is saved
     * in the instance state and compared against the no-track string by the receivers.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private Playlist playlist;
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is set once onServiceConnected runs. serviceStarting is set as soon as
     * bindService is called, which stops onStart and playTrack from binding twice while the
     * connection is pending.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceStarting = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * needRefreshAction decides whether the refresh menu item stays in the menu. refreshInProgress
     * remembers a refresh animation requested before that menu item existed.
     */
    private boolean needRefreshAction;
    private boolean refreshInProgress;
    /**
     * Alternates on every blinker tick. It starts false, so the first tick hides the time view.
     */
    private boolean blinkVisible = false;
    private int lastRotationIndex = -1;
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private final android.os.Handler handler = new android.os.Handler();
    private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingConfig;
    private boolean playlistExpandable;
    private int autoPlayTrack = -1;
    private boolean playFirstTrack;
    /**
     * Flag and texts shown by the track info dialog. They are filled by the info callbacks and
     * saved in onSaveInstanceState, so the dialog reopens with the same content after recreation.
     */
    boolean showingTrackInfo;
    private MetadataTask metadataTask;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched and the task doing the fetch. The spinner's cancel listener
     * cancels the task, and onDestroy cancels it too.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live item whose station info came back null. Preparing the spinner for that
     * same uri skips the network call and shows empty station info.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    //endregion

    //region private methods

    private String getListeningText(AudioItem item) {
        // Builds the share text: title, then artist, album and year in parentheses, then the uri
        // when the item has one. A blank title falls back to the uri alone, and an empty result
        // stays "" so callers can substitute the app name.
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    // Detail order is artist, album, year, joined by ", ". For example, title
                    // "Song", artist "A", no album and year "2001" gives "Song (A, 2001)".
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // Appends the uri after a space. title is non-empty here, so the space is always
                // added, for example "Song (A) " followed by the uri.
                text = item.hasUrl()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else {
                String url = item.uri;
                // A null or empty uri leaves the text empty, so the method returns "".
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Wrapped in the listening_to string unless text is empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Looks up the time view lazily, because it lives in the controls stub inflated in onCreate. A
     * missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored before the view lookup, so it is saved in the instance state even
        // when no title view exists.
        statusText = text;
        // trackTitleView is cleared in onStop and in playTrack. That forces a fresh lookup here
        // and also tells updatePlaybackUi to reload the title from the service.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * An argument of -1 means the icon color is taken from the toolbar theme's text color; any
     * other value is used as the icon color directly. The icon color then tints the play, pause
     * and stop icons and colors the title and time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                // If the theme attribute does not resolve, the icon color keeps its previous
                // value.
                iconColor = ThemeUtils.getTextColor
                        (ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            iconColor = color;
        }

        accentColor = iconColor;

        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getAccentColor
                    (ThemeUtils.createThemedContext(this, resId), iconColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(iconColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(iconColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reuses one Toast instance and only changes its text, so rapid messages update the same
     * toast. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        // Dismissing with back or by touching outside goes to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null url counts as not different, so the spinner opens empty station info instead of
        // starting a fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty file name, and an existing file at the
        // service's cache path for that name.
        return cacheService != null
            && fileName != null
            && fileName.length() > 0
            && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Clears the pending fields at once, then posts the dialog update to the main-thread handler.
     * Results from a background task are therefore applied on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // Only a null result is remembered as a failed uri. ShoutcastInfo.empty() from
                    // the skip path does not overwrite lastBadHtml.
                    if (info == null) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;

        // The shared ShoutcastInfo.empty() instance is compared by identity and treated like
        // missing info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");

            // A non-empty song title is placed two line separators below the item title. For
            // example, "Station" and "Song" give "Station", a blank line, then "Song".
            trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + newline + newline + info.getSongTitle()
                : item.title;

            // Station lines in order: online or offline (a non-zero status means online), current
            // and unique listeners, peak listeners, maximum listeners, then bitrate, each followed
            // by a line separator except the last.
            shoutcast = new StringBuilder()
                .append(getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(newline)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(newline)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Tag fields are set to "" for live items, so onPrepareDialog hides the artist, album and
        // year sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the shuffle mode to this list and to the service's list, stores the mode's name
     * under PLAYLIST_MODE in the SHARED_PREF_PREFIX preferences, and shows the message when one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously before the toast is shown.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode through the service and on this list, stores it under REPEAT_MODE, and
     * shows a toast only when a message is given; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setSoundWithPermission(int requestCode, int type) {
        // The request is stored first, so both the rationale dialog's callback and
        // onRequestPermissionsResult can read it.
        pendingRequestCode = requestCode;
        pendingSoundType = type;

        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // When the platform asks for a rationale, a confirm dialog comes first. OK then
            // requests the permission with the stored code, and cancel or back clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio169892.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;

                                // Any other button, such as a neutral one, is treated like cancel.
                                default:
                                    pendingRequestCode = -1;
                                    pendingSoundType = -1;
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingSoundType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                        }
                    }
                );
            } else {
                // No rationale is needed, so the system dialog is shown directly; the answer
                // arrives in onRequestPermissionsResult with this requestCode.
                ActivityCompat.requestPermissions(this,
                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // The permission is already granted: the request code is mapped to its RingtoneManager
            // type, for example 2 to TYPE_NOTIFICATION, and the pending request is cleared. An
            // unknown code does nothing.
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setTrackAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setTrackAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setTrackAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // do nothing
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    private void setTrackAsSound(int position, int soundType) {
        // Checks run in this order, each ending with a toast on failure: external storage mounted,
        // playlist present, valid index with an item, item not live, and telephony present when
        // the type is a ringtone.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    // The service gets the item, the playlist's folder and the sound type. Its
                    // result is broadcast as RINGTONE_SET or ERROR.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                    .show();
                return;
            }

            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG)
                .show();
            return;
        }

        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
            Toast.LENGTH_LONG)
            .show();
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The activity's list moves to the tapped index even when playback cannot start below,
            // so the selection still changes.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that position and the service
        // reference is set.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null
            && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());

            // The play intent carries the index, so the service starts at the chosen track of the
            // list it was just given.
            intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes updatePlaybackUi reload the title from the service.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same intent, and the UI update
            // waits for onServiceConnected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Collapses the refresh action view and clears the pending flag, so a menu created later does
     * not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshInProgress = false;
    }

    /**
     * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
     * starts the animation once it finds the item.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            // the menu item isn't there yet; start once the menu is created
            refreshInProgress = true;
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service is playing this list, so another playlist's progress
        // never shows here.
        if (audioService != null
            && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {
                // update playback ui

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 from the service is shown as "0:00".
                int msecond = audioService.getPosition();
                if (msecond != -1) {
                    setCurrentTimeText(TimeFormat.format(msecond));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Starts the once-a-second progressUpdater chain while playing; progressUpdater
                // reschedules itself until playback stops.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // The pause button shows only when playing and the service is on this list; otherwise the
        // play button shows. For example, with the service playing another screen's list, play
        // stays visible.
        final boolean reset = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (reset) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (reset) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Aligns the service with a new instance of this screen's list. The current track is carried
     * over, the service's player state is copied, and the list is handed to the service, except
     * when the service is playing an unrelated list. Both callers have already stored the new list
     * in the playlist field before calling.
     */
    private void syncPlaylists(Playlist newPlaylist) {
        if (newPlaylist != null
            && audioService != null) {

            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();

                // The index is recalculated only when the service's list does not equal the
                // playlist field, and only when it isSameAs the new list; a different list returns
                // early and keeps the service's own list.
                if (!audioPlaylist.isEqualTo((Object) playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise that item is searched for in the new list, first by
                    // identity and then by uri, giving -1 when it is absent.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Reached whenever the service is bound and the early return was not taken, including
            // when the service had no list yet.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound service whose playlist isSameAs this list; receivers and menu actions
     * check it before acting on playback.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaylist() {
        // The list itself is handed over through the manager's static current-playlist slot; the
        // intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169892.PlaylistManager.action.SAVE",
            null,
            this,
            Radio169892_PlaylistManager.class);

        // playlist filename
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME",
            "Radio169892_playlist.json");

        Radio169892_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * maxage is in milliseconds. onCreate and onRestart pass one day (24 × 60 × 60 × 1000 =
     * 86,400,000), and onCreate passes 0 to force a fresh load when track info was being shown.
     * The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxage) {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169892.PlaylistManager.action.LOAD",
            null,
            this,
            Radio169892_PlaylistManager.class);

        // playlist filename
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME",
            "Radio169892_playlist.json");

        // max age in milliseconds to load from cache
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. The outcome comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169892.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio169892_PlaylistManager.class);

        // The expander gets a path, source, modes and id but no tracks here. The track resource
        // ids travel in the intent for the manager to apply.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio169892/radio_playlist_601152_616791_169892";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // This local variable hides the playlist field, which keeps the old list until the
        // expanded one arrives.
        Playlist playlist = expander.build();

        Radio169892_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio169892_track_files);

        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio169892_track_titles);

        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio169892_track_descriptions);

        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio169892_track_types);

        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME",
            "Radio169892_playlist.json");

        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        // Started after the service request, and stopped by PLAYLIST_EXPANDED, by an
        // ERROR_EXPANDING status, or in onStop.
        startRefreshAnimation();
    }

    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, so the RecyclerView
        // keeps the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio169892));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position saved by saveListPosition, read from the activity's own
        // preferences and not from the SHARED_PREF_PREFIX file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null
            && audioService != null) {

            // A requested track takes priority over playFirstTrack. It plays only if the service
            // is stopped, or paused on a different list, and the request is used up either way.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused()
                    && !sameList)) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused()
                    && !sameList)) {

                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, the method returns without touching playFirstTrack.
                // Auto-play needs a bound service; without one, onServiceConnected performs it.
                return;
            }

            playFirstTrack = false;
        }
    }

    /**
     * Stores the request, then after confirmation opens the system write-settings screen for this
     * package. onActivityResult continues the request if the permission was granted.
     */
    private void requestWriteSettings(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingSoundType = type;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        default:
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev616791.app601152"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
            });
    }

    /**
     * Below Android M there is no runtime check for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device counts as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE; if
     * the manager is unavailable, the result stays true.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREF_PREFIX, MODE_PRIVATE);
    }

    /**
     * The shuffle mode comes from this list if present, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row; -1 (no fully visible row) is saved as 0, so
            // updateList scrolls to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The list's player state and current index are saved next to the scroll
                    // position in the same commit.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection playbackConnection =
        new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder) {

                // We've bound to the audio service, cast the IBinder and get the service instance
                ServiceBinder b = (ServiceBinder) binder;
                // The service instance is taken from the binder's reference, so audioService can
                // still be null here; each use below checks it.
                audioService = (AudioService) b.serviceReference.get();

                // serviceStarting is not reset here; it stays true until onStop clears both flags.
                serviceBound = true;
                updatePlaybackUi();

                if (audioService != null
                    && isPlayingThisPlaylist()) {

                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

                // make sure the audioService playlist and this playlist are linked
                if (playlist != null
                    && audioService != null) {

                    // Links the two lists. A non-empty service list that isSameAs this one
                    // replaces this screen's instance, so both share one object. A missing or
                    // empty service list is replaced by this screen's list.
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null
                        && audioPlaylist.size() != 0) {

                        if (playlist.isSameAs(audioPlaylist)) {
                            // it's the same playlist, so just replace it
                            playlist = audioPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    } else {
                        // audio service doesn't have the list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }

                    // Runs an auto-play that updateList could not start because the service was
                    // not bound yet; autoPlayTrack wins over playFirstTrack, and both are cleared.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstTrack = false;
                    } else if (playFirstTrack) {
                        playTrack(0);
                        playFirstTrack = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flag is cleared; audioService keeps pointing at the last instance.
                serviceBound = false;
            }
        };

    private ServiceConnection cacheConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder) {

                ServiceBinder b = (ServiceBinder) binder;
                cacheService = (AudioCacheService) b.serviceReference.get();

                cacheBound = true;
                // Once bound, the cache service switches to the shared cache file and merges in
                // this screen's own cache file.
                cacheService.changeCacheFile("audio_cache.dat");
                cacheService.mergeAndDeleteCache("Radio169892_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                // Clears metadataTask when the cache service disconnects.
                metadataTask = null;
            }
        };

    private BlinkTimer blinker =
        new BlinkTimer(new Runnable() {

            @Override
            public void run() {
                // Each tick flips the time view between visible and invisible. Whoever stops the
                // blinker also makes the view visible, so it never stays hidden.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);

                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Polls the service position once a second. It posts itself again on the seek bar, or on the
     * time view when there is no seek bar, and the chain stops by itself once the service is no
     * longer playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                // update playback ui
                if (seekBar != null) {
                    int msecond = audioService.getPosition();
                    // A position of -1 is passed to the seek bar as it is, while the time text
                    // shows "0:00".
                    if (msecond != -1) {
                        seekBar.setProgress(msecond);
                        setCurrentTimeText(TimeFormat.format(msecond));
                    } else {
                        seekBar.setProgress(msecond);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int msecond = audioService.getPosition();
                    if (msecond != -1) {
                        setCurrentTimeText(TimeFormat.format(msecond));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    //endregion

    //region android methods

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds a row's menu: the item id is the row's position and the group id is the action.
        // Track info appears only for a non-null item, and the ringtone entry also needs
        // telephony.
        if (playlist != null
            && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(
        android.view.MenuItem item) {

        // The item id carries the track position, set in onCreateContextMenu. An id of -1 means
        // the item does not belong to this menu scheme.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_RINGTONE:
                // The system write-settings permission is checked first; once it is held, the
                // storage permission step in setSoundWithPermission follows.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(
                            PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
                            position);
                    } else {
                        requestWriteSettings(MENU_RINGTONE, position);
                    }
                }
                break;

            case MENU_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(
                            PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                            position);
                    } else {
                        requestWriteSettings(MENU_NOTIFICATION, position);
                    }
                }
                break;

            case MENU_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(
                            PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
                            position);
                    } else {
                        requestWriteSettings(MENU_ALARM, position);
                    }
                }
                break;

            case MENU_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // An item whose listening text is empty is shared as the listening
                            // string built with the app name.
                            String text = getListeningText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);

                    // Only downloadable, non-live tracks can be downloaded.
                    if (track != null
                        && track.isDownloadable()
                        && !track.type.isLive()) {

                        // Each PendingIntent gets a fresh request code from IdGenerator, so a new
                        // download does not reuse or overwrite an earlier one whose intent
                        // matches.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = track.title;

                        // The play intent fires after the download finishes. It carries the track
                        // index, player type, playlist id, manager action prefix and title, plus a
                        // nested PendingIntent that reloads the saved playlist file.
                        Intent playIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                        playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX",
                            position);

                        playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE",
                            3);

                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_ID",
                                list.id);
                        }

                        playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio169892_PlaylistManager.getActionPrefix());

                        if (title != null
                            && !title.isEmpty()) {

                            playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio169892_PlaylistManager.createLoadIntent(
                            this, "Radio169892_playlist.json");

                        playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(
                            this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // The bound cache service is called directly; otherwise the same
                            // request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY
                            // set.
                            if (cacheService != null) {
                                cacheService.downloadFile(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
                break;

            case MENU_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);

                    if (track != null
                        && track.isDownloadable()
                        && !track.type.isLive()) {

                        // Download without playback: the track is queued on the bound service, or
                        // a DOWNLOAD intent with AUTOPLAY false is sent.
                        if (cacheService != null) {
                            cacheService.queueDownload(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null &&
                    cacheService != null) {

                    AudioItem track = playlist.getItem(position);

                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Play and queue do the same thing: both start the track at once.
            case MENU_PLAY:
            case MENU_QUEUE:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_PAUSE:
                // Pause and stop act only on the row that is the current track of the list the
                // service is playing.
                if (audioService != null
                    && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_STOP:
                if (audioService != null
                    && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_RESTART:
                if (audioService != null
                    && playlist != null) {

                    boolean restarted = false;

                    // For the playing row, playback stops. For any row, the saved progress of the
                    // row's uri is reset to 0 when the cache service is bound. The rows are
                    // redrawn only if something was reset.
                    if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }

                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        restarted = true;
                    }

                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_DELETE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);

                    if (track != null) {
                        // Deletes the cached file through the bound service, or otherwise through
                        // a DELETE intent to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", track.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLive();

                        // The item is stored before the spinner opens, because onPrepareDialog
                        // reads pendingItem to choose and start the info task.
                        pendingItem = track;

                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio169892_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent intent) {

        // After the write-settings screen returns, a granted permission continues the stored
        // request through the storage permission step. A refusal clears the request.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                    && pendingSoundType != -1) {

                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        if (v != null) {
            switch (v.getId()) {
                case R.id.play:

                    // Play gives this list to the service and starts at its current index, or at 0
                    // when there is no list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                        intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                        intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE",
                            3);

                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // Previous and next go to the service when it is playing this list. Otherwise
                    // they only move this list's selection and redraw the rows.
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());

                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                    // switches back to SEQUENTIAL.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode,
                            getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, starting from OFF when
                    // there is no list.
                    Playlist.RepeatMode repeatMode = playlist != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (repeatMode) {
                        default:
                            break;

                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio169892_activity_title);

        // Inflates the radio controls into the stub; setInflatedId(-1), which is View.NO_ID, keeps
        // the id of the layout's own root view.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        // recyclerView is set here before the receivers are registered in onStart; several
        // handlers use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId keeps a value set before onCreate; only -1 is replaced.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        boolean restoredTrackInfo;

        // Restores the track info dialog and refresh state. A saved pending item counts as track
        // info being shown, which makes the playlist load below skip the cached copy.
        if (savedInstanceState != null) {
            // restore playlist view state
            restoredTrackInfo =
                savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);

            showingTrackInfo = restoredTrackInfo;

            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }

            trackInfoTitle =
                savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);

            trackInfoAlbum =
                savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);

            trackInfoArtist =
                savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);

            trackInfoYear =
                savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);

            trackInfoShoutcast =
                savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);

            trackInfoDescription =
                savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY =
                savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText =
                savedInstanceState.getString(BUNDLE_STATUS_TEXT);

            // The saved title is shown again before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress =
                savedInstanceState.getBoolean(BUNDLE_REFRESH_IN_PROGRESS);

            needRefreshAction =
                savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);

            playlistExpandable =
                savedInstanceState.getBoolean(BUNDLE_IS_EXPANDABLE);
        } else {
            restoredTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which means no track is played automatically.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        playFirstTrack = false;

        // While the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the list. Expandability is worked out here only on a fresh start, because a
        // restart restores it from the bundle.
        if (Radio169892_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio169892_track_types,
                    R.array.Radio169892_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Radio169892_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // An expandable list is loaded from the saved file; otherwise the list is built from
            // the resource arrays at once and shown.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio169892_track_types,
                R.array.Radio169892_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The saved copy may be up to one day old (86,400,000 ms), but 0 forces a fresh
                // load when track info was showing or being fetched.
                long maxage = 24L * 60L * 60L * 1000L;

                // reload fresh when track info was being shown
                if (showingTrackInfo || restoredTrackInfo) {
                    maxage = 0L;
                }

                loadPlaylist(maxage);
            } else {
                // Unlike expandPlaylist, this expander receives the tracks directly through
                // withTracks, so no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio169892/radio_playlist_601152_616791_169892";

                expander = expander.withTracks(this,
                    R.array.Radio169892_track_files,
                    R.array.Radio169892_track_titles,
                    R.array.Radio169892_track_descriptions,
                    R.array.Radio169892_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();

                updateList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display rotation in lastRotationIndex.
            lastRotationIndex = display.getRotation();
        }

        // -1 takes the icon color from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                break;

            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can find its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog with OK or by cancelling clears the flag, so
                                // the info is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the spinner stops the running info task and forgets
                                // the pending item. Without a running task the cancel listener
                                // does nothing.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;

                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        });

                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Forces the share action into the toolbar with its icon, or removes it when sharing is
        // turned off.
        if (shareOptionEnabled) {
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

        // The refresh item is kept only when the list can be expanded. An animation requested
        // before this point is started now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Stops any info fetch still running, so its callback does not run after the activity is
        // destroyed.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG)
                    .show();
                break;

            // Saves the scroll position before expanding, so updateList can restore it when the
            // new list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle choices also return the superclass result.
            case R.id.shuffle_mode_off:
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(item);

            case R.id.shuffle_mode_on:
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(item);

            case R.id.repeat_mode_off:
                // The repeat choices are applied only when a list exists; otherwise the superclass
                // handles the item.
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF, null);
                    break;
                }
                return super.onOptionsItemSelected(item);

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                return super.onOptionsItemSelected(item);

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                return super.onOptionsItemSelected(item);

            case R.id.share:
                String description = "";

                // Share text order: the now-playing text (unless it is the no-track string), then
                // the current item's uri after a space. Without a service track it is the current
                // row's listening text, and when still empty the app name.
                if (audioService != null
                    && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null
                        && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {

                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null
                        && currentItem.hasUrl()) {

                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                    description = getListeningText(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(intent);
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause, so a later updateList
        // returns to the same row.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            default:
                break;

            case TRACK_INFO_DIALOG:
                // Each section, artist, album, year, station and description, shows its heading,
                // divider and text only when its text is non-empty. A missing title shows the
                // no-title string.
                if (showingTrackInfo
                        && trackInfoView != null) {

                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    final boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasArtist) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    final boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasAlbum) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    final boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasYear) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    final boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasShoutcast) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    final boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasDescription) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has been laid out;
                            // scrolling immediately could be clamped by a view that has not been
                            // measured yet.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Returns at once after filling the views. When the flag is not set or no view
                    // exists, the views are left as they are.
                    return;
                }
                break;

            // Preparing the spinner starts the fetch. Live items get station info unless the uri
            // failed last time. Asset items get tag info from the asset file, and other items get
            // tag info from the uri.
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLive()) {
                        // fetch shoutcast info
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;

                            TrackLoadCallback callback =
                                new TrackLoadCallback(this, item);

                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{ item.uri });
                        } else {
                            // A uri that failed last time shows empty station info at once instead
                            // of fetching again.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoCallback callback =
                            new TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;

                            try {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // An asset path is prefixed with the playlist's folder when one is
                                // set. For example, folder "f" and uri "a.mp3" open "f/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoResetTask(this, item));
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            pendingTask = urlTask;
                            urlTask.execute(new String[]{ item.uri });
                        }
                    }
                } else {
                    // With no pending item, the error task is posted to close the spinner once
                    // preparation has finished.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // The system answer is checked for this request code. A granted permission uses
                // the stored position, since pendingSoundType holds the track position.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, including codes
        // passed to the superclass.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type from PodcastPreferences into the playerType field.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service unless it is already bound or a bind is pending.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound
            && !serviceStarting) {

            serviceStarting = true;

            Intent intent = new Intent("com.mivorio.dev616791.app601152.audio.action.START",
                null,
                this,
                AudioService.class);

            intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE",
                3);

            // Try to start the service and bind to it
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound records whether bindService succeeded, so onStop unbinds only a binding that
        // was made.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev616791.app601152.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters and clears
        // all three, so registrations never pile up.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev616791.app601152.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev616791.app601152.Radio169892.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev616791.app601152.Radio169892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev616791.app601152.Radio169892.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev616791.app601152.Radio169892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev616791.app601152.Radio169892.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Shows the current playback state right away when the service is already bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the blinking and leaves the time view visible while the screen is hidden.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio169892_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling the background cache pass also keeps its onPostExecute from redrawing the
        // rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still waiting for its connection is undone too, so the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);

            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clears the cached views, so the next lookups find them again and updatePlaybackUi
        // reloads the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets retainingConfig for the configuration-change retain path; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An item whose info is still being fetched is saved, so onCreate can open the info again
        // after recreation.
        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(BUNDLE_LAST_BAD, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The dialog's live scroll position is captured only while the info dialog is showing;
        // otherwise the last stored offset is saved.
        if (showingTrackInfo
            && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_REFRESH_IN_PROGRESS, refreshInProgress);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int altColor) {
        // A color of -1 leaves the controls background unchanged. altColor is passed on, and -1
        // there means the theme's color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(altColor);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to a screen with an expandable list refreshes the ad and resyncs with the
        // manager: an EXPANDED status triggers a new expansion, and a SAVED status reloads the
        // file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                Radio169892_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //endregion

}
