/*
 * Runs a radio playlist screen: it lists stations or tracks, drives a bound AudioService through
 * intents, mirrors the service's broadcasts on screen, and offers track info, sharing and ringtone
 * setting for each row. The playlist comes either straight from resource arrays or, when those
 * arrays are expandable, from Radio169873_PlaylistManager, which loads, expands and saves a JSON
 * file and answers with local broadcasts that PlaylistManagerReceiver handles. onStart binds the
 * player and cache services and registers three receivers, and onStop undoes each of these, so
 * playlist and service only meet while the activity is started. Activity and service share
 * Playlist objects: when the service's list isSameAs the shown one, the activity either adopts the
 * service's instance or hands over its own, and most player-driven UI checks isPlayingThisPlaylist
 * first. Track info is fetched by tasks started from onPrepareDialog for dialog 3, the wait
 * indicator, and is shown in dialog 2.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import java.io.File;
import java.io.IOException;

public class Radio169873 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean firstRun = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached, passing the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Background color last received in onToolbarSwatchReady and painted on the controls bar; it
     * stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved as
     * StatusText, restored in onCreate, and compared with the no_track string to decide whether a
     * stop or a stopped now-playing update should blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after onStop has removed the binding; serviceBound tracks the binding itself.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the result of bindService in onStart, is set true again on connect and false on
     * disconnect or in onStop; it guards both the bind and the unbind of the cache service.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and set to null in onStop, so a background cache pass does not outlive the started
     * state of the activity.
     */
    private PrepareCacheTask cacheTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog(2); onPrepareDialog
     * fills its fields and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. Every new lookup resets it to 0, onSaveInstanceState
     * captures it from the live dialog, and onPrepareDialog reapplies it after the description has
     * been filled.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog, filled by fillShoutcastInfo and by the TrackInfoTask
     * listener, and carried across recreation through the saved instance state. A null or empty
     * field hides its whole section, heading and divider included.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read in onPrepareDialog,
     * and cleared when results arrive, on cancel, on failure and in onDestroy. It is saved as
     * GettingTrackInfo, so a recreated activity treats a lookup as still in progress.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled by the wait dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URI compared by isNewHtml: a live item with exactly this URI skips the station lookup and
     * shows empty station info at once. It is restored from and saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager;
     * it then selects loading in onCreate, reloading or re-expanding in onRestart, and saving in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or onServiceConnected to start track 0; whichever acts on it clears it, and
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean resumedFromRetain;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, present only while needRefresh is set; its expanded action
     * view signals that an expansion is running.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshItem call made before the menu existed, so onCreateOptionsMenu can
     * replay it; it is saved as StartProgressWhenActionReady so a rotation keeps the spinner.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it together with
     * playlistExpandable, and it is saved as NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be up. onPrepareDialog fills the dialog only when it is set,
     * its OK and cancel handlers clear it, and onCreate passes a max age of 0 to loadPlaylist
     * while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It can be the very object the service plays: onServiceConnected
     * adopts the service's instance when isSameAs holds, and the load handlers hand this one to
     * the service.
     */
    private Playlist playlist;
    private MetadataTask playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name, looked up once in onCreate and used for the fallback share text
     * when a track gives none.
     */
    int appId = -1;
    /**
     * Request code (1, 2 or 3) and row index of a ringtone, notification or alarm action waiting
     * for a permission, with -1 meaning none. They carry the user's choice across the permission
     * dialog and the system write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionAction = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Icon and text color of the controls, and its accent-derived variant; applyToolbarTint
     * overwrites both with themed or swatch colors.
     */
    private int toolbarColorDefault = -536870913;
    private int toolbarColorResolved = -536870913;
    /**
     * serviceBound is true between connect and disconnect or onStop; serviceStarting is true from
     * a bindService call until onStop, so onStart and playTrack bind the player service only once.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Which per-row actions the context menu offers; onCreateContextMenu adds entries by these
     * flags and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share entry in the options menu, shown as an action with its icon; when false the
     * entry is removed.
     */
    private boolean shareMenuShown = true;
    /**
     * Blink phase of the current time view, flipped on every blinker tick.
     */
    private boolean progressVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity; the track info dialog
     * changes are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; it stays -1 when no default display is
     * found.
     */
    private int rotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra. When 0 or more it takes precedence over
     * autoPlayPending, and it is set back to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service; connecting syncs the screen, settles which Playlist
     * instance both sides share and carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; when get() yields null, every step
            // below that needs audioService is skipped by its null check.
            Radio169873.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio169873.this.serviceBound = true;
            Radio169873.showsProgress();
            // Title, time and buttons are drawn before any playlist hand-over, so a screen
            // reopened during playback shows the player state at once.
            Radio169873.this.syncPlayerUi();
            // A paused player of this playlist gets the blinking time display, the same cue the
            // Paused broadcast starts.
            if (Radio169873.this.audioService != null && Radio169873.this.isPlayingThisPlaylist()
                    && Radio169873.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Radio169873.onPlaybackPaused(Radio169873.this);
            }
            // Three cases: the service holds a non-empty list that isSameAs the shown one, and the
            // activity adopts that instance so both sides share index and state; the service holds
            // no list or an empty one, and it receives the shown one; it plays a different list,
            // and nothing is handed over.
            if (Radio169873.this.playlist != null && Radio169873.this.audioService != null) {
                Playlist playlist = Radio169873.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio169873.this.playlist.isSameAs(playlist)) {
                        Radio169873.this.playlist = playlist;
                        Radio169873.this.audioService.playerType = 3;
                        // usesAudioCache() returns false here, so auto-start is turned off on the
                        // service.
                        Radio169873.this.audioService.setAutoStart(Radio169873.usesAudioCache());
                        Radio169873.usesAudioCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio169873.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Radio169873.this.audioService.setPlaylist(Radio169873.this.playlist);
                    Radio169873.this.audioService.playerType = 3;
                    Radio169873.this.audioService.setAutoStart(Radio169873.usesAudioCache());
                }
                Radio169873.usesAudioCache();
                // A row asked for by the launching intent wins over the plain auto-play flag; both
                // flags are cleared so refreshList will not start playback a second time.
                if (Radio169873.this.autoPlayTrack >= 0) {
                    Radio169873.this.playTrack(Radio169873.this.autoPlayTrack);
                    Radio169873.clearAutoPlayTrack(Radio169873.this);
                    Radio169873.clearAutoPlayPending(Radio169873.this);
                    return;
                }
                if (Radio169873.this.autoPlayPending) {
                    Radio169873.this.playTrack(0);
                    Radio169873.clearAutoPlayPending(Radio169873.this);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            Radio169873.this.serviceBound = false;
        }
    };
    /**
     * Connection to the audio cache service, used for downloads, cached files and stored progress.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio169873.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio169873.this.cacheBound = true;
            // Selects audio_cache.dat first and only then calls mergeAndDeleteCache with this
            // activity's own cache file name.
            Radio169873.this.audioCacheService.changeCacheFile("audio_cache.dat");
            Radio169873.this.audioCacheService.mergeAndDeleteCache("Radio169873_cache.dat");
            Radio169873.usesAudioCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio169873.this.cacheBound = false;
            Radio169873.clearPlaylistLoader(Radio169873.this);
            Radio169873.usesAudioCache();
        }
    };
    /**
     * Each tick swaps the current time view between VISIBLE (0) and INVISIBLE (4), so two ticks
     * make one blink. onPlaybackPaused starts it; showCurrentTime and onStop stop it and leave the
     * view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio169873.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Radio169873.this.progressVisible) {
                    view = Radio169873.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Radio169873.this.currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Radio169873.this.progressVisible = !Radio169873.this.progressVisible;
            }
        }
    });
    /**
     * Polls the service position about once a second and reposts itself while the service reports
     * playing; once playback stops, the chain ends after one last update. syncPlayerUi starts a
     * run.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (Radio169873.this.audioService != null) {
                if (Radio169873.this.seekBar != null) {
                    int position = Radio169873.this.audioService.getPosition();
                    // A position of -1 means the service has none, and the time then reads 0:00.
                    if (position != -1) {
                        Radio169873.this.seekBar.setProgress(position);
                        Radio169873.this.setCurrentTime(Radio169873.formatTime(position));
                    } else {
                        Radio169873.this.seekBar.setProgress(position);
                        Radio169873.this.setCurrentTime("0:00");
                    }
                    if (Radio169873.this.audioService.isPlaying()) {
                        // The next run is posted on the seek bar when there is one, and on the
                        // time view otherwise.
                        Radio169873.this.seekBar.postDelayed(Radio169873.this.progressTicker, 1000L);
                    }
                    return;
                }
                Radio169873.showsProgress();
                int position = Radio169873.this.audioService.getPosition();
                if (position != -1) {
                    Radio169873.this.setCurrentTime(Radio169873.formatTime(position));
                } else {
                    Radio169873.this.setCurrentTime("0:00");
                }
                if (Radio169873.this.audioService.isPlaying()) {
                    Radio169873.this.currentTimeView.postDelayed(Radio169873.this.progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Like the other static clear helpers below, it resets one field and returns the reset value,
     * so inner classes can clear state in a single call.
     */
    static MetadataTask clearPlaylistLoader(Radio169873 radio) {
        radio.playlistLoader = null;
        return null;
    }

    /**
     * Builds share text for an item: the title, then in parentheses whichever of album, artist and
     * year are non-empty, joined by ", ", then the URI when hasUrl is true. With title Song, album
     * A, artist B and an empty year the text is "Song (A, B)"; with only year 1999 it is "Song
     * (1999)". Without a title the bare URI is used.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                int hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                } else {
                    hasAlbum = 0;
                }
                int hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                } else {
                    hasArtist = 0;
                }
                int hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = 1;
                } else {
                    hasYear = 0;
                }
                // With none of the three present no parentheses are added, so a plain title stays
                // as it is.
                if (hasAlbum != 0 || hasArtist != 0 || hasYear != 0) {
                    String details = title + " (";
                    StringBuilder builder;
                    if (hasAlbum != 0) {
                        String withAlbum = details + album;
                        details = hasArtist != 0 ? withAlbum + ", " + artist : withAlbum;
                        if (hasYear != 0) {
                            builder = new StringBuilder();
                            builder.append(details);
                            details = builder.append(", ").append(year).toString();
                        }
                    } else if (hasArtist == 0) {
                        if (hasYear != 0) {
                            builder = new StringBuilder();
                            details = builder.append(details).append(year).toString();
                        }
                    } else {
                        details = details + artist;
                        if (hasYear != 0) {
                            builder = new StringBuilder();
                            builder.append(details);
                            details = builder.append(", ").append(year).toString();
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so a URI is joined to it after one space.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is wrapped in listening_to; it stays empty when the item is null or has neither
        // title nor URI.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Continues a ringtone, notification or alarm action once writing to storage is allowed. The
     * request code and row are stored first, because the permission request answers later in
     * onRequestPermissionsResult, which reads pendingPermissionAction as the row. When the
     * permission is already granted, setRingtone runs at once.
     */
    private void requestSavePermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionAction = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system asks for a reason to be shown, a confirm dialog comes first: OK (-1)
            // issues the request with the stored code, while Cancel (-2), any other button or
            // cancelling the dialog clears both pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                {
                                    Radio169873.clearPendingRequestCode(Radio169873.this);
                                    Radio169873.clearPendingPermissionAction(Radio169873.this);
                                    return;
                                }
                            case -1:
                                ActivityCompat.requestPermissions(Radio169873.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio169873.this.pendingRequestCode);
                                return;
                            default:
                                {
                                    Radio169873.clearPendingRequestCode(Radio169873.this);
                                    Radio169873.clearPendingPermissionAction(Radio169873.this);
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio169873.clearPendingRequestCode(Radio169873.this);
                        Radio169873.clearPendingPermissionAction(Radio169873.this);
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        int type;
        // Code 1 maps to type 1, code 2 to type 2 and code 3 to type 4, which ringtoneTypeName
        // reads as the alarm sound; an unknown code does nothing but still clears the pending
        // values.
        switch (requestCode) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                type = 2;
                setRingtone(index, type);
                break;
            case 3:
                type = 4;
                setRingtone(index, type);
                break;
            default:
                break;
        }
        // Cleared here only on this direct path; the dialog paths clear them in their handlers or
        // in onRequestPermissionsResult.
        this.pendingRequestCode = -1;
        this.pendingPermissionAction = -1;
    }

    /**
     * Asks the playlist manager service to read Radio169873_playlist.json and passes maxAge
     * through unchanged. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist. Callers pass 86400000 ms, one day (24 ×
     * 60 × 60 × 1000), or 0 from onCreate while a track info dialog is shown or pending.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169873.PlaylistManager.action.LOAD", null,
                this, Radio169873_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169873_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Delivers the result of a station lookup. The pending fields are cleared right away; the
     * dialog work is posted to the handler, where the wait dialog is removed, the texts are
     * filled, scrolling restarts at the top and dialog 2 opens.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio169873.this.removeDialog(3);
                    Radio169873.fillShoutcastInfo(Radio169873.this, item, info);
                    Radio169873.resetTrackInfoScroll(Radio169873.this);
                    Radio169873.this.showingTrackInfo = true;
                    Radio169873.this.showDialog(2);
                    Radio169873.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on both the shown playlist and the service's, which may be two different
     * objects, then stores its name under PLAYLIST_MODE in the shared AudioActivity preferences
     * with a synchronous commit. A null or empty message shows no toast, which the options menu
     * relies on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = preferences();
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

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the shown playlist
     * through its field, and the mode's name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = preferences();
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

    /**
     * Fills the info dialog texts for an item. With station info, the title gets the current song
     * after two line separators, and the station block lists online status, current and unique
     * listeners, peak, maximum and bitrate on five lines. Otherwise only the item title is used
     * and the block stays empty. Artist, album and year are cleared every time, so the
     * TrackInfoTask listener sets them after this call.
     */
    static void fillShoutcastInfo(Radio169873 radio, AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // ShoutcastInfo.empty() is compared by identity, so only that instance counts as no info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String property = System.getProperty("line.separator");
            radio.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + property + property + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(radio.getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(radio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
                    .append(radio.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(property)
                    .append(radio.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(property)
                    .append(radio.getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            radio.trackInfoTitle = item.title;
            shoutcast = "";
        }
        radio.trackInfoShoutcast = shoutcast;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which value: -1 for
     * the positive button and -2 for the negative one; back or a touch outside goes to the cancel
     * listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when playing is true and the service plays the shown
     * playlist; any other case shows play. The buttons are looked up lazily because onCreate may
     * have found none.
     */
    private void updateControls(boolean playing) {
        int playingThisList;
        if (playing && isPlayingThisPlaylist()) {
            playingThisList = 1;
        } else {
            playingThisList = 0;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisList != 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisList != 0) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // Constant flag of this activity type; the result is not used.
    static boolean showsDownloadStatus() {
        return false;
    }

    /**
     * True only with a connected cache service and a non-empty name whose cached path exists on
     * disk; PrepareCacheTask calls it from its background thread.
     */
    static boolean isCachedFilePresent(Radio169873 radio, String path) {
        return radio.audioCacheService != null && path != null && path.length() > 0
                && new File(radio.audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * False for null and for the URI held in lastBadHtml; onPrepareDialog uses it to decide
     * whether a live item gets a station lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    /**
     * Used when Settings.System.canWrite is false. It stores the pending action, and on OK opens
     * the system write-settings screen for this package with request code 50; onActivityResult
     * then hands the action to requestSavePermission, so the storage permission is checked second.
     */
    private void requestWriteSettings(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionAction = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        {
                            Radio169873.clearPendingRequestCode(Radio169873.this);
                            Radio169873.clearPendingPermissionAction(Radio169873.this);
                            return;
                        }
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev616791.app601152"));
                            Radio169873.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            Radio169873.clearPendingRequestCode(Radio169873.this);
                            Radio169873.clearPendingPermissionAction(Radio169873.this);
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio169873.clearPendingRequestCode(Radio169873.this);
                Radio169873.clearPendingPermissionAction(Radio169873.this);
            }
        });
    }

    /**
     * Entry point for the station lookup listener built in onPrepareDialog.
     */
    static void deliverTrackInfo(Radio169873 radio, AudioItem item, ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    // Keeps the current track and state of the service's playlist on a newly loaded playlist.
    static void mergePlaylistState(Radio169873 radio, Playlist playlist) {
        if (radio.audioService != null && playlist != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still plays the list shown before, no index matching is needed;
                // when it plays an unrelated list, the method returns without touching the
                // service.
                if (!servicePlaylist.isEqualTo(radio.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service list's current index is trusted only if it points at the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first by equality and then by URI; a result of -1 leaves the index alone
                    // because isValidIndex rejects it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), radio.audioService.getCurrentItem())) {
                        AudioItem item = radio.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state before it becomes the
                // service's list.
                playlist.playerState = radio.audioService.getPlayerState();
            }
            // Also reached when the service had no list at all, so the first load hands the list
            // over directly.
            radio.audioService.setPlaylist(playlist);
            radio.audioService.playerType = 3;
        }
    }

    /**
     * One Toast object is reused, so each message replaces the text of the same toast; null or
     * empty text is ignored.
     */
    private void showToast(String text) {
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

    // Constant flag of this activity type; the result is not used.
    static boolean showsProgress() {
        return true;
    }

    /**
     * A color of -1 means none was given: the text color of the toolbar theme is used, and without
     * that theme attribute the previous default stays. toolbarColorResolved is then derived by
     * getAccentColor from the theme and the default. Only the default tints the play, pause and
     * stop icons and the title and time texts.
     */
    private void applyToolbarTint(int color) {
        if (color == -1) {
            int themeRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRef));
                toolbarColorDefault = color;
            }
        } else {
            toolbarColorDefault = color;
        }
        toolbarColorResolved = toolbarColorDefault;
        int themeRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            toolbarColorResolved = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, themeRef), toolbarColorDefault);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColorDefault, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColorDefault, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColorDefault);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColorDefault);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColorDefault, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in order, each with its own long toast: external storage mounted, a playlist,
     * a valid row with an item, not a live stream, and for type 1 a device with telephony. Only
     * then SetRingtoneService starts with the item, the playlist folder and the type;
     * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), 1)
                                .show();
                        return;
                    }
                    if (!isPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), 1).show();
    }

    /**
     * The time view is looked up lazily and the text dropped when the layout has none.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    // Constant flag of this activity type; the result is not used.
    static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Starts a row on the service. The shown playlist gets the index first, so the list marks it
     * even without a service; the service only gets the playlist when the adapter has an item at
     * that index. trackTitleView is set to null because syncPlayerUi writes the title only while
     * that field is null, so the next sync shows the new track.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // Without a binding, the PLAY intent still starts the service and bindService connects
            // to it; onServiceConnected then does the UI sync.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerUi();
        }
    }

    /**
     * statusText keeps the text even when no view exists, so it survives until the view is found
     * or the state is saved.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Constant flag of this activity type; the result is not used.
    static boolean usesAudioCache() {
        return false;
    }

    static int clearPendingRequestCode(Radio169873 radio) {
        radio.pendingRequestCode = -1;
        return -1;
    }

    static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps the three types used in this class, 1, 2 and 4, to the ringtone, notification sound and
     * alarm sound strings; any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int nameId;
        if (type != 4) {
            switch (type) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    static int clearPendingPermissionAction(Radio169873 radio) {
        radio.pendingPermissionAction = -1;
        return -1;
    }

    /**
     * Yields "radio_event", the lowercased activity type followed by "_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    static int resetTrackInfoScroll(Radio169873 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service. A descriptor with
     * path, shuffle, repeat and id but no tracks is set as the manager's current playlist first;
     * the EXPAND intent then names the four arrays and the JSON file and asks for a save
     * afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169873.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio169873_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio169873/radio_playlist_601152_616791_169873";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = defaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio169873_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio169873_track_files);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio169873_track_titles);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio169873_track_descriptions);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio169873_track_types);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169873_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    static AudioItem clearPendingItem(Radio169873 radio) {
        radio.pendingItem = null;
        return null;
    }

    /**
     * Shows the playlist in the list, creating the adapter the first time and swapping its
     * playlist later, then scrolls to the row that savePosition stored under listIndex, 0 when
     * none was stored.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio169873));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so running playback is never interrupted. Both auto-play flags are cleared
            // only once the playlist and the service exist. A call before binding leaves them for
            // onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences under the AudioActivity key, holding shuffle and repeat modes;
     * getPreferences(0) is a separate store that holds this activity's list position and player
     * state.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.mivorio.dev616791.app601152.AudioActivity", 0);
    }

    static TrackInfoTask clearPendingTask(Radio169873 radio) {
        radio.pendingTask = null;
        return null;
    }

    /**
     * Returns the shown playlist's shuffle mode, else the service's, else SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode defaultShuffleMode() {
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
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index in this activity's own preferences; refreshList reads
     * listIndex back. Nothing is stored without a layout manager.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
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
     * Guard used by most player-driven UI: false without a service or a playlist, otherwise
     * whether the service's list isSameAs the shown one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Ends the pause blink and leaves the time visible, whatever phase the blink was in.
     */
    static void showCurrentTime(Radio169873 radio) {
        if (radio.blinker != null && radio.currentTimeView != null) {
            radio.blinker.stop();
            radio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 writing system settings needs no grant, so the method returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when no TelephonyManager is returned or it reports a phone type other than 0, meaning
     * none. A device without telephony gives false, which removes the ringtone entry from the
     * context menu and makes setRingtone refuse type 1.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressPending
     * records the request so onCreateOptionsMenu can replay it.
     */
    private void showRefreshItem() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Puts the seek bar and time back to zero; the seek bar is looked up again here because onStop
     * drops the cached view.
     */
    static void resetProgress(Radio169873 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action and forgets any request that was waiting for the menu.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Pulls state from the service when it plays the shown playlist: the title, only while
     * trackTitleView is null, then the time, the one-second ticker if playing, and the buttons.
     * With another list playing, the screen is left as it is.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Each call posts a fresh ticker run; the ticker then keeps reposting itself
                    // while playback lasts.
                    currentTimeView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Hands the shown playlist to the manager through its static current-playlist slot, then asks
     * it to write the JSON file; the slot is set before the intent is sent, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169873.PlaylistManager.action.SAVE", null,
                this, Radio169873_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169873_playlist.json");
        Radio169873_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blink of the time display used to signal a paused player.
     */
    static void onPlaybackPaused(Radio169873 radio) {
        if (radio.blinker != null) {
            radio.blinker.start();
        }
    }

    static int clearAutoPlayTrack(Radio169873 radio) {
        radio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoPlayPending(Radio169873 radio) {
        radio.autoPlayPending = false;
        return false;
    }

    /**
     * Negative row indexes are ignored; any other row starts playing through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu. The group id names the action and the item id carries the row,
     * which onContextItemSelected reads back: 6 track info, 1 ringtone (only with telephony), 2
     * notification sound, 3 alarm sound, 4 share. An invalid row gives an empty menu; a null item
     * gets the generic header and no track info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio169873_activity_title);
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

    /**
     * Return from the write-settings screen opened by requestWriteSettings with code 50. With the
     * grant now present, a pending action goes on to the storage permission step; without it the
     * action is dropped. The result code itself is not consulted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionAction != -1) {
                    requestSavePermission(pendingRequestCode, pendingPermissionAction);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop need a service and do nothing without
     * one; previous and next work on the shown list when the service plays something else.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the shown playlist to the service and starts at its current
                    // index, or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // Previous and next go to the service only when it plays this list; otherwise
                    // they move the shown list's current index and redraw the rows without
                    // starting playback, and without a playlist they show a toast.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
                // defaultShuffleMode.
                if (id == R.id.indicator_shuffle) {
                    if (defaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // for each step; without a playlist the current mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The item id is the row set in onCreateContextMenu and the group id the action. Every path
     * through the groups handled here ends in true, refused actions included; only an item id of
     * -1 or a group outside 1 to 4, 6 and 11 to 19 reaches the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int changed = 0;
                outer: switch (groupId) {
                    case 1:
                        // Storage actions first need the write-settings grant and then the storage
                        // permission; the codes 1, 2 and 3 travel with the row through both steps.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestSavePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestSavePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestSavePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        // Share text comes from describeTrack, or is "listening to" plus the app
                        // name when describeTrack gives nothing.
                        if (shareAllowed) {
                            int messageId;
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = describeTrack(selected);
                                    String message = text.length() == 0
                                            ? getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", message);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent cacheIntent;
                            Intent playerIntent;
                            switch (groupId) {
                                // Download and play: a PLAY intent for this row, carrying the
                                // playlist id, manager prefix, title and a second PendingIntent
                                // that reloads the playlist file, is wrapped in a PendingIntent
                                // and passed with the download, either to the connected cache
                                // service or in a DOWNLOAD intent with AUTOPLAY set. A live or
                                // non-downloadable item does nothing.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                                            // Request codes from IdGenerator give each
                                            // PendingIntent built here its own code.
                                            int requestId = IdGenerator.next();
                                            Playlist currentPlaylist = this.playlist;
                                            String title = selected.title;
                                            Intent playIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX",
                                                    itemId);
                                            playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio169873_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Radio169873_PlaylistManager.createLoadIntent(this,
                                                    "Radio169873_playlist.json");
                                            playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                                            if (service != null) {
                                                if (audioCacheService != null) {
                                                    audioCacheService.downloadFile(selected.uri, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI",
                                                        selected.uri);
                                                downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_audio_service,
                                                    1).show();
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Queues the row's download without auto-play, directly or through
                                // a DOWNLOAD intent when the cache service is not connected; live
                                // or non-downloadable items are skipped.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.queueDownload(selected.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI",
                                                    selected.uri);
                                            cacheIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Cancelling needs a connected cache service; without one nothing
                                // happens.
                                case 13:
                                    if (this.playlist != null && audioCacheService != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            audioCacheService.cancelDownload(selected.uri);
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Both groups play the row through playTrack.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Pause and stop act only when the row is the current one of the
                                // list the service plays.
                                case 16:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(playerIntent);
                                        return true;
                                    }
                                    break outer;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(playerIntent);
                                        return true;
                                    }
                                    break outer;
                                // Resets the stored progress of the row's URI to 0, stopping
                                // playback first when this row is the one playing; the rows are
                                // redrawn only when something was changed.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.playerType = 3;
                                            audioService.setAutoStart(false);
                                            audioService.stopPlayback();
                                            if (audioCacheService != null) {
                                                audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                            }
                                            changed = 1;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                            changed = 1;
                                        }
                                        if (changed != 0) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break outer;
                                // Deletes the row's cached file, directly or through a DELETE
                                // intent when the cache service is not connected.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCachedFile(selected.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI",
                                                    selected.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // Track info: the row becomes pendingItem and showDialog(3) shows the wait dialog,
                // whose onPrepareDialog starts the lookup.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLive();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in order: inflates the controls, wires the buttons, prepares the list,
     * restores saved state, reads the launch extras, then chooses where the playlist comes from,
     * and finally sets volume, ad, rotation and tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio169873_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            // The stub is hidden when inflation gives no view.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // A restored pending item counts as track info in progress, which makes the playlist load
        // below use a max age of 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An absent AutoPlayTrack extra gives -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, its broadcast will bring the list, so
        // nothing is started twice: on a fresh start only the expandable flags are recomputed, and
        // a running expansion shows the spinner.
        if (!Radio169873_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio169873_track_types,
                    R.array.Radio169873_track_files);
            // Expandable arrays go through the JSON file; otherwise the playlist is built directly
            // from the four resource arrays and shown at once.
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio169873/radio_playlist_601152_616791_169873";
                Playlist.PlaylistExpander withResources = expander.withTracks(this, R.array.Radio169873_track_files,
                        R.array.Radio169873_track_titles,
                        R.array.Radio169873_track_descriptions,
                        R.array.Radio169873_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = defaultShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio169873_track_types,
                        R.array.Radio169873_track_files);
            }
            if (Radio169873_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Stream 3 is the music stream, so the volume keys act on playback.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTint take colors from the theme until onToolbarSwatchReady supplies
        // others.
        applyToolbarTint(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate wait shown during a lookup;
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio169873.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio169873.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the wait cancels the running lookup and clears the pending state;
                    // removeDialog makes the next showDialog(3) build a fresh dialog through
                    // onCreateDialog.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (Radio169873.this.pendingTask != null) {
                                Radio169873.this.pendingTask.cancel(true);
                                Radio169873.clearPendingTask(Radio169873.this);
                                Radio169873.clearPendingItem(Radio169873.this);
                                Radio169873.this.removeDialog(3);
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
     * The share entry is pinned to the action bar with its icon when shareMenuShown is set; the
     * refresh entry is kept only with needRefresh, and a spinner request made earlier is replayed
     * on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true; anything else, including repeat items without a playlist,
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.refresh:
                {
                    savePosition();
                    expandPlaylist();
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they fall through to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.share:
                {
                    // Share text prefers the service's now-playing text, unless it equals
                    // no_track, followed by the current item's URI; without a current track it
                    // uses describeTrack for the shown list's current row, and with no text at all
                    // it falls back to "listening to" plus the app name.
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0
                                && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                    String message = text.length() == 0
                            ? getString(R.string.listening_to,
                            AppInfo.getAppName(this, appId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", message);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = 1;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = 1;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and player state on every pause, so a later refreshList scrolls back
     * to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        resumedFromRetain = false;
    }

    /**
     * Called on every showDialog. For dialog 2 it copies the trackInfo texts into the view and
     * hides each section whose text is empty; for dialog 3 it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the track_has_no_title string instead of an empty
                    // line.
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
                        // The scroll is posted so it runs after the new text is laid out; only
                        // this description branch restores trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio169873.this.trackInfoScrollY);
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
            // Live items query the station unless their URI matches lastBadHtml, in which case
            // empty station info is shown at once.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        ShoutcastInfoTask.ResultListener listener = new ShoutcastInfoTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo result) {
                                Radio169873.deliverTrackInfo(Radio169873.this, item, result);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                // Non-live items show their own title and description with the tags the lookup read,
                // and empty station info.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        Radio169873.clearPendingTask(Radio169873.this);
                        Radio169873.clearPendingItem(Radio169873.this);
                        Radio169873.this.removeDialog(3);
                        Radio169873.fillShoutcastInfo(Radio169873.this, item, null);
                        if (result != null) {
                            Radio169873.this.trackInfoArtist = result.artist;
                            Radio169873.this.trackInfoAlbum = result.album;
                            Radio169873.this.trackInfoYear = result.year;
                        }
                        Radio169873.resetTrackInfoScroll(Radio169873.this);
                        Radio169873.this.showingTrackInfo = true;
                        Radio169873.this.showDialog(2);
                    }
                };
                // Assets open from the playlist folder joined to the item URI by "/", or from the
                // bare URI when the folder is null or empty; folder radio and URI a.mp3 give
                // radio/a.mp3.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the pending state is cleared and the
                        // wait dialog is replaced by a track_info_error toast naming the item.
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio169873.this.removeDialog(3);
                                    Toast.makeText(Radio169873.this,
                                            Radio169873.this.getString(R.string.track_info_error, item.title), 1).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item goes to UrlInfoTask with its URI.
                UrlInfoTask urlTask = new UrlInfoTask(listener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to look up, so the wait dialog is removed on
            // a later turn of the handler's looper.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio169873.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to types 1, 2 and 4 with the row from pendingPermissionAction; a
     * grantResults[0] of 0 means granted. A denial or an empty result only clears the pending
     * values, which happens for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int index;
        int type;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    index = this.pendingPermissionAction;
                    type = 1;
                    setRingtone(index, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    index = this.pendingPermissionAction;
                    type = 2;
                    setRingtone(index, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    index = this.pendingPermissionAction;
                    type = 4;
                    setRingtone(index, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingPermissionAction = -1;
    }

    /**
     * For an expandable playlist on return: status EXPANDED runs the expansion again, status SAVED
     * reloads the file with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio169873_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate, including the spelling LastBad7Html. The scroll
     * offset is read from the live dialog only while it is showing; otherwise no offset is saved
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent and marks serviceStarting so no second bind happens
     * before the connection arrives; binds the cache service and records whether that worked;
     * registers each of the three local receivers only when absent; then syncs the UI with
     * whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev616791.app601152.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev616791.app601152.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev616791.app601152.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev616791.app601152.Radio169873.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev616791.app601152.Radio169873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev616791.app601152.Radio169873.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev616791.app601152.Radio169873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev616791.app601152.Radio169873.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        syncPlayerUi();
    }

    /**
     * Undoes onStart: stops the blink, saves the playlist, cancels the cache pass, unbinds both
     * services, unregisters the receivers, drops cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // An expandable list is written back unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio169873_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceStarting counts too, because a binding made before the connection arrived must
        // still be released.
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
        // Cached views are dropped so the next onStart sync looks them up again and rewrites the
        // title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A bgColor of -1 leaves the controls background alone; the icon color goes to
     * applyToolbarTint, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int iconColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts and only tests which of
     * the two arrived.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev616791.app601152.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded lists replace the shown one and are
     * merged with the service's state, a missing file starts an expansion, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev616791.app601152.Radio169873.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            int playingThisList = 0;
            // playingThisList is decided before the playlist is replaced, so it compares the
            // service with the list shown so far: it is set when the service has no list or that
            // same list.
            if (loaded) {
                if (Radio169873.this.audioService != null
                        && (Radio169873.this.audioService.getPlaylist() == null
                        || Radio169873.this.audioService.getPlaylist().isSameAs(Radio169873.this.playlist))) {
                    playingThisList = 1;
                }
                // The loaded playlist keeps the repeat mode of the list shown until now and takes the
                // default shuffle mode. This replaces whatever the file carried.
                Playlist.RepeatMode repeatMode = Radio169873.this.playlist != null ? Radio169873.this.playlist.repeatMode : Radio169873.defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio169873.this.defaultShuffleMode();
                Playlist loadedPlaylist = Radio169873_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio169873.this.playlist = loadedPlaylist;
                    Radio169873.this.playlist.repeatMode = repeatMode;
                    Radio169873.this.playlist.shuffleMode = shuffleMode;
                    // mergePlaylistState keeps the service's current track and player state on the
                    // new list; after refreshList the list is saved back and then given to the
                    // service when it was playing the old one.
                    Radio169873.mergePlaylistState(Radio169873.this, Radio169873.this.playlist);
                    Radio169873.this.refreshList();
                    Radio169873.this.savePlaylist();
                    if (playingThisList != 0) {
                        Radio169873.this.audioService.setPlaylist(Radio169873.this.playlist);
                        Radio169873.this.audioService.playerType = 3;
                    }
                    Radio169873.showsDownloadStatus();
                    Radio169873.showsProgress();
                    Radio169873.this.syncPlayerUi();
                    if (Radio169873.this.audioService != null && Radio169873.this.isPlayingThisPlaylist()
                            && Radio169873.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Radio169873.onPlaybackPaused(Radio169873.this);
                    }
                    Radio169873.usesAudioCache();
                }
                return;
            }
            // The manager found no usable file, so the list is expanded from the resource arrays.
            if ("com.mivorio.dev616791.app601152.Radio169873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Radio169873.this.expandPlaylist();
                return;
            }
            // Expansion results take the same path as a load, without saving here, and the spinner
            // is hidden even when no playlist came back.
            if ("com.mivorio.dev616791.app601152.Radio169873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio169873.this.audioService != null
                        && (Radio169873.this.audioService.getPlaylist() == null
                        || Radio169873.this.audioService.getPlaylist().isSameAs(Radio169873.this.playlist))) {
                    playingThisList = 1;
                }
                Playlist.RepeatMode repeatMode = Radio169873.this.playlist != null ? Radio169873.this.playlist.repeatMode : Radio169873.defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio169873.this.defaultShuffleMode();
                Playlist loadedPlaylist = Radio169873_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio169873.this.playlist = loadedPlaylist;
                    Radio169873.this.playlist.repeatMode = repeatMode;
                    Radio169873.this.playlist.shuffleMode = shuffleMode;
                    Radio169873.mergePlaylistState(Radio169873.this, Radio169873.this.playlist);
                    Radio169873.this.refreshList();
                    if (playingThisList != 0) {
                        Radio169873.this.audioService.setPlaylist(Radio169873.this.playlist);
                        Radio169873.this.audioService.playerType = 3;
                    }
                    Radio169873.usesAudioCache();
                }
                Radio169873.this.hideRefreshItem();
                return;
            }
            // PLAYLIST_SAVED needs nothing. For ERROR only the ERROR_EXPANDING status changes the
            // screen, by hiding the spinner.
            if (!"com.mivorio.dev616791.app601152.Radio169873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev616791.app601152.Radio169873.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio169873.this.hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio169873.usesAudioCache();
        }
    }

    /**
     * Mirrors the player's broadcasts on screen, but only while the service plays the shown
     * playlist; events for any other list are dropped before the action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio169873.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.STATE");
                intent.getIntExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stringExtra)) {
                    // Preparing shows the new title, the pause button and a steady 0:00 time
                    // before any position arrives.
                    case Preparing:
                        if (Radio169873.this.audioService != null) {
                            Radio169873.this.setTrackTitle(Radio169873.this.audioService.getNowPlayingText());
                        }
                        Radio169873.this.updateControls(true);
                        Radio169873.showCurrentTime(Radio169873.this);
                        if (Radio169873.this.seekBar != null) {
                            Radio169873.this.seekBar.setProgress(0);
                        }
                        Radio169873.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets the progress and buttons and clears the title, unless it
                    // already reads no_track, so a no-track message stays after a stop.
                    case Stopped:
                        Radio169873.resetProgress(Radio169873.this);
                        Radio169873.this.updateControls(false);
                        Radio169873.showCurrentTime(Radio169873.this);
                        if (Radio169873.this.statusText != null
                                && !Radio169873.this.statusText.equals(Radio169873.this.getString(R.string.no_track))) {
                            Radio169873.this.setTrackTitle("");
                        }
                        break;
                    // Playing syncs the whole player UI, which also restarts the time ticker, and
                    // ends any pause blink.
                    case Playing:
                        {
                            Radio169873.showsDownloadStatus();
                            Radio169873.showsProgress();
                            Radio169873.this.syncPlayerUi();
                            Radio169873.this.updateControls(true);
                            Radio169873.showCurrentTime(Radio169873.this);
                            break;
                        }
                    case Paused:
                        Radio169873.this.updateControls(false);
                        Radio169873.onPlaybackPaused(Radio169873.this);
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change, so per-row play indicators follow
                // the player.
                RecyclerView.Adapter adapter = Radio169873.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED".equals(action)) {
                // The time follows the seek position even when there is no seek bar.
                if (Radio169873.this.seekBar != null) {
                    int intExtra = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                    Radio169873.this.seekBar.setProgress(intExtra);
                    Radio169873.this.setCurrentTime(Radio169873.formatTime(intExtra));
                    return;
                }
                Radio169873.showsProgress();
                int intExtra = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                Radio169873.this.setCurrentTime(Radio169873.formatTime(intExtra));
                return;
            }
            if ("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio169873.showsNowPlayingText();
                String stringExtra = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string; a non-empty text arriving
                // while the player is stopped is blanked, unless the title already reads no_track.
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Radio169873.this.audioService != null
                            && Radio169873.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && Radio169873.this.statusText != null
                            && !Radio169873.this.statusText.equals(Radio169873.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = Radio169873.this.getString(R.string.no_track);
                }
                Radio169873.this.setTrackTitle(stringExtra);
                return;
            }
            // TRACK_CHANGED needs no action here; ERROR puts its message in the title line when
            // one is given.
            if (!"com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev616791.app601152.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Radio169873.this.setTrackTitle(stringExtra);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class PrepareCacheTask extends AsyncTask {
        /**
         * Must be set before execute; the background pass reads the playlist and both services
         * through it.
         */
        Radio169873 owner;

        /**
         * Runs one pass over the playlist and returns whether any cache entry changed; a cancel
         * stops the loop between rows.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            // Without a playlist or a connected cache service nothing is checked and false comes
            // back.
            if (playlist != null && owner.audioCacheService != null) {
                boolean canCache = NetworkState.isCacheAllowed();
                boolean canDownload = NetworkState.isAutoDownloadAllowed();
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another list plays, the comparison for each row uses AudioItem.empty()
                    // as the current item.
                    AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (owner.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A cached flag survives only when caching is allowed and the file
                                // exists; a DOWNLOADED entry without the flag gets it when the
                                // file is there and falls back to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(canCache && Radio169873.isCachedFilePresent(owner, cacheItem.fileName))) {
                                        owner.audioCacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && Radio169873.isCachedFilePresent(owner, cacheItem.fileName)) {
                                        owner.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are queued again when auto-download is allowed
                                // and the item is downloadable and not live; a PLAYING or
                                // STREAMING mark on any row other than the one playing becomes
                                // STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other player state
                            // leaves it unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached-flag checks run for each row.
                    int size = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (canCache && Radio169873.isCachedFilePresent(owner, cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setCacheFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canCache && Radio169873.isCachedFilePresent(owner, cacheItem.fileName)) {
                                        owner.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
