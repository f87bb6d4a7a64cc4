/*
 * Runs a radio playlist screen: it lists one playlist's tracks in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for cached files, and keeps the play
 * controls, title line and elapsed time in step with local broadcasts from the player. The
 * playlist is either built at once from resource arrays or, when expandable, loaded and expanded
 * by Radio169901_PlaylistManager, which hands the result back through its static current-playlist
 * holder plus a broadcast. Binding and the three receivers are set up in onStart and torn down in
 * onStop, so service calls are guarded by null checks or by isPlayingThisPlaylist. Long-pressing a
 * track offers track info, sharing and setting it as a system sound; the sound path parks its
 * request in pendingRequestType and pendingItemId while the write-settings and storage permission
 * round trips run.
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
 * Activity that is also the click target for its own control buttons and the row-click and
 * row-menu listener for PlaylistAdapter, so every tap on a row or control lands in one of the
 * handlers below.
 */
public class Radio169901 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
	 * it on every show, until removeDialog discards it.
	 */
	private final static int TRACK_INFO_DIALOG = 2;

	private final static int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Bundle keys for the track info dialog's text and scroll offset, written in
	 * onSaveInstanceState and read back in onCreate so an open dialog survives recreation with the
	 * same content.
	 */
	private final static String STATE_SCROLL_Y = "TrackInfoScrollY";
	private final static String STATE_TRACK_TITLE = "TrackInfoTitle";
	private final static String STATE_TRACK_ALBUM = "TrackInfoAlbum";
	private final static String STATE_TRACK_ARTIST = "TrackInfoArtist";
	private final static String STATE_TRACK_YEAR = "TrackInfoYear";
	private final static String STATE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
	private final static String STATE_TRACK_DESCRIPTION = "TrackInfoDescription";

	/**
	 * STATE_GETTING_TRACK_INFO stores the parcelable item of a fetch still in flight; when it
	 * comes back non-null, onCreate treats track info as still needed.
	 */
	private final static String STATE_LAST_BAD_METADATA_HTML = "LastBad7Html";
	private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

	/**
	 * Shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean defaultEnabled = true;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in long arithmetic; passed as the maximum
	 * playlist age to loadPlaylist on a normal launch and from onRestart.
	 */
	private final static long MILLISECONDS_PER_DAY = 24L*60L*60L*1000L;

	// Which entries the track context menu and options menu offer
	private boolean showRingtone = false;
	/**
	 * showRingtone is also gated on hasPhoneService when the menu is built, and the three sound
	 * flags gate the matching cases in onContextItemSelected, so a hidden entry cannot be acted
	 * on.
	 */
	private boolean showNotificationSound = false;
	private boolean showAlarmSound = false;
	private boolean showShareInContextMenu = true;
	private boolean showShareInOptionsMenu = true;

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, persists it
     * under PLAYLIST_MODE in the getPrefs store, then optionally shows a toast; the shuffle
     * indicator passes toast text, the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

		// This local shadows the field from here on and holds the service's playlist, so both
		// objects receive the mode even when they are different instances.
		Playlist playlist = null;
		if (audioService != null)
			playlist = audioService.getPlaylist();

        if (playlist != null)
            playlist.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so the mode is on disk before the toast appears.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// A null or empty text makes the change silent.
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
    }

    /**
     * Same pattern as setPlaylistMode for repeat mode: the service is told through setRepeatMode,
     * the local playlist field is set directly, and the value is stored under REPEAT_MODE in the
     * same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
		if (audioService != null)
			audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
    }

	/**
	 * Reuses one lazily created Toast, so repeated taps update a single toast's text instead of
	 * stacking a new toast per tap; empty or null text is ignored.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Shows pause and hides play only when the player is playing and it is playing this playlist;
	 * for example, isPlaying true while the service plays another list still shows the play
	 * button. Both buttons are looked up lazily and cached.
	 */
	private void updatePlayControls(boolean isPlaying)
	{
		boolean hide = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (hide)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (hide)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * -1 until onCreate resolves it through AppInfo; the share actions use it for the fallback
	 * text that names the app.
	 */
	int appNameId = -1;

	/**
	 * One listener serves both buttons and tells them apart by its which argument; the cancel
	 * listener covers back-press and outside taps, which never reach the button listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Radio169901.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True when html is non-null and differs from the last URL that produced no metadata; for
	 * example, with lastBadHtml holding URL X, asking again for X returns false and the info
	 * dialog skips the network fetch.
	 */
	private boolean isNewHtml(String html)
	{
		if (html != null && !html.equals(lastBadHtml))
			return true;
		else
			return false;
	}

	/**
	 * Records which sound type and track are waiting, then asks the user; OK opens the system
	 * write-settings screen for this package with request code 50, whose result arrives in
	 * onActivityResult and resumes the request there.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingRequestType = type;
		pendingItemId = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
					// default shares the negative branch, so any button other than OK drops the
					// pending request.
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingItemId = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev616791.app601152"));
						startActivityForResult(intent, 50);
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * Second stage of setting a track as a sound: records the pending pair, then checks
	 * WRITE_EXTERNAL_STORAGE. Without it, the request code sent to the system is the type itself
	 * (1, 2 or 3), which is how onRequestPermissionsResult maps the answer back; with it, the
	 * sound is set at once and the pending pair is cleared.
	 */
	private void setAsSoundWithPermission(int type, int trackIndex)
	{
		pendingRequestType = type;
		pendingItemId = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission in response.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingItemId = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType was set to type above, so this request code
								// matches the one used in the direct branch.
								ActivityCompat.requestPermissions(Radio169901.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemId = -1;
					}
				});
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
			// 1 maps to ringtone, 2 to notification, 3 to alarm; any other value sets nothing but
			// still clears the pending pair.
			switch (type)
			{
				case 1: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Hands a track to SetRingtoneService after a chain of checks: external storage mounted, a
	 * playlist present, a valid index, not a live stream, and a phone radio when a ringtone is
	 * asked for. Each failure shows a long toast and stops; the service reports back through the
	 * SetRingtoneService broadcasts.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if (item != null)
				{
					// Live streams are refused before the phone check, so a stream on a Wi-Fi-only
					// device reports the stream message.
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The item, the playlist's folder and the RingtoneManager type travel as
					// extras; the folder lets the service locate asset-based tracks.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to localized names for the toasts above; any other
	 * value throws IllegalArgumentException, and the callers in this class pass only those three
	 * constants.
	 */
	private String getSoundTypeName(int soundType)
	{
		int nameRes;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(nameRes);
	}

	/**
	 * -1 means nothing is waiting; otherwise these carry a sound request across the permission
	 * dialogs and the settings screen, which return through separate callbacks.
	 */
	private int pendingRequestType = -1;
	private int pendingItemId = -1;

	/**
	 * Request code 50 comes back from the write-settings screen. If the app may now write
	 * settings, the parked request re-enters setAsSoundWithPermission, which may still ask for
	 * storage access; otherwise the parked request is dropped. All codes also reach the base
	 * class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:	// Permission to write settings returned
				if (canWriteSettings())
				{
					// Both values must be set; a cancelled dialog resets them to -1 before the
					// settings screen could return.
					if (pendingRequestType != -1 && pendingItemId != -1)
						setAsSoundWithPermission(pendingRequestType, pendingItemId);
				}
				else
				{
					pendingRequestType = -1;
					pendingItemId = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the sound types chosen in setAsSoundWithPermission, and the track
	 * comes from pendingItemId. An empty grantResults array, which the system delivers when the
	 * request is interrupted, counts as a denial. The pending pair is cleared afterwards for every
	 * code, including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1: // ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2: // notification
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3: // alarm
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingItemId = -1;
	}

	/**
	 * Stores the first fully visible row under listIndex, plus the player state name and current
	 * index, in the activity's own preferences, which are separate from the getPrefs file;
	 * refreshPlaylistView reads listIndex back. Nothing is written before the layout manager
	 * exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION is returned when no row is fully visible, such as an empty list, and is
			// stored as row 0.
			if (scrollIndex == RecyclerView.NO_POSITION)
				scrollIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", scrollIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" leaving out empty parts, appends the URI for items with
	 * a URL, and falls back to the URI alone when there is no title. Examples: title Song, artist
	 * B, no album, year 2001 gives "Song (B, 2001)"; title Song, album A, year 1999 gives "Song
	 * (A, 1999)". The result is wrapped in the listening_to string.
	 */
	private String getShareText(AudioItem item)
	{
		String trackText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parentheses are added only when at least one of artist, album or year is
				// present, so a bare title stays bare.
				if (hasArtist || hasAlbum || hasYear)
				{
					String text = title + " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					}
					else if (!hasAlbum)
					{
						if (hasYear)
							text += year;
					}
					else
					{
						text += album;
						if (hasYear)
							text += ", " + year;
					}
					title = text + ")";
				}

				// Title and URI are joined by one space.
				if (item.hasUrl())
					trackText = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					trackText = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					trackText = item.uri;
			}
		}

		String shareText = getString(R.string.listening_to, trackText);

		return shareText;
	}

	/**
	 * True only when the service is bound, a local playlist exists and isSameAs reports it as the
	 * service's playlist; the control, receiver and UI paths use it to decide whether playback
	 * state belongs to this screen.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			return true;
		return false;
	}

	/**
	 * Before API 23 the app may write system settings without asking; from API 23
	 * Settings.System.canWrite gives the current grant.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}

	/**
	 * Counts the device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a
	 * missing manager also counts as a phone. A false result hides the ringtone entry and refuses
	 * ringtone requests.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhone = false;

		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null)
			hasPhone = true;
		else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			hasPhone = true;

		return hasPhone;
	}

	/**
	 * True while the track info dialog is on screen; the dialog's OK and cancel handlers clear it,
	 * and it is saved so a recreated activity reopens with the same content.
	 */
	boolean showingTrackInfo;

	/**
	 * URL of the last stream whose metadata fetch failed or came back empty, null after a success;
	 * volatile so a write from a task callback is seen by the next isNewHtml read.
	 */
	volatile String lastBadHtml;

	/**
	 * pendingItem is the track whose info is being fetched and pendingTask the running fetch; both
	 * are cleared when a result is delivered, and the task is cancelled when the progress dialog
	 * is cancelled or the activity is destroyed.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	private View trackInfoView;

	/**
	 * Text shown by the track info dialog; onPrepareDialog hides any section whose text is null or
	 * empty. trackInfoScrollY is reset to 0 for new info and restored from the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * playlistExpandable marks a playlist owned by the playlist manager, which the activity saves
	 * in onStop and reloads in onRestart; autoPlayPending asks refreshPlaylistView or
	 * onServiceConnected to start track 0 once both the playlist and the service are present.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * showRefreshProgress can run before the options menu exists; refreshProgressShown then stays
	 * true until onCreateOptionsMenu finds the refresh item and starts the animation.
	 * needRefreshAction decides whether the refresh item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshProgressShown;
	private boolean needRefreshAction;

	/**
	 * Starts the refresh animation now if the menu item exists and clears the flag; otherwise the
	 * flag stays set and is also saved as StartProgressWhenActionReady so a recreated activity
	 * resumes the spinner.
	 */
	private void showRefreshProgress()
	{
		refreshProgressShown = true;
		if (refreshMenuItem != null)
		{
			// turn on refresh animation
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressShown = false;
		}
	}

	/**
	 * Collapses the action view if the item exists and clears the flag either way, so a later menu
	 * creation does not restart the spinner.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshProgressShown = false;
	}

	/**
	 * After onServiceConnected this may be the service's own playlist object, so index and state
	 * changes made by the service show up here directly.
	 */
	private Playlist playlist;
	private MetadataTask pendingLoader;
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private Toast toast = null;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * bindService is asynchronous; serviceBindRequested blocks a second bind before
	 * onServiceConnected runs, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBindRequested = false;
	private boolean serviceBound = false;
	/**
	 * Created and registered in onStart and unregistered and nulled in onStop; null means not
	 * registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * On connection the service reference is taken from the binder, the UI is refreshed, and
	 * blinking starts if this playlist is paused. The activity adopts the service's playlist when
	 * it is the same one, or hands the service its own playlist when the service has none; then
	 * any requested auto-play starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			isSeekBarEnabled();
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					// Same playlist already loaded in the service: switch to the service's
					// instance so the current index follows playback, and point the adapter at it.
					if (playlist.isSameAs(serviceList))
					{
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoStart(isDownloadEnabled());
						isDownloadEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isDownloadEnabled());
				}

				isDownloadEnabled();

				// An explicit track from the launching intent wins and also clears
				// autoPlayPending; otherwise a pending auto-play starts track 0.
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

		// Only the bound flag is cleared; the audioService reference stays until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Saves the fetch in flight, the last failed metadata URL, the dialog flag and text, the
	 * refresh spinner and menu state, whether the playlist is expandable, and the status line;
	 * onCreate reads every key back.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingItem != null)
			state.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);

		state.putString(STATE_LAST_BAD_METADATA_HTML, lastBadHtml);
		state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					// The scroll offset is read from the live ScrollView here, since the field
					// only changes when new info is set.
					trackInfoScrollY = view.getScrollY();
					state.putInt(STATE_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		state.putString(STATE_TRACK_TITLE, trackInfoTitle);
		state.putString(STATE_TRACK_ALBUM, trackInfoAlbum);
		state.putString(STATE_TRACK_ARTIST, trackInfoArtist);
		state.putString(STATE_TRACK_YEAR, trackInfoYear);
		state.putString(STATE_TRACK_SHOUTCAST, trackInfoShoutcast);
		state.putString(STATE_TRACK_DESCRIPTION, trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Inflates the control bar, wires the buttons and list, restores saved state, reads an
	 * auto-play request from the intent, and then either asks the playlist manager for the
	 * playlist or builds it directly from resource arrays. Ads, volume stream, rotation and
	 * toolbar colours are set last.
	 */
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio169901_activity_title);

		// The stub becomes the radio control bar; -1 is View.NO_ID, so the inflated layout keeps
		// the id from its own layout file.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; the field starts at -1.
		if (appNameId == -1)
			appNameId = AppInfo.getAppNameResId(this);

		// Restore state
		boolean needsTrackInfo = false;
		// needsTrackInfo is true when a track info fetch was running at save time; it later makes
		// the playlist load ask for a zero maximum age.
		if (state != null)
		{
			showingTrackInfo = state.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = state.getString(STATE_LAST_BAD_METADATA_HTML);
			pendingItem = (AudioItem)state.getParcelable(STATE_GETTING_TRACK_INFO);
			needsTrackInfo = pendingItem != null;

			trackInfoTitle = state.getString(STATE_TRACK_TITLE);
			trackInfoAlbum = state.getString(STATE_TRACK_ALBUM);
			trackInfoArtist = state.getString(STATE_TRACK_ARTIST);
			trackInfoYear = state.getString(STATE_TRACK_YEAR);
			trackInfoShoutcast = state.getString(STATE_TRACK_SHOUTCAST);
			trackInfoDescription = state.getString(STATE_TRACK_DESCRIPTION);
			trackInfoScrollY = state.getInt(STATE_SCROLL_Y, 0);

			statusText = state.getString("StatusText");
			// setTrackTitle also writes statusText back and updates the title view.
			if (statusText != null)
				setTrackTitle(statusText);

			refreshProgressShown = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		// Get track to play from intent
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track was requested; the value is consumed by onServiceConnected or
			// refreshPlaylistView, whichever first sees both the playlist and the service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// See if we need to load playlist
		if (!Radio169901_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio169901_track_types, R.array.Radio169901_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// maxAge is 0 while a track info dialog is shown or pending, and one day
				// (86,400,000 ms) otherwise.
				long maxAge = 0;
				if (!showingTrackInfo && !needsTrackInfo)
					maxAge = MILLISECONDS_PER_DAY;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio169901/radio_playlist_601152_616791_169901";
				expander = expander.withTracks(
					this,
					R.array.Radio169901_track_files,
					R.array.Radio169901_track_titles,
					R.array.Radio169901_track_descriptions,
					R.array.Radio169901_track_types
				);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start the flags are computed here; after recreation the restored values
			// are kept. The spinner continues if an expansion is still running.
			if (state == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio169901_track_types, R.array.Radio169901_track_files);
				needRefreshAction = playlistExpandable;
			}

			// if we are waiting for playlist to be expanded, keep the progress spinning
			if (Radio169901_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Banner ad
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Save screen orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			this.displayRotation = display.getRotation();

		// -1 tells applyToolbarColors to take the icon colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	private int displayRotation = -1;

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; scroll and playback state go
     * to getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev616791.app601152.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

	/**
	 * Priority order: the local playlist's shuffle mode, then the service's, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Repeat mode used for a newly loaded playlist when there was no previous playlist to copy it
	 * from.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Fixed feature switches: seek bar and now-playing text on, download and cast off.
	 */
	private static boolean isSeekBarEnabled()
	{
		return true;
	}

	private static boolean isDownloadEnabled()
	{
		return false;
	}

	private static boolean isCastEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	/**
	 * Binds AudioService with its START action and player type extra, binds the cache service,
	 * registers the three local receivers, then refreshes the controls; onStop undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev616791.app601152.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// bindService returns true when the bind was started, so a failed bind leaves
			// cacheBound false and is retried on the next onStart.
			cacheBound = bindService(new Intent("com.mivorio.dev616791.app601152.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen to broadcasts from AudioService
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// With the service not yet connected this changes nothing; onServiceConnected calls it
		// again once the reference exists.
		updatePlaybackUi();
	}

	private String statusText;

	/**
	 * Refreshes the time, play/pause buttons and, if the title view was dropped, the title, but
	 * only while this playlist is the one loaded in the service. A position of -1 is shown as
	 * 0:00, and a playing track starts the once-a-second progress updater.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				// Holds the playback position from getPosition.
				int duration = audioService.getPosition();
				String timeText = "0:00";
				if (duration != -1)
					timeText = TimeFormat.format(duration);
				setCurrentTimeText(timeText);

				// If we're playing, make sure updater is running.
				if (audioService.isPlaying())
				{
					// The updater reschedules itself while playback continues, so this post only
					// has to start it.
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setCurrentTimeText("0:00");

			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync task, unbinds both services, unregisters the receivers, and drops cached views so
	 * they are looked up again on return. The elapsed time is left visible and the spinner hidden.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio169901_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind that was requested but has not connected yet must still be unbound.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		if (blinker != null)
			blinker.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);

		hideRefreshProgress();
	}

	/**
	 * Created with the activity on the main thread, so runnables posted by the info-task callbacks
	 * run on the UI thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	/**
	 * The playlist reaches the manager through its static holder rather than as an intent extra;
	 * the SAVE action only names the JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.action.SAVE", null, this, Radio169901_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169901_playlist.json");
		Radio169901_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * Selects a track locally, then, if the adapter has an item at that index and the service is
     * bound, hands the service this playlist and starts its play action for the index. The title
     * view is dropped so updatePlaybackUi writes the new title; an unbound service is rebound with
     * the same intent.
     */
    private void playTrack(int i)
    {
		if (playlist != null)
			playlist.setCurrentIndex(i);

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			item = (AudioItem)adapter.getItem(i);

		if (item != null)
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", i);
				startService(intent);

				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updatePlaybackUi();
			}
    }

	private String getAnalyticsEventName()
	{
		return getActivityTypeForAnalytics().toLowerCase() + "_event";
	}

	/**
	 * Negative ids, such as an unset row position, are ignored.
	 */
	@Override
	public void onItemClick(int id)
	{
		if (id < 0)
			return;

		playTrack(id);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
	 * 4 share) and the item id carries the track index; onContextItemSelected switches on the
	 * group. Invalid indexes get no menu entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int id)
	{
		if (playlist != null && playlist.isValidIndex(id))
		{
			AudioItem item = playlist.getItem(id);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (showRingtone && hasPhoneService())
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);

			if (showNotificationSound)
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);

			if (showAlarmSound)
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);

			if (showShareInContextMenu)
				menu.add(4, id, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio169901_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared static checker with the key "material".
	 */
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

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play sends the service's play action with the current index, or 0 without a playlist; pause
	 * and stop forward directly. Previous and next go through the service when this playlist is
	 * playing and otherwise only move the local selection. The shuffle indicator toggles shuffle,
	 * and the repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// When another playlist plays, or none, only the highlighted row moves and nothing
			// starts playing.
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Without a playlist the cycle starts from OFF, so the first tap sets ONE_TRACK.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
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

	/**
	 * Gives the manager an empty playlist shell carrying path, source, modes and id through its
	 * static holder, passes the four resource array ids, and asks it to save the result to the
	 * JSON file after expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio169901_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio169901/radio_playlist_601152_616791_169901";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio169901_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169901_track_files);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169901_track_titles);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169901_track_descriptions);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169901_track_types);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169901_playlist.json");
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver turns the
	 * latter into expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.action.LOAD", null, this, Radio169901_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169901_playlist.json");
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Track index requested by the launching intent, -1 when none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Once a second while playing, copies the service position into the seek bar, if one was
	 * found, and into the time text; it stops rescheduling as soon as the service reports it is
	 * not playing. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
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
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					isSeekBarEnabled();
					int position = audioService.getPosition();
					if (position != -1)
						setCurrentTimeText(TimeFormat.format(position));
					else
						setCurrentTimeText("0:00");

					// The repost goes through the time view that setCurrentTimeText just looked up
					// and cached.
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Called on every showDialog. The track info case fills the title, using a placeholder when
	 * empty, and shows each optional section with its heading and divider only when its text is
	 * non-empty; the progress case starts the info fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						String title = trackInfoTitle;
						if (title == null || title.length() == 0)
							title = getString(R.string.track_has_no_title);
						titleText.setText(title);
					}

					View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (trackInfoArtistHeading != null)
							trackInfoArtistHeading.setVisibility(View.VISIBLE);
						if (trackInfoArtistLine != null)
							trackInfoArtistLine.setVisibility(View.VISIBLE);
						if (trackInfoArtistText != null)
						{
							trackInfoArtistText.setText(trackInfoArtist);
							trackInfoArtistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoArtistHeading != null)
							trackInfoArtistHeading.setVisibility(View.GONE);
						if (trackInfoArtistLine != null)
							trackInfoArtistLine.setVisibility(View.GONE);
						if (trackInfoArtistText != null)
							trackInfoArtistText.setVisibility(View.GONE);
					}

					View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
					TextView trackInfoAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (trackInfoAlbumHeading != null)
							trackInfoAlbumHeading.setVisibility(View.VISIBLE);
						if (trackInfoAlbumLine != null)
							trackInfoAlbumLine.setVisibility(View.VISIBLE);
						if (trackInfoAlbumText != null)
						{
							trackInfoAlbumText.setText(trackInfoAlbum);
							trackInfoAlbumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoAlbumHeading != null)
							trackInfoAlbumHeading.setVisibility(View.GONE);
						if (trackInfoAlbumLine != null)
							trackInfoAlbumLine.setVisibility(View.GONE);
						if (trackInfoAlbumText != null)
							trackInfoAlbumText.setVisibility(View.GONE);
					}

					View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
					View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
					TextView trackInfoYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (trackInfoYearHeading != null)
							trackInfoYearHeading.setVisibility(View.VISIBLE);
						if (trackInfoYearLine != null)
							trackInfoYearLine.setVisibility(View.VISIBLE);
						if (trackInfoYearText != null)
						{
							trackInfoYearText.setText(trackInfoYear);
							trackInfoYearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoYearHeading != null)
							trackInfoYearHeading.setVisibility(View.GONE);
						if (trackInfoYearLine != null)
							trackInfoYearLine.setVisibility(View.GONE);
						if (trackInfoYearText != null)
							trackInfoYearText.setVisibility(View.GONE);
					}

					View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackInfoShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (trackInfoShoutcastHeading != null)
							trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
						if (trackInfoShoutcastLine != null)
							trackInfoShoutcastLine.setVisibility(View.VISIBLE);
						if (trackInfoShoutcastText != null)
						{
							trackInfoShoutcastText.setText(trackInfoShoutcast);
							trackInfoShoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoShoutcastHeading != null)
							trackInfoShoutcastHeading.setVisibility(View.GONE);
						if (trackInfoShoutcastLine != null)
							trackInfoShoutcastLine.setVisibility(View.GONE);
						if (trackInfoShoutcastText != null)
							trackInfoShoutcastText.setVisibility(View.GONE);
					}

					View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView trackInfoDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (trackInfoDescriptionHeading != null)
							trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
						if (trackInfoDescriptionLine != null)
							trackInfoDescriptionLine.setVisibility(View.VISIBLE);
						if (trackInfoDescriptionText != null)
						{
							trackInfoDescriptionText.setText(trackInfoDescription);
							trackInfoDescriptionText.setVisibility(View.VISIBLE);

							// Posted so the scroll runs after the new text has been laid out; the
							// offset is 0 for fresh info and the saved value after recreation.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}

						}
					}
					else
					{
						if (trackInfoDescriptionHeading != null)
							trackInfoDescriptionHeading.setVisibility(View.GONE);
						if (trackInfoDescriptionLine != null)
							trackInfoDescriptionLine.setVisibility(View.GONE);
						if (trackInfoDescriptionText != null)
							trackInfoDescriptionText.setVisibility(View.GONE);
					}
				}
				break;

			// The progress dialog picks a fetch path for pendingItem. Streams use ShoutcastInfoTask
			// on the item URI. Assets use AssetInfoTask on an opened asset descriptor. Anything
			// else uses UrlInfoTask. Every path ends by posting to the handler, which removes
			// this dialog and shows TRACK_INFO_DIALOG.
			case GETTING_TRACK_INFO_DIALOG:
				// Captured in a final local because the callbacks below run later, after
				// pendingItem has been cleared.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLive())
					{
						String metadataUrl = item.uri;
						// A stream URL that last produced no metadata is not fetched again; the
						// dialog opens with empty stream details at once.
						if (isNewHtml(metadataUrl))
						{
							pendingItem = item;
							ShoutcastInfoTask.ResultListener callback = new ShoutcastInfoTask.ResultListener() {
								@Override
								public void onResult(ShoutcastInfo streamInfo)
								{
									// ShoutcastInfo.empty() marks "no metadata" and is compared by
									// reference. Both empty and failed results record the URL in
									// lastBadHtml.
									if (streamInfo != null && streamInfo != ShoutcastInfo.empty())
									{
										lastBadHtml = null;
										showTrackInfo(item, streamInfo);
									}
									else
									{
										lastBadHtml = item.uri;
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								}

								@Override
								public void onError(String url, int code)
								{
									// onResult(null) follows and shows the dialog.
									lastBadHtml = item.uri;
								}
							};
							ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
							// Kept so the progress dialog's cancel handler and onDestroy can
							// cancel the fetch.
							Radio169901.this.pendingTask = task;
							task.execute(new String[]{metadataUrl});
						}
						else
							showTrackInfo(item, ShoutcastInfo.empty());
					}
					else
					{
						pendingItem = item;
						// Shared by both non-stream fetches; it clears the pending fields and
						// posts to the UI thread, where it swaps the progress dialog for the info
						// dialog. A null trackInfo leaves album, artist and year empty.
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final TrackInfo trackInfo)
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
											removeDialog(GETTING_TRACK_INFO_DIALOG);
											trackInfoTitle = item.title;
											trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
											trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
											trackInfoYear = trackInfo != null ? trackInfo.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							}
						};

						// Asset tracks are opened relative to the playlist folder when one is set;
						// for example folder music and URI a.mp3 open music/a.mp3.
						if (item.isAsset()) // File URIs are assets
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							pendingTask = task;
							AssetFileDescriptor fd = null;
							try
							{
								String fromUri = item.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								if (assetFolder != null && !"".equals(assetFolder))
									fromUri = assetFolder + File.separator + fromUri;
								// openFd throws when the asset is missing or stored compressed;
								// the catch below then shows the dialog with the title only.
								fd = getAssets().openFd(fromUri);
								task.execute(new AssetFileDescriptor[] { fd });
							} catch (IOException e)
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
											removeDialog(GETTING_TRACK_INFO_DIALOG);
											trackInfoTitle = item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = "";
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							}
						}
						else
						{
							UrlInfoTask task = new UrlInfoTask(callback);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(Radio169901.GETTING_TRACK_INFO_DIALOG);
							trackInfoTitle = "";
							trackInfoShoutcast = "";
							trackInfoDescription = "";
							trackInfoAlbum = "";
							trackInfoArtist = "";
							trackInfoYear = "";
							showingTrackInfo = true;
							Radio169901.this.showDialog(Radio169901.TRACK_INFO_DIALOG);
						}
					});
				}
				break;
		}
	}

	/**
	 * Clears the pending fetch and, on the UI thread, replaces the progress dialog with the info
	 * dialog for a stream. When metadata exists, the song title goes under the item title after a
	 * blank line (Station then Tune becomes "Station", empty line, "Tune") and a five-line block
	 * lists status, current and unique listeners, peak, maximum and bitrate.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo streamInfo)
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
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String shoutcast = "";
					if (streamInfo != null && streamInfo != ShoutcastInfo.empty())
					{
						String CRLF = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0)
							trackInfoTitle = item.title + CRLF + CRLF + streamInfo.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A status of 0 selects the offline text; any other value selects online.
						shoutcast = getString(streamInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + CRLF;
						shoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + CRLF;
						shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + CRLF;
						shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + CRLF;
						shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
						trackInfoTitle = item.title;

					trackInfoShoutcast =  shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds each dialog the first time its id is shown. The info dialog's view is kept in
	 * trackInfoView so onPrepareDialog can fill it, and its OK and cancel both clear
	 * showingTrackInfo. The progress dialog's cancel cancels a running fetch and removes the
	 * dialog, so the next request builds and prepares a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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

			case GETTING_TRACK_INFO_DIALOG:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is pinned to the action bar with an icon when enabled, or removed. The
	 * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
	 * menu existed starts here. Final handling goes to the base class's three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareInOptionsMenu)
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
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}


		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Scroll position and player state are saved on every pause, so they survive even when onStop
	 * is never reached.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onDestroy()
	{
		// Cancelled before super so a late result does not try to show a dialog on a destroyed
		// activity.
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
     * Items marked handled return true; the shuffle entries leave handled false, so after changing
     * the mode the item is also offered to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean handled = false;

        switch (item.getItemId())
        {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

			// The scroll position is saved before expansion replaces the list, so
			// refreshPlaylistView can restore it.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;

            // Prefers the service's now-playing text, unless it is the no_track placeholder, plus
            // the URL of the service's current item; this branch applies whenever the service
            // holds a track. Otherwise the local current item is described by getShareText, and an
            // empty result falls back to naming the app.
            case R.id.share:
				String title = "";

				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						title = getString(R.string.listening_to, nowPlaying);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl())
					{
						if (title.length() > 0)
							title += " ";
						title += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					title = getShareText(playlist.getCurrentItem());

				if (title.length() == 0)
					title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);

				handled = true;
				break;

            default:
				break;
        }

		if (!handled)
		{
			if(!super.onOptionsItemSelected(item))
				return false;
			else
				return true;
		}
		else
			return true;
    }

    /**
     * Looks the time view up once and caches it; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

	/**
	 * The item id is the track index and the group id selects the action; id -1 goes to the base
	 * class. Only the play and download-then-play cases mark the event for logging, and every
	 * handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == -1)
			return super.onContextItemSelected(item);

		boolean logEvent = false;
		int groupId = item.getGroupId();

		switch (groupId)
		{
			// Stores the item and shows the progress dialog, whose onPrepareDialog starts the
			// fetch for pendingItem.
			case 6:
			{
				if (playlist == null)
					break;

				AudioItem audioItem = playlist.getItem(id);
				if (audioItem == null)
					break;

				audioItem.type.isLive();
				pendingItem = audioItem;

				// Get track info and display the dialog
				showDialog(GETTING_TRACK_INFO_DIALOG);
				break;
			}

			case 14:	// play track
			case 15:
				playTrack(id);
				logEvent = true;
				break;

			// Sound groups first make sure the app may write system settings (API 23 and up), then
			// continue to the storage permission step.
			case 1:
				if (showRingtone)
				{
					if (canWriteSettings())
						setAsSoundWithPermission(1, id);
					else
						requestWriteSettingsPermission(1, id);
				}
				break;

			case 2:
				if (showNotificationSound)
				{
					if (canWriteSettings())
						setAsSoundWithPermission(2, id);
					else
						requestWriteSettingsPermission(2, id);
				}
				break;

			case 3:
				if (showAlarmSound)
				{
					if (canWriteSettings())
						setAsSoundWithPermission(3, id);
					else
						requestWriteSettingsPermission(3, id);
				}
				break;

			case 4:
				if (showShareInContextMenu)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null)
						{
							String shareText = getShareText(trackItem);
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;

			// Pauses only when the index is the service's current track in this same playlist;
			// other rows are ignored.
			case 16:
			{
				if (audioService == null || playlist == null)
					break;

				if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(id))
					break;

				// This track is in the playlist being played
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			}

			case 17:
			{
				if (audioService == null || playlist == null)
					break;

				if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(id))
					break;

				// This track is in the playlist being played
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			}

			// Resets the cached download progress of a track to 0; if it is the track playing from
			// this playlist, playback is stopped first. The list is redrawn only if a reset
			// actually happened.
			case 18:
			{
				if (audioService == null || playlist == null)
					break;

				boolean needsUpdate = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					// Stop the current track before resetting its cache progress
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null)
						audioCacheService.setProgress2(playlist.getUri(id), 0);
					needsUpdate = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress2(playlist.getUri(id), 0);
					needsUpdate = true;
				}

				// Change status of this item in the list
				if (needsUpdate)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}

				break;
			}

			// Queues a download that starts playback when done: the play intent carries index,
			// player type, playlist id, manager prefix, title and a PendingIntent that reloads the
			// playlist file. Each PendingIntent gets a fresh IdGenerator request code so earlier
			// ones are not replaced. The bound cache service is used directly, otherwise a
			// DOWNLOAD intent starts it.
			case 11: // Download/play
			{
				if (playlist == null)
					break;

				AudioItem trackItem = playlist.getItem(id);
				if (trackItem == null || !trackItem.isDownloadable())
					break;

				if (trackItem.type.isLive()) // Can't cache streams
					break;

				int startAtId = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String title = trackItem.title;
				Intent playIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", id);
				playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
				if (currentPlaylist != null)
					playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_ID", currentPlaylist.id);
				playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX", Radio169901_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
					playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TITLE", title);
				Intent loadIntent = Radio169901_PlaylistManager.createLoadIntent(this, "Radio169901_playlist.json");
				playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				PendingIntent autoplayIntent = PendingIntent.getService(this, startAtId, playIntent, 0);
				if (autoplayIntent == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}

				if (audioCacheService != null)
					audioCacheService.downloadFile(trackItem.uri, false, true, autoplayIntent);
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", trackItem.uri);
					downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT", autoplayIntent);
					startService(downloadIntent);
				}

				logEvent = true;
				break;
			}

			// Same checks as download-then-play but queues the file without auto-play; live
			// streams cannot be cached.
			case 12: // Cache
			{
				if (playlist == null)
					break;

				AudioItem trackItem = playlist.getItem(id);
				if (trackItem == null || !trackItem.isDownloadable())
					break;

				if (trackItem.type.isLive()) // Can't cache streams
					break;

				if (audioCacheService != null)
					audioCacheService.queueDownload(trackItem.uri);
				else
				{
					Intent intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", trackItem.uri);
					intent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}

			// Cancelling needs the bound service; without it nothing happens.
			case 13: // Cancel
			{
				if (playlist == null || audioCacheService == null)
					break;

				AudioItem trackItem = playlist.getItem(id);
				if (trackItem == null)
					break;

				audioCacheService.cancelDownload(trackItem.uri);
				break;
			}

			// Deletes the cached file through the bound service or, when unbound, through a DELETE
			// intent.
			case 19: // Delete
			{
				if (playlist == null)
					break;

				AudioItem trackItem = playlist.getItem(id);
				if (trackItem == null)
					break;

				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(trackItem.uri);
				else
				{
					Intent intent = new Intent("com.mivorio.dev616791.app601152.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", trackItem.uri);
					startService(intent);
				}

				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		if (logEvent)
		{
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Only expandable playlists react: ads refresh, then the manager's stored status decides
	 * whether to expand again (EXPANDED) or reload the saved file with a one-day maximum age
	 * (SAVED).
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio169901_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(MILLISECONDS_PER_DAY);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The base class calls this to supply the screen layout.
		setContentView(R.layout.audio_main);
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

	// Brings the service's playlist in line with a newly loaded or expanded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Passes newPlaylist to the service. When the service's playlist is not isEqualTo the
		// local one, the service must hold the same playlist identity as newPlaylist, or the
		// method returns untouched; the playing track is then found in newPlaylist by its index if
		// that still matches, else by item, else by URI. Example: service index 3 no longer holds
		// the playing item, which is found at 5, so newPlaylist's current index becomes 5. The
		// player state is copied over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					int serviceTrack = servicePlaylist.getCurrentIndex();
					if (serviceTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrack), audioService.getCurrentItem()))
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							serviceTrack = newPlaylist.indexOf(playingItem);
							if (serviceTrack == -1)
								serviceTrack = newPlaylist.indexOfUri(playingItem.uri);
						}
						else
							serviceTrack = -1;
					}

					if (newPlaylist.isValidIndex(serviceTrack))
						newPlaylist.setCurrentIndex(serviceTrack);
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Handles the playlist manager's results: a load or expansion replaces the playlist while
	 * keeping the previous repeat and shuffle modes, syncs the service and redraws; a failed load
	 * triggers expansion; an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean isPlayingThisPlaylist = false;

			String action = intent.getAction();
			if ("com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// Decided against the old playlist, before it is replaced: a service with no
					// playlist or with this one should take the new one.
					if ((servicePlaylist == null) || (servicePlaylist.isSameAs(playlist)))
						isPlayingThisPlaylist = true;
				}

				// Captured before the field is replaced, since getPlaylistMode reads the current
				// playlist first.
				Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
				Playlist.ShuffleMode newPlaylistMode = getPlaylistMode();

				Playlist newPlaylist = Radio169901_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Use repeat mode and shuffle mode we had before playlist manager loaded playlist
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newPlaylistMode;

					// Make sure the audio service's playing playlist is up to date
					syncServicePlaylist(playlist);

					// Refresh playlist views
					refreshPlaylistView();

					// Writes the loaded playlist, now carrying the kept modes, back to the JSON
					// file.
					savePlaylist();

					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCastEnabled();
					isSeekBarEnabled();
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
						startBlinking();

					isDownloadEnabled();
				}

				return;
			}

			if ("com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			// No save here; expandPlaylist asked the manager to save after expanding.
			if ("com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.isSameAs(playlist)))
						isPlayingThisPlaylist = true;
				}

				Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
				Playlist.ShuffleMode newPlaylistMode = getPlaylistMode();

				Playlist newPlaylist = Radio169901_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Use repeat mode and shuffle mode we had before playlist manager loaded playlist
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newPlaylistMode;

					// Make sure the audio service's playing playlist is up to date
					syncServicePlaylist(playlist);

					// Refresh playlist views
					refreshPlaylistView();

					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isDownloadEnabled();
				}

				hideRefreshProgress();

				return;
			}

			// Only the ERROR action passes this test.
			if (!"com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev616791.app601152.Radio169901.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusAction = intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS");
				if (statusAction == null)
					return;

				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaylistStatus.
				PlaylistStatus status = PlaylistStatus.valueOf(statusAction);
				switch (status)
				{
					case ERROR_SAVING:
					case ERROR_LOADING:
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isDownloadEnabled();
		}
	}

	/**
	 * Ignores every broadcast unless this playlist is the one in the service. State changes update
	 * the controls, title, progress and blinking and then redraw the list; position changes move
	 * the seek bar and time; now-playing changes update the title; errors put the message in the
	 * title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.STATE");
				intent.getIntExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a missing or unknown state name.
				switch (AudioService.PlayerState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayControls(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// The title is cleared unless it already shows the no_track placeholder.
					case Stopped:
						resetProgress();
						updatePlayControls(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						isCastEnabled();
						isSeekBarEnabled();
						updatePlaybackUi();
						updatePlayControls(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayControls(false);
						startBlinking();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			if ("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
					return;
				}

				isSeekBarEnabled();
				int position = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormat.format(position));
				return;
			}

			if ("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					// A non-empty text arriving after playback stopped blanks the title, unless
					// the title already shows the placeholder; an empty or missing text shows the
					// no_track placeholder.
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				else
					text = getString(R.string.no_track);
				setTrackTitle(text);
				return;
			}

			// Only the ERROR action passes; TRACK_CHANGED is matched by no branch.
			if (!"com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev616791.app601152.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Creates the adapter on first use or points it at the current playlist, restores the saved
	 * scroll row, and then runs any pending auto-play. Playback starts only if the service is
	 * stopped, or paused on another playlist; an explicit track request is consumed even when it
	 * does not play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			int layoutTemplate = R.layout.audio_list_row_radio169901;

			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					layoutTemplate
			));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore last scroll position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int scrollIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

				boolean shouldPlay = false;
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
					shouldPlay = true;

				if (shouldPlay)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Nothing requested, so the return skips clearing a flag that is already false.
				if (!autoPlayPending)
					return;

				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

				boolean shouldPlay = false;
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
					shouldPlay = true;

				if (shouldPlay)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * True when the cache service is bound, the name is non-empty and the file at the cached path
	 * exists.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

    private CacheSyncTask cacheTask;

	/**
	 * Background pass that reconciles each track's cache entry with the files on disk and with
	 * what the service is playing, returning true when anything changed so onPostExecute can
	 * redraw the list. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio169901 activity;

		@Override
		protected Object doInBackground(Object[] args)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean sync = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				int size;
				// The local named wifiOnly holds NetworkState.isCacheAllowed() and deleteAfterUse
				// holds isAutoDownloadAllowed().
				boolean wifiOnly = NetworkState.isCacheAllowed();
				boolean deleteAfterUse = NetworkState.isAutoDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead of the service's current item.
					AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							boolean playingTrack = playlistItem.matches(playingItem);
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached entry keeps its flag only when wifiOnly is true and its
								// file exists; a DOWNLOADED entry gains the flag under the same
								// condition, otherwise it drops back to NONE. Example: wifiOnly
								// false and file present still clears the flag.
								if (cacheItem.cached)
								{
									if (!(wifiOnly && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.setCacheFlag(uri, false);
										sync = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (wifiOnly && activity.isCachedFilePresent(cacheItem.fileName))
										activity.audioCacheService.setCacheFlag(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									sync = true;
								}

								CacheItem.CacheState cacheStatus = cacheItem.state;
								// Queued entries are queued again when deleteAfterUse is set and
								// the track can be downloaded; entries marked PLAYING or STREAMING
								// for a track that is not the playing one become STOPPED.
								if (deleteAfterUse && cacheStatus == CacheItem.CacheState.QUEUED)
								{
									if (playlistItem.isDownloadable() && !playlistItem.type.isLive())
										activity.audioCacheService.queueDownload(playlistItem.uri);
								}
								else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !playingTrack))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									sync = true;
								}
							}

							// The playing track's entry is set to STREAMING, PLAYING or PAUSED
							// from the service state.
							if (playingPlaylist && playingTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									sync = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									sync = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the player service only the file checks run.
					size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (!(wifiOnly && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.setCacheFlag(uri, false);
										sync = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (wifiOnly && activity.isCachedFilePresent(cacheItem.fileName))
										activity.audioCacheService.setCacheFlag(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									sync = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(sync);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Runs on the UI thread; the list is redrawn only when the pass changed something and
			// was not cancelled.
			boolean sync = ((Boolean)result).booleanValue();

			if (!isCancelled() && sync)
			{
        		if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * statusText is stored even when the view is missing, so it can be saved and restored with the
	 * instance state.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Stops only when the time view exists and leaves the time visible, so a stop never strands it
	 * hidden mid-blink.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up lazily and resets both it and the time to zero.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Each tick flips the time view between visible and invisible, which makes the elapsed time
	 * flash while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	private int toolbarColor;

	private int toolbarIconColor = -536870913;

	private int toolbarIconColorAlt = -536870913;

	/**
	 * Colours the play, pause and stop icons and the title and time text. With -1 the colour comes
	 * from the toolbar theme's text colour, and if no theme resolves the previous toolbarIconColor
	 * stays. toolbarIconColorAlt is derived by ThemeUtils.getAccentColor from the same theme,
	 * starting from toolbarIconColor.
	 */
	private void applyToolbarColors(int primaryMenuForegroundColor)
	{
		if (primaryMenuForegroundColor == -1)
		{
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				primaryMenuForegroundColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
				toolbarIconColor = primaryMenuForegroundColor;
			}
		}
		else
			toolbarIconColor = primaryMenuForegroundColor;

		toolbarIconColorAlt = toolbarIconColor;

		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
			toolbarIconColorAlt = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, themeId), toolbarIconColor);

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(toolbarIconColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarIconColor);

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * A header colour of -1 leaves the control bar background unchanged; the foreground colour is
	 * always handed to applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryHeaderColor, int primaryMenuForegroundColor)
	{
		if (primaryHeaderColor != -1)
		{
			toolbarColor = primaryHeaderColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(primaryMenuForegroundColor);
	}

	private boolean cacheBound = false;
	/**
	 * On connection the cache switches to the shared audio_cache.dat file and merges in this
	 * screen's own cache file, which is deleted afterwards.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			audioCacheService.changeCacheFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio169901_cache.dat");
			isDownloadEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			pendingLoader = null;
			isDownloadEnabled();
		}
	};
}
