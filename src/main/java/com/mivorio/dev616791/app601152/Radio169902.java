/*
 * Shows a radio playlist in a RecyclerView above a play, pause and stop strip, and drives playback
 * by sending start-service intents to a bound AudioService and listening to its local broadcasts.
 * The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by the Radio169902_PlaylistManager service, which answers through
 * PlaylistManagerReceiver; each new list is then handed to the audio service by
 * syncServicePlaylist. onStart binds AudioService and AudioCacheService and registers three
 * receivers, and onStop undoes all of this, so every use of the service fields checks them for
 * null first. Track context menus dispatch by group id to track info dialogs, ringtone-style sound
 * setting, sharing, downloads and playback commands. The track info dialog's contents, the pending
 * sound request and the refresh spinner state live in fields that are saved to and restored from
 * the instance Bundle.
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

public class Radio169902 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener  {

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * whether the parent named "material" can be reached.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 means unset. onCreate resolves it from AppInfo.
     */
    int defaultTitleRes = -1;

    // Variables used to save and restore state
    private int pendingRequestType = -1;
    /**
     * Paired with pendingRequestType, this records the track position of a sound request while a
     * permission dialog or the system write-settings screen is open. The type is 1 for ringtone, 2
     * for notification sound and 3 for alarm sound; -1 in both fields means nothing is pending.
     * onActivityResult and the dialog listeners read them and clear them again.
     */
    private int pendingTrackIndex = -1;
    /**
     * The track whose details are being fetched while progress dialog 3 is shown. It is saved as a
     * parcelable, so a recreated activity marks the dialog as showing again, and
     * onPrepareDialog(3) reads it to start the fetch.
     */
    AudioItem pendingItem;
    /**
     * The URI of the last live stream whose info query returned null. isNewUrl compares against
     * it, so the same stream is not queried again and the dialog opens with empty stream info
     * instead. It is persisted under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true only for an
     * expandable playlist and is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set by startRefreshAnimation when no refresh menu item exists yet, so that
     * onCreateOptionsMenu starts the spinner once the menu is built. It is cleared by
     * stopRefreshAnimation and saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * controls the saving in onStop and the reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while info dialog 2 is meant to be visible. Its OK and cancel listeners clear it, and
     * when it is restored as true, onCreate passes a max age of 0 to the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * infoTitle through infoDescription hold exactly what dialog 2 shows. A null or empty field
     * hides that section's heading, divider and text, and all six are written to the instance
     * Bundle.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog scrolls back to it, so rotation keeps the reading position.
     */
    int infoScrollY;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It
     * is consumed and reset to -1 the first time updateTrackList or onServiceConnected checks it
     * with both a playlist and a service present.
     */
    private int autoPlayTrack = -1;

    /**
     * The last text given to setTitleText. It is kept even when the title view is missing, so it
     * can be saved and reapplied after recreation, and it is compared with the no_track
     * placeholder when deciding whether to blank the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Set true when the activity is retained for a configuration change and reset to false in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Holds the boolean returned by bindService for the cache service, so onStop unbinds only
     * after a bind that the system accepted.
     */
    private boolean cacheBound;
    /**
     * When true, track 0 is played once both the playlist and the audio service are available.
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * The running fetch for the info dialog, whether stream, asset or URL. The progress dialog's
     * cancel listener and onDestroy cancel it.
     */
    TrackInfoTask metadataTask;

    /**
     * Null whenever the menu has no refresh item. startRefreshAnimation and stopRefreshAnimation
     * then only update refreshSpinning.
     */
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's playlist. It is null until it is built or loaded, and it may be swapped for
     * the audio service's instance in onServiceConnected or for the manager's instance in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Replaced in every onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The inflated content of dialog 2. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View infoView;
    /**
     * A single reused Toast, so a new message from showToast replaces the text of the previous one
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * applyToolbarTheme overwrites accentColor and controlColor with the toolbar theme's colors,
     * or with a swatch color, whenever one is found.
     */
    private int accentColor = -536870913;
    private int controlColor = -536870913;

    /**
     * serviceBound is set once the audio service reports a connection. serviceStarting is set as
     * soon as bindService is called, so onStart does not bind twice while the connection is still
     * pending, and onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * These flags decide which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareMenuVisible = true;

    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask cacheMonitor;
    /**
     * Cancelled and dropped in onStop, so its background pass stops when the activity is no longer
     * visible.
     */
    private CacheSyncTask cacheTask;

    /**
     * These views are looked up lazily by the helper methods below. onStop nulls titleView and
     * seekBar, so they are found again later.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set from the binder in onServiceConnected and left in place on disconnect; onDestroy nulls
     * it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All three receivers are registered with this in-process LocalBroadcastManager, so only
     * broadcasts sent inside the app reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Flipped on every blinker tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it is bound to
     * that thread's looper and every runnable posted to it runs there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else, because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio169902_activity_title);

        // The control strip is inflated from radio_controls into the music_controls stub. With
        // NO_ID as the inflated id, the inflated root keeps whatever id its own layout gives it.
        // If the stub is gone the step is skipped, and if inflation returns null the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View toolbarInflated = stub.inflate();
            if (toolbarInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons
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

        // The recycler view is used without a null check here and in several methods below, so the
        // layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new  LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = AppInfo.getAppNameResId(this);
        }

        // True when a track info dialog or its progress dialog was open before recreation. It is
        // used below to choose a max age of 0 for the playlist load.
        boolean showingSavedDialog = false;
        // The restore keys match those written in onSaveInstanceState. A restored statusText is
        // reapplied to the title at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingSavedDialog = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingSavedDialog = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only the auto-play index is taken from the launching intent; -1 when the extra is
        // absent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Get the playlist for this activity
        if (!Radio169902_PlaylistManager.isLoading(this)) {
            // When the manager is not loading, the resource arrays of track types and files decide
            // whether the playlist needs expanding.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio169902_track_types, R.array.Radio169902_track_files);
            // An expandable playlist keeps the refresh item and asks the manager to load its saved
            // file. The max age is 0 while a dialog is being restored, otherwise 3600 * 24 * 1000
            // = 86,400,000 ms, one day. The result arrives later as a PlaylistManagerReceiver
            // broadcast.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Request playlist load; if showing saved dialog or track info, do not re-expand even if one is saved
                loadPlaylistFile(showingTrackInfo || showingSavedDialog ? 0 : 3600 * 24 * 1000);
            }
            else {
                // Build static playlist
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The static playlist is built from the four track arrays under this path. During
                // onCreate both playlist and audioService are still null, so getPlaylistMode falls
                // through to SEQUENTIAL. The id is the activity's class name, the same id
                // expandPlaylist uses.
                playlistExpander.path = "Radio169902/radio_playlist_601152_616791_169902";
                Playlist.PlaylistExpander resourceExpander = playlistExpander
                        .withTracks(this, R.array.Radio169902_track_files, R.array.Radio169902_track_titles, R.array.Radio169902_track_descriptions, R.array.Radio169902_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // Attaches the adapter for the new list and scrolls to the saved position.
                updateTrackList();
            }
        }
        else {
            // While the manager is already loading, the expandable flag is recomputed only on a
            // fresh start; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio169902_track_types, R.array.Radio169902_track_files);
                refreshNeeded = playlistExpandable;
            }
            // No menu exists yet at this point, so startRefreshAnimation only sets
            // refreshSpinning, and onCreateOptionsMenu starts the spinner once the refresh item
            // exists.
            if (Radio169902_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation at creation time is recorded in displayRotation.
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 means no swatch color yet, so the accent is taken from the toolbar theme's
        // text color.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of the allowed parent activities come from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate once the base class
        // reports its delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is set. A spin that was requested
        // before the menu existed, as flagged by refreshSpinning, starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            // Clearing the reference turns later start and stop spinner calls into flag updates
            // only.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Handle options menu selections

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item that leaves handled false, including the two shuffle items, is also passed to
        // the base class.
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so updateTrackList can scroll back
                // to it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            // The repeat items act only when a playlist exists; setRepeatMode also pushes the mode
            // to the service and stores it in the settings.
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
                // The stop intent is built from the service's own stop action and class, and it is
                // delivered through startService.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                {
                    // The shared text comes from the service's now-playing text, unless that text
                    // is the no_track placeholder, followed by the current item's URI. For
                    // example, a title "Jazz Hour" and item URI u give listening_to("Jazz Hour") +
                    // " " + u. Without a service track, the activity playlist's current item is
                    // used. If both yield nothing, the app name is used.
                    String nowPlaying = "";
                    if ((audioService != null) && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }

                        AudioItem item2 = audioService.getCurrentItem();
                        if ((item2 != null) && item2.hasUrl()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += item2.uri;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
                    }
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;
            // Shows a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            return result;
        }
        return true;
    }

    /**
     * The item id is the track position given in onCreateContextMenu, and the group id selects the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position from onCreateContextMenu. An id of -1 falls
        // straight through to the base class.
        int selectedItem = item.getItemId();
        if (selectedItem != -1) {
            int groupId = item.getGroupId();

            // Group 6: track info
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(selectedItem);
                    if (item2 != null) {
                        item2.type.isLive();
                        // The chosen item is stored, and progress dialog 3 is shown.
                        // onPrepareDialog(3) then starts the fetch that fills dialog 2.
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                return true;
            }

            Intent intent = null;

            switch (groupId) {
                case 1: {
                    // Ringtone
                    if (ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            requestSetSound(1, selectedItem);
                        } else {
                            requestWriteSettings(1, selectedItem);
                        }

                        return true;
                    }
                    break;
                }
                case 2: {
                    // Notification sound
                    if (notificationAllowed) {
                        if (this.canWriteSettings()) {
                            requestSetSound(2, selectedItem);
                        } else {
                            requestWriteSettings(2, selectedItem);
                        }

                        return true;
                    }
                    break;
                }
                case 3: {
                    // Alarm sound
                    if (alarmAllowed) {
                        if (this.canWriteSettings()) {
                            requestSetSound(3, selectedItem);
                        } else {
                            requestWriteSettings(3, selectedItem);
                        }

                        return true;
                    }
                    break;
                }
                case 4: {
                    // Share
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(selectedItem);
                            if (item2 != null) {
                                String nowPlaying = buildNowPlayingText(item2);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                int messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Download-and-play wraps a play command for this track (player type 3) in a
                // PendingIntent that the cache service fires when the download finishes.
                // PendingIntents that differ only in extras and share a request code resolve to
                // the same object, so each one gets its own IdGenerator.next() code to keep its
                // extras apart. Live items and items that cannot be downloaded are skipped.
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(selectedItem);
                        if ((item2 != null) && item2.isDownloadable() && !item2.type.isLive()) {
                            int requestId = IdGenerator.next();
                            Playlist listCopy = playlist;
                            String title = item2.title;

                            Intent playIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", selectedItem);
                            playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);

                            if (listCopy != null) {
                                playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_ID", listCopy.id);
                            }

                            playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX", Radio169902_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TITLE", title);
                            }

                            // A separate PendingIntent that loads this activity's playlist file
                            // travels with the play command.
                            Intent serviceIntent = Radio169902_PlaylistManager.createLoadIntent(this, "Radio169902_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), serviceIntent, 0);
                            playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise an explicit
                                // DOWNLOAD intent with the same URI, autoplay flag and
                                // PendingIntent starts the service.
                                if (cacheService != null) {
                                    cacheService.downloadFile(item2.uri, false, true, pendingIntent);
                                } else {
                                    Intent actionIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    actionIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item2.uri);
                                    actionIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", true);
                                    actionIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(actionIntent);
                                }

                                // Analytics
                                String eventName = getAnalyticsEventName();
                                String eventValue = getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(selectedItem);
                        if ((item2 != null) && item2.isDownloadable() && !item2.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item2.uri);
                            } else {
                                Intent actionIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item2.uri);
                                actionIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);
                                startService(actionIntent);
                            }

                            return true;
                        }
                    }
                    break;
                }
                case 13: {
                    // Abort download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item2 = playlist.getItem(selectedItem);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the selected track through playTrack.
                case 14:
                case 15: {
                    playTrack(selectedItem);

                    // Analytics
                    String eventName = getAnalyticsEventName();
                    String eventValue = getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    // Pause
                    if (audioService != null) {
                        // Pause and stop act only when this playlist is the one loaded in the
                        // service and the selected row is its current track. Auto-start is turned
                        // off first.
                        boolean pause = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);
                        if (pause) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop
                    if (audioService != null) {
                        boolean stop = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);
                        if (stop) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 18: {
                    // Stop and rewind
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);
                        if (changed) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(selectedItem), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(selectedItem), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete downloaded file
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(selectedItem);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent actionIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item2.uri);
                                startService(actionIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            // Every group that breaks out of the switch is still reported as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View theButton) {
        if (theButton != null) {
            int buttonId = theButton.getId();
            // The playlist is handed to the service before the play intent, so TRACK_INDEX refers
            // to this list. The index is the current one, or 0 when there is no playlist.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Analytics
                    String eventName = getAnalyticsEventName();
                    String eventValue = getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                if (isPlaylistActive()) {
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
            } else if (buttonId == R.id.next) {
                if (isPlaylistActive()) {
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
            } else if (buttonId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, showing the matching toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
                // the current mode counts as OFF, so a tap selects ONE_TRACK.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio169902_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position, the player state and the current track in the
        // activity's preferences each time the activity pauses.
        saveListPosition();

        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state, an expandable playlist is refreshed according to the
        // manager's status. EXPANDED triggers a new expansion, and SAVED reloads the saved file
        // with the one-day (86,400,000 ms) max age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio169902_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // A color of -1 means no swatch color, so the control strip's background is left
        // unchanged. The accent argument is passed on to applyToolbarTheme either way.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accentColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting is set before bindService, so later onStart or playTrack calls skip
        // binding until onStop or a connection resets the flags. The bind intent names the START
        // action and player type 3.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            final Intent intent = new Intent("com.mivorio.dev616791.app601152.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);

            final int bindType = Context.BIND_AUTO_CREATE;
            bindService(intent, playerConnection, bindType);
        }
        // The cache service is bound only once per start; the result of bindService decides
        // whether onStop unbinds.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev616791.app601152.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop nulls all
        // three, so every start registers a fresh set.
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev616791.app601152.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Start updating the current song UI - setting song title and time
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the pause blink and leaves the time text visible, because the blinker may have
        // stopped on its hidden phase.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
        }

        // The playlist is saved on stop only when it is expandable and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Radio169902_PlaylistManager.isSaving(this) && !Radio169902_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the cache pass lets its loop end early; isCancelled then keeps onPostExecute
        // from touching the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even if the connection never completed, since bindService was already called;
        // both flags reset so onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Since no longer updating UI, release reference to views
        titleView = null;
        seekBar = null;

        // This also clears refreshSpinning, so a spinner is not resumed from this state alone.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch so its listener cannot show a dialog after the activity is gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, so onCreate's restored null means no
        // fetch was running. The keys mirror those read in onCreate.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing with an inflated view.
        // Otherwise no offset is written, and onCreate restores 0.
        if (showingTrackInfo && (infoView != null)) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // onRequestPermissionsResult(int, String[], int[]) is called by the system to notify the activity
    // of the user's response to a storage permission request.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request codes are the sound types that requestSetSound passes to requestPermissions:
        // 1 ringtone, 2 notification, 3 alarm. A grant starts setting the sound for
        // pendingTrackIndex with the matching RingtoneManager type. An empty result array means
        // the request was cancelled.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, whether granted, denied or cancelled.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    // Returns from the system write settings screen
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        switch (requestCode) {
            // Code 50 comes from requestWriteSettings. If settings are now writable and a request
            // is pending, requestSetSound runs again and moves on to the storage permission check.
            // Otherwise the pending request is dropped.
            case 50: // must match the code in the call to startActivityForResult
            {
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                        requestSetSound(pendingRequestType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Timer to blink the play time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view's visibility, so the play time blinks while paused;
            // nothing happens when the view is not available.
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Runnable to poll for play time update
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Reads the service position and shows it in the seek bar and the time text. A
            // position of -1 shows "0:00". While the service is playing the runnable reposts
            // itself after 1000 ms on whichever view it updated, so ticking stops on its own once
            // playback stops.
            if (audioService != null) {
                // update position
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update once per second
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update once per second
                        timeView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    // Dialog support

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in infoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog infoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // marked as showing again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }) .create();
                return infoDialog;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and drops the pending item.
                // Removing dialog 3 makes the next showDialog(3) build a new one, so
                // onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fields are filled only when the dialog is flagged as showing and its view
                // exists.
                if (!showingTrackInfo || (infoView == null)) {
                    return;
                }

                TextView title = (TextView) infoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    title.setText((infoTitle != null) && (infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream info and description each follow one rule: a
                // non-empty value shows its heading, divider line and text, and an empty or null
                // value hides all three with GONE.
                View headerView = infoView.findViewById(R.id.artist_heading);
                View lineView = infoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) infoView.findViewById(R.id.artist_text);
                if ((infoArtist != null) && (infoArtist.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(infoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                headerView = infoView.findViewById(R.id.album_heading);
                lineView = infoView.findViewById(R.id.album_line);
                TextView album = (TextView) infoView.findViewById(R.id.album_text);
                if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(infoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                headerView = infoView.findViewById(R.id.year_heading);
                lineView = infoView.findViewById(R.id.year_line);
                TextView year = (TextView) infoView.findViewById(R.id.year_text);
                if ((infoYear != null) && (infoYear.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(infoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                headerView = infoView.findViewById(R.id.shoutcast_heading);
                lineView = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(infoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                headerView = infoView.findViewById(R.id.description_heading);
                lineView = infoView.findViewById(R.id.description_line);
                TextView description = (TextView) infoView.findViewById(R.id.description_text);
                if ((infoDescription != null) && (infoDescription.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(infoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The restore scroll is posted so it runs after the dialog's views have
                        // been laid out. It happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live items get stream status info unless this URI failed last time, in which
                    // case the dialog opens at once with empty info. The task is stored in
                    // metadataTask so cancelling the progress dialog can stop it.
                    if (item.type.isLive()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            ShoutcastInfoTask.ResultListener listener = new ShoutcastInfoTask.ResultListener() {
                                @Override
                                public void onResult(final ShoutcastInfo shoutcastInfo) {
                                    // Note: result may be null but showTrackInfoDialog handles this case
                                    showTrackInfoDialog(item, shoutcastInfo);
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        // Items that are not live are read for tag info. The listener below fills
                        // every dialog field and shows dialog 2.
                        pendingItem = item;
                        final AudioItem foundItem = item;
                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo result) {
                                // When result is null, the item's own title and description are
                                // used. Missing fields in a result become empty strings. Stream
                                // info is cleared so values from an earlier dialog are not shown.
                                removeDialog(3);

                                String title = "";
                                String description = "";
                                if (result != null) {
                                    title = result.title;
                                    if (title == null) {
                                        // Fields that were not found are null; replace with the empty string
                                        title = "";
                                    }

                                    description = result.description;
                                    if (description == null) {
                                        description = "";
                                    }
                                } else {
                                    title = foundItem.title;
                                    description = foundItem.description;
                                }

                                infoTitle = title;
                                infoAlbum = (result != null) && (result.album != null) ? result.album : "";
                                infoArtist = (result != null) && (result.artist != null) ? result.artist : "";
                                infoYear = (result != null) && (result.year != null) ? result.year : "";
                                infoShoutcast = "";
                                infoDescription = description;
                                infoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // Asset items are opened from the app's assets. The playlist folder is
                        // prefixed when it is set, so a folder f and URI u open "f/u". Other items
                        // are read from their URI by UrlInfoTask.
                        if (foundItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            metadataTask = assetTask;
                            try {
                                String url = foundItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfoDialog(foundItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(infoListener);
                            metadataTask = urlTask;
                            urlTask.execute(new String[]{foundItem.uri});
                        }
                    }
                }
                else {
                    // No item to show; close the progress dialog
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Radio169902.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The task and pending item are cleared at once. The dialog swap is posted through handler
        // so it runs on the thread that owns the activity's dialogs.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, shoutcastInfo);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Only a null result marks the URI as bad. The shared empty info, used for
                    // repeated failures and asset errors, does not overwrite lastBadUrl.
                    if (shoutcastInfo == null) {
                        lastBadUrl = item.uri;
                    }
                }
            });
        }
    }

    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // The shared empty instance is recognised by identity. With a song title, the dialog title
        // becomes the item title, two line separators, then the song, so "Station" and "Song" give
        // "Station", a blank line, then "Song". The status block lists online or offline (by a
        // non-zero status), current and unique listeners, peak, maximum and bitrate, one per line.
        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
            String newline = System.getProperty("line.separator");
            infoTitle = (shoutcastInfo.getSongTitle().length() > 0)
                    ? item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            infoTitle = item.title;
            shoutcastText = "";
        }
        // Tag fields are cleared so values from an earlier track dialog are not shown. The
        // description comes from the item.
        infoShoutcast = shoutcastText;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as click, context menu and item listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio169902);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the position saveListPosition stored under "listIndex" in the activity's
        // preferences, defaulting to the top.
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // Autoplay happens only if the service is stopped, or is paused on a different
            // playlist. A service already playing something is not interrupted. autoPlayTrack is
            // consumed on the first check either way.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                // A pending auto-play of track 0 follows the same rule as autoPlayTrack: it plays
                // only when the service is stopped or paused on another list.
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing to play here, so the method returns without touching autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's serviceReference, and serviceBound
            // is set before the UI refresh, which depends on audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Play animation if the service is paused
            if ((audioService != null) && isPlaylistActive() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }

            // If we have a playlist, share it with the service or adopt the service's matching one
            if ((playlist != null) && (audioService != null)) {
                Playlist playlist2 = audioService.getPlaylist();
                // An empty or absent service playlist is replaced by ours. A service list with the
                // same identity is adopted instead, so the activity and the service share one
                // instance, with its current index and state, and the adapter is pointed at it.
                if ((playlist2 == null) || (playlist2.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(playlist2)) {
                    playlist = playlist2;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist2);
                    }
                }

                // Unlike updateTrackList, auto-play here runs without checking whether the service
                // is already playing, and it consumes both auto-play requests.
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
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first, then this activity's own cache file is
            // merged into it and deleted. The merge depends on the new file already being chosen.
            cacheService.changeCacheFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio169902_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET".equals((action))) {

            }
            else if ("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR".equals((action))) {

            }
            else {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless this activity's playlist is the one loaded in the
            // service.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0);
                // The state string must name an AudioService.PlayerState constant; Enum.valueOf
                // throws for null or unknown names.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    case Stopped: {
                        // Stopped resets the progress, shows the play button and stops blinking.
                        // The title is blanked unless it already shows the no_track placeholder.
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    // Preparing shows the now-playing text and the pause button, and zeroes the
                    // seek bar and time.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Playing refreshes the UI, which also restarts the once-per-second ticker.
                    case Playing: {
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                }

                // Rows are redrawn after every state change so per-track indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else if ("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED".equals(action)) {
                // The new position from SEEK_POSITION, defaulting to 0, updates the seek bar when
                // present and the time text in both cases.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. While the service is stopped and
                // the title is not already the placeholder, the text is blanked instead.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTitleText(text);
                return;
            } else if ("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev616791.app601152.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playWhenReady is computed before the playlist is replaced, so it compares the
                // service list with the old activity list, or accepts a service without a list.
                // Repeat and shuffle modes are carried over from the old list to the loaded one.
                final boolean playWhenReady = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist playlist2 = Radio169902_PlaylistManager.getCurrentPlaylist();

                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The new list goes to the service first, then the adapter. The loaded list is
                    // saved back through the manager.
                    syncServicePlaylist(playlist);

                    // Update UI
                    updateTrackList();
                    savePlaylist();

                    if (playWhenReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // A service paused on the newly adopted list restarts the time blink.
                    if ((audioService != null) && isPlaylistActive() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays.
                expandPlaylist();
                return;
            }
            else if ("com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, but not saved here, because expandPlaylist asks the
                // manager to save after expanding. The refresh spinner stops in every case.
                final boolean playWhenReady = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist playlist2 = Radio169902_PlaylistManager.getCurrentPlaylist();

                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateTrackList();

                    if (playWhenReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            else if ("com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String reason = intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS");
                if (reason != null) {
                    // The status string must name a PlaylistStatus constant. Only expansion errors
                    // stop the spinner, since only expansion starts it.
                    PlaylistStatus status = PlaylistStatus.valueOf(reason);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }

                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track if it matches
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // Both callers set playlist to newPlaylist before calling, so the isEqualTo check
            // compares the service list with the new one. A service list that is not equal and
            // does not share the new list's identity makes the method return without handing
            // anything over.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // If the service list has no current index, or its item there differs from the
                    // service's current item, the current item is looked up in the new list by
                    // item and then by URI. For example, a current item at index 4 of the new list
                    // sets that index. An invalid result leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Current item not matching; find index of matching item, falling back to url
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's player state, and the service then
                // receives it with player type 3.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void applyToolbarTheme(int color) {
        // With -1 the accent is the toolbar theme's text color; when no theme attribute resolves,
        // the accent keeps its previous value. Any other value is used as given.
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        controlColor = accentColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // The control color starts from the accent and is replaced by the theme's accent color
            // when the toolbar theme resolves, with the current accent passed as fallback.
            controlColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, theme), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN tints the icon's visible pixels with the accent while keeping the icon's
            // shape and alpha; the title and time texts take the same color.
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Request types: 1 ringtone, 2 notification sound, 3 alarm sound
    private void requestSetSound(int type, int index) {
        // The request is recorded first, so the permission dialogs and their callbacks can resume
        // or clear it.
        pendingRequestType = type;
        pendingTrackIndex = index;

        // Without storage permission, a rationale dialog is shown when the platform asks for one,
        // and its OK requests the permission with pendingRequestType as request code. Otherwise
        // the permission is requested directly with the type as code. Either way
        // onRequestPermissionsResult continues the flow.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio169902.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // User cancelled so must clear the pending request
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled so must clear the pending request
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // With permission already held, the type maps to its RingtoneManager type at once, and
            // the pending request is cleared.
            switch (type) {
                case 1:
                    startSetSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettings(int type, final int index) {
        // OK opens the system write-settings screen for this package with request code 50, which
        // onActivityResult handles. Cancel, any other button or dismissing the dialog clears the
        // pending request.
        pendingRequestType = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener =  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev616791.app601152"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // User cancelled so must clear the pending request
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // User cancelled so must clear the pending request
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument.
        AlertDialog.Builder builder = new  AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void startSetSound(int index, int ringerMode) {
        // Sound setting needs mounted external storage; otherwise a toast names the sound type and
        // nothing starts.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringerMode)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                // Live streams cannot become sounds, and ringtones are refused on devices without
                // phone service. Otherwise SetRingtoneService receives the item, the playlist
                // folder and the RingtoneManager type.
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringerMode)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && (ringerMode == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", ringerMode);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringerMode) {
        int messageId;
        // Every call in this class passes TYPE_ALARM, TYPE_NOTIFICATION or TYPE_RINGTONE; any
        // other value throws IllegalArgumentException.
        switch (ringerMode) {
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringerMode );
        }

        return getString(messageId);
    }

    private void setTimeText(String msg) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(msg);
        }
    }

    private void setTitleText(String msg) {
        // statusText is updated even when no title view can be found, so the text survives for
        // saving and later comparison.
        statusText = msg;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    private void setPlayPauseVisible(boolean visible) {
        // visible means playing: the pause button shows and the play button hides. It is forced
        // false when this list is not the one in the service, so the play button shows.
        visible = visible && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!visible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!visible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // The blinker is stopped and the time made visible only when the time view exists.
        if ((blinker != null) && (timeView != null)) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set before the item lookup. Nothing is sent when the adapter
            // has no item at that index or the service is not bound yet.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ((item == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", index);
        startService(intent);
        // Dropping titleView makes refreshPlaybackUi set the title again, because it writes the
        // title only when titleView is null.
        titleView = null;

        // If the service is not bound yet, it is bound with the play intent.
        if (!serviceBound) {
            serviceStarting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private boolean isCachedFileAvailable(String filePath) {
        // A file counts as cached only when the service is bound, the name is non-empty and the
        // path the service maps it to exists on disk.
        return (cacheService != null) && (filePath != null) && (filePath.length() > 0)
                && new File(cacheService.getCachedPath(filePath)).exists();
    }

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and with what the service is playing, returning whether any record changed. The activity
     * field must be set before execute. onPostExecute redraws the list when something changed and
     * the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio169902 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist2 = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service, there is nothing to check, and the
            // result is false.
            if ((playlist2 == null) || (activity.cacheService == null)) {
                return new Boolean(changed);
            }

            boolean wifiOnly = NetworkState.isCacheAllowed();
            boolean downloadAllowed = NetworkState.isAutoDownloadAllowed();

            if (activity.audioService != null) {
                boolean currentListPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When another list is playing, the current item is AudioItem.empty(), so no entry
                // of this list matches.
                AudioItem currentItem2 = currentListPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int length = activity.playlist.size();
                for (int n = 0; (n < length) && !isCancelled(); n++) {

                    AudioItem item = activity.playlist.getItem(n);
                    if (item != null) {
                        String itemUrl = item.uri;
                        boolean isCurrent = item.matches(currentItem2);
                        boolean exists = activity.cacheService.hasEntry(itemUrl);
                        if (exists) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                            if (cacheItem.cached) {
                                // An entry counts as available only when NetworkState.isCacheAllowed()
                                // is true and its cached file exists on disk. A flagged entry that
                                // fails this check loses its flag.
                                boolean available = wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!available) {
                                    activity.cacheService.setCacheFlag(itemUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean available = wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (available) {
                                    activity.cacheService.setCacheFlag(itemUrl, true);
                                }
                                else {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Restart queued downloads when downloading is allowed
                            if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!currentListPlaying || !isCurrent) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Update status based on pause/play state
                        if (currentListPlaying && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service, only the cached flags are reconciled. A flagged entry
                // with its file available is left alone, and one without loses the flag. An
                // unflagged DOWNLOADED entry gains the flag or returns to NONE. Entries in other
                // states are skipped.
                int length = activity.playlist.size();
                for (int n = 0; (n < length) && !isCancelled(); n++) {
                    AudioItem item = activity.playlist.getItem(n);
                    if (item != null) {
                        String itemUrl = item.uri;
                        if (activity.cacheService.hasEntry(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                            boolean available = wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName);
                            if (cacheItem.cached) {
                                if (available) {
                                    continue;
                                }
                                activity.cacheService.setCacheFlag(itemUrl, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (available) {
                                    activity.cacheService.setCacheFlag(itemUrl, true);
                                } else {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only for an uncancelled pass that reported a change.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The manager receives the list itself through setCurrentPlaylist, set before the service
        // starts; the intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.action.SAVE", null, this, Radio169902_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169902_playlist.json");
        Radio169902_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Shuffle mode comes from the activity playlist, then from the service, and falls back to
        // SEQUENTIAL.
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

    private boolean isNewUrl(String url) {
        // A null URL counts as not new, so no stream query starts for it.
        if (url == null) {
            return false;
        }

        return !url.equals(lastBadUrl);
    }

    private SharedPreferences getSettings() {
        // The named preferences file where setRepeatMode and setPlaylistMode store the modes;
        // getPreferences(0) is used separately for the list position.
        return getSharedPreferences("com.mivorio.dev616791.app601152.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean canWriteSettings() {
        // From Android M (API 23), writing system settings needs the per-app permission checked by
        // Settings.System.canWrite; earlier versions need no check.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /*
     * Generate a name for analytics.
     */
    private static String getAnalyticsEventName() {
        // Lowercases "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean isPlaylistActive() {
        // True only when both a service and a playlist exist and the service's list has the same
        // identity as this one. Most UI updates from the service depend on it.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private String buildNowPlayingText(AudioItem item) {

        String nowPlaying = "";
        // With a title and any of artist, album or year, the present extras follow in parentheses,
        // separated by commas. For example, title "T", artist "A", no album and year "Y" give "T
        // (A, Y)". A URI is then appended after a space. Without a title, the URI alone is used.
        // The result is finally wrapped in the listening_to string.
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;

                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }

                    } else if (hasAlbum) {
                        nowPlaying += album;

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if (item.hasUrl()) {
                    // Append stream URL
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, to the playlist and to the settings file under
        // "REPEAT_MODE"; commit writes synchronously. A toast appears only for a non-empty
        // message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The activity list and the service list can be the same object; setting both keeps them
        // in step when they are not. The mode is stored under "PLAYLIST_MODE".
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The toast is created once with empty text and then reused with the new message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // With no completely visible row, findFirstCompletelyVisibleItemPosition returns -1,
            // which is stored as 0. The player state and current track are stored too when a
            // playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylistFile(long maxAge) {
        // Asks the manager to load the saved JSON file if it is no older than maxAge milliseconds;
        // the outcome arrives as a LOADED or NOT_LOADED broadcast.
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.action.LOAD", null, this, Radio169902_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169902_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // The manager is seeded with a playlist built from the path and settings alone. The intent
        // carries the resource ids it reads the tracks from, the file name, and a request to save
        // after expanding. The spinner runs until the EXPANDED or expansion-error broadcast.
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169902.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio169902_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio169902/radio_playlist_601152_616791_169902";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();

        Radio169902_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169902_track_files);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169902_track_titles);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169902_track_descriptions);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169902_track_types);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169902_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }


    private void startRefreshAnimation() {
        boolean spinPending;
        // Expands the refresh item's action view when the item exists. Otherwise refreshSpinning
        // remembers the request for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            spinPending = false;
        } else {
            spinPending = true;
        }
        refreshSpinning = spinPending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void refreshPlaybackUi() {
        // Runs only while this list is loaded in the service. The title is set only when titleView
        // is null. The time shows the position, or "0:00" for -1 or when there is no track. The
        // ticker is started after 1000 ms while playing, and the play or pause button follows
        // isPlaying.
        if ((audioService != null) && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormat.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressTicker, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other row plays through playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics
        String eventName = getAnalyticsEventName();
        String eventValue = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses the track position as its item id and a group id that
        // onContextItemSelected dispatches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. The ringtone entry also needs phone service, and rows without an item get the
        // generic menu title and no info entry.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
}
