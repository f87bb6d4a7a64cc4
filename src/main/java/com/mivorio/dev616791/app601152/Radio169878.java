/*
 * Shows a radio playlist with play, pause and stop controls and keeps it in step with two bound
 * services: AudioService, which plays the tracks, and AudioCacheService, which tracks downloaded
 * copies. onCreate either builds the Playlist straight from resource arrays or asks
 * Radio169878_PlaylistManager to load or expand it. The manager's local broadcasts then swap the
 * new list in through PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop undoes each of these, so service and broadcast wiring exists only between
 * those two calls. AudioService broadcasts drive the title, time label, play/pause buttons and a
 * blinking time label while paused. The row context menu handles ringtone, share, cache and track
 * info actions, and track info runs a background lookup shown through managed dialogs 3 (progress)
 * and 2 (result).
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own button click listener, row click listener and track menu listener, so
 * PlaylistAdapter rows and the control buttons call straight back into onClick, onItemClick and
 * onCreateContextMenu on this instance.
 */
public class Radio169878 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached for the "material" style.
     */
    private static MivorioActivity.ParentChecker playlistActivityHelper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", and it is compared with R.string.no_track to decide whether a stop or a
     * new text should blank the title.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while it is registered with broadcastManager, that is
     * from onStart until onStop, which is what keeps a second registration from happening.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and again when the connection arrives,
     * and cleared on disconnect and in onStop; it decides whether onStop must unbind
     * cacheConnection.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop along with the other background work tied to this activity.
     */
    private Radio169878.PlaylistCacheTask infoTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState captures it while
     * the dialog is up, onPrepareDialog reapplies it with a posted scrollTo, and each fresh lookup
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. fillTrackInfo fills them for live
     * streams and the TrackInfoTask listener in onPrepareDialog fills them for other tracks. All
     * are written to the saved state and read back in onCreate, so an open dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast2;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and read by
     * onPrepareDialog, and it is saved as "GettingTrackInfo". When onCreate finds it, it treats
     * the track info as being restored and loads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Background lookup behind the progress dialog. It is cleared when a result arrives, and
     * cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose Shoutcast lookup returned null. onPrepareDialog skips a
     * new lookup for that same uri and shows empty statistics at once. It is kept across
     * recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * manager service. It gates the reload in onRestart and the save in onStop, and in onCreate it
     * decides between loading and building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready;
     * onServiceConnected and updateAdapter check it and clear it once used.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, non-null only while the inflated menu kept it (refreshNeeded); the
     * spinner methods expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spin request made before the menu existed; onCreateOptionsMenu replays it, and
     * it is saved as "StartProgressWhenActionReady" so a rotation mid-expansion keeps spinning.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh item stays in the options menu; true when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is showing; its OK button and its cancel listener clear it. onCreate
     * uses the restored value to force a playlist load with max age 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataTask cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name, looked up once in onCreate; share actions use it for the
     * fallback "listening to" text when no track text exists.
     */
    int appNameId = -1;
    /**
     * Both pending fields remember one permission flow across the rationale dialog, the system
     * permission prompt and the write settings screen. pendingRequestCode holds the context menu
     * group (1 to 3) and pendingRingtoneType holds the list position, not a ringtone type. A value
     * of -1 means no flow is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the toast already
     * on screen.
     */
    private Toast toast = null;
    /**
     * Both colours start at a fixed default; applyThemeColors replaces them from the toolbar
     * swatch or the toolbar theme.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceStarting is set as soon as bindService is requested, before the connection arrives,
     * so onStart and playTrack do not bind twice. onStop unbinds when either flag is set and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * The enabled flags gate both the entries added in onCreateContextMenu and the actions run in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Toggled on every blinker tick to alternate the time label between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background results run on the UI thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, or -1 when no display is returned.
     */
    private int screenRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once the
     * service and playlist are both ready and is then reset to -1, whichever of onServiceConnected
     * or updateAdapter gets there first.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding. On connection it refreshes the controls, resumes blinking
     * if this list is paused, reconciles which Playlist instance both sides use, and then honours
     * any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Radio169878.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio169878.this.serviceBound = true;
            Radio169878.this.refreshPlaybackUi();
            if (Radio169878.this.audioService != null && Radio169878.this.isPlayingThisPlaylist()
                    && Radio169878.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Radio169878.this.startBlinking();
            }

            // Reconciliation is skipped until both the playlist and the service exist. If the
            // playlist arrives later, PlaylistManagerReceiver does the hand-over instead.
            if (Radio169878.this.playlist != null && Radio169878.this.audioService != null) {
                Playlist servicePlaylist = Radio169878.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a non-empty list that isSameAs ours, the
                    // service's instance is adopted so the rows show its current index and state.
                    // A different non-empty list in the service is left playing untouched.
                    if (Radio169878.this.playlist.isSameAs(servicePlaylist)) {
                        Radio169878.this.playlist = servicePlaylist;
                        // Sets the service's playerType to 3, the value this activity passes on
                        // every hand-over, and turns auto start off so that only explicit play
                        // requests start audio.
                        Radio169878.this.audioService.playerType = 3;
                        Radio169878.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio169878.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so ours is handed over without
                    // starting playback.
                    Radio169878.this.audioService.setPlaylist(Radio169878.this.playlist);
                    Radio169878.this.audioService.playerType = 3;
                    Radio169878.this.audioService.setAutoStart(false);
                }

                // An explicit track from the intent wins over autoPlayFirst; both flags are
                // cleared and the early return skips the track 0 branch.
                if (Radio169878.this.autoPlayTrack >= 0) {
                    Radio169878.this.playTrack(Radio169878.this.autoPlayTrack);
                    Radio169878.this.autoPlayTrack = -1;
                    Radio169878.this.autoPlayFirst = false;
                    return;
                }

                if (Radio169878.this.autoPlayFirst) {
                    Radio169878.this.playTrack(0);
                    Radio169878.this.autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Radio169878.this.serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binding. It calls changeCacheFile before mergeAndDeleteCache,
     * so the merge of "Radio169878_cache.dat" runs after "audio_cache.dat" has been selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Radio169878.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio169878.this.cacheBound = true;
            Radio169878.this.audioCacheService.changeCacheFile("audio_cache.dat");
            Radio169878.this.audioCacheService.mergeAndDeleteCache("Radio169878_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Radio169878.this.cacheBound = false;
            // Dropping cacheLoader on disconnect means no loader keeps pointing at a service that
            // is gone.
            Radio169878.this.cacheLoader = null;
        }
    };
    /**
     * Runnable driven by BlinkTimer: it flips currentTimeView visibility on each tick and does
     * nothing when the view has not been looked up yet. startBlinking and stopBlinking control it,
     * and stopBlinking forces the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio169878.this.currentTimeView != null) {
                if (Radio169878.this.blinkVisible) {
                    Radio169878.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio169878.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Radio169878.this.blinkVisible = !Radio169878.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second and reschedules itself only while isPlaying is
     * true, so it ends by itself after a pause or stop. A position of -1 shows "0:00"; otherwise
     * TimeFormat formats the milliseconds.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio169878.this.audioService != null) {
                if (Radio169878.this.seekBar != null) {
                    int newMsec = Radio169878.this.audioService.getPosition();
                    if (newMsec != -1) {
                        Radio169878.this.seekBar.setProgress(newMsec);
                        Radio169878.this.setCurrentTime(TimeFormat.format(newMsec));
                    } else {
                        Radio169878.this.seekBar.setProgress(newMsec);
                        Radio169878.this.setCurrentTime("0:00");
                    }

                    if (Radio169878.this.audioService.isPlaying()) {
                        // The next poll is posted on the seek bar when it exists; the branch below
                        // posts on the time label instead.
                        Radio169878.this.seekBar.postDelayed(Radio169878.this.positionUpdater, 1000L);
                    }
                    return;
                }

                // No seek bar was found, so only the time label is updated.
                int durMsec = Radio169878.this.audioService.getPosition();
                if (durMsec != -1) {
                    Radio169878.this.setCurrentTime(TimeFormat.format(durMsec));
                } else {
                    Radio169878.this.setCurrentTime("0:00");
                }

                if (Radio169878.this.audioService.isPlaying()) {
                    Radio169878.this.currentTimeView.postDelayed(Radio169878.this.positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text "title (artist, album, year)", leaving out empty parts and the
     * parentheses when all three are empty. For example, title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)". A shareable uri is appended after a space. With no title,
     * the uri alone is used. The result passes through R.string.listening_to unless songText stays
     * empty, which gives an empty result.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String songText = "";
        if (audioItem != null) {
            String songTitle = audioItem.title;
            if (songTitle != null && songTitle.length() > 0) {
                String songArtist = audioItem.artist;
                String songAlbum = audioItem.album;
                String songYear = audioItem.year;
                boolean hasArtist = songArtist != null && songArtist.length() > 0;
                boolean hasAlbum = songAlbum != null && songAlbum.length() > 0;
                boolean hasYear = songYear != null && songYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = songTitle + " (";
                    if (hasArtist) {
                        details = details + songArtist;
                        if (hasAlbum) {
                            details = details + ", " + songAlbum;
                        }

                        if (hasYear) {
                            details = details + ", " + songYear;
                        }
                    } else if (hasAlbum) {
                        details = details + songAlbum;
                        if (hasYear) {
                            details = details + ", " + songYear;
                        }
                    } else if (hasYear) {
                        details = details + songYear;
                    }

                    songTitle = details + ")";
                }

                // hasUrl decides whether the uri goes into the shared text; the title is non-empty
                // at this point, so a space always separates the two.
                if (audioItem.hasUrl()) {
                    songText = (songTitle.length() > 0 ? songTitle + " " : songTitle) + audioItem.uri;
                } else {
                    songText = songTitle;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    songText = audioItem.uri;
                }
            }
        }

        return songText.length() > 0 ? this.getString(R.string.listening_to, songText) : "";
    }

    /**
     * reqCode is the context menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * permission request code. If WRITE_EXTERNAL_STORAGE is already granted, the ringtone is set
     * at once. Otherwise a rationale dialog or the system prompt follows, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(int reqCode, int position) {
        this.pendingRequestCode = reqCode;
        this.pendingRingtoneType = position;
        // A value of 0 is PackageManager.PERMISSION_GRANTED, so any other result means the
        // permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String msg = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive (OK) button and -2 for the negative
                        // (Cancel) button. Only OK goes on to the system prompt, and it reuses the
                        // stored request code so onRequestPermissionsResult can tell the groups
                        // apart.
                        switch (which) {
                            case -2:
                                Radio169878.this.pendingRequestCode = -1;
                                Radio169878.this.pendingRingtoneType = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio169878.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio169878.this.pendingRequestCode);
                                break;
                            default:
                                Radio169878.this.pendingRequestCode = -1;
                                Radio169878.this.pendingRingtoneType = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio169878.this.pendingRequestCode = -1;
                        Radio169878.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                // No rationale is needed, so the prompt is requested straight away; the pending
                // fields stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, reqCode);
            }
        } else {
            // Maps menu group to ringtone type as ringtoneTypeName reads them: 1 ringtone, 2
            // notification sound, and group 3 becomes type 4, alarm sound.
            switch (reqCode) {
                case 1:
                    this.setAsRingtone(position, 1);
                    break;
                case 2:
                    this.setAsRingtone(position, 2);
                    break;
                case 3:
                    this.setAsRingtone(position, 4);
            }

            // The flow ended here, so the pending fields are reset to the no-request value -1.
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the manager service to read "Radio169878_playlist.json". maxAge in milliseconds is
     * passed as MAX_AGE_MILLISECS; onCreate uses one day (86400000) or 0. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169878.PlaylistManager.action.LOAD", null, this, Radio169878_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169878_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Ends a track info lookup. Clearing pendingTask and pendingItem first stops a recreated
     * activity from starting the same lookup again. The dialog swap is posted to the main-thread
     * handler because the Shoutcast result listener calls this method.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo sci) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 rather than dismissing it discards the managed progress
                    // dialog, so the next showDialog(3) builds it afresh and onPrepareDialog
                    // starts a new lookup.
                    Radio169878.this.removeDialog(3);
                    Radio169878.this.fillTrackInfo(item, sci);
                    Radio169878.this.trackInfoScrollY = 0;
                    Radio169878.this.showingTrackInfo = true;
                    Radio169878.this.showDialog(2);
                    Radio169878.this.differsFromLastBad(item.uri);
                }
            };
            this.handler.post(runnable);
        }

    }

    // Fills the track info dialog fields, adding the Shoutcast server statistics when available.
    private void fillTrackInfo(AudioItem item, ShoutcastInfo sci) {
        String shoutcastText;
        // Both a failed lookup (null) and the ShoutcastInfo.empty() instance, compared by
        // reference, mean no server statistics are available.
        if (sci != null && sci != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            // When the server reports a song, it goes under the item title after two line
            // separators, for example "Station", a blank line, then "Song".
            this.trackInfoTitle = sci.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + sci.getSongTitle() : item.title;
            // A non-zero status shows the online string; 0 shows the offline string.
            String status = this.getString(sci.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = this.getString(R.string.metadata_current_listeners, Integer.valueOf(sci.currentListeners), Integer.valueOf(sci.uniqueListeners));
            String peakStr = this.getString(R.string.metadata_peak_listeners, Integer.valueOf(sci.peakListeners));
            String maxStr = this.getString(R.string.metadata_max_listeners, Integer.valueOf(sci.maxListeners));
            String bitrate = this.getString(R.string.metadata_bitrate, Integer.valueOf(sci.bitrate));
            shoutcastText = status + lineSep + currentListeners + lineSep + peakStr + lineSep + maxStr + lineSep + bitrate;
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast2 = shoutcastText;
        // Live streams show server statistics rather than tag data, so artist, album and year are
        // blanked and onPrepareDialog hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Writes the mode into this activity's playlist and into the service's playlist, which may be
     * a different object, and persists it as "PLAYLIST_MODE" in getPrefs. A null or empty toastMsg
     * updates silently, which is how the options menu calls it.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
        }

        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the stored mode is in place before this method
                // returns.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }

    }

    /**
     * Updates the service through setRepeatMode rather than its playlist field. It also updates
     * this playlist and persists the mode as "REPEAT_MODE", and shows the toast only when a
     * message is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }

    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument. Back or
     * touching outside triggers cancelListener instead, so callers must reset their state in both
     * places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playback is requested and the
     * service is on this playlist; for any other list, play stays visible. The button views are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean shouldPhysicallyPlay) {
        boolean shouldLook = shouldPhysicallyPlay && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (shouldLook) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (shouldLook) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Runs on the PlaylistCacheTask background thread. It returns false without a cache service or
     * with an empty name; otherwise it resolves the path through getCachedPath and checks the file
     * on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * A null uri gives false, so an item without a uri never triggers a Shoutcast lookup and opens
     * with empty statistics.
     */
    private boolean differsFromLastBad(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Explains the need, then on OK opens the system write settings screen for this package with
     * request code 50. onActivityResult re-checks canWriteSettings and continues with
     * requestRingtonePermission using the stored pending values; Cancel or back clears them.
     */
    private void requestWriteSettingsPermission(int reqCode, int position) {
        this.pendingRequestCode = reqCode;
        this.pendingRingtoneType = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio169878.this.pendingRequestCode = -1;
                        Radio169878.this.pendingRingtoneType = -1;
                        break;
                    case -1:
                        Intent permIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri uri = Uri.parse("package:com.mivorio.dev616791.app601152");
                        permIntent.setData(uri);
                        Radio169878.this.startActivityForResult(permIntent, 50);
                        break;
                    default:
                        Radio169878.this.pendingRequestCode = -1;
                        Radio169878.this.pendingRingtoneType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio169878.this.pendingRequestCode = -1;
                Radio169878.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Hands selectedList to the service, first copying over the service's playback position and
     * state. When the service holds a list that is neither equal to this.playlist nor isSameAs
     * selectedList, the method returns without any hand-over, leaving the other list playing. A
     * null service playlist is replaced directly.
     */
    private void applyPlaylistSelection(Playlist selectedList) {
        if(this.audioService != null && selectedList != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if(serviceList != null) {
                Playlist.prepare();
                if(!serviceList.isEqualTo((Object) this.playlist)) {
                    if (!serviceList.isSameAs(selectedList)) {
                        return;
                    }

                    // The service's index is trusted only if its item is the one actually playing.
                    // Otherwise the current item is searched for in selectedList, first by indexOf
                    // and then by uri. For example, a stale index 4 whose track is found at row 2
                    // becomes 2.
                    int pos = serviceList.getCurrentIndex();
                    if(pos == -1 || !AudioItem.areSame(serviceList.getItem(pos), this.audioService.getCurrentItem())) {
                        AudioItem cur = this.audioService.getCurrentItem();
                        if(cur != null) {
                            pos = selectedList.indexOf(cur);
                            if(pos == -1) {
                                pos = selectedList.indexOfUri(cur.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    // A pos of -1 (no current item, or not found) fails isValidIndex and leaves
                    // selectedList's own index as it was.
                    if(selectedList.isValidIndex(pos)) {
                        selectedList.setCurrentIndex(pos);
                    }
                }

                // The state is copied so the rows of the new list show the same playing or paused
                // marker.
                selectedList.playerState = this.audioService.getPlayerState();
            }

            this.audioService.setPlaylist(selectedList);
            this.audioService.playerType = 3;
        }

    }

    /**
     * Ignores null or empty text. The one shared Toast is created on first use.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(toastMsg);
                this.toast.show();
            }

        }
    }

    /**
     * The label is looked up once and cached. onStop does not clear this cache, unlike
     * trackTitleView and seekBar.
     */
    private void setCurrentTime(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }

    }

    /**
     * A swatchColor of -1 means no palette colour, so the text colour is taken from the toolbar
     * theme attribute when it resolves. The tint is the theme's accent, with textColor as
     * fallback. The text colour is then applied as an SRC_IN filter to the play, pause and stop
     * icons and to the title and time labels.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor != -1) {
            this.textColor = swatchColor;
        } else {
            int headerThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (headerThemeAttr != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, headerThemeAttr));
            }
        }

        this.tintColor = this.textColor;
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, themeAttr), this.textColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleLabel = (TextView) this.findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.textColor);
        }

        TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.textColor);
        }

        ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid item, not a live stream,
     * and a phone radio for type 1. Each failure ends in a long toast. ringtoneTypeName throws for
     * any type other than 1, 2 or 4. The playlist's folder is passed along with the item.
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }

                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioItem.type.isLive()) {
                    String message = this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!this.hasPhoneService() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The write is done by SetRingtoneService, which receives the item, the
                    // playlist folder for asset paths, and the type; SetRingtoneReceiver listens
                    // for its RINGTONE_SET and ERROR broadcasts.
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", audioItem);
                    service.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    service.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(service);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the playlist cursor and reads the item from the adapter at the same position. Only when
     * both an item and the service exist does it hand the playlist over and start the service's
     * play action with TRACK_INDEX. Without a bound service it binds with that same intent, and
     * onServiceConnected then refreshes the controls.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi fetch the now playing text
            // again, because it only sets the title when that view is null.
            this.trackTitleView = null;
            if (this.serviceBound) {
                this.refreshPlaybackUi();
            } else {
                this.serviceStarting = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }

        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the text still reaches the saved
        // state.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display strings and throws IllegalArgumentException
     * for anything else, so callers must pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int strRes;
        switch (ringtoneType) {
            case 1:
                strRes = R.string.ringtone;
                break;
            case 2:
                strRes = R.string.notification_sound;
                break;
            case 4:
                strRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(strRes);
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty Playlist with this screen's path, id and modes and publishes it through the
     * static setCurrentPlaylist before sending EXPAND, along with the resource array ids to fill
     * it from. The manager saves the list after expanding and answers with PLAYLIST_EXPANDED or an
     * ERROR carrying ERROR_EXPANDING, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169878.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio169878_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio169878/radio_playlist_601152_616791_169878";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        // Repeat is reset to OFF in the skeleton; PlaylistManagerReceiver copies the previous
        // list's repeat mode back onto the expanded result.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist newList = expander.build();
        Radio169878_PlaylistManager.setCurrentPlaylist(newList);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169878_track_files);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169878_track_titles);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169878_track_descriptions);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169878_track_types);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169878_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the row saved under "listIndex" by saveListState. Finally it honours a pending auto-play
     * once both the playlist and the service exist.
     */
    private void updateAdapter() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio169878);
                this.playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Reads as isStopped() || (isPaused() && !same): a stopped service always gets
                    // the track, a paused service only when it is paused on another list, and a
                    // playing service is never interrupted. autoPlayTrack is consumed either way.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if (this.autoPlayFirst) {
                    boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayFirst = false;
            }

        }
    }

    /**
     * Shuffle and repeat go into this named preferences file, while the list position uses the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        String name = "com.mivorio.dev616791.app601152.AudioActivity";
        return this.getSharedPreferences(name, 0);
    }

    /**
     * Takes the mode from this playlist first, then from the service, and falls back to SEQUENTIAL
     * when neither gives one.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
        }

        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first completely visible row, with -1 (none visible) stored as 0, plus the
     * playlist's player state name and current index. It runs on every onPause and before a
     * refresh, so updateAdapter can scroll back to the same place.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise the answer comes from
     * Playlist.isSameAs on the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService != null && this.playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            return this.playlist.isSameAs(servicePlaylist);
        } else {
            return false;
        }
    }

    /**
     * Needs the time label to exist; after stopping the timer it forces the label visible, so a
     * blink cycle does not leave it hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 (M) on, changing system ringtones needs the WRITE_SETTINGS grant checked here;
     * older versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * With no TelephonyManager the device is assumed to be a phone. A phone type of 0
     * (PHONE_TYPE_NONE) gives false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    // Starts the refresh animation, or remembers to start it once the menu item exists.
    private void startRefreshSpinner() {
        boolean startWhenReady = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startWhenReady = false;
        }

        this.refreshSpinning = startWhenReady;
    }

    /**
     * Zeroes the seek bar, looking it up first if needed, and shows "0:00".
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action view when the item exists and always clears any pending spin
     * request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is set only when the
     * title view is not cached, which is why playTrack clears it. While audio plays, the
     * once-a-second position poll is started.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int durMsec = this.audioService.getPosition();
                String formattedTime;
                if (durMsec != -1) {
                    formattedTime = TimeFormat.format(durMsec);
                } else {
                    formattedTime = "0:00";
                }

                this.setCurrentTime(formattedTime);
                if (this.audioService.isPlaying()) {
                    if (this.currentTimeView != null) {
                        this.currentTimeView.postDelayed(this.positionUpdater, 1000L);
                    }
                }
            } else {
                this.setCurrentTime("0:00");
            }

            boolean playing = this.audioService.isPlaying();
            this.updatePlayPauseButtons(playing);
        }

    }

    /**
     * Publishes the current playlist through the static setter before asking the manager to write
     * "Radio169878_playlist.json"; the manager replies with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169878.PlaylistManager.action.SAVE", null, this, Radio169878_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169878_playlist.json");
        Radio169878_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts the BlinkTimer that alternates the time label, used while this list is paused.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio169878_activity_title);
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
        // Class names of the parent activities come from the R.array.activity_000_classes
        // resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" style key.
        return playlistActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the write settings screen opened by
        // requestWriteSettingsPermission. If the grant was given and a flow is pending, the
        // storage permission step runs next; otherwise the pending flow is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts at the list's
     * current index. Previous and next go to the service only when it plays this list; otherwise
     * they just move the local cursor and redraw, without starting audio.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist the request asks for track 0.
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and reports the new state in a
                // toast.
                Playlist.ShuffleMode mode = this.getPlaylistMode();
                Playlist.ShuffleMode newMode;
                String message;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(newMode, message);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(newMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it
                // starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode currentMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.RepeatMode newMode;
                String message;
                switch (currentMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        message = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(newMode, message);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(newMode, message);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        message = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(newMode, message);
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu; -1 marks an item that did
        // not come from a row and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info opens progress dialog 3, and its onPrepareDialog starts the lookup for
        // pendingItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 first need the write settings grant and then the storage permission;
        // requestWriteSettingsPermission and requestRingtonePermission chain into each other
        // through onActivityResult.
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Share sends plain text through ACTION_SEND. With no usable track text it falls back
            // to "listening to" plus the app name, and with a missing row or playlist it only
            // shows a toast.
            case 4:
                if (this.shareEnabled) {
                    Intent actionSend = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String message = this.buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                            }

                            actionSend = new Intent("android.intent.action.SEND");
                            actionSend.setType("text/plain");
                            actionSend.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (actionSend != null) {
                        this.startActivity(actionSend);
                    }
                }
                break;
            // Download then play. A PendingIntent to AudioService's play action, carrying the row,
            // the playlist id, the manager prefix, the title and a PendingIntent that reloads the
            // playlist, is handed to the cache service to fire after the download. Live streams
            // and items that cannot be downloaded are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // A fresh IdGenerator request code for each PendingIntent keeps the system
                        // from matching it to an earlier one and reusing its extras.
                        int reqCode = IdGenerator.next();
                        Playlist selectedList = this.playlist;
                        String title = audioItem.title;
                        Intent baseIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.PLAY", null, this, AudioService.class);
                        baseIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", position);
                        baseIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
                        if (selectedList != null) {
                            baseIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_ID", selectedList.id);
                        }

                        baseIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX", Radio169878_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            baseIntent.putExtra("com.mivorio.dev616791.app601152.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio169878_PlaylistManager.createLoadIntent(this, "Radio169878_playlist.json");
                        baseIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, baseIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // When the cache service is bound it is called directly; otherwise a
                        // DOWNLOAD intent starts it with the same uri and auto-play PendingIntent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent service = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", audioItem.uri);
                            service.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", true);
                            service.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(service);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            // Queues a download without auto-play, again only for downloadable, non-live items,
            // either directly or through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                this.playTrack(position);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop (17) act only when the service plays this list and the row is its
            // current track, so a menu on another row cannot stop unrelated playback.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            // Resets the saved progress of the row's uri to 0, first stopping playback when the
            // row is the track playing now, and redraws the rows only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                        }

                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio169878_activity_title);
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated controls keep their own id.
            musicControls.setInflatedId(-1);
            View radioControls = musicControls.inflate();
            if (radioControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Fixed size lets RecyclerView skip relayout of the list itself when item content changes.
        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in flight when state was saved counts as restoring track info,
            // even if the dialog was not showing.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast2 = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Restoring the spin and refresh flags lets onCreateOptionsMenu restart the spinner
            // when an expansion was still running.
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // When the manager is idle, an expandable list is loaded from its saved file, and other
        // lists are built at once from the four resource arrays and shown through updateAdapter.
        if (!Radio169878_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio169878_track_types, R.array.Radio169878_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // One day in milliseconds (24 × 60 × 60 × 1000). It drops to 0 when the track info
                // dialog is open or being restored.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio169878/radio_playlist_601152_616791_169878";
                expander = expander.withTracks(this, R.array.Radio169878_track_files, R.array.Radio169878_track_titles, R.array.Radio169878_track_descriptions, R.array.Radio169878_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                Playlist newList = expander.build();
                this.playlist = newList;
                this.updateAdapter();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the list. Only a fresh
            // start computes the expandable flags; a recreation keeps the values restored above.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio169878_track_types, R.array.Radio169878_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Radio169878_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this
        // screen.
        this.setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.screenRotation = display.getRotation();
        }

        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio169878.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio169878.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup and removes the dialog, so the
                // next request builds a new one and starts a new lookup.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio169878.this.pendingTask != null) {
                            Radio169878.this.pendingTask.cancel(true);
                            Radio169878.this.pendingTask = null;
                            Radio169878.this.pendingItem = null;
                            Radio169878.this.removeDialog(3);
                        }

                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is shown as a permanent action (2 is SHOW_AS_ACTION_ALWAYS) or removed entirely.
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when refreshNeeded is true; capturing it lets a spin
        // requested before the menu existed start now.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so its listener does not touch dialogs of a destroyed activity.
        // The service binding itself was released in onStop.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode newMode;
        Intent intent;
        String message;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // With a track in the service, the text is "listening to" plus its now playing
                // text, followed by the item url. Otherwise it comes from the playlist's current
                // row, and if still empty it falls back to the app name.
                message = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    // The placeholder R.string.no_track is not worth sharing, so it is skipped.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        String url = currentItem.uri;
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                this.startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(newMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(newMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }

            handled = true;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Position and state are saved on every pause so updateAdapter can restore the scroll in a
        // later session.
        this.saveListState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                String msg;
                if (tv != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        msg = this.trackInfoTitle;
                    } else {
                        // A title that is missing or empty is shown with the
                        // R.string.track_has_no_title text.
                        msg = this.getString(R.string.track_has_no_title);
                    }

                    tv.setText(msg);
                }

                View header = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast2 != null && this.trackInfoShoutcast2.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast2);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll offset is posted so it is applied after the dialog has
                        // laid out the description text.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio169878.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The lookup chosen depends on the item: a Shoutcast query for live streams,
            // AssetInfoTask for bundled assets, and UrlInfoTask for other uris. Every path ends in
            // showDialog(2) or in a toast.
            final AudioItem trackItem = this.pendingItem;
            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    // A live stream whose last lookup came back null is not queried again; it
                    // opens with ShoutcastInfo.empty() straight away.
                    if (this.differsFromLastBad(trackItem.uri)) {
                        this.pendingItem = trackItem;
                        ShoutcastInfoTask.ResultListener shoutcastListener = new ShoutcastInfoTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo sci) {
                                if (sci == null) {
                                    Radio169878.this.lastBadHtml = trackItem.uri;
                                }

                                Radio169878.this.showTrackInfo(trackItem, sci);
                            }
                        };
                        ShoutcastInfoTask scTask = new ShoutcastInfoTask(shoutcastListener);
                        this.pendingTask = scTask;
                        scTask.execute(new String[]{trackItem.uri});
                        return;
                    }

                    // A stream whose last lookup failed opens with ShoutcastInfo.empty(), which
                    // fillTrackInfo treats as having no statistics.
                    this.showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }

                this.pendingItem = trackItem;
                // Shared by the asset and url lookups. A null TrackInfo leaves artist, album and
                // year empty, so only title and description show.
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        Radio169878.this.pendingTask = null;
                        Radio169878.this.pendingItem = null;
                        Radio169878.this.removeDialog(3);
                        Radio169878.this.trackInfoTitle = trackItem.title;
                        Radio169878.this.trackInfoArtist = info != null ? info.artist : "";
                        Radio169878.this.trackInfoAlbum = info != null ? info.album : "";
                        Radio169878.this.trackInfoYear = info != null ? info.year : "";
                        Radio169878.this.trackInfoShoutcast2 = "";
                        Radio169878.this.trackInfoDescription = trackItem.description;
                        Radio169878.this.trackInfoScrollY = 0;
                        Radio169878.this.showingTrackInfo = true;
                        Radio169878.this.showDialog(2);
                    }
                };
                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoListener);
                    this.pendingTask = task;

                    try {
                        String path = trackItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist's folder when one is set,
                        // for example "folder/track.mp3".
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        // openFd throws IOException for an asset that is missing or cannot be
                        // opened as a file descriptor, which ends in the error toast below.
                        AssetFileDescriptor afd = this.getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio169878.this.removeDialog(3);
                                    Radio169878.this.showToast(Radio169878.this.getString(R.string.error_could_not_get_selected_item));
                                }
                            });
                        }
                    }
                    return;
                }

                UrlInfoTask task = new UrlInfoTask(infoListener);
                this.pendingTask = task;
                task.execute(new String[]{trackItem.uri});
                return;
            }

            // With no pending item the spinner is removed in a posted runnable, after the current
            // showDialog call has returned.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio169878.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        // When the screen returns and the list is expandable, the manager's last status decides
        // the action: a list that is only expanded is expanded again, and a saved one is reloaded
        // with a one-day max age.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio169878_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here must match those read in onCreate, including "LastBad7Html" and
        // "TrackInfoShoutcast". The scroll offset is captured only while the track info dialog is
        // up.
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast2);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            intent = new Intent("com.mivorio.dev616791.app601152.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is retried on the next
            // onStart.
            this.cacheBound = this.bindService(new Intent("com.mivorio.dev616791.app601152.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter bconFilter = new IntentFilter("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED");
            bconFilter.addAction("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bconFilter.addAction("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED");
            bconFilter.addAction("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED");
            bconFilter.addAction("com.mivorio.dev616791.app601152.broadcast.ERROR");
            bconFilter.addCategory("android.intent.category.DEFAULT");
            // Audio broadcasts come through LocalBroadcastManager, so only senders inside this app
            // reach the receiver.
            this.audioServiceReceiver = this.new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, bconFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter sotFilter = new IntentFilter("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET");
            sotFilter.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR");
            sotFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = this.new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, sotFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter pmnFilter = new IntentFilter("com.mivorio.dev616791.app601152.Radio169878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmnFilter.addAction("com.mivorio.dev616791.app601152.Radio169878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmnFilter.addAction("com.mivorio.dev616791.app601152.Radio169878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmnFilter.addAction("com.mivorio.dev616791.app601152.Radio169878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmnFilter.addAction("com.mivorio.dev616791.app601152.Radio169878.PlaylistManager.broadcast.ERROR");
            pmnFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, pmnFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (this.playlistExpandable && !Radio169878_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int swatchForegroundColor) {
        if (backColor != -1) {
            this.toolbarColor = backColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(swatchForegroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Uses the shared audio_main layout, whose music_controls stub onCreate inflates with the
        // radio controls.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Listens for SetRingtoneService's RINGTONE_SET and ERROR actions; it compares the action and
     * changes no state.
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
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current list while
     * keeping the old repeat and shuffle modes, and pass it to the service when the service had no
     * list or the same one. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev616791.app601152.Radio169878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean replacePlaying = false;
                // Decided against the old list, before it is replaced, so a service playing some
                // other list keeps it.
                if (Radio169878.this.audioService != null && (Radio169878.this.audioService.getPlaylist() == null || Radio169878.this.audioService.getPlaylist().isSameAs(Radio169878.this.playlist))) {
                    replacePlaying = true;
                }

                // The old list's modes are read before the replacement, since the new list arrives
                // with defaults; expandPlaylist sets repeat to OFF, for example.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio169878.this.getPlaylistMode();
                Playlist newList = Radio169878_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Radio169878.this.playlist = newList;
                    Radio169878.this.playlist.repeatMode = repeatMode;
                    Radio169878.this.playlist.shuffleMode = shuffleMode;
                    Radio169878.this.applyPlaylistSelection(Radio169878.this.playlist);
                    Radio169878.this.updateAdapter();
                    // A loaded list is written back right away, while an expanded one is not,
                    // because the EXPAND request already asked the manager to save after
                    // expanding.
                    Radio169878.this.savePlaylistFile();
                    if (replacePlaying) {
                        Radio169878.this.audioService.setPlaylist(Radio169878.this.playlist);
                        Radio169878.this.audioService.playerType = 3;
                    }

                    Radio169878.this.refreshPlaybackUi();
                    if (Radio169878.this.audioService != null && Radio169878.this.isPlayingThisPlaylist()
                            && Radio169878.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Radio169878.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev616791.app601152.Radio169878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio169878.this.expandPlaylist();
            } else if ("com.mivorio.dev616791.app601152.Radio169878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaying = false;
                if (Radio169878.this.audioService != null && (Radio169878.this.audioService.getPlaylist() == null || Radio169878.this.audioService.getPlaylist().isSameAs(Radio169878.this.playlist))) {
                    replacePlaying = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio169878.this.getPlaylistMode();
                Playlist newList = Radio169878_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Radio169878.this.playlist = newList;
                    Radio169878.this.playlist.repeatMode = repeatMode;
                    Radio169878.this.playlist.shuffleMode = shuffleMode;
                    Radio169878.this.applyPlaylistSelection(Radio169878.this.playlist);
                    Radio169878.this.updateAdapter();
                    if (replacePlaying) {
                        Radio169878.this.audioService.setPlaylist(Radio169878.this.playlist);
                        Radio169878.this.audioService.playerType = 3;
                    }
                }

                Radio169878.this.stopRefreshSpinner();
            } else if (!"com.mivorio.dev616791.app601152.Radio169878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev616791.app601152.Radio169878.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know;
                    // only ERROR_EXPANDING needs action, to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio169878.this.stopRefreshSpinner();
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
     * Applies AudioService broadcasts only while the service plays this playlist. State changes
     * update the title, buttons, blinking and progress and then redraw every row. Position and now
     * playing changes update the labels, and an error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio169878.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is missing or not a PlayerState name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the progress, ahead of the Playing broadcast.
                        case Preparing:
                            if (Radio169878.this.audioService != null) {
                                Radio169878.this.setTrackTitle(Radio169878.this.audioService.getNowPlayingText());
                            }

                            Radio169878.this.updatePlayPauseButtons(true);
                            Radio169878.this.stopBlinking();
                            if (Radio169878.this.seekBar != null) {
                                Radio169878.this.seekBar.setProgress(0);
                            }

                            Radio169878.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Radio169878.this.resetProgress();
                            Radio169878.this.updatePlayPauseButtons(false);
                            Radio169878.this.stopBlinking();
                            // A stop blanks the title unless it already shows the no_track
                            // placeholder.
                            if (Radio169878.this.statusText != null && !Radio169878.this.statusText.equals(Radio169878.this.getString(R.string.no_track))) {
                                Radio169878.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Radio169878.this.refreshPlaybackUi();
                            Radio169878.this.updatePlayPauseButtons(true);
                            Radio169878.this.stopBlinking();
                            break;
                        case Paused:
                            Radio169878.this.updatePlayPauseButtons(false);
                            Radio169878.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Radio169878.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio169878.this.seekBar != null) {
                        // The position comes in milliseconds, 0 when the extra is missing, and is
                        // formatted by TimeFormat.
                        int msec = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                        Radio169878.this.seekBar.setProgress(msec);
                        Radio169878.this.setCurrentTime(TimeFormat.format(msec));
                    } else {
                        int msec = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                        Radio169878.this.setCurrentTime(TimeFormat.format(msec));
                    }
                } else if ("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. Real text that arrives while the
                    // service is stopped is blanked, unless the title already shows the
                    // placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Radio169878.this.getString(R.string.no_track);
                    } else if (Radio169878.this.audioService != null
                            && Radio169878.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && Radio169878.this.statusText != null
                            && !Radio169878.this.statusText.equals(Radio169878.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    Radio169878.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.mivorio.dev616791.app601152.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Radio169878.this.setTrackTitle(errorMessage);
                        }
                    }
                }

            }
        }
    }

    // Reconciles the audio cache states of the playlist items with the files on disk and the player state.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list view the task reads; it must be set before
         * execute.
         */
        Radio169878 activity;

        /**
         * Walks every playlist item on the background thread, stopping early when cancelled. It
         * makes each cache entry agree with the disk and with the player, then returns whether any
         * entry changed so onPostExecute knows to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheUsable = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isAutoDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isPlayingList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // the isPlayingList checks below keep PLAYING and PAUSED marks off this list's
                    // items.
                    AudioItem currentItem = isPlayingList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean match = item.matches(currentItem);
                            if (this.activity.audioCacheService.hasEntry(key)) {
                                CacheItem cached = this.activity.audioCacheService.getCacheItem(key);
                                // A flag claiming a cached file is turned off when caching is
                                // disallowed or the file is gone; a DOWNLOADED entry without the
                                // flag gets it back if the file exists and drops to NONE
                                // otherwise.
                                if (cached.cached) {
                                    if (!(cacheUsable && this.activity.isCachedFilePresent(cached.fileName))) {
                                        this.activity.audioCacheService.setCacheFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && this.activity.isCachedFilePresent(cached.fileName)) {
                                        this.activity.audioCacheService.setCacheFlag(key, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cached.state;
                                // With auto download allowed, QUEUED entries are queued again, but
                                // only downloadable, non-live items. A PLAYING or STREAMING mark
                                // on anything other than the current item of the playing list
                                // becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingList || !match)) {
                                    this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The item playing now is marked STREAMING or PLAYING while audio runs
                            // and PAUSED while paused; a stopped player leaves it as it is.
                            if (isPlayingList && match) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the file checks run; continue skips
                    // entries that already agree, so changed is set only for entries that were
                    // rewritten.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (this.activity.audioCacheService.hasEntry(key)) {
                                CacheItem cached = this.activity.audioCacheService.getCacheItem(key);
                                if (cached.cached) {
                                    if (cacheUsable && this.activity.isCachedFilePresent(cached.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setCacheFlag(key, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheUsable && this.activity.isCachedFilePresent(cached.fileName)) {
                                        this.activity.audioCacheService.setCacheFlag(key, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            // A cancelled task's result is ignored; otherwise the rows are redrawn only when
            // something changed and the list view still exists.
            if (!this.isCancelled() && b && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

}
