/*
 * An Android screen that lists radio tracks and controls their playback through AudioService, an
 * audio cache service and a playlist manager service. The playlist is either built directly from
 * resource arrays or loaded and expanded by Radio169896_PlaylistManager, whose results come back
 * as local broadcasts. Those broadcasts, together with the player's state broadcasts, update the
 * shared `playlist` and `audioService` fields. isServicePlaylist() gates most UI updates, so the
 * controls only reflect the player while it holds the same list as this screen. onStart binds both
 * services and registers the receivers, and onStop undoes each of those steps. Track details use a
 * progress dialog (id 3) that starts a background lookup, followed by an info dialog (id 2).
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
 * Listens to its own playback buttons and to PlaylistAdapter's row clicks and row context menus.
 * The adapter calls onItemClick and onCreateContextMenu(ContextMenu, int) with the row's track
 * index. That index later comes back as the menu item id in onContextItemSelected.
 */
public class Radio169896 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen. isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * A value of -1 means "not resolved yet". onCreate fills it from AppInfo. Share actions then
     * use it for the fallback text "listening to <app name>" when a track gives no label.
     */
    int appNameId = -1;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private RefreshCacheTask refreshTask;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    /**
     * A ringtone request waiting on a permission dialog. permissionRequestCode holds the menu
     * group (1 ringtone, 2 notification, 3 alarm), and permissionRingtoneType holds the track
     * index, despite its name. Both are -1 when nothing is pending, and every dialog outcome
     * resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionRingtoneType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * needRefresh decides whether the options menu keeps its refresh item. progressWhenReady
     * records a refresh-progress request made before that menu item existed, so
     * onCreateOptionsMenu can replay it. Both values survive recreation through the saved-instance
     * bundle.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    private boolean progressWhenReady;
    /**
     * When true, track 0 is played once both the service and the playlist are available. onCreate
     * clears it, and onServiceConnected and refreshList each consume it once.
     */
    private boolean pendingAutoPlay;
    /**
     * One Toast is reused, so a new message replaces the text of one still on screen instead of
     * stacking up.
     */
    private Toast toast = null;
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected. serviceStarting is set when a bind is
     * requested. onStart binds only when both are false, which avoids a second bind, and onStop
     * unbinds if either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created on the main thread when the activity is built. Background task callbacks post their
     * dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra. A value of -1 means
     * there is no request. It is consumed at most once, by onServiceConnected or by refreshList.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the running service. The result is null-checked
            // before every use that follows.
            Radio169896.this.audioService = (AudioService) binder.serviceReference.get();
            Radio169896.this.serviceBound = true;
            // The UI is synced first, so the title, time and buttons show any session already
            // running before the playlist is reconciled below.
            Radio169896.this.syncPlayerUi();
            // A paused session on this same list makes the elapsed-time text blink.
            if (Radio169896.this.audioService != null && Radio169896.this.isServicePlaylist() && Radio169896.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (Radio169896.this.blinker != null) {
                    Radio169896.this.blinker.start();
                }
            }
            if (Radio169896.this.playlist != null && Radio169896.this.audioService != null) {
                Playlist svcList = Radio169896.this.audioService.getPlaylist();
                boolean same = false;
                // If the service has no tracks, it receives this screen's list with auto start
                // turned off, so the screen's list becomes the player's list.
                if (svcList == null || svcList.size() == 0) {
                    Radio169896.this.audioService.setPlaylist(Radio169896.this.playlist);
                    Radio169896.this.audioService.playerType = 3;
                    Radio169896.this.audioService.setAutoStart(false);
                } else {
                    // If the service already holds an equivalent list, the screen adopts the
                    // service's instance. The current index and player state are then shared by
                    // both sides, and the adapter shows that instance. If the lists differ, the
                    // service keeps its own list and nothing is replaced.
                    same = Radio169896.this.playlist.isSameAs(svcList);
                    if (same) {
                        Radio169896.this.playlist = svcList;
                        Radio169896.this.audioService.playerType = 3;
                        Radio169896.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio169896.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                }
                // An explicit auto-play index takes priority over pendingAutoPlay. Both flags are
                // cleared, and the early return keeps track 0 from also being started.
                if (Radio169896.this.autoPlayTrack >= 0) {
                    Radio169896.this.playTrack(Radio169896.this.autoPlayTrack);
                    Radio169896.this.autoPlayTrack = -1;
                    Radio169896.this.pendingAutoPlay = false;
                    return;
                }
                if (Radio169896.this.pendingAutoPlay) {
                    Radio169896.this.playTrack(0);
                    Radio169896.this.pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays until onDestroy nulls it.
            Radio169896.this.serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private MetadataTask cacheLoader;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Radio169896.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
            Radio169896.this.cacheBound = true;
            // The cache file is switched to "audio_cache.dat" before the merge call, so the merge
            // of this screen's own cache file runs against that shared file.
            Radio169896.this.audioCacheService.changeCacheFile("audio_cache.dat");
            Radio169896.this.audioCacheService.mergeAndDeleteCache("Radio169896_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio169896.this.cacheBound = false;
            // Dropping cacheLoader together with the binding means nothing holds on to a loader
            // that belongs to the old connection.
            Radio169896.this.cacheLoader = null;
        }
    };
    /**
     * Each tick flips the elapsed-time view between VISIBLE (0) and INVISIBLE (4). It is started
     * when playback pauses and stopped on play, stop and onStop. Each of those stop points then
     * forces the view back to VISIBLE.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio169896.this.currentTimeView != null) {
                Radio169896.this.currentTimeView.setVisibility(Radio169896.this.blinkVisible ? 0 : 4);
                Radio169896.this.blinkVisible = !Radio169896.this.blinkVisible;
            }
        }
    });
    private AudioService audioService;
    private View trackInfoView;
    /**
     * The contents of the track-info dialog (id 2). The lookup callbacks or showTrackInfo fill
     * these fields, and onPrepareDialog reads them. They are all written to the bundle, so the
     * dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is non-null while progress dialog 3 is up. It
     * is saved as "GettingTrackInfo", so after recreation onCreate treats the dialog as still
     * showing, and the fetch starts again when that dialog is prepared.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup came back empty. isNewBadHtml compares against it,
     * so reopening info for that stream skips the network lookup.
     */
    volatile String lastBadHtml;
    /**
     * Runs once a second while the player is playing. Each run copies the player position to the
     * seek bar (if present) and to the time text, then posts itself again. It stops rescheduling
     * as soon as isPlaying() is false. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio169896.this.audioService != null) {
                if (Radio169896.this.seekBar != null) {
                    int pos2 = Radio169896.this.audioService.getPosition();
                    if (pos2 != -1) {
                        Radio169896.this.seekBar.setProgress(pos2);
                        Radio169896.this.setCurrentTime(TimeFormat.format(pos2));
                    } else {
                        Radio169896.this.seekBar.setProgress(pos2);
                        Radio169896.this.setCurrentTime("0:00");
                    }
                    if (Radio169896.this.audioService.isPlaying()) {
                        // Rescheduling goes through whichever view is present, so the loop ends
                        // with that view's message queue.
                        Radio169896.this.seekBar.postDelayed(Radio169896.this.progressUpdater, 1000L);
                        return;
                    }
                    return;
                }
                int pos3 = Radio169896.this.audioService.getPosition();
                if (pos3 != -1) {
                    Radio169896.this.setCurrentTime(TimeFormat.format(pos3));
                } else {
                    Radio169896.this.setCurrentTime("0:00");
                }
                if (Radio169896.this.audioService.isPlaying()) {
                    Radio169896.this.currentTimeView.postDelayed(Radio169896.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * The last text given to setTrackTitle. It is saved as "StatusText" and restored in onCreate,
     * so the title survives rotation.
     */
    private String statusText;
    private int swatchColor;

    /**
     * Example: title "Song", album "A", year "1999" → "Song (A, 1999)". Artist "B" alone → "Song
     * (B)". A shareable URI is appended after a space. With no title, the URI alone is used. A
     * non-empty result is wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the non-empty parts go inside the parentheses, in the order album, artist,
                // year, joined by ", ". Title "Song" with artist "B" and year "2001" gives "Song
                // (B, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Without a URL the decorated title is the label. With one, a space and the item's
                // URI are appended, giving "Song (B, 2001) " followed by the URI.
                if (!item.hasUrl()) {
                    label = title;
                } else {
                    label = title.length() > 0 ? title + " " : title;
                    label = label + item.uri;
                }
            } else {
                // If there is no title, the URI alone is used. If the URI is also missing or
                // empty, the label stays empty and the method returns "".
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a RecyclerView row with no position (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Returns true only for a non-null URI that differs from the last stream recorded as empty.
     * For example, null gives false, and so does the same URI that failed before.
     */
    private boolean isNewBadHtml(String html) {
        return (html == null || html.equals(this.lastBadHtml)) ? false : true;
    }

    /**
     * Records the pending request, then checks the storage write permission; 0 is PackageManager's
     * "granted". When the permission is missing, it either explains first or asks directly, using
     * the group number (1 to 3) as the request code, and onRequestPermissionsResult finishes the
     * job. When the permission is granted, setRingtone runs at once and the pending fields are
     * cleared.
     */
    private void setSoundWithPermission(int type, int index) {
        this.permissionRequestCode = type;
        this.permissionRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The dialog uses this one handler for both buttons. DialogInterface
                        // reports -2 for the negative button and -1 for the positive button. Only
                        // the positive button goes on to the system permission request. Any other
                        // value abandons the request.
                        switch (which) {
                            case -2:
                                Radio169896.this.permissionRequestCode = -1;
                                Radio169896.this.permissionRingtoneType = -1;
                                return;
                            case -1:
                                // The stored group number is reused as the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Radio169896.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio169896.this.permissionRequestCode);
                                return;
                            default:
                                Radio169896.this.permissionRequestCode = -1;
                                Radio169896.this.permissionRingtoneType = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio169896.this.permissionRequestCode = -1;
                        Radio169896.this.permissionRingtoneType = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickHandler, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Menu groups map to sound types: 1→1, 2→2, 3→4. These match the cases of
        // getSoundTypeName. Any other type sets nothing, and only the pending fields are cleared.
        switch (type) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169896.PlaylistManager.action.LOAD", null, this, Radio169896_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169896_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action and the item id carries the track index: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. An
        // invalid index leaves the menu empty.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item2 = this.playlist.getItem(index);
            if (item2 != null) {
                menu.setHeaderTitle(item2.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony. On devices without a phone type it is left
            // out.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio169896_activity_title);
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
     * The group id selects the action and the item id is the track index. Items with id -1 go
     * straight to the superclass. The return value is true for every group handled here, even when
     * nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId != 6) {
            Intent intent = null;
            boolean handled = false;
            switch (groupId) {
                case 1:
                    // Setting a sound needs two grants in turn. If the system settings write grant
                    // is already present, the flow moves on to the storage check. Otherwise a
                    // dialog leads to the system settings screen, and onActivityResult(50) picks
                    // the request back up.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        int errorMessage;
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(itemId);
                            if (item2 != null) {
                                // An empty label falls back to "listening to" plus the app name. A
                                // missing item or a missing playlist shows an error toast and
                                // falls through to the return at the end.
                                String shareText = buildTrackLabel(item2);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                errorMessage = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorMessage = R.string.error_no_playlist;
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        // Download-then-play. A service PendingIntent is built to start playback
                        // of this track once the download finishes. It carries the index, player
                        // type, playlist id, manager prefix, title, and a nested PendingIntent
                        // that reloads the saved playlist. Separate IdGenerator request codes keep
                        // the two PendingIntents apart.
                        case 11:
                            if (this.playlist != null) {
                                AudioItem item3 = this.playlist.getItem(itemId);
                                // Live streams and non-downloadable items are skipped, and the
                                // method returns true.
                                if (item3 != null && item3.isDownloadable() && !item3.type.isLive()) {
                                    int requestCode = IdGenerator.next();
                                    Playlist playlist = this.playlist;
                                    String title = item3.title;
                                    Intent playIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX", Radio169896_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Radio169896_PlaylistManager.createLoadIntent(this, "Radio169896_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingIntent != null) {
                                        // A bound cache service takes the request directly.
                                        // Otherwise an explicit DOWNLOAD intent starts the service
                                        // with the same URI and the auto-play PendingIntent.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(item3.uri, false, true, pendingIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item3.uri);
                                            downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                        }
                                        // Leaving the switch reaches the analytics name lookups at
                                        // the end, and then returns true.
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            return true;
                        // Queues a download without auto-play, through the bound cache service or
                        // a DOWNLOAD intent whose AUTOPLAY extra is false.
                        case 12:
                            if (this.playlist != null) {
                                AudioItem item3 = this.playlist.getItem(itemId);
                                if (item3 != null && item3.isDownloadable() && !item3.type.isLive()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.queueDownload(item3.uri);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item3.uri);
                                    downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    return true;
                                }
                            }
                            return true;
                        // Cancelling needs the bound cache service. Without it, the selection is
                        // consumed with no effect.
                        case 13:
                            if (this.playlist != null && this.audioCacheService != null) {
                                AudioItem item3 = this.playlist.getItem(itemId);
                                if (item3 != null) {
                                    this.audioCacheService.cancelDownload(item3.uri);
                                    return true;
                                }
                            }
                            return true;
                        case 14:
                        case 15:
                            playTrack(itemId);
                            break;
                        case 16:
                            // Pause and stop act only when this track is the current track of the
                            // list the player holds. Otherwise the selection is consumed silently.
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                startService(pauseIntent);
                                return true;
                            }
                            return true;
                        case 17:
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }
                            return true;
                        case 18:
                            // Resets the saved playback progress to 0. If this track is the one
                            // playing, playback is stopped first. The list is redrawn only when a
                            // reset actually happened.
                            if (this.audioService != null && this.playlist != null) {
                                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoStart(false);
                                    this.audioService.stopPlayback();
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                    }
                                    handled = true;
                                } else if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                    handled = true;
                                }
                                if (handled) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            return true;
                        case 19:
                            // Deletes the cached file through the bound service, or sends an
                            // explicit DELETE intent when the service is not bound.
                            if (this.playlist != null) {
                                AudioItem item3 = this.playlist.getItem(itemId);
                                if (item3 != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.deleteCachedFile(item3.uri);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item3.uri);
                                    startService(deleteIntent);
                                    return true;
                                }
                            }
                            return true;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
            }
        } else {
            // The info request only stores the item and opens progress dialog 3. onPrepareDialog
            // then starts the lookup that matches the item's type.
            if (this.playlist != null) {
                AudioItem item3 = this.playlist.getItem(itemId);
                if (item3 != null) {
                    item3.type.isLive();
                    this.pendingItem = item3;
                    showDialog(3);
                }
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen. If the grant is now present, setSoundWithPermission runs again to check the
        // storage permission next. Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionRingtoneType != -1) {
                    setSoundWithPermission(this.permissionRequestCode, this.permissionRingtoneType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play gives the player this screen's list and starts the current index, or 0
                    // when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the player holds this list, previous and next go to the service as
                // intents. Otherwise only the local selection moves, and the list is redrawn.
                if (isServicePlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, persists the choice and confirms it with
                // a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances the repeat mode one step: OFF → ONE_TRACK → ALL_TRACKS → OFF.
                // Without a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio169896_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View listView = stub.inflate();
            if (listView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameResId(this);
        }
        boolean dialogShowing = false;
        // A restored pendingItem counts as a showing dialog, because an info fetch was still in
        // progress when the state was saved.
        if (savedInstanceState != null) {
            dialogShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = dialogShowing;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                dialogShowing = true;
            }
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
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent's auto-play index is read here and consumed once the service
            // and playlist are both ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // If the manager is idle, an expandable playlist is loaded from its saved file, and the
        // refresh action is enabled. Otherwise the playlist is built directly from the resource
        // arrays and shown at once. If the manager is busy, its pending broadcast will deliver the
        // list. On a fresh start the flags are recomputed, and refresh progress is shown while an
        // expansion runs.
        if (!Radio169896_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio169896_track_types, R.array.Radio169896_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The max age is 0 while track info is showing, and otherwise 86,400,000 ms, which
                // is 24 hours.
                loadPlaylist(this.showingTrackInfo || dialogShowing ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio169896/radio_playlist_601152_616791_169896";
                Playlist.PlaylistExpander tracks = builder.withTracks(this, R.array.Radio169896_track_files, R.array.Radio169896_track_titles, R.array.Radio169896_track_descriptions, R.array.Radio169896_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                this.playlist = tracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio169896_track_types, R.array.Radio169896_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio169896_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once, at creation.
        WindowManager winMan = (WindowManager) getSystemService("window");
        Display display = winMan.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio169896.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio169896.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio169896.this.trackInfoTask != null) {
                            Radio169896.this.trackInfoTask.cancel(true);
                            Radio169896.this.trackInfoTask = null;
                            Radio169896.this.pendingItem = null;
                            Radio169896.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup, so its callback does not post dialogs to a destroyed screen.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // This screen has no current-track jump. The item just shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved before the list is expanded again, so refreshList
                // can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.share:
                handled = true;
                String label = "";
                // Prefers the player's now-playing text, unless it is empty or equals the "no
                // track" string, and appends the current item's URI. Without a player track it
                // uses the local current item. As a last resort it uses the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    boolean goodTitle = (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track))) ? false : true;
                    if (goodTitle) {
                        label = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (label.length() > 0) {
                            label = label + " ";
                        }
                        label = label + item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    label = buildTrackLabel(this.playlist.getCurrentItem());
                }
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", label);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                // Both shuffle items leave handled false, so the superclass also receives the item
                // after the mode is set.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first visible row and the current track are stored on every pause, for refreshList
        // to use later.
        saveListPosition();
        this.retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView text2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text2 != null) {
                            text2.setText(this.trackInfoArtist);
                            text2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text2 != null) {
                            text2.setVisibility(View.GONE);
                        }
                    }
                    View heading2 = this.trackInfoView.findViewById(R.id.album_heading);
                    View line2 = this.trackInfoView.findViewById(R.id.album_line);
                    TextView text3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading2 != null) {
                            heading2.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (text3 != null) {
                            text3.setText(this.trackInfoAlbum);
                            text3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading2 != null) {
                            heading2.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (text3 != null) {
                            text3.setVisibility(View.GONE);
                        }
                    }
                    View heading3 = this.trackInfoView.findViewById(R.id.year_heading);
                    View line3 = this.trackInfoView.findViewById(R.id.year_line);
                    TextView text4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading3 != null) {
                            heading3.setVisibility(View.VISIBLE);
                        }
                        if (line3 != null) {
                            line3.setVisibility(View.VISIBLE);
                        }
                        if (text4 != null) {
                            text4.setText(this.trackInfoYear);
                            text4.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading3 != null) {
                            heading3.setVisibility(View.GONE);
                        }
                        if (line3 != null) {
                            line3.setVisibility(View.GONE);
                        }
                        if (text4 != null) {
                            text4.setVisibility(View.GONE);
                        }
                    }
                    View heading4 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line4 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView text5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading4 != null) {
                            heading4.setVisibility(View.VISIBLE);
                        }
                        if (line4 != null) {
                            line4.setVisibility(View.VISIBLE);
                        }
                        if (text5 != null) {
                            text5.setText(this.trackInfoShoutcast);
                            text5.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading4 != null) {
                            heading4.setVisibility(View.GONE);
                        }
                        if (line4 != null) {
                            line4.setVisibility(View.GONE);
                        }
                        if (text5 != null) {
                            text5.setVisibility(View.GONE);
                        }
                    }
                    View heading5 = this.trackInfoView.findViewById(R.id.description_heading);
                    View line5 = this.trackInfoView.findViewById(R.id.description_line);
                    TextView text6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading5 != null) {
                            heading5.setVisibility(View.VISIBLE);
                        }
                        if (line5 != null) {
                            line5.setVisibility(View.VISIBLE);
                        }
                        if (text6 != null) {
                            text6.setText(this.trackInfoDescription);
                            text6.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after layout. This restores the saved
                            // scroll offset after rotation.
                            final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo(0, Radio169896.this.trackInfoScrollY);
                                    }
                                });
                                break;
                            }
                        }
                    } else {
                        if (heading5 != null) {
                            heading5.setVisibility(View.GONE);
                        }
                        if (line5 != null) {
                            line5.setVisibility(View.GONE);
                        }
                        if (text6 != null) {
                            text6.setVisibility(View.GONE);
                            break;
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // For a live stream, the network lookup is skipped when this URI already came
                    // back empty, and the basic info is shown straight away.
                    if (item.type.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            this.pendingItem = item;
                            ShoutcastInfoTask.ResultListener shoutcastListener = new ShoutcastInfoTask.ResultListener() {
                                @Override
                                public final void onResult(ShoutcastInfo info) {
                                    // An empty result records the URI, so a later request for the
                                    // same stream skips the lookup.
                                    if (info == null || info == ShoutcastInfo.empty()) {
                                        Radio169896.this.lastBadHtml = item.uri;
                                    }
                                    Radio169896.this.showTrackInfo(item, info);
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                            this.trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    this.pendingItem = item;
                    TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // Clearing pendingItem means a later save/restore will not restart
                            // this fetch. A file without readable tags leaves the tag fields empty.
                            Radio169896.this.trackInfoTask = null;
                            Radio169896.this.pendingItem = null;
                            Radio169896.this.trackInfoTitle = info != null ? info.title : null;
                            Radio169896.this.trackInfoAlbum = info != null ? info.album : null;
                            Radio169896.this.trackInfoArtist = info != null ? info.artist : null;
                            Radio169896.this.trackInfoYear = info != null ? info.year : null;
                            Radio169896.this.trackInfoShoutcast = "";
                            Radio169896.this.trackInfoDescription = item.description;
                            Radio169896.this.trackInfoScrollY = 0;
                            Radio169896.this.showingTrackInfo = true;
                            if (Radio169896.this.handler != null) {
                                Radio169896.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio169896.this.removeDialog(3);
                                        Radio169896.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and URI "a.mp3" open "music/a.mp3".
                            String workFolder = this.playlist != null ? this.playlist.folder : null;
                            if (workFolder != null && !"".equals(workFolder)) {
                                path = workFolder + "/" + path;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio169896.this.removeDialog(3);
                                        Radio169896.this.showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    }
                    UrlInfoTask urlInfoTask = new UrlInfoTask(infoListener);
                    this.trackInfoTask = urlInfoTask;
                    urlInfoTask.execute(new String[]{item.uri});
                    return;
                }
                // A missing pendingItem means there is nothing to fetch. The progress dialog is
                // removed and an error toast is shown.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio169896.this.pendingItem = null;
                            Radio169896.this.removeDialog(3);
                            Toast.makeText(Radio169896.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                return;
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
                    setRingtone(this.permissionRingtoneType, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.permissionRingtoneType, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.permissionRingtoneType, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio169896_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is up. Otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playbackSource = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent bindIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
            // The bind intent carries player type 3. serviceStarting is raised before binding, so
            // a second onStart before the connection arrives does not bind again.
            bindService(bindIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The flag takes bindService's return value. The connection callback sets it true
            // again on connect.
            this.cacheBound = bindService(new Intent("com.mivorio.dev616791.app601152.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev616791.app601152.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev616791.app601152.Radio169896.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.mivorio.dev616791.app601152.Radio169896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.mivorio.dev616791.app601152.Radio169896.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.mivorio.dev616791.app601152.Radio169896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.mivorio.dev616791.app601152.Radio169896.PlaylistManager.broadcast.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter2);
            }
        }
        syncPlayerUi();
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
        if (this.playlistExpandable && !Radio169896_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.refreshTask != null) {
            this.refreshTask.cancel(true);
            this.refreshTask = null;
        }
        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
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
        // Nulling trackTitleView also tells syncPlayerUi that the title must be written again on
        // the next sync.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int text) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when a player is bound, this screen has a list, and the player's list is the same
     * as that list.
     */
    private boolean isServicePlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Builds the info text for a live stream. With no result, only the item title is shown. With a
     * result, the song title follows the item title after a blank line, for example "Station",
     * blank line, "Song". The status, listener counts and bitrate go on separate lines. Tag fields
     * are cleared.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio169896.this.removeDialog(3);
                    String shoutcastInfo;
                    if (info == null || info == ShoutcastInfo.empty()) {
                        Radio169896.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Radio169896.this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            Radio169896.this.trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online and zero as offline. The
                        // current-listener line shows both the current and the unique counts.
                        shoutcastInfo = Radio169896.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Radio169896.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline + Radio169896.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline + Radio169896.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline + Radio169896.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    Radio169896.this.trackInfoShoutcast = shoutcastInfo;
                    Radio169896.this.trackInfoArtist = "";
                    Radio169896.this.trackInfoAlbum = "";
                    Radio169896.this.trackInfoYear = "";
                    Radio169896.this.trackInfoDescription = item.description;
                    Radio169896.this.trackInfoScrollY = 0;
                    Radio169896.this.showingTrackInfo = true;
                    Radio169896.this.showDialog(2);
                    Radio169896.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void showPermissionDialog(String request, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(request);
        builder.setPositiveButton(android.R.string.ok, clickHandler);
        builder.setNegativeButton(android.R.string.cancel, clickHandler);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Below API 23 no separate grant exists, so writing system settings is always allowed there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (Settings.System.canWrite(this)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the pending request and explains the need. The positive button opens the system
     * screen for this package with request code 50, which onActivityResult handles. Every other
     * outcome drops the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.permissionRequestCode = type;
        this.permissionRingtoneType = index;
        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio169896.this.permissionRequestCode = -1;
                        Radio169896.this.permissionRingtoneType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev616791.app601152"));
                        Radio169896.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio169896.this.permissionRequestCode = -1;
                        Radio169896.this.permissionRingtoneType = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio169896.this.permissionRequestCode = -1;
                Radio169896.this.permissionRingtoneType = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickHandler, cancelListener);
    }

    /**
     * Hands a freshly loaded list to the player while keeping its current track. If the player's
     * list differs from both the old and the new list, the method returns without touching the
     * player. Otherwise the current index is looked up by item, then by URI. For example, a track
     * playing at index 4 of the old list and found at index 2 of the new list gives
     * setCurrentIndex(2).
     */
    private void mergeServicePlaylist(Playlist newList) {
        if (this.audioService != null && newList != null) {
            Playlist avList = this.audioService.getPlaylist();
            if (avList != null) {
                Playlist.prepare();
                if (!avList.isEqualTo((Object) this.playlist)) {
                    if (!avList.isSameAs(newList)) {
                        return;
                    }
                    int current = avList.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(avList.getItem(current), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            current = newList.indexOf(item);
                            if (current == -1) {
                                current = newList.indexOfUri(item.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's own current index
                    // unchanged.
                    if (newList.isValidIndex(current)) {
                        newList.setCurrentIndex(current);
                    }
                }
                newList.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newList);
            this.audioService.playerType = 3;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // Needs the bound cache service and a non-empty name. The name is resolved to a path by
        // the service and checked on disk.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    private void setCurrentTime(String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    /**
     * With -1, the text color is taken from the toolbar theme. If the theme has no toolbar
     * attribute, the previous accent color is kept. The accent color tints the play, pause and
     * stop icons, the title and the time.
     */
    private void applyToolbarColors(int text) {
        if (text == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                text = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.accentColor = text;
            }
        } else {
            this.accentColor = text;
        }
        this.tintColor = this.accentColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, themeId), this.accentColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView icon2 = (ImageView) findViewById(R.id.pause);
        if (icon2 != null) {
            icon2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.accentColor);
        }
        ImageView icon3 = (ImageView) findViewById(R.id.stop);
        if (icon3 != null) {
            icon3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Selects the index first, then needs both an adapter item and a bound player. It gives the
     * player this list, sends a play intent for the index, and rebinds with that same intent if
     * the player is not bound. Otherwise it resyncs the controls at once.
     */
    private void playTrack(int itemindex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemindex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem newItem = adapter != null ? (AudioItem) adapter.getItem(itemindex) : null;
        if (newItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", itemindex);
            startService(startIntent);
            // Clearing the cached title view makes syncPlayerUi write the new now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    /**
     * Does nothing unless the player holds this list. It sets the title only when none is cached
     * yet, shows the position (or "0:00" for -1), and starts the one-second updater while playing.
     */
    private void syncPlayerUi() {
        if (this.audioService != null && isServicePlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                if (pos != -1) {
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    setCurrentTime("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Pause is shown only while the player is playing this screen's list. Play is shown in every
     * other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isServicePlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Needs mounted external storage, a valid index, a non-live item, and telephony when the type
     * is 1. When all hold, the item, the playlist folder and the type go to SetRingtoneService.
     * Each failed check shows its own toast instead.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLive()) {
                        if (hasTelephony() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                            return;
                        }
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The mode is written to both the local list and the player's list, then committed
     * synchronously under "PLAYLIST_MODE". A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist svcList = null;
        if (this.audioService != null) {
            svcList = this.audioService.getPlaylist();
        }
        if (svcList != null) {
            svcList.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode: the player, the local list, and the "REPEAT_MODE" preference
     * are all updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Only the sound types 1, 2 and 4 are accepted. Any other value throws
     * IllegalArgumentException. setRingtone, the only caller, receives just those three values.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        String analyticsName = "Radio";
        return analyticsName.toLowerCase() + "_event";
    }

    /**
     * Registers an empty template playlist with the manager, then asks it to expand the resource
     * arrays into tracks and save the result to the JSON file. The progress spinner stays up until
     * a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169896.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio169896_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio169896/radio_playlist_601152_616791_169896";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio169896_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169896_track_files);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169896_track_titles);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169896_track_descriptions);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169896_track_types);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169896_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter or gives it the new list, and scrolls to the saved "listIndex". If the
     * player is bound, a pending auto-play runs only when the player is stopped, or paused on a
     * different list. The request is cleared either way. Without a bound player,
     * onServiceConnected handles it.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio169896));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean sameLists = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameLists)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.pendingAutoPlay) {
                    boolean listsMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !listsMatch)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it can be saved and restored.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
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
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED swap in the manager's current list, keeping the old
     * repeat mode and the current shuffle mode, and hand it to the player. NOT_LOADED starts an
     * expansion. An ERROR broadcast with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev616791.app601152.Radio169896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = false;
                // Decided before the swap. The player takes the new list afterwards only if it had
                // no list, or had this screen's old list.
                if (Radio169896.this.audioService != null && (Radio169896.this.audioService.getPlaylist() == null || Radio169896.this.audioService.getPlaylist().isSameAs(Radio169896.this.playlist))) {
                    isPlaying = true;
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio169896.this.getShuffleMode();
                Playlist newList = Radio169896_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Radio169896.this.playlist = newList;
                    Radio169896.this.playlist.repeatMode = repeatMode;
                    Radio169896.this.playlist.shuffleMode = shuffleMode;
                    Radio169896.this.mergeServicePlaylist(Radio169896.this.playlist);
                    Radio169896.this.refreshList();
                    // The loaded list is saved back, and the player state is resynced. A paused
                    // session restarts the blinker.
                    Radio169896.this.savePlaylist();
                    if (isPlaying) {
                        Radio169896.this.audioService.setPlaylist(Radio169896.this.playlist);
                        Radio169896.this.audioService.playerType = 3;
                    }
                    Radio169896.this.syncPlayerUi();
                    if (Radio169896.this.audioService != null && Radio169896.this.isServicePlaylist() && Radio169896.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (Radio169896.this.blinker != null) {
                            Radio169896.this.blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev616791.app601152.Radio169896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio169896.this.expandPlaylist();
            } else if ("com.mivorio.dev616791.app601152.Radio169896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying2 = false;
                if (Radio169896.this.audioService != null && (Radio169896.this.audioService.getPlaylist() == null || Radio169896.this.audioService.getPlaylist().isSameAs(Radio169896.this.playlist))) {
                    isPlaying2 = true;
                }
                Playlist.RepeatMode repeatMode2 = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode2 = Radio169896.this.getShuffleMode();
                Playlist newList2 = Radio169896_PlaylistManager.getCurrentPlaylist();
                if (newList2 != null) {
                    Radio169896.this.playlist = newList2;
                    Radio169896.this.playlist.repeatMode = repeatMode2;
                    Radio169896.this.playlist.shuffleMode = shuffleMode2;
                    Radio169896.this.mergeServicePlaylist(Radio169896.this.playlist);
                    Radio169896.this.refreshList();
                    if (isPlaying2) {
                        Radio169896.this.audioService.setPlaylist(Radio169896.this.playlist);
                        Radio169896.this.audioService.playerType = 3;
                    }
                }
                // No save is needed here, because expandPlaylist requested saving after expanding.
                Radio169896.this.hideRefreshProgress();
            } else if (!"com.mivorio.dev616791.app601152.Radio169896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev616791.app601152.Radio169896.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status2 = intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS");
                if (status2 != null) {
                    // The STATUS extra must be a PlaylistStatus name, because valueOf throws
                    // IllegalArgumentException for anything else.
                    PlaylistStatus status = PlaylistStatus.valueOf(status2);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio169896.this.hideRefreshProgress();
                            return;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
        }
    }

    /**
     * Every broadcast is ignored unless the player holds this screen's list. After a state change,
     * the list is redrawn so the rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio169896.this.isServicePlaylist()) {
                if ("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlayerState. Paused starts the blink. Playing
                    // resyncs and stops the blink. Stopped and Preparing reset the position to
                    // 0:00.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        case Paused:
                            Radio169896.this.updatePlayPauseButtons(false);
                            if (Radio169896.this.blinker != null) {
                                Radio169896.this.blinker.start();
                                break;
                            }
                            break;
                        case Playing:
                            Radio169896.this.syncPlayerUi();
                            Radio169896.this.updatePlayPauseButtons(true);
                            if (Radio169896.this.blinker != null && Radio169896.this.currentTimeView != null) {
                                Radio169896.this.blinker.stop();
                                Radio169896.this.currentTimeView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;
                        case Stopped:
                            if (Radio169896.this.seekBar == null) {
                                Radio169896.this.seekBar = (SeekBar) Radio169896.this.findViewById(R.id.seekbar);
                            }
                            if (Radio169896.this.seekBar != null) {
                                Radio169896.this.seekBar.setProgress(0);
                            }
                            Radio169896.this.setCurrentTime("0:00");
                            Radio169896.this.updatePlayPauseButtons(false);
                            if (Radio169896.this.blinker != null && Radio169896.this.currentTimeView != null) {
                                Radio169896.this.blinker.stop();
                                Radio169896.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop, a real title is blanked. The "no track" text is left as it
                            // is.
                            if (Radio169896.this.statusText != null && !Radio169896.this.statusText.equals(Radio169896.this.getString(R.string.no_track))) {
                                Radio169896.this.setTrackTitle("");
                                break;
                            }
                            break;
                        case Preparing:
                            if (Radio169896.this.audioService != null) {
                                Radio169896.this.setTrackTitle(Radio169896.this.audioService.getNowPlayingText());
                            }
                            Radio169896.this.updatePlayPauseButtons(true);
                            if (Radio169896.this.blinker != null && Radio169896.this.currentTimeView != null) {
                                Radio169896.this.blinker.stop();
                                Radio169896.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Radio169896.this.seekBar != null) {
                                Radio169896.this.seekBar.setProgress(0);
                            }
                            Radio169896.this.setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Radio169896.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                if ("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio169896.this.seekBar != null) {
                        // The SEEK_POSITION extra defaults to 0, which is shown as "0:00".
                        int position = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                        Radio169896.this.seekBar.setProgress(position);
                        Radio169896.this.setCurrentTime(TimeFormat.format(position));
                        return;
                    }
                    int i = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                    Radio169896.this.setCurrentTime(TimeFormat.format(i));
                    return;
                } else if ("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the "no track" string. A real text arriving after the
                    // player has stopped blanks a title that is still showing.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Radio169896.this.getString(R.string.no_track);
                    } else if (Radio169896.this.audioService != null && Radio169896.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Radio169896.this.statusText != null && !Radio169896.this.statusText.equals(Radio169896.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Radio169896.this.setTrackTitle(nowPlayingText);
                    return;
                } else if ("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else {
                    if ("com.mivorio.dev616791.app601152.broadcast.ERROR".equals(action)) {
                        String errMsg = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");
                        if (errMsg != null) {
                            Radio169896.this.setTrackTitle(errMsg);
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Background pass that brings each track's cache entry in line with the files on disk, the
     * network policy and the player's state. It returns whether anything changed, so onPostExecute
     * can redraw the list.
     */
    final class RefreshCacheTask extends AsyncTask {
        Radio169896 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.radio.playlist;
            boolean changed = false;
            if (playlist != null && this.radio.audioCacheService != null) {
                // When caching is not allowed, every cached flag is cleared. When auto-download is
                // allowed, queued entries are sent to the download queue.
                boolean cachingAllowed = NetworkState.isCacheAllowed();
                boolean autoDownloadAllowed = NetworkState.isAutoDownloadAllowed();
                if (this.radio.audioService != null) {
                    boolean playingThisPlaylist = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                    // If another list is playing, an empty item stands in, so no track here
                    // matches as current.
                    AudioItem currentItem = playingThisPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.matches(currentItem);
                            if (this.radio.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A flagged entry whose file is gone, or whose caching is
                                    // disallowed, loses its flag. An entry that is downloaded but
                                    // not flagged gains the flag if its file exists. Otherwise its
                                    // state resets to NONE.
                                    if (!(cachingAllowed && this.radio.cachedFileExists(cacheItem.fileName))) {
                                        this.radio.audioCacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && this.radio.cachedFileExists(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.radio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !itemIsPlaying)) {
                                    this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left
                            // alone.
                            if (playingThisPlaylist && itemIsPlaying) {
                                CacheItem.CacheState playState;
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                this.radio.audioCacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the cached flags are reconciled. No play states
                    // are touched.
                    int count = this.radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.radio.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingAllowed && this.radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.radio.audioCacheService.setCacheFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingAllowed && this.radio.cachedFileExists(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService audioCacheService = this.radio.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a pass that finished without cancellation and changed
            // something.
            if (!isCancelled() && changed && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A private preferences file named after AudioActivity holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev616791.app601152.AudioActivity", 0);
    }

    /**
     * Falls back in order: this screen's list, then the player's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), and the list's player
     * state and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = firstVisible != -1 ? firstVisible : 0;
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

    /**
     * True when the telephony manager is unavailable, or when the phone type is anything other
     * than none (0).
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh action view if the menu item exists. Otherwise it sets
     * progressWhenReady, so onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshProgress() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.progressWhenReady = startWhenReady;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * The list is handed to the manager through its static current-playlist slot before the SAVE
     * intent is sent. The manager then reports back with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev616791.app601152.Radio169896.PlaylistManager.action.SAVE", null, this, Radio169896_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169896_playlist.json");
        Radio169896_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }
}
