/*
 * Shows a radio playlist in a RecyclerView and drives playback through AudioService, which is
 * bound in onStart and unbound in onStop, while AudioCacheService handles downloads and cache
 * records. The list is either built from resource arrays in onCreate or loaded and expanded
 * asynchronously by Radio169875_PlaylistManager, whose broadcasts hand it back through the
 * manager's static current-playlist slot. Commands go to the services as startService intents, and
 * the services report back through local broadcasts that update the title, time, seek bar,
 * play/pause buttons and list rows. Context-menu actions set sounds after storage and
 * write-settings permission checks, share, cache, and show track info: a progress dialog's
 * preparation starts a lookup task, and its result fills the trackInfo fields shown by a second
 * dialog. Track-info, refresh and title state is written in onSaveInstanceState and read back in
 * onCreate.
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

public class Radio169875 extends MivorioActivity implements View.OnClickListener, 
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Dialog IDs for showDialog and onCreateDialog: OBTAINING_TRACK_INFO_DIALOG is the progress
	 * dialog whose onPrepareDialog step starts the lookup, and TRACK_INFO_DIALOG displays the
	 * trackInfo fields once the lookup reports back.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int OBTAINING_TRACK_INFO_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and resumes
	 * the pending sound request.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	// Context menu group IDs
	private static final int SET_RINGTONE_ID = 1;
	/**
	 * Besides grouping menu items, SET_RINGTONE_ID, SET_NOTIFICATION_SOUND_ID and
	 * SET_ALARM_SOUND_ID are passed as runtime-permission request codes, so
	 * onRequestPermissionsResult can tell which sound type was being set.
	 */
	private static final int SET_NOTIFICATION_SOUND_ID = 2;
	private static final int SET_ALARM_SOUND_ID = 3;
	private static final int SHARE_ID = 4;
	private static final int SHOW_TRACK_INFO_ID = 6;
	private static final int PLAY_TRACK_AND_SAVE_ID = 11;
	private static final int SAVE_IN_CACHE_ID = 12;
	private static final int CANCEL_CACHING_ID = 13;
	private static final int PLAY_TRACK_ID = 14;
	private static final int PLAY_CACHED_TRACK_ID = 15;
	private static final int PAUSE_TRACK_ID = 16;
	private static final int STOP_TRACK_ID = 17;
	private static final int RESET_TRACK_ID = 18;
	private static final int DELETE_FROM_CACHE_ID = 19;

	/**
	 * File name handed to the playlist manager for load, save and expand requests and to its
	 * createLoadIntent, so every path reads and writes the same stored list.
	 */
	private static final String LOCAL_PLAYLIST_NAME = "Radio169875_playlist.json";

	/**
	 * Static, so one checker is shared by every instance; isParentReachable is its only caller
	 * here.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	private int toolbarSwatchColor;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Inflated in onCreateDialog for TRACK_INFO_DIALOG; onPrepareDialog fills it and
	 * onSaveInstanceState reads the scroll view inside it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog: reset to 0 for each new lookup, read from the live
	 * scroll view when saving, and applied with a posted scrollTo after the description is filled.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what TRACK_INFO_DIALOG displays; each is saved and restored with
	 * the instance state, and a null or empty artist, album, year, Shoutcast or description string
	 * hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog is meant to be up; OK and cancel clear it, onPrepareDialog
	 * fills the views only while it is set, and onCreate uses it to request a playlist load with
	 * zero maximum age.
	 */
	boolean showingTrackInfo;

	/**
	 * Stays -1 until onCreate resolves it; it is used only to put the app name into fallback share
	 * text.
	 */
	int appNameId = -1;
	
	private MenuItem refreshItem;
	/**
	 * Volatile, so a write from another thread is seen by isNewHtml; a live item whose URI equals
	 * this value skips the Shoutcast fetch. It is saved and restored under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists so it survives
	 * through the saved instance state; the Stopped and now-playing handlers compare it with the
	 * no_track string.
	 */
	private String statusText;
	
	/**
	 * Group ID and track position kept while permission dialogs or the settings screen are up; -1
	 * means nothing is pending, and every path that finishes or abandons a request resets both
	 * fields together.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Created on the thread that builds the activity, which is the main thread, so runnables
	 * posted to it run there after the current callback returns.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;
	/**
	 * Bound in onStart or playTrack. On connect it takes the service instance from the binder's
	 * reference, refreshes the controls, and reconciles the service's playlist with this one
	 * before running any queued autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to AudioService, get the service instance from the binder
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			// Runs after audioService is set, because updateNowPlaying does nothing while it is
			// null.
			updateNowPlaying();

			// A service that is paused on this playlist gets the blinking time display, matching
			// the Paused broadcast handling.
			if (audioService != null && isPlayingPlaylist() &&
					audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			
			// There are three cases. A service with no tracks is given this playlist. A service
			// holding the same list per isSameAs keeps its own instance, which the activity and
			// adapter adopt so the current index and state are shared. A service holding a
			// different list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Autoplay runs only here or in refreshList, because playTrack needs a bound
				// service. An explicit track index from the launch intent wins over
				// autoPlayPending, which plays track 0, and both are cleared so the request runs
				// once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference, so playTrack binds
			// again when it finds serviceBound false.
			serviceBound = false;
		}
	};
	/**
	 * serviceStarted marks a bind that was requested but has not connected yet; onStop unbinds
	 * when either flag is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Feature switches read by onCreateContextMenu and onContextItemSelected; with a switch off,
	 * its menu entry is not added, and a selection of it does nothing but still returns true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * True when the track list loads through Radio169875_PlaylistManager rather than being built
	 * in onCreate; onRestart and onStop act only when it is set, and it is saved with the instance
	 * state.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Request to play track 0 once the playlist and the service are both ready; onCreate clears
	 * it, and refreshList or onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private MetadataTask pendingLoader;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * On connect, the shared cache file is selected first and then this activity's own cache file
	 * name is passed to mergeAndDeleteCache; on disconnect the bound flag and pendingLoader are
	 * cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to AudioCacheService, get the service instance from the binder
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.changeCacheFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio169875_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Builds the share text for one track. Album, track and year that are present follow the title
	 * in parentheses, separated by commas. Title "Song", album "Live", track "3" and year "1999"
	 * give "Song (Live, 3, 1999)"; a year alone gives "Song (1999)". The URL is appended after a
	 * space when the item asks for it, and it stands alone when there is no title. A null item, or
	 * one with neither title nor URL, gives an empty result; any other title goes through the
	 * listening_to format string.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		
		String title = "";
		if (item != null) {

			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				
				title = itemTitle;
	
				String album = item.album;
				// The value shown in the track slot between album and year is read from
				// item.artist.
				String albumTrack = item.artist;
				String albumYear = item.year;
				
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasTrack = (albumTrack != null && albumTrack.length() > 0);
				final boolean hasYear = (albumYear != null && albumYear.length() > 0);
	
				if (hasAlbum || hasTrack || hasYear) {
					// Album, track and year are in parentheses
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasTrack) {
							title += ", " + albumTrack;
						}
						if (hasYear) {
							title += ", " + albumYear;
						}
					} else if (hasTrack) {
						title += albumTrack;
						if (hasYear) {
							title += ", " + albumYear;
						}
					} else if (hasYear) {
						title += albumYear;
					}
					title += ")";
				}

				if (item.hasUrl()) {
					title = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				
			} else {
				String recordingTitle = item.uri;
				if (recordingTitle != null && recordingTitle.length() > 0) {
					title = item.uri;
				}
			}
		}
		
		return title.length() > 0 ? Radio169875.this.getString(R.string.listening_to, title) : "";
		
	}

	/**
	 * Each tick flips currentTimeView between visible and invisible. It is started when playback
	 * on this list is paused, and stopped, with the view forced visible, on Preparing, Stopped,
	 * Playing and in onStop.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Cancelled and dropped in onStop, so a sync does not outlive the bindings it reads.
	 */
	private CacheSyncTask syncTask;
	
	/**
	 * Records the request first so the permission callbacks can find the track later. Without
	 * storage permission, either a rationale dialog runs before the system request or the request
	 * goes straight out, with the group ID as request code. With permission already granted the
	 * sound is set at once: SET_ALARM_SOUND_ID with position 4 calls setAsSound(4, TYPE_ALARM),
	 * and the pending pair is cleared.
	 */
	private void setRingtoneWithPermission(int overwriteId, int which) {
		// Save information in case of permission and storage permission dialog
		pendingPermissionRequest = overwriteId;
		pendingPermissionType = which;

		if (ActivityCompat.checkSelfPermission(Radio169875.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Both buttons share this listener; only the positive button
								// continues, and negative or any other value abandons the request.
								switch (id) {
								case Dialog.BUTTON_POSITIVE:
									// Uses the stored field rather than the method argument, since
									// this runs later from the dialog.
									ActivityCompat.requestPermissions(Radio169875.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionRequest);
									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						});
			} else {

				// No explanation required; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						overwriteId);
			}
		} else {

			// Permission has already been granted
			switch (overwriteId) {
			case SET_RINGTONE_ID:
				setAsSound(which, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_SOUND_ID:
				setAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_SOUND_ID:
				setAsSound(which, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Clearing here is needed because, with the permission already granted, no result
			// callback will arrive to do it.
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Overwritten by applyToolbarTheme; tintColor keeps this starting value only when no custom
	 * color is given and the toolbar_theme attribute does not resolve.
	 */
	private int tintColor = -536870913;
	private int accentColor = -536870913;
	
	/**
	 * A customColor of -1 asks for the text color of the themed toolbar context; any other value
	 * is used as given. The accent color starts equal to the tint and is replaced by the theme's
	 * accent when the attribute resolves, with the tint as fallback. The play, pause and stop
	 * icons and the title and time text are then tinted, skipping views that are absent.
	 */
	private void applyToolbarTheme(int customColor) {
		
		if (customColor == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				customColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
				tintColor = customColor;
			}
		} else {
			tintColor = customColor;
		}
		accentColor = tintColor; // Default is to use same color for both
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, themeResId), tintColor);
		}
		
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(tintColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(tintColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

	}
	
	/**
	 * Before API 23 there is no runtime write-settings grant, so permission is assumed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * Stores the pending pair, then asks the user. The positive button opens the system
	 * write-settings screen for this package with startActivityForResult, and onActivityResult
	 * continues from there; negative or cancel drops the request.
	 */
	private void requestWriteSettingsPermission(int overwriteId, int which) {
		
		pendingPermissionRequest = overwriteId;
		pendingPermissionType = which;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev616791.app601152"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
	
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
			});
	}
	
	/**
	 * Checks run in order: external storage mounted, playlist present, position valid with an
	 * item, item not live, and for ringtones a phone radio. Each failure shows a long toast and
	 * stops. Otherwise SetRingtoneService is started with the item, the playlist folder and the
	 * sound type, and it reports back through SetRingtoneReceiver.
	 */
	private void setAsSound(int which, int type) {
		
		// Do not allow setting ringtone without external storage
		boolean readyForExternal = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			readyForExternal = true;
		}
		if (!readyForExternal) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		final Playlist p = this.playlist;
		if (p != null) {

			// isValidIndex guards getItem, so a position outside the list gives the
			// could-not-get-item toast.
			final AudioItem item = p.isValidIndex(which) ? p.getItem(which) : null;
			if (item != null) {

				if (item.type.isLive()) {

					// Disallow setting live streams
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;


				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					
					// Do not allow ringtones on non-telephone devices
					Toast.makeText(this,
							getString(R.string.unable_to_set_ringtone_on_wifi),
							Toast.LENGTH_LONG).show();
					return;

				} else {
					final Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER",
							p.folder);
					intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, getString(
						R.string.error_could_not_get_selected_item),
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Maps a RingtoneManager type to its display string. Every caller here passes one of the three
	 * listed types, and anything else throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int which) {
		String typeString;
		switch (which) {
		case RingtoneManager.TYPE_RINGTONE:
			typeString = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeString = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeString = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + which);
		}
		return typeString;
	}

	/**
	 * Looks the view up lazily; if the layout has no time view, the text is dropped.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is stored before the view lookup, so the title survives even with no view.
	 * playTrack and onStop null trackTitleView, which forces a fresh lookup here and also tells
	 * updateNowPlaying to set the title again.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Null or empty messages show nothing.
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

	/**
	 * Writes the mode to both the activity's playlist and the service's playlist, which may be the
	 * same object, then persists it under PLAYLIST_MODE with a synchronous commit. A toast follows
	 * only when a message is given, as for the shuffle indicator button.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Unlike shuffle, the service is told through setRepeatMode instead of by writing its playlist
	 * field; the mode is persisted under REPEAT_MODE.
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

	/**
	 * False when the cache service is not bound or the name is empty; otherwise it checks the
	 * cache service's path on disk. CacheSyncTask calls it from its worker thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Track index from the AutoPlayTrack launch extra, -1 when absent; it is consumed once by
	 * onServiceConnected or refreshList.
	 */
	private int autoPlayTrack = -1;
	private boolean blinkVisible = false;

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int itemPosition) {
		if (itemPosition < 0) {
			return;
		}
		
		playTrack(itemPosition);
		
		// Analytics event name and item
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The playlist's current index moves first, even when no service is bound. The item comes from
	 * the adapter, and without it or the service nothing else happens; otherwise the playlist goes
	 * to the service and a play intent for the position is started. serviceBound may be false
	 * while audioService is still set after a disconnect, so the same intent is used to bind
	 * again, and onServiceConnected then refreshes the controls.
	 */
	private void playTrack(int itemPosition) {
		Playlist p = this.playlist;
		if (p != null) {
			p.setCurrentIndex(itemPosition);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(itemPosition) : null;
		if (item != null && audioService != null) {

			audioService.setPlaylist(p);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", itemPosition);
			startService(serviceIntent);
			
			// Nulled so that updateNowPlaying, called directly or via onServiceConnected, sets the
			// new track's title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}
	
	// Context menu items are told apart by their group ID; the item ID holds the track position
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// -1 means the item carries no track position, so it goes to the superclass.
		final int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
		// Write-settings access is checked before storage permission; without it the settings
		// screen is requested, and the storage check resumes from onActivityResult.
		case SET_RINGTONE_ID:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(SET_RINGTONE_ID, itemId);
				} else {
					requestWriteSettingsPermission(SET_RINGTONE_ID, itemId);
				}
			}
			return true;

		case SET_NOTIFICATION_SOUND_ID:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(SET_NOTIFICATION_SOUND_ID, itemId);
				} else {
					requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_ID, itemId);
				}
			}
			return true;

		case SET_ALARM_SOUND_ID:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(SET_ALARM_SOUND_ID, itemId);
				} else {
					requestWriteSettingsPermission(SET_ALARM_SOUND_ID, itemId);
				}
			}
			return true;

		// The share text comes from buildNowPlayingText. When that is empty, as for an item with
		// neither title nor URI, the listening_to string with the app name is used instead.
		case SHARE_ID:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					final AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						String title = buildNowPlayingText(item);
						if (title.length() == 0) {
							title = Radio169875.this.getString(R.string.listening_to,
									AppInfo.getAppName(Radio169875.this, appNameId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, title);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;

		// pendingItem must be set before showDialog, because onPrepareDialog for the progress
		// dialog reads it to pick and start the lookup.
		case SHOW_TRACK_INFO_ID:
			if (playlist != null) {
				final AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					trackItem.type.isLive();
					pendingItem = trackItem;
					showDialog(OBTAINING_TRACK_INFO_DIALOG);
				}
			}
			return true;

		// Both play variants take the same path through playTrack.
		case PLAY_TRACK_ID:
		case PLAY_CACHED_TRACK_ID:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		// Only a downloadable, non-live item qualifies. A PendingIntent is built that later starts
		// AudioService with the PLAY action for this position, carrying the playlist id, the
		// manager's action prefix, the title and a nested PendingIntent that reloads the stored
		// playlist, so playback can start after the download. Each PendingIntent takes a new
		// IdGenerator request code, so it does not match one created earlier.
		case PLAY_TRACK_AND_SAVE_ID:
			if (playlist != null) {
				final AudioItem item = playlist.getItem(itemId);
				if (item != null && item.isDownloadable() && !item.type.isLive()) {

					// Play the item once it has been downloaded
					final int autoplayRequestId = IdGenerator.next();
					final Playlist autoplayPlaylist = playlist;
					final String autoplayTitle = item.title;

					final Intent autoplayIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.PLAY", null,
							this, AudioService.class);
					autoplayIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", itemId);
					autoplayIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
					if (autoplayPlaylist != null) {
						autoplayIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_ID",
								autoplayPlaylist.id);
					}
					// Add info needed to recreate playlist
					autoplayIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX",
							Radio169875_PlaylistManager.getActionPrefix());

					if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
						autoplayIntent.putExtra("com.mivorio.dev616791.app601152.extra.TITLE", autoplayTitle);
					}

					final Intent playlistLoadIntent = Radio169875_PlaylistManager.createLoadIntent(this,
							LOCAL_PLAYLIST_NAME);
					autoplayIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(),
									playlistLoadIntent, 0));

					final PendingIntent pendingIntent = PendingIntent.getService(
							this, autoplayRequestId, autoplayIntent, 0);
					if (pendingIntent != null) {
						// A bound cache service starts the download directly; otherwise the same
						// request goes out as a DOWNLOAD intent with autoplay on.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item.uri, false, true, pendingIntent);
						} else {
							final Intent intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;

		// Queues the download on the bound cache service, or sends a DOWNLOAD intent with autoplay
		// off when unbound.
		case SAVE_IN_CACHE_ID:
			if (playlist != null) {
				final AudioItem item = playlist.getItem(itemId);
				if (item != null && item.isDownloadable() && !item.type.isLive()) {
					
					if (audioCacheService != null) {
						audioCacheService.queueDownload(item.uri);
					} else {
						final Intent intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item.uri);
						intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;

		// Needs the bound cache service; there is no intent fallback here.
		case CANCEL_CACHING_ID:
			if (playlist != null && audioCacheService != null) {
				final AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			return true;

		// Deletes through the bound cache service, or sends a DELETE intent when unbound.
		case DELETE_FROM_CACHE_ID:
			if (playlist != null) {
				final AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(item.uri);
					} else {
						final Intent intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
			}
			return true;
			
		// Acts only when the row is the current track of the list the service is playing; for any
		// other row nothing happens.
		case PAUSE_TRACK_ID:
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				final Intent serviceIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			return true;
			
		case STOP_TRACK_ID:
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				final Intent serviceIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			return true;

		// For the track the service is on, playback stops and the saved progress goes to 0. For
		// any other track only the progress is reset, which needs the cache service. The adapter
		// redraws when either happened.
		case RESET_TRACK_ID:
			if (audioService != null && playlist != null) {

				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Order matters here. The broadcast manager is needed by onStart's receivers, the controls
	 * stub is inflated before the buttons are looked up, and the recycler view and layout manager
	 * exist before refreshList can fill them.
	 */
	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		// Get local broadcaster
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// setup toolbar
		setToolbarTitle(R.string.Radio169875_activity_title);
		
        // Setup music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

		// Setup recycler view
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes in content do not change the layout size
		// of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameResId(this);
		}

		// Set when a lookup was under way at save time; together with showingTrackInfo it requests
		// a playlist load with zero maximum age.
		boolean gettingTrackInfo = false;
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			lastBadHtml = icicle.getString("LastBad7Html");
			AudioItem savedItem = icicle.getParcelable("GettingTrackInfo");
			if (savedItem != null) {
				pendingItem = savedItem;
				gettingTrackInfo = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// A refresh spinner that was wanted but not yet shown is deferred again until
			// onCreateOptionsMenu finds the refresh item.
			refreshInProgress = icicle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		
		// Restore any track to autoplay
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// Get playlist from file or create it if it does not exist yet
		if (!Radio169875_PlaylistManager.isLoadingOrExpanding(this)) {

			// No playlist file exists
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio169875_track_types,
					R.array.Radio169875_track_files);
			// An expandable list loads asynchronously through Radio169875_PlaylistManager. It
			// arrives with the PLAYLIST_LOADED broadcast, or is rebuilt on PLAYLIST_NOT_LOADED,
			// and playlist stays null until then. A non-expandable list is built here from the
			// resource arrays.
			if (playlistExpandable) {

				refreshNeeded = true;

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, the same value onRestart passes as
				// a literal.
				final long MAX_ONLINE_AGE = 24 * 60 * 60 * 1000;
				long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : MAX_ONLINE_AGE;
				loadPlaylist(maxAge);

			} else {
				
				// Build the play list from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				// The expander path and the track arrays are the same ones expandPlaylist uses, so
				// both routes build the list from the same resources.
				expander.path = "Radio169875/radio_playlist_601152_616791_169875";
				Playlist.PlaylistExpander trackExpander = expander.withTracks(this,
						R.array.Radio169875_track_files,
						R.array.Radio169875_track_titles,
						R.array.Radio169875_track_descriptions,
						R.array.Radio169875_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				// The class name becomes the playlist id, the same id that expandPlaylist sets.
				trackExpander.id = this.getClass().getName();
				playlist = trackExpander.build();

				// Fill the list
				refreshList();
			}
		} else {
			
			// On a first start the expandable check runs here; after recreation the saved flags
			// are kept.
			if (icicle == null) {
				
				// Trigger refresh at first start
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio169875_track_types,
						R.array.Radio169875_track_files);
				refreshNeeded = playlistExpandable;				
			}
			// If the menu is not built yet, showRefreshItem defers the spinner through
			// refreshInProgress.
			if (Radio169875_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// adjust volume controls to music only
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// onDelayedAdLoad loads the same content ad layout again.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// Save info to check if phone rotation changed
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);		
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarTheme(-1);

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio169875_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	/**
	 * The share item is forced into the action bar when shareVisible is set. The refresh item
	 * stays only when refreshNeeded is set, and a spinner deferred earlier starts now that
	 * refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Items that leave handled false go on to the superclass: both shuffle items after the mode is
	 * set, repeat items when there is no playlist, and unknown IDs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		
		boolean handled = true;
		switch (menuItem.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				final Intent serviceIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);						
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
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
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			// Prefers the service's now-playing text, skipping the no_track placeholder, plus the
			// current item's URI when it has one. Without a service track it uses the playlist's
			// current item, and with nothing found it falls back to the app name. For example,
			// text "Song" and URI "u" give listening_to("Song") followed by " u".
			String title = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(Radio169875.this.getString(R.string.no_track))) {
					title = Radio169875.this.getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				final AudioItem item = playlist.getCurrentItem();
				title = buildNowPlayingText(item);
			}
			if (title.length() == 0) {
				title = Radio169875.this.getString(R.string.listening_to,
						AppInfo.getAppName(Radio169875.this, appNameId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(shareIntent);
			break;
		case R.id.refresh:
			// The list position is saved before the expansion replaces the list.
			savePlaybackState();
			expandPlaylist();
			
			// Analytics event name and item
			getEventName();
			getActivityTitleForAnalytics();
			break;
		default:
			handled = false;
			break;
		}
		
		boolean result;
		if (handled) {
			result = true;
		} else {
			result = super.onOptionsItemSelected(menuItem);
		}
		return result;
	}

	/**
	 * refreshInProgress true means a spinner is wanted but the menu item does not exist yet;
	 * onCreateOptionsMenu calls back here once it does.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Clears the deferred flag too, so a later menu rebuild does not restart the spinner.
	 */
	private void hideRefreshProgress() {
		// Stop progress indicator for refresh
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so that refreshList can scroll back to the same row.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
	
	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled and the pending item dropped before the activity goes
		// away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored because canWriteSettings is checked directly. When access is
		// granted, the stored request continues with the storage-permission step; otherwise it is
		// dropped.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only lists loaded through the manager are refreshed. An EXPANDED status starts a new
		// expansion and returns, and a SAVED status reloads the file with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio169875_PlaylistManager.getStatus(this);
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
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {

		super.onSaveInstanceState(icicle);
		
		// pendingItem is written only while a lookup is pending, which is how onCreate tells that
		// one was under way.
		if (pendingItem != null) {
			icicle.putParcelable("GettingTrackInfo", pendingItem);
		}
		icicle.putString("LastBad7Html", lastBadHtml);
		icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live scroll view only while the dialog shows;
		// otherwise no TrackInfoScrollY key is written and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		icicle.putString("TrackInfoTitle", trackInfoTitle);
		icicle.putString("TrackInfoAlbum", trackInfoAlbum);
		icicle.putString("TrackInfoArtist", trackInfoArtist);
		icicle.putString("TrackInfoYear", trackInfoYear);
		icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		icicle.putString("TrackInfoDescription", trackInfoDescription);
		icicle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		icicle.putBoolean("NeedRefreshAction", refreshNeeded);
		icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save track name
		icicle.putString("StatusText", statusText);

	}

	/**
	 * True only when the service is bound and its playlist is the same list as this activity's per
	 * isSameAs; the play/pause state, now-playing updates and every AudioService broadcast handler
	 * depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Priority is the activity's playlist, then the service, then SEQUENTIAL; the persisted
	 * PLAYLIST_MODE value is not read here.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
		
	}

	/**
	 * Fixed-name preference file that holds the shuffle and repeat modes, separate from
	 * getPreferences, which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev616791.app601152.AudioActivity", 0);
	}
	
	/**
	 * Saves the first fully visible row, or 0 when none is, plus the playlist's player state and
	 * current index when a playlist exists.
	 */
	private void savePlaybackState() {
		
		// Remember list position and track selected
		if (layoutManager != null) {
			int currentVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentVisibleItem == RecyclerView.NO_POSITION) {
				currentVisibleItem = 0;
			}
		
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Update time as text, and if needed, as percentage for slider
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Reposts itself every 1000 ms while the service is playing and stops once it is not;
			// a position of -1 shows 0:00. It posts on the seek bar when one is known, otherwise
			// on the time view.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * refreshNeeded keeps the refresh item in the menu; both flags are saved with the instance
	 * state.
	 */
	private boolean refreshInProgress;
	private boolean refreshNeeded;

	/**
	 * Exactly one of play and pause is made visible; pause shows only while playing and while the
	 * service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		
		boolean showPause = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Call this only when the seek bar should reveal the current position
	private void updateNowPlaying() {
		// Nothing happens unless the service is on this playlist. The title is set only when
		// trackTitleView was nulled, and a progressUpdater chain starts when playing; the
		// play/pause buttons are refreshed either way.
		if (audioService != null && this.isPlayingPlaylist()) {
			if (audioService.hasTrack()) { // Reveal current position
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int currentPosition = audioService.getPosition();
				setCurrentTimeText((currentPosition != -1) ? TimeFormat.format(currentPosition) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager service to load the stored file, passing the maximum age; the outcome
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeInMillis) {

		final Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169875.PlaylistManager.action.LOAD", null, this,
				Radio169875_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", LOCAL_PLAYLIST_NAME);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/**
	 * The newly built list goes into the manager's static slot before the EXPAND intent is sent,
	 * together with the resource array IDs and a request to save after expanding.
	 * PLAYLIST_EXPANDED or an expansion ERROR then stops the spinner started here.
	 */
	private void expandPlaylist() {
		
		final Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169875.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio169875_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio169875/radio_playlist_601152_616791_169875";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		final Playlist newPlaylist = expander.build();
		Radio169875_PlaylistManager.setCurrentPlaylist(newPlaylist);
		
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169875_track_files);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169875_track_titles);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169875_track_descriptions);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169875_track_types);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", LOCAL_PLAYLIST_NAME);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved row. A pending autoplay runs only when the service is stopped, or paused on another
	 * list; being paused on this list or playing anything skips it. Either way the request is
	 * cleared.
	 */
	private void refreshList() {
		
		if (recyclerView == null) {
			return;
		}
		
		// create and set the adapter for the recycler view to use
		if (recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio169875));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		
		// Scroll to last-used position
		final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int lastIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}
		
		// Handle pending autoplay request
		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {
			
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (!audioService.isStopped() && (!audioService.isPaused() || playing)) {
					// Do nothing if not ready to accept a new track, or if already playing the right one
				} else {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;

			} else if (autoPlayPending) {

				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (!audioService.isStopped() && (!audioService.isPaused() || playing)) {
					// Do nothing if not ready to accept a new track, or if already playing the right one
				} else {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Goes through the manager's static slot, as expandPlaylist does; the PLAYLIST_SAVED reply
	 * needs no action.
	 */
	private void savePlaylist() {

		final Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169875.PlaylistManager.action.SAVE", null,
				this, Radio169875_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", LOCAL_PLAYLIST_NAME);
		Radio169875_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hand a newly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a list other than the activity's, it is left alone unless that
		// list is the same as newPlaylist. In that case the service's current index is kept when
		// its item still matches the service's current item; otherwise the item is looked up in
		// newPlaylist by object and then by URI. For example, a service on "b" at index 2, with
		// "b" at index 5 in the new list, sets index 5. The player state is copied and the list
		// handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentService = servicePlaylist.getCurrentIndex();
					if (currentService == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentService), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentService = newPlaylist.indexOf(serviceItem);
							if (currentService == -1) {
								currentService = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							currentService = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentService)) {
						newPlaylist.setCurrentIndex(currentService);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Checked through the static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The request code is the group ID set in setRingtoneWithPermission. On a grant the stored
	 * position is passed to setAsSound, and an empty or denied result does nothing. The pending
	 * pair is cleared after any result, including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case SET_RINGTONE_ID: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}	
		
		case SET_NOTIFICATION_SOUND_ID: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}	
		
		case SET_ALARM_SOUND_ID: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}	
		
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		
		}

		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * A swatch of -1 leaves the controls' background as it is; the text color goes to
	 * applyToolbarTheme, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Each entry's group ID names the action and its item ID is the row position, the pair that
	 * onContextItemSelected reads back. The track-info entry needs a non-null item, and the
	 * ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemPosition) {
		
		if (playlist != null && playlist.isValidIndex(itemPosition)) {

			final AudioItem item = playlist.getItem(itemPosition);
			if (item != null) {

				menu.setHeaderTitle(item.title);
				
				menu.add(
						SHOW_TRACK_INFO_ID,
						itemPosition, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(SET_RINGTONE_ID, itemPosition,
						0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(SET_NOTIFICATION_SOUND_ID,
						itemPosition, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(SET_ALARM_SOUND_ID,
						itemPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_ID, itemPosition, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reconciles cache records with files on disk and with the service's playback state, on a
	 * worker thread; activity must be set before execute. The loops check isCancelled between
	 * items, and onPostExecute redraws the list only when something changed and the task was not
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

		Radio169875 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Boolean doInBackground(Object... arg0) {
			
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {

				boolean cacheEnabled = NetworkState.isCacheAllowed();
				boolean autoDownload = NetworkState.isAutoDownloadAllowed();

				if (activity.audioService != null) {

					final boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service plays another list, each row is compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem playingItem = isPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean isPlaying = item.matches(playingItem);
							if (activity.audioCacheService.isCached(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {

									// Drop the saved mark if the file is gone or caching is off
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setCacheFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									// This was downloaded, so see if it still exists
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCacheFlag(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								// Read from the cacheItem fetched at the top of this iteration.
								CacheItem.CacheState newState = cacheItem.state;
								if (autoDownload && newState == CacheItem.CacheState.QUEUED) {

									// Start caching queued item
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((newState == CacheItem.CacheState.PLAYING ||
										newState == CacheItem.CacheState.STREAMING) &&
										(!isPlaylist || !isPlaying)) {

									// This is a previously playing item
									activity.audioCacheService.setStatus(url,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// Update state for playing item
							if (isPlaylist && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {

					// No service, so only check the cached files
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isCached(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									// A flagged file that is still present needs no change, so
									// continue skips the changed mark.
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setCacheFlag(url, false);
								} else {
									// Records that are neither flagged nor DOWNLOADED are left
									// unchanged.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCacheFlag(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed) {

			if (!isCancelled()) {
				
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the button value; the cancel
	 * listener covers back presses and outside touches.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, 
			DialogInterface.OnCancelListener cancelListener) {
		
		new android.support.v7.app.AlertDialog.Builder(this)
       		.setMessage(message)
       		.setPositiveButton(android.R.string.ok, onClickListener)
       		.setNegativeButton(android.R.string.cancel, onClickListener)
       		.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Item whose details are being fetched. It is saved as a parcel under GettingTrackInfo so a
	 * lookup can restart after recreation, and it is cleared when the result is shown or the
	 * lookup fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, cancelled by the progress dialog's cancel and by onDestroy.
	 */
	TrackInfoTask pendingTask;

	/**
	 * The audio service is bound only when it is neither bound nor already requested. cacheBound
	 * takes bindService's return value, so a failed bind is tried again on the next start. Each
	 * receiver is registered only while its field is null, and onStop unregisters and nulls it, so
	 * repeated starts do not register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Set playback mode from prefs
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Start and bind the audio service if not started
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			final Intent serviceIntent = new Intent(
					"com.mivorio.dev616791.app601152.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection,
					Context.BIND_AUTO_CREATE);

		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev616791.app601152.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Listen for audio service updates
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev616791.app601152.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Listen for SetRingtoneService updates
		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}
		}
		
		// Listen for PlaylistManager updates
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev616791.app601152.Radio169875.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev616791.app601152.Radio169875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev616791.app601152.Radio169875.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev616791.app601152.Radio169875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev616791.app601152.Radio169875.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}

		// Update play time
		updateNowPlaying();
	}


	/**
	 * Undoes onStart after stopping the blinking display. Cached views are dropped so they are
	 * looked up again, and the refresh spinner is hidden.
	 */
	@Override
	protected void onStop() {

		super.onStop();
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// An expandable playlist that is not up to date is written to LOCAL_PLAYLIST_NAME;
		// a save or expansion under way skips the write.
		if (playlistExpandable) {
			if (!Radio169875_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Stop listening to audio service
		if (serviceBound || serviceStarted) {
			// serviceStarted alone also leads here, which releases a bind that has not connected
			// yet.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Stop listening for audio service updates
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop listening for SetRingtone updates
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Stop listening for PlaylistManager updates
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Nulling trackTitleView makes the next updateNowPlaying set the title afresh.
		trackTitleView = null;
		seekBar = null;

		// Stop progress indicator for refresh
		hideRefreshProgress();
	}


    /**
     * Play hands this playlist to the service and starts its current index, or 0 when there is no
     * playlist; the index may be -1 when nothing is current, as the share code tests.
     */
    @Override
	public void onClick(View view) {
		
		if (view != null) {
	        final int buttonId = view.getId();
			if (buttonId == R.id.play) {

				// Start or restart playing
				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					final Intent serviceIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);

					// Analytics event name and item
					getEventName();
					getActivityTitleForAnalytics();
				}
					
			} else if (buttonId == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}

			} else if (buttonId == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}

			} else if (buttonId == R.id.prev) {
				
				// While the service plays this list, the step goes to the service; otherwise only
				// the list's own cursor moves and the rows redraw.
				if (this.isPlayingPlaylist()) {
					final Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				
			} else if (buttonId == R.id.next) {
				
				if (this.isPlayingPlaylist()) {
					final Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			} else if (buttonId == R.id.indicator_shuffle) {
	
				// Toggles between SEQUENTIAL and SHUFFLE starting from getPlaylistMode, with a
				// toast for the new state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (buttonId == R.id.indicator_repeat) {
				
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
				// counts as OFF, so the next mode is ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	 * Registered in onStart for the service's local broadcasts; the whole handler is skipped
	 * unless the service is on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Show status message for current sound only
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED".equals(action)) {
				final String playerState = intent
						.getStringExtra("com.mivorio.dev616791.app601152.extra.STATE");
				intent.getIntExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant, since Enum.valueOf throws for
				// a null or unknown name.
				switch (AudioService.PlayerState.valueOf(playerState)) {
				case Preparing:
					
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
					
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// On Stopped the title is blanked unless it already shows no_track.
					if (statusText != null &&
							!statusText.equals(Radio169875.this.getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
					
				case Playing:
					
					// Show updated playing text
					updateNowPlaying();
					updatePlayPauseButtons(true);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;

				default:
					break;
				}

				// Update the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED".equals(action)) {

				// Update current position
				if (seekBar != null) {
					// Position from the SEEK_POSITION extra, 0 when absent, formatted the same way
					// as in progressUpdater.
					final int position = intent.getIntExtra(
							"com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					final int position = intent.getIntExtra(
							"com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormat.format(position));
				}
				
			} else if ("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String message = intent
						.getStringExtra("com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped and the title is not no_track, which keeps the blank title that the
				// Stopped handler set.
				if (message == null || message.length() == 0) {
					message = Radio169875.this.getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						statusText != null &&
						!statusText.equals(Radio169875.this.getString(R.string.no_track))) {
					message = "";
				}
				setTrackTitle(message);

			} else if ("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED".equals(action)) {

				// Nothing needed here

			} else if ("com.mivorio.dev616791.app601152.broadcast.ERROR".equals(action)) {
				
				// A null error message leaves the title unchanged.
				final String errorMessage = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart; both actions are accepted without any change to the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET".equals(action)) {
		
				// Nothing to do
		
			} else if ("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR".equals(action)) {
			
				// Nothing to do
			}
		}
	}
	
	
    /**
     * Handles results from Radio169875_PlaylistManager. The playlist itself passes through the
     * manager's static pending slot, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev616791.app601152.Radio169875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            	// Taken before playlist is replaced: true when the service has no list or holds
            	// one that is the same as the old list.
            	boolean playingCurrent = audioService != null &&
            			(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            	
            	Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            	Playlist.ShuffleMode shuffle = getPlaylistMode();

            	final Playlist savedPlaylist = Radio169875_PlaylistManager.getCurrentPlaylist();
            	if (savedPlaylist != null) {

            		// Repeat carries over from the list shown until now, and shuffle comes from
            		// getPlaylistMode.
            		playlist = savedPlaylist;
            		playlist.repeatMode = repeat;
            		playlist.shuffleMode = shuffle;
            		// The service is synced first, then the adapter, and then the loaded list is
            		// written back through savePlaylist.
            		syncServicePlaylist(playlist);
            		
            		// Setup adapter with this playlist.
            		refreshList();
            		savePlaylist();

            		// A service that had no list, or had the old one, takes the new instance even
            		// when syncServicePlaylist returned early.
            		if (playingCurrent) {
            			audioService.setPlaylist(playlist);
            			audioService.playerType = 3;
            		}
            		updateNowPlaying();

            		// A service paused on this list gets the blinking time display again.
            		if (audioService != null &&
            				isPlayingPlaylist() &&
            				audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            			if (blinkHelper != null) {
            				blinkHelper.start();
            			}
            		}
            	}

            	
            } else if ("com.mivorio.dev616791.app601152.Radio169875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	
        		// Create it fresh
        		expandPlaylist();

            } else if ("com.mivorio.dev616791.app601152.Radio169875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	
            	// Same hand-over as for PLAYLIST_LOADED but without the save, since the expand
            	// request already asked for one.
            	boolean playingCurrent = audioService != null &&
            			(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            	
            	Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            	Playlist.ShuffleMode shuffle = getPlaylistMode();

            	final Playlist newPlaylist = Radio169875_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {

            		playlist = newPlaylist;
            		playlist.repeatMode = repeat;
            		playlist.shuffleMode = shuffle;
            		syncServicePlaylist(playlist);
            		
            		// Setup adapter with this playlist.
            		refreshList();

            		if (playingCurrent) {
            			audioService.setPlaylist(playlist);
            			audioService.playerType = 3;
            		}
            	}
            	
        		// Stop refresh indicator
        		hideRefreshProgress();

            } else if ("com.mivorio.dev616791.app601152.Radio169875.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // nothing special to do
            	
            } else if ("com.mivorio.dev616791.app601152.Radio169875.PlaylistManager.broadcast.ERROR".equals(action)) {

            	// The STATUS extra must name a PlaylistStatus constant. Only an expansion error
            	// has a visible effect, which is stopping the spinner; load and save errors are
            	// ignored.
            	final String errorKey = intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS");
            	if (errorKey != null) {
            		switch (PlaylistStatus.valueOf(errorKey)) {
                	case ERROR_LOADING:
                		break;
                	case ERROR_SAVING:
                		break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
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

    /**
     * A device without a TelephonyManager counts as having telephony; otherwise any phone type
     * other than PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || (telephonyManager != null && telephonyManager
        	.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * Each dialog is created once per ID and reused until removeDialog. The progress dialog's
	 * cancel listener cancels the task, clears the pending item and removes the dialog, but only
	 * while a task is pending.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		
		Dialog dialog;
		switch (dialogId) {
			case OBTAINING_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(OBTAINING_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			case TRACK_INFO_DIALOG: {
		
				LayoutInflater li = LayoutInflater.from(this);
				// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
		
				// OK and cancel both clear showingTrackInfo, so onPrepareDialog and the saved
				// state stop treating the dialog as open.
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									showingTrackInfo = false;
								}
							}
							)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
	
						})
					.create();
		
				break;
			}
			default: {
				dialog = super.onCreateDialog(dialogId);
			}
		}
		return dialog;
	}

	// Fill the track info fields from the item and any Shoutcast details
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		// For a live stream, the song title, when present, follows the item title after a blank
		// line. The Shoutcast block lists status, current and unique listeners, peak, maximum and
		// bitrate on separate lines. The comparison with empty() is by reference. For example,
		// "Jazz FM" with song "Blue" gives "Jazz FM", an empty line, then "Blue". Artist, album
		// and year are cleared.
		String shoutcastTitle;
		if (info != null && info != ShoutcastInfo.empty()) {
			String delimiter = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + delimiter + delimiter + info.getSongTitle()
					: item.title;
			shoutcastTitle =
					getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delimiter +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + delimiter +
					getString(R.string.metadata_max_listeners, info.maxListeners) + delimiter +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastTitle = "";
		}
		trackInfoShoutcast = shoutcastTitle;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Pending state is cleared on the calling thread, and the dialog work is posted to the
	 * handler, so it runs on the main thread after the current callback. The progress dialog is
	 * removed first, the fields are filled and the scroll reset, and only then is
	 * TRACK_INFO_DIALOG shown, since its preparation reads those fields.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		
		// Clear any pending state
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
			
					// Allow showing the dialog again
					removeDialog(OBTAINING_TRACK_INFO_DIALOG);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					
					// Show the dialog
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		
		super.onPrepareDialog(dialogId, dialog);
		// For TRACK_INFO_DIALOG, each of the artist, album, year, Shoutcast and description
		// sections is shown with heading, rule and text when its field is non-empty and hidden
		// otherwise; a missing title shows track_has_no_title.
		switch (dialogId) {
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
						getString(R.string.track_has_no_title));
				}

				View labelView = (View) trackInfoView.findViewById(R.id.artist_heading);
				View lineView = (View) trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = (View) trackInfoView.findViewById(R.id.album_heading);
				lineView = (View) trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = (View) trackInfoView.findViewById(R.id.year_heading);
				lineView = (View) trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Show description in scrollable box
				labelView = (View) trackInfoView.findViewById(R.id.description_heading);
				lineView = (View) trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out; it is
							// applied only when the description section is visible.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case OBTAINING_TRACK_INFO_DIALOG:
			final AudioItem item = pendingItem;
			// With no item there is nothing to look up: the dialog is removed, with a toast, on a
			// later handler turn, after this prepare call returns.
			if (item == null) {
				if (handler != null) {
					handler.post(new Radio169875TrackInfoFailedRunnable(this));
				}
			} else if (item.type.isLive()) {
				// A live stream's Shoutcast details are fetched only when its URL differs from
				// lastBadHtml. Otherwise the dialog shows with ShoutcastInfo.empty().
				if (isNewHtml(item.uri)) {
					pendingItem = item;
					// pendingTask holds the Shoutcast task so cancel and onDestroy can stop it;
					// the listener receives the item to show with the result.
					final ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new Radio169875ShoutcastResultListener(this, item));
					pendingTask = shoutcastInfoTask;
					shoutcastInfoTask.execute(new String[]{item.uri});
				} else {
					showTrackInfo(item, ShoutcastInfo.empty());
				}
			} else {

				// A non-live item is read either from an asset file descriptor or from its URI, by
				// a task that reports to Radio169875TrackInfoLoadedCallback.
				pendingItem = item;
				final TrackInfoTask.Listener metadataListener = new Radio169875TrackInfoLoadedCallback(this, item);

				if (item.isAsset()) {
					
					AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
					pendingTask = assetInfoTask;
					try {
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The playlist folder prefixes asset paths: folder "radio" and URI "a.mp3"
						// open "radio/a.mp3", and a null or empty folder uses the URI alone.
						if (folder != null && !"".equals(folder)) {
							path = folder + "/" + path;
						}
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						// If the asset cannot be opened, the pending state is cleared and
						// Radio169875TrackInfoPlaceholderRunnable is posted for the item instead.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Radio169875TrackInfoPlaceholderRunnable(this, item));
						}
					}
				} else {
					UrlInfoTask urlInfoTask = new UrlInfoTask(metadataListener);
					pendingTask = urlInfoTask;
					urlInfoTask.execute(new String[]{item.uri});
				}
			}
			break;
		default:
		}
	}
	
	/**
	 * A null value never counts as new; while lastBadHtml is null, every non-null value does.
	 */
	private boolean isNewHtml(String value) {
		return value != null && !value.equals(lastBadHtml);
	}
}
