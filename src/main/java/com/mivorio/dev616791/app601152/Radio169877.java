/*
 * Runs a radio screen that lists a playlist of stations or tracks and drives playback through a
 * bound AudioService, with AudioCacheService tracking downloaded files. The playlist is either
 * built at once from resource arrays or loaded and expanded by the Radio169877_PlaylistManager
 * service, which answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist field handed on to the player. Player state comes back through AudioServiceReceiver and
 * is shown in the title, elapsed time, seek bar and play/pause buttons. onStart binds both
 * services and registers the receivers, and onStop undoes each step, so every callback may find
 * either service still null. Context menu actions run the track info dialogs, ringtone setting
 * (with its permission steps), sharing and cache downloads.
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

public class Radio169877 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle;
	 * DIALOG_CONNECTING is the progress dialog shown while track info is fetched, and
	 * DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_CONNECTING = 3;
	/**
	 * Each of the three REQUEST_ codes serves as a context menu group id, as the runtime
	 * permission request code, and as the key that onRequestPermissionsResult and
	 * requestRingtonePermission map to a RingtoneManager type; the values must stay distinct from
	 * each other and from MENU_GROUP_TRACK_INFO and the other numeric groups.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * ringtone flow.
	 */
	private static final int REQUEST_SETTINGS = 50;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. They are kept in fields rather than in the dialog so that
	 * onSaveInstanceState can store them and onPrepareDialog can fill a recreated dialog after a
	 * configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before DIALOG_CONNECTING is shown, read by
	 * onPrepareDialog to start the fetch, cleared when the result arrives or the progress dialog
	 * is cancelled, and stored as "GettingTrackInfo" so a recreated screen can resume.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose status page produced no info; isNewHtml compares against
	 * it so that stream is not fetched again. It is volatile, so a write made on one thread is
	 * visible to reads on others.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays need expansion by the playlist manager service; it chooses
	 * between the asynchronous load path and the direct build in onCreate, and gates the reload in
	 * onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to start once both playlist and service exist; onCreate sets it
	 * false and the consuming code resets it after one use.
	 */
	private boolean playFirstOnStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance when the screen is being recreated and cleared
	 * again in onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh animation request made before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshItem is found. It is saved with the instance
	 * state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; its OK and cancel listeners clear
	 * it, and onCreate uses it to avoid reusing a stale playlist.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private MetadataTask trackInfoLoader;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once.
	 */
	int appNameId = -1;
	/**
	 * Carry the ringtone request across the asynchronous steps (rationale dialog, system settings
	 * screen, permission result), whose callbacks receive no track index. -1 means nothing is
	 * pending; every path that ends the flow, granted or refused, resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneTrack = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors, which onCreate calls and onToolbarSwatchReady calls again with
	 * the palette's accent color.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindingRequested is set as soon
	 * as bindService is called. onStart checks both so a bind still in flight is not repeated, and
	 * onStop unbinds when either is set because the connection is registered from the bindService
	 * call on.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Next visibility the blink runnable applies to the elapsed time view; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; track info
	 * results from the background tasks go through it before touching dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; -1 means the display was not available.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * by whichever of onServiceConnected or refreshPlaylistView first runs with both playlist and
	 * service present.
	 */
	private int pendingTrackIndex = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance, so calls below are direct
            // method calls on the same process object rather than messages.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Draws the current player state first, even before the playlist reconciliation below,
            // so the controls match the service as soon as it connects.
            refreshPlayerUi();
			// A service already paused on this playlist must show the blinking elapsed time, the
			// same cue the Paused broadcast gives.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
				startBlinking();
            // Nothing is reconciled until the playlist exists; when the playlist arrives later,
            // the receiver and refreshPlaylistView take over that work.
            if (playlist != null && audioService != null) {
        		Playlist pl = audioService.getPlaylist();
        		// If the service already holds a non-empty playlist that isSameAs this one, the
        		// screen adopts the service's instance so both share one current index and state;
        		// a non-empty different playlist in the service is left alone. An empty or absent
        		// one is replaced by this screen's playlist.
        		if (pl != null && pl.size() != 0) {
        			if (playlist.isSameAs(pl)) {
        				playlist = pl;
                    	audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        	adapter.setPlaylist(pl);
        			}
                } else {
                	audioService.setPlaylist(playlist);
                	audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
				// An "AutoPlayTrack" index from the launching intent takes precedence over
				// playFirstOnStart. Both are consumed here, so neither can start playback a second
				// time from refreshPlaylistView. As there, autoplay never interrupts the service while
				// it plays.
				boolean mayAutoplay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (pendingTrackIndex >= 0) {
					if (mayAutoplay)
						playTrack(pendingTrackIndex);
					pendingTrackIndex = -1;
					playFirstOnStart = false;
					// Returning here skips the playFirstOnStart branch, so an explicit track never
					// gets overridden by a start from index 0.
					return;
				}
				if (playFirstOnStart) {
					if (mayAutoplay)
						playTrack(0);
					playFirstOnStart = false;
				}
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, so later calls still
            // reach the old object until onDestroy nulls it.
            serviceBound = false;
        }
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
        	cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        	cacheBound = true;
        	// The service is switched to the shared "audio_cache.dat" file before this screen's
        	// own cache file is handed to mergeAndDeleteCache.
        	cacheService.changeCacheFile("audio_cache.dat");
        	cacheService.mergeAndDeleteCache("Radio169877_cache.dat");
        }

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The metadata loader is tied to the cache connection and is dropped with it.
			trackInfoLoader = null;
		}
	};

	// Toggles the elapsed time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
  			// Each tick flips the elapsed time between visible and invisible; stopBlinking and
  			// onStop force it back to VISIBLE so it never stays hidden.
  			if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
        	}
        }
    });

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
	 * itself on pause or stop and is restarted by refreshPlayerUi. With a seek bar the bar carries
	 * the repost; without one the time view does.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                	int position = audioService.getPosition();
                	// A position of -1 means the service has none; the seek bar is still given -1,
                	// which SeekBar clamps to its minimum, and the time reads "0:00".
                	if (position != -1) {
						seekBar.setProgress(position);
                    	setTimeText(TimeFormat.format(position));
                	} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
	                if (audioService.isPlaying()) {
    	                seekBar.postDelayed(progressUpdater, 1000L);
        	        }
        	        return;
        		}
    			int position = audioService.getPosition();
    			if (position != -1)
            		setTimeText(TimeFormat.format(position));
        		else
					setTimeText("0:00");
    			if (audioService.isPlaying()) {
	                timeCurrentView.postDelayed(progressUpdater, 1000L);
    	        }
            }
        }
    };

	/**
	 * Builds the share text for one item from its title, album, artist and year fields, plus its
	 * URI when it has a URL. A title of "Song" with no details and a URI gives "Song" then a space
	 * then the URI, wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                String title = item.title;
                // Given title "Song", album "A", artist "", genre "1999", this builds "Song (A,
                // 1999)". Empty parts and their commas are left out.
                if (hasAlbum || hasArtist || hasGenre) {
                    title = item.title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist)
                            title = title + ", " + artist;
                        if (hasGenre)
                            title = title + ", " + genre;
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasGenre)
                            title = title + ", " + genre;
                    } else if (hasGenre)
                        title = title + genre;
                    title = title + ")";
                }
                nowPlayingText = title;
                // The URI is added after the label only when the item reports a URL, so asset or
                // local tracks share just their label.
                if (item.hasUrl()) {
                	if (nowPlayingText.length() > 0)
            			nowPlayingText += " ";
                	nowPlayingText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0)
                nowPlayingText = item.uri;
        }
        // A null item, or one with neither title nor URI, gives an empty result rather than the
        // listening_to format.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Runs the storage permission step of the ringtone flow. The request is stored in the pending
     * fields first, because the dialog callback and onRequestPermissionsResult read them instead
     * of these parameters. If the permission is already held, the ringtone is set right away and
     * the pending fields are cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneTrack = trackIndex;
    	String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
            	// The rationale dialog's OK button requests the permission with the stored code;
            	// its cancel button or dismissal clears the pending request, so a later permission
            	// result cannot act on a stale track.
            	showConfirmDialog(getString(R.string.file_save_permission_request),
            		new DialogInterface.OnClickListener() {
				    	@Override
				    	public final void onClick(DialogInterface dialog, int which) {
				        	switch (which){
					           case DialogInterface.BUTTON_POSITIVE:
	                                ActivityCompat.requestPermissions(Radio169877.this,
	                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
					           default:
					        	    pendingRequestCode = -1;
					        	    pendingRingtoneTrack = -1;
					              	break;
					        }
					    }
				    }, new DialogInterface.OnCancelListener() {
					   	@Override
					   	public final void onCancel(DialogInterface dialog) {
					   		pendingRequestCode = -1;
			        	    pendingRingtoneTrack = -1;
					    }
				    });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // The ringtone is set in onRequestPermissionsResult once the user answers, not here.
            return;
        }
        // An unknown request code does nothing, but the pending fields are still reset below.
        switch (requestCode) {
        case REQUEST_RINGTONE:
      		setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        	break;
        case REQUEST_NOTIFICATION_SOUND:
      		setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        	break;
        case REQUEST_ALARM_SOUND:
      		setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        	break;
        }
		pendingRequestCode = -1;
		pendingRingtoneTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis; onCreate passes 86400000 ms (24 hours) or 0. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
    	Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169877.PlaylistManager.action.LOAD", null, this, Radio169877_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169877_playlist.json");
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
    }

    /**
     * Completes a live stream info fetch. The task and pending item are cleared at once, while the
     * dialog work is posted to the main thread handler because the caller is a task result
     * callback.
     */
    private void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    	trackInfoTask = null;
    	pendingItem = null;
		if (handler != null) {
    		handler.post(new Runnable() {
                @Override
                public final void run() {
                	// Order matters: the progress dialog is removed and the fields are filled
                	// before showDialog, because onPrepareDialog reads those fields when the info
                	// dialog is shown.
                	removeDialog(DIALOG_CONNECTING);
                	setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
	                isNewHtml(item.uri);
	            }
            });
    	}
    }

	/**
	 * Applies a shuffle mode to this screen's playlist and to the service's queued playlist (often
	 * the same object), then stores it under "PLAYLIST_MODE" in the audio preferences with a
	 * synchronous commit. Menu callers pass a null message, so only the shuffle button shows a
	 * toast.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist queuedPlaylist = null;
		if (audioService != null)
			queuedPlaylist = audioService.getPlaylist();
		if (queuedPlaylist != null)
			queuedPlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the repeat mode on the service and on this playlist, then stores it under
	 * "REPEAT_MODE". The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS through this method.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Fills the dialog fields for a live stream. ShoutcastInfo.empty() is compared by identity as
	 * the no-data marker. With data, the title becomes the item title, two line separators, then
	 * the song title when it is non-empty, and the status block lists online state, listeners,
	 * peak, maximum and bitrate on separate lines.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty()) {
        	String eol = System.getProperty("line.separator");
        	trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
        	shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
        		getString(R.string.metadata_current_listeners, new Object[] { info.currentListeners, info.uniqueListeners }) + eol +
        		getString(R.string.metadata_peak_listeners, new Object[] { info.peakListeners }) + eol +
        		getString(R.string.metadata_max_listeners, new Object[] { info.maxListeners }) + eol +
        		getString(R.string.metadata_bitrate, new Object[] { info.bitrate });
    	} else {
        	trackInfoTitle = item.title;
			shoutcastText = "";
        }
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared so onPrepareDialog hides those sections for streams;
		// only title, status block and description can show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back-press and outside taps, which call neither button.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, actionListener)
	    	.setNegativeButton(android.R.string.cancel, actionListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
	}

    /**
     * The pause button is shown only when the service is playing and its playlist isSameAs this
     * one; otherwise play is shown. Exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
    }

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks the
	 * file system at the path the service maps the name to.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * True for a non-null URI other than the last one that failed; only one failed URI is
	 * remembered, so a new failure lets the earlier stream be fetched again.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * First step of the ringtone flow on devices that need the write-settings grant. It stores the
	 * request, then offers the system settings page for this package; onActivityResult with
	 * REQUEST_SETTINGS continues with the storage permission if the grant was given.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
		    	@Override
		    	public final void onClick(DialogInterface dialog, int which) {
		        	switch (which){
			           case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev616791.app601152"));
							startActivityForResult(intent, REQUEST_SETTINGS);
							break;
			           default:
			        	    pendingRequestCode = -1;
			        	    pendingRingtoneTrack = -1;
			              	break;
			        }
			    }
		    }, new DialogInterface.OnCancelListener() {
			   	@Override
			   	public final void onCancel(DialogInterface dialog) {
			   		pendingRequestCode = -1;
	        	    pendingRingtoneTrack = -1;
			    }
		    });
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the track the service is on. If
	 * the service's prior playlist is neither equal to the current field nor isSameAs the new one,
	 * the method returns and the service keeps the prior playlist. With no prior playlist the new
	 * one is handed over directly.
	 */
	private void restorePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist prior = audioService.getPlaylist();
			if (prior != null) {
				Playlist.prepare();
				if (!prior.isEqualTo((Object) playlist)) {
					if (!prior.isSameAs(newPlaylist))
						return;
					// Keep the track that the service is currently on selected in the new playlist
					int index = prior.getCurrentIndex();
					// The prior playlist's current index is trusted only if it still points at the
					// item the service is playing. Otherwise the current item is looked up in the
					// new playlist, first by item and then by URI. For example, prior index 3 with
					// the service on an item found at 5 in the new list selects 5.
					if (index == -1 || !AudioItem.areSame(prior.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						} else
							index = -1;
					}
					// An index of -1, or one past the new list's end, leaves the new playlist's
					// own current index untouched.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's player state is copied onto the new playlist before the handover,
				// so the playlist shows the same state as the running player.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

    /**
     * One Toast instance is created lazily and reused, so a new message replaces the text of the
     * previous one instead of queuing behind it. Null or empty text shows nothing.
     */
    private void showToast(String text) {
         if (text != null && text.length() > 0) {
        	if (toast == null)
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
         	    toast.setText(text);
                toast.show();
            }
        }
	}

	/**
	 * An accentColor of -1 means none was supplied; the icon color then comes from the toolbar
	 * theme's text color, keeping the default if the theme attribute is missing. The tint takes
	 * the theme's accent, falling back to the icon color.
	 */
	private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
        	int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    		if (toolbarTheme != 0)
    			iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        } else
            iconColor = accentColor;

        tintColor = iconColor;

		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, toolbarTheme), iconColor);

		// The views are looked up into locals here, so the cached button and text fields are
		// neither set nor changed.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
        	playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
        	pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
        	trackTitleView.setTextColor(iconColor);
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
        	timeCurrentView.setTextColor(iconColor);
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}

    /**
     * Checks run in a fixed order: external storage must be mounted, the index must be valid, live
     * streams are refused, and a ringtone (not notification or alarm) is refused on devices
     * without a phone radio. Only then is SetRingtoneService started with the item, the playlist
     * folder and the type; its outcome returns as a broadcast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
    		AudioItem item = null;
    		if (playlist.isValidIndex(trackIndex))
				item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.type.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    	} else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the time view up lazily, because onCreate does not fetch it and onStop may run before
	 * the view exists.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null)
			 timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Makes the playlist current at trackIndex and asks the service to play it. The item is
	 * checked through the adapter at the same index, so an index outside the shown list does
	 * nothing beyond moving the playlist's current index.
	 */
	private void playTrack(int trackIndex) {
    	if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
	    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    	if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.playerType = 3;
            audioService.setAutoStart(false);
        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        	intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", trackIndex);
        	startService(intent);
            // Clearing the cached title view makes refreshPlayerUi look it up again and reload the
            // now playing text, which it does only while the field is null.
            trackTitleView = null;
        	// When the service is not yet bound, the play intent itself is used to bind, and the
        	// UI refresh waits for onServiceConnected.
        	if (!serviceBound) {
				bindingRequested = true;
        	    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        	    return;
        	}
            refreshPlayerUi();
        }
	}

	private void setTrackTitle(String text) {
		// statusText keeps the shown title for onSaveInstanceState and for the "no track"
		// comparisons in AudioServiceReceiver.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private static Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Used only for toast messages; any type other than the three RingtoneManager constants throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int stringId;
		switch(type) {
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

    private static String buildEventName() {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with a playlist built from the expander settings (path, automatic source,
     * current shuffle mode, repeat off, class name as id) through the static setCurrentPlaylist,
     * then sends the resource array ids so the service expands the tracks and saves them to the
     * JSON file. The result returns as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both
     * stop the refresh animation.
     */
    private void startPlaylistExpand() {
    	Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169877.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio169877_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio169877/radio_playlist_601152_616791_169877";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio169877_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169877_track_files);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169877_track_titles);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169877_track_descriptions);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169877_track_types);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169877_playlist.json");
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
    }

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * "listIndex", which is 0 if none was saved. Without a bound service both autoplay flags stay
	 * set for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio169877));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			if (pendingTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Same rule as on service connection: play when stopped, or when paused on a
				// different playlist; a service already playing keeps its track.
				if (audioService.isStopped()) {
					playTrack(pendingTrackIndex);
				} else if (audioService.isPaused() && !samePlaylist) {
					playTrack(pendingTrackIndex);
				}
				pendingTrackIndex = -1;
			} else {
				// With no request to start the first track there is nothing left to do, and the
				// flag is already false.
				if (!playFirstOnStart)
					return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			playFirstOnStart = false;
		}
	}

	/**
	 * A named preference file for the audio modes, separate from the screen's own getPreferences
	 * file that holds list position and playback state.
	 */
	private SharedPreferences getAudioPreferences() {
    	return getSharedPreferences("com.mivorio.dev616791.app601152.AudioActivity", MODE_PRIVATE);
    }

	/**
	 * The current playlist's mode wins, then the service's mode, and SEQUENTIAL only when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row so refreshPlaylistView can scroll back to it; -1, when no
	 * row is fully visible, becomes 0. The playlist's state name and current index are stored only
	 * when a playlist exists. commit writes synchronously, which onPause relies on.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
	 * True whenever the service's playlist isSameAs this one, whatever the player state;
	 * AudioServiceReceiver ignores broadcasts when it is false, so updates from another screen's
	 * playlist never touch this one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void stopBlinking() {
		// Needs the time view, since the view is forced back to VISIBLE after stopping; if it is
		// null the timer keeps running.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 write-settings access is granted at install, so no runtime check exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isCellularAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE disables the
		// ringtone option.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action view when the menu exists; otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
	    if (refreshItem != null) {
	    	android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        	startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void stopRefreshAnimation() {
	    if (refreshItem != null) {
	    	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// The deferred request is cleared in both cases, so a stopped animation is not replayed
		// when the menu is rebuilt.
		startProgressWhenReady = false;
	}

	/**
	 * Syncs title, elapsed time and buttons with the service, only while the service holds this
	 * playlist. When playing, it starts the progress loop one second later.
	 */
	private void refreshPlayerUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
        		if (trackTitleView == null)
        			setTrackTitle(audioService.getNowPlayingText());
        		int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
    				timeCurrentView.postDelayed(progressUpdater, 1000L);
			} else {
                setTimeText("0:00");
        	}
            updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is published through the manager's static setCurrentPlaylist before the SAVE
	 * request is sent, so the service saves this exact object to the JSON file.
	 */
	private void savePlaylist() {
      	Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169877.PlaylistManager.action.SAVE", null, this, Radio169877_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169877_playlist.json");
		Radio169877_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	@Override
	public final void onItemClick(int listItemPosition) {
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (listItemPosition < 0)
			return;
		playTrack(listItemPosition);
		String eventName = buildEventName();
		String eventLabel = getActivityTitleForAnalytics();
    }

	/**
	 * Each menu item's id is the list position and its group the action, which is how
	 * onContextItemSelected knows both. Items are added only for a valid index; the ringtone entry
	 * also needs a phone radio.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int listItemPosition) {
		if (playlist != null && playlist.isValidIndex(listItemPosition)) {
			AudioItem item = playlist.getItem(listItemPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, listItemPosition, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && isCellularAvailable())
				menu.add(REQUEST_RINGTONE, listItemPosition, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(REQUEST_NOTIFICATION_SOUND, listItemPosition, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(REQUEST_ALARM_SOUND, listItemPosition, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, listItemPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio169877_activity_title);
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
	 * On return from the write-settings screen the ringtone flow continues only if access is now
	 * granted and both pending values are set; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRingtoneTrack != -1) {
						requestRingtonePermission(pendingRequestCode, pendingRingtoneTrack);
					}
				} else {
					pendingRequestCode = -1;
					pendingRingtoneTrack = -1;
				}
				break;
		}
        super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
            int id = view.getId();
            String eventName;
            String eventLabel;
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
            	if (audioService != null) {
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 3;
                	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                	int trackIndex = 0;
                	if (playlist != null)
                		trackIndex = playlist.getCurrentIndex();
                	intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", trackIndex);
                	intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
                	startService(intent);
                	eventName = buildEventName();
                	eventLabel = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
            	if (audioService != null) {
                	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
            	if (audioService != null) {
                	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
			} else if (id == R.id.prev) {
            	// Previous and next go to the service when it holds this playlist. Otherwise only
            	// the playlist's own position moves and the list is redrawn, without starting
            	// playback.
            	if (isPlayingCurrentPlaylist())
	            	startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	            else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null) {
            			adapter.notifyDataSetChanged();
        			}
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
            	if (isPlayingCurrentPlaylist())
	            	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	            else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null) {
            			adapter.notifyDataSetChanged();
        			}
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
            	// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
            	// getPlaylistMode.
            	if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
	            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
	            // default mode OFF is the starting point.
	            switch (playlist != null ? playlist.repeatMode : getRepeatModeDefault()) {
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
	 * The item id is the list position from onCreateContextMenu, and -1 is passed to the
	 * superclass. Every group handled here returns true, even when its conditions fail and nothing
	 * happens; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			int groupId = item.getGroupId();
			// Track info is fetched in two steps: the item is parked in pendingItem and the
			// progress dialog is shown, and onPrepareDialog for that dialog starts the fetch.
			if (groupId == MENU_GROUP_TRACK_INFO) {
				if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioItem.type.isLive();
						pendingItem = audioItem;
						showDialog(DIALOG_CONNECTING);
					}
				}
				return true;
			}
			Intent intent = null;
			switch (groupId) {
           		case REQUEST_RINGTONE:
			    	// Write-settings access is requested before storage permission, and each step
			    	// stores the pending request so the next step can continue it.
			    	if (ringtoneAllowed) {
			    		if (canWriteSettings())
							requestRingtonePermission(REQUEST_RINGTONE, id);
						else
							requestSettingsPermission(REQUEST_RINGTONE, id);
						return true;
			    	}
           			break;
           		case REQUEST_NOTIFICATION_SOUND:
			    	if (notificationAllowed) {
			    		if (canWriteSettings())
							requestRingtonePermission(REQUEST_NOTIFICATION_SOUND, id);
						else
							requestSettingsPermission(REQUEST_NOTIFICATION_SOUND, id);
						return true;
			    	}
           			break;
           		case REQUEST_ALARM_SOUND:
			    	if (alarmAllowed) {
			    		if (canWriteSettings())
							requestRingtonePermission(REQUEST_ALARM_SOUND, id);
						else
							requestSettingsPermission(REQUEST_ALARM_SOUND, id);
						return true;
			    	}
           			break;
				case 4:
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String intentText = buildNowPlayingText(audioItem);
								// If the item yields no text, the share falls back to the
								// listening_to string with the app name.
								if (intentText.length() == 0)
									intentText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, intentText);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
                case 11:
                	if (playlist != null) {
                		AudioItem audioItem = playlist.getItem(id);
                		if (audioItem != null
                			&& audioItem.isDownloadable()
                			&& !audioItem.type.isLive()) {
							// Download then play. Fresh request codes keep these PendingIntents
							// distinct from earlier ones with equal intents. The play intent
							// carries track index, player type, playlist id, manager prefix, title
							// and a PendingIntent to reload the saved playlist, and it fires when
							// the download completes.
							int requestCode = IdGenerator.next();
							Playlist p = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.PLAY", null, this, AudioService.class);
				    		playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", id);
				    		playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
							if (p != null)
				    			playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_ID", p.id);
				    		playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX", Radio169877_PlaylistManager.getActionPrefix());
        		    		if (title != null && !title.isEmpty())
    		    		    	playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TITLE", title);
							Intent loadIntent = Radio169877_PlaylistManager.createLoadIntent(this, "Radio169877_playlist.json");
							playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        			    	PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							// A bound cache service is called directly; otherwise an explicit
							// DOWNLOAD intent with autoplay set starts the service to do the same.
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
	        			    } else {
	        			    	intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	        					intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", audioItem.uri);
	        					intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", true);
							    intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT", pendingIntent);
	        					startService(intent);
	        				}
							buildEventName();
							getActivityTitleForAnalytics();
                            return true;
        				}
        			}
            		break;
                case 12:
                	if (playlist != null) {
                		AudioItem audioItem = playlist.getItem(id);
                		if (audioItem != null
                			&& audioItem.isDownloadable()
                			&& !audioItem.type.isLive()) {
            				// Queues a download without playback; the intent path sets autoplay
            				// false for the same result when the service is unbound.
            				if (cacheService != null) {
								cacheService.queueDownload(audioItem.uri);
								return true;
                            }
    						intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    						intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", audioItem.uri);
    						intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);
    						startService(intent);
                			return true;
                		}
                	}
            		break;
                case 13:
                	if (playlist != null
                		&& cacheService != null) {
            			AudioItem audioItem = playlist.getItem(id);
            			if (audioItem != null) {
        					cacheService.cancelDownload(audioItem.uri);
        					return true;
        				}
        			}
            		break;
           		case 14:
           		case 15:
           			playTrack(id);
					buildEventName();
					getActivityTitleForAnalytics();
           	    	return true;
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track, so another row's menu cannot pause the playing track.
				case 16:
					if (audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
					break;
				case 17:
					if (audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
					break;
				case 18:
					if (audioService != null
						&& playlist != null) {
						// The row's saved progress in the cache service is reset to 0. If the row
						// is the one playing, playback is stopped first. The list is redrawn only
						// when something changed and an adapter exists.
						boolean changed;
						if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (cacheService != null)
								cacheService.setProgress2(playlist.getUri(id), 0);
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(id), 0);
							changed = true;
						} else
							changed = false;
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        	if (adapter != null) {
				            	adapter.notifyDataSetChanged();
				            	return true;
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// Deletes the cached file through the bound service, or through an
							// explicit DELETE intent when it is not bound.
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
								return true;
	        			    }
        					intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    		    			intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", audioItem.uri);
        					startService(intent);
							return true;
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio169877_activity_title);

        // The controls stub is inflated with View.NO_ID, so it keeps the layout's own root id;
        // onToolbarSwatchReady later looks it up by the stub's id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

		// Capture button clicks
        if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
            stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

        // use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppInfo.getAppNameResId(this);
        boolean showingTrackInfoBackup;
        // Restores the track info fields, the pending fetch and the refresh flags. A pending fetch
        // counts as showing the dialog, so a fresh playlist load below uses a max age of 0 instead
        // of 24 hours.
        if (savedInstanceState != null) {
            showingTrackInfoBackup = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoBackup;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingTrackInfoBackup = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        	showingTrackInfoBackup = false;
        Intent intent = getIntent();
        if (intent != null) {
			pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track stays off for this screen; only the "AutoPlayTrack" extra
        // can start playback on its own.
        playFirstOnStart = false;
        // When the manager is not already busy, an expandable playlist is loaded asynchronously,
        // while a non-expandable one is built here from the resource arrays and shown at once. If
        // the manager is busy, its pending broadcast delivers the playlist instead.
        if (!Radio169877_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this,
			 	R.array.Radio169877_track_types, R.array.Radio169877_track_files);
        	if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, the allowed age of the saved playlist; 0 is passed
				// while track info is shown or being fetched.
				startPlaylistLoad(!showingTrackInfo && !showingTrackInfoBackup ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio169877/radio_playlist_601152_616791_169877";
				Playlist.PlaylistExpander loaded = expander.withTracks(this,
		 			R.array.Radio169877_track_files,
		 			R.array.Radio169877_track_titles,
		 			R.array.Radio169877_track_descriptions,
		 			R.array.Radio169877_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
        		refreshPlaylistView();
			}
		} else {
			// On a fresh start the flags are recomputed; after recreation they come from the saved
			// state. An expansion already running restarts the animation.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
				 	R.array.Radio169877_track_types, R.array.Radio169877_track_files);
				needRefreshAction = playlistExpandable;
		    }
			if (Radio169877_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	        rotation = display.getRotation();
	    }

		// -1 asks applyThemeColors for theme-derived colors until the toolbar palette supplies an
		// accent.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs are created once per id and reused, so these only build the shells;
	 * onPrepareDialog fills them on every show. trackInfoView is kept for filling and for saving
	 * the scroll position.
	 */
	@Override
	protected Dialog onCreateDialog(int id)	{
		Dialog dialog;
		switch (id)	{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
	   	        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	   	        dialog = new AlertDialog.Builder(this)
	   	        	.setTitle(R.string.track_info_dialog_title)
			        .setView(trackInfoView)
	   	        	.setPositiveButton(android.R.string.ok,
	   	        	new DialogInterface.OnClickListener() {
	   	        		@Override
	   	        		public final void onClick(DialogInterface dlg, int i) {
	   	        			showingTrackInfo = false;
	   	        		}
	   	        	})
			       	.setOnCancelListener(new DialogInterface.OnCancelListener() {
			       		@Override
	                   	public final void onCancel(DialogInterface dlg) {
		                   	showingTrackInfo = false;
		                }
			        }).create();
	   	        break;
	   	    case DIALOG_CONNECTING:
	            ProgressDialog progress = new ProgressDialog(this);
	            progress.setMessage(getString(R.string.getting_track_info));
	            progress.setIndeterminate(true);
	            // Cancelling the progress dialog cancels the running task and clears pendingItem,
	            // so a late result is not shown.
	            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public final void onCancel(DialogInterface dlg) {
	                	if (trackInfoTask != null) {
					 		trackInfoTask.cancel(true);
					 		trackInfoTask = null;
					 		pendingItem = null;
					 		removeDialog(DIALOG_CONNECTING);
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is always shown in the app bar with its icon; when sharing is disabled
		// it is removed.
		if (shareMenuEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if (shareItem != null) {
        			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			shareItem.setIcon(R.drawable.ic_share_black_24dp);
        		}
        	}
		} else
			menu.removeItem(R.id.share);
		// The refresh item exists only for expandable playlists. Its reference is stored for the
		// animation helpers, and a deferred animation request is started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
	    } else {
			refreshItem = null;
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
		// The task is cancelled so it cannot post a dialog to a destroyed screen; audioService is
		// dropped because the binding ends in onStop.
		if (trackInfoTask != null) {
	 		trackInfoTask.cancel(true);
	 		trackInfoTask = null;
	 	}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
        // The list position is saved before expanding, so refreshPlaylistView can scroll back
        // after the new playlist arrives.
        case R.id.refresh:
            savePlaybackState();
            startPlaylistExpand();
			String category = buildEventName();
			String label = getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            	handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
            	handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            	handled = true;
            }
            break;
		case R.id.share:
			String intentText = "";
			// The share text prefers the service's now playing text, unless it is the "no track"
			// string, plus the current item's URL; without a service track it uses the playlist's
			// current item, and at last the app name.
			if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					intentText = getString(R.string.listening_to, nowPlayingText);
                AudioItem nowPlayingItem = audioService.getCurrentItem();
                if (nowPlayingItem != null && nowPlayingItem.hasUrl()) {
					if (intentText.length() > 0)
        				intentText += " ";
					intentText += nowPlayingItem.uri;
				}
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
				intentText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (intentText.length() == 0)
				intentText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, intentText);
			startActivity(sendIntent);
			handled = true;
			break;
        // The shuffle items leave handled false, so the superclass is also asked and its answer
        // decides the return value.
        case R.id.shuffle_mode_off:
			setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
        case R.id.shuffle_mode_on:
			setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;
        }
        if (!handled && super.onOptionsItemSelected(item))
            return true;
        return handled;
	}

    @Override
	protected void onPause() {
		super.onPause();
		// State is saved on every pause, so the list position survives even if the process is
		// killed later.
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	    switch (id) {
	    case DIALOG_TRACK_INFO:
	    	// Each of the five sections (title aside) is shown with its heading and separator only
	    	// when its text is non-empty, and hidden otherwise, so a reused dialog never shows
	    	// text from a previous item.
	    	if (showingTrackInfo
	    		&& trackInfoView != null) {
		        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
		        if (titleView != null)
		        	titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		        View labelView = (View) trackInfoView.findViewById(R.id.artist_heading);
		        View separatorView = (View) trackInfoView.findViewById(R.id.artist_line);
		        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        	if (labelView != null)
		        		labelView.setVisibility(View.VISIBLE);
		        	if (separatorView != null)
		        		separatorView.setVisibility(View.VISIBLE);
		        	if (artistView != null) {
		        		artistView.setText(trackInfoArtist);
				        artistView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (labelView != null)
		        		labelView.setVisibility(View.GONE);
		        	if (separatorView != null)
		        		separatorView.setVisibility(View.GONE);
		        	if (artistView != null) {
				        artistView.setVisibility(View.GONE);
		        	}
		        }
		        labelView = (View) trackInfoView.findViewById(R.id.album_heading);
		        separatorView = (View) trackInfoView.findViewById(R.id.album_line);
		        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        	if (labelView != null)
		        		labelView.setVisibility(View.VISIBLE);
		        	if (separatorView != null)
		        		separatorView.setVisibility(View.VISIBLE);
		        	if (albumView != null) {
		        		albumView.setText(trackInfoAlbum);
				        albumView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (labelView != null)
		        		labelView.setVisibility(View.GONE);
		        	if (separatorView != null)
		        		separatorView.setVisibility(View.GONE);
		        	if (albumView != null) {
				        albumView.setVisibility(View.GONE);
		        	}
		        }
		        labelView = (View) trackInfoView.findViewById(R.id.year_heading);
		        separatorView = (View) trackInfoView.findViewById(R.id.year_line);
		        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
		        if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        	if (labelView != null)
		        		labelView.setVisibility(View.VISIBLE);
		        	if (separatorView != null)
		        		separatorView.setVisibility(View.VISIBLE);
		        	if (yearView != null) {
		        		yearView.setText(trackInfoYear);
				        yearView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (labelView != null)
		        		labelView.setVisibility(View.GONE);
		        	if (separatorView != null)
		        		separatorView.setVisibility(View.GONE);
		        	if (yearView != null) {
				        yearView.setVisibility(View.GONE);
		        	}
		        }
				labelView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
		        separatorView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        	if (labelView != null)
		        		labelView.setVisibility(View.VISIBLE);
		        	if (separatorView != null)
		        		separatorView.setVisibility(View.VISIBLE);
		        	if (shoutcastView != null) {
		        		shoutcastView.setText(trackInfoShoutcast);
				        shoutcastView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (labelView != null)
		        		labelView.setVisibility(View.GONE);
		        	if (separatorView != null)
		        		separatorView.setVisibility(View.GONE);
		        	if (shoutcastView != null) {
				        shoutcastView.setVisibility(View.GONE);
		        	}
		        }
		        labelView = (View) trackInfoView.findViewById(R.id.description_heading);
		        separatorView = (View) trackInfoView.findViewById(R.id.description_line);
		        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        	if (labelView != null)
		        		labelView.setVisibility(View.VISIBLE);
		        	if (separatorView != null)
		        		separatorView.setVisibility(View.VISIBLE);
		        	if (descriptionView != null) {
		        		descriptionView.setText(trackInfoDescription);
				        descriptionView.setVisibility(View.VISIBLE);
			    		final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			    		// Restore the scroll position once the dialog has been laid out
			    		if (scrollView != null)
			    			scrollView.post(new Runnable() {
			    				@Override
			    				public final void run() {
			    					scrollView.scrollTo(0, trackInfoScrollY);
			    				}
			    			});
		        	}
		        } else {
		        	if (labelView != null)
		        		labelView.setVisibility(View.GONE);
		        	if (separatorView != null)
		        		separatorView.setVisibility(View.GONE);
		        	if (descriptionView != null) {
				        descriptionView.setVisibility(View.GONE);
		        	}
		        }
	    	} break;
	    case DIALOG_CONNECTING: {
	    		// Chooses the info source from the parked item: a live stream uses its status
	    		// page, an asset file uses AssetInfoTask, and anything else uses UrlInfoTask on
	    		// the URI. Each path ends by removing the progress dialog and showing
	    		// DIALOG_TRACK_INFO on the main thread.
	    		final AudioItem audioItem = pendingItem;
	    		if (audioItem != null) {
	    			if (audioItem.type.isLive()) {
	    				// Live streams get their info from the Shoutcast status page, unless it failed before
	    				if (isNewHtml(audioItem.uri)) {
	    					pendingItem = audioItem;
	    					ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.ResultListener() {
	    						@Override
	    						public void onResult(ShoutcastInfo info) {
	    							// A null or empty result records the URI, so the next request
	    							// for this stream skips the network fetch and shows the basic
	    							// info at once.
	    							if (info == null || info == ShoutcastInfo.empty())
	    								lastBadHtml = audioItem.uri;
	    							loadTrackInfo(audioItem, info);
	    						}
	    					});
	    					trackInfoTask = shoutcastTask;
	    					shoutcastTask.execute(new String[] { audioItem.uri });
	    					break;
	    				}
	    				loadTrackInfo(audioItem, ShoutcastInfo.empty());
	    				break;
	    			}
	    			pendingItem = audioItem;
	    			TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
	    				@Override
	    				public void onTrackInfo(final TrackInfo info) {
	    					// Runs off the main thread, so only the field clears happen here and
	    					// the UI work is posted to the handler.
	    					trackInfoTask = null;
	    					pendingItem = null;
	    					if (handler != null)
	    						handler.post(new Runnable() {
	    							@Override
	    							public final void run() {
	    								removeDialog(DIALOG_CONNECTING);
	    								trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
	    								trackInfoAlbum = info != null ? info.album : null;
	    								trackInfoArtist = info != null ? info.artist : null;
	    								trackInfoYear = info != null ? info.year : null;
	    								trackInfoShoutcast = "";
	    								trackInfoDescription = audioItem.description;
	    								trackInfoScrollY = 0;
	    								showingTrackInfo = true;
	    								showDialog(DIALOG_TRACK_INFO);
	    							}
	    						});
	    				}
	    			};
	    			if (audioItem.isAsset()) {
	    				AssetInfoTask assetTask = new AssetInfoTask(listener);
	    				trackInfoTask = assetTask;
	    				try {
	    					String fileName = audioItem.uri;
	    					String folder = playlist != null ? playlist.folder : null;
	    					// The asset path is the playlist folder plus the URI. For example,
	    					// folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
	    					// folder leaves the URI alone.
	    					String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
	    					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
	    				} catch (IOException e) {
	    					e.printStackTrace();
	    					trackInfoTask = null;
	    					pendingItem = null;
	    					if (handler != null)
	    						handler.post(new Runnable() {
	    							@Override
	    							public final void run() {
	    								removeDialog(DIALOG_CONNECTING);
	    								setTrackInfo(audioItem, null);
	    								trackInfoScrollY = 0;
	    								showingTrackInfo = true;
	    								showDialog(DIALOG_TRACK_INFO);
	    							}
	    						});
	    				}
	    				break;
	    			}
	    			UrlInfoTask fileTask = new UrlInfoTask(listener);
	    			trackInfoTask = fileTask;
	    			fileTask.execute(new String[] { audioItem.uri });
	    		} else if (handler != null) {
	    			handler.post(new Runnable() {
	    				@Override
	    				public final void run() {
	    					removeDialog(DIALOG_CONNECTING);
	    				}
	    			});
	    		}
	    	} break;
	    default:
	    	break;
	    }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
           String[] permissions, int[] grantResults) {
        // The callback carries only the request code, so the track comes from
        // pendingRingtoneTrack. A denied or empty result does nothing, and the pending values are
        // cleared either way.
        switch (requestCode) {
        	case REQUEST_RINGTONE:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
        	case REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
        	case REQUEST_ALARM_SOUND:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneTrack = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's last status decides: EXPANDED triggers a new
		// expansion, SAVED a load with a 24-hour max age, and any other status nothing.
		if (playlistExpandable) {
    		AdManager.refresh();
			PlaylistStatus status = Radio169877_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is saved.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo
			&& trackInfoView != null) {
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

	@Override
	protected void onStart() {
		super.onStart();
		// Bindings and receivers are set up here and undone in onStop, so they exist only while
		// the screen is visible.
		streamType = PodcastPreferences.getPlayerType(this);
		// Bind to LocalService
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.mivorio.dev616791.app601152.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent("com.mivorio.dev616791.app601152.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Listen for broadcast messages
        if (audioReceiver == null)
        {
        	// All three receivers use LocalBroadcastManager, so they only get broadcasts sent
        	// within this process.
        	IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev616791.app601152.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	        	broadcastManager.registerReceiver(audioReceiver, filter);
	        }
        }
        if (ringtoneReceiver == null)
        {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	        	broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
        }
		if (playlistReceiver == null)
        {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.Radio169877.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169877.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169877.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio169877.PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	        	broadcastManager.registerReceiver(playlistReceiver, filter);
	        }
        }
		// Called here for a service still bound from earlier; a fresh bind refreshes again in
		// onServiceConnected.
		refreshPlayerUi();
	}

	@Override
	protected void onStop()	{
	    super.onStop();
	    if (blinkTimer != null)
	    	blinkTimer.stop();
	    if (timeCurrentView != null)
	    	timeCurrentView.setVisibility(View.VISIBLE);
		// An expandable playlist is saved when the manager is not already saving or expanding, so
		// playlist changes persist across stops.
		if (playlistExpandable
			&& !Radio169877_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
	    if (cacheSyncTask != null) {
	    	cacheSyncTask.cancel(true);
	    	cacheSyncTask = null;
	    }
		// Unbinds even if the connection callback has not yet run, since bindService registered
		// the connection; both flags are reset so onStart binds again.
		if (serviceBound || bindingRequested) {
			unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
	    	broadcastManager.unregisterReceiver(audioReceiver);
	    	audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
	    	broadcastManager.unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
        }
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so they are looked up again after the next start;
		// refreshPlayerUi reloads the title because the title field is null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
    protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
		// A vibrant color of -1 means the palette had none, so the controls background is left
		// unchanged.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
        applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (!"com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        	"com.mivorio.dev616791.app601152.SetRingtoneService.ERROR".equals(action);
	        }
	    }
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
			if ("com.mivorio.dev616791.app601152.Radio169877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, against the old playlist: true
				// when the service has no playlist or holds one same as the old one. The loaded
				// playlist keeps the old repeat and shuffle modes.
				boolean playFirst = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode defaultRepeatMode = playlist != null ? playlist.repeatMode : getRepeatModeDefault();
				Playlist.ShuffleMode defaultPlayerType = getPlaylistMode();
				Playlist newPlaylist = Radio169877_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultPlayerType;
					// restorePlaylist runs before the view refresh, so the service's current track
					// is already selected when the list is redrawn.
					restorePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (playFirst) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
						startBlinking();
				}
			} else if ("com.mivorio.dev616791.app601152.Radio169877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
            } else if ("com.mivorio.dev616791.app601152.Radio169877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// An expansion result follows the same path as a load, but without saving and
				// without refreshing the player UI, and it always stops the refresh animation.
				boolean playFirst = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode defaultRepeatMode = playlist != null ? playlist.repeatMode : getRepeatModeDefault();
				Playlist.ShuffleMode defaultPlayerType = getPlaylistMode();
				Playlist newPlaylist = Radio169877_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultPlayerType;
					restorePlaylist(playlist);
					refreshPlaylistView();
					if (playFirst) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev616791.app601152.Radio169877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev616791.app601152.Radio169877.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	// Broadcasts about a playlist other than this one are dropped, so this screen's
	    	// controls reflect only its own playlist.
	    	if (!isPlayingCurrentPlaylist())
	    		return;
        	if ("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED".equals(action)) {
        		String stateName = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.STATE");
        		int playerType = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0);
        		AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
        		switch (playerState) {
        			// Preparing shows the pause button early and resets the time to zero, so the
        			// controls respond before audio starts.
        			case Preparing: {
        					if (audioService != null)
        						setTrackTitle(audioService.getNowPlayingText());
					 		updatePlayPauseButtons(true);
					 		stopBlinking();
							if (seekBar != null)
        						seekBar.setProgress(0);
        					setTimeText("0:00");
        				}
						break;
					case Stopped: {
							resetProgress();
				 			updatePlayPauseButtons(false);
				 			stopBlinking();
    						// Stopping clears the title unless it is the "no track" message, so a
    						// stopped player shows no stale track name.
    						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
    							setTrackTitle("");
				 		}
				 		break;
					case Playing: {
							refreshPlayerUi();
					 		updatePlayPauseButtons(true);
					 		stopBlinking();
				 		}
					 	break;
        			case Paused: {
					 		updatePlayPauseButtons(false);
					 		startBlinking();
				 		}
					 	break;
        			default:
        				break;
        		}
        		// Every state change redraws the list, so rows reflect the new state of the
        		// current track.
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null)
        			adapter.notifyDataSetChanged();
        	} else if ("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED".equals(action)) {
        		if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormat.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(position));
				}
	        }
	        else if ("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the "no track" string.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else {
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
						// Keep the current message while stopped unless it is the "no track" text
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
	        } else if ("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("com.mivorio.dev616791.app601152.broadcast.ERROR".equals(action)) {
	        	// An error message replaces the title; a null message leaves the title as it was.
	        	String message = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");
        		if (message != null)
					setTrackTitle(message);
	        }
	    }
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be set before execute; doInBackground reads the host's playlist and services from
         * the background thread.
         */
        Radio169877 host;

		@Override
		protected final Object doInBackground(Object[] values) {
            Playlist currentPlaylist = host.playlist;
            boolean _refreshData = false;
            if (currentPlaylist != null && host.cacheService != null) {
                boolean cacheAllowed = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isAutoDownloadAllowed();
                if (host.audioService != null) {
                    // nowPlaying is the service's current item only when the service holds this
                    // playlist, and AudioItem.empty() otherwise.
                    boolean samePlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem nowPlaying = samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean matchesNowPlaying = item.matches(nowPlaying);
                            if (host.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(url);
                                // A cached flag without a file, or while caching is not allowed,
                                // is cleared. A DOWNLOADED state gains the cached flag if the file
                                // exists, and otherwise falls back to NONE.
                                if (cacheItem.cached) {
                                    boolean verified = cacheAllowed && host.cacheFileExists(cacheItem.fileName);
                                    if (!verified) {
                                        host.cacheService.setCacheFlag(url, false);
                                        _refreshData = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean verified = cacheAllowed && host.cacheFileExists(cacheItem.fileName);
                                    if (verified) {
                                        host.cacheService.setCacheFlag(url, true);
                                    } else {
                                        host.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    _refreshData = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED entry is queued with the service again only when
                                // auto-download is allowed and the item is downloadable and not
                                // live.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive())
                                        host.cacheService.queueDownload(item.uri);
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track is turned into STOPPED.
                                    if (!samePlaylist || !matchesNowPlaying) {
                                        host.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        _refreshData = true;
                                    }
                                }
                            }
                            // The row the service is on is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused; other player states leave it
                            // unchanged.
                            if (samePlaylist && matchesNowPlaying) {
                                if (host.audioService.isPlaying()) {
                                    host.cacheService.setStatus(url, host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    _refreshData = true;
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    _refreshData = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run. Rows whose cached file is
                    // verified, or that are neither cached nor DOWNLOADED, are skipped without
                    // marking a change.
                    int count = host.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (host.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean verified = cacheAllowed && host.cacheFileExists(cacheItem.fileName);
                                    if (verified) {
                                        continue;
                                    }
                                    host.cacheService.setCacheFlag(url, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean verified = cacheAllowed && host.cacheFileExists(cacheItem.fileName);
                                    if (verified) {
                                        host.cacheService.setCacheFlag(url, true);
                                    } else {
                                        host.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                _refreshData = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.cacheService;
            }
            // The result only says whether any entry changed; onPostExecute redraws the list just
            // then.
            return new Boolean(_refreshData);
        }

		@Override
        protected final void onCancelled() {}

		@Override
        protected final void onPostExecute(Object value) {
            Boolean _refreshData = (Boolean) value;
            // A task cancelled, for example by onStop, never touches the list.
            if (!isCancelled() && _refreshData && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
	}
}
