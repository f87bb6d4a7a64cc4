/*
 * Runs a screen that lists a radio Playlist in a RecyclerView and controls playback by sending
 * action intents to a bound AudioService. The playlist is either built at once from resource
 * arrays or loaded, expanded and saved by the Radio169897_PlaylistManager service, whose results
 * come back as local broadcasts handled by PlaylistManagerReceiver. Player state reaches the
 * screen through AudioServiceReceiver broadcasts, the one-second progressRunnable poll and the
 * blinker. The shared playlist field can be replaced by the service's own instance or by a freshly
 * loaded list, and mergeServicePlaylist keeps the service's current track when that happens.
 * onStart binds both services and registers the receivers, and onStop undoes every one of those
 * steps, so work that needs the services runs only between the two. A context menu keyed by group
 * id offers track info dialogs, sharing, ringtone setting behind permission steps, and cache
 * downloads through AudioCacheService.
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
import android.content.res.AssetManager;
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
 * Serves as the click listener for the transport buttons and as PlaylistAdapter's row-click and
 * row-menu listener, so every user action on the list arrives here.
 */
public class Radio169897 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves it through AppInfo.getAppNameResId; share text falls back
     * to the app name looked up with this id.
     */
    int appNameId = -1;
    /**
     * Holds the pending ringtone request code (1 ringtone, 2 notification, 3 alarm) while a
     * rationale dialog, the write-settings screen or the system permission prompt is open; -1
     * means no request is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * Holds the track index for the pending ringtone request, not a type;
     * onRequestPermissionsResult reads it back as the index to pass to setRingtoneForItem.
     */
    private int pendingPermissionType = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyToolbarColors
     * overwrites it from the toolbar theme or the swatch color.
     */
    private int iconColor = -536870913;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    /**
     * Set true only in onServiceConnected and false on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set true as soon as bindService is called, before the connection arrives, so onStart does
     * not bind a second time and onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceStarted = false;
    /**
     * Each of these four flags gates both adding the matching context-menu entry and acting on it
     * in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item is shown as a toolbar action; when false it is removed from the
     * menu.
     */
    private boolean showShareAction = true;
    /**
     * Toggled on each blinker tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so task
     * callbacks post dialog work through it onto the UI thread.
     */
    private final Handler handler = new Handler();
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private MetadataTask metadataTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The list this screen shows; it may be swapped for the service's instance in
     * onServiceConnected or for a newly loaded one in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved under "StatusText" and reapplied after recreation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressSeekBar;
    private TextView timeCurrentView;
    private CacheSyncTask trackInfoTask;
    /**
     * Inflated once in onCreateDialog for dialog 2 and filled in by onPrepareDialog each time that
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * Saved scroll offset of the info dialog's ScrollView, restored after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed dialog 2; they are saved in onSaveInstanceState so the dialog can
     * be rebuilt with the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up; onPrepareDialog(3) starts
     * the fetch from it, and it is saved as "GettingTrackInfo" only when non-null.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; result callbacks check it is still non-null, so a cancel from the
     * progress dialog discards late results.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a live track's URI in isNewStatusHtml; when they match, the stream status
     * fetch is skipped and the dialog opens with empty stream info.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports the resource tracks need expanding; then the list is
     * loaded asynchronously by the manager service and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of refreshPlaylistView or onServiceConnected that has both a playlist
     * and a service starts track 0, then clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu, or null while the menu is not built or has no
     * refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation should start once the refresh item exists;
     * onCreateOptionsMenu honours it.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be shown; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Display rotation recorded in onCreate.
     */
    private int screenRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none, and it is reset to -1 once
     * that track is started.
     */
    private int autoPlayTrack = -1;

    public Radio169897() {
    }

    /**
     * Builds the share text. For example, title "Song" with album "Album" and artist "Band" gives
     * "Song (Album, Band)". A remote track then adds " " and its URI. With no title only the URI
     * is used. A non-empty result is wrapped in the listening_to string; otherwise "" is returned.
     */
    private String buildListeningText(AudioItem track) {
        String trackText = "";
        if(track != null) {
            String trackTitle = track.title;
            if(trackTitle != null && trackTitle.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    trackText = trackTitle + " (";
                    if(hasAlbum) {
                        trackText = trackText + album;
                        if(hasArtist) {
                            trackText = trackText + ", " + artist;
                        }

                        if(hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if(hasArtist) {
                        trackText = trackText + artist;
                        if(hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if(hasYear) {
                        trackText = trackText + year;
                    }

                    trackText = trackText + ")";
                } else {
                    trackText = trackTitle;
                }

                if(track.hasUrl()) {
                    if(trackText.length() > 0) {
                        trackText = trackText + " ";
                    }

                    trackText = trackText + track.uri;
                }
            } else {
                String uri = track.uri;
                if(uri != null && uri.length() > 0) {
                    trackText = track.uri;
                }
            }
        }

        String text = trackText.length() > 0 ? this.getString(R.string.listening_to, trackText) : "";
        return text;
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio169897_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker, passing this activity and the key "material".
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE; checkSelfPermission returns 0 only for PERMISSION_GRANTED.
     * Without it, either a rationale dialog runs first or the system prompt is requested directly,
     * with permissionCode as the request code so onRequestPermissionsResult can finish the job.
     * With it already granted, the ringtone is set at once and the pending fields are cleared.
     */
    private void requestStoragePermissionForRingtone(final int permissionCode, final int trackIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingPermissionType = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int button) {
                        // In DialogInterface, -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE;
                        // negative and any other button drop the pending request, and only
                        // positive asks the system for the permission.
                        switch(button) {
                            case -2:
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                                break;
                            case -1:
                                // Reads the field rather than the argument, so it uses whatever
                                // request is still pending when the user taps OK.
                                ActivityCompat.requestPermissions(Radio169897.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionCode);
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionCode);
            }

        } else {
            // Maps request codes to ringtone types: 1 to 1, 2 to 2 and 3 to 4, the type values
            // getRingtoneTypeName accepts. A code outside 1 to 3 does nothing, but the pending
            // fields are still cleared.
            switch(permissionCode) {
                case 1:
                    this.setRingtoneForItem(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtoneForItem(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtoneForItem(trackIndex, 4);
            }

            this.pendingPermissionCode = -1;
            this.pendingPermissionType = -1;
        }
    }

    /**
     * Always shows the explanation dialog first. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult then continues to the
     * storage-permission step if the request is still pending.
     */
    private void requestSettingsPermission(int permissionCode, int trackIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingPermissionType = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int button) {
                switch(button) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package name is spelled out, so it must match the application id for
                        // the settings screen to open on this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev616791.app601152"));
                        Radio169897.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button argument; the
     * cancel listener handles Back and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when the caller reports playing and the service holds this screen's
     * playlist; in every other case play is shown. Missing buttons are looked up lazily and
     * skipped if still absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if(isPlaying && this.isPlaylistPlaying()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Asks the manager service to load the stored JSON list, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.action.LOAD", null, this, Radio169897_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169897_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Only types 1, 2 and 4 have a name; 3 and any other value throw IllegalArgumentException, so
     * a request code 3 must be turned into type 4 before it reaches here.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch(type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Lower-cases the prefix and appends the suffix, giving "radio_event".
     */
    private static String buildEventName() {
        String prefix = "Radio";
        String suffix = "_event";
        return prefix.toLowerCase() + suffix;
    }

    /**
     * Publishes a new Playlist built from the expander as the manager's current playlist before
     * starting the EXPAND request, which carries the resource-array ids and asks for a save
     * afterwards. The refresh animation starts here and stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio169897_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio169897/radio_playlist_601152_616791_169897";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from the current playlist or service and repeat starts OFF; when the
        // expanded list arrives, the receiver reapplies the previous repeat mode.
        playlistExpander.shuffleMode = getPlaybackShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();

        Playlist playlist = playlistExpander.build();
        Radio169897_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169897_track_files);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169897_track_titles);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169897_track_descriptions);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169897_track_types);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169897_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * The current playlist must be handed to the manager before the SAVE request starts, since
     * that request names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.action.SAVE", null, this, Radio169897_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169897_playlist.json");
        Radio169897_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved as "listIndex" (0 when absent). If both a playlist and a service exist, it
     * may start playback, for example autoPlayTrack 2 with the service stopped plays track 2 and
     * resets autoPlayTrack to -1.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio169897);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            int currentIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(currentIndex);
            }
        }

        // Without a bound service nothing is started here; onServiceConnected runs the same
        // auto-play step once the binding arrives.
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on a different playlist; a paused service holding this list is left alone.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if(!this.autoPlayPending) {
                    return;
                }

                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Private preferences file holding the "PLAYLIST_MODE" and "REPEAT_MODE" values written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.mivorio.dev616791.app601152.AudioActivity", 0);
    }

    /**
     * Takes the mode from this screen's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaybackShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Sets the mode on this screen's list and on the service's list, which may be the same object,
     * then stores the mode name with commit, which writes synchronously; a null or empty toast
     * text shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist serviceList = null;
        if(this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        if(serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = this.getPlayerPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Goes through the service's setter, then updates this screen's list and stores the mode name
     * the same way setShuffleMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getPlayerPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Reuses one Toast so quick repeated messages replace its text instead of queueing a toast
     * each.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * Stores the first fully visible row as "listIndex", with -1 (no such row) stored as 0, plus
     * the playlist's player state name and current index. Nothing is saved before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int oldIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(oldIndex == -1) {
                oldIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", oldIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True when the service holds a playlist that isSameAs this screen's, whether or not audio is
     * actually sounding.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = false;
        if(this.audioService != null && this.playlist != null) {
            isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * Before API 23 the permission is granted at install, so this reports true; from 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * getPhoneType 0 is PHONE_TYPE_NONE, which marks the device as not phone-capable; a missing
     * TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if(telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            phoneCapable = false;
        }

        return phoneCapable;
    }

    /**
     * Requires a bound cache service and a non-empty file name, then checks that the file exists
     * at the cache's path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    // Hands the service's current track position over to a newly loaded playlist.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and the new list exist. When the service has no
        // playlist, the new list is handed over as it is.
        if(this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if(currentPlaylist != null) {
                Playlist.prepare();
                // When the service's list equals the screen's present one, index matching is
                // skipped and only the player state is carried over. When it is not the same
                // playlist as the new one, the method returns and the service keeps its list.
                if(!currentPlaylist.isEqualTo(this.playlist)) {
                    if(!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentTrack = currentPlaylist.getCurrentIndex();
                    // Trusts the service list's index only if its item there matches the service's
                    // current item; otherwise the current item is searched in the new list by
                    // item, then by URI. For example, a current item at index 4 of the old list
                    // that sits at index 2 of the new one gives index 2.
                    if(currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if(currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                newPlaylist.playerState = this.audioService.getPlayerState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Checks in order that external storage is "mounted", that a playlist and a valid index give a
     * track, that the track is not a live stream, and that a ringtone (type 1) is requested only
     * on a phone-capable device. Each failure shows a long toast; success hands the track, its
     * folder and the type to SetRingtoneService.
     */
    private void setRingtoneForItem(int trackIndex, int flags) {
        String state = Environment.getExternalStorageState();
        if(!"mounted".equals(state)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(flags)), Toast.LENGTH_LONG).show();
        } else {
            AudioItem track = null;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(trackIndex)) {
                    track = this.playlist.getItem(trackIndex);
                }

                if(track != null) {
                    if(track.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(flags)), Toast.LENGTH_LONG).show();
                    } else if(!this.isPhoneCapable() && flags == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", flags);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * With the refresh item present, its action view is expanded now and refreshAnimating ends
     * false. Without it, refreshAnimating is set true so onCreateOptionsMenu starts the animation
     * once the item exists.
     */
    private void startRefreshAnimation() {
        boolean doProgress = true;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            doProgress = false;
        }

        this.refreshAnimating = doProgress;
    }

    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshAnimating = false;
    }

    /**
     * Runs only when the service holds this playlist. The title is set only when trackTitleView is
     * null, which playTrack forces by clearing it. While playing, progressRunnable is scheduled
     * one second later to keep the time moving.
     */
    private void refreshPlaybackUi() {
        if(this.audioService != null && this.isPlaylistPlaying()) {
            if(this.audioService.hasTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if(position != -1) {
                    this.setTimeText(TimeFormat.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                boolean isPlaying = this.audioService.isPlaying();
                if(isPlaying && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            boolean isPlaying1 = this.audioService.isPlaying();
            this.updatePlayPauseButtons(isPlaying1);
        }

    }

    /**
     * Stores the text even when the view cannot be found, so saved state keeps the latest title.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    private void setTimeText(String text) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * Needs recyclerView set, as onCreate does, because the track is read through its adapter.
     * Nothing is sent unless both a track and a service exist; then the service gets this playlist
     * and a play intent with the index. Binding happens here when not yet bound; otherwise the UI
     * is refreshed at once.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = null;
        if(adapter != null) {
            track = (AudioItem)adapter.getItem(trackIndex);
        }

        if(track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached view makes the next refreshPlaybackUi write the new now-playing
            // title.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    /**
     * True only for a non-null value that differs from lastBadHtml; null counts as not new.
     */
    private boolean isNewStatusHtml(String html) {
        boolean isNew = false;
        if(html != null && !html.equals(this.lastBadHtml)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Clears the pending fetch and posts the rest to the handler so the dialog calls run on its
     * thread. The progress dialog is removed, the trackInfo fields are filled, and dialog 2 is
     * shown.
     */
    private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Radio169897.this.removeDialog(3);
                    String shoutcastInfoText;
                    // Null info and the ShoutcastInfo.empty() instance give only the track title
                    // and no stream section. Otherwise a song title is appended after a blank
                    // line, as "Track", newline, newline, "Song", and five status lines are built:
                    // online when status is non-zero, listeners, peak, maximum and bitrate.
                    if(info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0?trackItem.title + newline + newline + info.getSongTitle():trackItem.title;
                        shoutcastInfoText = getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = trackItem.title;
                        shoutcastInfoText = "";
                    }

                    trackInfoShoutcast = shoutcastInfoText;
                    // Stream info has no tags, so artist, album and year are cleared and their
                    // sections hide in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatusHtml(trackItem.uri);
                }
            });
        }

    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a ringtone
     * request is still pending, it continues to the storage-permission step; otherwise the pending
     * request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionCode != -1 && this.pendingPermissionType != -1) {
                    this.requestStoragePermissionForRingtone(this.pendingPermissionCode, this.pendingPermissionType);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index (0 without a playlist).
     * Pause and stop send service actions. Previous and next go through the service when it holds
     * this list, else they move only the local index and redraw the rows. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    public void onClick(View view) {
        if(view != null) {
            Intent intent;
            int viewId = view.getId();
            if(viewId != R.id.play) {
                if(viewId == R.id.pause) {
                    if(this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else if(viewId == R.id.stop) {
                    if(this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else {
                    if(viewId == R.id.prev) {
                        if(this.isPlaylistPlaying()) {
                            // isPlaylistPlaying is true only with a non-null service, so the
                            // service is available on this path.
                            intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        } else if(this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        return;
                    }

                    if(viewId == R.id.next) {
                        if(this.isPlaylistPlaying()) {
                            intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        } else if(this.playlist != null) {
                            this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        return;
                    }

                    if(viewId == R.id.indicator_shuffle) {
                        if(this.getPlaybackShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        } else {
                            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                        }
                    } else if(viewId == R.id.indicator_repeat) {
                        // Without a playlist the mode counts as OFF, so the first tap selects
                        // ONE_TRACK.
                        Playlist.RepeatMode playerRepeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                        switch(playerRepeatMode) {
                            case OFF:
                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            default:
                                break;
                        }
                    }
                }
            } else if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                buildEventName();
                this.getActivityTitleForAnalytics();
            }

        }
    }

    /**
     * The item id carries the row position, set by onCreateContextMenu, and the group id picks the
     * action: 1 to 3 ringtone types, 4 share, 6 info, 11 download then play, 12 queue download, 13
     * cancel, 14 and 15 play, 16 pause, 17 stop, 18 reset progress, 19 delete the cached file.
     * Only 11, 14 and 15 reach the trailing analytics calls; other handled groups return true
     * directly, and an id of -1 or an unknown group goes to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        boolean changed = false;
        if(trackIndex != -1) {
            Intent intent;
            Intent intent1;
            Intent cacheIntent;
            switch(item.getGroupId()) {
                case 1:
                    // When writing settings is already allowed, it goes straight to the storage
                    // permission step; otherwise the settings step runs first. A disabled flag
                    // still consumes the selection.
                    if(this.ringtoneAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionForRingtone(1, trackIndex);
                        } else {
                            this.requestSettingsPermission(1, trackIndex);
                        }

                        return true;
                    }
                    return true;
                case 2:
                    if(this.notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionForRingtone(2, trackIndex);
                        } else {
                            this.requestSettingsPermission(2, trackIndex);
                        }

                        return true;
                    }
                    return true;
                case 3:
                    if(this.alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionForRingtone(3, trackIndex);
                        } else {
                            this.requestSettingsPermission(3, trackIndex);
                        }

                        return true;
                    }
                    return true;
                case 4:
                    if(this.shareAllowed) {
                        intent = null;
                        String shareText;
                        if(this.playlist != null) {
                            AudioItem track = this.playlist.getItem(trackIndex);
                            if(track != null) {
                                // An empty built text falls back to listening_to with the app
                                // name.
                                shareText = this.buildListeningText(track);
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    return true;
                case 6:
                    if(this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(trackIndex);
                        if(item1 != null) {
                            item1.type.isLive();
                            // The track must be stored before showDialog(3), since onPrepareDialog
                            // for that dialog starts the fetch from pendingTrackItem.
                            this.pendingTrackItem = item1;
                            this.showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        // Only downloadable, non-live tracks are downloaded; others return with
                        // nothing done.
                        if(track != null && track.isDownloadable() && !track.type.isLive()) {
                            // Each PendingIntent takes its request code from IdGenerator.next().
                            // The request code is part of a PendingIntent's identity and the
                            // extras are not, so distinct codes keep one track's play request from
                            // reusing another's.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = track.title;
                            intent1 = new Intent("com.mivorio.dev616791.app601152.audio.action.PLAY", null, this, AudioService.class);
                            intent1.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", trackIndex);
                            intent1.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
                            if(playlist != null) {
                                intent1.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent1.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX", Radio169897_PlaylistManager.getPrefix());
                            if(trackTitle != null && !trackTitle.isEmpty()) {
                                intent1.putExtra("com.mivorio.dev616791.app601152.extra.TITLE", trackTitle);
                            }

                            // A second PendingIntent, wrapping the manager's LOAD intent for the
                            // playlist file, rides along as PLAYLIST_LOAD_INTENT under its own
                            // IdGenerator code.
                            cacheIntent = Radio169897_PlaylistManager.createLoadIntent(this, "Radio169897_playlist.json");
                            intent1.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), cacheIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent1, 0);
                            if(pendingIntent != null) {
                                // A bound cache service downloads directly and fires the play
                                // PendingIntent; otherwise the cache service is started with a
                                // DOWNLOAD intent carrying AUTOPLAY true and the same
                                // PendingIntent.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(track.uri, false, true, pendingIntent);
                                } else {
                                    cacheIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(cacheIntent);
                                }

                                break;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                case 12:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        // Same download rules as group 11, but queued without autoplay; the
                        // unbound path sends AUTOPLAY false and no play intent.
                        if(track != null && track.isDownloadable() && !track.type.isLive()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(track.uri);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs a bound cache service; without one the selection is
                    // consumed and nothing happens.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if(track != null) {
                            this.audioCacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    return true;
                case 14:
                case 15:
                    this.playTrack(trackIndex);
                    break;
                case 16:
                    // Pauses only when the service holds this playlist and the chosen row is its
                    // current track; other rows are ignored.
                    if(this.audioService != null && this.playlist != null) {
                        changed = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean doResume = changed && this.playlist.isCurrentIndex(trackIndex);
                        if(doResume) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            intent1 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent1);
                            return true;
                        }
                    }
                    return true;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        changed = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean doStop = changed && this.playlist.isCurrentIndex(trackIndex);
                        if(doStop) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            intent1 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent1);
                            return true;
                        }
                    }
                    return true;
                case 18:
                    // For the current track of the playing list, playback is stopped directly on
                    // the service and its cache progress reset to 0; for any other track only the
                    // progress is reset, and only with a bound cache service. The rows are redrawn
                    // when either happened.
                    if(this.audioService != null && this.playlist != null) {
                        changed = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        if(changed) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.stopPlayback();
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                            }

                            changed = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                case 19:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if(track != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts the cache service with the track's URI.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(track.uri);
                                return true;
                            }

                            cacheIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", track.uri);
                            this.startService(cacheIntent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }

            buildEventName();
            this.getActivityTitleForAnalytics();
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio169897_activity_title);

        // Inflates the radio controls into the stub; setInflatedId with -1 (View.NO_ID) lets the
        // inflated layout keep its own id.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The layout must contain this RecyclerView; later code reads its adapter without a null
        // check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameResId(this);
        }

        boolean wasShowingTrackInfo = false;
        boolean wasGettingTrackInfo = false;
        // Restores the track-info dialog, the title and the refresh-menu state saved in
        // onSaveInstanceState; a saved "GettingTrackInfo" item means a fetch was in progress.
        if(savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasGettingTrackInfo = false;
            if(this.pendingTrackItem != null) {
                wasGettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is idle: an expandable list is loaded with a 24-hour limit (86,400,000
        // ms = 24 × 60 × 60 × 1000), or 0 while track info was showing or being fetched; a plain
        // list is built at once from the resource arrays and shown. When the manager is busy, its
        // result arrives by broadcast after onStart registers the receiver, so only the flags and
        // the refresh animation are set here.
        if(!Radio169897_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio169897_track_types, R.array.Radio169897_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 86400000L;
                if(this.showingTrackInfo || wasGettingTrackInfo) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio169897/radio_playlist_601152_616791_169897";
                playlistExpander = playlistExpander.withTracks(this, R.array.Radio169897_track_files, R.array.Radio169897_track_titles, R.array.Radio169897_track_descriptions, R.array.Radio169897_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = this.getPlaybackShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a recreation the saved expandable and refresh flags are kept; only a fresh start
            // computes them again.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio169897_track_types, R.array.Radio169897_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Radio169897_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.screenRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the colors from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog, whose inflated view is kept in trackInfoView; 3
     * is an indeterminate progress dialog. Cancelling 3 interrupts the pending task and removes
     * the dialog, so the next showDialog(3) builds it again and onPrepareDialog starts a new
     * fetch.
     */
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                Dialog dialog = builder.create();
                return dialog;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }

                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shares as an action with 2, MenuItem.SHOW_AS_ACTION_ALWAYS. The refresh item is kept only
     * when needRefreshAction is set, and a deferred animation starts here; since the item now
     * exists, startRefreshAnimation clears refreshAnimating.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null) {
                menuItem.setShowAsAction(2);
                menuItem.setShowAsAction(2);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any running info task with interrupt and drops the service reference so no late
     * callback reaches the activity through them.
     */
    protected void onDestroy() {
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position and state are saved before the list is rebuilt, so
                // refreshPlaylistView can scroll back to the same row afterwards.
                this.savePlaybackState();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat choices count as handled only when a playlist exists; otherwise the
                // superclass gets the item.
                if(this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.share:
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                String shareText = null;
                // With a service track, sharing uses the now-playing text, unless it is the
                // no_track string, and appends the URI for remote tracks. Otherwise the playlist's
                // current item goes through buildListeningText, and an empty result falls back to
                // the app name.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String trackName = this.audioService.getNowPlayingText();
                    shareText = "";
                    if(trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackName);
                    }

                    AudioItem track = this.audioService.getCurrentItem();
                    if(track != null && track.hasUrl()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + track.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildListeningText(this.playlist.getCurrentItem());
                }

                if(shareText == null || shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }

                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
        }

        if(!handled) {
            return super.onOptionsItemSelected(item)?true:false;
        } else {
            return true;
        }
    }

    protected void onPause() {
        super.onPause();
        // Saves the list position and player state each time the screen leaves the foreground.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each of the five sections (artist, album, year, stream status, description)
     * shows its heading, divider and text only when its value is non-empty, and hides all three
     * otherwise. An empty title shows the track_has_no_title string.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll runs after the dialog lays out its text; before
                            // layout the offset could not be reached. The offset is restored only
                            // when a description is shown.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if(id == 3) {
            final AudioItem track = this.pendingTrackItem;
            if(track != null) {
                if(track.type.isLive()) {
                    if(this.isNewStatusHtml(track.uri)) {
                        this.pendingTrackItem = track;
                        ShoutcastInfoTask.ResultListener callback = new ShoutcastInfoTask.ResultListener() {
                            public final void onResult(ShoutcastInfo info) {
                                // A null pendingTask means the progress dialog was cancelled, so
                                // the result is dropped.
                                if(pendingTask != null) {
                                    showTrackInfo(track, info);
                                }

                            }
                        };
                        ShoutcastInfoTask statusTask = new ShoutcastInfoTask(callback);
                        this.pendingTask = statusTask;
                        statusTask.execute(new String[]{track.uri});
                    } else {
                        this.showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = track;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        public final void onTrackInfo(final TrackInfo info) {
                            // Checked once in the callback and again on the handler, because a
                            // cancel can land between the two.
                            if(pendingTask != null) {
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            if(pendingTask != null) {
                                                pendingTask = null;
                                                pendingTrackItem = null;
                                                // Null info (no readable tags) leaves the tags
                                                // empty. No tag holds a description, so it is the
                                                // track's own.
                                                trackInfoTitle = info != null ? info.title : null;
                                                trackInfoAlbum = info != null ? info.album : null;
                                                trackInfoArtist = info != null ? info.artist : null;
                                                trackInfoYear = info != null ? info.year : null;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = track.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }

                                        }
                                    });
                                }
                            }

                        }
                    };
                    if(track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.pendingTask = assetTask;

                        try {
                            AssetManager am = this.getAssets();
                            String filename = track.uri;
                            // Assets are opened under the playlist folder when it is set: folder
                            // "music" and URI "a.mp3" give "music/a.mp3"; without a folder the URI
                            // is the asset path.
                            String albumName = this.playlist != null ? this.playlist.folder : null;
                            String path = filename;
                            if(albumName != null && !"".equals(albumName)) {
                                path = albumName + "/" + filename;
                            }

                            AssetFileDescriptor afd = am.openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.pendingTask = null;
                            this.pendingTrackItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(track, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any non-asset, non-live track is treated as a URL for tag reading.
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        this.pendingTask = urlTask;
                        urlTask.execute(new String[]{track.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 map to ringtone types 1, 2 and 4, using the stored track index. A grant
     * is grantResults[0] == 0, PERMISSION_GRANTED; an empty result array, as when the prompt is
     * interrupted, sets nothing. The pending fields are cleared in every case, including codes
     * passed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingPermissionType, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingPermissionType, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionCode = -1;
        this.pendingPermissionType = -1;
    }

    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed here: an EXPANDED status expands again, a SAVED
        // status reloads with the 24-hour limit, and any other status does nothing.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio169897_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                this.loadPlaylist(maxAge);
            }
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads. The dialog's scroll offset is read live when it is
     * showing, and the pending track is written only when non-null, so onCreate treats its
     * presence as a fetch that was in progress.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted is set before bindService so a second onStart before the connection
        // arrives does not bind again; the bind requests START with player type 3.
        if(!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent serviceIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
            this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService's return value records whether the cache binding was made, which is what
        // onStop checks before unbinding.
        if(!this.cacheServiceBound) {
            this.cacheServiceBound = this.bindService(new Intent("com.mivorio.dev616791.app601152.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and clears
        // them, so each start registers them exactly once. LocalBroadcastManager delivers only
        // broadcasts sent inside this process.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev616791.app601152.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Updates the title, time and buttons from the service if it is already bound; otherwise
        // onServiceConnected does it when the binding arrives.
        this.refreshPlaybackUi();
    }

    protected void onStop() {
        super.onStop();
        // Stopping the blinker can leave the time view invisible, so it is made visible again.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // An expandable list is saved on stop, unless the manager is already saving or expanding.
        if(this.playlistExpandable) {
            if(!Radio169897_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        // Unbinds when the service is bound or a bind is still pending, then clears both flags so
        // onStart binds again.
        if(this.serviceBound || this.serviceStarted) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if(this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the cached views makes the setters look them up again after the next start.
        this.trackTitleView = null;
        this.progressSeekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background; the text
     * color is applied either way.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(primaryTextColor);
    }

    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer in the list, are ignored.
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        buildEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The row position is used as each entry's item id and the group id names the action,
        // which is how onContextItemSelected decodes the choice. The info entry needs a non-null
        // track, and the ringtone entry also needs a phone-capable device.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if(track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneAllowed && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * -1 means take the icon color from the text color of the toolbar theme, keeping the current
     * color when no theme attribute resolves; any other value is used directly. Play, pause and
     * stop are tinted with SRC_IN, and the title and time text get the same color.
     */
    private void applyToolbarColors(int primaryTextColor) {
        if(primaryTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            this.iconColor = primaryTextColor;
        }

        this.toolbarTextColor = this.iconColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.iconColor);
        }

        ImageView view = (ImageView)this.findViewById(R.id.play);
        if(view != null) {
            view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.pause);
        if(view != null) {
            view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.iconColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.iconColor);
        }

        view = (ImageView)this.findViewById(R.id.stop);
        if(view != null) {
            view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * In the background, reconciles each playlist track's cache entry with the files on disk and
     * with the player's state, and reports whether anything changed; onPostExecute redraws the
     * rows only when something changed and the task was not cancelled. The activity field must be
     * set before execute, since both phases read through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio169897 activity;

        CacheSyncTask() {
        }

        protected final Boolean doInBackground(Object... object) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if(playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean networkAllowed = NetworkState.isAutoDownloadAllowed();
                if(this.activity.audioService != null) {
                    boolean isPlaylistPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlaylistPlaying?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step so a cancelled task stops early.
                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem track1 = this.activity.playlist.getItem(index);
                        if(track1 != null) {
                            String uri = track1.uri;
                            boolean trackIsCurrent = track1.matches(currentTrack);
                            if(this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(uri);
                                // A cached entry whose file is missing, or with caching disabled,
                                // loses its cached flag. A DOWNLOADED entry gains the flag when
                                // its file exists and caching is on, and falls back to NONE
                                // otherwise.
                                if(item.cached) {
                                    if(!(cacheEnabled && this.activity.cachedFileExists(item.fileName))) {
                                        this.activity.audioCacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status1 = item.state;
                                // Queued downloads are re-queued when auto-download is allowed. An
                                // entry marked PLAYING or STREAMING that is not the service's
                                // current track of this list is set to STOPPED.
                                if(networkAllowed && status1 == CacheItem.CacheState.QUEUED) {
                                    if(track1.isDownloadable() && !track1.type.isLive()) {
                                        this.activity.audioCacheService.queueDownload(track1.uri);
                                    }
                                } else if((status1 == CacheItem.CacheState.PLAYING || status1 == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !trackIsCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change in any other
                            // state.
                            if(isPlaylistPlaying && trackIsCurrent) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cache-file consistency part runs; the
                    // play states are left as they are.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem track = this.activity.playlist.getItem(index);
                        if(track != null) {
                            String uri = track.uri;
                            if(this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(uri);
                                if(item.cached) {
                                    if(cacheEnabled && this.activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setCacheFlag(uri, false);
                                } else {
                                    if(item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return changed;
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Boolean bool) {
            Boolean changed = bool;
            if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev616791.app601152.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces the screen's list, keeps
     * the previous repeat mode, is merged with the service's current track and shown. A missing
     * saved list triggers an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;
            if("com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is swapped: the service takes the new list only when it
                // has none or holds the old one, so playback of another list is left alone.
                boolean doPlay = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    doPlay = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Called while the old list is still in place, so it returns that list's mode, or
                // the service's when there was none.
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();
                Playlist loadPlay = Radio169897_PlaylistManager.getCurrentPlaylist();
                if(loadPlay != null) {
                    playlist = loadPlay;
                    // Repeat stays as it was and shuffle follows getPlaybackShuffleMode, whatever
                    // the stored list had.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved back at once, which writes the merged state and
                    // modes to the file.
                    savePlaylist();
                    if(doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // A paused player holding this list makes the time text blink.
                    if(audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if("com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, except no save, since expansion was requested
                // with SAVE_AFTER_EXPANDING, and no playback UI refresh; the refresh animation
                // stops even when no list came back.
                boolean doPlay = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    doPlay = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();
                Playlist loadPlay = Radio169897_PlaylistManager.getCurrentPlaylist();
                if(loadPlay != null) {
                    playlist = loadPlay;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    if(doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if(!"com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev616791.app601152.Radio169897.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_SAVING:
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

    /**
     * Ignores every broadcast unless the service holds this screen's playlist, so playback of
     * another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Radio169897.this.isPlaylistPlaying()) {
                if("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateString = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws on a null or unknown name, so the STATE extra must be
                    // present and valid. Stopped resets the seek bar and time, shows play and
                    // clears a real title; Preparing shows the new title and pause; Playing
                    // refreshes from the service; Paused shows play and blinks the time. Every
                    // state then redraws the rows.
                    switch(AudioService.PlayerState.valueOf(playerStateString)) {
                        case Stopped:
                            if(Radio169897.this.progressSeekBar == null) {
                                Radio169897.this.progressSeekBar = (SeekBar)Radio169897.this.findViewById(R.id.seekbar);
                            }

                            if(Radio169897.this.progressSeekBar != null) {
                                Radio169897.this.progressSeekBar.setProgress(0);
                            }

                            Radio169897.this.setTimeText("0:00");
                            Radio169897.this.updatePlayPauseButtons(false);
                            if(Radio169897.this.blinker != null && Radio169897.this.timeCurrentView != null) {
                                Radio169897.this.blinker.stop();
                                Radio169897.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // The no_track placeholder is kept; any other title is cleared when
                            // playback stops.
                            if(Radio169897.this.statusText != null && !Radio169897.this.statusText.equals(Radio169897.this.getString(R.string.no_track))) {
                                Radio169897.this.setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if(Radio169897.this.audioService != null) {
                                Radio169897.this.setTrackTitle(Radio169897.this.audioService.getNowPlayingText());
                            }

                            Radio169897.this.updatePlayPauseButtons(true);
                            if(Radio169897.this.blinker != null && Radio169897.this.timeCurrentView != null) {
                                Radio169897.this.blinker.stop();
                                Radio169897.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if(Radio169897.this.progressSeekBar != null) {
                                Radio169897.this.progressSeekBar.setProgress(0);
                            }

                            Radio169897.this.setTimeText("0:00");
                            break;
                        case Playing:
                            Radio169897.this.refreshPlaybackUi();
                            Radio169897.this.updatePlayPauseButtons(true);
                            if(Radio169897.this.blinker != null && Radio169897.this.timeCurrentView != null) {
                                Radio169897.this.blinker.stop();
                                Radio169897.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Radio169897.this.updatePlayPauseButtons(false);
                            if(Radio169897.this.blinker != null) {
                                Radio169897.this.blinker.start();
                            }
                    }

                    RecyclerView.Adapter adapter = Radio169897.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    if(Radio169897.this.progressSeekBar != null) {
                        // The SEEK_POSITION extra defaults to 0 and is shown through TimeFormat;
                        // the seek bar is moved only when it has been looked up.
                        position = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                        Radio169897.this.progressSeekBar.setProgress(position);
                        Radio169897.this.setTimeText(TimeFormat.format(position));
                    } else {
                        position = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                        Radio169897.this.setTimeText(TimeFormat.format(position));
                    }
                } else if("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string. A non-empty text that
                    // arrives while the player is stopped and a real title is shown clears the
                    // title instead.
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        if(Radio169897.this.audioService != null && Radio169897.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Radio169897.this.statusText != null && !Radio169897.this.statusText.equals(Radio169897.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Radio169897.this.getString(R.string.no_track);
                    }

                    Radio169897.this.setTrackTitle(nowPlayingText);
                } else if("com.mivorio.dev616791.app601152.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    if(errorMessage != null) {
                        Radio169897.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so the loop ends when playback pauses or stops. A position of -1 shows "0:00". The
     * repost goes through the seek bar when it exists and through the time view otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if(audioService != null) {
                if(progressSeekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        progressSeekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        progressSeekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if(isPlaying) {
                        progressSeekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if(isPlaying) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }

        }
    };
    /**
     * Each tick flips the time view between visible and invisible. Callers that stop the blinker
     * set the view back to visible, since a tick may have left it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if(timeCurrentView != null) {
                if(blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }

        }
    });
    /**
     * Takes the service from the binder's reference, marks the binding, refreshes the UI and
     * blinks the time if this list is paused. With a playlist present, a non-empty service list of
     * the same playlist replaces the screen's list and the adapter's, so both share one instance;
     * an empty or missing service list is replaced by the screen's. Pending auto-play runs last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if(audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }

            // Before an expandable list has loaded, the playlist is null and this step is skipped;
            // PlaylistManagerReceiver hands the list to the service when it arrives.
            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList != null && serviceList.size() != 0) {
                    if(playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

        }

        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps the old reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Each new connection switches the cache to "audio_cache.dat" first and then merges
     * "Radio169897_cache.dat" into it and deletes that file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio169897_cache.dat");

        }

        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the metadata task; audioCacheService keeps its reference.
            cacheServiceBound = false;
            metadataTask = null;
        }
    };
}
