/*
 * Runs a radio screen that lists a fixed set of tracks in a RecyclerView, plays them through a
 * bound AudioService and shows their download and cache state through a bound AudioCacheService.
 * The playlist is either built directly from string-array resources or, when expandable, loaded
 * and expanded by the Radio169900_PlaylistManager service, whose results return as local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers three
 * local receivers, and onStop undoes all of it, so the service fields can be null until a
 * connection callback arrives. Playback commands go out as startService intents carrying a track
 * index, while AudioServiceReceiver turns state, position and title broadcasts into button, time
 * and list updates. Context-menu actions set ringtones, share, fetch track info through
 * asynchronous tasks shown in managed dialogs, and queue, cancel or delete cached downloads.
 */
package com.mivorio.dev616791.app601152;

import android.Manifest;
import android.app.Activity;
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

public class Radio169900 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackMenuListener
{
	/**
	 * One file name is passed to the playlist manager for loading, saving and expanding, so an
	 * expansion saved with it is what later loads read back.
	 */
	private static final String PLAYLIST_FILENAME = "Radio169900_playlist.json";
	/**
	 * When the cache service connects, this file name is handed to mergeAndDeleteCache after the
	 * service has been switched to the shared cache file.
	 */
	private static final String CACHE_FILENAME = "Radio169900_cache.dat";
	/**
	 * The three request codes double as context-menu group ids through the M_ aliases below, so a
	 * group id can be passed straight on as a permission request code and matched again in
	 * onRequestPermissionsResult.
	 */
	private static final int CONTEXT_RINGTONE_REQUEST = 1;
	private static final int CONTEXT_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int CONTEXT_ALARM_SOUND_REQUEST = 3;
	private static final int M_RINGTONE = CONTEXT_RINGTONE_REQUEST;
	private static final int M_NOTIFICATION = CONTEXT_NOTIFICATION_SOUND_REQUEST;
	private static final int M_ALARM = CONTEXT_ALARM_SOUND_REQUEST;
	/**
	 * Context-menu group ids. Each menu entry's item id carries the playlist index, and
	 * onContextItemSelected switches on the group.
	 */
	private static final int M_SHARE = 4;
	private static final int M_TRACK_INFO = 6;
	private static final int M_DOWNLOAD = 11;
	private static final int M_QUEUE = 12;
	private static final int M_CANCEL = 13;
	private static final int M_PLAY = 14;
	private static final int M_PAUSE = 16;
	private static final int M_STOP = 17;
	private static final int M_DELETE = 19;
	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled or started in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int CHANGE_WRITE_PERMISSIONS_REQUEST = 50;
	private static boolean enabled = true;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable
	 * delegates to it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the live scroll
	 * view, and onPrepareDialog scrolls back to it after the description is set.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MetadataTask cacheListener;
	/**
	 * Contents of the track-info dialog. They are filled by showTrackInfo or a TrackInfoTask
	 * listener, read in onPrepareDialog, and carried across recreation through the saved-state
	 * bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track-info dialog should be on screen. Its OK and cancel handlers clear it,
	 * and onCreate uses it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Hold a ringtone-type request and the chosen playlist index across a permission prompt or the
	 * write-settings screen. -1 means nothing is pending, and every outcome resets both. Despite
	 * its name, pendingPlayerType holds the playlist index.
	 */
	private int pendingRequestCode = -1;
	private int pendingPlayerType = -1;
	/**
	 * URL of the last live stream whose info lookup returned nothing. isNewBadUrl compares against
	 * it so that stream is not queried again. It is kept in the saved state.
	 */
	volatile String lastBadUrl;
	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Default tint until applyThemeColors replaces it from the theme or the toolbar swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int textColor = 0xdfffffff;

	/**
	 * The item whose info is being fetched and the task fetching it. Both are cleared when the
	 * result is shown or the progress dialog is cancelled. pendingItem is parcelled into the saved
	 * state so the fetch can be started again after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * True when the resources describe a playlist the manager must expand. It decides between
	 * loading and building directly in onCreate, whether onRestart reloads, and whether onStop
	 * saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once both the playlist and the service are available.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Menu item whose action view shows refresh progress. It is null until the menu is built, and
	 * also when refresh is removed from the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefresh;
	/**
	 * Records that progress was requested before the refresh item existed; onCreateOptionsMenu
	 * starts it once the item appears.
	 */
	private boolean progressPending;
	/**
	 * serviceBinding marks a bind in flight and serviceBound a live connection. onStart checks
	 * both so it doesn't bind twice, and onStop unbinds even if the connection never arrived.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set from bindService's return value rather than from the connection callback.
	 */
	private boolean cacheServiceBound;
	/**
	 * -1 until onCreate resolves the app name resource, which the share actions use as fallback
	 * text.
	 */
	int appNameId = -1;
	private int swatchColor;

	/**
	 * These flags gate both the context-menu entries and their handlers. As initialised, only
	 * sharing is enabled.
	 */
	private boolean ringtoneAllowed = false;
	private String statusText;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	private boolean timeBlinkVisible = false;
	/**
	 * Created on the thread that builds the activity. Task callbacks post dialog work through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed, and
	 * reset to -1, once playback has been attempted.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Each tick flips the time view's visibility, so the time blinks while paused. Whoever stops
	 * the blink sets the view back to VISIBLE, because the last tick may have left it hidden.
	 */
	private BlinkTimer timeBlinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * On connect, stores the service, refreshes the controls and reconciles playlists. A service
	 * with no playlist is given this one. A service already holding the same playlist keeps its
	 * instance, which this activity and its adapter then adopt so both share the current index and
	 * state. Any pending autoplay runs last.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// We've bound to AudioService, cast the IBinder and get AudioService instance
			ServiceBinder b = (ServiceBinder) binder;
			// The binder carries a reference whose get() may yield null, which is why later steps
			// check audioService again.
			audioService = (AudioService) b.serviceReference.get();
			serviceBound = true;

			// This does nothing unless the service already holds this playlist, so it is safe
			// before reconciliation.
			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
				{
					if (timeBlinkTask != null)
					{
						timeBlinkTask.start();
					}
				}
			}

			// The playlist may still be loading in the manager; in that case
			// PlaylistManagerReceiver reconciles it with the service later.
			if (playlist == null)
			{
				return;
			}

			if (audioService == null)
			{
				return;
			}

			Playlist p = audioService.getPlaylist();

			if (p == null || p.size() == 0)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
			}
			else if (playlist.isSameAs(p))
			{
				// Adopting the service's instance means index changes made by the service show up
				// in this screen's rows without copying.
				playlist = p;
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				PlaylistAdapter adapter = (PlaylistAdapter) Radio169900.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(p);
				}
			}

			// An explicit track from the intent wins over the generic start-at-0 request. Unlike
			// updateAdapter, it plays without checking the service's state. Example: launched with
			// AutoPlayTrack 2, the connection plays track 2 and clears both requests so a
			// reconnect won't replay it.
			if (autoPlayTrack >= 0)
			{
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				playTrack(0);
				autoPlayPending = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	// carry the service's current track and player state over to a playlist that matches the service's one
	private void updatePlaylistFromService(Playlist p)
	{
		// Without a service or a target playlist there is nothing to reconcile, and the service is
		// left untouched.
		if (audioService == null || p == null)
		{
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			Playlist.prepare();

			// When the service's playlist is not the same list as p, the method returns before
			// setPlaylist, so the service keeps playing its own list.
			if (!servicePlaylist.isEqualTo(playlist))
			{
				if (!servicePlaylist.isSameAs(p))
				{
					return;
				}

				// The service playlist's index is trusted only when it points at the item the
				// service reports as current. Otherwise the current item is looked up in p, first
				// as an item, then by URI. Example: the service plays URI X, which sits at index 4
				// in p, so p's current index becomes 4.
				int index = servicePlaylist.getCurrentIndex();

				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();

					if (current != null)
					{
						index = p.indexOf(current);

						if (index == -1)
						{
							index = p.indexOfUri(current.uri);
						}
					}
					else
					{
						index = -1;
					}
				}

				// An index of -1 leaves p's current index as it was.
				if (p.isValidIndex(index))
				{
					p.setCurrentIndex(index);
				}
			}

			// The player state is copied so p's rows can show whether its current track is playing
			// or paused.
			p.playerState = audioService.getPlayerState();
		}

		// Reached when the service had no playlist, or when its playlist equals or matches p; the
		// service then takes p itself.
		audioService.setPlaylist(p);
		audioService.playerType = 3;
	}

	/**
	 * On connect, the cache service is switched to the shared "audio_cache.dat" file and this
	 * screen's own cache file is passed for merging. On disconnect, the flag and cacheListener are
	 * cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
			ServiceBinder b = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) b.serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.changeCacheFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheListener = null;
		}
	};
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Shows the service position and re-posts itself every 1000 ms for as long as the service
	 * reports playing. Once playback stops it stops too, so refreshPlaybackUi must post it again.
	 * It posts on the seek bar when one is known, otherwise on the time view.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();

					// -1 from getPosition means no position is available, and the time shows
					// "0:00".
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int pos = audioService.getPosition();

					if (pos != -1)
					{
						setTimeText(TimeFormat.format(pos));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text from an item's title, artist, album, year and URL, wrapped in the
	 * listening_to string. Example: title "Song", artist "Ann", year "1999" and a URL gives "Song
	 * (Ann, 1999) <url>". An item with no title gives only its URL. A null item gives an empty
	 * string.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		// The result stays empty only for a null item or one with neither title nor URI.
		String nowPlayingText = "";

		if ((item != null))
		{
			if (item.title != null && item.title.length() > 0)
			{
				nowPlayingText = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear)
				{
					nowPlayingText += " (";

					if (haveArtist)
					{
						nowPlayingText += artist;

						if (haveAlbum)
						{
							nowPlayingText += ", " + album;
						}

						if (haveYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						nowPlayingText += album;

						if (haveYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (haveYear)
					{
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}

				// With a title, the URI is added after a space only when hasUrl() approves it.
				if (item.hasUrl())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}

					nowPlayingText += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				nowPlayingText = item.uri;
			}
		}

		// An empty result is returned as it is rather than wrapped, so callers can tell "nothing
		// to say" and fall back to the app name.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Stores the request, then either performs it or starts the storage-permission flow. If
	 * permission is missing, a rationale dialog may come first; the request's outcome arrives in
	 * onRequestPermissionsResult, which works from the stored fields. With permission it maps the
	 * code to a RingtoneManager type. Example: M_ALARM with index 5 becomes setAsRingtone(5,
	 * TYPE_ALARM).
	 */
	private void saveToSoundWithPermission(int requestCode, int which)
	{
		// Stored before anything else because the dialog callbacks and the permission result read
		// these fields rather than the arguments.
		pendingRequestCode = requestCode;
		pendingPlayerType = which;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission
				.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
					.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new
						DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is the request code, so
								// onRequestPermissionsResult's switch finds the matching type.
								ActivityCompat.requestPermissions(Radio169900.this, new String[]
										{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							// Negative, or any other button, abandons the request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPlayerType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPlayerType = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
						.WRITE_EXTERNAL_STORAGE}, requestCode);
			}

			// The action continues only in onRequestPermissionsResult once the user answers.
			return;
		}

		// Request codes other than the three ringtone codes do nothing here but still clear the
		// pending fields.
		switch (requestCode)
		{
			case CONTEXT_RINGTONE_REQUEST:
				setAsRingtone(which, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_NOTIFICATION_SOUND_REQUEST:
				setAsRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_ALARM_SOUND_REQUEST:
				setAsRingtone(which, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingPlayerType = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
	 * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent svc = new Intent("com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.action.LOAD", null,
				this, Radio169900_PlaylistManager.class);
		svc.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		svc.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(svc);
	}

	/**
	 * May be called from a task callback, so the dialog work is posted to the handler. The pending
	 * fields are cleared first, so a later cancel of the progress dialog finds no task to cancel.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String s = System.getProperty("line.separator");

					// No stream info means the title alone. Otherwise the song title follows
					// after two line separators and the status lines go in the stream section.
					if ((info == null) || (info == ShoutcastInfo.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						trackInfoTitle = item.title;

						if (info.getSongTitle().length() > 0)
						{
							// Example: item title "Jazz" and stream song "Tune" give "Jazz", two
							// line separators, then "Tune".
							trackInfoTitle += s + s + info.getSongTitle();
						}

						// A non-zero status selects the online text. The listener counts, maximum
						// and bitrate follow on separate lines.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R
								.string.metadata_status_offline);
						trackInfoShoutcast += s + getString(R.string.metadata_current_listeners, info
								.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += s + getString(R.string.metadata_peak_listeners, info
								.peakListeners);
						trackInfoShoutcast += s + getString(R.string.metadata_max_listeners, info
								.maxListeners);
						trackInfoShoutcast += s + getString(R.string.metadata_bitrate, info.bitrate);
					}

					// Artist, album and year are blank for streams, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// The URL is remembered only when the lookup gave nothing. The next request
					// for it then skips the network task and shows empty info straight away.
					if (((info == null) || (info == ShoutcastInfo.empty())) && isNewBadUrl(item.uri))
					{
						lastBadUrl = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's, which may be the same
	 * object. It stores the mode name under PLAYLIST_MODE in the shared prefs file and toasts the
	 * message if one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences settings = getPrefs();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Sets the mode through the service's setter and on this screen's playlist, stores the name
	 * under REPEAT_MODE, and toasts any message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences settings = getPrefs();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventPrefix()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a fresh playlist from the asset path with the current shuffle mode and repeat OFF,
	 * and hands it to the manager. It then asks the manager to expand it using the four track
	 * resource arrays and to save the result. Progress shows on the refresh item until a
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
	 */
	private void refreshPlaylist()
	{
		Intent svc = new Intent("com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio169900_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio169900/radio_playlist_601152_616791_169900";

		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The id is this activity's class name; the download action later puts p.id into the play
		// intent.
		expander.id = getClass().getName();

		Playlist p = expander.build();
		// The playlist travels through the manager's static current-playlist slot rather than
		// inside the intent.
		Radio169900_PlaylistManager.setCurrentPlaylist(p);

		svc.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio169900_track_files);
		svc.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio169900_track_titles);
		svc.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
				.Radio169900_track_descriptions);
		svc.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
				.Radio169900_track_types);
		svc.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		svc.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svc);
		startRefreshProgress();
	}

	/**
	 * Both buttons share one listener, which must switch on the button id. Dismissing with back
	 * goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android
				.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Creates the adapter the first time, or points the existing one at the current playlist. It
	 * then restores the saved scroll row and runs any pending autoplay. Autoplay is attempted only
	 * when the service is already bound; otherwise onServiceConnected runs it.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout
					.audio_list_row_radio169900));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is the activity-private file where savePosition writes "listIndex",
		// separate from the shared file used by getPrefs. A missing value scrolls to row 0.
		SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// isSamePlaylist decides whether a paused service may be taken over by this
				// screen's autoplay.
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Autoplay runs only when the service is stopped, or is paused on a different
				// playlist. A paused track of this playlist is left paused. The request is
				// consumed either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			// After either autoplay branch the generic request is consumed.
			autoPlayPending = false;
		}
	}

	/**
	 * Shared preferences file, opened in private mode 0, that holds the shuffle and repeat mode
	 * names.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev616791.app601152.AudioActivity", 0);
	}

	/**
	 * Takes the shuffle mode from this screen's playlist first, then from the service, and falls
	 * back to SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) mapped to 0. With a
	 * playlist, it also stores the player state name and current index. commit writes
	 * synchronously, so the values are on disk before onPause returns.
	 */
	private void savePosition()
	{
		if (layoutManager == null)
		{
			return;
		}

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (listIndex == -1)
		{
			listIndex = 0;
		}

		SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService
				.getPlaylist());
	}

	/**
	 * Resolves the name through the cache service. It is false when that service is unbound or the
	 * name is empty.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * A null URL is never new. Any non-null URL is new while lastBadUrl is still null.
	 */
	private boolean isNewBadUrl(String url)
	{
		return (url != null) && (!url.equals(lastBadUrl));
	}

	/**
	 * From API 23 (M) writing system settings needs a user grant; earlier versions grant it at
	 * install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Stores the request, then asks for confirmation. OK opens the system write-settings screen
	 * for this package. Its result arrives in onActivityResult under
	 * CHANGE_WRITE_PERMISSIONS_REQUEST, which continues into the storage-permission step.
	 * Cancelling or declining clears the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int which)
	{
		pendingRequestCode = requestCode;
		pendingPlayerType = which;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev616791.app601152"));
						startActivityForResult(intent, CHANGE_WRITE_PERMISSIONS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPlayerType = -1;
						break;
				}
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new
				DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPlayerType = -1;
			}
		});
	}

	/**
	 * Null or empty text is ignored. The single Toast is created lazily and only its text changes
	 * afterwards.
	 */
	private void showToast(String s)
	{
		if ((s != null) && (s.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means the tint is taken from the toolbar theme's text colour; if that theme
	 * attribute doesn't resolve, the previous colour stays. The accent textColor is then derived
	 * from the chosen colour. The play, pause and stop icons are tinted with SRC_IN, and the title
	 * and time texts are recoloured.
	 */
	private void applyThemeColors(int primaryColor)
	{
		if (primaryColor == -1)
		{
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (resId != 0)
			{
				Context ts = ThemeUtils.createThemedContext(this, resId);
				primaryColor = ThemeUtils.getTextColor(ts);
				this.primaryColor = primaryColor;
			}
		}
		else
		{
			this.primaryColor = primaryColor;
		}

		this.textColor = this.primaryColor;
		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (resId != 0)
		{
			Context ts = ThemeUtils.createThemedContext(this, resId);
			textColor = ThemeUtils.getAccentColor(ts, this.primaryColor);
		}

		ImageView v = (ImageView) findViewById(R.id.play);

		if (v != null)
		{
			v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.pause);

		if (v != null)
		{
			v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
		{
			titleView.setTextColor(this.primaryColor);
		}

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(this.primaryColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);

		if (stopView != null)
		{
			stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item isn't live, and, for a ringtone only, the device has phone service. Each failure shows
	 * a long toast. When all pass, it hands the item, folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(int which, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist == null)
			{
				Toast.makeText(Radio169900.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				return;
			}

			AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;

			if (item == null)
			{
				Toast.makeText(Radio169900.this, R.string.error_could_not_get_selected_item, Toast
						.LENGTH_LONG).show();
				return;
			}

			// Live streams have no file that could become a sound, so they are refused for all
			// three types.
			if (item.type.isLive())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}

			// need a voice plan to set a ringtone
			if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						.show();
				return;
			}

			Intent intent = new Intent(Radio169900.this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Also records the text in statusText, which is saved in the instance state and compared with
	 * no_track when stopped. The view is looked up lazily because it is cleared in playTrack and
	 * onStop.
	 */
	private void setTitleText(String s)
	{
		statusText = s;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(s);
		}
	}

	/**
	 * Looks the time view up lazily, since it may not exist until the control stub is inflated.
	 */
	private void setTimeText(String s)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	/**
	 * Marks the index as current, looks the item up through the adapter, then gives the service
	 * this playlist and sends its play action with TRACK_INDEX. Nothing is sent while the service
	 * is unbound or the adapter has no item at that index.
	 */
	private void playTrack(int which)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(which);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) Radio169900.this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(which) : null;

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
						.getClass());
				intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", which);

				startService(intent);
				// Clearing the cached title view makes refreshPlaybackUi fetch the new now-playing
				// text instead of keeping the old title.
				trackTitleView = null;

				// If the connection isn't up yet, the play intent is also used to bind, and
				// onServiceConnected refreshes the controls.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		int typeId;

		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeId);
	}

	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means
		// none.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view to show progress. Before the menu exists, it only
	 * sets progressPending for onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * Always clears progressPending, so a progress request made before the menu existed is dropped
	 * as well.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	/**
	 * Acts only while the service holds this playlist. With a track, it sets the title if the
	 * title view was reset, shows the position and starts the 1000 ms updater while playing;
	 * without one, it shows "0:00". The play and pause buttons follow the playing state.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					String title = audioService.getNowPlayingText();
					setTitleText(title);
				}

				int pos = audioService.getPosition();

				if (pos != -1)
				{
					setTimeText(TimeFormat.format(pos));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
	 * and the service holds this playlist.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Hands this playlist to the manager through its static slot and starts a save to
	 * PLAYLIST_FILENAME.
	 */
	private void savePlaylist()
	{
		Intent svc = new Intent("com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.action.SAVE", null, this,
				Radio169900_PlaylistManager.class);
		svc.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio169900_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svc);
	}

	/**
	 * A row tap plays that row; negative indices are ignored.
	 */
	@Override
	public void onItemClick(int playlistIndex)
	{
		if (playlistIndex < 0)
		{
			return;
		}

		playTrack(playlistIndex);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Uses the group id to carry the action and the item id to carry the playlist index, which
	 * onContextItemSelected reads back. The ringtone entry also needs phone service, matching
	 * setAsRingtone's own check.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int playlistIndex)
	{
		if (playlist == null || !playlist.isValidIndex(playlistIndex))
		{
			return;
		}

		AudioItem item = playlist.getItem(playlistIndex);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(M_TRACK_INFO, playlistIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasPhoneService())
		{
			menu.add(M_RINGTONE, playlistIndex, 0, R.string
					.audio_context_menu_ringtone);
		}

		if (notificationAllowed)
		{
			menu.add(M_NOTIFICATION, playlistIndex, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed)
		{
			menu.add(M_ALARM, playlistIndex, 0, R.string
					.audio_context_menu_alarm_sound);
		}

		if (shareAllowed)
		{
			menu.add(M_SHARE, playlistIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio169900_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of possible parent screens come from the activity_000_classes array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * After the write-settings screen, continues a pending ringtone-type request into the
	 * storage-permission step if the grant is now present; otherwise the request is dropped. Other
	 * request codes pass straight to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case CHANGE_WRITE_PERMISSIONS_REQUEST:
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingPlayerType != -1))
					{
						saveToSoundWithPermission(pendingRequestCode, pendingPlayerType);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingPlayerType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play gives the service this playlist and starts the current index (0 without a playlist).
	 * Previous and next move the service when it holds this playlist. Otherwise they only move
	 * this playlist's current row and redraw it, without starting playback. Shuffle toggles
	 * between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a
	 * toast for each change.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
							.getClass());
					intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", playlist != null ? playlist
							.getCurrentIndex()
							: 0);
					intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService
									.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
							.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService
							.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService
							.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getPlaylistMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string
							.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string
							.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode
						: Playlist.RepeatMode.OFF;

				// Example: repeat at ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs
				// toast.
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
								.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
								.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with playback state. It returns whether any entry changed, so onPostExecute redraws the list
	 * only then. Its activity field must be set before execute, because nothing here assigns it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio169900 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// isWifi takes NetworkState.isCacheAllowed() and isConnected takes
				// isAutoDownloadAllowed(); the names are kept as they stand.
				boolean isWifi = NetworkState.isCacheAllowed();
				boolean isConnected = NetworkState.isAutoDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService
							.getPlaylist());
					// When the service plays another playlist, playingItem is AudioItem.empty().
					// isCurrentItem is then never used on its own, because every later use also
					// requires isPlayingThisPlaylist.
					AudioItem playingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();

					// isCancelled is checked on every pass, so onStop's cancel(true) ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						String url = item.uri;
						boolean isCurrentItem = item.matches(playingItem);

						if (activity.audioCacheService.hasEntry(url))
						{
							CacheItem ci = activity.audioCacheService.getCacheItem(url);

							if (ci.cached)
							{
								// A flagged entry stays flagged only while caching is allowed and
								// its file still exists. Example: flag set, caching not allowed,
								// so the flag is cleared and changed becomes true.
								if (!(isWifi && activity.cachedFileExists(ci.fileName)))
								{
									activity.audioCacheService.setCacheFlag(url, false);
									changed = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (isWifi && activity.cachedFileExists(ci.fileName))
								{
									activity.audioCacheService.setCacheFlag(url, true);
								}
								else
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState cs = ci.state;

							// A queued entry is handed back to the download queue when
							// auto-download is allowed, but only for a downloadable, non-live
							// item.
							if (isConnected && cs == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLive())
								{
									activity.audioCacheService.queueDownload(item.uri);
								}
							}
							else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) && (
									!isPlayingThisPlaylist || !isCurrentItem))
							{
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current item's entry follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if (isPlayingThisPlaylist && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								boolean streaming = activity.audioService.isStreaming();
								activity.audioCacheService.setStatus(url, streaming ? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the service only the cached-flag and downloaded checks run, and no
					// playback states are touched.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						String url = item.uri;

						if (activity.audioCacheService.hasEntry(url))
						{
							CacheItem ci = activity.audioCacheService.getCacheItem(url);

							if (ci.cached)
							{
								if (isWifi && activity.cachedFileExists(ci.fileName))
								{
									continue;
								}

								activity.audioCacheService.setCacheFlag(url, false);
							}
							else
							{
								if (ci.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								if (isWifi && activity.cachedFileExists(ci.fileName))
								{
									activity.audioCacheService.setCacheFlag(url, true);
								}
								else
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService acs = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is the Boolean returned from doInBackground.
			Boolean changed = (Boolean) result;

			// A cancelled task never redraws, even if it changed entries before stopping.
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The group id chooses the action and the item id is the playlist index. The ringtone-type
	 * actions check the write-settings grant first, then storage permission. Track info only sets
	 * pendingItem and shows the progress dialog, whose onPrepareDialog starts the fetch. Groups
	 * that break out of the switch still report the selection as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		// the value of the requesting view's 'index' in the playlist
		int which = item.getItemId();

		// -1 means no index is attached, and the menu item goes to super.
		if (which != -1)
		{
			switch (item.getGroupId())
			{
				case M_RINGTONE:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							saveToSoundWithPermission(M_RINGTONE, which);
						}
						else
						{
							requestWriteSettingsPermission(M_RINGTONE, which);
						}

						return true;
					}
					break;
				case M_NOTIFICATION:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							saveToSoundWithPermission(M_NOTIFICATION, which);
						}
						else
						{
							requestWriteSettingsPermission(M_NOTIFICATION, which);
						}

						return true;
					}
					break;
				case M_ALARM:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							saveToSoundWithPermission(M_ALARM, which);
						}
						else
						{
							requestWriteSettingsPermission(M_ALARM, which);
						}

						return true;
					}
					break;
				case M_SHARE:
					if (shareAllowed)
					{
						intent = null;

						if (playlist != null)
						{
							AudioItem ai1 = playlist.getItem(which);

							if (ai1 != null)
							{
								// An item that yields no text is shared as "listening to" plus the
								// app name.
								String nowPlaying = describeNowPlaying(ai1);

								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this,
											appNameId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
										.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}

						return true;
					}
					break;
				case M_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(which);

						if (item1 != null)
						{
							item1.type.isLive();
							pendingItem = item1;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case M_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(which);

						if (item1 != null && item1.isDownloadable() && !item1.type.isLive())
						{
							// create item that will start player when download completes
							int downloadFinishedRequestId = IdGenerator.next();
							// The download carries a PendingIntent for AudioService's PLAY action
							// with this index, player type 3, the playlist id, the manager's
							// action prefix, the title and a nested PendingIntent that reloads the
							// playlist file. Each PendingIntent gets a fresh IdGenerator request
							// code, so the platform never treats two as the same.
							Playlist p = playlist;
							String title = item1.title;
							Intent svc = new Intent("com.mivorio.dev616791.app601152.audio.action.PLAY", null, this,
									AudioService.class);
							svc.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", which);
							svc.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);

							if (p != null)
							{
								svc.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_ID", p.id);
							}

							svc.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX",
									Radio169900_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
							{
								svc.putExtra("com.mivorio.dev616791.app601152.extra.TITLE", title);
							}

							Intent load = Radio169900_PlaylistManager.createLoadIntent(this,
									PLAYLIST_FILENAME);
							svc.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT", PendingIntent
									.getService(this, IdGenerator.next(), load, 0));

							PendingIntent bpi = PendingIntent.getService(this,
									downloadFinishedRequestId, svc, 0);

							if (bpi != null)
							{
								// With the cache service bound, the download is started directly.
								// Otherwise a DOWNLOAD intent with AUTOPLAY true and the same
								// PendingIntent starts that service.
								if (audioCacheService != null)
								{
									audioCacheService.downloadFile(item1.uri, false, true, bpi);
								}
								else
								{
									intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item1.uri);
									intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT", bpi);
									startService(intent);
								}

								getEventPrefix();
								getActivityTitleForAnalytics();
								return true;
							}

							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				case M_QUEUE:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(which);

						// Queueing uses the same downloadable, non-live rule as downloading, with
						// AUTOPLAY false when sent by intent.
						if (item1 != null && item1.isDownloadable() && !item1.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.queueDownload(item1.uri);
								return true;
							}

							intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item1.uri);
							intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					break;
				case M_CANCEL:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item1 = playlist.getItem(which);

						if (item1 != null)
						{
							audioCacheService.cancelDownload(item1.uri);
							return true;
						}
					}
					break;
				case M_PLAY:
				// Group 15 is handled exactly like M_PLAY.
				case 15:
					playTrack(which);
					getEventPrefix();
					getActivityTitleForAnalytics();
					return true;
				case M_PAUSE:
					// Pause and stop act only when the service holds this playlist and its current
					// index is the chosen row.
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case M_STOP:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				// Resets the item's saved progress to 0 through the cache service. If that item is
				// the current one in the service, playback is stopped first. The list is redrawn
				// only when something was reset.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();

							if (audioCacheService != null)
							{
								audioCacheService.setProgress2(playlist.getUri(which), 0);
							}

							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(which), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case M_DELETE:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(which);

						if (item1 != null)
						{
							// Without the bound cache service, the delete is sent as a DELETE
							// intent instead.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(item1.uri);
							}
							else
							{
								intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item1.uri);
								startService(intent);
							}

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

	/**
	 * Sets up views in order: toolbar title, the control stub, the three buttons, then the list.
	 * It then restores saved state and reads the autoplay extra. Finally it either asks the
	 * manager for the playlist or builds it directly. The layout must contain R.id.recycler,
	 * because that view is used without a null check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio169900_activity_title);

		// set mode for audio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		// The stub is inflated with radio_controls. NO_ID as the inflated id lets the inflated
		// root keep its own id.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameResId(this);
		}

		// The local flag also turns true when a track-info fetch was pending, so the load below
		// uses a maximum age of 0.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
			{
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTitleText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is already loading or expanding, for example after a rotation, no new
		// request is sent; the result still arrives by broadcast. On a fresh start needRefresh is
		// recomputed, and progress resumes if an expansion is running.
		if (!Radio169900_PlaylistManager.isLoadingOrExpanding(Radio169900.this))
		{
			playlistExpandable = Playlist.isExpandable(Radio169900.this, R.array
							.Radio169900_track_types,
					R.array.Radio169900_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				long maxAgeMillis;

				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. With the track-info dialog being
				// restored, 0 is passed instead.
				if (!this.showingTrackInfo && !showingTrackInfo)
				{
					maxAgeMillis = 1000 * 60 * 60 * 24;
				}
				else
				{
					maxAgeMillis = 0;
				}

				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Non-expandable lists are built synchronously from the four track arrays and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.path = "Radio169900/radio_playlist_601152_616791_169900";
				expander = expander.withTracks(this, R.array.Radio169900_track_files, R.array
						.Radio169900_track_titles, R.array
						.Radio169900_track_descriptions, R.array
						.Radio169900_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(Radio169900.this,
						R.array.Radio169900_track_types, R.array.Radio169900_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio169900_PlaylistManager.isExpanding(Radio169900.this))
			{
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout root = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, root);

		Display display = ((WindowManager) getSystemService(Activity.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the tint from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog's inflated view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its fields and scroll view. The progress dialog's cancel
	 * handler acts only when a task is running: it cancels the task, clears both pending fields
	 * and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case (DIALOG_TRACK_INFO):
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(Radio169900.this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface
								.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();

			case (DIALOG_GETTING_TRACK_INFO):
				ProgressDialog progress = new ProgressDialog(Radio169900.this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progress;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The share item is forced to show as an action with its icon, or removed. Refresh is kept
	 * only when needRefresh is true, and any progress requested earlier starts now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionVisible)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Reloads the content ad into the same container used by onCreate.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout root = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, root);
	}

	/**
	 * Cancels any info task still running and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll row first, because updateAdapter restores it when the expanded
	 * playlist arrives. Share prefers the service's now-playing text, unless it equals no_track,
	 * plus the item URL. Without a service track it uses the playlist's current item, and
	 * otherwise the app name. The shuffle items apply their mode but stay unhandled, so super also
	 * sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				break;
			case R.id.refresh:
				savePosition();
				refreshPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.share:
				String desc = "";

				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string
							.no_track)))
					{
						desc = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();

					if (item2 != null && item2.hasUrl())
					{
						if (desc.length() > 0)
						{
							desc += " ";
						}

						desc += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					desc = describeNowPlaying(playlist.getCurrentItem());
				}

				if (desc.length() == 0)
				{
					desc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, desc);
				startActivity(intent);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService
							.getClass());
					startService(stop);
				}
				break;

			default:
				handled = false;
				break;
		}

		if (handled)
		{
			return true;
		}

		if (super.onOptionsItemSelected(item))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Saves the scroll row and playlist position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePosition();

		retainingInstance = false;
	}

	/**
	 * The track-info case shows each section only when its text is non-empty, and an empty title
	 * becomes track_has_no_title. The getting-info case starts the fetch for pendingItem. A live
	 * stream uses ShoutcastInfoTask unless its URL is the last bad one, an asset uses
	 * AssetInfoTask and anything else uses UrlInfoTask. Without a pending item the dialog is
	 * removed and an error toast shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:  // Track info dialog

				if (showingTrackInfo && trackInfoView != null)
				{
					// set title
					TextView titleTextView = (TextView) trackInfoView.findViewById(R
							.id.title_text);
					if (titleTextView != null)
					{
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title);
						titleTextView.setText(title);
					}

					// set artist
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}

						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}

						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}

						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}

						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}

					// set album
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}

						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}

						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}

						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}

						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}

					// set year
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}

						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}

						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}

						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}

						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}

					// set shoutcast
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}

						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}

						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}

						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}

						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}

					// set description
					View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descHeadingView != null)
						{
							descHeadingView.setVisibility(View.VISIBLE);
						}

						if (descLineView != null)
						{
							descLineView.setVisibility(View.VISIBLE);
						}

						if (descView != null)
						{
							descView.setText(trackInfoDescription);
							descView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog has laid out
								// the new text.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descHeadingView != null)
						{
							descHeadingView.setVisibility(View.GONE);
						}

						if (descLineView != null)
						{
							descLineView.setVisibility(View.GONE);
						}

						if (descView != null)
						{
							descView.setVisibility(View.GONE);
						}
					}
				}

				break;
			case DIALOG_GETTING_TRACK_INFO:  // Getting track info dialog
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;

					if (item.type.isLive())
					{
						if (isNewBadUrl(item.uri))
						{
							pendingItem = item;
							ShoutcastInfoTask.ResultListener listener = new ShoutcastInfoTask
									.ResultListener()
							{
								@Override
								public void onResult(ShoutcastInfo result)
								{
									showTrackInfo(item, result);
								}
							};
							ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{item.uri});
							return;
						}

						showTrackInfo(item, ShoutcastInfo.empty());
						return;
					}

					pendingItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(TrackInfo result)
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							pendingTask = null;
							pendingItem = null;
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
							// Missing fields in the result become empty strings; a missing
							// description falls back to the item's own.
							trackInfoArtist = (result != null && result.artist != null ? result.artist : "");
							trackInfoAlbum = (result != null && result.album != null ? result.album : "");
							trackInfoYear = (result != null && result.year != null ? result.year : "");
							trackInfoDescription = (result != null && result.description != null
									? result.description : item.description);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;

						try
						{
							String asset = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens the URI as it is.
							asset = folder != null && !"".equals(folder) ? folder + "/" + asset : asset;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}

							return;
						}
					}

					UrlInfoTask task = new UrlInfoTask(listener);
					pendingTask = task;
					task.execute(new String[]{item.uri});
					return;
				}

				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Radio169900.this, R.string
											.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}

				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant continues the stored request with its stored playlist index. A denial, or empty
	 * results from an interrupted request, does nothing further. The pending fields are cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_RINGTONE_REQUEST:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPlayerType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_NOTIFICATION_SOUND_REQUEST:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPlayerType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_ALARM_SOUND_REQUEST:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPlayerType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingPlayerType = -1;
	}

	/**
	 * Only expandable playlists are refreshed here. A manager status of EXPANDED re-runs the
	 * expansion, and SAVED reloads with a one-day limit (86,400,000 ms).
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio169900_PlaylistManager.readStatus(Radio169900.this);

			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMillis = 86400000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Records that the activity is being kept across a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves every field onCreate reads back. The dialog's scroll offset is read from its live
	 * scroll view only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);

			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with its START action and player type 3 unless a bind is live or in
	 * flight, and binds the cache service. It registers the three local receivers only when none
	 * are registered, so a repeated onStart never registers them twice. The controls refresh only
	 * after the service connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev616791.app601152.audio.action.START", null, Radio169900.this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound)
		{
			cacheServiceBound = bindService(new Intent("com.mivorio.dev616791.app601152.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev616791.app601152.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Stops the blink and forces the time visible, and saves an expandable playlist unless the
	 * manager is busy. It cancels the cache pass, unbinds both services and unregisters every
	 * receiver. Cached views are cleared so they are looked up again, and refresh progress is
	 * stopped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (timeBlinkTask != null)
		{
			timeBlinkTask.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (playlistExpandable && !Radio169900_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * A background of -1 leaves the control bar unchanged. The foreground goes to
	 * applyThemeColors, where -1 means the tint comes from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int foreground)
	{
		if (background != -1)
		{
			swatchColor = background;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColors(foreground);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist, so another screen's playback
	 * never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must hold the name of a PlayerState constant for valueOf.
				String state = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.STATE");
				intent.getIntExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlayerState.valueOf(state))
				{
					// Playing shows pause, stops the blink and restarts the position updater
					// through refreshPlaybackUi.
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);

						if (timeBlinkTask != null && currentTimeView != null)
						{
							timeBlinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					case Paused:
						updatePlayButtons(false);
						if (timeBlinkTask != null)
						{
							timeBlinkTask.start();
						}
						break;

					// Preparing takes the new title from the service and resets the time to "0:00"
					// ahead of playback.
					case Preparing:
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTitleText(title);
						}

						updatePlayButtons(true);

						if (timeBlinkTask != null && currentTimeView != null)
						{
							timeBlinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					// The seek bar is looked up only here. Once found, the progress updater posts
					// on it instead of the time view.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayButtons(false);

						if (timeBlinkTask != null && currentTimeView != null)
						{
							timeBlinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared on stop unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}

						break;
				}

				// Redrawn for every state change, so each row's playing or paused mark follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED".equals(action))
			{
				int pos;

				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra is read as 0.
					pos = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormat.format(pos));
				}
				else
				{
					pos = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(pos));
				}
			}
			else if ("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. A non-empty text arriving while the service is
				// stopped is blanked, unless the title already shows no_track, so a stopped screen
				// stays empty.
				if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
				{
					if (audioService != null && audioService.getPlayerState() ==
							AudioService.PlayerState.Stopped && statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}

				setTitleText(nowPlayingText);
			}
			else if ("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev616791.app601152.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					// Error messages replace the track title; a broadcast without a message
					// changes nothing.
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results. A loaded or expanded playlist replaces this
	 * screen's list, keeps the old repeat and shuffle modes, is reconciled with the service and
	 * shown. A failed load starts a full refresh, and a failed expansion stops the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service against the
				// list this screen had until now.
				boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() ==
						null || audioService.getPlaylist().isSameAs(playlist));
				// The modes are read from the old playlist because the new object's own modes are
				// overwritten just below.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio169900_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistFromService(playlist);
					// updateAdapter also runs any autoplay that was waiting for the playlist.
					updateAdapter();
					// Loaded lists are saved again; expanded ones were already saved by the
					// manager through the flag set in refreshPlaylist.
					savePlaylist();

					if (isServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

					if (audioService != null && isPlayingThisPlaylist && audioService
							.getPlayerState() == AudioService.PlayerState.Paused)
					{
						if (timeBlinkTask != null)
						{
							timeBlinkTask.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// might not exist (so can't load), so get it
				refreshPlaylist();
			}
			else if ("com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() ==
						null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio169900_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistFromService(playlist);
					updateAdapter();

					if (isServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.mivorio.dev616791.app601152.Radio169900.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusValue = intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS");
				// The STATUS extra is parsed as a PlaylistStatus name; without it no status is
				// handled.
				PlaylistStatus status = statusValue != null ? PlaylistStatus.valueOf(statusValue)
						: null;

				if (status != null)
				{
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}
}
