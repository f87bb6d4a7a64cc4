package com.mivorio.dev616791.app601152;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the shared Playlist one track at a time with a MediaPlayer and reports what it does
 * through local broadcasts. The stations bind it with START and drive it with PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT; it keeps each track's position in the AudioCacheService.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.mivorio.dev616791.app601152.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String CHANNEL_ID = "audio_player";

	/** The running service, for the static hooks. Read and written on the main thread only. */
	private static AudioService instance;

	/** Set by the stations; sent back as PLAYER_TYPE with every state change. */
	public int playerType;

	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;
	private MediaPlayer player;
	private AudioItem currentItem;
	private boolean streaming;
	private boolean autoStart;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService cacheService;

	/** A PLAY waiting for its playlist to be reloaded: the playlist id and the track index. */
	private String pendingPlaylistId;
	private int pendingIndex;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/** A reload the playlist manager could not do drops the PLAY that was waiting for it. */
	private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pendingPlaylistId = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.player_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
		bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		release(true);
		broadcastManager.unregisterReceiver(managerReceiver);
		unbindService(cacheConnection);
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
			String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			// A PLAY sent after a download names its playlist. A service that no longer holds it
			// has the station's saved copy reloaded, and onPlaylistLoaded plays the track.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				reloadPlaylist(intent, playlistId, index);
			} else {
				pendingPlaylistId = null;
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				savePosition(player.getCurrentPosition());
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop(true);
		} else if (ACTION_PREVIOUS.equals(action)) {
			playlist.previous();
			playCurrent();
		} else if (ACTION_NEXT.equals(action)) {
			playlist.advance(Playlist.AdvanceMode.MANUAL);
			playCurrent();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Sends the PLAY's PLAYLIST_LOAD_INTENT and keeps the track until the manager's fresh load
	 * reaches onPlaylistLoaded, or its PLAYLIST_NOT_LOADED or ERROR broadcast drops it.
	 */
	private void reloadPlaylist(Intent intent, String playlistId, int index) {
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		String prefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.unregisterReceiver(managerReceiver);
		broadcastManager.registerReceiver(managerReceiver, filter);
		PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
		try {
			load.send();
		} catch (PendingIntent.CanceledException e) {
			pendingPlaylistId = null;
		}
	}

	/**
	 * Called by the playlist managers on their worker thread for every fresh load. The playlist
	 * that a waiting PLAY asked for is adopted and its track played.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && playlist != null && service.pendingPlaylistId != null
						&& service.pendingPlaylistId.equals(playlist.id)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(playlist);
					service.play(service.pendingIndex);
				}
			}
		});
	}

	/**
	 * Called by the playlist managers after an expansion, with the playlist as it was before it.
	 * The service keeps what it holds: the expanded list reaches it through the station's
	 * setPlaylist, and a waiting PLAY is served by the load of the saved copy.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
	}

	/**
	 * Plays the playlist's track at index. The track already loaded goes on, resuming when paused.
	 * An index outside the playlist is ignored.
	 */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		if (player != null && AudioItem.areSame(item, currentItem)) {
			if (state == PlayerState.Paused) {
				player.start();
				setState(PlayerState.Playing);
			}
			return;
		}
		release(true);
		currentItem = item;
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor fd = getAssets().openFd(
						folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				streaming = false;
			} else {
				String cached = cacheService != null && cacheService.isCached(item.uri)
						? cacheService.getCachedPath(item.uri) : null;
				streaming = cached == null || !new File(cached).exists();
				player.setDataSource(streaming ? item.uri : cached);
			}
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.toString());
		}
	}

	/** Plays the playlist's current track, or stops when the playlist has none. */
	private void playCurrent() {
		int index = playlist.getCurrentIndex();
		if (playlist.isValidIndex(index)) {
			play(index);
		} else {
			stop(true);
		}
	}

	/** Ends playback; the service then lives on only while a station is bound. */
	private void stop(boolean savePosition) {
		release(savePosition);
		currentItem = null;
		setState(PlayerState.Stopped);
		stopSelf();
	}

	/** Frees the player. A track past preparing first keeps its position in the cache. */
	private void release(boolean savePosition) {
		if (player != null) {
			if (savePosition && state != PlayerState.Preparing) {
				savePosition(player.getCurrentPosition());
			}
			player.release();
			player = null;
		}
	}

	private void savePosition(int position) {
		if (cacheService != null && !currentItem.type.isLive()) {
			cacheService.setProgress2(currentItem.uri, position);
		}
	}

	/** Starts where the track was left, as kept in the cache. */
	@Override
	public void onPrepared(MediaPlayer mp) {
		int position = cacheService != null && !currentItem.type.isLive()
				? cacheService.getCacheItem(currentItem.uri).progress : 0;
		if (position > 0) {
			mp.seekTo(position);
		}
		mp.start();
		setState(PlayerState.Playing);
		broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
				.putExtra(PREFIX + "extra.SEEK_POSITION", position));
	}

	/** A finished track starts from the beginning next time; the playlist says what follows. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		savePosition(0);
		release(false);
		playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
		playCurrent();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.player_error, what, extra));
		return true;
	}

	/** Stops, then reports the message, so that the stations' titles keep showing it. */
	private void fail(String message) {
		stop(false);
		broadcast(new Intent(PREFIX + "broadcast.ERROR")
				.putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	/**
	 * Records the state in the playlist, keeps the service in the foreground while it plays, and
	 * tells the stations.
	 */
	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		if (newState == PlayerState.Preparing || newState == PlayerState.Playing) {
			startForeground(R.id.audio_player_notification, notification());
		} else {
			stopForeground(newState == PlayerState.Stopped);
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
				.putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
	}

	/** Shows the track; a tap opens the station, whose class name is the playlist id. */
	private Notification notification() {
		Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** The same instance that was handed over, or null. */
	public Playlist getPlaylist() {
		return playlist;
	}

	/** With auto start on, a stopped service starts the playlist's current track. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoStart && playlist != null && state == PlayerState.Stopped) {
			play(playlist.getCurrentIndex());
		}
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** True from PLAY until the track is stopped. */
	public boolean hasTrack() {
		return currentItem != null;
	}

	/** True while the track comes from the network rather than an asset or a cached file. */
	public boolean isStreaming() {
		return streaming;
	}

	/** The position in ms, or -1 while no track is prepared. */
	public int getPosition() {
		return player != null && state != PlayerState.Preparing ? player.getCurrentPosition() : -1;
	}

	/** The current track's title, or "" without one. */
	public String getNowPlayingText() {
		return currentItem != null ? currentItem.title : "";
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/** Stops the current track without keeping its position, for a caller that resets it. */
	public void stopPlayback() {
		stop(false);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
