/*
 * Runs a radio playlist screen. It shows the tracks of a Playlist in a RecyclerView, binds to
 * AudioService to play them and to AudioCacheService for download and cache bookkeeping, and
 * reacts to local broadcasts from the audio service, the ringtone service and
 * Radio169895_PlaylistManager. In onCreate the playlist is either requested from the manager or
 * built directly from resource arrays; each manager result then replaces the playlist field, keeps
 * the user's repeat and shuffle modes, and is aligned with the service through
 * syncServicePlaylist. onStart binds both services and registers the three receivers, and onStop
 * saves the playlist, unbinds and unregisters them. Track details use two managed dialogs: id 3
 * waits while a metadata task runs, and its result fills the trackInfo fields that id 2 displays.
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

/**
 * Receives its own button clicks, and it also receives the adapter's callbacks such as
 * onItemClick, because refreshList passes this object three times into the PlaylistAdapter
 * constructor. Playback state is read from the bound AudioService when the service plays this
 * screen's list; otherwise only the local playlist cursor changes.
 */
public class Radio169895
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the string "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Read by isNewStatus: a live item whose uri equals this string goes straight to the dialog
     * with empty station info instead of starting a ShoutcastInfoTask. It survives recreation
     * through the bundle key "LastBad7Html", and volatile makes a write from another thread
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the list is expandable and so handled by Radio169895_PlaylistManager;
     * onCreateOptionsMenu then keeps the refresh item, and removes it when this is false. Saved
     * and restored with the instance state.
     */
    private boolean needRefresh;
    /**
     * When true, the next service connection or refreshList with a bound service starts track 0.
     * It is cleared after use and reset to false on every onCreate.
     */
    private boolean autoPlayPending;
    /**
     * Phase of the blinking time label: the blink runnable hides the label when this is false,
     * shows it when true, and flips it on each tick.
     */
    private boolean blinkState = false;
    /**
     * Null until playerConnection connects and set back to null in onDestroy, so nearly every use
     * checks it first. CacheSyncTask also reads it through its owner.
     */
    private AudioService audioService;
    private boolean playlistExpandable;
    private boolean canShare = true;
    /**
     * The list this screen shows. Each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast replaces it,
     * and on connection it may be swapped for the service's own instance when both describe the
     * same list, so the two then share the current index and state.
     */
    private Playlist playlist;
    /**
     * Running metadata fetch for the track info dialog. The field is typed as TrackInfoTask but
     * also holds ShoutcastInfoTask, AssetInfoTask and UrlInfoTask instances. It is cancelled when
     * the progress dialog is cancelled and in onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask infoTask;
    private LocalBroadcastManager localBroadcast;
    /**
     * Set only by the player connection callbacks and reset in onStop; together with
     * serviceStarted it keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    protected LinearLayoutManager layoutManager;
    /**
     * Item whose details are being fetched for the track info dialog. onPrepareDialog for id 3
     * reads it and the result callbacks clear it. It is saved under "GettingTrackInfo", and a
     * non-null value makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, where -1 means none. The
     * first service connection or refreshList able to play it consumes it, and it takes priority
     * over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Together with pendingType, this is the sound request waiting for a permission answer; -1 in
     * both means nothing is pending. Both are set before any dialog opens, so the answer callbacks
     * know which track and which sound type to apply.
     */
    private int pendingIndex = -1;
    /**
     * Gates the ringtone entry of the track menu and its handling in onContextItemSelected. The
     * notification and alarm flags do the same for their entries.
     */
    private boolean canSetRingtone = false;
    /**
     * True while dialog id 2 should show track details. The dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the view only when it is set. It is kept in the instance
     * state.
     */
    boolean showingTrackInfo;
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoShoutcast;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private ImageButton pauseButton;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Records that the refresh item should switch to its action view once the options menu exists.
     * hideRefreshAction sets it while refreshItem is still null, and onCreateOptionsMenu then
     * calls hideRefreshAction again.
     */
    private boolean startProgressWhenReady;
    private ImageButton playButton;
    private Radio169895.CacheSyncTask cacheSyncTask;
    private boolean showShareAction = true;
    private boolean canSetAlarmSound = false;
    /**
     * Created on the thread that constructs the activity, so the metadata callbacks' posted tasks
     * run on the UI thread and may touch dialogs.
     */
    private final Handler handler = new Handler();
    String trackInfoAlbum;
    /**
     * Takes the mode from the most specific source: the local playlist's shuffleMode, else the
     * service's mode when bound, else SEQUENTIAL. It is used both to toggle shuffle and to carry
     * the mode over when a playlist is replaced or built.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = null;
        if (sm == null) {
            if (this.playlist != null)
                sm = this.playlist.shuffleMode;
            else if (this.audioService != null)
                sm = this.audioService.getShuffleMode();
            else
                sm = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return sm;
    }
    protected boolean isToolbarEnabled() {
        return true;
    }
    String trackInfoTitle;
    private boolean configRetained;
    private boolean canSetNotificationSound = false;
    private MenuItem refreshItem;
    /**
     * 1, 2 or 3 for ringtone, notification sound or alarm sound. These are the same numbers used
     * as context menu group ids and as permission request codes; -1 means no request.
     */
    private int pendingType = -1;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast statusToast = null;
    /**
     * Last text given to setTrackTitle. The receivers compare it with the no_track string to
     * decide whether a stop clears the title, and onCreate restores it from the bundle.
     */
    private String statusText;
    /**
     * Colour for the play, pause and stop icons and for the title and time text. applyThemeColor
     * overwrites this starting value from the theme or from the toolbar swatch.
     */
    private int iconColor = -536870913;
    private int controlsColor = -536870913;
    /**
     * String resource id of the app name, -1 until onCreate looks it up; the share actions use it
     * when no track text is available.
     */
    int appNameId = -1;
    protected RecyclerView recyclerView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the dialog's
     * ScrollView, onPrepareDialog reapplies it, and each new result resets it to 0.
     */
    int trackInfoScrollY;
    private int toolbarColor;
    private ImageButton stopButton;
    private PlaylistManagerReceiver playlistReceiver;
    String trackInfoYear;
    private TextView currentTimeView;
    private MetadataTask cacheListener;
    /**
     * Marks that a bind request was already made before the connection arrives, so onStart does
     * not bind again while serviceBound is still false.
     */
    private boolean serviceStarted = false;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService; it tells
     * the two apart but changes no screen state for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean success = "com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET".equals(action);
            if (success) {
            } else if ("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded list becomes the screen's list and keeps
     * the user's repeat and shuffle modes. A failed load starts expansion from resources, and an
     * expansion error restores the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistWasPlaying;
            Playlist loadedPlaylist;
            PlaylistStatus playlistStatus;
            if ("com.mivorio.dev616791.app601152.Radio169895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced below, because isSameAs
                // compares against the old list. A service with no playlist counts as playing this
                // list, so it is given the fresh one too.
                playlistWasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from the old list before the field is replaced, so the user's
                // choice carries over. With no list yet, repeat falls back to OFF and shuffle to
                // getShuffleMode's fallbacks.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result comes from the manager's static current playlist, not from the intent
                // extras. A null result leaves the screen's list and the service unchanged.
                Playlist fromService = Radio169895_PlaylistManager.getCurrentPlaylist();
                if (fromService != null) {
                    playlist = fromService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the current index and player state with the service before the
                    // adapter redraws, so the highlighted row matches what is playing.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saving also stores this list as the manager's current playlist, so later
                    // reads get the same instance with the copied modes.
                    savePlaylist();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        // 3 is the player type this screen gives the service in every assignment
                        // and play intent.
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused player on this list restarts the blinking time label; the redraw
                    // above does not touch the blink timer.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev616791.app601152.Radio169895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so expansion from the resource arrays starts, and
                // the refresh item switches to its action view.
                expandPlaylist();
            } else if ("com.mivorio.dev616791.app601152.Radio169895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-over as for a loaded list, except that nothing is saved from here,
                // because expandPlaylist already asked for saving after expansion.
                playlistWasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Radio169895_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no list arrived, so the refresh action is restored after every
                // expansion result.
                showRefreshAction();
            } else if ("com.mivorio.dev616791.app601152.Radio169895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev616791.app601152.Radio169895.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. valueOf throws
                // IllegalArgumentException for any other name, and a missing extra skips the
                // switch.
                String status = intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS");
                if (status != null) {
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion failure restores the refresh action, because only
                            // expansion switched the refresh item to its action view.
                            showRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioServiceReceiver audioReceiver;
    /**
     * On connection the service is stored, the controls are redrawn and the playlists are
     * reconciled. An empty service list is replaced by this screen's list, and a service list
     * describing the same tracks replaces this screen's instance. A pending autoplay request is
     * served afterwards.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. A null result leaves audioService
            // null, and the checks below then skip all work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the list hand-over below, so it reflects the service as it was; it
            // changes nothing unless the service already plays this screen's list.
            refreshPlaybackUi();
            if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                // A service with no tracks receives this list without starting playback, because
                // autostart is turned off.
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(otherPlaylist)) {
                    playlist = otherPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // recyclerView is assigned in onCreate, which runs before the bind in onStart,
                    // so it is set by the time this runs.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(otherPlaylist);
                    }
                }
                // A specific track from the launch intent wins over a plain autoplay, and the
                // return keeps track 0 from starting as well. Example: AutoPlayTrack 4 plays index
                // 4, then both requests are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared and audioService keeps its last value. serviceStarted
        // stays set, so onStart does not bind again until onStop resets both.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connecting, the shared "audio_cache.dat" index is selected before this screen's own index
     * is merged into it and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs whenever the cache service connects after onStart's bind, so the merge is attempted
        // on each start of the screen. Once audioCacheService is set, the download menu actions
        // and CacheSyncTask call it directly instead of sending service intents.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio169895_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheListener is dropped with the connection; audioCacheService keeps its last
            // value.
            cacheListener = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Toggles the time label while playback is paused. The Paused broadcast starts it, and so does
     * a connection to a player paused on this list. Stopped, Playing, Preparing and onStop stop it
     * and leave the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                TextView textView = currentTimeView;
                // First tick after start: blinkState false hides the label and flips to true, and
                // the next tick shows the label again.
                int visibility = blinkState ? View.VISIBLE : View.INVISIBLE;
                textView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Updates the position and reschedules itself. Each run shows the service position, then posts
     * itself again after 1000 ms only while the service reports playing, so it ends by itself
     * after a pause or stop. It posts on the seek bar when one was found, otherwise on the time
     * label.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // -1 from getPosition means no position is known; the label then shows 0:00
                // instead of formatting -1.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                // Only schedule progress update if still playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    setCurrentTime("0:00");
                }

                // Only schedule progress update if still playing
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private View trackInfoView;

    /**
     * Turns AudioService broadcasts into screen updates, but only while the service plays this
     * screen's list, so playback started from another screen never changes these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.STATE");
                intent.getIntExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant; valueOf throws for a missing
                // or unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // The seek bar is looked up lazily here because onStop drops the
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A non-null title other than the no_track text is cleared on stop; the
                        // no_track text stays shown.
                        if (statusText != null && (!statusText.equals(Radio169895.this.getString(com.mivorio.dev616791.app601152.R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A new playing state redraws the title, time and buttons, and
                        // refreshPlaybackUi also starts the progress updater.
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing shows the service's now-playing text at once and resets progress
                    // to zero for the track that is about to start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                // Every state change redraws all rows, so the adapter rebinds them against the new
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates set the seek bar and the label the same way progressUpdater
                // does, using 0 when the extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // player is stopped and the current title is not no_track, which matches the
                // clearing done on Stopped.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Radio169895.this.getString(com.mivorio.dev616791.app601152.R.string.no_track);
                } else if (audioService != null &&
                                   audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                                   statusText != null &&
                                   !statusText.equals(Radio169895.this.getString(com.mivorio.dev616791.app601152.R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev616791.app601152.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; an intent without a message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens, read from a resource array.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev616791.app601152.R.array.activity_000_classes);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException, so callers may pass only the ringtone, notification and alarm
     * types that setAsSound uses.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = com.mivorio.dev616791.app601152.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = com.mivorio.dev616791.app601152.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = com.mivorio.dev616791.app601152.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String name = getString(resourceId);
        return name;
    }

    protected void setContentView() {
        setContentView(com.mivorio.dev616791.app601152.R.layout.audio_main);
    }

    /**
     * Asks the manager to load the saved JSON list. maxAgeMs limits how old the saved file may be;
     * onCreate passes 0 while track info is shown or fetched, and the normal limit is one day.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169895.PlaylistManager.action.LOAD", null, this, Radio169895_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169895_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Applies a sound once storage permission is present. requestType is 1, 2 or 3. The type and
     * position are stored first, because both the rationale dialog and the permission result run
     * later and read them back from the fields.
     */
    private void setSoundWithPermission(int requestType, final int position) {
        this.pendingType = requestType;
        this.pendingIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform reports that the user declined
            // before; otherwise the request goes straight to the system prompt.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                                   Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                String permission = getString(R.string.file_save_permission_request);
                showPermissionDialog(permission, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingType, so onRequestPermissionsResult
                                // can switch on 1, 2 or 3 to pick the sound type, and pendingIndex
                                // supplies the track.
                                ActivityCompat.requestPermissions(Radio169895.this,
                                                         new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                         pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Radio169895.this.pendingType = -1;
                        Radio169895.this.pendingIndex = -1;
                    }

                }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                         requestType);
            }
        } else {
            // Write permission granted
            switch (requestType) {
                // With permission already granted, the sound is applied now and the pending
                // request is cleared.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Collapsing the refresh item's action view restores the plain refresh action. The deferred
     * flag is cleared so a later menu creation does not expand the item again.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager reads the list to save from its static current playlist, so the list is stored
     * there before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169895.PlaylistManager.action.SAVE", null, this, Radio169895_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169895_playlist.json");
        Radio169895_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service is bound and its list describes the same list as this screen's,
     * judged by isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrentList = (audioService != null &&
                                         playlist != null &&
                                         playlist.isSameAs(audioService.getPlaylist()));
        return isCurrentList;
    }

    /**
     * Below API level 23 writing system settings needs no runtime grant, so the check passes; from
     * level 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(Radio169895.this);
        }
        return result;
    }

    /**
     * A device without a TelephonyManager counts as having telephony. Otherwise PHONE_TYPE_NONE
     * means no phone, which hides the ringtone menu entry and rejects ringtone requests.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony != null) {
            result = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Dispatches by view id; a null view gives id -1, which matches no branch.
     */
    public void onClick(View v) {
        int id = -1;
        if (v != null) {
            id = v.getId();
        }

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's list to the service first, so the service plays these
                // tracks even if it was on another list. It starts at the list's current index, or
                // at 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX",
                                           (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next are sent to it. Otherwise only
            // the local cursor moves and the rows are redrawn, so the choice takes effect at the
            // next play.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev616791.app601152.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev616791.app601152.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                        getString(com.mivorio.dev616791.app601152.R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                        getString(com.mivorio.dev616791.app601152.R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Three-state cycle from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
            // list the cycle starts from OFF.
            Playlist.RepeatMode mode = (this.playlist != null)
                    ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode,
                                          getString(com.mivorio.dev616791.app601152.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode,
                                          getString(com.mivorio.dev616791.app601152.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode,
                                          getString(com.mivorio.dev616791.app601152.R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while
     * fetching. The platform calls this once per id and calls onPrepareDialog on every show, so id
     * 3 is removed after each use and the next request builds it again.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = factory.inflate(com.mivorio.dev616791.app601152.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(com.mivorio.dev616791.app601152.R.string.track_info_dialog_title)
                                 .setView(this.trackInfoView)
                                 .setPositiveButton(android.R.string.ok,
                                                           new DialogInterface.OnClickListener() {
                                                               public void onClick(DialogInterface dialog, int whichButton) {
                                                                   Radio169895.this.showingTrackInfo = false;
                                                               }
                                                           }
                                 )
                                 .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                     public void onCancel(DialogInterface dialog) {
                                         Radio169895.this.showingTrackInfo = false;
                                     }
                                 })
                                 .create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.mivorio.dev616791.app601152.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait cancels the running fetch, forgets the pending item
                        // and removes dialog 3, so a later request builds it afresh.
                        if (Radio169895.this.infoTask != null) {
                            Radio169895.this.infoTask.cancel(true);
                            Radio169895.this.infoTask = null;

                            Radio169895.this.pendingItem = null;

                            Radio169895.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For id 2 it fills the track info view from the trackInfo fields. For id 3 it starts the
     * fetch whose result fills those fields and shows id 2.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView trackTitle;
        View albumHeading;
        View albumLine;
        TextView trackAlbum;
        View artistHeading;
        TextView trackArtist;
        View artistLine;
        TextView description;
        View descriptionHeading;
        View descriptionLine;
        switch (id) {
            case 2:
                // Nothing is filled unless details are meant to be shown and the view exists. Each
                // section is shown only when its text is non-empty; otherwise it is hidden
                // together with its heading and divider.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    trackTitle = (TextView) this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.title_text);
                    if (trackTitle != null) {
                        String title;
                        // A null or empty title is replaced by the track_has_no_title text, so the
                        // title row is never blank.
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                            title = this.trackInfoTitle;
                        } else {
                            title = getString(com.mivorio.dev616791.app601152.R.string.track_has_no_title);
                        }
                        trackTitle.setText(title);
                    }

                    // Artist
                    artistHeading = this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.artist_heading);
                    artistLine = this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.artist_line);
                    trackArtist = (TextView) this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackArtist != null) {
                            trackArtist.setText(this.trackInfoArtist);
                            trackArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (trackArtist != null) {
                            trackArtist.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    albumHeading = this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.album_heading);
                    albumLine = this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.album_line);
                    trackAlbum = (TextView) this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackAlbum != null) {
                            trackAlbum.setText(this.trackInfoAlbum);
                            trackAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (trackAlbum != null) {
                            trackAlbum.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    albumHeading = this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.year_heading);
                    albumLine = this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.year_line);
                    trackAlbum = (TextView) this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackAlbum != null) {
                            trackAlbum.setText(this.trackInfoYear);
                            trackAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (trackAlbum != null) {
                            trackAlbum.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info
                    View shoutcastHeading = this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.shoutcast_line);
                    TextView shoutcastInfo = (TextView) this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastInfo != null) {
                            shoutcastInfo.setText(this.trackInfoShoutcast);
                            shoutcastInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastInfo != null) {
                            shoutcastInfo.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    descriptionHeading = this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.description_heading);
                    descriptionLine = this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.description_line);
                    description = (TextView) this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(this.trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the new text has been laid out instead of against the old
                            // content height.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            case 3:
                // Snapshot of the pending item. The callbacks below capture it because pendingItem
                // is cleared once a result arrives.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // Live items are queried as stations; for other items the metadata of their
                    // file or URL is read.
                    if (item.type.isLive()) {
                        // Only a uri different from lastBadHtml starts a station query; a match
                        // goes straight to the dialog with empty station info.
                        if (isNewStatus(item.uri)) {
                            this.pendingItem = item;

                            final ShoutcastInfoTask.ResultListener stationCallback = new ShoutcastInfoTask.ResultListener() {
                                public void onResult(ShoutcastInfo info) {
                                    Radio169895.this.showTrackInfo(item, info);
                                }
                            };

                            // The task runs on the item's uri and reports through stationCallback
                            // to showTrackInfo.
                            this.infoTask = new ShoutcastInfoTask(stationCallback);
                            this.infoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        // Shared by the asset and URL tasks. It clears the task and the item, then
                        // posts the dialog changes to handler so they run on the UI thread.
                        final TrackInfoTask.Listener metadataCallback = new TrackInfoTask.Listener() {
                            public void onTrackInfo(final TrackInfo info) {
                                Radio169895.this.infoTask = null;
                                Radio169895.this.pendingItem = null;

                                if (Radio169895.this.handler != null) {
                                    Radio169895.this.handler.post(new Runnable() {
                                        public void run() {
                                            // Stop progress dialog
                                            Radio169895.this.removeDialog(3);

                                            // Example: info whose title is "Song" shows "Song",
                                            // while info with an empty title falls back to the
                                            // playlist item's title. A missing artist, album or
                                            // year becomes an empty string, so its section hides.
                                            if (info != null && info.title != null && info.title.length() > 0) {
                                                Radio169895.this.trackInfoTitle = info.title;
                                            } else {
                                                Radio169895.this.trackInfoTitle = item.title;
                                            }
                                            Radio169895.this.trackInfoArtist = info != null && info.artist != null ? info.artist : "";
                                            Radio169895.this.trackInfoAlbum = info != null && info.album != null ? info.album : "";
                                            Radio169895.this.trackInfoYear = info != null && info.year != null ? info.year : "";
                                            Radio169895.this.trackInfoShoutcast = "";
                                            Radio169895.this.trackInfoDescription = item.description;
                                            Radio169895.this.trackInfoScrollY = 0;

                                            // Show dialog
                                            Radio169895.this.showingTrackInfo = true;
                                            Radio169895.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened here on the calling thread and the descriptor is
                        // passed to the task; anything else is fetched by URL.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(metadataCallback);
                            this.infoTask = task;

                            boolean success = false;
                            try {
                                AssetFileDescriptor afd;
                                String path = item.uri;
                                // Asset paths are relative to the playlist's folder when it has
                                // one: folder "radio" and uri "a.mp3" open "radio/a.mp3". Without
                                // a folder the uri is used as it is.
                                if (this.playlist == null || this.playlist.folder == null ||
                                            "".equals(this.playlist.folder)) {
                                    afd = getAssets().openFd(path);
                                } else {
                                    path = this.playlist.folder + "/" + path;
                                    afd = getAssets().openFd(path);
                                }
                                task.execute(new AssetFileDescriptor[]{afd});
                                success = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // An asset that cannot be opened clears the fetch state and removes
                            // the progress dialog, so the wait does not stay on screen.
                            if (!success) {
                                this.infoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        public void run() {
                                            // Stop progress dialog
                                            Radio169895.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            this.infoTask = new UrlInfoTask(metadataCallback);
                            this.infoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            Radio169895.this.removeDialog(3);
                        }
                    });
                }
                return;
        }
    }

    /**
     * Records the text as statusText and writes it to the title view. The view is looked up again
     * after onStop or playTrack set the reference to null.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(com.mivorio.dev616791.app601152.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev616791.app601152.R.string.Radio169895_activity_title);
    }

    /**
     * Builds "radio_event" from the lowercased type name.
     */
    private static String getEventName() {
        String name = "Radio";
        name = name.toLowerCase() + "_event";
        return name;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Asks the shared navigation helper whether the parent can be reached.
     */
    protected boolean isParentReachable() {
        return Radio169895.navigationHelper.isReachable(this,
                                                         "material");
    }

    /**
     * Starts a rebuild of the list from the resource arrays. An empty seed list with this screen's
     * path, modes and id is stored as the manager's current playlist. The intent names the four
     * arrays of files, titles, descriptions and track types to fill it from.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169895.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio169895_PlaylistManager.class);
        Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
        creator.path = "Radio169895/radio_playlist_601152_616791_169895";
        creator.source = Playlist.PlaylistSource.AUTOMATIC;
        creator.shuffleMode = getShuffleMode();
        creator.repeatMode = Playlist.RepeatMode.OFF;
        // The list id is the class name of this screen.
        creator.id = getClass().getName();
        Playlist pl = creator.build();
        Radio169895_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID",
                               com.mivorio.dev616791.app601152.R.array.Radio169895_track_files);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID",
                               com.mivorio.dev616791.app601152.R.array.Radio169895_track_titles);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               com.mivorio.dev616791.app601152.R.array.Radio169895_track_descriptions);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               com.mivorio.dev616791.app601152.R.array.Radio169895_track_types);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169895_playlist.json");
        // Asks the manager to write the expanded list to "Radio169895_playlist.json", the same
        // file that loadPlaylist reads.
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Switches the refresh item to its action view while the expansion runs; showRefreshAction
        // undoes this when the result arrives.
        hideRefreshAction();
    }

    /**
     * Expands the refresh item's action view. When the menu does not exist yet, it sets
     * startProgressWhenReady instead, so onCreateOptionsMenu does the expansion later.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission. If the grant is now present and a request is pending, it
        // continues through setSoundWithPermission, which still needs the storage permission;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    setSoundWithPermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission. A grant applies the
     * sound to pendingIndex, a denial does nothing, and other codes go to the superclass. The
     * pending request is cleared in every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Sets the shuffle mode on both this list and the service's list, which may be different
     * objects. The mode's name is stored under "PLAYLIST_MODE" so it survives restarts. The
     * message is shown only when non-empty, so menu callers pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
        }
        if (this.audioService != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                serviceList.shuffleMode = newMode;
            }
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to this list's field. It is
     * stored as "REPEAT_MODE" in the same preferences file, and commit writes it synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The Toast is created on first use with empty text; after that only its text is changed.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev616791.app601152.AudioActivity", 0);
    }

    /**
     * Sets configRetained before delegating to the superclass; onPause clears the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks in this order: external storage is mounted, a list exists, the index is valid, the
     * item is not live, and ringtones need telephony. Only then is SetRingtoneService started with
     * the item, the playlist folder and the RingtoneManager type. Each failed check shows its own
     * toast.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                               getString(com.mivorio.dev616791.app601152.R.string.unable_to_set_live_stream,
                                                                ringtoneTypeName(ringtoneType)),
                                               Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Ringtone setting not supported
                        Toast.makeText(this,
                                               com.mivorio.dev616791.app601152.R.string.unable_to_set_ringtone_on_wifi,
                                               Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER",
                                               this.playlist.folder
                        );
                        intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev616791.app601152.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev616791.app601152.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast
                    .makeText(this,
                                     getString(com.mivorio.dev616791.app601152.R.string.unable_to_set_no_external_storage,
                                                      ringtoneTypeName(ringtoneType)),
                                     Toast.LENGTH_LONG
                    )
                    .show();
        }
    }

    /**
     * Shows pause and hides play only while this screen's list is playing; in every other case
     * play is shown and pause is hidden. The buttons are looked up lazily because they live in the
     * inflated controls.
     */
    private void updateControls(boolean isPlaying) {
        boolean enable = isPlaying && isPlayingCurrentPlaylist();

        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(com.mivorio.dev616791.app601152.R.id.play);
        if (this.playButton != null) {
            if (enable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
			}
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev616791.app601152.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (enable) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
			}
        }
	}

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView and its layout manager exist before any refreshList, and the instance state is
     * restored before the playlist decision reads showingTrackInfo and pendingItem.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev616791.app601152.R.string.Radio169895_activity_title);

        // Inflate controls
        ViewStub stub = (ViewStub) findViewById(com.mivorio.dev616791.app601152.R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio_controls layout. An inflated id of -1 (View.NO_ID)
            // keeps the ids from that layout, and the play, pause and stop lookups below depend on
            // those ids.
            stub.setLayoutResource(com.mivorio.dev616791.app601152.R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup buttons
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(com.mivorio.dev616791.app601152.R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev616791.app601152.R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null)
            this.stopButton = (ImageButton) findViewById(com.mivorio.dev616791.app601152.R.id.stop);
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The recycler view must exist in audio_main. setHasFixedSize tells RecyclerView that its
        // own size does not depend on the adapter's contents.
        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameResId((Context) this);
        }

        // Restores the fields written by onSaveInstanceState; when a title was saved it is written
        // back to the view right away.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, this screen decides how to get its list. When the manager is
        // already loading or expanding, the lists it produces are picked up by
        // PlaylistManagerReceiver after onStart registers it.
        if (!Radio169895_PlaylistManager.isLoadingOrExpanding(this)) {
            //See if we need to expand the playlist
            this.playlistExpandable =
                    Playlist.isExpandable(this, com.mivorio.dev616791.app601152.R.array.Radio169895_track_types,
                                               com.mivorio.dev616791.app601152.R.array.Radio169895_track_files);
            if (this.playlistExpandable) {
                // Start background task to load playlist
                this.needRefresh = true;
                long maxAgeMs;
                // Example of the normal age limit: 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved
                // file up to one day old is accepted.
                if ((this.showingTrackInfo) || (this.pendingItem != null)) {
                    maxAgeMs = 0; //No age limit if showing or fetching track info
                } else {
                    maxAgeMs = 24L * 60L * 60L * 1000L; //24 hour
                }
                loadPlaylist(maxAgeMs);
            } else {
                //Fallback on looking in resources
                Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
                creator.path = "Radio169895/radio_playlist_601152_616791_169895";
                creator = creator.withTracks(this,
                                 com.mivorio.dev616791.app601152.R.array.Radio169895_track_files,
                                 com.mivorio.dev616791.app601152.R.array.Radio169895_track_titles,
                                 com.mivorio.dev616791.app601152.R.array.Radio169895_track_descriptions,
                                 com.mivorio.dev616791.app601152.R.array.Radio169895_track_types
                );
                creator.source = Playlist.PlaylistSource.AUTOMATIC;
                creator.shuffleMode = getShuffleMode();
                creator.repeatMode = Playlist.RepeatMode.OFF;
                creator.id = getClass().getName();
                this.playlist = creator.build();

                refreshList();
            }
        } else {
            //See if we need to expand the playlist
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(this,
                                                   com.mivorio.dev616791.app601152.R.array.Radio169895_track_types,
                                                   com.mivorio.dev616791.app601152.R.array.Radio169895_track_files
                        );
                this.needRefresh = this.playlistExpandable;
            }
            // An expansion in progress keeps the refresh item in its action view; the switch waits
            // until the menu exists.
            if (Radio169895_PlaylistManager.isExpanding(this)) {
                hideRefreshAction();
            }
        }

        // Setup volume control for application
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads if applicable
        LinearLayout contentAdLayout = ((LinearLayout) findViewById(com.mivorio.dev616791.app601152.R.id.contentAdLayout));
        AdManager.loadContentAd(this, contentAdLayout);

        // Save rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 means there is no swatch colour, so the icon colour comes from the toolbar theme's
        // text colour.
        applyThemeColor(-1);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list, then scrolls to
     * the row saved under "listIndex". With a bound service it also serves autoplay requests,
     * playing only when the service is stopped, or paused on another list.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio169895);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences keys the file by this activity, so listIndex is this screen's own scroll
        // position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Example: AutoPlayTrack 2 with the service stopped plays index 2. If the service is
        // paused on this same list nothing starts, but the request is still cleared.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                            (this.audioService.isPaused() && !sameList)
                ) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                            (this.audioService.isPaused() && !sameList)
                ) {
                    playTrack(0);
                }
            } else {
                // With no request pending, autoPlayPending needs no reset.
                return;
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null counts as not new.
     */
    private boolean isNewStatus(String html) {
        boolean result = (html != null) && (!html.equals(this.lastBadHtml));
        return result;
    }

    /**
     * Share is forced onto the toolbar with its icon, or removed when showShareAction is off. The
     * refresh item is kept only when needRefresh is set, and a deferred switch to its action view
     * is applied now that the item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.mivorio.dev616791.app601152.R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev616791.app601152.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev616791.app601152.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev616791.app601152.R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(com.mivorio.dev616791.app601152.R.id.refresh);
            if (this.startProgressWhenReady) {
                hideRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(com.mivorio.dev616791.app601152.R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, com.mivorio.dev616791.app601152.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev616791.app601152.R.string.audio_context_menu_title);
            }
            if (this.canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, com.mivorio.dev616791.app601152.R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                menu.add(2, position, 0, com.mivorio.dev616791.app601152.R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                menu.add(3, position, 0, com.mivorio.dev616791.app601152.R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                menu.add(4, position, 0, com.mivorio.dev616791.app601152.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Share text prefers the service's now-playing text plus the stream uri when the item has a
     * URL. Without a service track it describes the list's current item, and with neither it names
     * the app.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case com.mivorio.dev616791.app601152.R.id.share:
                String text = "";
                // Example: now-playing text "News" and stream uri U give listening_to("News")
                // followed by a space and U; the no_track text adds no title, so only the uri is
                // left.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) &&
                                (title.length() > 0) &&
                                (!title.equals(getString(com.mivorio.dev616791.app601152.R.string.no_track)))
                    ) {
                        text = getString(com.mivorio.dev616791.app601152.R.string.listening_to, title);
                    }
                    AudioItem streamItem = this.audioService.getCurrentItem();
                    if (streamItem != null && streamItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + streamItem.uri;
                    }
                } else if (this.playlist != null &&
                                   this.playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(com.mivorio.dev616791.app601152.R.string.listening_to, AppInfo
                                                                                                    .getAppName(this, this.appNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                isHandled = true;
                break;
            case com.mivorio.dev616791.app601152.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev616791.app601152.R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case com.mivorio.dev616791.app601152.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case com.mivorio.dev616791.app601152.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case com.mivorio.dev616791.app601152.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case com.mivorio.dev616791.app601152.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivorio.dev616791.app601152.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.mivorio.dev616791.app601152.R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                isHandled = true;
                break;
            // Refresh remembers the scroll position and rebuilds the list from the resource
            // arrays.
            case com.mivorio.dev616791.app601152.R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
        }
        // Unhandled items go to the superclass; the shuffle entries fall through too, because they
        // leave isHandled false.
        if (!isHandled) {
            if (!super.onOptionsItemSelected(item)) {
                isHandled = false;
            } else {
                isHandled = true;
            }
        }
        return isHandled;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev616791.app601152.R.id.contentAdLayout));
    }

    /**
     * Stops any running fetch and drops the item and service references before the superclass
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The scroll position and playlist cursor are saved whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        this.configRetained = false;
    }

    /**
     * Coming back from stopped, an expandable list is refreshed according to the manager's last
     * status. EXPANDED rebuilds from resources and SAVED reloads the file with the one-day limit;
     * any other status leaves the list as it is.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio169895_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L); //24-hour limit
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is written only when set, so an absent bundle entry restores as null,
        // meaning no fetch.
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The dialog's scroll offset is captured only while the dialog shows; otherwise the offset
        // is not written to the bundle.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service with a START action, binds the cache service and registers the
     * receivers that onStop removes. Each step is guarded, so a second onStart without onStop
     * repeats none of them.
     */
    protected void onStart() {
        super.onStart();

        this.streamType = PodcastPreferences.getPlayerType(this);

        // Start audio service and bind to it
        if ((!this.serviceBound) && (!this.serviceStarted)) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev616791.app601152.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes the result of bindService, so a failed bind is tried again on the next
        // onStart.
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent("com.mivorio.dev616791.app601152.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register local broadcast receiver for audio status changes
        if (this.audioReceiver == null) {
            // Audio broadcasts for state, now-playing text, position, track and error, handled by
            // AudioServiceReceiver.
            IntentFilter audioStatusFilter =
                    new IntentFilter("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED");
            audioStatusFilter.addAction("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioStatusFilter.addAction("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED");
            audioStatusFilter.addAction("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED");
            audioStatusFilter.addAction("com.mivorio.dev616791.app601152.broadcast.ERROR");
            audioStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, audioStatusFilter);
            }
        }

        // Register local broadcast receiver for ringtone changes
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneStatusFilter =
                    new IntentFilter("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET");
            ringtoneStatusFilter.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR");
            ringtoneStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, ringtoneStatusFilter);
            }
        }

        // Register local broadcast receiver for playlist manager changes
        if (this.playlistReceiver == null) {
            IntentFilter playlistStatusFilter =
                    new IntentFilter("com.mivorio.dev616791.app601152.Radio169895.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistStatusFilter.addAction("com.mivorio.dev616791.app601152.Radio169895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistStatusFilter.addAction("com.mivorio.dev616791.app601152.Radio169895.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistStatusFilter.addAction("com.mivorio.dev616791.app601152.Radio169895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistStatusFilter.addAction("com.mivorio.dev616791.app601152.Radio169895.PlaylistManager.broadcast.ERROR");
            playlistStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, playlistStatusFilter);
            }
        }
		
		// Redraws from a service reference kept from earlier. On a first start the service is not
		// yet connected, so nothing changes.
		refreshPlaybackUi();
    }

    /**
     * Acts only while the service plays this screen's list. It writes the title only when the
     * title view reference was dropped, shows the formatted position or 0:00, and starts the
     * progress updater after 1000 ms while playing.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTime(TimeFormat.format(seekPosition));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }
	}

    /**
     * Undoes onStart. It stops blinking and leaves the label visible, saves an expandable list
     * unless the manager is already saving or expanding it, then unbinds and unregisters. View
     * references are dropped so they are looked up again.
     */
    protected void onStop() {
        super.onStop();
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        if (this.playlistExpandable &&
                    !Radio169895_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceStarted also covers a bind still waiting for its connection, which must be
        // released too.
        if (this.serviceBound || this.serviceStarted) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        // The refresh item returns to its plain action.
        showRefreshAction();
    }

    /**
     * A swatch colour of -1 keeps the controls background. The text colour is passed on to
     * applyThemeColor, where -1 also selects the theme colour.
     */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;

            LinearLayout controlLayout =
                    ((LinearLayout) findViewById(com.mivorio.dev616791.app601152.R.id.music_controls));
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Builds share text: the title, then any present artist, album and year in brackets, then the
     * uri for URL items; without a title only the uri is used. Example: title "Song", artist "A"
     * and year "1999" give "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String status = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = trackItem.artist;
                String trackAlbum = trackItem.album;
                String trackYear = trackItem.year;
                boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));
                String nowPlaying = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = trackTitle + " (";
                    if (hasArtist) {
                        nowPlaying += trackArtist;
                        if (hasAlbum) {
                            nowPlaying += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + trackYear;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += trackAlbum;
                            if (hasYear) {
                                nowPlaying += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            nowPlaying += trackYear;
                        }
                    }
                    nowPlaying += ")";
                }
                status = nowPlaying;
                if (trackItem.hasUrl()) {
                    if (status.length() > 0) {
                        status = status + " ";
                    }
                    status = status + trackItem.uri;
                }
            } else {
                String streamLocation = trackItem.uri;
                if ((streamLocation != null) && (streamLocation.length() > 0)) {
                    status = trackItem.uri;
                }
            }
        }
        // The status is always wrapped in the listening_to string, even when it is empty.
        String nowPlayingText = getString(com.mivorio.dev616791.app601152.R.string.listening_to, status);
        return nowPlayingText;
    }

    /**
     * The icon colour comes from the argument, or from the toolbar theme's text colour when the
     * argument is -1. controlsColor starts as that colour and becomes the theme's accent when a
     * toolbar theme exists. Play, pause, stop, title and time all take the icon colour.
     */
    private void applyThemeColor(int themeColor) {
        int toolbarThemeResId;
        if (themeColor == -1) {
            toolbarThemeResId = ThemeUtils.resolveAttr(this, com.mivorio.dev616791.app601152.R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context themeContext = ThemeUtils.createThemedContext(this, toolbarThemeResId);
                this.iconColor = ThemeUtils.getTextColor(themeContext);
            }
        } else {
            this.iconColor = themeColor;
        }
        this.controlsColor = this.iconColor;

        Context themeContext;
        toolbarThemeResId = ThemeUtils.resolveAttr(this, com.mivorio.dev616791.app601152.R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            themeContext = ThemeUtils.createThemedContext(this, toolbarThemeResId);
            this.controlsColor = ThemeUtils.getAccentColor(themeContext, iconColor);
        }

        ImageView iconView;
        iconView = (ImageView) findViewById(com.mivorio.dev616791.app601152.R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(com.mivorio.dev616791.app601152.R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(com.mivorio.dev616791.app601152.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.iconColor);
        }
        TextView currentTime = (TextView) findViewById(com.mivorio.dev616791.app601152.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.iconColor);
        }
        iconView = (ImageView) findViewById(com.mivorio.dev616791.app601152.R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Moves the list cursor to position, gives the list to the service and sends a play intent for
     * that index. If the service is not yet bound, the same intent is used to bind; otherwise the
     * controls are redrawn.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        // The item is taken from the adapter. A missing adapter or item, or no service, skips
        // playback after the cursor has already moved.
        AudioItem audioItem = adapter != null ? ((AudioItem) ((PlaylistAdapter) adapter).getItem(position)) : null;
        if (audioItem != null &&
                    this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the title view reference makes refreshPlaybackUi write the new track's
            // text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Saves the first fully visible row (0 when there is none), the list's player state name and
     * the list's current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Looks the time label up on first use and ignores the call when the layout has no such label.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(com.mivorio.dev616791.app601152.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }
    
    /**
     * Dispatches on the group id set when the menu was built, with the item id as the row
     * position. Groups 11 to 19 drive downloads and playback for rows; an item id of -1 or an
     * unknown group goes to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            // Groups 1 to 3 need the write-settings grant first. Without it the user is sent to
            // the system screen, and setSoundWithPermission then checks storage access.
            case 1:
                if (this.canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares the row's text; a missing item or list shows a toast instead.
            case 4:
                if (this.canShare) {
                    AudioItem item2 = null;
                    if (this.playlist != null) {
                        item2 = this.playlist.getItem(itemId);
                        if (item2 != null) {
                            String text = buildNowPlayingText(item2);
                            if (text.length() == 0) {
                                text = getString(com.mivorio.dev616791.app601152.R.string.listening_to,
                                                        AppInfo.getAppName((Context) this, this.appNameId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, com.mivorio.dev616791.app601152.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev616791.app601152.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and shows the progress dialog, whose onPrepareDialog starts the
            // fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem trackInfoItem = this.playlist.getItem(itemId);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLive();
                        this.pendingItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the item and then plays it. A play intent for this index and list id,
            // carrying a pending intent that reloads the list file, is wrapped in a PendingIntent
            // and handed to the cache service.
            case 11:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemId);
                    if (cacheItem != null) {
                        if (cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // the system does not merge intents that differ only in their extras.
                            int requestId = IdGenerator.next();
                            Playlist cachePlaylist = this.playlist;
                            int trackIndex = itemId;
                            String trackTitle = cacheItem.title;

                            //Generate playback intent
                            Intent playbackIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.PLAY",
                                                                      null,
                                                                      this,
                                                                      AudioService.class
                            );
                            playbackIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX",
                                                           trackIndex);
                            playbackIntent
                                    .putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
                            if (cachePlaylist != null) {
                                playbackIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_ID",
                                                               cachePlaylist.id);
                            }
                            playbackIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX",
                                                           Radio169895_PlaylistManager.getActionPrefix()
                            );
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playbackIntent.putExtra("com.mivorio.dev616791.app601152.extra.TITLE", trackTitle);
                            }
                            Intent playlistIntent = Radio169895_PlaylistManager.createLoadIntent(this, "Radio169895_playlist.json");
                            playbackIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                            //Generate playback pending intent
                            PendingIntent playbackPendingIntent = PendingIntent.getService(this, requestId, playbackIntent, 0);

                            if (playbackPendingIntent != null) {
                                //Queue for download and playback
                                if (this.audioCacheService != null) {
                                    audioCacheService.downloadFile(cacheItem.uri,
                                                               false,
                                                               true,
                                                               playbackPendingIntent
                                    );
                                } else {
                                    Intent serviceIntent =
                                            new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD",
                                                              null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class
                                            );
                                    serviceIntent
                                            .putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI",
                                                             cacheItem.uri
                                            );
                                    serviceIntent
                                            .putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY",
                                                             true
                                            );
                                    serviceIntent
                                            .putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT",
                                                             playbackPendingIntent
                                            );
                                    startService(serviceIntent);
                                }
                            } else {
                                Toast.makeText(this, com.mivorio.dev616791.app601152.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Queues a download without playback; live and non-downloadable items are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemId);
                    if (cacheItem != null &&
                                cacheItem.isDownloadable() &&
                                !cacheItem.type.isLive()
                    ) {
                        if (this.audioCacheService != null) {
                            audioCacheService.queueDownload(cacheItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", cacheItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemId);
                    if (cacheItem != null) {
                        this.audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, like stop below, applies only when the row is the current track of the list
            // the service plays.
            case 16:
                if ((this.audioService != null) && (this.playlist != null) &&
                            (this.playlist.isSameAs(this.audioService.getPlaylist())) &&
                            (this.playlist.isCurrentIndex(itemId))
                ) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);

                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null) &&
                            (this.playlist.isSameAs(this.audioService.getPlaylist())) &&
                            (this.playlist.isCurrentIndex(itemId))
                ) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);

                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the stored progress of the row to 0, and if the row is the playing track,
            // playback stops first. The rows are redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean cacheChanged = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);

                        audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        cacheChanged = true;
                    } else if (this.audioCacheService != null) {
                        audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        cacheChanged = true;
                    }

                    if (cacheChanged) {
                        RecyclerView.Adapter adapter =
                                this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the service, or with a DELETE intent when the
            // service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemId);
                    if (cacheItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(cacheItem.uri);
                        } else {
                            Intent serviceIntent =
                                    new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DELETE",
                                                      null,
                                                      getApplicationContext(),
                                                      AudioCacheService.class
                                    );
                            serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI",
                                                          cacheItem.uri
                            );
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the pending sound, then offers the system write-settings screen for this package. The
     * answer returns to onActivityResult with request code 50, and cancel or back clears the
     * request.
     */
    private void requestWriteSettingsPermission(int soundType, int position) {
        this.pendingType = soundType;
        this.pendingIndex = position;
        String permission = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permission, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio169895.this.pendingType = -1;
                        Radio169895.this.pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev616791.app601152"));
                        Radio169895.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio169895.this.pendingType = -1;
                        Radio169895.this.pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Radio169895.this.pendingType = -1;
                    Radio169895.this.pendingIndex = -1;
                }
            }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String permission,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Radio169895.this)
                .setMessage(permission)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Moves the service's playlist state (current track, player state) onto the given playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only with a service and a new list. When the service has no list, the new one is
        // handed over as it is.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service list equals this screen's current list, index copying is skipped.
                // Otherwise the service list must describe the same list as the new one, or
                // nothing is handed over.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item is the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item, then by uri. Example: index 5 whose item differs from the current
                    // item, found at 3 by uri, sets 3.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The player state is copied whenever the service has a list.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the cache
     * service's path for that name.
     */
    private static boolean hasAudioCacheFile(Radio169895 activity, String localPath) {
        boolean result = false;
        if (activity.audioCacheService != null) {
            if (localPath != null &&
                        localPath.length() > 0) {
                File cachedFile = new File(activity.audioCacheService.getCachedPath(localPath));
                result = cachedFile.exists();
            }
        }
        return result;
    }

    /**
     * Reconciles the cache service's entries with the playlist off the UI thread, then tells the
     * adapter to redraw when any entry changed. owner must be set before execute, and cancellation
     * stops the loops between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio169895 owner;

        protected Object doInBackground(Object[] params) {
            boolean needsUpdate = false;
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                boolean cacheAllowed = NetworkState.isCacheAllowed();
                boolean autoCache = NetworkState.isAutoDownloadAllowed();


                if (this.owner.audioService != null) {
                    boolean isCurrentlist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentlist) {
                        currentItem = this.owner.audioService.getCurrentItem();
                    } else {
                        // With another list playing, AudioItem.empty() is used as the current item
                        // for the match below.
                        currentItem = AudioItem.empty();
                    }
                    int nrItems = this.owner.playlist.size();
                    for (int position = 0; (position < nrItems) && (!isCancelled()); position++) {
                        AudioItem item = this.owner.playlist.getItem(position);
                        if (item != null) {
                            String servicePath = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (owner.audioCacheService.hasEntry(
                                    servicePath)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(servicePath);
                                // A cached entry keeps its flag only when caching is allowed and
                                // the file exists. A DOWNLOADED entry without the flag gains it
                                // when the file exists; otherwise it drops to NONE.
                                if (cacheItem.cached) {
                                    boolean keep = false;
                                    if (cacheAllowed) {
                                        keep = Radio169895.hasAudioCacheFile(this.owner, cacheItem.fileName);
                                    }
                                    if (!keep) {
                                        owner.audioCacheService.setCacheFlag(servicePath, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = false;
                                    if (cacheAllowed) {
                                        keep = Radio169895.hasAudioCacheFile(this.owner, cacheItem.fileName);
                                    }
                                    if (keep) {
                                        owner.audioCacheService.setCacheFlag(servicePath, true);
                                    } else {
                                        owner.audioCacheService.setStatus(servicePath,
                                                CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are sent for download only when auto-download is
                                // allowed and the item is downloadable and not live.
                                if ((autoCache) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) &&
                                                (!item.type.isLive())) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                                   (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!isCurrentlist) || (!isCurrentItem)) {
                                        owner.audioCacheService.setStatus(servicePath,
                                                CacheItem.CacheState.STOPPED
                                        );
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The current row is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped player leaves the mark as it is.
                            if ((isCurrentlist) && (isCurrentItem)) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(servicePath,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(servicePath,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(servicePath,
                                            CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the cached flags are reconciled.
                    boolean keep;
                    int nrItems = this.owner.playlist.size();
                    for (int position = 0; (position < nrItems) && (!isCancelled()); position++) {
                        AudioItem item = this.owner.playlist.getItem(position);
                        if (item != null) {
                            String servicePath = item.uri;
                            if (owner.audioCacheService.hasEntry(
                                    servicePath)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(servicePath);
                                if (cacheItem.cached) {
                                    keep = false;
                                    if (cacheAllowed) {
                                        keep = Radio169895.hasAudioCacheFile(this.owner, cacheItem.fileName);
                                    }
                                    if (!keep) {
                                        owner.audioCacheService.setCacheFlag(servicePath, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    keep = false;
                                    if (cacheAllowed) {
                                        keep = Radio169895.hasAudioCacheFile(this.owner, cacheItem.fileName);
                                    }
                                    if (keep) {
                                        owner.audioCacheService.setCacheFlag(servicePath, true);
                                    } else {
                                        owner.audioCacheService.setStatus(servicePath,
                                                CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.audioCacheService;
            }
            return new Boolean(needsUpdate);
        }

        protected void onCancelled() {
        }

        /**
         * Redraws the rows only when the task was not cancelled and changed something.
         */
        protected void onPostExecute(Object result) {
            boolean needsUpdate = ((Boolean) result).booleanValue();
            if (!isCancelled() &&
                        needsUpdate &&
                        this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns station info into dialog fields on the UI thread. The progress dialog is removed, the
     * title gains the current song, and the station section gets lines for status, listeners,
     * peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    // Stop progress dialog
                    removeDialog(3);

                    // Get new info
                    String infoTrackTitle;
                    String infoShoutcast;
                    // A result that is the very object returned by ShoutcastInfo.empty() gets the
                    // plain title and no station section.
                    if (info != null &&
                                info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        infoTrackTitle = item.title;
                        // Example: item "Station" and song "Tune" give "Station", two line
                        // separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            infoTrackTitle += lineSeparator;
                            infoTrackTitle += lineSeparator;
                            infoTrackTitle += info.getSongTitle();
                        }
                        // A non-zero status shows online and zero shows offline.
                        infoShoutcast = getString(info.status != 0 ? com.mivorio.dev616791.app601152.R.string.metadata_status_online
                                                      : com.mivorio.dev616791.app601152.R.string.metadata_status_offline);
                        infoShoutcast += lineSeparator;
                        infoShoutcast +=
                                getString(com.mivorio.dev616791.app601152.R.string.metadata_current_listeners,
                                                 info.currentListeners,
                                                 info.uniqueListeners
                                );
                        infoShoutcast += lineSeparator;
                        infoShoutcast +=
                                getString(com.mivorio.dev616791.app601152.R.string.metadata_peak_listeners,
                                                 info.peakListeners
                                );
                        infoShoutcast += lineSeparator;
                        infoShoutcast += getString(com.mivorio.dev616791.app601152.R.string.metadata_max_listeners, info.maxListeners);
                        infoShoutcast += lineSeparator;
                        infoShoutcast += getString(com.mivorio.dev616791.app601152.R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTrackTitle = item.title;
                        infoShoutcast = "";
                    }
                    Radio169895.this.trackInfoTitle = infoTrackTitle;
                    Radio169895.this.trackInfoShoutcast = infoShoutcast;
                    Radio169895.this.trackInfoArtist = "";
                    Radio169895.this.trackInfoAlbum = "";
                    Radio169895.this.trackInfoYear = "";
                    Radio169895.this.trackInfoDescription = item.description;
                    Radio169895.this.trackInfoScrollY = 0;

                    // Show dialog
                    Radio169895.this.showingTrackInfo = true;
                    Radio169895.this.showDialog(2);
                    Radio169895.this.isNewStatus(item.uri);
                }
            });
        }
    }
}
