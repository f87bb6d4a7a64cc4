/*
 * Drives a radio-style track list screen: it shows a playlist in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and mirrors service state in
 * the play, pause, stop, time and title controls. The playlist is either built at once from
 * resource arrays or, when expandable, obtained from Radio169888_PlaylistManager through load,
 * expand and save intents whose results return as local broadcasts to PlaylistManagerReceiver.
 * AudioServiceReceiver and the playback controls act only while the service holds this same
 * playlist, which isPlayingThisPlaylist tests. Bindings and receivers are made in onStart and
 * undone in onStop, so service fields may be null outside that span. Context menu actions set
 * sounds through a write-settings and storage permission chain, share text, manage downloads, and
 * fetch track info into managed dialogs.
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

public class Radio169888
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Intent extra key holding the track index to play on arrival. onCreate reads it into
     * autoPlayTrack, with -1 meaning none. Whichever of onServiceConnected or
     * updatePlaylistAdapter can act first consumes the request.
     */
    static final String AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";

    // Context menu groups.
    private static final int CONTEXT_RINGTONE = 1;
    /**
     * Group ids double as action codes. onCreateContextMenu adds each entry with one of these
     * values as its group and the track index as its item id. onContextItemSelected switches on
     * the group and reads the index back from the item id.
     */
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD = 11;
    private static final int CONTEXT_QUEUE = 12;
    private static final int CONTEXT_CANCEL = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_RESUME = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET = 18;
    private static final int CONTEXT_DELETE = 19;

    // Dialog ids.
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Managed dialog ids. GET_TRACK_INFO shows an indeterminate progress dialog, and its
     * onPrepareDialog starts the fetch. SHOW_TRACK_INFO displays the collected info fields.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches this code and
     * then calls canWriteSettings again instead of reading the result code.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int controlsBackgroundColor;
    /**
     * Text last shown as the track title through setTrackTitle. It is saved and restored with the
     * instance state, and it is compared against the no_track string to decide whether a stopped
     * track's title is cleared.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Every use checks
     * for null because binding is asynchronous and only starts in onStart.
     */
    private AudioService audioService;
    private Radio169888.AudioServiceReceiver audioReceiver;
    /**
     * Holds the return value of bindService in onStart, so it becomes true as soon as the bind is
     * accepted, before onServiceConnected runs. onStop unbinds the cache connection only when it
     * is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private Radio169888.SetRingtoneReceiver ringtoneReceiver;
    private Radio169888.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Cache status sync task. onStop cancels and clears it if one is pending.
     */
    private Radio169888.CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll position.
     */
    View trackInfoView;

    // Saved track info parameters.
    int trackInfoScrollY;
    /**
     * Info fields for the track info dialog, filled by showTrackInfo or by the TrackInfoTask
     * listener and read by onPrepareDialog. They are saved in the instance state so the dialog
     * text survives recreation. A null or empty field hides its section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched. It is set by the track info menu action, saved as
     * GettingTrackInfo while non-null, and cleared when the result arrives or the progress dialog
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so that the progress dialog's cancel handler and onDestroy can
     * cancel it. It is null when no fetch is running.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose station info came back null or empty. Such a stream is not
     * fetched again and shows empty info instead. The field is volatile so that a write from any
     * thread is seen by the next read.
     */
    volatile String lastHtml;

    /**
     * True when the resource arrays describe a playlist the playlist manager must expand. It
     * decides between an asynchronous load or expansion and a synchronous build. It also decides
     * whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both the playlist and the service are ready. It is
     * cleared by whichever of onServiceConnected or updatePlaylistAdapter handles it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    // Child view bindings.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu then starts the animation. The value is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be shown. onPrepareDialog fills the dialog only
     * while this is set, and both the OK button and a cancel reset it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be replaced by the service's own instance in
     * onServiceConnected, or by a loaded or expanded list in PlaylistManagerReceiver, so do not
     * hold a reference to it across those events.
     */
    private Playlist playlist;
    private MetadataTask sessionHandle;
    /**
     * Looked up lazily in the Stopped state handler and nulled in onStop. While it is null,
     * progress goes to the time text only.
     */
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Resource id of the app name, resolved in onCreate. It is used as the share text fallback.
     */
    int appNameResId = -1;

    // Pending permission request.
    private int permissionRequestCode = -1;
    /**
     * Pending sound request: permissionRequestCode holds 1 for ringtone, 2 for notification or 3
     * for alarm, and pendingTrackIndex holds the track. Both are -1 when nothing is pending, and
     * every terminal path of the permission flow resets them.
     */
    private int pendingTrackIndex = -1;

    // Player type to use.
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use and then reused, so a new message replaces the text of the toast on
     * screen instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Color for the play, pause and stop icons and for the title and time text. applyToolbarColors
     * replaces it with a color from the theme or the toolbar swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int themedTextColor = 0xDFFFFFFF;

    /**
     * serviceBound is set in onServiceConnected. serviceBinding marks a bindService call that is
     * still waiting, so onStart does not bind twice. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which sound and share entries onCreateContextMenu adds and which ones
     * onContextItemSelected acts on. Ringtone, notification and alarm start false; share starts
     * true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether onCreateOptionsMenu keeps the share item and shows it as an action.
     */
    private boolean shareMenuShown = true;
    /**
     * Next visibility that the blink timer applies to the time text.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so it posts to the main looper. It moves
     * info-dialog work onto the UI thread.
     */
    private final Handler handler = new Handler();

    // Used to save current display orientation.
    private int rotation = -1;

    /**
     * Track to auto-play, taken from the start intent, or -1 when there is none.
     */
    private int autoPlayTrack = -1;

    /***********************************************************************************************
     * Service connection to handle binding with AudioService.
     **********************************************************************************************/
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The binder is cast to ServiceBinder, and its serviceReference resolves to the
            // AudioService instance. A binder of another type would throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Controls are refreshed right away because the service may already be playing this
            // playlist.
            updatePlaybackUi();

            // If this playlist is paused in the service, blink the time display.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // The hand-off happens only once this activity has a playlist. While the playlist is
            // still loading, PlaylistManagerReceiver passes it to the service later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service is empty, it gets this playlist without auto start. If it holds
                // the same playlist by isSameAs, the activity adopts the service's instance so its
                // current index, events and player state survive. A different non-empty service
                // playlist keeps playing untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Use preserved events and track status.
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // Restore adapter to preserved playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike updatePlaylistAdapter, auto play here ignores the current player state.
                // Example: started with AutoPlayTrack 2 and a playlist already built, the first
                // connection calls playTrack(2) and resets the request to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /***********************************************************************************************
     * Service connection to handle binding with AudioCacheService.
     **********************************************************************************************/
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            // Merge this activity's cache into the shared audio cache.
            cacheService.changeCacheFile("audio_cache.dat");
            // Runs on every bind. The shared cache file is selected first, then this activity's
            // own cache file is merged into it and deleted through the service.
            cacheService.mergeAndDeleteCache("Radio169888_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that the next onStart binds again.
            cacheBound = false;
            sessionHandle = null;
        }
    };

    // Blinks the time display while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text. titleBlinkVisible starts false, so the first tick
            // hides the text and the next shows it. Code that stops the timer sets VISIBLE itself,
            // so the text is not left hidden.
            if (timeText != null) {
                int visibility = View.INVISIBLE;
                if (titleBlinkVisible) {
                    visibility = View.VISIBLE;
                }
                timeText.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then reposts itself every 1000
     * ms while the service is playing. Once the service stops playing, the loop ends until
     * updatePlaybackUi posts it again. A position of -1 means none and shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            // The seek bar is used to repost when one has been looked up; otherwise the time text
            // is used.
            if (seekBar != null) {
                int milliseconds = audioService.getPosition();
                if (milliseconds != -1) {
                    seekBar.setProgress(milliseconds);
                    setTimeText(TimeFormat.format(milliseconds));
                }
                else {
                    seekBar.setProgress(milliseconds);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                int milliseconds = audioService.getPosition();
                if (milliseconds != -1) {
                    setTimeText(TimeFormat.format(milliseconds));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeText.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year) uri" from whichever parts are non-empty, then wraps it
     * in the listening_to string. For example, title "Song", album "Best", year "1999", no artist
     * and uri "u" give "Song (Best, 1999) u". Without a title only the uri is used, and
     * with neither the result is empty.
     */
    private String buildNowPlayingText(AudioItem item) {

        // Parts are joined only when non-empty. A null item gives the empty string.
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Another example: artist "A" and year "2001" with no album give "Song (A, 2001)".
                // With no artist, album or year, the parentheses are left out entirely.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    // First add artist name if there is one.
                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    // Finally, add the closing parenthesis.
                    text += ")";
                }

                // Add URI if there is one.
                if (item.hasUrl()) {
                    // The URI is added only when hasUrl reports one, separated from the preceding
                    // text by a single space.
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // Without a title, the raw uri is used whenever it is non-empty, with no hasUrl
                // check.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Empty text stays empty so callers can substitute the app name. Otherwise the text is
        // wrapped in the listening_to string.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        // Codes 1, 2 and 3 are the ones set by the sound menu actions. They map to
        // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. An interrupted request
        // arrives with empty grantResults and, like a denial, starts nothing.
        switch (requestCode) {
            case 1 : {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2 : {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3 : {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Reset on every result, including codes passed to super, so no pending request is left
        // behind.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setTrackAsSoundWithPermission(int requestCode, int trackIndex)
    {
        // Stored before any dialog appears, because a rationale dialog or the system prompt
        // answers later through code that reads these fields.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // The sound service is given the track only with external storage write permission.
        // Without the grant, the request waits for the rationale dialog or the system prompt.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale is shown when the platform reports that the user denied the
                // permission before. OK then requests it with the stored code; cancel, back or an
                // outside touch clears the pending fields.
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field, which holds the same requestCode, so
                                // onRequestPermissionsResult sees 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio169888.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Radio169888.this.permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // Permission will be handled through the onRequestPermissionsResult() callback.
            }
        }
        else {
            // Permission has already been granted.
            switch (requestCode) {
                // Permission is already granted, so the service starts at once using the same
                // code-to-type mapping as onRequestPermissionsResult.
                case 1 : {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2 : {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3 : {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared because nothing is pending any more.
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void loadPlaylistService(long maxAge) {
        // Asks the playlist manager to load the stored json playlist. maxAge is in milliseconds;
        // 86400000 is 24 × 60 × 60 × 1000, one day. The answer comes back as PLAYLIST_LOADED, or
        // as PLAYLIST_NOT_LOADED, which starts expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169888.PlaylistManager.action.LOAD", null,
                this, Radio169888_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169888_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Pending fetch state is cleared at once. The dialog work is posted to the main-thread
        // handler so it runs on the UI thread, whichever thread delivers the result.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Drops the progress dialog so the next fetch creates a fresh one.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String lineSeparator = System.getProperty("line.separator");
                    // A null result, or the shared empty instance compared by reference, shows
                    // only the track title and leaves the station status section empty.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    else {
                        if (info.getSongTitle().length() > 0) {
                            // Example: track title "Station" and song title "Tune" give "Station",
                            // then a blank line, then "Tune", because two separators are added.
                            infoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            infoTitle = item.title;
                        }

                        // Build shoutcast status string.
                        StringBuilder status = new StringBuilder();
                        // Any non-zero status reads as online. Listener counts and bitrate each go
                        // on their own line.
                        status.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        status.append(lineSeparator);
                        status.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        status.append(lineSeparator);
                        status.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        status.append(lineSeparator);
                        status.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        status.append(lineSeparator);
                        status.append(getString(R.string.metadata_bitrate, info.bitrate));

                        // Store status string.
                        infoShoutcast = status.toString();
                    }

                    // Station info supplies no artist, album or year, so these are cleared, which
                    // hides those sections. The description still comes from the playlist item.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;

                    // New info opens scrolled to the top, and showingTrackInfo lets
                    // onPrepareDialog fill the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
        // Both buttons share clickListener, which tells them apart by its which argument.
        // cancelListener covers the back key and touches outside the dialog.
        confirmBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog confirmDialog = confirmBuilder.create();

        confirmDialog.show();
    }

    private boolean isDifferentFromLastHtml(String html) {
        // True for any non-null uri except the one recorded in lastHtml. A null uri is never
        // different, so onPrepareDialog then shows empty info without fetching.
        return html != null && !html.equals(lastHtml);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Requires a bound cache service and a non-empty name. It resolves the name with
        // getCachedPath and checks that the file exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and while the service holds this playlist, so playback of
        // another playlist leaves Play visible here. Buttons are looked up lazily and skipped if
        // absent.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings() {
        // Write-settings is a runtime grant only from Build.VERSION_CODES.M on. Earlier versions
        // have no such check, so the method reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(int requestType, final int trackIndex) {
        // The pending fields are stored so that onActivityResult can resume the request after the
        // settings screen closes.
        this.permissionRequestCode = requestType;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This action string is the value of
                        // Settings.ACTION_MANAGE_WRITE_SETTINGS, and the package uri opens the
                        // toggle for this app. The screen returns to onActivityResult with request
                        // code 50.
                        final String WRITE_SETTINGS = "android.settings.action.MANAGE_WRITE_SETTINGS";
                        Intent intent = new Intent(WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev616791.app601152"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel clears the pending request.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /***********************************************************************************************
     * Make the service's playlist follow a newly loaded playlist, keeping the current track.
     **********************************************************************************************/
    private void adoptTarget(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. A service with no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already plays the activity's current playlist (isEqualTo), its
                // index is used as is. Otherwise the service list must match the new one by
                // isSameAs; if it does not, the service keeps its own list untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused while it still points at the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // by item and then by uri. Example: service index -1 while playing X, which
                    // sits at position 2 in the new list, gives index 2. No match leaves the new
                    // list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String text) {
        // Null or empty text is ignored.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to both the activity and service playlists and stores its name under
     * PLAYLIST_MODE with a synchronous commit. It toasts only when message is non-empty; the menu
     * items pass null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told through setRepeatMode rather than by editing its playlist. The mode
        // name is saved under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /***********************************************************************************************
     * Apply the toolbar text color to the playback controls.
     *
     * Parameter: retainedColor - Color to apply, or -1 to use the color of the toolbar theme.
     **********************************************************************************************/
    private void applyToolbarColors(final int retainedColor) {

        // -1 takes the text color of the toolbar theme, while any other value, such as a toolbar
        // swatch color, is used as is. If the theme attribute does not resolve, textColor keeps
        // its previous value.
        if (retainedColor == -1) {
            int iconThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (iconThemeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, iconThemeResId));
            }
        }
        else {
            textColor = retainedColor;
        }

        // themedTextColor starts as textColor. It becomes the theme's accent color when the theme
        // resolves, with textColor as the fallback.
        themedTextColor = textColor;
        int iconThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (iconThemeResId != 0) {
            themedTextColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, iconThemeResId), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its color with textColor.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /***********************************************************************************************
     * Start a service to set the selected track as a ringtone, notification or alarm sound.
     **********************************************************************************************/
    private void startSetRingtoneService(final int trackIndex, final int ringtoneType) {

        // Checks run in order: external storage mounted, a playlist present, a valid index, a
        // non-live track and, for ringtones only, a phone radio. Each failure shows a long toast
        // instead of starting the service.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        // Can't set ringtone from a stream.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // If this is an incoming call, make sure we have a phone!
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Notification and alarm sounds are allowed without telephony; only a
                            // ringtone requires it.
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The item, its playlist folder and the RingtoneManager type go to
                            // SetRingtoneService. Its outcome comes back as a RINGTONE_SET or
                            // ERROR local broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /***********************************************************************************************
     * Update time display.
     **********************************************************************************************/
    private void setTimeText(String text) {
        // The view is looked up lazily and cached; a missing view is ignored.
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }

        if (timeText != null) {
            timeText.setText(text);
        }
    }

    private void playTrack(int trackIndex) {
        // The playlist index moves first, even if no item or service is found below.
        if (playlist != null) {
            // Set index of track to play.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so playTrack needs the recycler's PlaylistAdapter to be
        // set up.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            // Update service's playlist and type.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The service is started, not only bound, so playback continues after onStop unbinds.
            // TRACK_INDEX picks the track.
            Intent actionIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            actionIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", trackIndex);

            startService(actionIntent);

            // Title view is looked up again on the next UI update.
            titleText = null;

            // While unbound, the same intent is used to bind, and onServiceConnected then
            // refreshes the controls. When already bound, the controls are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(actionIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /***********************************************************************************************
     * Store status text and show it as the track title.
     **********************************************************************************************/
    private void setTrackTitle(String title) {
        // statusText keeps the value even when the view is missing, so it can still be saved and
        // restored.
        statusText = title;

        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /***********************************************************************************************
     * Get name of ringtone type for use as error message.
     *
     * Parameter: ringtoneType - Type of ringtone to save ({@link android.media.RingtoneManager}).
     **********************************************************************************************/
    private String getSoundTypeName(int ringtoneType)
    {
        String name;

        // The default case comes first but still matches only values other than the three types.
        // Any other value throws IllegalArgumentException, so callers must pass RingtoneManager
        // constants.
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
        }
        return name;
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Expand playlist.
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169888.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio169888_PlaylistManager.class);

        // Save playlist with parameters used to expand playlist.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same path and id are used when onCreate builds a non-expandable
        // playlist.
        builder.path = "Radio169888/radio_playlist_601152_616791_169888";
        // Only the playlist's parameters are set here; the tracks are named by the resource arrays
        // sent in the intent.
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // Pass playlist into service as static local.
        Radio169888_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource array ids and the target file name go to the manager. SAVE_AFTER_EXPANDING is
        // set to true for the expanded list.
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169888_track_files);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169888_track_titles);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169888_track_descriptions);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169888_track_types);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169888_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result returns either as PLAYLIST_EXPANDED, which stops the animation started here,
        // or as ERROR with ERROR_EXPANDING, which also stops it.
        startService(intent);
        startRefreshAnimation();
    }

    private void updatePlaylistAdapter() {
        // Null only before onCreate assigns it.
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;
        // The first call creates the adapter with this activity as both click and track menu
        // listener, using the per-activity row layout. Later calls swap the playlist into the same
        // adapter.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio169888);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the listIndex written by saveListPosition, or to 0 if none was saved.
        // getPreferences is private to this activity.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto play needs both a playlist and a service. Example: AutoPlayTrack 3 while the
        // service is paused on this same playlist leaves playback alone but still clears the
        // request to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped or paused on a different
                // playlist. A pause on this same playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing is pending, so the method returns before touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Named preference file holding the shuffle and repeat modes, separate from the
        // activity-private list position.
        return getSharedPreferences("com.mivorio.dev616791.app601152.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Order of precedence: the activity playlist, then the service, then SEQUENTIAL when
        // neither exists.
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

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, for example on an empty list, is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    // When a playlist exists, its player state and current index are saved as
                    // well. commit writes synchronously.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compared with isSameAs, not by reference, so a reloaded or expanded copy of the playlist
        // still counts as the one the service holds.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean hasPhoneService() {
        // PHONE_TYPE_NONE means no telephony radio. A missing manager is treated as having one.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else {
            return true;
        }
    }

    private void startRefreshAnimation() {
        boolean defer;

        // Expanding the refresh item's action view shows the progress indicator. Without the item,
        // the request waits in progressWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            defer = false;
        }
        else {
            // Start once the menu item is available.
            defer = true;
        }
        progressWhenReady = defer;
    }

    private void stopRefreshAnimation() {
        // Also clears any deferred start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // No-op unless the service holds this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when titleText is null, which playTrack and onStop
                // arrange, so a title already set by a broadcast is not overwritten.
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int milliseconds = audioService.getPosition();
                setTimeText(milliseconds != -1 ? TimeFormat.format(milliseconds) : "0:00");
                // Starts the one-second progress loop while playing.
                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169888.PlaylistManager.action.SAVE",
                null, this, Radio169888_PlaylistManager.class);
        // Uses the same file as loadPlaylistService, so the next load reads what is saved here.
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169888_playlist.json");

        // Pass playlist into service as static local.
        Radio169888_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public final void onItemClick(int clickedPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (clickedPosition < 0) {
            return;
        }
        playTrack(clickedPosition);
        String eventName = getEventName();
        String categoryName = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // An invalid index or a missing playlist leaves the menu empty. A null item still gets the
        // sound and share entries under a generic title.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);

                menu.add(CONTEXT_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs a phone radio, matching the check in startSetRingtoneService.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(CONTEXT_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Activity title used as the analytics category.
        return getString(R.string.Radio169888_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result code is not read; canWriteSettings is checked again instead. Both pending
        // values must still be set for the storage permission step to resume.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Still not allowed, so the pending request is dropped.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Call parent method to be sure other received results are not missed.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Null views are ignored.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service and starts at its current index,
                // or at 0 without a playlist. The player type also goes as an extra.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent actionIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                actionIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                actionIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
                startService(actionIntent);

                String eventName = getEventName();
                String categoryName = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop go to the service whatever playlist it holds, unlike the context menu
            // versions.
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, the service moves the track. Otherwise only
            // the local index moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist the current mode reads
            // as OFF, so ONE_TRACK reaches only the service and the preferences.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track index. -1 means no track and goes to super.
        int id = item.getItemId();
        if (id != -1) {
            Intent shareIntent = null;

            switch (item.getGroupId()) {
                case CONTEXT_TRACK_INFO : {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            track.type.isLive();
                            pendingItem = track;
                            // showDialog leads to onPrepareDialog, which starts the fetch for
                            // pendingItem.
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    return true;
                }

                case CONTEXT_RINGTONE : {
                    if (ringtoneAllowed) {
                        // Write-settings comes first, then the storage permission inside
                        // setTrackAsSoundWithPermission. Codes 1, 2 and 3 select ringtone,
                        // notification and alarm.
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(1, id);
                        }
                        else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    return true;
                }

                case CONTEXT_NOTIFICATION : {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(2, id);
                        }
                        else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    return true;
                }

                case CONTEXT_ALARM : {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(3, id);
                        }
                        else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    return true;
                }

                case CONTEXT_SHARE : {
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(id);
                            if (track != null) {
                                String nowPlayingString = buildNowPlayingText(track);

                                // If the track yields no text, the app name is shared instead.
                                if (nowPlayingString.length() == 0) {
                                    nowPlayingString = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                }

                case CONTEXT_DOWNLOAD : {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        // Only downloadable, non-live tracks are downloaded.
                        if (track != null && track.isDownloadable() && !track.type.isLive()) {

                            // Separate request codes from IdGenerator keep this PendingIntent and
                            // the load PendingIntent below from matching earlier ones.
                            // PendingIntents with equal intents and equal request codes are
                            // reused.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;

                            // Intent to play the track once it has been downloaded.
                            Intent playIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.PLAY",
                                    null, this, AudioService.class);
                            // The play intent carries what AudioService is given to play the track
                            // after download: index, player type, playlist id, manager action
                            // prefix and an optional title.
                            playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio169888_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TITLE", title);
                            }

                            // Create load intent for store.
                            Intent loadIntent = Radio169888_PlaylistManager.createLoadIntent(
                                    this, "Radio169888_playlist.json");
                            // A nested PendingIntent that reloads the playlist from its json file
                            // rides along inside the play intent.
                            playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // With flags 0, an existing matching PendingIntent is returned with
                            // its original extras.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service, the download starts directly.
                                // Otherwise a DOWNLOAD intent carries the uri, AUTOPLAY true and
                                // the PendingIntent.
                                if (cacheService != null) {
                                    // Start download with autoplay intent.
                                    cacheService.downloadFile(track.uri, false, true, pendingIntent);
                                }
                                else {
                                    // Without active service connection, start intent to queue download.
                                    Intent intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                String eventName = getEventName();
                                String categoryName = getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }

                case CONTEXT_QUEUE : {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                            // Queued downloads carry no play intent. When unbound, the DOWNLOAD
                            // intent has AUTOPLAY false.
                            if (cacheService != null) {
                                // Start download after all queued downloads.
                                cacheService.queueDownload(track.uri);
                            }
                            else {
                                // Without active service connection, start intent to queue download.
                                Intent intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }

                case CONTEXT_CANCEL : {
                    // Cancel needs a bound cache service and does nothing otherwise.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    return true;
                }

                case CONTEXT_PLAY :
                case CONTEXT_RESUME : {
                    // Play and resume both go through playTrack at this index.
                    playTrack(id);

                    String eventName = getEventName();
                    String categoryName = getActivityTitleForAnalytics();
                    return true;
                }

                case CONTEXT_PAUSE : {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop reach the service only when it holds this playlist and
                        // the track is its current one, so another playlist's playback is not
                        // interrupted.
                        if (samePlaylist && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent actionIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(actionIntent);
                        }
                    }
                    return true;
                }

                case CONTEXT_STOP : {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent actionIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(actionIntent);
                        }
                    }
                    return true;
                }

                case CONTEXT_RESET : {
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // For the current track of the playing playlist, playback stops and its
                        // stored progress is zeroed. Any other track only has its progress zeroed,
                        // and only when the cache service is bound.
                        if (samePlaylist && playlist.isCurrentIndex(id)) {
                            handled = true;

                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(id), 0);
                            }
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                            handled = true;
                        }
                        // The list is redrawn only if something changed.
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                case CONTEXT_DELETE : {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            // The file is deleted directly when the service is bound, otherwise
                            // through a DELETE intent to the cache service.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    /***********************************************************************************************
     * Standard Activity callbacks.
     **********************************************************************************************/
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio169888_activity_title);

        // The controls layout is inflated into the stub, which is hidden if inflation yields
        // nothing.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {

            musicControls.setLayoutResource(R.layout.radio_controls);

            // Set inflated ID to prevent replacing main Activity layout ID.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop are routed to onClick.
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
        // Fixed size tells RecyclerView that item changes do not alter its own size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore saved track info if any.
        boolean startedTask = false;
        // Restores the fields saved in onSaveInstanceState; the keys match one to one.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation is marked, so the playlist is reloaded at once
            // below with maxAge 0.
            startedTask = pendingItem != null;
            infoTitle = savedState.getString("TrackInfoTitle");
            infoAlbum = savedState.getString("TrackInfoAlbum");
            infoArtist = savedState.getString("TrackInfoArtist");
            infoYear = savedState.getString("TrackInfoYear");
            infoShoutcast = savedState.getString("TrackInfoShoutcast");
            infoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // The saved status text is shown again as the title.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // autoPlayTrack holds the extra, or -1 when it is absent.
            autoPlayTrack = startIntent.getIntExtra(AUTO_PLAY_TRACK_INDEX, -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not already loading, a new load or build starts here. Otherwise the
        // running load answers through PlaylistManagerReceiver once onStart registers it.
        if (!Radio169888_PlaylistManager.isLoading(this)) {

            // Expandability is decided from the type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio169888_track_types, R.array.Radio169888_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Reload at once when restoring track info, otherwise accept a stored playlist up to a day old.
                long maxAge = showingTrackInfo || startedTask ? 0L : 86400000L;

                loadPlaylistService(maxAge);
            }
            else {
                // Non-expandable case: the playlist is built synchronously from the resource
                // arrays, with the same path and id that expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio169888/radio_playlist_601152_616791_169888";
                Playlist.PlaylistExpander trackBuilder = builder.withTracks(this, R.array.Radio169888_track_files,
                        R.array.Radio169888_track_titles,
                        R.array.Radio169888_track_descriptions,
                        R.array.Radio169888_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                updatePlaylistAdapter();
            }
        }

        // A playlist is already being loaded.
        else {
            // On recreation these flags were already restored from the bundle.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio169888_track_types, R.array.Radio169888_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Resumes the refresh animation if an expansion is running.
            if (Radio169888_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Customize ad layout.
        LinearLayout ll  = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the content ad layout; onDelayedAdLoad repeats this step.
        AdManager.loadContentAd(this, ll);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is kept in rotation.
            rotation = display.getRotation();
        }

        // Starts with the theme color; onToolbarSwatchReady may replace it.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO : {
                // Managed dialogs are created once per id and reused until removeDialog, so the
                // content is filled in onPrepareDialog on every show.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the saved state no longer
                                // reports the dialog as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }

            case DIALOG_GET_TRACK_INFO : {
                ProgressDialog infoDialog = new ProgressDialog(this);
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a fetch runs. It stops the task, clears the
                        // pending state and removes the dialog so it is rebuilt next time.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return infoDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is either shown as an always-visible action with its icon or removed.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is set. A deferred animation starts now
        // that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Customize ad layout.
        LinearLayout ll  = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Reloads the content ad after the superclass's delayed ad step.
        AdManager.loadContentAd(this, ll);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch before the activity goes away.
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
        boolean handled = true;
        switch (item.getItemId()) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved first so updatePlaylistAdapter can scroll back after
                // the expansion.
                saveListPosition();
                expandPlaylist();

                String eventName = getEventName();
                String categoryName = getActivityTitleForAnalytics();
                break;

            // Repeat items are passed to super when there is no playlist.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.share: {
                String nowPlayingString = "";

                // When the service has a track, its now-playing text is used unless it equals the
                // no_track string, followed by the item's URI. Otherwise the playlist's current
                // item is formatted by buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingString = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlayingString.length() > 0) {
                            nowPlayingString += " ";
                        }
                        nowPlayingString += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingString = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Fallback: listening_to with the app name.
                if (nowPlayingString.length() == 0) {
                    nowPlayingString = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
                startActivity(share);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so super also receives the shuffle item after the mode is
                // set.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop goes to whatever the service is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // For unhandled items, the method returns what super returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is stored every time the screen leaves the foreground.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog. The info dialog is filled only while showingTrackInfo is set
        // and its view exists.
        if (id == DIALOG_SHOW_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView infoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (infoTitleView != null) {
                // A null or empty title shows track_has_no_title.
                infoTitleView.setText(
                        infoTitle != null && infoTitle.length() > 0
                                ? infoTitle
                                : getString(R.string.track_has_no_title));
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider line and text share one visibility, and a null or
            // empty value hides all three. The same pattern repeats for album, year, station
            // status and description.
            if (infoArtist != null && infoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(infoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(infoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(infoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(infoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(infoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The scroll is restored by a post so it runs after the dialog's views are
                    // laid out. It is restored only when a description is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Reads pendingItem. A null item, as when nothing is being fetched, only removes the
            // progress dialog below.
            final AudioItem item = pendingItem;
            if (item != null) {

                // Live streams get station info; files and URLs get tag info through a
                // TrackInfoTask listener.
                if (item.type.isLive()) {
                    if (isDifferentFromLastHtml(item.uri)) {

                        pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                // Remember streams that returned no station info.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    // A stream with no station info is recorded, so the next
                                    // request for it skips the fetch.
                                    lastHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        });

                        // All three task types are assignable to TrackInfoTask, so pendingTask can
                        // cancel any of them.
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        // The same stream as the last one that returned no info shows basic info
                        // right away.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {

                    pendingItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // This listener is shared by the asset and URL tasks. It clears the
                            // pending state, removes the progress dialog and shows the info
                            // dialog.
                            pendingTask = null;
                            pendingItem = null;

                            // Hide progress dialog.
                            removeDialog(DIALOG_GET_TRACK_INFO);

                            // Title and description fall back to the playlist item when the info
                            // lacks them. Album, artist and year may stay null, which hides those
                            // sections.
                            infoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                            infoAlbum = info != null ? info.album : null;
                            infoArtist = info != null ? info.artist : null;
                            infoYear = info != null ? info.year : null;
                            infoShoutcast = "";
                            infoDescription = info != null && info.description != null && info.description.length() > 0
                                    ? info.description
                                    : item.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {

                            // Example: folder "tracks" and uri "a.mp3" open the asset
                            // "tracks/a.mp3". A null or empty folder uses the uri alone.
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder) ) {
                                path = folder + "/" + path;
                            }

                            // openFd works only on assets stored uncompressed and throws an
                            // IOException otherwise, which lands in the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            // On failure, basic item info is shown instead. It is posted so the
                            // dialog calls run after this prepare step.
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other items are read from their uri by UrlInfoTask.
                        UrlInfoTask task = new UrlInfoTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // Posted rather than run here, since execution is still inside the dialog's
                // prepare step.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart.
        if (playlistExpandable) {
            AdManager.refresh();
            // EXPANDED re-runs the expansion, SAVED reloads through the manager with the one-day
            // limit, and other statuses do nothing.
            PlaylistStatus status = Radio169888_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is more than a day old.
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // If we are currently getting track info, store the item.
        if (pendingItem != null) {
            // Saved only while a fetch is pending. onCreate treats its presence as an interrupted
            // fetch.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Null is saved too and restores as null.
        savedInstanceState.putString("LastBad7Html", lastHtml);

        // If we are showing track info, store info fields.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog shows. Otherwise no offset is saved
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Info fields are saved unconditionally so the dialog can be rebuilt with the same text.
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        // Start progress when action view is set.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        // Save flags required for onCreateOptionsMenu and onOptionsItemSelected.
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first has not yet connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev616791.app601152.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds the result of bindService, so a bind that fails is tried again on
            // the next start.
            cacheBound = bindService(new Intent("com.mivorio.dev616791.app601152.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filterA;
        // Each receiver registers only when its field is null, so repeated starts never register
        // it twice. LocalBroadcastManager delivers only within this process.
        if (audioReceiver == null) {
            filterA = new IntentFilter("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED");
            filterA.addAction("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterA.addAction("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED");
            filterA.addAction("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED");
            filterA.addAction("com.mivorio.dev616791.app601152.broadcast.ERROR");
            filterA.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio169888.AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filterA);
            }
        }

        IntentFilter filterB;
        if (ringtoneReceiver == null) {
            filterB = new IntentFilter("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET");
            filterB.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR");
            filterB.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio169888.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filterB);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filterC = new IntentFilter("com.mivorio.dev616791.app601152.Radio169888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterC.addAction("com.mivorio.dev616791.app601152.Radio169888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterC.addAction("com.mivorio.dev616791.app601152.Radio169888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterC.addAction("com.mivorio.dev616791.app601152.Radio169888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterC.addAction("com.mivorio.dev616791.app601152.Radio169888.PlaylistManager.broadcast.ERROR");
            filterC.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio169888.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filterC);
            }
        }

        // Brings the controls up to date with service changes made while the activity was stopped.
        // If the service is not yet bound, this does nothing and onServiceConnected does the work.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Blinking stops and the time text is made visible so it is not left hidden on return.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (timeText != null) {
            timeText.setVisibility(View.VISIBLE);
        }

        // Expandable playlists are written back on every stop, unless a save or an expansion is
        // already running.
        if (playlistExpandable) {
            // Don't save playlist to storage if it is being saved or expanded now.
            if (!Radio169888_PlaylistManager.isSaving(this) && !Radio169888_PlaylistManager.isExpanding(this)) {
                savePlaylist();
            }
        }

        // If we had a pending cache sync, cancel it.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still waiting for its connection is undone too. Both flags are reset so the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            // Unbinding leaves a started service running.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so they are looked up again, which also makes updatePlaybackUi set the title
        // afresh.
        titleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no color. A text color of -1 makes applyToolbarColors use the
        // theme.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the activity layout.
        setContentView(R.layout.audio_main);
    }

    /***********************************************************************************************
     * BroadcastReceiver to respond to SetRingtoneService events.
     **********************************************************************************************/
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /***********************************************************************************************
     * BroadcastReceiver to respond to PlaylistManager events.
     **********************************************************************************************/
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev616791.app601152.Radio169888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one matching the old list.
                boolean playlistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Preserve the shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Read before the swap, because getShuffleMode and repeatMode read the old
                // playlist and carry its modes over.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list arrives through the manager's static slot, the same one
                // savePlaylist fills.
                Playlist loadedPlaylist = Radio169888_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Restore preserved values.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // adoptTarget moves the service to the new list, updatePlaylistAdapter shows
                    // it and may auto-play, and savePlaylist writes it back to the json file.
                    adoptTarget(playlist);
                    updatePlaylistAdapter();
                    savePlaylist();

                    // If the service was on the old list or empty, it now receives the new
                    // instance as well.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Blinking restarts if the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev616791.app601152.Radio169888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist, the list is built by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev616791.app601152.Radio169888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but without savePlaylist or a playback UI
                // refresh.
                boolean playlistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Preserve the shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio169888_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Restore preserved values.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptTarget(playlist);
                    updatePlaylistAdapter();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the animation even when no expanded playlist is available.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev616791.app601152.Radio169888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            }
            else if ("com.mivorio.dev616791.app601152.Radio169888.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        default:
                            return;

                        // ERROR_EXPANDING stops the animation and falls through to break; other
                        // error statuses change nothing.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /***********************************************************************************************
     * BroadcastReceiver to respond to AudioCacheService events.
     **********************************************************************************************/
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /***********************************************************************************************
     * BroadcastReceiver to respond to AudioService events.
     **********************************************************************************************/
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so playback started
            // from other screens does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.STATE");
                intent.getIntExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; valueOf throws otherwise,
                // including when the extra is missing.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    // Preparing shows the service's title, shows Pause, stops blinking and resets
                    // progress.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeText != null) {
                            titleBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // This is the only place the seek bar is looked up.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && timeText != null) {
                            titleBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared after a stop unless it already shows no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi restarts the progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeText != null) {
                            titleBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused shows Play and starts blinking the time.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION is in milliseconds and defaults to 0 when missing.
                    int position = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title is not no_track, so stopped tracks keep an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // Suppress now playing text for stopped tracks.
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing. Now playing text will be updated.
            }
            else if ("com.mivorio.dev616791.app601152.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /***********************************************************************************************
     * Brings the cache status of the playlist's tracks in line with network and playback state.
     **********************************************************************************************/
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Owning activity. It must be set before execute, since doInBackground reads its fields.
         */
        Radio169888 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the UI thread and reads the activity's playlist and services directly. It
            // returns whether any cache status changed.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // The cache-allowed flag gates whether a local file may be used. The auto-download
                // flag gates restarting queued downloads.
                boolean wifiAvailable = NetworkState.isCacheAllowed();
                boolean networkAvailable = NetworkState.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service holds another playlist, currentItem is the empty item and
                    // samePlaylist is false, so no track here is treated as playing.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    CacheItem item;
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        // Cancellation is checked before each track.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.uri;
                        boolean sameTrack = trackItem.matches(currentItem);

                        if (activity.cacheService.hasEntry(uri)) {
                            // Make sure cache status is valid for network status.
                            item = activity.cacheService.getCacheItem(uri);
                            // Cached entries lose the flag when caching is not allowed or the file
                            // is gone. DOWNLOADED entries without the flag get it when the file is
                            // usable and otherwise return to NONE.
                            if (item.cached) {
                                boolean hasLocalPlaybackFile = wifiAvailable && activity.isCachedFileAvailable(item.fileName);
                                if (!hasLocalPlaybackFile) {
                                    activity.cacheService.setCacheFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasLocalPlaybackFile = wifiAvailable && activity.isCachedFileAvailable(item.fileName);
                                if (hasLocalPlaybackFile) {
                                    activity.cacheService.setCacheFlag(uri, true);
                                }
                                else {
                                    // Reset item to uncached state.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Restart queued downloads and clear stale playback states.
                            CacheItem.CacheState cacheState = item.state;
                            // QUEUED entries are queued again when auto-download is allowed.
                            // PLAYING or STREAMING entries that are not the service's current
                            // track become STOPPED. Example: track 2 left PLAYING while the
                            // service plays track 5 of this list becomes STOPPED, and track 5 is
                            // set below.
                            if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                    activity.cacheService.queueDownload(trackItem.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !sameTrack) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // While the service plays, its current track gets STREAMING or PLAYING;
                        // while paused, it gets PAUSED. This happens whether or not the track had
                        // a cache entry.
                        if (samePlaylist && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run and playback states are left as
                    // they are.
                    CacheItem item;
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.uri;

                        if (activity.cacheService.hasEntry(uri)) {
                            // Make sure cache status is valid for network status.
                            item = activity.cacheService.getCacheItem(uri);
                            if (item.cached) {
                                boolean hasLocalPlaybackFile = wifiAvailable && activity.isCachedFileAvailable(item.fileName);
                                if (!hasLocalPlaybackFile) {
                                    activity.cacheService.setCacheFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasLocalPlaybackFile = wifiAvailable && activity.isCachedFileAvailable(item.fileName);
                                if (hasLocalPlaybackFile) {
                                    activity.cacheService.setCacheFlag(uri, true);
                                }
                                else {
                                    // Reset item to uncached state.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed for AsyncTask, and onPostExecute receives it on the UI thread.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
