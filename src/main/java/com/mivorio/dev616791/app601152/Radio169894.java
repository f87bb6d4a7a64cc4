/*
 * Shows a playlist of radio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a second binding to AudioCacheService. The playlist field is the shared
 * state. It is built from resource arrays, or loaded and expanded by Radio169894_PlaylistManager,
 * which returns it through a static shared playlist and a local broadcast. It is pushed into the
 * service on connection, on play and after each load. onStart binds both services and registers
 * three local receivers, and onStop undoes each step and saves the list. Row menus open a track
 * info dialog, set ringtone, notification or alarm sounds after permission steps, share tracks, or
 * manage cache downloads.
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
 * Passes itself as all three listeners when refreshPlaylistView creates the PlaylistAdapter, so
 * row clicks arrive in onItemClick and row menus in onCreateContextMenu. As View.OnClickListener
 * it serves the play, pause and stop buttons wired in onCreate.
 */
public class Radio169894 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy. onStop unbinds
	 * without clearing it, so a non-null value does not by itself mean the service is still bound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the return value of bindService from onStart, then true on connection; onStop unbinds
	 * only when it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * The custom view of dialog 2, created in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Text of the track info dialog (id 2). It is filled by setTrackInfo for live items or by the
	 * TrackInfoTask listener for the others, read by onPrepareDialog, and carried across
	 * recreation through onSaveInstanceState and onCreate. An empty or null field hides its
	 * section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. onContextItemSelected sets it before showDialog(3),
	 * onPrepareDialog reads it to start the task, and a finished or failed fetch clears it. It is
	 * saved as a parcelable and read back in onCreate.
	 */
	AudioItem pendingItem;
	/**
	 * Background task for the pending fetch; the progress dialog's cancel listener and onDestroy
	 * cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Url of the last live item whose lookup gave no stream details. It is volatile, written from
	 * a posted runnable and read in onPrepareDialog. A later request for the same url skips the
	 * network lookup and shows empty details at once.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the track arrays need the playlist manager. The list
	 * then comes from load or expand broadcasts, onRestart reloads it and onStop saves it.
	 * Otherwise onCreate builds the list in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the list and the service are present; onServiceConnected
	 * or refreshPlaylistView consumes it, whichever runs with both available.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh starts before the options menu exists, so onCreateOptionsMenu can expand
	 * the refresh action later. It is kept across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is up; its OK and cancel listeners clear it, and onCreate reads it to
	 * load the list with no age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * onServiceConnected may replace this with the service's own instance, so both then share one
	 * current index and state.
	 */
	private Playlist playlist;
	private MetadataTask playbackLoaderTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate looks up the app name resource; share text falls back to that name.
	 */
	int appNameId = -1;
	/**
	 * Pending sound request, kept across the rationale dialog, the system settings screen and the
	 * permission callback. The code is 1, 2 or 3 for ringtone, notification or alarm, matching the
	 * context menu groups, and pendingIndex is the track row. Both return to -1 whenever the
	 * request ends or is refused.
	 */
	private int permissionRequestCode = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the control icons and text. applyToolbarTheme overwrites it, except when called
	 * with -1 and no toolbar theme attribute resolves; then this initial value stays.
	 */
	private int iconColor = -536870913;
	private int tintedColor = -536870913;
	/**
	 * audioServiceBound turns true only in onServiceConnected. bindRequested marks a bindService
	 * call whose connection may not have arrived yet. onStart binds only when neither is set,
	 * playTrack binds when the first is false, and onStop unbinds when either is set.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Blink phase: the visibility the next tick will give the time view.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row to start, taken from the AutoPlayTrack extra of the launching intent; -1 means none. It
	 * is cleared once used, whether or not playback started.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs after each bind. The service comes from the binder's serviceReference, which may
		// yield null, and each later step checks for that.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				// Paused playback is shown by a blinking time display
				startBlinking();
			}
			// When the service already has a non-empty list that isSameAs ours, the activity
			// adopts the service's instance and gives it to the adapter, so the rows show the
			// service's current index and state. When the service has no list or an empty one,
			// ours is pushed in. A different non-empty list is left alone here.
			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist != null && activePlaylist.size() != 0) {
					if (playlist.isSameAs(activePlaylist)) {
						playlist = activePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						// Update status in list for any items that are playing
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// An explicit autoplay row wins over autoPlayPending. Both are cleared so a later
				// reconnect does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Switches the service to audio_cache.dat before passing the activity's own file name
			// to mergeAndDeleteCache; this runs on every connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.changeCacheFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio169894_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			playbackLoaderTask = null;
		}
	};

	// Toggles the visibility of the current time display while paused
	private BlinkTimer blinkerTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies the current phase and then flips it, so the view alternates
			// between visible and invisible until stopBlinking or onStop shows it again.
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * "Song" with artist "A" and year "1999" gives "Song (A, 1999)"; with no extras it gives just
	 * "Song". A shareable track gets " " plus its url appended. With no title the url alone is
	 * used, and with neither the text is empty. A non-empty text is passed through the
	 * listening_to string; an empty one is returned as it is.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String text = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Extras are joined with ", " in the order artist, album, year, and empty ones are
				// skipped. For example, album "B" and year "2001" with no artist give "Song (B,
				// 2001)".
				if (haveArtist || haveAlbum || haveYear) {
					text = title + " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				if (track.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += track.uri;
				}
			} else {
				// Use the track url
				String name = track.uri;
				// A track without a title takes uri without the hasUrl check, so any non-empty uri
				// is used here.
				if (name != null && name.length() > 0) {
					text = track.uri;
				}
			}
		}
		return text.length() > 0 ? getString(com.mivorio.dev616791.app601152.R.string.listening_to, text) : "";
	}

	/**
	 * Second step of setting a sound, reached once WRITE_SETTINGS is held. The code and row are
	 * stored first so the dialog, onRequestPermissionsResult and onActivityResult can finish the
	 * request later. If storage permission is already granted, it calls setSoundFromTrack at once
	 * and clears the pending state. Otherwise it asks for the permission, first through a
	 * rationale dialog when the system says one should be shown.
	 */
	private void requestSoundPermission(int supportRequestCode, int itemIndex) {
		permissionRequestCode = supportRequestCode;
		pendingIndex = itemIndex;
		int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (perm != PackageManager.PERMISSION_GRANTED) {
			boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (show) {
				showConfirmDialog(
					getString(com.mivorio.dev616791.app601152.R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								// Any button other than positive, including the default case,
								// drops the pending request. The positive branch asks with the
								// stored code, so the answer returns to onRequestPermissionsResult
								// under 1, 2 or 3.
								default:
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									pendingIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Radio169894.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode
									);
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							pendingIndex = -1;
						}
					}
				);
				return;
			}
			// No rationale is needed, so the request goes out directly; the pending state stays
			// set until onRequestPermissionsResult clears it.
			ActivityCompat.requestPermissions(
				this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				supportRequestCode
			);
			return;
		}
		// Permission is already held: code 1, 2 or 3 maps to the ringtone, notification or alarm
		// type, and other codes do nothing.
		switch (supportRequestCode) {
		case 1:
			setSoundFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setSoundFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setSoundFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		permissionRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks the manager service to load the saved JSON list. The age limit is in milliseconds, as
	 * the extra's name says; callers pass 86400000 (one day) or 0. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver answers the latter by expanding
	 * from resources.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.action.LOAD", null, this, Radio169894_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169894_playlist.json");
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Pending state is cleared first. The dialog work is then posted to uiHandler so it runs on
	 * the main thread whichever thread delivers the result. That work removes progress dialog 3
	 * before dialog 2 is shown with its scroll reset to the top.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A null or empty result records the url, so the next info request for it
					// skips the lookup; the url is not written again when it already matches.
					if ((info == null || info == ShoutcastInfo.empty()) && isDifferentFromLastBad(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Writes the mode to our list and to the service's list, which may be a separate instance. It
	 * then stores the mode name under PLAYLIST_MODE with a synchronous commit. The toast appears
	 * only for non-empty text, so menu calls pass null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist pl;
		if (audioService != null) {
			pl = audioService.getPlaylist();
		} else {
			pl = null;
		}
		if (pl != null) {
			pl.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Follows the same pattern as setPlaylistMode: the service gets the mode through
	 * setRepeatMode, our list gets it directly, and REPEAT_MODE stores its name.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * ShoutcastInfo.empty() is compared by identity, so only that exact instance or null means
	 * no stream details. Then the shoutcast text is empty and its section is hidden. Artist, album
	 * and year are blanked for the same reason.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String text;
		if (info != null && info != ShoutcastInfo.empty()) {
			String sep = System.getProperty("line.separator");
			// With a song title, the dialog title gets two line separators and then the song. For
			// example, "Station One" and "Tune" give "Station One", an empty line, then "Tune". An
			// empty song title leaves the item title alone.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
			// Builds five lines. The first is online or offline, chosen by a non-zero status. The
			// others are current and unique listeners, peak, maximum and bitrate, each filled into
			// its string resource.
			text = getString(info.status != 0 ? com.mivorio.dev616791.app601152.R.string.metadata_status_online : com.mivorio.dev616791.app601152.R.string.metadata_status_offline)
				+ sep
				+ getString(com.mivorio.dev616791.app601152.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ sep
				+ getString(com.mivorio.dev616791.app601152.R.string.metadata_peak_listeners, info.peakListeners)
				+ sep
				+ getString(com.mivorio.dev616791.app601152.R.string.metadata_max_listeners, info.maxListeners)
				+ sep
				+ getString(com.mivorio.dev616791.app601152.R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			text = "";
		}
		trackInfoShoutcast = text;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers the dialog being cancelled without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only while the service plays our list, play
	 * otherwise. Views are looked up lazily, and missing ones are skipped.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean ok = isPlaying && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev616791.app601152.R.id.play);
		}
		if (playButton != null) {
			if (ok) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev616791.app601152.R.id.pause);
		}
		if (pauseButton != null) {
			if (ok) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Whether the cached file for the given local path exists
	private boolean isCacheFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
	}

	// True if the url is not the one that last failed to return shoutcast info
	private boolean isDifferentFromLastBad(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Used when WRITE_SETTINGS is missing. Confirming opens the system screen for this package
	 * with request code 50. onActivityResult then checks the grant again and, if it now holds,
	 * moves on to requestSoundPermission with the stored code and row.
	 */
	private void requestWriteSettingsPermission(int supportRequestCode, int itemIndex) {
		permissionRequestCode = supportRequestCode;
		pendingIndex = itemIndex;
		showConfirmDialog(
			getString(com.mivorio.dev616791.app601152.R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev616791.app601152"));
						startActivityForResult(intent, 50);
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					pendingIndex = -1;
				}
			}
		);
	}

	/**
	 * Hands a freshly loaded list to the service while keeping the playing track. If the service's
	 * list isEqualTo the playlist field, no index is carried over. If the service's list is not
	 * the same list as the new one, the method returns and the service keeps its own. Otherwise
	 * the index is the service list's current index while that still points at the service's
	 * current item. Failing that, it is the item's position in the new list, found by item and
	 * then by uri.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.isEqualTo((Object) playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						// Find the playing track in the new playlist, by item and then by url
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							index = newPlaylist.indexOf(track);
							if (index == -1) {
								index = newPlaylist.indexOfUri(track.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state whenever the method did not return
				// early above.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast, created on the first call, and only replaces its text; null or empty text
	 * shows nothing.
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

	/**
	 * Tints the play, pause and stop icons with SRC_IN and colors the title and time text. A color
	 * of -1 means the color is taken from the text color of the toolbar_theme attribute; if that
	 * attribute does not resolve, the previous iconColor is used. tintedColor is then the theme's
	 * accent color, with iconColor as the fallback.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int toolbarThemeRes = ThemeUtils.resolveAttr(this, com.mivorio.dev616791.app601152.R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}
		tintedColor = iconColor;
		int toolbarThemeRes = ThemeUtils.resolveAttr(this, com.mivorio.dev616791.app601152.R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			tintedColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, toolbarThemeRes), iconColor);
		}
		ImageView button = (ImageView) findViewById(com.mivorio.dev616791.app601152.R.id.play);
		if (button != null) {
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(com.mivorio.dev616791.app601152.R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(com.mivorio.dev616791.app601152.R.id.track_title);
		if (title != null) {
			title.setTextColor(iconColor);
		}
		TextView time = (TextView) findViewById(com.mivorio.dev616791.app601152.R.id.time_current);
		if (time != null) {
			time.setTextColor(iconColor);
		}
		ImageView stop = (ImageView) findViewById(com.mivorio.dev616791.app601152.R.id.stop);
		if (stop != null) {
			stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist, an item at the row, not a
	 * live stream, and telephony for ringtones. Each failure shows a long toast and stops. On
	 * success SetRingtoneService receives the item, the playlist folder and the type, and it
	 * reports through the RINGTONE_SET or ERROR broadcast.
	 */
	private void setSoundFromTrack(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track;
				if (playlist.isValidIndex(position)) {
					track = playlist.getItem(position);
				} else {
					track = null;
				}
				if (track != null) {
					if (track.type.isLive()) {
						Toast.makeText(this, getString(com.mivorio.dev616791.app601152.R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.mivorio.dev616791.app601152.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, com.mivorio.dev616791.app601152.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, com.mivorio.dev616791.app601152.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(
			this,
			getString(
				com.mivorio.dev616791.app601152.R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)
			),
			Toast.LENGTH_LONG
		).show();
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.mivorio.dev616791.app601152.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Sets the index on our list first so the service receives the list already positioned, then
	 * starts the play action with the same index. Nothing happens when the adapter has no item at
	 * the row or there is no service reference. trackTitleView is cleared because updatePlaybackUi
	 * sets the title only while that view is null, so the next refresh reads the now-playing text
	 * again.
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
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;
			// After onServiceDisconnected or onStop the reference can outlive the binding, so the
			// service is bound again; onServiceConnected then refreshes the UI in place of the
			// call below.
			if (!audioServiceBound) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * statusText keeps the last title so it survives recreation and lets the receivers compare it
	 * with the no_track text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.mivorio.dev616791.app601152.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only the three RingtoneManager types used by the context menu are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			id = com.mivorio.dev616791.app601152.R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = com.mivorio.dev616791.app601152.R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = com.mivorio.dev616791.app601152.R.string.alarm_sound;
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

	/**
	 * Rebuilds the list from resources through the manager. The playlist passed to
	 * setSharedPlaylist carries path, source, shuffle mode, id and a repeat mode of OFF, and is
	 * built without withTracks. The manager receives the four resource arrays and is told to save
	 * the result to the JSON file. The PLAYLIST_EXPANDED handler later reapplies the previous
	 * repeat mode, and setRefreshActive shows progress until stopRefresh.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio169894_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio169894/radio_playlist_601152_616791_169894";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio169894_PlaylistManager.setSharedPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev616791.app601152.R.array.Radio169894_track_files);
		expandIntent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev616791.app601152.R.array.Radio169894_track_titles);
		expandIntent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev616791.app601152.R.array.Radio169894_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev616791.app601152.R.array.Radio169894_track_types);
		expandIntent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169894_playlist.json");
		expandIntent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		setRefreshActive();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the listIndex row saved by savePlaylistPosition, or row 0 when none was saved.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev616791.app601152.R.layout.audio_list_row_radio169894));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play starts only when the service is stopped, or when it is paused on a different
		// list. In all other cases the request is dropped so paused playback of this list is not
		// restarted. The index request is always consumed; autoPlayPending survives only when no
		// index was given and it was false already.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preference file, separate from getPreferences, where the scroll row and current
	 * track are kept.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev616791.app601152.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of preference: our list's mode, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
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
	 * Stores the first fully visible row, or 0 when no row is fully visible, for
	 * refreshPlaylistView to scroll back to. When a list exists it also stores the player state
	 * name and the current index. commit writes synchronously, and nothing is saved before the
	 * layout manager exists.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Guard used by receivers and buttons. It is true only when the service is bound and playing a
	 * list that isSameAs says is ours.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The timer can stop on its invisible phase, so the time view is forced visible again.
	 */
	private void stopBlinking() {
		if (blinkerTimer != null && currentTimeView != null) {
			blinkerTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Below API 23 WRITE_SETTINGS needs no runtime grant, so the result is true; from 23 on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		// A null TelephonyManager counts as telephony being present, so the ringtone entry stays
		// available.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Without a phone type the device can't use ringtones
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows refresh progress by expanding the refresh item's action view. Before
	 * onCreateOptionsMenu has found that item, the flag is set instead, and the menu calls this
	 * again once the item exists.
	 */
	private void setRefreshActive() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// Start the progress once the refresh action exists
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.mivorio.dev616791.app601152.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the action view if present and always clears the pending flag, so a finished
	 * refresh is not shown again when the menu is rebuilt.
	 */
	private void stopRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Refreshes title, time and buttons only when the service plays our list. The title is written
	 * only while trackTitleView is null, which means on first use or after playTrack or onStop
	 * cleared it. While playing, this starts progressRunnable one second later.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The list is placed in the manager's shared slot before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.action.SAVE", null, this, Radio169894_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169894_playlist.json");
		Radio169894_PlaylistManager.setSharedPlaylist(playlist);
		startService(saveIntent);
	}

	private void startBlinking() {
		if (blinkerTimer != null) {
			blinkerTimer.start();
		}
	}

	/**
	 * Negative rows are ignored; any other index goes to playTrack.
	 */
	@Override
	public final void onItemClick(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}
		playTrack(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
	 * the item id carries the row, which onContextItemSelected reads back. With the default flags
	 * only info, for a non-null item, and share appear; the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, com.mivorio.dev616791.app601152.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.mivorio.dev616791.app601152.R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, itemIndex, 0, com.mivorio.dev616791.app601152.R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, itemIndex, 0, com.mivorio.dev616791.app601152.R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, itemIndex, 0, com.mivorio.dev616791.app601152.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, itemIndex, 0, com.mivorio.dev616791.app601152.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev616791.app601152.R.string.Radio169894_activity_title);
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
		return getResources().getStringArray(com.mivorio.dev616791.app601152.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen. The result code is not used;
	 * canWriteSettings decides, and a grant continues with the storage permission step for the
	 * stored request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingIndex != -1) {
					requestSoundPermission(permissionRequestCode, pendingIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play pushes our list and starts the play action at its current index, or 0 without a list.
	 * Prev and next go to the service only while it plays our list; otherwise they move our list's
	 * cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
		case com.mivorio.dev616791.app601152.R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case com.mivorio.dev616791.app601152.R.id.pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case com.mivorio.dev616791.app601152.R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case com.mivorio.dev616791.app601152.R.id.prev:
			if (isPlaybackActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				// No service running, so just show a visual indication that the button was pressed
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
			break;
		case com.mivorio.dev616791.app601152.R.id.next:
			if (isPlaybackActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				// No service running, so just show a visual indication that the button was pressed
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
			break;
		case com.mivorio.dev616791.app601152.R.id.indicator_shuffle:
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev616791.app601152.R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev616791.app601152.R.string.audio_shuffle_is_off));
			}
			break;
		case com.mivorio.dev616791.app601152.R.id.indicator_repeat:
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a list the mode counts as OFF, so
			// the first tap picks ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev616791.app601152.R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev616791.app601152.R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev616791.app601152.R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The item id is the row and the group id is the action; an id of -1 goes to the superclass.
	 * Every group handled in the switch ends with true, even when its checks fail and nothing
	 * happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// The info is fetched in onPrepareDialog of dialog 3, which reads pendingItem, so
		// pendingItem has to be set before showDialog.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem selected = playlist.getItem(position);
				if (selected != null) {
					selected.type.isLive();
					pendingItem = selected;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		case 1:
			// Set ringtone from selected track
			if (ringtoneEnabled) {
				// Setting a sound needs two grants in turn: WRITE_SETTINGS first, then storage.
				// Groups 2 and 3 follow the same path.
				if (canWriteSettings()) {
					requestSoundPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2:
			// Set notification sound from selected track
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestSoundPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3:
			// Set alarm sound from selected track
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestSoundPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		case 4:
			// Share track name and URI
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						// When the track yields no text, the share text falls back to listening_to
						// filled with the app name.
						String text = buildNowPlayingText(track);
						if (text.length() == 0) {
							text = getString(com.mivorio.dev616791.app601152.R.string.listening_to, AppInfo.getAppName(this, appNameId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, com.mivorio.dev616791.app601152.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, com.mivorio.dev616791.app601152.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 11:
			// Download selected track and play it when done
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null && track.isDownloadable() && !track.type.isLive()) {
					// Two codes from IdGenerator keep the play and load PendingIntents apart from
					// earlier ones, because PendingIntents whose intents differ only in extras and
					// that share a request code are treated as the same.
					int requestCode = IdGenerator.next();
					Playlist current = playlist;
					String title = track.title;
					// The play intent carries the row, player type 3, the list id, the manager's
					// action prefix, the title if it is non-empty, and a PendingIntent that
					// reloads the saved JSON list.
					Intent playIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
					if (current != null) {
						playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_ID", current.id);
					}
					playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX", Radio169894_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TITLE", title);
					}
					Intent loadIntent = Radio169894_PlaylistManager.createLoadIntent(this, "Radio169894_playlist.json");
					playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (service == null) {
						Toast.makeText(this, com.mivorio.dev616791.app601152.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service gets the call directly. Otherwise the DOWNLOAD action
					// starts the service with the same uri and autoplay intent.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(track.uri, false, true, service);
					} else {
						Intent intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", track.uri);
						intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT", service);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;
		case 12:
			// Download selected track
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null && track.isDownloadable() && !track.type.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.queueDownload(track.uri);
						return true;
					}
					Intent intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", track.uri);
					intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			break;
		case 13:
			// Cancel download of selected track
			if (playlist != null && audioCacheService != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
					return true;
				}
			}
			break;
		case 14:
		case 15:
			// Start selected track
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause selected track
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
		case 17:
			// Stop selected track
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
		case 18:
			// Reset selected track
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
					}
					refresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(position), 0);
					refresh = true;
				}
				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			// Delete cached copy of selected track
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(track.uri);
						return true;
					}
					Intent intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", track.uri);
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

	/**
	 * The control stub is inflated before the buttons are looked up, so views from radio_controls
	 * can be found.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched before onStart, which registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.mivorio.dev616791.app601152.R.string.Radio169894_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(com.mivorio.dev616791.app601152.R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(com.mivorio.dev616791.app601152.R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			musicControls.setInflatedId(-1);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev616791.app601152.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev616791.app601152.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(com.mivorio.dev616791.app601152.R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(com.mivorio.dev616791.app601152.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameResId(this);
		}
		boolean restoringTrackInfo;
		// Restores dialog text and flags. A pending fetch also counts as restoring track info, so
		// the list below is loaded with no age limit.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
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
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Only the AutoPlayTrack extra is used; autoPlayPending starts false on every
			// creation.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is not already loading, an expandable list is loaded from the saved JSON,
		// and a plain one is built here from the four resource arrays and shown at once. If a load
		// is running, its broadcast delivers the list. A fresh start then only works out the
		// expandable flags, and an expansion in progress shows refresh progress again.
		if (!Radio169894_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				com.mivorio.dev616791.app601152.R.array.Radio169894_track_types,
				com.mivorio.dev616791.app601152.R.array.Radio169894_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload right away when track info is being shown or fetched
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio169894/radio_playlist_601152_616791_169894";
				Playlist.PlaylistExpander resources = expander.withTracks(
					this,
					com.mivorio.dev616791.app601152.R.array.Radio169894_track_files,
					com.mivorio.dev616791.app601152.R.array.Radio169894_track_titles,
					com.mivorio.dev616791.app601152.R.array.Radio169894_track_descriptions,
					com.mivorio.dev616791.app601152.R.array.Radio169894_track_types
				);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getPlaylistMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.id = getClass().getName();
				playlist = resources.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start during a load, both flags follow Playlist.isExpandable; after
				// recreation the saved values stay.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
					this,
					com.mivorio.dev616791.app601152.R.array.Radio169894_track_types,
					com.mivorio.dev616791.app601152.R.array.Radio169894_track_files
				);
			}
			if (Radio169894_PlaylistManager.isExpanding(this)) {
				setRefreshActive();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev616791.app601152.R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarTheme take the icon color from the toolbar theme;
		// onToolbarSwatchReady may apply another color later.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows the track info view, kept in trackInfoView so onPrepareDialog can fill it
	 * each time it appears. Dialog 3 is the indeterminate progress shown while the info is
	 * fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev616791.app601152.R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(com.mivorio.dev616791.app601152.R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int whichButton) {
									showingTrackInfo = false;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(com.mivorio.dev616791.app601152.R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress stops the task and removes dialog 3, so the next
						// request builds it again; nothing happens when no task is pending.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				}
			);
			return progress;
		default:
			return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * The share item is forced onto the action bar when enabled and removed otherwise. The refresh
	 * item is kept only for expandable lists, and a refresh that started before the menu existed
	 * is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.mivorio.dev616791.app601152.R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(com.mivorio.dev616791.app601152.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.mivorio.dev616791.app601152.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.mivorio.dev616791.app601152.R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.mivorio.dev616791.app601152.R.id.refresh);
			if (progressWhenReady) {
				setRefreshActive();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev616791.app601152.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev616791.app601152.R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels the fetch and drops the service reference; unbinding is left to onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The refresh entry saves the scroll row first so the rebuilt list can scroll back to it. The
	 * shuffle entries leave handled false, so the superclass also receives them after the mode is
	 * set.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case com.mivorio.dev616791.app601152.R.id.goto_current_track:
			Toast.makeText(this, com.mivorio.dev616791.app601152.R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case com.mivorio.dev616791.app601152.R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case com.mivorio.dev616791.app601152.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case com.mivorio.dev616791.app601152.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case com.mivorio.dev616791.app601152.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case com.mivorio.dev616791.app601152.R.id.share: {
			String text = "";
			// With a current track, the share text is the service's now-playing text inside
			// listening_to, unless that text is no_track, then a space and the url when hasUrl.
			// Without a current track it is the list's current item through buildNowPlayingText.
			// If all of that is empty, the app name is used.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(com.mivorio.dev616791.app601152.R.string.no_track))) {
					text = getString(com.mivorio.dev616791.app601152.R.string.listening_to, title);
				}
				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += track.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(com.mivorio.dev616791.app601152.R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(share);
			handled = true;
			break;
		}
		case com.mivorio.dev616791.app601152.R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case com.mivorio.dev616791.app601152.R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case com.mivorio.dev616791.app601152.R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item) ? true : false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row and state each time the activity leaves the foreground.
		savePlaylistPosition();
		retainedInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it appears. For artist, album, year,
	 * stream details and description, the heading, line and text views are shown together or
	 * hidden together. Dialog 3 starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.title_text);
				if (titleView != null) {
					// A missing title shows the track_has_no_title text.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.mivorio.dev616791.app601152.R.string.track_has_no_title));
				}
				View t = trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.artist_heading);
				View l = trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.artist_line);
				TextView tv = (TextView) trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (t != null) {
						t.setVisibility(View.VISIBLE);
					}
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (t != null) {
						t.setVisibility(View.GONE);
					}
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				t = trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.album_heading);
				l = trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (t != null) {
						t.setVisibility(View.VISIBLE);
					}
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (t != null) {
						t.setVisibility(View.GONE);
					}
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				t = trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.year_heading);
				l = trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (t != null) {
						t.setVisibility(View.VISIBLE);
					}
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (t != null) {
						t.setVisibility(View.GONE);
					}
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				t = trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.shoutcast_heading);
				l = trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (t != null) {
						t.setVisibility(View.VISIBLE);
					}
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (t != null) {
						t.setVisibility(View.GONE);
					}
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				t = trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.description_heading);
				l = trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (t != null) {
						t.setVisibility(View.VISIBLE);
					}
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the text is laid out, restoring
							// the offset from onSaveInstanceState; this happens only when a
							// description is shown, and a new dialog starts from 0.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (t != null) {
						t.setVisibility(View.GONE);
					}
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live items ask the stream for details unless the url is the one that last gave none;
			// in that case empty details are shown at once. Assets are read through AssetInfoTask
			// and any other item through UrlInfoTask. All three report back through a listener
			// that removes dialog 3 and shows dialog 2.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (isDifferentFromLastBad(item.uri)) {
						pendingItem = item;
						ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.ResultListener() {
							@Override
							public void onResult(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
						});
						pendingTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
						// A title from the task wins only if it is non-empty. A null result keeps
						// the item title and sets the other fields to null, which hides their
						// sections.
						trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
						trackInfoAlbum = info != null ? info.album : null;
						trackInfoArtist = info != null ? info.artist : null;
						trackInfoYear = info != null ? info.year : null;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset path: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							});
						}
						return;
					}
				}
				UrlInfoTask task = new UrlInfoTask(listener);
				pendingTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// With no pending item, the progress dialog is removed and an error toast is shown,
			// posted so it runs after this preparation returns.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						Toast.makeText(Radio169894.this, com.mivorio.dev616791.app601152.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
	 * Uses the row stored in pendingIndex. The pending state is cleared whatever the outcome,
	 * including for codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromTrack(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromTrack(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromTrack(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists react. An EXPANDED status triggers another expansion, a SAVED one
		// triggers a load with a one-day age limit, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio169894_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a retained configuration change; onPause resets the flag.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Dialog text and flags go into the bundle for onCreate to read back. The scroll offset is
	 * read from the live view only while dialog 2 is showing; otherwise the key is left out and
	 * onCreate uses 0.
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
			View scrollView = trackInfoView.findViewById(com.mivorio.dev616791.app601152.R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds the audio service with the START action and player type 3 unless a bind is already
		// done or requested; the connection callback then pushes the list and updates the UI.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioServiceBound && !bindRequested) {
			// Bind to service
			bindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// The bind result is stored, so a failed bind leaves the flag false and onStop does
			// not unbind.
			cacheServiceBound = bindService(new Intent("com.mivorio.dev616791.app601152.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, which keeps registrations one to one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev616791.app601152.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// audioService survives onStop, so before the new connection arrives this call can use the
		// previous reference.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (blinkerTimer != null) {
			blinkerTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Saves the expandable list unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio169894_PlaylistManager.isSaving(this) && !Radio169894_PlaylistManager.isExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Also unbinds when only a bind request is outstanding, so a connection that has not
		// arrived yet is released.
		if (audioServiceBound || bindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing the cached views makes the next updatePlaybackUi rewrite the title and the next
		// resetSeekBar look up the seek bar again.
		trackTitleView = null;
		seekBar = null;
		stopRefresh();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
		// A background of -1 leaves the control strip's color alone. The icon color is always
		// applied, and -1 is resolved from the theme by applyToolbarTheme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(com.mivorio.dev616791.app601152.R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(iconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev616791.app601152.R.layout.audio_main);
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
			if ("com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sameList is worked out before the field is replaced: it holds when the service
				// has no list or has one matching the old list. Repeat and shuffle modes carry
				// over from the old list. The new list then goes through syncServicePlaylist, the
				// adapter and a save, and, when sameList held, straight into the service.
				boolean sameList = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					sameList = true;
				}
				Playlist.RepeatMode rm = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode sm = getPlaylistMode();
				Playlist newPlaylist = Radio169894_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is rebuilt from resources.
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load but without the save, and the refresh progress ends whether
				// or not a list arrived.
				boolean sameList = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					sameList = true;
				}
				Playlist.RepeatMode rm = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode sm = getPlaylistMode();
				Playlist newPlaylist = Radio169894_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefresh();
				return;
			}
			// Only ERROR reaches this body. Its STATUS extra is parsed with valueOf, and only
			// ERROR_EXPANDING ends the refresh progress.
			if (!"com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev616791.app601152.Radio169894.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefresh();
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
			// Every broadcast is ignored unless the service is playing our list.
			if (!isPlaybackActive()) {
				return;
			}
			if ("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.STATE");
				intent.getIntExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0);
				// The STATE extra is parsed with PlayerState.valueOf. Preparing resets time and
				// progress and shows pause. Stopped resets and clears the title unless it is the
				// no_track text. Playing refreshes through updatePlaybackUi, which also restarts
				// polling. Paused starts the blink. The rows are redrawn after any state.
				switch (AudioService.PlayerState.valueOf(stateName)) {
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
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(com.mivorio.dev616791.app601152.R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// Show player status in list
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar moves when present, and the time text is always updated; a missing
				// extra counts as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
					return;
				}
				int position = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormat.format(position));
				return;
			}
			if ("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track string. A non-empty one is blanked while the
				// service is stopped and the title is not already no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(com.mivorio.dev616791.app601152.R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(com.mivorio.dev616791.app601152.R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			if (!"com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev616791.app601152.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title as it
				// is.
				String message = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the files on disk for every track of the owner's list and,
	 * while the service is there, updates each track's play status. owner must be set before
	 * execute, since doInBackground reads it. Each loop checks isCancelled once per track. The
	 * result is a Boolean telling whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio169894 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean ok = NetworkState.isCacheAllowed();
				boolean download = NetworkState.isAutoDownloadAllowed();
				if (owner.audioService != null) {
					boolean sameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another list, the current item is AudioItem.empty();
					// the status update below also requires sameList.
					AudioItem current = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int n = owner.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem track = owner.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							boolean currentTrack = track.matches(current);
							// Clear keep and downloaded flags for items whose local files have been deleted
							if (owner.audioCacheService.hasEntry(url)) {
								CacheItem item = owner.audioCacheService.getCacheItem(url);
								// An entry flagged as cached whose file is gone, or for which
								// caching is not allowed, has its flag cleared. An entry marked
								// DOWNLOADED but not flagged gets the flag when the file is
								// present, and its state is reset to NONE when the file is
								// missing.
								if (item.cached) {
									if (!(ok && owner.isCacheFileAvailable(item.fileName))) {
										owner.audioCacheService.setCacheFlag(url, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (ok && owner.isCacheFileAvailable(item.fileName)) {
										owner.audioCacheService.setCacheFlag(url, true);
									} else {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = item.state;
								if (download && state == CacheItem.CacheState.QUEUED) {
									// Start queued downloads when downloading is allowed
									if (track.isDownloadable() && !track.type.isLive()) {
										owner.audioCacheService.queueDownload(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !currentTrack)) {
									// Some other track is now playing/streaming, stop status display of this track
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The track the service is on gets STREAMING or PLAYING while it plays
							// and PAUSED while paused. In any other state nothing changes and the
							// change flag is left alone.
							if (sameList && currentTrack) {
								// Update status of currently playing track
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the cache flags are reconciled, by the same rules as
					// above; entries needing no change are skipped without setting the flag.
					int n = owner.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem track = owner.playlist.getItem(i);
						if (track != null) {
							String path = track.uri;
							// Clear keep and downloaded flags for items whose local files have been deleted
							if (owner.audioCacheService.hasEntry(path)) {
								CacheItem item = owner.audioCacheService.getCacheItem(path);
								if (item.cached) {
									if (ok && owner.isCacheFileAvailable(item.fileName)) {
										continue;
									}
									owner.audioCacheService.setCacheFlag(path, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (ok && owner.isCacheFileAvailable(item.fileName)) {
										owner.audioCacheService.setCacheFlag(path, true);
									} else {
										owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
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
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Redraws the rows only when something changed and the task was not cancelled; nothing
			// happens when the owner has no list view.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
