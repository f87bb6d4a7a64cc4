/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while an AudioCacheService handles downloads and cached files.
 * onStart binds both services and registers three local receivers, and onStop undoes all of it;
 * audio broadcasts only reach the controls while the service holds this activity's playlist, which
 * isCurrentPlaylistPlaying checks. The playlist is either built at once from resource arrays or
 * loaded and expanded by the Radio169890_PlaylistManager service, whose result comes back as a
 * broadcast and is handed to the audio service by syncServicePlaylist. Context menu actions set
 * ringtones after a write-settings and storage permission flow, share tracks, manage downloads and
 * fetch track info through a progress dialog that is then replaced by an info dialog.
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
 * Acts as its own click listener for the control buttons and as the row click and row context menu
 * listener for PlaylistAdapter, so every user action on the list ends up in methods of this class.
 */
public class Radio169890 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackMenuListener
{
	// Broadcast Receivers
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for the audio service's state, position, now-playing text, track
		 * and error actions, and unregistered in onStop, so nothing arrives while the activity is
		 * stopped.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Every action is dropped when the service holds another playlist or none, so a second
			// list screen never shows the state of a stream it is not playing.
			if (!isCurrentPlaylistPlaying())
			{
				// If this playlist is not the current one, we don't care about changes in the audio service.
				return;
			}
			
			if ("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.STATE");
				intent.getIntExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0);
				// The state travels as an enum name string; valueOf throws if the extra is missing
				// or is not a PlayerState name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
				
				switch (state)
				{
					// A new track is starting: the title is taken from the service, the pause
					// button is shown, and the seek bar and time go back to zero.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						
						// The blink timer may have left the time view invisible mid-toggle, so
						// after stopping it the view is forced visible again.
						if (blinkTask != null)
						{
							if (currentTimeView != null)
							{
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
					
						setCurrentTimeText("0:00");
						break;
					}
					
					// updatePlaybackUi refreshes the time text and restarts the once-a-second
					// progress polling, then the buttons are set for playing.
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						
						if (blinkTask != null)
						{
							if (currentTimeView != null)
							{
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					
					// A paused track makes the current time blink; the timer's runnable toggles
					// the view's visibility on each tick until stop() is called.
					case Paused:
					{
						updatePlayPauseButtons(false);
						
						if (blinkTask != null)
						{
							blinkTask.start();
						}
						break;
					}
					
					case Stopped:
					{
						// seekBar is set to null in onStop and is looked up again here, so a stop
						// broadcast after a restart can still reset the bar.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						
						if (blinkTask != null)
						{
							if (currentTimeView != null)
							{
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						
						// The title is cleared only when it currently shows real text; when it
						// already reads the no_track string, or is null, it is left alone.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					
					default:
					{
						break;
					}
				}
				
				// Rows show per-track play state, so every state change redraws the whole list;
				// recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 when missing; the seek bar is moved only if it
				// is still looked up, while the time text is updated either way.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingTxt = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT");
				
				// An empty or missing text becomes the no_track string. A real text is blanked
				// instead when the service has stopped and the title already shows something, so a
				// stopped player does not get a stale title back.
				if (nowPlayingTxt == null || nowPlayingTxt.length() == 0)
				{
					nowPlayingTxt = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null &&
							audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
							!(statusText == null || statusText.equals(getString(R.string.no_track))))
					{
						nowPlayingTxt = "";
					}
				}
				
				setTrackTitle(nowPlayingTxt);
			}
			else if ("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do for a track change.
			}
			else if ("com.mivorio.dev616791.app601152.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the title as it was; a present one replaces the title,
				// so errors show where the track name normally is.
				String errMessage = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");
				
				if (errMessage != null)
				{
					setTrackTitle(errMessage);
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
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Receives the results of the LOAD, EXPAND and SAVE requests that loadPlaylist,
		 * expandPlaylist and savePlaylist send to the playlist manager service.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service
				// against the old list: true when the service has no playlist or already plays
				// this one.
				boolean replaceService =
						(audioService != null &&
							(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				
				// The repeat mode carries over from the previous list and the shuffle mode comes
				// from getDefaultPlaylistMode, which reads the old playlist first, so a reload
				// keeps the user's modes.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				// The manager hands the loaded list back through a static holder rather than the
				// broadcast, so the value is read here right after the broadcast arrives.
				Playlist loadedPlaylist = Radio169890_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// The service gets the new list first, keeping its current track where
					// possible, and only then is the adapter pointed at it.
					syncServicePlaylist(playlist);
					
					refreshList();
					
					// Save the playlist in our local JSON file.
					
					savePlaylist();
					
					// If the service is not playing another playlist, tell it that this is the playlist.
					if (replaceService)
					{
						// A second hand-over for the case the sync left out, where the service
						// held no list or one that only isSameAs allowed to be replaced.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();
					
					// A list loaded while the service sits paused on it would otherwise show a
					// steady time, so blinking is restarted here.
					if (audioService != null && isCurrentPlaylistPlaying())
					{
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
						{
							if (blinkTask != null)
							{
								blinkTask.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The existing playlist couldn't be loaded, so expand a new one.
				expandPlaylist();
			}
			else if ("com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as for a loaded list, but without saving, since expandPlaylist
				// already asked the manager to save after expanding, and without the blink
				// restart.
				boolean replaceService =
						(audioService != null &&
							(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				Playlist loadedPlaylist = Radio169890_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					if (replaceService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// Runs even when no list came back, so the refresh spinner started by
				// expandPlaylist always stops once expansion reports done.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do when the playlist gets saved.
			}
			else if ("com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A null status ends handling; otherwise the name is parsed with valueOf, which
				// throws for a name outside PlaylistStatus.
				String type = intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS");
				
				if (type == null)
				{
					return;
				}
				
				switch (PlaylistStatus.valueOf(type))
				{
					case ERROR_SAVING:
					case ERROR_LOADING:
					{
						break;
					}
					
					// Only a failed expansion touches the UI, by stopping the spinner that
					// expandPlaylist started; load and save failures change nothing here.
					case ERROR_EXPANDING:
					{
						stopRefreshProgress();
						break;
					}
					
					default:
					{
						break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	// End Broadcast Receivers
	
	private AudioService audioService;
	/**
	 * Receivers are non-null only between onStart and onStop; null tells onStart to create and
	 * register them again.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Holds the boolean returned by bindService, so it can be true before onServiceConnected has
	 * set cacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
	 */
	private Radio169890.CacheSyncTask cacheSyncTask;
	private MetadataTask cacheHelper;
	
	private int toolbarColor;
	
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved across recreation and reapplied by a posted
	 * scrollTo when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are written by showTrackInfo, read by onPrepareDialog, and saved and
	 * restored under their own keys so the dialog survives rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The track whose info is being fetched; non-null from the context menu choice until
	 * showTrackInfo or a cancel clears it, and it is parcelled into the saved state.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, cancelled in onDestroy or when the progress dialog is cancelled.
	 */
	TrackInfoTask pendingTrackTask;
	
	/**
	 * True while the info dialog is meant to be visible; onPrepareDialog fills dialog 2 only when
	 * it is set, and either dialog button clears it.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Chooses how the playlist is obtained: true sends it through the manager's load and expand
	 * services and makes onStop save it, false builds it directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the service and the list are ready; onServiceConnected
	 * and refreshList consume it.
	 */
	private boolean autoPlayPending;
	
	/**
	 * A URI kept across recreation; isDifferentFromLast compares live stream URIs to it before a
	 * stream info fetch is started.
	 */
	volatile String lastBadHtml;
	
	private boolean retainedOnConfigChange;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Non-null only after onCreateOptionsMenu kept the refresh action; spinner requests made
	 * before that are deferred through refreshProgressActive.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing, so it can be saved and
	 * compared against the no_track string.
	 */
	private String statusText;
	
	/**
	 * The list shown by the adapter; it can be swapped for the service's instance so both share
	 * the same current index and player state.
	 */
	private Playlist playlist;
	
	/**
	 * The control views are looked up lazily; seekBar and trackTitleView are set to null in onStop
	 * so later code finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	// color support
	
	private int currentColor = 0xDFFFFFFF;
	/**
	 * Accent tint recomputed by applyToolbarTheme from the toolbar theme and the current
	 * foreground color.
	 */
	private int toolbarTint = 0xDFFFFFFF;

	// player service
	
	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop, so onStart does not bind a second time while the
	 * first connection is pending.
	 */
	private boolean serviceStarting = false;
	/**
	 * The ringtone, notification and alarm flags start false, so those context menu entries are
	 * not added and their handlers return without acting; sharing starts enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean textBlinkState = false; // Toggles the visibility of the current time while blinking.
	/**
	 * Whether the refresh action stays in the options menu; set when the list is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a spinner was requested before the refresh item existed; onCreateOptionsMenu starts
	 * the spinner and clears it.
	 */
	private boolean refreshProgressActive;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	
	/**
	 * Resource id of the app name, used in share text when no track text can be built.
	 */
	int fallbackTitleId = -1;
	/**
	 * Ringtone type 1, 2 or 3 and track index waiting for a permission result; -1 means no request
	 * is pending, and every deny or cancel path resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	
	private Toast toast = null;
	
	/**
	 * Created with the activity, so runnables posted to it run on the main thread, where the
	 * dialog and view work in showTrackInfo must happen.
	 */
	private final Handler handler = new Handler();
	
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none;
	 * onServiceConnected or refreshList plays it once and resets it.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Connection to the audio service, bound in onStart and playTrack and unbound in onStop.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service object; get() can give null, which is
			// why the code below checks audioService again.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			
			updatePlaybackUi();
			
			if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				if (blinkTask != null)
				{
					blinkTask.start();
				}
			}
			
			// Reconciles the two lists: when the service already holds a non-empty list that
			// isSameAs ours, the activity adopts the service's instance; when the service holds
			// none or an empty one, it receives ours; a different list is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Use the service's copy of this playlist.
						
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				
				// An explicit track from the intent wins over autoPlayPending, and the early
				// return keeps track 0 from starting as well. Example: AutoPlayTrack 4 plays index
				// 4 and both markers are cleared.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy, so
			// playTrack can still see it and rebind.
			serviceBound = false;
		}
	};
	
	/**
	 * On connect the service switches to the shared audio_cache.dat file and then merges the
	 * activity-specific cache file into it, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.changeCacheFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio169890_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheHelper = null;
		}
	};
	
	/**
	 * Each tick flips the time view's visibility. Example: with textBlinkState false the view goes
	 * INVISIBLE and the flag becomes true, so the next tick shows it again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
				textBlinkState = !textBlinkState;
			}
		}
	});
	
	/**
	 * Polls the service position once a second while playing and stops rescheduling itself once
	 * the service reports it is not playing. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						// The next run is posted on the seek bar when it exists and on the time
						// view otherwise; onStop removes callbacks only from the time view.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				
				int position = audioService.getPosition();
				
				if (position != -1)
				{
					setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				
				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};
	
	/**
	 * Gives the base activity the audio_main layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Example: title "Song", artist "A", year "1999" give "Song (A, 1999)", and streams add " "
	 * plus the URI. Without a title the URI alone is used. A non-empty result is wrapped in the
	 * listening_to string; an empty one stays empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Stays empty for a null item or an item with neither title nor URI, which makes the
		// method return an empty string.
		String temp = "";
		
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				StringBuilder sb = new StringBuilder();
				String artist = item.artist, album = item.album, year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0),
						haveAlbum = (album != null && album.length() > 0),
						haveYear = (year != null && year.length() > 0);
				
				sb.append(item.title);
				
				// The parentheses appear only when at least one of artist, album or year is
				// non-empty, so a bare title stays bare.
				if (haveArtist || haveAlbum || haveYear)
				{
					sb.append(" (");
					
					// Items are joined with ", " in the order artist, album, year, skipping empty
					// ones. Example: no artist, album "Live", year "2001" give "Song (Live,
					// 2001)".
					if (haveArtist)
					{
						sb.append(artist);
						
						if (haveAlbum)
						{
							sb.append(", ");
							sb.append(album);
						}
						if (haveYear)
						{
							sb.append(", ");
							sb.append(year);
						}
					}
					else
					{
						if (haveAlbum)
						{
							sb.append(album);
							
							if (haveYear)
							{
								sb.append(", ");
								sb.append(year);
							}
						}
						else
						{
							if (haveYear)
							{
								sb.append(year);
							}
						}
					}
					
					sb.append(")");
				}
				
				// For items with a URL the URI follows after a space, so a shared line carries the
				// stream address too.
				if (item.hasUrl())
				{
					if (sb.length() > 0)
					{
						sb.append(" ");
					}
					sb.append(item.uri);
				}
				
				temp = sb.toString();
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					temp = item.uri;
				}
			}
		}
		
		return temp.length() > 0 ? getString(R.string.listening_to, temp) : "";
	}
	
	/**
	 * Both pending fields are written first because the permission result callback only receives
	 * the request code; the type 1, 2 or 3 doubles as that code so onRequestPermissionsResult can
	 * map it back.
	 */
	private void requestPermissionForRingtone(int type, int trackIndex)
	{
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.
				checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The rationale dialog's OK button starts the real request with the stored type;
				// Cancel, a back press or any other button clears the pending values.
				String title = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						switch (id)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Request the permission. This will end in a callback.
								
								ActivityCompat.requestPermissions(Radio169890.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							}
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				
				showPermissionDialog(title, dialogListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// We already have the permission, so go ahead and set the ringtone.
			
			switch (type)
			{
				// With storage permission already granted, types 1, 2 and 3 map to the ringtone,
				// notification and alarm types of RingtoneManager and the pending values are
				// cleared at once.
				case 1:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				
				case 2:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				
				case 3:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the manager service to load the saved JSON playlist, passing a maximum age in
	 * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled only
	 * while the receiver is registered.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.action.LOAD", null, this, Radio169890_PlaylistManager.class);
		
		loadIntent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169890_playlist.json");
		loadIntent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		startService(loadIntent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Needed before any receiver is registered in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio169890_activity_title);
		
		// The controls come from a ViewStub swapped to the radio_controls layout; if inflation
		// gives nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id set in the radio_controls
			// layout.
			stub.setInflatedId(-1);
			View inflatedView = stub.inflate();
			
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// The button fields are looked up only when still null and each gets this activity as
		// click listener; a layout without a button leaves it null without failing.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		
		// The recycler view is required by the layout; later code such as playTrack and the
		// receivers use it without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		
		recyclerView.setHasFixedSize(true);
		
		// use a linear layout manager
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Resolved once per instance, since the field starts at -1.
		if (fallbackTitleId == -1)
		{
			fallbackTitleId = AppInfo.getAppNameResId(this);
		}
		
		// Set when a track info fetch was pending at save time; together with showingTrackInfo it
		// forces a maximum age of 0 below.
		boolean wasHandled = false;
		
		// Restore the state saved before the activity was destroyed.
		
		if (savedInstanceState != null)
		{
			// Restores every key written in onSaveInstanceState; the key strings here must match
			// those used there.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingTrackItem != null)
			{
				wasHandled = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// A saved title is put back on screen at once, before any service or playlist is
			// available.
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			// Restored so that onCreateOptionsMenu can start the spinner for an expansion still
			// running in the manager.
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		
		if (intent != null)
		{
			// Read once per creation; the playlist's arrival or the service connection consumes
			// it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// Reset on every creation, so auto-play of track 0 has to be requested again after this
		// point.
		autoPlayPending = false;
		
		// When the manager is not already busy loading, this creation decides the source of the
		// list; during a load started earlier, it waits for the manager's broadcast instead.
		if (!Radio169890_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio169890_track_types,
					R.array.Radio169890_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// A fresh start accepts a saved list up to 86400000 ms old; when the info dialog
				// was showing or a fetch was pending at save time, 0 is passed instead.
				long maxAge = (!showingTrackInfo && !wasHandled) ? 86400000L : 0L;
				
				loadPlaylist(maxAge);
			}
			else
			{
				// A list that needs no expansion is built at once from the same resource arrays,
				// with the same path and id that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.path = "Radio169890/radio_playlist_601152_616791_169890";
				expander = expander.withTracks(this,
						R.array.Radio169890_track_files,
						R.array.Radio169890_track_titles,
						R.array.Radio169890_track_descriptions,
						R.array.Radio169890_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getDefaultPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				
				// refreshList runs before the service is connected, so no playback handover
				// happens here; onServiceConnected does it later.
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// Only a fresh start recomputes expandability; after recreation the saved values are
			// kept while the manager is still working.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio169890_track_types,
						R.array.Radio169890_track_files);
				
				needRefreshAction = playlistExpandable;
			}
			
			// An expansion still running from an earlier instance gets its spinner back, deferred
			// until the menu exists.
			if (Radio169890_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		
		// Let the volume keys control the music stream.
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// load the ads
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		
		// The ad layout is looked up by id and passed to AdManager, which is asked again in
		// onDelayedAdLoad.
		AdManager.loadContentAd(this, adLayout);
		
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		if (display != null)
		{
			// The display rotation is recorded into the rotation field.
			rotation = display.getRotation();
		}
		
		// -1 tells applyToolbarTheme to read the foreground color from the toolbar theme instead
		// of using a swatch color.
		applyToolbarTheme(-1);
	}
	
	@Override
	protected void onDestroy()
	{
		// A fetch still running would deliver into a destroyed activity, so it is cancelled and
		// the pending item dropped before the base teardown.
		if (pendingTrackTask != null)
		{
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		
		pendingTrackItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable lists are checked on restart: a manager status of EXPANDED triggers a
		// new expansion, SAVED triggers a reload with the one-day maximum age, and any other
		// status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Radio169890_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				if (status == PlaylistStatus.SAVED)
				{
					loadPlaylist(86400000L);
				}
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedOnConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The parcel is only written while a fetch is pending, so onCreate reads null otherwise
		// and does not treat the request as in flight.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is captured only while the dialog is visible; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
			{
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
		
		// Saved under a separate key so that an expansion still running at rotation keeps its
		// spinner in the next instance.
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Make sure the streaming type is the same as the user preference.
		streamMode = PodcastPreferences.getPlayerType(this);
		
		// The bind uses the START action and player type 3; serviceStarting guards against a
		// second bind before onServiceConnected.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			
			Intent bindIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.START", null, this, AudioService.class);
			
			bindIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// Unlike the audio bind, the result of bindService is kept directly as the bound flag.
			cacheBound = bindService(new Intent("com.mivorio.dev616791.app601152.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when its field is null, so repeated onStart
		// calls do not register twice; onStop unregisters and nulls them.
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED");
			
			audioFilter.addAction("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev616791.app601152.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET");
			
			ringtoneFilter.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// audioService is cleared only in onDestroy, so after a restart this call can work with
		// the reference from the earlier binding before the new connection arrives.
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Blinking stops and the time view is made visible so the activity does not come back with
		// the time hidden.
		if (blinkTask != null)
		{
			blinkTask.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}
		
		// Saving is skipped while the manager reports saving or expanding; an expansion started by
		// expandPlaylist already asks the manager to save when it finishes.
		if (playlistExpandable && !Radio169890_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// The connection is unbound even when only a bind was started, because bindService
		// registered it before onServiceConnected ran.
		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound)
		{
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
		
		// Stops the once-a-second polling posted on the time view; posts made on the seek bar are
		// not removed here.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressRunnable);
		}
		
		// Dropping these references makes setTrackTitle and the stop broadcast look the views up
		// again after a restart.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means the swatch had no usable background; the controls keep their color but the text
		// color still goes to applyToolbarTheme.
		if (backgroundColor != -1)
		{
			// We have a color we can use, so update the controls background to match.
			
			toolbarColor = backgroundColor;
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarTheme(textColor);
	}
	
	/**
	 * On click handler for specific views.
	 *
	 * @param view The view clicked.
	 */
	@Override
	public void onClick(View view)
	{
		// Buttons are matched by id; a button pressed while the service is unbound does nothing,
		// because each branch needs audioService.
		if (view == null)
		{
			return;
		}
		
		int viewId = view.getId();
		
		if (viewId == R.id.play)
		{
			// Play hands the activity's list to the service even if another list was playing, then
			// sends the play action with the list's current index, or 0 without a list.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
						
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				
				playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
				
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				return;
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass());
						
				startService(pauseIntent);
				return;
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
						
				startService(stopIntent);
				return;
			}
		}
		else if (viewId == R.id.prev)
		{
			// With the service playing this list the service moves to the previous track;
			// otherwise only the local index moves and the rows are redrawn, and without a list an
			// error toast appears.
			if (isCurrentPlaylistPlaying())
			{
				Intent prevIntent = new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass());
						
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				// This isn't the current playlist, so just set the playlist index to what it would normally be.
				
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		else if (viewId == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent skipIntent = new Intent(
						audioService.getNextAction(), null, this, audioService.getClass());
						
				startService(skipIntent);
			}
			else if (playlist != null)
			{
				// This isn't the current playlist, so just set the playlist index to what it would normally be.
				
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes, starting from the mode getDefaultPlaylistMode
			// reports, and confirms with a toast.
			if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a list the current
			// mode counts as OFF, so the first press selects ONE_TRACK.
			Playlist.RepeatMode newMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			
			switch (newMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				
				default:
				{
					break;
				}
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// When sharing is enabled the share item is forced into the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled)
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
		
		if (needRefreshAction)
		{
			// The item reference is taken before startRefreshProgress, which needs it to expand
			// the action view instead of deferring again.
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshProgressActive)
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
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		
		AdManager.loadContentAd(this, adLayout);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		
		boolean handled;
		
		switch (item.getItemId())
		{
			// The current-track item only shows the no_current_track toast and counts as handled.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			
			// The list position is saved before expansion so refreshList can scroll back to it;
			// the spinner starts inside expandPlaylist.
			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			
			// The three repeat items apply their mode without a toast and count as handled only
			// when a list exists.
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			
			case R.id.share:
			{
				String contentLine = "";
				
				// When the service has a track its now-playing text is used, even if it plays
				// another list, followed by the item URI. Example: text "Song" with a URL item
				// gives listening_to of "Song" plus a space and the URI.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						contentLine = getString(R.string.listening_to, title);
					}
					
					AudioItem item2 = audioService.getCurrentItem();
					
					if (item2 != null && item2.hasUrl())
					{
						if (contentLine.length() > 0)
						{
							contentLine += " ";
						}
						
						contentLine += item2.uri;
					}
				}
				else
				{
					// Without a service track, the text comes from this list's current item, or
					// stays empty when no index is set.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem item2 = playlist.getCurrentItem();
						
						contentLine = buildNowPlayingText(item2);
					}
				}
				
				// An empty line falls back to listening_to with the app name, so the share intent
				// never sends empty text.
				if (contentLine.length() == 0)
				{
					contentLine = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleId));
				}
				
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, contentLine);
				startActivity(sendIntent);
				
				handled = true;
				break;
			}
			
			// The shuffle items apply their mode but report unhandled, so the base class also
			// receives the selection.
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
							
					startService(stopIntent);
				}
				
				handled = true;
				break;
			}
			
			default:
			{
				handled = false;
				break;
			}
		}
		
		if (!handled)
		{
			return super.onOptionsItemSelected(item) ? true : false;
		}
		
		return true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Storing the list position here means refreshList can scroll back to it when the list is
		// rebuilt.
		savePlaylistState();
		
		retainedOnConfigChange = false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
													   String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Request codes 1, 2 and 3 are the ringtone types passed as codes by
			// requestPermissionForRingtone. An empty result array, as for a cancelled request,
			// counts as denied.
			case 1:
			{
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case 2:
			{
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case 3:
			{
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// Pending values are cleared after every result, including codes handled by the base
		// class.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Dialog 2 shows track info in an inflated view kept in trackInfoView; OK or cancel
			// ends showingTrackInfo so the dialog is not filled again after recreation.
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				return dialog;
			}
			
			case 3:
			{
				// Dialog 3 waits for the info fetch; cancelling it stops the task, clears the
				// pending item and removes the dialog so the next showDialog(3) builds it anew.
				ProgressDialog dialog = new ProgressDialog(this);
				
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTrackTask != null)
						{
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrackItem = null;
							
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case 2:
			{
				// Filled only while the info is meant to be visible and the view exists. Each
				// section shows heading, line and text when its value is non-empty, and hides all
				// three otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Put the message into the dialog.
					
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					
					if (titleView != null)
					{
						// A null or empty title falls back to the track_has_no_title string.
						String item = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title);
						
						titleView.setText(item);
					}
					
					// Artist
					
					View textViewStub = trackInfoView.findViewById(R.id.artist_heading);
					View lineStub = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (textViewStub != null)
						{
							textViewStub.setVisibility(View.VISIBLE);
						}
						if (lineStub != null)
						{
							lineStub.setVisibility(View.VISIBLE);
						}
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (textViewStub != null)
						{
							textViewStub.setVisibility(View.GONE);
						}
						if (lineStub != null)
						{
							lineStub.setVisibility(View.GONE);
						}
						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}

					// Album

					textViewStub = trackInfoView.findViewById(R.id.album_heading);
					lineStub = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (textViewStub != null)
						{
							textViewStub.setVisibility(View.VISIBLE);
						}
						if (lineStub != null)
						{
							lineStub.setVisibility(View.VISIBLE);
						}
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (textViewStub != null)
						{
							textViewStub.setVisibility(View.GONE);
						}
						if (lineStub != null)
						{
							lineStub.setVisibility(View.GONE);
						}
						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}

					// Year

					textViewStub = trackInfoView.findViewById(R.id.year_heading);
					lineStub = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (textViewStub != null)
						{
							textViewStub.setVisibility(View.VISIBLE);
						}
						if (lineStub != null)
						{
							lineStub.setVisibility(View.VISIBLE);
						}
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (textViewStub != null)
						{
							textViewStub.setVisibility(View.GONE);
						}
						if (lineStub != null)
						{
							lineStub.setVisibility(View.GONE);
						}
						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}

					// Shoutcast

					textViewStub = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineStub = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (textViewStub != null)
						{
							textViewStub.setVisibility(View.VISIBLE);
						}
						if (lineStub != null)
						{
							lineStub.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (textViewStub != null)
						{
							textViewStub.setVisibility(View.GONE);
						}
						if (lineStub != null)
						{
							lineStub.setVisibility(View.GONE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}

					// Description

					textViewStub = trackInfoView.findViewById(R.id.description_heading);
					lineStub = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (textViewStub != null)
						{
							textViewStub.setVisibility(View.VISIBLE);
						}
						if (lineStub != null)
						{
							lineStub.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// The saved scroll is reapplied in a posted runnable, after the
							// dialog's layout, and only when a description is shown.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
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
						if (textViewStub != null)
						{
							textViewStub.setVisibility(View.GONE);
						}
						if (lineStub != null)
						{
							lineStub.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				
				break;
			}
			
			case 3:
			{
				// Preparing dialog 3 is what starts the fetch, so the request stored before
				// showDialog(3) decides which task runs.
				if (pendingTrackItem != null)
				{
					final AudioItem item = pendingTrackItem;

					// Live streams use ShoutcastInfoTask, assets use AssetInfoTask on a file
					// descriptor, and other items use UrlInfoTask on their URI.
					if (item.type.isLive())
					{
						// A stream URI equal to lastBadHtml skips the network and shows the basic
						// info. Example: both "x" gives false, so showTrackInfo gets empty info.
						if (isDifferentFromLast(item.uri))
						{
							pendingTrackItem = item;
							
							ShoutcastInfoTask.ResultListener callback = new ShoutcastInfoTask.ResultListener()
							{
								@Override
								public void onResult(ShoutcastInfo info)
								{
									// A cancelled request delivers nothing. A null result still
									// shows the basics.
									if (info != null)
									{
										showTrackInfo(item, info);
									}
									else
									{
										// There was no data, so show the basics.
										
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								}
							};
							
							// The task is stored before it runs so a cancel of the progress dialog
							// can stop it.
							ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
							
							pendingTrackTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingTrackItem = item;
						
						TrackInfoTask.Listener callback = new Radio169890$16(this, item);
						
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							
							pendingTrackTask = task;
							
							try
							{
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								
								// A non-empty playlist folder prefixes the asset path. Example:
								// folder "Radio" and URI "a.mp3" open "Radio/a.mp3"; a null or
								// empty folder leaves the URI alone.
								if (folder != null && !"".equals(folder))
								{
									path = folder + "/" + path;
								}
								
								// openFd throws IOException for a missing asset or one stored
								// compressed. The catch below then clears the pending request and
								// shows the dialog with the item's own fields.
								AssetFileDescriptor afd = getAssets().openFd(path);
								
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								
								pendingTrackTask = null;
								pendingTrackItem = null;
								
								if (handler != null)
								{
									Runnable runner = new Radio169890$17(this, item);
									
									handler.post(runner);
								}
							}
						}
						else
						{
							UrlInfoTask task = new UrlInfoTask(callback);
							
							pendingTrackTask = task;
							
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// Nothing to do.
					
					if (handler != null)
					{
						// Without a pending item there is nothing to fetch; the removal is posted
						// so it happens after onPrepareDialog returns.
						Runnable runner = new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						};
						
						handler.post(runner);
					}
				}
				
				break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Rows put the track index in the item id and the action in the group id, matching
		// onCreateContextMenu; an id of -1 goes straight to the base class.
		int index = item.getItemId();
		
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				// Groups 1 to 3 set ringtone, notification or alarm sounds. When writing system
				// settings is not yet allowed, the settings page comes first; otherwise the
				// storage permission step follows.
				case 1:
				{
					// Set as ringtone
					
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestPermissionForRingtone(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
						
						return true;
					}
					// A disabled action breaks out of the switch and still reports the selection
					// as handled at the end.
					break;
				}
				
				case 2:
				{
					// Set as notification sound
					
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestPermissionForRingtone(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
						
						return true;
					}
					break;
				}
				
				case 3:
				{
					// Set as alarm sound
					
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestPermissionForRingtone(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
						
						return true;
					}
					break;
				}
				
				case 4:
				{
					// Share
					
					if (shareEnabled)
					{
						// Sharing one row builds its text with buildNowPlayingText, falling back
						// to the app name, and shows an error toast when the list or item is
						// missing.
						Intent sendIntent = null;

						if (playlist != null)
						{
							AudioItem item2 = playlist.getItem(index);

							if (item2 != null)
							{
								String contentLine = buildNowPlayingText(item2);

								if (contentLine.length() == 0)
								{
									contentLine = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleId));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, contentLine);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null)
						{
							startActivity(sendIntent);

							return true;
						}
					}
					break;
				}
				
				case 6:
				{
					// Track info
					
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);

						if (item2 != null)
						{
							item2.type.isLive();
							// The item is stored before showDialog(3) because preparing that
							// dialog reads it to start the fetch.
							pendingTrackItem = item2;
							showDialog(3);
						}
					}
					
					return true;
				}
				
				case 11:
				{
					// Download, then play
					
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						
						// Only downloadable, non-live tracks are downloaded; anything else still
						// reports the item as handled.
						if (item2 != null && item2.isDownloadable() && !item2.type.isLive())
						{
							// Fresh request codes from IdGenerator keep each PendingIntent
							// distinct, since PendingIntent.getService returns an existing one for
							// the same code and an equal intent, and flags 0 keep its old extras.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String trackTitle = item2.title;
							
							// Create an Intent to play a track.
							
							Intent playIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.PLAY", null, this, AudioService.class);
							
							playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							
							playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX",
									Radio169890_PlaylistManager.getActionPrefix());
							
							if (trackTitle != null && !trackTitle.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TITLE", trackTitle);
							}
							
							// Intent for the playlist manager to load the playlist.
							
							Intent playlistIntent = Radio169890_PlaylistManager.createLoadIntent(this, "Radio169890_playlist.json");
							// The nested intent lets whoever fires the play intent reload this
							// activity's saved JSON playlist first.
							PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
							
							playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
							
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							
							if (pendingIntent != null)
							{
								// With the cache service bound it downloads directly and fires the
								// play intent; otherwise a DOWNLOAD intent carries the same URI
								// and auto-play intent to the service.
								if (cacheService != null)
								{
									cacheService.downloadFile(item2.uri, false, true, pendingIntent);
								}
								else
								{
									Intent cacheIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									
									cacheIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item2.uri);
									cacheIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT", pendingIntent);
									
									startService(cacheIntent);
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								
								return true;
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					return true;
				}
				
				// Queues the download without playing; when unbound, the DOWNLOAD intent carries
				// AUTOPLAY false.
				case 12:
				{
					// Download
					
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						
						if (item2 != null && item2.isDownloadable() && !item2.type.isLive())
						{
							if (cacheService != null)
							{
								cacheService.queueDownload(item2.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								
								cacheIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item2.uri);
								cacheIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);
								
								startService(cacheIntent);
							}
						}
					}
					
					return true;
				}
				
				// Cancelling needs the bound cache service; without it the choice is consumed and
				// nothing happens.
				case 13:
				{
					// Cancel Download
					
					if (playlist != null && cacheService != null)
					{
						AudioItem item2 = playlist.getItem(index);
						
						if (item2 != null)
						{
							cacheService.cancelDownload(item2.uri);
						}
					}
					
					return true;
				}
				
				case 14:
				case 15:
				{
					// Play
					
					playTrack(index);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					return true;
				}
				
				// Pause and stop act only when the service plays this list and the row is its
				// current track; otherwise they break and are still reported as handled.
				case 16:
				{
					// Pause
					
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(index))
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								
								Intent pauseIntent = new Intent(
										audioService.getPauseAction(), null, this, audioService.getClass());
										
								startService(pauseIntent);
								return true;
							}
						}
					}
					break;
				}
				
				case 17:
				{
					// Stop
					
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(index))
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								
								Intent stopIntent = new Intent(
										audioService.getStopAction(), null, this, audioService.getClass());
										
								startService(stopIntent);
								return true;
							}
						}
					}
					break;
				}
				
				case 18:
				{
					// Reset
					
					if (audioService != null && playlist != null)
					{
						boolean match = false;
						
						// Reset stops playback when the row is the current track of the playing
						// list, and in either case sets the saved progress for the URI to 0
						// through the cache service.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							match = true;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							
							if (cacheService != null)
							{
								cacheService.setProgress2(playlist.getUri(index), 0);
							}
						}
						else if (cacheService != null)
						{
							// For any other row only the stored progress is reset, which needs the
							// bound cache service.
							cacheService.setProgress2(playlist.getUri(index), 0);
							match = true;
						}
						
						// The list is redrawn only when something was reset; without an adapter
						// the code falls through to the final return, which also reports handled.
						if (match)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				
				// Deletes the cached file for the row, directly or through a DELETE intent when
				// the cache service is unbound.
				case 19:
				{
					// Delete
					
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						
						if (item2 != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(item2.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								
								deleteIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", item2.uri);
								
								startService(deleteIntent);
							}
						}
					}
					
					return true;
				}
				
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			
			// Actions that broke out of the switch end here, so the base class never sees them.
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio169890_activity_title);
	}
	
	private static String getAnalyticsEventName()
	{
		// Lowercasing "Radio" and adding a suffix gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Handles user track clicks.
	 *
	 * @param index The clicked track index
	 */
	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored; any other index goes to playTrack.
		if (index < 0)
		{
			return;
		}
		
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Handles creating the context menu for a specific RecyclerView item/track.
	 *
	 * @param menu The menu to populate
	 * @param itemNum The clicked track index
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int itemNum)
	{
		// Entries are added only for a valid row index. The group id carries the action and the
		// item id the row, so the groups here must match those handled in onContextItemSelected.
		AudioItem track = null;
		
		if (playlist != null && playlist.isValidIndex(itemNum))
		{
			track = playlist.getItem(itemNum);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(6, itemNum, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// A ringtone entry also needs telephony; with the flags as initialised only track info
			// and share are added.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, itemNum, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, itemNum, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, itemNum, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, itemNum, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Returns the class names of the parent activities.
	 *
	 * @return The parent class names.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of possible parent activities come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// The check is delegated to the static parentChecker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	private RecyclerView.Adapter createAdapter()
	{
		// The activity is passed three times, being the context and implementing both adapter
		// listener interfaces, together with the current list and the radio row layout.
		return new PlaylistAdapter(
				Radio169890.this,
				Radio169890.this,
				Radio169890.this,
				playlist,
				R.layout.audio_list_row_radio169890);
	}
	
	private void refreshList()
	{
		// Before onCreate has found the recycler view there is nothing to refresh.
		if (recyclerView == null)
		{
			// We are too early in the lifecycle to bother trying to build a playlist.
			
			return;
		}
		
		// The adapter is created once; later calls give it the new list, so scroll and row views
		// stay in place.
		if (recyclerView.getAdapter() == null)
		{
			// create and set the adapters
			
			recyclerView.setAdapter(createAdapter());
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scroll to the saved location.
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			// Scrolls to the first fully visible row that savePlaylistState stored, or to row 0
			// when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Auto-play waits until both the list and the service exist; whichever of
		// onServiceConnected and refreshList sees both first starts it.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist listPlaylist = playlist;
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean matching = listPlaylist.isSameAs(currentPlaylist);
				
				// Immediately start playing the current track if the playlist is still loading, or if it's the
				// wrong playlist and paused.
				
				if (audioService.isStopped() || (audioService.isPaused() && !matching))
				{
					// The requested track starts only when the service is stopped, or paused on
					// another list. It is consumed either way, so a playing service keeps its
					// track.
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}
				
				Playlist listPlaylist = playlist;
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean matching = listPlaylist.isSameAs(currentPlaylist);
				
				// Immediately start playing the first track if the playlist is still loading, or if it's the
				// wrong playlist and paused.
				
				if (audioService.isStopped() || (audioService.isPaused() && !matching))
				{
					// Track 0 follows the same rule; the request is cleared below whether or not
					// playback started.
					playTrack(0);
				}
			}
			
			autoPlayPending = false;
		}
	}
	
	/**
	 * Returns a SharedPreferences file containing the audio activity preferences.
	 *
	 * @return The preferences file.
	 */
	private SharedPreferences getAudioPreferences()
	{
		// A shared preferences file under a fixed name, separate from getPreferences, which stores
		// the list position.
		String key = "com.mivorio.dev616791.app601152.AudioActivity";
		
		return getSharedPreferences(key, Context.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getDefaultPlaylistMode()
	{
		// The local starts null, so the chain below runs: the list's mode first, then the
		// service's, then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
				
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		
		// The mode is written to both lists, which may be the same object, so playback follows it
		// even when the service plays another list.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				// commit writes the preference synchronously before the toast appears; the value
				// is stored as the enum name.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			// The service receives the mode through its setter, the local list through its field,
			// and the mode name is stored under REPEAT_MODE.
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Request code 50 is the write-settings page opened by requestWriteSettingsPermission.
			// With the right granted and a request pending, the storage permission step follows;
			// otherwise the pending values are cleared.
			case 50:
			{
				// Returned from the write settings page.
				
				if (canWriteSettings())
				{
					if (pendingRequestType != -1 && pendingTrackIndex != -1)
					{
						requestPermissionForRingtone(pendingRequestType, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void showPermissionDialog(String title, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by button id; a back press goes to
		// the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(title)
				.setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	private void requestWriteSettingsPermission(final int type, final int trackIndex)
	{
		// Pending values survive the trip to the settings page so that onActivityResult can resume
		// the request.
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
		
		String title = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				switch (id)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Send the user to the settings page to give the permission.
						
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						
						// The settings page opens for this app's package with request code 50,
						// which onActivityResult listens for.
						intent.setData(Uri.parse("package:com.mivorio.dev616791.app601152"));
						startActivityForResult(intent, 50);
						break;
					}
					
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		
		showPermissionDialog(title, dialogListener, cancelListener);
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when playing and the service holds this list; otherwise play
		// shows. Example: playing true on another list leaves play visible.
		boolean playPauseVisible = playing && isCurrentPlaylistPlaying();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playPauseVisible)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playPauseVisible)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds this list, whatever its player state; paused and stopped
		// count too.
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}
	
	private boolean canWriteSettings()
	{
		boolean canWriteSettings;
		
		// Before API 23 writing system settings needs no runtime grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		else
		{
			canWriteSettings = true;
		}
		
		return canWriteSettings;
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager pm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		// A missing telephony manager is treated as having telephony; PHONE_TYPE_NONE means no
		// phone radio.
		return pm == null ? true : pm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	private void startRefreshProgress()
	{
		// Expanding the refresh action view needs the menu item; before the menu exists the
		// request is remembered and onCreateOptionsMenu carries it out.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;
		}
		else
		{
			// delay, waiting for the activity to get the options items ready.
			
			refreshProgressActive = true;
		}
	}
	
	private void stopRefreshProgress()
	{
		// The pending flag is cleared too, so a spinner deferred until menu creation is dropped
		// once the work is done.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		refreshProgressActive = false;
	}
	
	/**
	 * The skeleton playlist is placed in the manager before the service starts so it can read it.
	 * Key and id match onCreate, so isSameAs() keeps recognising the expanded list.
	 */
	private void expandPlaylist()
	{
		// Built on the application context; the manager answers with PLAYLIST_EXPANDED, or with
		// ERROR and status ERROR_EXPANDING, both of which stop the spinner.
		Intent expandIntent = new Intent("com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio169890_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.path = "Radio169890/radio_playlist_601152_616791_169890";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getDefaultPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		// The manager reads the skeleton list from its static holder, so it must be set before
		// startService.
		Radio169890_PlaylistManager.setCurrentPlaylist(expander.build());
		
		expandIntent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169890_track_files);
		expandIntent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169890_track_titles);
		expandIntent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169890_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169890_track_types);
		expandIntent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169890_playlist.json");
		// Asks the manager to save the expanded list, which is why the expanded branch of the
		// receiver does not save again.
		expandIntent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);

		startRefreshProgress();
	}
	
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev616791.app601152.Radio169890.PlaylistManager.action.SAVE", null, this, Radio169890_PlaylistManager.class);
		
		saveIntent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169890_playlist.json");
		
		// The manager takes the list from its static holder, so it is set just before the service
		// starts, even when the field is null.
		Radio169890_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// -1, when no row is fully visible or the list is empty, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
					// Store the player state and current track of the playlist.
					
					if (playlist != null)
					{
						// The player state name and current index are stored next to the list
						// position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Hands a newly loaded or expanded playlist to the audio service, keeping the service's current track
	 * where the new playlist still contains it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// When the service has no list yet, the new list is handed over directly with no index
			// matching.
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				// Playlist.prepare() runs before the comparisons below.
				Playlist.prepare();
				
				// Don't change anything if we got the same playlist again.
				
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service playing a different list is left untouched, and its player state
					// is not copied.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					
					// Find the service's current track in the new version of the playlist.
					
					int currentIndex = servicePlaylist.getCurrentIndex();
					
					// When the service's own index is -1 or no longer points at its current item,
					// the item is looked up in the new list, first by equality, then by URI.
					// Example: URI u at index 5 of the old list and index 3 of the new gives
					// setCurrentIndex(3).
					if (currentIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							
							if (currentIndex == -1)
							{
								// Fall back to matching only the URI.
								
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					
					// An index of -1 leaves the new list's own current index in place.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				
				// Keep the current player state.
				
				newPlaylist.playerState = audioService.getPlayerState();
			}
			
			// Reached for a matching list or when the service had none; callers may then hand the
			// same list over again when replaceService is set.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	private boolean isCachedFilePresent(String path)
	{
		// Without the cache service or with an empty path the file counts as missing; otherwise
		// the service maps the name to a cached path that is checked on disk.
		return cacheService != null && path != null && path.length() > 0 &&
				new File(cacheService.getCachedPath(path)).exists();
	}
	
	/**
	 * Updates the controls only when the service is bound and playing this playlist. Each call
	 * while playing reposts progressRunnable, replacing any pending run, and it then repeats
	 * every second.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null)
		{
			if (isCurrentPlaylistPlaying())
			{
				if (audioService.hasTrack())
				{
					// The title is set only when the title view reference was dropped, as onStop
					// and playTrack do, so an existing title is not overwritten on every call.
					if (trackTitleView == null)
					{
						// set the track title
						
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int currentPosition = audioService.getPosition();
					
					if (currentPosition != -1)
					{
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					
					boolean isPlaying = audioService.isPlaying();
					
					if (isPlaying)
					{
						if (currentTimeView != null)
						{
							// Removing first keeps one pending progress run, so repeated calls do
							// not start parallel once-a-second loops.
							currentTimeView.removeCallbacks(progressRunnable);
							currentTimeView.postDelayed(progressRunnable, 1000);
						}
					}
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				
				// The buttons are updated even when the service has no track.
				boolean isPlaying = audioService.isPlaying();
				
				updatePlayPauseButtons(isPlaying);
			}
		}
	}
	
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The pending request ends as soon as a result arrives, so a later cancel of dialog 3 has
		// nothing to stop.
		pendingTrackTask = null;
		pendingTrackItem = null;
		// Callers may deliver from a task callback, so dialog work is posted to the main-thread
		// handler.
		if (handler != null)
		{
			Runnable runner = new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					
					// The platform line separator joins the fields below.
					String newline = System.getProperty("line.separator");
					String aboutInfo;
					
					if (info == null || info == ShoutcastInfo.empty())
					{
						// no info. Just write the title.
						
						trackInfoTitle = item.title;
						aboutInfo = "";
					}
					else
					{
						// A non-empty song title is placed under the item title after a blank
						// line. Example: "Radio X" and "Tune" give "Radio X", an empty line, then
						// "Tune".
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						
						StringBuilder sb = new StringBuilder();
						
						// Any non-zero status reads as online; the listener counts and bitrate are
						// formatted through string resources, one per line.
						sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(newline);
						
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(newline);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(newline);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(newline);
						
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						
						aboutInfo = sb.toString();
					}
					
					trackInfoShoutcast = aboutInfo;
					
					// Artist, album and year aren't shown for a stream.
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					// Scroll goes back to the top for new info, and the flag is set before
					// showDialog(2) because onPrepareDialog fills the view only when it is set.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isDifferentFromLast(item.uri);
				}
			};
			
			handler.post(runner);
		}
	}
	
	private boolean isDifferentFromLast(String uri)
	{
		if (uri != null)
		{
			// A null URI gives false, so a live item without a URI is shown with the basic info
			// and no fetch.
			return !uri.equals(lastBadHtml);
		}
		
		return false;
	}
	
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The index moves even when the service is unbound, so the list highlights the chosen
			// row.
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		
		if (adapter != null)
		{
			// The item comes from the adapter; no adapter, or no service, means the track does not
			// start.
			item = (AudioItem)adapter.getItem(index);
		}
		
		// The service receives this list and the play action with the index. The title view
		// reference is dropped so the next update sets the title from the service.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			
			playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", index);
			
			startService(playIntent);
			
			trackTitleView = null;
			
			// Reached when a service reference remains after a reported disconnect; the play
			// intent is reused to bind again, and onServiceConnected refreshes the controls.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}
	
	private void setTrackTitle(String text)
	{
		// The text is recorded before the view lookup, so saved state and the receiver's no_track
		// checks see it even without the view.
		statusText = text;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		// The time view is looked up lazily and kept, so the receiver, the progress polling and
		// the blink timer all use the same view.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			// One Toast is created and then reused, its text replaced and shown again for each
			// message; null or empty text shows nothing.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	
	private void applyToolbarTheme(int foregroundColor)
	{
		// -1 reads the text color from the toolbar theme attribute; when that attribute resolves
		// to 0, currentColor keeps its previous value.
		if (foregroundColor == -1)
		{
			// Pull the color from the toolbar theme.
			
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			
			if (toolbarTheme != 0)
			{
				foregroundColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				currentColor = foregroundColor;
			}
		}
		else
		{
			currentColor = foregroundColor;
		}
		
		toolbarTint = currentColor;
		
		// The accent tint is derived from the themed context and the foreground color, and stays
		// equal to currentColor without a toolbar theme.
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		
		if (toolbarTheme != 0)
		{
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, toolbarTheme), currentColor);
		}
		
		// The foreground color tints the play, pause and stop icons with SRC_IN and colors the
		// title and time text.
		ImageView buttonView = (ImageView)findViewById(R.id.play);
		
		if (buttonView != null)
		{
			buttonView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		
		buttonView = (ImageView)findViewById(R.id.pause);
		
		if (buttonView != null)
		{
			buttonView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		
		if (textView != null)
		{
			textView.setTextColor(currentColor);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		
		if (textView != null)
		{
			textView.setTextColor(currentColor);
		}
		
		buttonView = (ImageView)findViewById(R.id.stop);
		
		if (buttonView != null)
		{
			buttonView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private String getRingtoneTypeName(int type)
	{
		int typeId;
		
		// Only the three RingtoneManager types are named; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeId = R.string.ringtone;
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeId = R.string.notification_sound;
				break;
			}
			
			case RingtoneManager.TYPE_ALARM:
			{
				typeId = R.string.alarm_sound;
				break;
			}
			
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return getString(typeId);
	}
	
	private void setRingtone(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		
		// Setting a sound needs mounted external storage; without it the toast names the requested
		// type and nothing else runs.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// We can store the ringtone, so try it.
			
			AudioItem selectedItem = null;
			
			if (playlist != null)
			{
				// An invalid index leaves the item null, which leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(index))
				{
					selectedItem = playlist.getItem(index);
				}
				
				if (selectedItem != null)
				{
					// Live streams cannot become sounds, and a ringtone additionally needs
					// telephony; each refusal shows its own toast.
					if (selectedItem.type.isLive())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					
					// SetRingtoneService receives the item, the list folder and the type; its
					// result is broadcast to SetRingtoneReceiver.
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					
					ringtoneIntent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", selectedItem);
					ringtoneIntent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// There's no external storage right now. Put up an error.
			
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Reconciles cache entries with files on disk and with the service's playback state, off the
	 * main thread; the result says whether anything changed, and onPostExecute then redraws the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * The activity whose playlist, bound services and list view the task reads and redraws.
		 */
		Radio169890 activity;
	
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
		
			// Check the cached files against the playlist on a background thread.
		
			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Both flags are read once per pass: the first decides whether a cached file may
				// count as present, the second whether queued entries are queued again.
				boolean wifi = NetworkState.isCacheAllowed();
				boolean online = NetworkState.isAutoDownloadAllowed();
				
				if (activity.audioService != null)
				{
					// With the service holding this list, its current item marks the one row whose
					// state is taken from the player; otherwise an empty item is used in its
					// place.
					boolean mainPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem mainItem = mainPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						
						if (item != null)
						{
							String uri = item.uri;
							
							boolean current = item.matches(mainItem);

							if (activity.cacheService.hasEntry(uri))
							{
								CacheItem entry = activity.cacheService.getCacheItem(uri);
								
								// A cached entry keeps its flag only when the first flag is set
								// and the file exists; otherwise the flag is cleared. A downloaded
								// entry without the flag is flagged if its file exists, or reset
								// to NONE.
								if (entry.cached)
								{
									// If we don't have the file, free it up.
									
									if (!(wifi && activity.isCachedFilePresent(entry.fileName)))
									{
										activity.cacheService.setCacheFlag(uri, false);
										changed = true;
									}
								}
								else if (entry.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (wifi && activity.isCachedFilePresent(entry.fileName))
									{
										activity.cacheService.setCacheFlag(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
								
								CacheItem.CacheState savedState = entry.state;
								
								// Queued entries are queued again only when the second flag allows
								// it and the item is downloadable and not live. Playing or
								// streaming entries that are not the service's current track
								// become STOPPED.
								if (online && savedState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLive())
									{
										activity.cacheService.queueDownload(item.uri);
									}
								}
								else if ((savedState == CacheItem.CacheState.PLAYING || savedState == CacheItem.CacheState.STREAMING)
										&& (!mainPlaying || !current))
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The current track gets STREAMING or PLAYING while the service plays,
							// PAUSED when paused, and keeps its state when the service is stopped.
							if (mainPlaying && current)
							{
								// It's the current track. Assign playing, streaming, or paused.
								
								CacheItem.CacheState state;
								
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										state = CacheItem.CacheState.STREAMING;
									}
									else
									{
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setStatus(uri, state);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only cache flags and files are reconciled; the
					// play-state updates are skipped.
					int count = activity.playlist.size();
					
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						
						if (item != null)
						{
							String uri = item.uri;
							
							if (activity.cacheService.hasEntry(uri))
							{
								CacheItem entry = activity.cacheService.getCacheItem(uri);
								
								if (entry.cached)
								{
									if (wifi && activity.isCachedFilePresent(entry.fileName))
									{
										continue;
									}
									activity.cacheService.setCacheFlag(uri, false);
								}
								else
								{
									if (entry.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									
									if (wifi && activity.isCachedFilePresent(entry.fileName))
									{
										activity.cacheService.setCacheFlag(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								
								// Every entry that reaches this point counts as a change, even one
								// whose flag was only cleared.
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			
			return new Boolean(changed);
		}
	
		@Override
		protected final void onCancelled()
		{
		}
	
		@Override
		protected final void onPostExecute(Boolean result)
		{
			// A cancelled task or a pass with no changes leaves the list as it is.
			if (!isCancelled() && result && activity.recyclerView != null)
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
