/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService tracks which tracks are cached. onStart binds both services and
 * registers local receivers for player state, ringtone results and playlist-manager results;
 * onStop unbinds and unregisters them, so the service fields are valid only between those two
 * calls. The playlist is either built at once from resource arrays or produced by
 * Radio169876_PlaylistManager, whose broadcasts replace the playlist field, rebuild the list and
 * hand the playlist to the service. Context-menu entries lead to ringtone setting behind
 * permission checks, sharing, cache actions and a track-info dialog that a background task fills.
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
 * Serves as the click listener for the player buttons and as the row-click and row-menu listener
 * that PlaylistAdapter calls back into.
 */
public class Radio169876 extends MivorioActivity
						 implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Context-menu group ids. onContextItemSelected picks the action from the group id, and the
     * menu item id carries the playlist index of the row that was pressed.
     */
    private static final int ITEM_MENU_GROUP_RINGTONE = 1;
    private static final int ITEM_MENU_GROUP_NOTIFICATION = 2;
    private static final int ITEM_MENU_GROUP_ALARM = 3;
    private static final int ITEM_MENU_GROUP_SHARE = 4;
    private static final int ITEM_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Cache-related groups that onContextItemSelected handles. onCreateContextMenu in this class
     * adds only the track-info, ringtone, notification, alarm and share groups.
     */
    private static final int ITEM_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_MENU_GROUP_CACHE_ADD = 12;
    private static final int ITEM_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int ITEM_MENU_GROUP_CACHE_PLAY = 14;
    private static final int ITEM_MENU_GROUP_CACHE_PLAY_BELOW_TITLE = 15;
    private static final int ITEM_MENU_GROUP_CACHE_PAUSE = 16;
    private static final int ITEM_MENU_GROUP_CACHE_STOP = 17;
    private static final int ITEM_MENU_GROUP_CACHE_REMOVE_QUEUE = 18;
    private static final int ITEM_MENU_GROUP_CACHE_REMOVE_FILE = 19;

    /**
     * REQUEST_WRITE_SETTINGS is the startActivityForResult code for the system write-settings
     * screen. The three storage codes serve both as runtime-permission request codes and as the
     * selector in setAsSoundType that chooses the RingtoneManager type.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Every use checks it for null, because it
     * is null until the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The cache reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for the track-info dialog. onPrepareDialog, showInfoSection and
     * onSaveInstanceState look up child views in it, so showInfoSection must run only after the
     * dialog has been created.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, saved and restored through the instance state.
     * showTrackInfo or the TrackInfoTask listener writes them just before showDialog, and
     * onPrepareDialog copies them into the views.
     */
    int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before the progress dialog is shown, read by
	 * onPrepareDialog to start the fetch, cleared when a result or a cancel arrives, and saved as
	 * a parcelable so that a restore counts as restoring track info.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * isNewBadHtml returns false for a uri equal to this value, and onPrepareDialog then shows the
	 * dialog without starting a Shoutcast fetch.
	 */
	volatile String lastBadHtml;
    /**
     * True when the playlist must come from the playlist manager rather than be built from
     * resources. It decides between loading and building in onCreate, saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection and refreshList start track 0. onCreate sets it false, and
     * it is cleared again after each use.
     */
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh entry, found in onCreateOptionsMenu only while needRefresh is true. Otherwise it
     * is null, and showRefreshAction can only record a pending request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh indicator was requested before the menu item existed.
     * onCreateOptionsMenu replays the request, and it survives recreation through the instance
     * state.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu. It is set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True from the moment the info dialog is requested until OK or cancel. onSaveInstanceState
     * uses it to decide whether to capture the scroll position.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataTask cacheListener;
    /**
     * Views looked up lazily by their setters. onStop clears the track-title and seek-bar
     * references so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	/**
	 * -1 until onCreate resolves the app-name resource. The share fallbacks pass it to
	 * AppInfo.getAppName.
	 */
	int appNameId = -1;
	/**
	 * Remembers a pending ringtone-type request while a permission dialog or the system settings
	 * screen is open; -1 means nothing is pending. The type field holds the playlist index that
	 * setAsRingtone later receives.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused so that quick toggles replace the shown text instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    /**
     * Starting colours, replaced by applyToolbarTheme, which onCreate calls at its end and
     * onToolbarSwatchReady calls again.
     */
    private int tintColor = -536870913;
    private int textColor = -536870913;
    /**
     * serviceStarting is true from the bindService call until onStop. onStop unbinds when either
     * flag is set, because a binding can be requested before onServiceConnected has set
     * serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags decide both whether the context-menu entries are added and whether a selected
     * entry is handled. With these starting values, share is the only one of the four that is
     * offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the share action is always shown in the toolbar with its icon; otherwise it is
     * removed from the options menu.
     */
    private boolean shareVisible = true;
    /**
     * Flipped on each blink tick to alternate the visibility of the current-time text.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread.
     * showTrackInfo and onPrepareDialog rely on this because task results can arrive from
     * elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is consumed by
     * onServiceConnected or by refreshList, whichever runs first with both a playlist and a
     * service available.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects this activity to AudioService and reconciles the two playlists. If the service
     * already holds a non-empty playlist that isSameAs ours, the activity adopts the service's
     * instance so both share the current index and state. If it holds a different non-empty
     * playlist, that playlist is left alone. If it holds nothing, ours is handed over.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. The result is stored as is, and later
            // code checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so it sees whatever playlist field is set
            // at this point.
            syncPlayerUi();
            // A service paused on this activity's playlist starts the blinking time display at
            // once, so the paused state shows after a rebind.
            if (audioService != null && isPlaybackActive() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        // Replaces our copy with the service's object, so later index changes made
                        // here are visible to the service.
                        playlist = p;
                        // 3 is the radio player type
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // The adapter is pointed at the adopted instance so that row highlighting
                        // follows the service.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A track index from the launch intent takes precedence over autoPlayFirst, and
                // returning here clears both flags.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service. onStart has already stored bindService's result in cacheBound, and
     * this callback confirms it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects audio_cache.dat first and then hands over Radio169876_cache.dat to
            // mergeAndDeleteCache, so that the merge runs with the shared file already selected.
            cacheService.changeCacheFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio169876_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The metadata listener is dropped along with the connection.
            cacheListener = null;
        }
    };

   /**
    * Each tick toggles the current-time text. blinkState starts false, so the first tick hides the
    * text and the next tick shows it again.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
       @Override
       public void run () {
           if (timeCurrentView != null) {
               timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
               blinkState = ! blinkState;
           }
       }
   });

    /**
     * Reads the service position and shows it on the seek bar, if there is one, and as text. While
     * the service is playing it posts itself again 1000 ms later, so the loop ends on its own once
     * playback stops. A position of -1 means no position and is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000); // every second
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000); // every second
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio169876_activity_title);
    }

    /**
     * Parent activity class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Builds "title (artist, album, year)" from the parts that are present, then a space and the
	 * uri when the item has one. For example, title "Song", no artist, album "Live" and year
	 * "1999" give "Song (Live, 1999)". With no title it uses the uri alone. With a null item, or
	 * neither title nor uri, the result is empty.
	 */
	private String describeItem(AudioItem item) {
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
		        // Parentheses are added only when at least one of artist, album or year is
		        // present; "Song" with none of them stays "Song".
		        if (hasArtist || hasAlbum || hasYear) {
		            String detail = title + " (";
		            if (hasArtist) {
		                detail += artist;
		                if (hasAlbum) {
                            detail += ", " + album;
                        }
		                if (hasYear) {
		                    detail += ", " + year;
		                }
                    } else {
		                if (hasAlbum) {
                            detail += album;
                            if (hasYear) {
                                detail += ", " + year;
                            }
                        } else if (hasYear) {
                            detail += year;
		                }
                    }
		            detail += ")";
		            title = detail;
                }
                // The uri is appended after a space even when no details were added, giving "Song
                // <uri>".
                if (item.hasUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                text = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // The text is inserted into the listening_to resource. An empty result stays "", which
        // callers check so they can fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Stores the request code and track index first, because the permission dialog callbacks and
	 * onRequestPermissionsResult read them from the fields. When storage permission is already
	 * granted, the code is mapped straight to a RingtoneManager type and the pending fields are
	 * cleared. Otherwise either a rationale dialog or the system request is shown, and the result
	 * is handled later.
	 */
	private void setAsSoundType (int requestCode, int soundType) {
        permissionRequestCode = requestCode;
	    permissionRequestType = soundType;
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            // Show an explanation to the user; after the user
	            // sees it, try again to request the permission.
	            String message = getString(R.string.file_save_permission_request);
	            showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch(button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code rather than the parameter, since this runs
                                // later from the dialog; the two hold the same value unless
                                // another request has replaced it.
                                ActivityCompat.requestPermissions(Radio169876.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button drops the pending request, so a later
                                // settings or permission result cannot act on a stale index.
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
	        } else {
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    requestCode);
	        }
	    } else {
	        // Codes other than the three storage codes do nothing, but the pending fields are
	        // still cleared below.
	        switch (requestCode) {
	        case REQUEST_WRITE_STORAGE_RINGTONE:
	            setAsRingtone(soundType, RingtoneManager.TYPE_RINGTONE);
	            break;
	        case REQUEST_WRITE_STORAGE_NOTIFICATION:
	            setAsRingtone(soundType, RingtoneManager.TYPE_NOTIFICATION);
	            break;
	        case REQUEST_WRITE_STORAGE_ALARM:
	            setAsRingtone(soundType, RingtoneManager.TYPE_ALARM);
	            break;
	        }
	        permissionRequestCode = -1;
	        permissionRequestType = -1;
	    }
	}

	/**
	 * Asks the playlist manager service to load Radio169876_playlist.json, passing the maximum age
	 * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver, and the second one triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
        // Request new play list
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.action.LOAD",
                null, Radio169876.this, Radio169876_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169876_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
	}

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

	/**
	 * Called from task result listeners, so it clears the task bookkeeping at once and posts the
	 * dialog work to the handler. That work dismisses the progress dialog, fills the track-info
	 * fields for a stream item and opens the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
	        handler.post(new Runnable() {
	            @Override
	            public void run() {
	                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

					String shoutcastDetail = "";
					// Compares by reference with what ShoutcastInfo.empty() returns; the status
					// block is built only for any other non-null info.
					if (info != null && info != ShoutcastInfo.empty()) {
						String newline = System.getProperty("line.separator");
						// The stream's current song follows the item title after two line
						// separators, so a station title with a current song shows as two
						// paragraphs.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						} else {
	                        trackInfoTitle = item.title;
	                    }
						// A non-zero status selects the online text. The listener, peak, maximum
						// and bitrate lines are joined with line separators.
						shoutcastDetail = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastDetail;

					// Stream items have no tag fields, so these are blanked, and onPrepareDialog
					// hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new dialog starts at the top; only a restored dialog uses a saved scroll
					// offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);

					isNewBadHtml(item.uri);
	            }
	        });
	    }
	}

	/**
	 * Both buttons share clickListener, which tells them apart by the button argument.
	 * cancelListener covers dismissal by back or by a touch outside the dialog.
	 */
	private void showPermissionDialog (String message,
	            DialogInterface.OnClickListener clickListener,
	            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each storage code, once granted, sets the stored track index as the matching sound type.
        // A cancelled request arrives with empty arrays and is ignored. The pending fields are
        // cleared after every result, including codes handed to super.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_WRITE_STORAGE_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Returns false for a null uri or for a uri equal to lastBadHtml, and true otherwise.
     * onPrepareDialog uses it to decide whether to query Shoutcast info for a live item.
     */
    private boolean isNewBadHtml (String uri) {
		if (uri == null) return false;
		if (uri.equals(lastBadHtml)) return false;
		return true;
	}

    /**
     * True only when the cache service is bound, the name is non-empty and the path that
     * getCachedPath maps it to exists on disk.
     */
    private boolean cachedFileExists (String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

	/**
	 * Reconciles the cache service's entries for every playlist item with what is on disk and with
	 * the player's state, off the main thread. doInBackground returns a Boolean that says whether
	 * any entry changed, and onPostExecute then redraws the list. The task reads the activity
	 * through owner, so the playlist and both services must be set when it runs.
	 */
	final class CacheSyncTask extends AsyncTask {
	    Radio169876 owner;

	    CacheSyncTask (Radio169876 owner) {
	        this.owner = owner;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // wifi holds NetworkState.isCacheAllowed() and device holds
                // NetworkState.isAutoDownloadAllowed(); both are read once for the whole pass.
                boolean wifi = NetworkState.isCacheAllowed();
                boolean device = NetworkState.isAutoDownloadAllowed();
                if (owner.audioService != null) {
                    // current is true only when the service holds this playlist. Only then is item
                    // the service's current item; otherwise it is the AudioItem.empty() value.
                    boolean current = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem item = current ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = owner.playlist.size(); i < n; ++i) {
                        // Cancellation is checked before each entry, so onStop's cancel(true) ends
                        // the pass at the next item.
                        if (isCancelled()) break;
                        AudioItem entry = owner.playlist.getItem(i);
                        if (entry != null) {
                            String uri = entry.uri;
                            boolean ic = entry.matches(item);
                            if (owner.cacheService.hasEntry(uri)) {
                                CacheItem ci = owner.cacheService.getCacheItem(uri);
                                // A cached flag is kept only while wifi is true and the file
                                // exists; otherwise it is cleared.
                                if (ci.cached) {
                                    if (! (wifi && owner.cachedFileExists(ci.fileName))) {
                                        owner.cacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An entry that is DOWNLOADED but not flagged gets its flag
                                    // when wifi is true and the file exists; otherwise its status
                                    // is reset to NONE. Both outcomes count as a change.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (wifi && owner.cachedFileExists(ci.fileName)) {
                                            owner.cacheService.setCacheFlag(uri, true);
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = ci.state;
                                // A QUEUED entry with device true is queued for download if it is
                                // downloadable and not live. In every other case, a PLAYING or
                                // STREAMING entry that is not the service's current item is marked
                                // STOPPED.
                                if (! (device && state == CacheItem.CacheState.QUEUED)) {
                                    if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                        if (!(current && ic)) {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    if (entry.isDownloadable() && !entry.type.isLive()) {
                                        owner.cacheService.queueDownload(entry.uri);
                                    }
                                }
                            }
                            // The service's current item is given the live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // it as it is.
                            if (current && ic) {
                                if (owner.audioService.isPlaying()) {
                                    owner.cacheService.setStatus(uri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached flags and DOWNLOADED entries are
                    // reconciled. No play states are changed and nothing is queued.
                    for (int i = 0, n = owner.playlist.size(); i < n; ++i) {
                        if (isCancelled()) break;
                        AudioItem entry = owner.playlist.getItem(i);
                        if (entry != null) {
                            String uri = entry.uri;
                            if (owner.cacheService.hasEntry(uri)) {
                                CacheItem ci = owner.cacheService.getCacheItem(uri);
                                if (ci.cached) {
                                    if (! (wifi && owner.cachedFileExists(ci.fileName))) {
                                        owner.cacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = ci.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (wifi && owner.cachedFileExists(ci.fileName)) {
                                            owner.cacheService.setCacheFlag(uri, true);
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is redrawn only when the background pass reported a change.
            boolean changed = ((Boolean)result).booleanValue();
            if (isCancelled()) return;
            if (changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, which may be the
	 * same object. It saves the mode name under PLAYLIST_MODE in the audio preferences and toasts
	 * the message when it is non-empty, so menu callers pass null for a silent change.
	 */
	private void setShuffleMode (Playlist.ShuffleMode mode, final String message) {
	    if (playlist != null) {
	        playlist.shuffleMode = mode;
	    }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
	    if (p != null) {
	        p.shuffleMode = mode;
	    }
	    SharedPreferences prefs = getAudioPreferences();
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString("PLAYLIST_MODE", mode.name());
	            // commit writes synchronously, so the mode is stored before the method returns.
	            editor.commit();
	        }
	    }
	    if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Same pattern as setShuffleMode, except that the service is updated through setRepeatMode and
	 * the name is saved under REPEAT_MODE.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

	/**
	 * Empty or null messages show nothing. The Toast is created on the first call and its text is
	 * replaced on later calls.
	 */
	private void showToast (final String message) {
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

	/**
	 * A colour of -1 means the tint is taken from the theme named by the toolbar_theme attribute;
	 * if that attribute does not resolve, tintColor keeps its previous value. textColor starts as
	 * the tint and becomes the theme's accent colour, with the tint as fallback, when the
	 * attribute resolves. The play, pause and stop icons are then tinted, and the title and time
	 * texts are coloured with the tint.
	 */
	private void applyToolbarTheme(int color) {
        int id;
        if (color == -1) {
            id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, id));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        textColor = tintColor;
        id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (id != 0) {
            textColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, id), tintColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView)findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        playIcon = (ImageView)findViewById(R.id.stop);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
	}

	/**
	 * index is a playlist index. The track is refused with a toast when external storage is not
	 * mounted, there is no playlist, the index is invalid, the item is live, or the type is a
	 * ringtone on a device without telephony. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the type, and its result comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone (int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selected = null;
            final Playlist list = playlist;
            if (list != null) {
                if (list.isValidIndex(index)) selected = playlist.getItem(index);
                if (selected != null) {
                    if (selected.type.isLive()) {
                        Toast.makeText(Radio169876.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasTelephony returns true when no TelephonyManager is available, so only
                    // devices that report PHONE_TYPE_NONE are refused a ringtone.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio169876.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", selected);
                    serviceIntent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER", list.folder);
                    serviceIntent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(Radio169876.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio169876.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio169876.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Looks the view up on first use; when the layout has no such view the call does nothing.
	 */
	private void setCurrentTimeText (String text) {
	    if (timeCurrentView == null) {
	        timeCurrentView = (TextView)findViewById(R.id.time_current);
	    }
	    if (timeCurrentView != null) {
	        timeCurrentView.setText(text);
	    }
	}

    /**
     * Marks the position as current on the activity's playlist, then reads the item through the
     * adapter, so the position must be in the adapter's order and recyclerView must already be
     * set. With an item and a service, it hands the playlist over and sends the play action with
     * the index. Without a service, only the current index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                              null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clearing the cached title view makes the next syncPlayerUi call write the new
            // now-playing text, because syncPlayerUi sets the title only while this reference is
            // null.
            trackTitleView = null;

            // When the service is not bound yet, binding with the same intent makes
            // onServiceConnected run the UI sync; otherwise the sync happens here.
            if (! serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

	/**
	 * The text is stored in statusText as well, because onSaveInstanceState saves it and the
	 * Stopped handling compares against it.
	 */
	private void setTrackTitle (String text) {
	    statusText = text;
	    if (trackTitleView == null) {
	        trackTitleView = (TextView)findViewById(R.id.track_title);
	    }
	    if (trackTitleView != null) {
	        trackTitleView.setText(text);
	    }
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value. Callers in this class pass only the three types handled here.
	 */
	private String getSoundTypeName (int ringtoneType) {
		int id;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemNumber) {
        // The row index is used as the id of every menu item, which lets onContextItemSelected
        // recover it with getItemId. A null item gets the generic header and no track-info entry,
        // but the permitted entries are still added.
        if (playlist != null && playlist.isValidIndex(itemNumber)) {
            AudioItem item = playlist.getItem(itemNumber);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ITEM_MENU_GROUP_TRACK_INFO, itemNumber, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneAllowed && hasTelephony()) menu.add(ITEM_MENU_GROUP_RINGTONE, itemNumber, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed) menu.add(ITEM_MENU_GROUP_NOTIFICATION, itemNumber, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(ITEM_MENU_GROUP_ALARM, itemNumber, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(ITEM_MENU_GROUP_SHARE, itemNumber, 0, R.string.audio_context_menu_share);
        }
    }

	@Override
	public void onClick(View v) {
		if (v != null) {
		    // The play button hands the activity's playlist to the service and plays its current
		    // index, or index 0 when there is no playlist, stating player type 3 in the intent.
		    if (v.getId() == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                                      null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX",
                                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
		    } else if (v.getId() == R.id.pause) {

		        if (audioService != null) {
		            Intent serviceIntent = new Intent(audioService.getPauseAction(),
		                    null, this, audioService.getClass());
		            startService(serviceIntent);
		        }
		    } else if (v.getId() == R.id.stop) {
		        if (audioService != null) {
		            Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
		        }
		    } else if (v.getId() == R.id.prev) {
	            // isPlaybackActive also guarantees that audioService is non-null. When the service
	            // is not playing this playlist, only the local pointer moves and the list is
	            // redrawn, so the highlighted row changes without starting playback.
	            if (isPlaybackActive()) {
	                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                                                      null, this, audioService.getClass());
                    startService(serviceIntent);
	            } else if (playlist != null) {
	                playlist.previous();
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio169876.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.next) {
                if (isPlaybackActive()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                                                      null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio169876.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			} else if (v.getId() == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so pressing the button from it
                // turns shuffle off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist the
                // cycle starts from OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode ri = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (ri) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
		}
	}

	/**
	 * Builds a playlist descriptor, stores it with the manager, and then asks the manager to
	 * expand it from the file, title, description and type resource arrays and to save the result.
	 * The refresh indicator shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it. The
	 * descriptor's OFF repeat mode is replaced by the previous repeat and shuffle modes when the
	 * expanded playlist arrives.
	 */
	private void expandPlaylist () {
        // Ask the playlist manager to expand the playlist
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio169876_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio169876/radio_playlist_601152_616791_169876";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The descriptor is handed over through the manager's static current playlist, not through
        // the intent, so this must run before startService.
        Radio169876_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169876_track_files);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169876_track_titles);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169876_track_descriptions);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169876_track_types);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169876_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
	}

	/**
	 * Saves the dialog contents, the pending fetch, the refresh flags and the status text. The key
	 * "LastBad7Html" must match the one onCreate reads. The scroll offset is captured only while
	 * the info dialog is showing; otherwise no offset is written, and the restore defaults it to
	 * 0.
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Inflates the radio controls into their stub, wires the buttons and the list, and restores
     * the saved state. It then either builds the playlist at once from resources or asks the
     * playlist manager for it, in which case the playlist arrives later by broadcast. It ends by
     * applying the theme-derived colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio169876_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub is inflated with radio_controls, and NO_ID keeps the inflated view's own
            // id. The stub is hidden if inflation returns nothing.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Later code, such as playTrack and the receivers, calls recyclerView without a null
        // check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the dialog was open or a fetch was pending. It makes the
        // playlist load below pass a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text; setTrackTitle tolerates a layout that has no title view.
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Read the launch extras
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no automatic play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Initialize playlist
        if (!Radio169876_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio169876_track_types, R.array.Radio169876_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // 24*60*60*1000L is 86,400,000 ms, one day. When track info is being restored, 0
                // is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24*60*60*1000L : 0L); // 1 day
            } else {
                // A playlist that needs no expansion is built synchronously from the resource
                // arrays, and refreshList creates the adapter for it.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio169876/radio_playlist_601152_616791_169876";
                Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this, R.array.Radio169876_track_files, R.array.Radio169876_track_titles, R.array.Radio169876_track_descriptions, R.array.Radio169876_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio169876_track_types, R.array.Radio169876_track_files);
            }
            if (Radio169876_PlaylistManager.isSavingOrExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks for colours derived from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs. The info dialog's layout is inflated each time the dialog is created and
     * kept in trackInfoView for onPrepareDialog and for saving. OK and cancel both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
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
            case DIALOG_GETTING_TRACK_INFO_ID:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and forgets the pending
                // item. If no task is running, nothing happens.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows the heading, divider line and text of a section when value is non-empty, and hides all
     * three otherwise. A missing view is skipped. trackInfoView must already be inflated.
     */
    private void showInfoSection (int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
        }
    }

    /**
     * For the info dialog, fills the views from the trackInfo fields each time the dialog is
     * shown. For the progress dialog, this is where the fetch starts, so showing that dialog with
     * pendingItem set is what triggers the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title falls back to the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionView != null) {
                    // Restore the scroll position once the dialog has been laid out
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting makes the scroll run after the dialog has been laid out;
                        // scrolling earlier would have no content height to scroll within. It is
                        // done only when there is a description to scroll through.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live items query Shoutcast info when isNewBadHtml allows it; otherwise they go
                // straight to the info dialog with the empty Shoutcast value.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask.ResultListener listener = new ShoutcastInfoTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                // Tags read from the file fill artist, album and year; title and description come
                // from the item.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        trackInfoTitle = item.title;
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO_ID);
                    }
                };
                // Asset tracks are read through a file descriptor from the APK assets, and other
                // tracks through their uri by UrlInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
                        // empty folder leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask task = new UrlInfoTask(listener);
                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No pending item means there is nothing to fetch. The dialog is removed through a
            // post, because this runs while that same dialog is being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                });
            }
        }
    }

	@Override
	protected void onResume() {
        super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info task so its listener does not open dialogs on a destroyed
		// activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
        audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Saves the list scroll position and the current track whenever the activity leaves the
        // foreground.
        savePosition();
		configChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For playlists that come from the manager, the stored status decides what happens on
		// return: EXPANDED starts a new expansion, SAVED reloads with a one-day maximum age, and
		// any other status leaves the playlist as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio169876_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service
        if (! serviceBound && ! serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.START",
                                              null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value is stored, so cacheBound is true as soon as the bind is
            // accepted, before the connection callback arrives.
            cacheBound = bindService(new Intent("com.mivorio.dev616791.app601152.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so a start/stop cycle never registers a receiver twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev616791.app601152.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date with a service that was already bound.
        syncPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the blink and leaves the time visible, since the timer may have stopped while the
		// text was hidden.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
        // The playlist is saved only when it comes from the manager and the manager is not loading
        // or expanding at the moment.
        if (playlistExpandable && ! Radio169876_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whenever a binding was requested, even if it never connected, and resets both
        // flags so onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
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
        // Dropping these view references makes the next start look them up again, and makes
        // syncPlayerUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
	}

    @Override
    protected void onToolbarSwatchReady(int color, int swatchTextColor) {
        // -1 means there is no swatch colour; the controls' background changes only for a real
        // colour. The tint is applied either way, with swatchTextColor, and -1 there falls back to
        // the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * On return from the write-settings screen, a granted permission resumes the pending request
     * through setAsSoundType, which then checks storage permission. A refusal drops the request.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
        case REQUEST_WRITE_SETTINGS :
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    setAsSoundType(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * From API 23 the system setting decides; earlier versions need no separate grant.
     */
    private boolean canWriteSettings () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Receives SetRingtoneService's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // Neither result needs any handling here
	        if ("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED replace the playlist with the
	 * manager's current playlist, keep the previous repeat and shuffle modes, hand it to the
	 * service and rebuild the list. NOT_LOADED starts an expansion, and ERROR hides the refresh
	 * indicator when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service's playlist
                // with the old one; the service is updated again below only when it had none or
                // was on that old playlist.
                boolean autoStart = audioService != null &&
                                         (audioService.getPlaylist() == null ||
                                          audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio169876_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlistRefresh passes the new playlist to the service and keeps the current
                    // track when it can be found; refreshList then rebinds the adapter and may
                    // start an automatic play.
                    playlistRefresh(playlist);
                    refreshList();
                    // A loaded playlist is written back through the manager. The expanded branch
                    // does not do this, because the expansion was requested with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
	        } else if ("com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            expandPlaylist();
	        } else if ("com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoStart = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio169876_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlistRefresh(playlist);
                    refreshList();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
	        } else if ("com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String statusText = intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS");
	            if (statusText != null) {
	                // valueOf throws IllegalArgumentException for a name that PlaylistStatus does
	                // not contain.
	                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
	                switch (status) {
                    case ERROR_LOADING:
	                case ERROR_SAVING:
	                    break;
	                case ERROR_EXPANDING:
	                    hideRefreshAction();
	                    break;
	                default:
	                    break;
	                }
	            }
	        }
	    }
	}

	/**
	 * Mirrors the service's broadcasts in the controls, but only while the service is playing this
	 * activity's playlist; broadcasts about any other playlist are ignored. Each state change ends
	 * with a list redraw so the rows can show the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (isPlaybackActive() == false) return;
	        if ("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.STATE");
                intent.getIntExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so a missing or unknown state name
                // throws.
                switch(AudioService.PlayerState.valueOf(state)) {
                // Preparing shows the pause button, stops blinking and resets the progress to 0
                // and "0:00" while the new track loads.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    syncPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On Stopped the title is cleared unless it already shows the no_track text.
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position is in the same units that TimeFormat.format expects; a missing
                    // extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped blanks the title, unless the title currently shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) &&
                        ! statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev616791.app601152.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");
                // Errors replace the title; a broadcast without a message changes nothing.
                if (message != null) setTrackTitle(message);
            }
	    }
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the radio options menu, keeps or removes the share and refresh entries according to
     * shareVisible and needRefresh, and lets the base class finish through its three-argument
     * variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;
        MenuInflater inflater = getMenuInflater();

        int layoutId = R.menu.radio_list_options_menu;
        inflater.inflate(layoutId, menu);
        MenuItem shareItem;
        if (shareVisible) {
            shareItem = menu.findItem(R.id.share);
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a refresh indicator that was requested before this item existed.
            if (progressPending) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Dispatches by group id and finds the track through the item id, which holds the playlist
     * index. Items with id -1 and unknown groups go to the base class. Every group that breaks out
     * of the switch still reports the event as consumed, including disallowed entries.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
	    if (item.getItemId() != -1) {
	        switch (item.getGroupId()) {
	        case ITEM_MENU_GROUP_RINGTONE:
	            if (ringtoneAllowed) {
	                // Write-settings permission is checked first. When it is missing, the same
	                // code and index wait in the pending fields until onActivityResult, and the
	                // storage check follows in setAsSoundType.
	                if (canWriteSettings()) {
	                    setAsSoundType(REQUEST_WRITE_STORAGE_RINGTONE, item.getItemId());
	                } else {
	                    requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, item.getItemId());
	                }
	                return true;
	            }
	            break;
	        case ITEM_MENU_GROUP_NOTIFICATION:
	            if (notificationAllowed) {
	                if (canWriteSettings()) {
	                    setAsSoundType(REQUEST_WRITE_STORAGE_NOTIFICATION, item.getItemId());
	                } else {
	                    requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, item.getItemId());
	                }
	                return true;
	            }
	            break;
	        case ITEM_MENU_GROUP_ALARM:
	            if (alarmAllowed) {
	                if (canWriteSettings()) {
	                    setAsSoundType(REQUEST_WRITE_STORAGE_ALARM, item.getItemId());
	                } else {
	                    requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, item.getItemId());
	                }
	                return true;
	            }
	            break;
	        case ITEM_MENU_GROUP_SHARE:
	            if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(item.getItemId());
                        if (selected != null) {
                            String message = describeItem(selected);
                            // Falls back to "listening to" with the app name when describeItem
                            // yields nothing.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
	            }
	            break;
	        case ITEM_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
	            if (playlist != null) {
	                AudioItem item2 = playlist.getItem(item.getItemId());
	                if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
	                    // Each PendingIntent gets its own code from IdGenerator.next(), since
	                    // PendingIntents that differ only in extras are treated as the same one.
	                    int requestCode = IdGenerator.next();
	                    // The play intent carries the track index, player type 3, the playlist id,
	                    // the manager's action prefix and the title, plus a second PendingIntent
	                    // that reloads Radio169876_playlist.json. It is handed over to run once
	                    // the download finishes.
	                    Playlist list = playlist;
	                    String title = item2.title;
	                    Intent playIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.PLAY",
	                            null, this, AudioService.class);
	                    playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", item.getItemId());
	                    playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
	                    if (list != null) {
	                        playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_ID", list.id);
	                    }
	                    playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX",
	                            Radio169876_PlaylistManager.getActionPrefix());
	                    if (title != null && !title.isEmpty()) {
	                        playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TITLE", title);
	                    }
	                    Intent loadIntent = Radio169876_PlaylistManager.createLoadIntent(this, "Radio169876_playlist.json");
	                    playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT",
	                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
	                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
	                    if (playPendingIntent != null) {
	                        // The bound cache service is called directly; without it, the same
	                        // request goes out as a DOWNLOAD intent with the AUTOPLAY extras.
	                        if (cacheService != null) {
	                            cacheService.downloadFile(item2.uri, false, true, playPendingIntent);
	                        } else {
	                            Intent serviceIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD",
	                                    null, Radio169876.this.getApplicationContext(),
	                                    AudioCacheService.class);
	                            serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item2.uri);
	                            serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", true);
	                            serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT", playPendingIntent);
	                            startService(serviceIntent);
	                        }
	                        getEventName();
	                        getActivityTitleForAnalytics();
	                        return true;
	                    }
	                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                    return true;
	                }
	            }
	            break;
	        case ITEM_MENU_GROUP_CACHE_ADD:
	            if (playlist != null) {
                    AudioItem item2 = playlist.getItem(item.getItemId());
                    // Only downloadable, non-live items are queued. The unbound path sends
                    // DOWNLOAD with AUTOPLAY false.
                    if (item2 != null && item2.isDownloadable() && item2.type.isLive() == false  ) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item2.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD",
                                                              null, Radio169876.this.getApplicationContext(),
                                                              AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item2.uri);
                            serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
	                    return true;
                    }
	            }
	            break;
	        case ITEM_MENU_GROUP_CACHE_CANCEL:
	            // Cancelling needs the bound cache service; there is no intent fallback.
	            if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(item.getItemId());
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                        return true;
                    }
	            }
                break;
	        case ITEM_MENU_GROUP_CACHE_PLAY:
	        case ITEM_MENU_GROUP_CACHE_PLAY_BELOW_TITLE:
                playTrack(item.getItemId());
                getEventName();
                getActivityTitleForAnalytics();
                return true;

	        case ITEM_MENU_GROUP_CACHE_PAUSE:
	            if (audioService != null && playlist != null) {
	                // Pause and stop act only when the pressed row is the current track of a
	                // playlist the service is playing.
	                boolean current = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId());
	                if (current) {
	                    audioService.playerType = 3;
	                    audioService.setAutoStart(false);
	                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, Radio169876.this, audioService.getClass());
                        startService(serviceIntent);
	                    return true;
	                }
	            }
	            break;
	        case ITEM_MENU_GROUP_CACHE_STOP:
                if (audioService != null && playlist != null) {
                    boolean current = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId());
                    if (current) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, Radio169876.this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
	            break;
	        case ITEM_MENU_GROUP_CACHE_REMOVE_QUEUE:
	            if (audioService != null && playlist != null) {
                    boolean current = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId());
                    boolean changed = false;
                    // For the current track, playback stops before the item's progress is reset to
                    // 0. For other tracks only the progress is reset, which needs the cache
                    // service.
                    if (current) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) cacheService.setProgress2(playlist.getUri(item.getItemId()), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(item.getItemId()), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                        return true;
                    }
                }
	            break;
	        case ITEM_MENU_GROUP_CACHE_REMOVE_FILE:
	            if (playlist != null) {
                    AudioItem item2 = playlist.getItem(item.getItemId());
                    if (item2 != null) {
                        // Deletes through the bound service, or sends a DELETE intent when it is
                        // not bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DELETE",
                                    null, Radio169876.this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item2.uri);
                            startService(serviceIntent);
                        }
                        return true;
                    }
	            }
	            break;
            case ITEM_MENU_GROUP_TRACK_INFO:
	            if (playlist != null) {
	                AudioItem item2 = playlist.getItem(item.getItemId());
                    if (item2 != null) {
                        item2.type.isLive();
                        // Setting pendingItem before showDialog matters, because onPrepareDialog
                        // reads it to start the fetch.
                        pendingItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
	            }
	            break;
	        default:
	            return super.onContextItemSelected(item);
	        }
	        return true;
	    }
		return super.onContextItemSelected(item);
	}

	/**
	 * Items this method handles return true. Shuffle items and repeat items without a playlist are
	 * marked unhandled, so the base class also sees them, and its answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
	    boolean handled = true;
		switch(menuItem.getItemId()) {
        case R.id.goto_current_track :
            // This item only shows the no_current_track message.
            Toast.makeText(Radio169876.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
		case R.id.refresh:
		    // Saves the scroll position before re-expanding, so refreshList can return to it when
		    // the new playlist arrives.
		    savePosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.share:
            {
                String message = "";
                // Prefers the service's now-playing text, followed by a space and the item's uri
                // when it has one. Without a service track, describeItem of the playlist's current
                // item is used, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            ! trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl()) {
                        if (message.length() > 0) message += " ";
                        message += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, Radio169876.this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
		default:
            handled = false;
			break;
		}

		if (! handled) {
		    return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shows the pause button only when continuing is true and the service is playing this
	 * playlist; otherwise the play button shows. For example, the Paused broadcast passes false,
	 * which makes play visible.
	 */
	private void updatePlayPauseButtons (boolean continuing) {
	    boolean playing = continuing && isPlaybackActive();
	    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
	    if (playButton != null) {
	        if (playing) {
	            playButton.setVisibility(View.GONE);
	        } else {
	            playButton.setVisibility(View.VISIBLE);
	        }
	    }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

    private void startBlinking () {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Makes the time text visible again, because the timer may have stopped on a hidden tick.
     */
    private void stopBlinking () {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar by R.id.seekbar if needed, then sets it and the time text to zero.
     */
    private void resetProgress () {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the service is bound and holds a playlist that isSameAs the activity's. The
     * receiver, the button handlers and syncPlayerUi all use it as their gate.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null &&
        		playlist.isSameAs(audioService.getPlaylist());
    }

    // The playlist's mode, else the service's, else sequential
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) return playlist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A private preferences file shared by name, holding PLAYLIST_MODE and REPEAT_MODE.
     * savePosition and refreshList use the activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences () {
        return getSharedPreferences("com.mivorio.dev616791.app601152.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony () {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending request, explains it, and on OK opens the system write-settings screen
     * for this package with REQUEST_WRITE_SETTINGS. The outcome returns through onActivityResult.
     */
    private void requestWriteSettingsPermission (int requestCode, int soundType) {
        permissionRequestCode = requestCode;
        permissionRequestType = soundType;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + "com.mivorio.dev616791.app601152"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * progressPending, so onCreateOptionsMenu can show the indicator later.
     */
    private void showRefreshAction () {
        boolean delayed = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            delayed = false;
        }
        progressPending = delayed;
    }

    private void hideRefreshAction () {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Acts only while the service is playing this playlist. It refreshes the title when the cached
     * view reference is null, the time text, the one-second progress loop while playing, and the
     * play/pause buttons.
     */
    private void syncPlayerUi () {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    // setTrackTitle stores the view it finds, so later syncs leave the title alone
                    // until playTrack or onStop clears the reference.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) timeCurrentView.postDelayed(progressUpdater, 1000); // every second
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, and, with a playlist, its
     * player state name and current index. refreshList scrolls back to listIndex.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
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
     * The manager reads the playlist from its static slot, so it is set before the SAVE request is
     * started. The PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169876.PlaylistManager.action.SAVE",
                null, Radio169876.this, Radio169876_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169876_playlist.json");
        Radio169876_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the audio service, keeping the current track when it is still present
    private void playlistRefresh (Playlist newPlaylist) {
        // When the service holds a playlist that is not the activity's old one and not the same as
        // the new one, the service keeps it untouched. Otherwise the current track is located in
        // the new list and the player state is copied before the handover. When the service
        // already held the old playlist, no index is searched.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo((Object) playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // If the service's index is -1 or points at a different item than the one
                    // playing, the playing item is searched in the new list, first as an item and
                    // then by uri. For example, a track found at index 4 makes 4 the new current
                    // index.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                // The new playlist takes over the service's player state, so rows show playing or
                // paused at once.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use, passing this activity as context and as both listeners;
     * later calls only swap its playlist. It then scrolls to the saved row and starts any pending
     * automatic play.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                                                          playlist, R.layout.audio_list_row_radio169876);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // See if we need to start playing a file
        if (playlist != null && audioService != null) {
            // A pending auto-play runs only if the service is stopped, or is paused on a different
            // playlist. autoPlayTrack is cleared either way, and autoPlayFirst is cleared whenever
            // this block runs past its early return.
            if (autoPlayTrack >= 0) {
                Playlist p = audioService.getPlaylist();
                boolean playing = playlist.isSameAs(p);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playing) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) return;
                Playlist p = audioService.getPlaylist();
                boolean playing = playlist.isSameAs(p);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playing) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }
}
