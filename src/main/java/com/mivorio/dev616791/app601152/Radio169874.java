/*
 * Runs a radio playlist screen: a RecyclerView of tracks with transport, shuffle and repeat
 * controls that drive a bound AudioService through start-service intents, plus an
 * AudioCacheService for downloads and cache state. The playlist comes from the playlist manager
 * service, which reports back through local broadcasts that replace it, sync it into the audio
 * service and refresh the adapter, or, for a static list, straight from resource arrays in
 * onCreate. onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them. Sound-setting actions pass through a write-settings then storage-permission
 * chain, and track info runs through managed dialogs whose fetch starts in onPrepareDialog.
 */
package com.mivorio.dev616791.app601152;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.Resources;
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

import com.mivorio.dev616791.app601152.AudioService.PlayerState;
import com.mivorio.dev616791.app601152.CacheItem.CacheState;
import com.mivorio.dev616791.app601152.Playlist.AdvanceMode;
import com.mivorio.dev616791.app601152.Playlist.PlaylistExpander;
import com.mivorio.dev616791.app601152.Playlist.PlaylistSource;
import com.mivorio.dev616791.app601152.Playlist.RepeatMode;
import com.mivorio.dev616791.app601152.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio169874 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Resource id of the app name, with -1 meaning not yet looked up. onCreate fills it through
	 * AppInfo.getAppNameResId, and the share actions use it for the fallback "listening to" text
	 * when a track gives no description.
	 */
	int appNameRes = -1;

	/**
	 * Request codes 1 to 3 serve two purposes. They go to the runtime storage-permission request,
	 * and they later pick the RingtoneManager type for setSound in both requestStoragePermission
	 * and onRequestPermissionsResult. Code 50 is only the startActivityForResult code for the
	 * system write-settings screen.
	 */
	private static final int CHOOSE_RINGTONE_PERMISSIONS_REQUEST = 1;
	private static final int SHOW_NOTIFICATION_PERMISSIONS_REQUEST = 2;
	private static final int ALARM_SOUND_PERMISSIONS_REQUEST = 3;
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * These two fields carry a pending sound request (request code and track index) across the
	 * rationale dialog, the write-settings screen and the permission callback, because those
	 * callbacks do not receive the track index. A value of -1 means nothing is pending. Each path
	 * that ends a request resets both fields.
	 */
	private int permissionRequest = -1;
	private int permissionItem = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private TextView titleView;
	private String statusText;
	private SeekBar seekBar;
	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// The BlinkTimer calls this on each tick. The view is shown when blinkOn is true and
		// hidden otherwise, and then the flag flips, so the time alternates between visible and
		// invisible. The null check is needed because currentTimeView is only looked up lazily by
		// setTimeText.
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * swatchColor is only stored when onToolbarSwatchReady receives a value other than -1.
	 * iconColor and accentColor start from the same default, and applyToolbarColor overwrites them
	 * from the toolbar theme or from the colour it is given.
	 */
	private int swatchColor;
	private int iconColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * bindRequested is set before bindService so that onStart and playTrack do not bind a second
	 * time while a connection is still pending. serviceBound only becomes true in
	 * onServiceConnected. cacheBound stores the result of bindService, so a failed bind is retried
	 * on the next onStart.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	/**
	 * Taken from the binder's service reference when playerConnection connects, and set to null in
	 * onDestroy. Every use checks it for null, because broadcasts and clicks can arrive before the
	 * connection does.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private MetadataTask cacheMonitor;
	/**
	 * Reconciles cache entries on a worker thread. onStop cancels it and sets the field to null so
	 * that a stopped activity gets no late adapter refresh.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * These flags decide whether onCreateContextMenu adds the ringtone, notification, alarm and
	 * share entries, and onContextItemSelected checks them again before acting. showShareItem
	 * decides whether the options menu keeps the share action.
	 */
	private boolean canRingtone = false;
	private boolean canNotification = false;
	private boolean canAlarm = false;
	private boolean canShare = true;
	private boolean showShareItem = true;

    /**
     * The playlist this screen shows. It is replaced by each loaded or expanded list. When the
     * service already holds an equivalent list, onServiceConnected swaps in the service's own
     * instance so that both sides share the current index and state.
     */
    private Playlist playlist;
	/**
	 * playlistExpandable chooses between the playlist manager path and the static resource list.
	 * needRefreshAction keeps the refresh menu item. progressPending remembers a spinner request
	 * made before the menu existed, so that onCreateOptionsMenu can apply it later.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
    /**
     * Requests that the first track start once a playlist and the service are both available.
     * updateList and onServiceConnected consume it, and onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
	private MenuItem refreshItem;
	private boolean progressPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static boolean firstRun = true;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance during a configuration change, and
	 * reset to false in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Replaced in onStart by the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate. onStart registers all three receivers on it and onStop unregisters
	 * them, so it must be set before onStart runs.
	 */
	private LocalBroadcastManager localBroadcast;
	private boolean blinkOn = false;
    /**
     * A single Toast is created once and then reused by showToast. Quick taps on shuffle or repeat
     * therefore replace the shown text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever of updateList or onServiceConnected handles it first resets it to -1, so the track
     * starts at most once per launch.
     */
    private int autoPlayTrack = -1;

	/**
	 * Static, so one checker instance is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Reads the class names from the activity_000_classes string array in the resources.
	 */
	public String[] getParentClassNamesArray()
	{
		Resources r = getResources();
		return r.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Passes the fixed flavor "material" to the shared parent checker.
	 */
	protected boolean isParentReachable()
	{
        String flavor = "material";
        return parentChecker.isReachable(this, flavor);
	}

	protected boolean getHandleCustomWindowColor() { return false; }

	protected boolean isToolbarEnabled() { return true; }

	protected boolean isDetailActivity() { return false; }
	@Override
	protected void onUserLeaveHint() { }

	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio169874_activity_title); }

	protected String getActivityTypeForAnalytics() { return "Radio"; }

	/**
	 * Builds the text used for sharing a track. For example, title Song, album A and year 1999
	 * give "Song (A, 1999)", and title Song with artist B only gives "Song (B)". A remote item
	 * gets a space and its uri appended. With no title the uri alone is used, and a null item
	 * gives an empty name. A non-empty name goes through the listening_to format; an empty name
	 * gives an empty result.
	 */
	private String describeTrack(AudioItem item)
	{
		String name = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				name = item.title;
				if (hasAlbum || hasArtist || hasYear)
				{
					name += " (";
					if (hasAlbum)
					{
						name += album;
						if (hasArtist)
							name += ", " + artist;
						if (hasYear)
							name += ", " + year;
					}
					else if (hasArtist)
					{
						name += artist;
						if (hasYear)
							name += ", " + year;
					}
					else if (hasYear)
					{
						name += year;
					}
					name += ")";
				}
				// The uri is appended only in the titled branch. An item without a title uses its
				// uri alone. For example, a titled remote item gives "Song (B) " followed by the
				// uri.
				if (item.hasUrl())
				{
					if (name.length() > 0)
						name += ' ';
					name += item.uri;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
					name = item.uri;
			}
		}

		return name.length() > 0 ? getString(R.string.listening_to, name) : "";
	}

	/**
	 * The same click listener serves both buttons, so the listener must branch on the button
	 * value. The cancel listener covers dismissal by back press or by a touch outside the dialog,
	 * where no button callback fires.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending request and checks WRITE_EXTERNAL_STORAGE. If it is missing, the method
	 * shows a rationale dialog or requests the permission directly, and the outcome then arrives
	 * in onRequestPermissionsResult. If it is already granted, setSound runs at once. For example,
	 * code 2 with item 5 calls setSound(5, TYPE_NOTIFICATION), and the pending fields are then
	 * cleared.
	 */
	@TargetApi(23)
	private void requestStoragePermission(int requestCode, int permissionsRequestItem)
	{
		permissionRequest = requestCode;
		permissionItem = permissionsRequestItem;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialogInterface, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The listener reads permissionRequest instead of requestCode.
									// The field was set at the top of the method, so it holds the
									// same code.
									ActivityCompat.requestPermissions(Radio169874.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining clears the pending request, so a later settings or
									// permission callback cannot act on a stale track index.
									permissionRequest = -1;
									permissionItem = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialogInterface)
						{
							permissionRequest = -1;
							permissionItem = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);

				// Our progress is saved and retrieved in onRequestPermissionsResult().
			}
		}
		else
		{
			// Permission has already been granted.
			switch (requestCode)
			{
				case CHOOSE_RINGTONE_PERMISSIONS_REQUEST:
					setSound(permissionsRequestItem, RingtoneManager.TYPE_RINGTONE);
					break;
				case SHOW_NOTIFICATION_PERMISSIONS_REQUEST:
					setSound(permissionsRequestItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_PERMISSIONS_REQUEST:
					setSound(permissionsRequestItem, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequest = -1;
			permissionItem = -1;
		}
	}

	/**
	 * The callback carries only the request code, so the track index comes from permissionItem,
	 * which was stored when the request began. A cancelled request delivers empty arrays, so the
	 * grant check tests the length first. Unknown codes go to super. The pending fields are
	 * cleared for every code once the switch ends.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case CHOOSE_RINGTONE_PERMISSIONS_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{

					setSound(permissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SHOW_NOTIFICATION_PERMISSIONS_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND_PERMISSIONS_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(permissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequest = -1;
		permissionItem = -1;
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
	 * Asks for confirmation and then opens the system write-settings screen for this package with
	 * code 50. The user's choice comes back through onActivityResult, which continues into the
	 * storage-permission step, using the request code and track index stored here.
	 */
	@TargetApi(23)
	private void requestWriteSettingsPermission(int requestCode, int permissionsRequestItem)
	{
		permissionRequest = requestCode;
		permissionItem = permissionsRequestItem;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialogInterface, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri points the settings screen at this application's
							// entry.
							intent.setData(Uri.parse("package:com.mivorio.dev616791.app601152"));
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequest = -1;
							permissionItem = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialogInterface)
				{
					permissionRequest = -1;
					permissionItem = -1;
				}
			});
	}

	/**
	 * The result code of the settings screen is not used. Instead, canWriteSettings is checked
	 * again. If the user granted the permission and a request is still pending, the flow moves on
	 * to the storage-permission step. Otherwise the pending request is dropped. super is called
	 * for every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_PERMISSION_REQUEST:
				if (canWriteSettings())
				{
					if (permissionRequest != -1 && permissionItem != -1)
					{
						requestStoragePermission(permissionRequest, permissionItem);
					}
				}
				else
				{
					permissionRequest = -1;
					permissionItem = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The item id carries the track index and the group id selects the action, matching the ids
	 * that onCreateContextMenu uses when it adds items. An id of -1 and unknown groups go to
	 * super. Every handled group returns true, including when its guard blocks the action.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex;
		int groupId = item.getGroupId();

		trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);
		AudioItem ai;

		switch (groupId)
		{
			case 1:  // Set Ringtone
			{
				// Each sound type goes through two steps: the write-settings permission first
				// (needed from Android M on), and then the storage permission. Both steps keep the
				// request code and track index so that the chain can end in setSound.
				if (canRingtone)
				{
					if (this.canWriteSettings())
					{
						requestStoragePermission(CHOOSE_RINGTONE_PERMISSIONS_REQUEST, trackIndex);
					}
					else
					{
						// User is on M or above and doesn't have WRITE_SETTINGS permission.
						requestWriteSettingsPermission(CHOOSE_RINGTONE_PERMISSIONS_REQUEST, trackIndex);
					}
				}
				break;
			}
			case 2:  // Set Show Notification
			{
				if (canNotification)
				{
					if (this.canWriteSettings())
					{
						requestStoragePermission(SHOW_NOTIFICATION_PERMISSIONS_REQUEST, trackIndex);
					}
					else
					{
						// User is on M or above and doesn't have WRITE_SETTINGS permission.
						requestWriteSettingsPermission(SHOW_NOTIFICATION_PERMISSIONS_REQUEST, trackIndex);
					}
				}
				break;
			}
			case 3:  // Set Alarm Sound
			{
				if (canAlarm)
				{
					if (this.canWriteSettings())
					{
						requestStoragePermission(ALARM_SOUND_PERMISSIONS_REQUEST, trackIndex);
					}
					else
					{
						// User is on M or above and doesn't have WRITE_SETTINGS permission.
						requestWriteSettingsPermission(ALARM_SOUND_PERMISSIONS_REQUEST, trackIndex);
					}
				}
				break;
			}
			case 4:  // Share
			{
				// The share text comes from describeTrack. If that gives an empty string, the app
				// name fills the same listening_to format. A missing playlist or item shows an
				// error toast instead of sharing.
				if (canShare)
				{
					int errorId = 0;
					Intent shareIntent = null;
					if (this.playlist != null)
					{
						ai = playlist.getItem(trackIndex);
						if (ai != null)
						{
							String trackName = describeTrack(ai);
							if (trackName.length() == 0)
								trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
						}
						else
							errorId = R.string.error_could_not_get_selected_item;
					}
					else
						errorId = R.string.error_no_playlist;

					if (shareIntent != null)
						startActivity(shareIntent);
					else if (errorId != 0)
						Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 11:  // Play on Cache
			{
				// Builds a PLAY intent for AudioService with the track index, the player type, the
				// playlist id, the title and a PendingIntent that reloads the saved playlist file.
				// It wraps this intent in a PendingIntent and gives it to the cache download with
				// autoplay. Live items and items that cannot be downloaded are skipped.
				if (this.playlist != null)
				{
					ai = playlist.getItem(trackIndex);
					if (ai != null && ai.isDownloadable()
							&& !ai.type.isLive())  // No cache for Internet Radio.
					{
						// Download audio on selected item.
						int requestId = IdGenerator.next();

						String title = ai.title;

						Intent playIntent = new Intent("com.mivorio.dev616791.app601152.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
						if (playlist != null)
							playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX", Radio169874_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev616791.app601152.extra.TITLE", title);
						String playlistFilename = "Radio169874_playlist.json";
						Intent loadIntent = Radio169874_PlaylistManager.createLoadIntent(Radio169874.this, playlistFilename);
						PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(Radio169874.this,
								IdGenerator.next(),
								loadIntent,
								0);
						playIntent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);

						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

						if (pendingPlayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly. Otherwise the same uri,
						// autoplay flag and play intent are sent as a DOWNLOAD start-service
						// intent, which also starts the service.
						if (audioCacheService != null)
							audioCacheService.downloadFile(ai.uri, false, true, pendingPlayIntent);
						else
						{
							Intent downloadIntent = new Intent(
									"com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", ai.uri);
							downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(downloadIntent);
						}

						String eventName = getEventName();
						String activityTitle = getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12:  // Download to Cache
			{
				if (this.playlist != null)
				{
					// The same as the case above, except that no playback is attached. The uri is
					// queued, or a DOWNLOAD intent is sent with AUTOPLAY set to false.
					ai = playlist.getItem(trackIndex);
					if (ai != null && ai.isDownloadable()
							&& !ai.type.isLive())  // No cache for Internet Radio.
					{
						// Download audio on selected item.
						if (audioCacheService != null)
							audioCacheService.queueDownload(ai.uri);
						else
						{
							Intent downloadIntent = new Intent(
									"com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", ai.uri);
							downloadIntent.putExtra("com.mivorio.dev616791.app601152.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13:  // Cancel Download
			{
				// There is no start-service fallback here, so a cancel only takes effect while the
				// cache service is bound.
				if (this.playlist != null)
				{
					if (audioCacheService != null)
					{
						ai = playlist.getItem(trackIndex);
						if (ai != null)
						{
							audioCacheService.cancelDownload(ai.uri);
						}
					}
				}
				break;
			}
			case 14:  // Show Info on Play
			case 15:  // Play on Stream
			{
				// Groups 14 and 15 both start playback of the selected track through playTrack.
				playTrack(trackIndex);

				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				break;
			}
			case 16:  // Play
			{
				// Acts only when the service holds this same playlist and the chosen index is its
				// current track. It then disables auto-start and sends the service's pause action.
				if (audioService != null && this.playlist != null)
				{
					Playlist current = audioService.getPlaylist();
					boolean changingTracks = this.playlist.isSameAs(current) && this.playlist.isCurrentIndex(trackIndex);
					if (changingTracks)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			}
			case 17:  // Stop
			{
				// Uses the same guard as the pause case above, then sends the stop action instead.
				if (audioService != null && this.playlist != null)
				{
					Playlist current = audioService.getPlaylist();
					boolean changingTracks = this.playlist.isSameAs(current) && this.playlist.isCurrentIndex(trackIndex);
					if (changingTracks)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			}
			case 18:  // Erase Saved Progress
			{
				// If the selected track is the service's current one, playback stops before its
				// saved progress is reset to 0. Any other track only has its progress reset, and
				// only while the cache service is bound. The adapter is refreshed only when one of
				// these actions ran.
				if (audioService != null && this.playlist != null)
				{
					boolean doUpdate = false;

					Playlist current = audioService.getPlaylist();
					if (this.playlist.isSameAs(current) && this.playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);

						doUpdate = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
						doUpdate = true;
					}

					if (doUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 6:  // Track Info
			{
				// Stores the item and shows the progress dialog. onPrepareDialog then reads
				// trackItem to start the matching metadata task.
				if (this.playlist != null)
				{
					ai = playlist.getItem(trackIndex);
					if (ai != null)
					{
						trackItem = ai;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case 19:  // Erase From Cache
			{
				// Deletes through the bound cache service, or sends a DELETE start-service intent
				// with the item's uri when the service is not bound.
				if (this.playlist != null)
				{
					ai = playlist.getItem(trackIndex);
					if (ai != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(ai.uri);
						else
						{
							Intent deleteIntent = new Intent(
									"com.mivorio.dev616791.app601152.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", ai.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Menu group ids match the cases in onContextItemSelected, and each item id is the track index
	 * i. Nothing is added for an invalid index. The track-info entry needs a real item. The
	 * ringtone entry also needs a device with telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int i)
	{
		if (playlist != null && playlist.isValidIndex(i))
		{
			AudioItem ai = playlist.getItem(i);
			if (ai != null)
			{
				menu.setHeaderTitle(ai.title);
				menu.add(6, i, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (canRingtone && this.hasTelephony())
			{
				menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			}
			if (canNotification)
			{
				menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canAlarm)
			{
				menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare)
			{
				menu.add(4, i, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index with an item,
	 * the item not live, and telephony when the type is ringtone. Only then does it start
	 * SetRingtoneService with the item, the playlist folder and the type. Each failure picks one
	 * message and formats it with the sound's name. For example, a notification request on a live
	 * item gives unable_to_set_live_stream with the notification-sound text.
	 */
	private void setSound(int itemId, int ringtoneType)
	{
		int errorId = 0;
		String extStorage = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorage))
		{
			// Set the sound for the selected track.
			if (this.playlist != null)
			{
				AudioItem ai = null;
				if (this.playlist.isValidIndex(itemId))
				{
					ai = playlist.getItem(itemId);
				}

				if (ai != null)
				{
					if (ai.type.isLive())  // Don't set a ringtone/sound for a streaming audio file.
					{
						errorId = R.string.unable_to_set_live_stream;
					}
					else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						errorId = R.string.unable_to_set_ringtone_on_wifi;
					}
					else
					{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", ai);
						setRingtoneIntent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				}
				else
				{
					errorId = R.string.error_could_not_get_selected_item;
				}
			}
			else
			{
				errorId = R.string.error_no_playlist;
			}
		}
		else
			errorId = R.string.unable_to_set_no_external_storage;

		if (errorId != 0)
		{
			// ringtoneType comes only from RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
			// TYPE_ALARM, which are the values 1, 2 and 4 that getSoundName accepts.
			String soundName = getSoundName(ringtoneType);
			StringBuilder sb = new StringBuilder();
			sb.append(getString(errorId, soundName));
			// Always show the message for a longer time.
			Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int iconColor)
	{
		// -1 means no swatch colour. In that case the background of the control bar is left
		// unchanged, but the icon colour is still applied.
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.swatchColor);
		}
		applyToolbarColor(iconColor);
	}

	/**
	 * With -1, iconColor is taken from the text colour of the theme named by the toolbar_theme
	 * attribute. If that attribute resolves to 0, the previous iconColor stays. accentColor starts
	 * as iconColor and is then replaced by the theme's accent colour, with iconColor as the
	 * fallback. The play, pause and stop icons are tinted and the title and time text are coloured
	 * with iconColor.
	 */
	private void applyToolbarColor(int iconColor)
	{
		if (iconColor == -1)
		{
			// No color given, so derive it from the selected toolbar_theme.
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				this.iconColor = iconColor;
			}
		}
		else
		{
			this.iconColor = iconColor;
		}
		accentColor = this.iconColor;

		// Accent color needs an extra level of checking.
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.iconColor);
		}

		ImageView btn = (ImageView)findViewById(R.id.play);
		if (btn != null)
			btn.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		btn = (ImageView)findViewById(R.id.pause);
		if (btn != null)
			btn.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(this.iconColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(this.iconColor);
		btn = (ImageView)findViewById(R.id.stop);
		if (btn != null)
			btn.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	protected void onDestroy()
	{
		// Cancels a running track-info task and drops the item and service references before the
		// activity is torn down.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackItem = null;
		audioService = null;
		super.onDestroy();
	}

	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Play hands this playlist to the service and starts at its current index, or at 0 with no
	 * playlist. Pause and stop only send actions. Previous and next go to the service only when it
	 * holds this playlist; otherwise they move the local selection and redraw the list. Shuffle
	 * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	public void onClick(View view)
	{
		if (view != null)
		{
			if (view.getId() == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(this.playlist);
					audioService.playerType = 3;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int startIndex = 0;
					if (this.playlist != null)
						startIndex = this.playlist.getCurrentIndex();
					i.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", startIndex);
					i.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
					startService(i);

					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
			}
			else if (view.getId() == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (view.getId() == R.id.stop)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (view.getId() == R.id.prev)
			{
				// isPlaybackActive is only true when audioService is non-null, which the service
				// calls in this branch rely on.
				if (isPlaybackActive())
				{
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (this.playlist != null)
				{
					this.playlist.previous();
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
			}
			else if (view.getId() == R.id.next)
			{
				if (isPlaybackActive())
				{
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (this.playlist != null)
				{
					this.playlist.advance(AdvanceMode.MANUAL);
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
			}
			else if (view.getId() == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (view.getId() == R.id.indicator_repeat)
			{
				// With no playlist, getRepeatMode returns OFF, so the first tap selects ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : getRepeatMode())
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, which may be the same
	 * object, and saves the mode's name under PLAYLIST_MODE in the getPrefs file. The menu items
	 * pass null, so only the toolbar toggle shows a toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist ap = null;
		if (audioService != null)
			ap = audioService.getPlaylist();
		if (ap != null)
			ap.shuffleMode = shuffleMode;

		// Save the setting.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Sets the mode through the service and on the local playlist, then saves its name under
	 * REPEAT_MODE in the same getPrefs file that holds the shuffle mode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null)
			this.playlist.repeatMode = repeatMode;

		// Save it.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Stores the first fully visible row in the activity-private preferences under listIndex,
	 * using 0 when no row is fully visible. updateList reads it back to restore the scroll. The
	 * playlist's player state and current index are saved alongside it.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION)
				listPosition = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listPosition);

					if (playlist != null)
					{
						// Record the playlist's status for the user in the UI.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Negative indices are ignored, so only real rows start playback.
	 */
	@Override
	public void onItemClick(final int trackIndex)
	{
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);

		String eventName = getEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Sets the playlist's current index first, so that the UI shows the chosen row even if nothing
	 * plays. It then gets the item through the adapter and returns if the item is missing. With a
	 * service, it hands over the playlist and sends PLAY with the index. An unbound service is
	 * bound so that onServiceConnected can refresh the UI; a bound one is refreshed immediately.
	 */
	private void playTrack(final int trackIndex)
	{
		if (playlist != null)
		{
			// Make sure the player knows which item to start with. This index is displayed in the UI.
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem ai = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			ai = (AudioItem)adapter.getItem(trackIndex);

		if (ai == null)
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(this.playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			int startIndex = trackIndex;
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Let the AudioService know with which track to start.
			startIntent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", startIndex);
			startService(startIntent);

			// Clearing the cached title view makes updatePlaybackUi write the service's
			// now-playing text, and setTitleText looks the view up again.
			titleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. A position of -1 shows "0:00". While
	 * playing, progressUpdater is scheduled one second later and keeps rescheduling itself from
	 * then on. The play and pause buttons are updated last.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlaybackActive())
		{
			if (audioService.hasTrack())
			{
				if (titleView == null)
					this.setTitleText(audioService.getNowPlayingText());
				int timeInMs = audioService.getPosition();
				if (timeInMs != -1)
					this.setTimeText(TimeFormat.format(timeInMs));
				else
					this.setTimeText("0:00");
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				this.setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Compares this activity's playlist with the service's playlist using isSameAs. It returns
	 * false when either one is missing.
	 */
	private boolean isPlaybackActive()
	{
		// If the service's current playlist doesn't match this activity's playlist, return false.
		if (audioService != null && playlist != null)
		{
			Playlist ap = audioService.getPlaylist();
			return playlist.isSameAs(ap);
		}

		return false;
	}

	/**
	 * Shows the pause button and hides play only when the player is playing this activity's
	 * playlist; any other case shows play. Both buttons are looked up lazily, because they live in
	 * the inflated control stub.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean canShowPlay = false;
		if(isPlaying && isPlaybackActive())
			canShowPlay = true;
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (canShowPlay)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (canShowPlay)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A named preference file that holds the shuffle and repeat modes. It is separate from the
	 * getPreferences file that savePosition and updateList use.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev616791.app601152.AudioActivity", Context.MODE_PRIVATE);
	}

	private static RepeatMode getRepeatMode()
	{
		return RepeatMode.OFF;
	}

	/**
	 * The local playlist's mode comes first, then the service's mode, and SEQUENTIAL is the
	 * fallback when neither exists.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = null;

		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * When showShareItem is set, the share item is forced into the action bar with its icon;
	 * otherwise it is removed. The refresh item is kept only for expandable lists. Its reference
	 * is stored so that startRefreshIcon can use it, and a spinner requested before the menu
	 * existed is started now.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareItem)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshIcon();
		}
		else
		{
			refreshItem = null;
			// No need to display the refresh Action if we are using a
			// static list.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Share prefers the service's data while it has a track, because the list UI may lag behind.
	 * It skips the no_track placeholder and appends a remote uri. Otherwise it describes this
	 * playlist's current item, and as a last resort uses the app name. Items not marked handled
	 * fall through to super.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId)
		{
			case R.id.share:
			{
				String body = "";

				if (audioService != null && audioService.hasTrack())
				{
					// The UI may not have been updated yet, so get the latest info from the service instead.
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						body = getString(R.string.listening_to, title);
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.hasUrl())
					{
						if (body.length() > 0)
							body += " ";
						body += ai.uri;
					}
				}
				else
				{
					// Get the status of the selected item.
					if (this.playlist != null)
					{
						int index = this.playlist.getCurrentIndex();
						if (index != -1)
						{
							AudioItem ai = playlist.getCurrentItem();
							body = describeTrack(ai);
						}
					}
				}

				if (body.length() == 0)
					body = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, body);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			// The repeat items only act when a playlist exists; otherwise they fall through to
			// super.
			case R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					// Repeat the current song.
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					// Repeat the entire playlist.
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			}
            // Saves the scroll position first, so that updateList can restore it once the expanded
            // playlist arrives.
            case R.id.refresh:
			{
				savePosition();

				reloadPlaylist();

				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();

				handled = true;
				break;
			}
		}

		if (handled)
			return true;

		if (super.onOptionsItemSelected(item))
			return true;

		return false;
	}

	/**
	 * statusText keeps the last title, so that it can be saved in the instance state and compared
	 * by the Stopped and now-playing handlers.
	 */
	private void setTitleText(String str)
	{
		statusText = str;
		if (titleView == null)
			titleView = (TextView)(findViewById(R.id.track_title));
		if (titleView != null)
			titleView.setText(str);
	}

	private void setTimeText(String str)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)(findViewById(R.id.time_current));
		if (currentTimeView != null)
			currentTimeView.setText(str);
	}

	/**
	 * Maps the RingtoneManager type values 1, 2 and 4 to their display names. Any other value
	 * throws.
	 */
	private String getSoundName(int ringtoneType)
	{
		String soundName;

		switch (ringtoneType)
		{
			case 1:
				soundName = getString(R.string.ringtone);
				break;
			case 2:
				soundName = getString(R.string.notification_sound);
				break;
			case 4:
				soundName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return soundName;
	}

	/**
	 * Before Android M there is no runtime write-settings permission, so the method returns true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE reports no
	 * telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		boolean isPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return isPhone;
	}

	// Service connection for AudioService.
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Takes the service from the binder and refreshes the UI, starting the blink when this
		// playlist is paused. A service with no playlist, or an empty one, receives this playlist.
		// If the service's list is the same one, this activity adopts the service's instance, so
		// index and state changes appear in the adapter. A pending autoplay then runs once, and an
		// explicit track wins over pendingAutoPlay.
		public void onServiceConnected(ComponentName name, IBinder service)
		{
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == PlayerState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist ap = audioService.getPlaylist();
				if (ap == null || ap.size() == 0)
				{
					// Hand this activity's playlist to the service.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
				{
					if (playlist.isSameAs(ap))
					{
						playlist = ap;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(ap);
					}
				}

                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    // Don't play this again.
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    // Play the first track.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	// Service connection for AudioCacheService.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Points the cache service at the audio_cache.dat file and passes this activity's own
		// cache file name to mergeAndDeleteCache. This runs on every connection, that is, after
		// each onStart bind.
		public void onServiceConnected(ComponentName name, IBinder service)
		{
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			audioCacheService.changeCacheFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio169874_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing cacheBound lets the next onStart bind again.
			cacheBound = false;
			cacheMonitor = null;
		}
	};


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Gives the newly loaded playlist to the service, keeping its current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Returns early and leaves the service untouched when it holds a different list. If the
		// service's list is not this activity's current object, its current track is carried over.
		// The old index is kept if it still points at the service's current item; otherwise the
		// new list is searched by item, then by uri. For example, an old index of 4 that no longer
		// matches, with the item at 6 in the new list, selects 6.
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				if (!current.isEqualTo((Object)playlist))
				{
					if (!current.isSameAs(newPlaylist))
						return;

					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem ai = audioService.getCurrentItem();
						if (ai != null)
						{
							index = newPlaylist.indexOf(ai);
							if (index == -1)
								index = newPlaylist.indexOfUri(ai.uri);
						}
						else
							index = -1;
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the playlist, keep the old repeat and
	 * shuffle modes, sync it into the service and update the list. Only a load saves the list and
	 * refreshes the playback UI. Only an expansion stops the refresh spinner. PLAYLIST_NOT_LOADED
	 * falls back to an expansion. Among the error statuses, only ERROR_EXPANDING affects the UI.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Checked before the playlist is replaced, because the check compares against the
				// old list. The flag is true when the service had no playlist or had this same
				// list.
				boolean oldPlaylistIsFirstPlaylist = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist))
					{
						oldPlaylistIsFirstPlaylist = true;
					}
				}

				// Read before the replacement, so that the user's modes carry over to the new
				// list.
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist ap = Radio169874_PlaylistManager.getLastPlaylist();
				if (ap != null)
				{
					playlist = ap;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateList();
					savePlaylist();

					if (oldPlaylistIsFirstPlaylist)
					{
						// The flag can only be true when audioService was non-null in the check
						// above.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update the UI to reflect the new service status.
					updatePlaybackUi();

					if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == PlayerState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
                reloadPlaylist();
			}
			else if ("com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean oldPlaylistIsFirstPlaylist = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() ==  null
							|| audioService.getPlaylist().isSameAs(playlist))
					{
						oldPlaylistIsFirstPlaylist = true;
					}
				}

				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist ap = Radio169874_PlaylistManager.getLastPlaylist();
				if (ap != null)
				{
					playlist = ap;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

                    updateList();

					if (oldPlaylistIsFirstPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshIcon();
			}
			else if ("com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws for a status name that PlaylistStatus does not define.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum)
					{
						case ERROR_EXPANDING:
							// Expanding the playlist has no effect on the UI except for the Refresh button.
							stopRefreshIcon();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

    /**
     * Seeds the manager's last playlist with one built from an expander that carries the path,
     * source, modes and this class's name as id. It then starts EXPAND with the four track
     * resource arrays, the JSON filename and a request to save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void reloadPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio169874_PlaylistManager.class);

        PlaylistExpander pe = new PlaylistExpander(this);
        pe.path = "Radio169874/radio_playlist_601152_616791_169874";
        pe.source = PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = RepeatMode.OFF;
        pe.id = this.getClass().getName();

        Radio169874_PlaylistManager.setLastPlaylist(pe.build());

        int arrayResId = R.array.Radio169874_track_files;
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID", arrayResId);
        arrayResId = R.array.Radio169874_track_titles;
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID", arrayResId);
        arrayResId = R.array.Radio169874_track_descriptions;
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", arrayResId);
        arrayResId = R.array.Radio169874_track_types;
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID", arrayResId);

        String playlistFilename = "Radio169874_playlist.json";
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", playlistFilename);

        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshIcon();
    }

	/**
	 * Asks the manager to load the saved JSON playlist. onCreate passes 86400000 ms, which is one
	 * day, unless a track-info dialog is pending, in which case it passes 0. onRestart passes the
	 * one-day value. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.action.LOAD",
			null,
			this,
			Radio169874_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169874_playlist.json");
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time; after that it only swaps the adapter's playlist. The
	 * saved listIndex scroll is restored either way. Autoplay runs only with a service present and
	 * only if the service is stopped, or paused on a different list. autoPlayTrack is cleared even
	 * when it does not play, and pendingAutoPlay is cleared after either autoplay branch.
	 */
	private void updateList()
	{
		if (recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio169874));
		else
		{
			// Keep the custom adapter and update its data source.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listPosition);
		}

		if (playlist != null && audioService != null)
		{
			if (this.autoPlayTrack >= 0)
			{
				boolean oldPlaylistIsFirstPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !oldPlaylistIsFirstPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// Don't play this again.
				autoPlayTrack = -1;
			}
			else if (this.pendingAutoPlay)
			{
				boolean oldPlaylistIsFirstPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !oldPlaylistIsFirstPlaylist))
				{
					// Play the first track.
					playTrack(0);
				}
			}
			else
				return;
			this.pendingAutoPlay = false;
		}
	}

	/**
	 * Publishes this playlist as the manager's last playlist before starting SAVE, so the service
	 * saves this list under the JSON filename.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.action.SAVE",
			null,
			this,
			Radio169874_PlaylistManager.class);
		String playlistFilename = "Radio169874_playlist.json";
		intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", playlistFilename);
		Radio169874_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Every broadcast is ignored unless the service holds this activity's playlist, so another
	 * screen's playback cannot change this UI. State changes update the buttons, blink, seek bar
	 * and title, and then redraw the list. Position updates move the seek bar and time.
	 * Now-playing text and errors go to the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            if (!isPlaybackActive()) {
                // If the service's current playlist doesn't match this activity's playlist,
                // don't update the activity status here.
                return;
            }

			if ("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlayerState name; valueOf throws for anything else.
				PlayerState state = PlayerState.valueOf(stateStr);

                switch (state)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            // Show the new track info.
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                // Stopping the blink can leave the time hidden mid-cycle, so it is
                                // made visible again.
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);  // Reset the progress to the beginning.
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared only when it shows a real track, and the no_track
                        // placeholder is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");

                        break;
                    }
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        // Starts the blink, so the time flashes while playback is paused. Playing,
                        // Preparing and Stopped stop it again.
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                    default:
                        break;
                }
                // Redrawn after every state change, so that the rows reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
			}
			else if ("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED".equals(action))
			{
				int progress;

				if (seekBar != null)
				{
					progress = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormat.format(progress));
				}
				else
				{
					progress = intent.getIntExtra("com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(progress));
				}
			}
			else if ("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String statusText = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT");
				if (statusText == null || statusText.length() == 0)
					statusText = getString(R.string.no_track);
				else
				{
					// When the player is stopped and the title already shows a real track, new
					// text blanks the title instead, matching the Stopped handler.
					if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped
							&& Radio169874.this.statusText != null
							&& !Radio169874.this.statusText.equals(getString(R.string.no_track)))
						statusText = "";
				}

				setTitleText(statusText);
			}
			else if ("com.mivorio.dev616791.app601152.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE");
				if (status != null)
				{
					setTitleText(status);
				}
			}
		}
	}

	// Checks that the cached file for the given cache entry still exists.
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Runs on a worker thread and brings each playlist item's cache entry in line with the files
	 * on disk and with current playback. It returns whether anything changed, so onPostExecute can
	 * redraw the list. The radio field must be set before execute, because doInBackground
	 * dereferences it first.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio169874 radio;

		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean updateAdapter = false;

			if (radio.playlist != null && radio.audioCacheService != null)
			{
				boolean isStorageReady = NetworkState.isCacheAllowed();
				boolean isAutoDownload = NetworkState.isAutoDownloadAllowed();

				if (radio.audioService != null)
				{
					boolean isActive = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When this playlist is not the service's, playingItem is
					// AudioItem.empty(), and isPlayingNow is only ever used together with
					// isActive.
					AudioItem playingItem = isActive ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item == null)
							continue;

						String fileOrUri = item.uri;
						boolean isPlayingNow = item.matches(playingItem);
						if (radio.audioCacheService.hasEntry(fileOrUri))
						{
							CacheItem ci = radio.audioCacheService.getCacheItem(fileOrUri);
							// A cached flag whose file is gone, or whose storage is not allowed,
							// is cleared. A DOWNLOADED entry without the flag gets the flag if its
							// file exists; otherwise it is reset to NONE. Both paths mark the
							// adapter for a refresh.
							if (ci.cached)
							{
								if (!(isStorageReady && radio.isCachedFileAvailable(ci.fileName)))
								{
									// The file is gone, so clear the cached flag.
									radio.audioCacheService.setCacheFlag(fileOrUri, false);
									updateAdapter = true;
								}
							}
							else if (ci.state == CacheState.DOWNLOADED)
							{
								if (isStorageReady && radio.isCachedFileAvailable(ci.fileName))
									radio.audioCacheService.setCacheFlag(fileOrUri, true);
								else
									radio.audioCacheService.setStatus(fileOrUri, CacheState.NONE);
								updateAdapter = true;
							}

							CacheState state = ci.state;

							// With auto-download allowed, queued entries for downloadable,
							// non-live items are queued again. An entry marked PLAYING or
							// STREAMING that is not the item now playing on this playlist is reset
							// to STOPPED.
							if (isAutoDownload && state == CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLive())  // No cache for Internet Radio.
								{
									radio.audioCacheService.queueDownload(item.uri);
								}
							}
							else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
								&& (!isActive || !isPlayingNow))
							{
								radio.audioCacheService.setStatus(fileOrUri, CacheState.STOPPED);
								updateAdapter = true;
							}
						}

						// The item that is actually playing gets STREAMING or PLAYING depending on
						// the service's mode, or PAUSED when the service is paused.
						if (isActive && isPlayingNow)
						{
							if (radio.audioService.isPlaying())
							{
								if (radio.audioService.isStreaming())
									radio.audioCacheService.setStatus(fileOrUri, CacheState.STREAMING);
								else
									radio.audioCacheService.setStatus(fileOrUri, CacheState.PLAYING);
								updateAdapter = true;
							}
							else if (radio.audioService.isPaused())
							{
								radio.audioCacheService.setStatus(fileOrUri, CacheState.PAUSED);
								updateAdapter = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file-flag reconciliation runs. Entries
					// whose flag already matches the disk are skipped with continue, so they do
					// not trigger a refresh.
					int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item == null)
							continue;

						String fileOrUri = item.uri;
						if (radio.audioCacheService.hasEntry(fileOrUri))
						{
							CacheItem ci = radio.audioCacheService.getCacheItem(fileOrUri);
							if (ci.cached)
							{
								if (isStorageReady && radio.isCachedFileAvailable(ci.fileName))
									continue;
								radio.audioCacheService.setCacheFlag(fileOrUri, false);
							}
							else
							{
								if (ci.state != CacheState.DOWNLOADED)
									continue;
								if (isStorageReady && radio.isCachedFileAvailable(ci.fileName))
									radio.audioCacheService.setCacheFlag(fileOrUri, true);
								else
									radio.audioCacheService.setStatus(fileOrUri, CacheState.NONE);
							}
							updateAdapter = true;
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
			}

			return new Boolean(updateAdapter);
		}

		protected void onPostExecute(Object result)
		{
			Boolean updateAdapter = (Boolean)result;

			// A cancelled task, or one whose activity has lost its list, does not touch the
			// adapter.
			if (!isCancelled() && updateAdapter && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Reads the player position about once a second while playing. It reschedules itself on the
	 * seek bar, or on the time view when there is no seek bar, and stops rescheduling once the
	 * service is no longer playing. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);

					setTimeText(TimeFormat.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
					setTimeText(TimeFormat.format(currentPosition));
				else
					setTimeText("0:00");

				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
	};

	// Shows the progress on the refresh item, or remembers to do so once the menu exists.
	private void startRefreshIcon()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			// Once the spinner runs, the pending request is used up, so a recreated menu does not
			// start it twice.
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * Clearing progressPending keeps a menu created later from restarting a finished spinner.
	 */
	private void stopRefreshIcon()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Lower-cases the activity type, giving "radio_event".
	 */
	private String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Reads the player type, then binds AudioService with a START intent, guarded by bindRequested
	 * so there is only one bind in flight. It also binds the cache service and registers the three
	 * local receivers, each only if it is not already registered. onStop undoes each of these
	 * steps. The final UI refresh only acts if a service reference is still held.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent i = new Intent("com.mivorio.dev616791.app601152.audio.action.START", null, this, AudioService.class);
			// Let the Service know the PlayerType here although no
			// track has been selected yet.
			i.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// cacheBound takes the result of bindService, so a bind that failed is tried again on
			// the next start.
			cacheBound = bindService(new Intent("com.mivorio.dev616791.app601152.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the receivers.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev616791.app601152.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcast.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev616791.app601152.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev616791.app601152.Radio169874.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, filter);
		}

		// Update the activity's status.
		updatePlaybackUi();
	}

	/**
	 * Only expandable lists react here. The manager's status decides the action: EXPANDED triggers
	 * a fresh expansion, SAVED loads the file with a one-day maximum age, and any other status
	 * does nothing.
	 */
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
            PlaylistStatus expansionState = Radio169874_PlaylistManager.getStatus(this);
			if (expansionState == PlaylistStatus.EXPANDED)
                reloadPlaylist();
			else if (expansionState == PlaylistStatus.SAVED)
			{
                loadPlaylist(86400000L);
			}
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the scroll row and player state while the list is still laid out.
	 */
	protected void onPause()
	{
		super.onPause();

		savePosition();
		retainingConfig = false;
	}

	/**
	 * Stops the blink and leaves the time visible. For expandable lists it saves the playlist
	 * unless a save or expansion is already running. It then cancels the cache sync, unbinds both
	 * services, unregisters the receivers, clears the cached views and stops the spinner, the
	 * counterpart of onStart.
	 */
	protected void onStop()
	{
		super.onStop();
		if (blinker != null)
			blinker.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);

		// Skipped while a save or an expansion is already running.
		if (playlistExpandable)
		{
			if (!Radio169874_PlaylistManager.isSaving(this) && !Radio169874_PlaylistManager.isExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested is included so that a bind still waiting for its connection is also
		// released.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			// Do not stop the service here in onStop().

			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister the receivers.
		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are cleared so that they are looked up again after the next start.
		titleView = null;

		this.seekBar = null;

		this.stopRefreshIcon();
	}

	/**
	 * Saves the track-info dialog's state and the refresh flags for onCreate, which does the
	 * restoring. The description scroll position is read from the live view only while the info
	 * dialog is showing.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.trackItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, trackItem);
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				this.trackInfoScrollY = sv.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Ids for the managed dialogs: one for the indeterminate progress shown while fetching, one
	 * for the info dialog itself.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Filled by showTrackInfo or restored in onCreate, and read by onPrepareDialog to build the
	 * info dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Kept across instance state. isNewHtml compares against it to decide whether a live item's
	 * stream info should be fetched or shown empty.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched. The context menu sets it, onPrepareDialog uses it to
	 * start a task, and showTrackInfo, a cancel or an error clears it.
	 */
	AudioItem trackItem;
	TrackInfoTask infoTask;
	/**
	 * Created with the activity, so posted work runs on the main thread, where the dialogs must be
	 * changed.
	 */
	private final Handler uiHandler = new Handler();

	// Rotation of the display when this activity was created.
	private int displayRotation = -1;

	/**
	 * The progress dialog's cancel stops the info task and removes the dialog, so the next
	 * showDialog builds and prepares it afresh. The info dialog inflates trackInfoView, which
	 * onPrepareDialog fills. Both its button and its cancel clear showingTrackInfo, so the dialog
	 * is not restored after recreation.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog1 = new ProgressDialog(this);
				dialog1.setMessage(getString(R.string.getting_track_info));
				dialog1.setIndeterminate(true);
				dialog1.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = dialog1;
				break;
			}
			case DIALOG_SHOWING_TRACK_INFO:
			{
		LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		dialog = builder
                .setTitle(R.string.track_info_dialog_title)
                .setView(this.trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			})
			.create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	private boolean isNewHtml(String html)
	{
		// Ignore and return false if the html is null.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Clears the task and item, then posts to the main thread. There it removes the progress
	 * dialog and builds the title, adding the stream's song title after two line breaks. It adds
	 * status, listener and bitrate lines when real stream info is given. Artist, album and year
	 * are blanked, the description comes from the item, the scroll resets, and the info dialog is
	 * shown.
	 */
	void showTrackInfo(final AudioItem ai, final ShoutcastInfo sci)
	{
		this.infoTask = null;
		trackItem = null;
		if (uiHandler != null)
		{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				String description;
				// Identity comparison with ShoutcastInfo.empty() marks the placeholder info, which
				// shows like null.
				if (sci != null && sci != ShoutcastInfo.empty())
				{
					String newline = System.getProperty("line.separator");
					if (sci.getSongTitle().length() > 0)
						trackInfoTitle = ai.title + newline + newline + sci.getSongTitle();
					else
						trackInfoTitle = ai.title;
					description = getString(sci.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ newline + getString(R.string.metadata_current_listeners, sci.currentListeners, sci.uniqueListeners)
						+ newline + getString(R.string.metadata_peak_listeners, sci.peakListeners)
						+ newline + getString(R.string.metadata_max_listeners, sci.maxListeners)
						+ newline + getString(R.string.metadata_bitrate, sci.bitrate);
				}
				else
				{
					trackInfoTitle = ai.title;
					description = "";
				}
				trackInfoShoutcast = description;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = ai.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(DIALOG_SHOWING_TRACK_INFO);

				isNewHtml(ai.uri);
			}
		});
		}
	}

	/**
	 * The info dialog fills its title, or the no-title text, and shows each other section's
	 * heading, rule and text only when the value is non-empty. The progress dialog starts a fetch
	 * for trackItem. Live items use a stream-info task unless the uri equals lastBadHtml. Assets
	 * open a descriptor under the playlist folder. Other items use a URL task. Without an item it
	 * closes and shows an error toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_SHOWING_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					View vw = trackInfoView.findViewById(R.id.artist_heading);
					View vw2 = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (vw != null)
							vw.setVisibility(View.VISIBLE);
						if (vw2 != null)
							vw2.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (vw != null)
							vw.setVisibility(View.GONE);
						if (vw2 != null)
							vw2.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					vw = trackInfoView.findViewById(R.id.album_heading);
					vw2 = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (vw != null)
							vw.setVisibility(View.VISIBLE);
						if (vw2 != null)
							vw2.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (vw != null)
							vw.setVisibility(View.GONE);
						if (vw2 != null)
							vw2.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					vw = trackInfoView.findViewById(R.id.year_heading);
					vw2 = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (vw != null)
							vw.setVisibility(View.VISIBLE);
						if (vw2 != null)
							vw2.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (vw != null)
							vw.setVisibility(View.GONE);
						if (vw2 != null)
							vw2.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					vw = trackInfoView.findViewById(R.id.shoutcast_heading);
					vw2 = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (vw != null)
							vw.setVisibility(View.VISIBLE);
						if (vw2 != null)
							vw2.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (vw != null)
							vw.setVisibility(View.GONE);
						if (vw2 != null)
							vw2.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					vw = trackInfoView.findViewById(R.id.description_heading);
					vw2 = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (vw != null)
							vw.setVisibility(View.VISIBLE);
						if (vw2 != null)
							vw2.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so that the scroll runs after the new text is laid out;
								// scrolling earlier would be limited by the old content height.
								scrollView.post(new Runnable()
								{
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
						if (vw != null)
							vw.setVisibility(View.GONE);
						if (vw2 != null)
							vw2.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				if (trackItem != null)
				{
					final AudioItem ai = trackItem;
					// Get the metadata for the key data source.
					if (ai.type.isLive())
					{
						if(isNewHtml(ai.uri))
						{
							trackItem = ai;
							StreamInfoListener listener = new StreamInfoListener(this, ai);
							ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
							infoTask = task;
							task.execute(new String[]{ai.uri});
						}
						else
						{
							showTrackInfo(ai, ShoutcastInfo.empty());
						}
					}
					else
					{
						trackItem = ai;
						Radio169874TrackInfoLoadedCallback listener = new Radio169874TrackInfoLoadedCallback(this, ai);
						if (ai.isAsset())  // Resource is in this APK.
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try
							{
								String path = ai.uri;
								// A non-empty playlist folder is put in front of the asset path.
								// For example, folder "radio" and uri "a.mp3" give "radio/a.mp3".
								if(playlist != null && playlist.folder != null && !"".equals(playlist.folder))
									path = playlist.folder + "/" + path;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the fetch is dropped and the info
								// dialog is shown with null info, which gives the title and
								// description only.
								e.printStackTrace();
								infoTask = null;
								trackItem = null;
								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										public void run()
										{
											showTrackInfo(ai, null);
										}
									});
								}
							}
						}
						else
						{
							UrlInfoTask task = new UrlInfoTask(listener);
							infoTask = task;
							task.execute(new String[]{ai.uri});
						}
					}
				}
				else
				{
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Radio169874.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons and the list, and restores the
	 * saved dialog and refresh state. It then reads the autoplay track. If the manager is not
	 * already loading, an expandable list is loaded through it, while a static list is built from
	 * the resource arrays and shown at once. Volume keys, ads, the rotation and toolbar colours
	 * are set last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio169874_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
			appNameRes = AppInfo.getAppNameResId(this);

		boolean trackInfoPending;
        if(null != savedInstanceState)
		{
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			this.statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTitleText(statusText);
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			trackInfoPending = false;
		}

        Intent intent = getIntent();
        if(null != intent)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
        }

		this.pendingAutoPlay = false;
		if(!Radio169874_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio169874_track_types, R.array.Radio169874_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// With no info dialog open or pending, the saved list may be up to one day old;
				// otherwise 0 is passed as the maximum age.
				boolean needFullRefresh = !showingTrackInfo && !trackInfoPending;
                if (needFullRefresh)
                {
                    loadPlaylist(86400000L);
                }
                else
                {
                    loadPlaylist(0);
                }
			}
			else  // This is a static Playlist from an XML resource file.
			{
				PlaylistExpander pe = new PlaylistExpander(this);
				pe.path = "Radio169874/radio_playlist_601152_616791_169874";
				PlaylistExpander loaded = pe.withTracks(this, R.array.Radio169874_track_files,
					R.array.Radio169874_track_titles,
					R.array.Radio169874_track_descriptions,
					R.array.Radio169874_track_types);
				loaded.source = PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = RepeatMode.OFF;
				loaded.id = this.getClass().getName();
				playlist = loaded.build();

				updateList();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				// Only a fresh start recomputes the flags while a load is running; a recreated
				// activity has already restored both from its saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio169874_track_types, R.array.Radio169874_track_files);
			}

			if(Radio169874_PlaylistManager.isExpanding(this))
				startRefreshIcon();
		}

		// Handle the user changing the media volume with the device's hardware volume keys.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Build and display the bottom Ad.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(null != display)
            displayRotation = display.getRotation();
        
        // -1 makes applyToolbarColor take the icon and accent colours from the toolbar theme until
        // a swatch arrives.
        applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad into the same container again once the delayed load fires.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	}
}
