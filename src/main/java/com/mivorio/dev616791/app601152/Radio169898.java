/*
 * Runs a radio-style player screen that lists a playlist's tracks, drives playback through a bound
 * AudioService, and manages downloads and cached files through a bound AudioCacheService. onCreate
 * either builds the Playlist straight from resource arrays or asks the Radio169898_PlaylistManager
 * service to load or expand it. Those results come back as local broadcasts to
 * PlaylistManagerReceiver, which adopts the new list, hands it to the audio service and redraws
 * the RecyclerView. onStart binds both services and registers three receivers, and onStop undoes
 * each of them. Player commands leave as startService intents built from the service's action
 * strings, and state changes return through AudioServiceReceiver. Track details use the managed
 * dialogs 2 and 3: showDialog, then onCreateDialog, then onPrepareDialog.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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

public class Radio169898
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText", and compared against the no_track string by AudioServiceReceiver before
     * the title is cleared.
     */
    private String statusText;
    /**
     * Background colour from onToolbarSwatchReady, applied to the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Track whose details dialog 3 is fetching; non-null means a fetch is pending. It is saved as
     * a parcelable, and its presence after a restore forces a fresh playlist load in onCreate.
     */
    AudioItem gettingTrackItem;
    /**
     * Running details fetch. It is cancelled from the progress dialog's cancel listener and from
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set in onServiceConnected from the service binder. Only onDestroy nulls it, so it outlives
     * onServiceDisconnected and an unbind in onStop.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * True once bindService for the cache service succeeds in onStart. Cleared in onStop after
     * unbinding, and by onServiceDisconnected.
     */
    private boolean cacheBound;
    /**
     * Receivers are created and registered in onStart only while these fields are null; onStop
     * unregisters them and sets them back to null, so each start registers one instance.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Every receiver here is registered on this LocalBroadcastManager, so it only sees broadcasts
     * sent in-process through the same manager.
     */
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps its refresh item. It is true when the playlist is expandable,
     * and is saved and restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can show it once the item is found.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * True while the track details dialog 2 is open. OK and cancel clear it, and a true value
     * restored in onCreate forces a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * -1 means the app-name resource id has not been resolved yet; onCreate fills it once through
     * AppInfo.getAppNameResId.
     */
    int appNameId = -1;
    /**
     * Texts for dialog 2, filled by showTrackInfo or the info callback and saved in instance
     * state; onPrepareDialog hides each section whose text is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the details dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * A live track whose uri equals this value is not fetched again; dialog 3 then shows it with
     * empty station info. It is volatile because fetch code may touch it off the main thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshPlaylistView to find a service and a
     * playlist starts track 0 and clears the flag.
     */
    private boolean pendingAutoPlay;
    /**
     * A ringtone request waiting for a permission: type 1, 2 or 3 for ringtone, notification or
     * alarm, plus the track index, with -1 meaning none. The type doubles as the storage
     * permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Read in onStart from PodcastPreferences on every start.
     */
    private PlayerType playerPreference = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Colour for the play, pause, stop, title and time views. applyToolbarTheme replaces this
     * initial value with a theme or swatch colour.
     */
    private int controlColor = -536870913;

    /**
     * Starts as controlColor in applyToolbarTheme and becomes the theme's accent when the toolbar
     * theme attribute resolves.
     */
    private int tintColor = -536870913;

    /**
     * serviceBound is set once the player connection connects; serviceStarting is set as soon as a
     * bind is requested. Either one being true makes onStop unbind, and onStart skips binding
     * while either is true.
     */
    private boolean serviceBound = false;

    private boolean serviceStarting = false;

    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected:
     * ringtone, notification and alarm start false, share starts true.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    // setting to enable or disable the menu item
    private boolean shareMenuEnabled = true;

    /**
     * Visibility phase of the blinking time view; each blinkRunner tick shows it when true, hides
     * it when false, then flips it.
     */
    private boolean blinkState = false;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * (dialog changes, the track info reset) run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; stays -1 if no default display is returned.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is started and
     * reset to -1 by onServiceConnected or refreshPlaylistView, whichever gets there first.
     */
    private int autoPlayTrack = -1;

    private Playlist playlist;

    /**
     * Set when a non-configuration instance is handed off, and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Dropped when the cache service disconnects.
     */
    private MetadataTask pendingCacheTask;

    /**
     * View lookups are cached lazily. onStop nulls the title view and seek bar so they are looked
     * up again; playTrack also nulls the title view so updatePlayerUi refills the title.
     */
    private TextView trackTitleView;

    private TextView currentTimeView;

    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Handles the player service binding: it stores the service, updates the controls, and
     * reconciles this screen's playlist with the one the service holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName componentName, IBinder serviceBinder )
        {
            // The binder is cast to ServiceBinder and the service is read from its
            // serviceReference. A ClassCastException follows if another binder type arrives, and a
            // null service is tolerated by the checks below.
            audioService = (AudioService) ( (ServiceBinder) serviceBinder ).serviceReference.get();
            serviceBound = true;

            Radio169898.this.updatePlayerUi();

            // If the service is paused on this same list, blinking of the time view resumes,
            // matching the Paused branch of AudioServiceReceiver.
            if ( ( audioService != null ) && isPlaybackActive() && ( audioService.getPlayerState() == AudioService.PlayerState.Paused ))
                if ( blinkRunner != null )
                    blinkRunner.start();

            // An empty service gets this list. If the service already holds an equivalent list,
            // its instance is adopted here and in the adapter, so the index and player state are
            // shared with the service.
            if (( playlist != null ) && ( audioService != null ))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (( servicePlaylist == null ) || ( servicePlaylist.size() == 0 ))
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoStart( false );
                }
                else if ( playlist.isSameAs( servicePlaylist ))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart( false );

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                    if ( playlistAdapter != null )
                        playlistAdapter.setPlaylist( servicePlaylist );
                }

                // An explicit autoPlayTrack wins over pendingAutoPlay, and both are cleared so a
                // later refreshPlaylistView does not start playback a second time.
                if ( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else
                if ( pendingAutoPlay )
                {
                    playTrack( 0 );
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected( ComponentName componentname )
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding. On connect it points the service at the shared cache file
     * before folding this screen's older cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName componentName, IBinder serviceBinder )
        {
            audioCacheService = (AudioCacheService) ( (ServiceBinder) serviceBinder ).serviceReference.get();
            cacheBound = true;

            // Order matters: the service must use "audio_cache.dat" before the per-activity file
            // is merged into it and deleted.
            audioCacheService.changeCacheFile( "audio_cache.dat" );
            audioCacheService.mergeAndDeleteCache( "Radio169898_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected( ComponentName componentname )
        {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    // Toggles the current time view on and off while blinking
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
    {
        // Each tick toggles the time view between visible and invisible. Stopping the timer can
        // leave it hidden, so every stop site also sets it back to VISIBLE.
        @Override
        public final void run()
        {
            if ( currentTimeView != null )
            {
                TextView textView = currentTimeView;
                int i;
                if ( blinkState )
                    i = View.VISIBLE;
                else
                    i = View.INVISIBLE;
                textView.setVisibility( i );
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Shows the playback position once, then reposts itself every 1000 ms while the service
     * reports it is playing. The loop ends on its own at the first tick after playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( audioService != null )
            {
                int i;

                if ( seekBar != null )
                {
                    i = audioService.getPosition();

                    // A position of -1 means unknown. The seek bar still receives -1 and the label
                    // shows "0:00"; any other value is formatted by TimeFormat.
                    if ( i != -1 )
                    {
                        seekBar.setProgress( i );
                        setCurrentTimeText( TimeFormat.format( i ));
                    }
                    else
                    {
                        seekBar.setProgress( i );
                        setCurrentTimeText( "0:00" );
                    }

                    // The seek bar is used as the posting target when present; otherwise the time
                    // view is used.
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000L );
                }
                else
                {
                    i = audioService.getPosition();

                    if ( i != -1 )
                        setCurrentTimeText(TimeFormat.format(i));
                    else
                        setCurrentTimeText( "0:00" );

                    if ( audioService.isPlaying() )
                        currentTimeView.postDelayed( progressUpdater, 1000L );
                }
            }
        }
    };

    /**
     * Builds the share sentence for a track: the title, then an optional parenthesised list of
     * artist, album and year joined by ", ", then the uri when the item hasUrl. Example: title
     * "T", artist "A", no album, year "Y" gives "T (A, Y)". With no title only the uri is used,
     * and if that is also empty the result is "".
     */
    private String buildListeningText( AudioItem audioItem )
    {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String s;

        s = "";

        if ( audioItem != null )
        {
            String title = audioItem.title;

            if (( title != null ) && ( title.length() > 0 ))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                s = title;

                hasArtist = ( artist != null ) && ( artist.length() > 0 );
                hasAlbum = ( album != null ) && ( album.length() > 0 );
                hasYear = ( year != null ) && ( year.length() > 0 );

                // The brackets appear only if at least one of artist, album or year is non-empty,
                // so a bare title such as "T" stays "T".
                if ( hasArtist || hasAlbum || hasYear )
                {
                    s = s + " (";
                    if ( !hasArtist )
                    {
                        if ( hasAlbum )
                        {
                            s = s + album;

                            if ( hasYear )
                                s = s + ", " + year;
                        }
                        else
                        if ( hasYear )
                            s = s + year;
                    }
                    else
                    {
                        s = s + artist;

                        if ( hasAlbum )
                        {
                            s = s + ", " + album;

                            if ( hasYear )
                                s = s + ", " + year;
                        }
                        else
                        if ( hasYear )
                            s = s + ", " + year;
                    }

                    s = s + ")";
                }

                // The link goes after a single space. For example "T (A)" with uri "u" becomes "T
                // (A) u".
                if ( audioItem.hasUrl() )
                {
                    if ( s.length() > 0 )
                        s = s + " ";
                    s = s + audioItem.uri;
                }
            }
            else
            {
                // An item with no title falls back to its uri alone; an empty uri as well leaves s
                // empty, so the method returns "".
                String url = audioItem.uri;

                if (( url != null ) && ( url.length() > 0 ))
                    s = audioItem.uri;
            }
        }

        // A non-empty result is wrapped in the listening_to string; a null item gives "".
        return s.length() > 0 ? getString( R.string.listening_to, s ) : "";
    }

    /**
     * Second step of the ringtone flow, run once WRITE_SETTINGS is available. It stores the
     * request, then either asks for external storage write permission or, if that is already
     * granted, sets the sound at once and clears the stored request.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int track)
    {
        // Stored first so onRequestPermissionsResult and the dialog listeners can find which track
        // to use after the permission round trip.
        pendingRequestType = ringtoneType;
        pendingRequestTrack = track;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only after an earlier denial. Its OK button issues the
            // same permission request as the direct path below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),

                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick( DialogInterface dialog, int which )
                        {
                            // Any button other than positive or negative, and cancelling the
                            // dialog, drops the stored request.
                            switch (which)
                            {
                                default:
                                    Radio169898.this.pendingRequestType = -1;
                                    Radio169898.this.pendingRequestTrack = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored type (1, 2 or 3), which
                                    // onRequestPermissionsResult maps back to a RingtoneManager
                                    // type.
                                    ActivityCompat.requestPermissions(Radio169898.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingRequestTrack = -1;
                                    break;
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            Radio169898.this.pendingRequestType = -1;
                            Radio169898.this.pendingRequestTrack = -1;
                        }
                    });
            }
            else
            {
                // The ringtone type is used as the request code, so the permission result switch
                // knows which sound to set.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                    ringtoneType);
            }
        }
        else
        {
            // Maps the menu group codes to RingtoneManager types; any other code does nothing but
            // still clears the stored request below.
            switch (ringtoneType)
            {
                case 1:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case 3:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks Radio169898_PlaylistManager to load the saved playlist JSON. maxAgeMillis is passed as
     * an extra, with 86400000 (24 × 60 × 60 × 1000, one day) or 0 as callers' values. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent( "com.mivorio.dev616791.app601152.Radio169898.PlaylistManager.action.LOAD",
            null, this, Radio169898_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME",
            "Radio169898_playlist.json" );
        intent.putExtra( "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }

    /**
     * Receives the result of a live-stream info fetch, clears the fetch state, and posts to the UI
     * thread to close progress dialog 3 and open details dialog 2 with the new text.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    String shoutcast;
                    String title;
                    String property;

                    removeDialog(3);

                    // ShoutcastInfo.empty() is compared by identity, so only that exact object
                    // counts as "no station info" and leaves the station section empty.
                    if ((info != null) && (info != ShoutcastInfo.empty()))
                    {
                        property = System.getProperty("line.separator");

                        // The song title, when present, goes below the title after one blank
                        // line built from the platform line separator.
                        if (info.getSongTitle().length() > 0)
                            title = track.title + property + property + info.getSongTitle();
                        else
                            title = track.title;

                        // Builds five lines joined by the line separator: online or offline
                        // status, current and unique listeners, peak listeners, max listeners and
                        // bitrate, each from a format string resource.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + property + getString(
                            R.string.metadata_current_listeners, new Object[] {
                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + property + getString(
                        R.string.metadata_peak_listeners, new Object[]{
                            Integer.valueOf(info.peakListeners) }) + property + getString(
                        R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(info.maxListeners) }) + property + getString(
                        R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
                    }
                    else
                    {
                        title = track.title;
                        shoutcast = "";
                    }

                    trackTitle = title;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackShoutcast = shoutcast;
                    trackDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) builds the dialog on first use and then calls onPrepareDialog,
                    // which copies these fields into the view.
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, which can be
     * separate objects. It stores the mode's name under "PLAYLIST_MODE" with a synchronous commit
     * and shows the message when it is non-empty.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
    {
        if ( playlist != null )
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist;

        if ( audioService != null )
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if ( servicePlaylist != null )
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences sharedprefs = getPrefs();
        if ( sharedprefs != null )
        {
            SharedPreferences.Editor editor = sharedprefs.edit();

            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        if (( message != null ) && ( message.length() > 0 ))
            showToast( message );
    }

    /**
     * Same pattern as setShuffleMode, except the service is updated through its setRepeatMode
     * method and the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
    {
        if ( audioService != null )
            audioService.setRepeatMode( repeatMode );

        if ( playlist != null )
            playlist.repeatMode = repeatMode;

        SharedPreferences sharedprefs = getPrefs();
        if ( sharedprefs != null )
        {
            SharedPreferences.Editor editor = sharedprefs.edit();

            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if (( message != null ) && ( message.length() > 0 ))
            showToast( message );
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows or hides the play/pause buttons, depending on whether the transport is running.
     *
     * @param isPlaying Whether the transport is running.
     */
    private void updatePlayPauseButtons( boolean isPlaying)
    {
        // Playing is only shown when the service is playing this activity's list. Playback of
        // another list leaves the play button visible.
        isPlaying = isPlaying && isPlaybackActive();

        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );

        if ( playButton != null )
        {
            if ( isPlaying )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }

        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );

        if ( pauseButton != null)
        {
            if ( isPlaying )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    /**
     * True for any non-null uri except the last one recorded in lastBadHtml; null is never new.
     */
    private boolean isNewHtml( String htmlUrl )
    {
        return htmlUrl != null && !htmlUrl.equals( lastBadHtml );
    }

    /**
     * First step of the ringtone flow when WRITE_SETTINGS is not granted: it stores the request
     * and, after OK, opens the system screen for this package with request code 50.
     * onActivityResult then continues with setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int track)
    {
        pendingRequestType = ringtoneType;
        pendingRequestTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),

            new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                        intent.setData( Uri.parse( "package:com.mivorio.dev616791.app601152" ) );
                        // Request code 50 is matched in onActivityResult.
                        startActivityForResult( intent, 50 );
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored, and the single cached Toast is created on first use.
     */
    private void showToast( String message )
    {
        if (( message != null ) && ( message.length() > 0 ))
        {
            if ( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not live, and, for the ringtone type only, that the device has phone service. It
     * then hands the item, the playlist folder and the type to SetRingtoneService. Each failed
     * check shows its own toast and stops.
     */
    private void setAsRingtone( int position, int type )
    {
        AudioItem audioItem;
        String folder;

        // "mounted" is the value Environment reports for mounted external storage.
        if ( "mounted".equals( Environment.getExternalStorageState() ))
        {
            if ( playlist == null )
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                return;
            }

            if ( playlist.isValidIndex( position ))
                audioItem = playlist.getItem( position );
            else
                audioItem = null;

            if ( audioItem != null )
            {
                if ( audioItem.type.isLive() )
                {
                    // getRingtoneTypeName throws for anything but the three RingtoneManager types,
                    // so callers must pass one of those.
                    String msg = getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ));
                    Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();
                    return;
                }

                if (( !hasPhoneService() ) && ( type == RingtoneManager.TYPE_RINGTONE ))
                {
                    Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    return;
                }

                Intent intent = new Intent( this, SetRingtoneService.class );

                intent.putExtra( "com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_ITEM", audioItem );
                folder = playlist.folder;

                intent.putExtra( "com.mivorio.dev616791.app601152.SetRingtoneService.AUDIO_FOLDER", folder );

                intent.putExtra( "com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_TYPE", type );
                startService( intent );
            }
            else
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
        }
        else
        {
            String msg = getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ));
            Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Looks up the time view on first use; nothing happens if the layout has none.
     */
    private void setCurrentTimeText( String time )
    {
        if ( currentTimeView == null )
            currentTimeView = (TextView) findViewById( R.id.time_current );

        if ( currentTimeView != null )
            currentTimeView.setText( time );
    }

    /**
     * Colours the player controls. A colour of -1 means "take the text colour from the
     * toolbar_theme attribute"; any other value is used as given. If the attribute does not
     * resolve, a -1 call leaves controlColor at its previous value.
     */
    private void applyToolbarTheme( int color )
    {
        int i;

        if ( color == -1 )
        {
            i = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );

            if ( i != 0 )
            {
                color = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, i ));

                controlColor = color;
            }
        }
        else
            controlColor = color;

        tintColor = controlColor;

        i = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );

        // The accent lookup receives controlColor, which is passed to ThemeUtils.getAccentColor
        // along with the themed context.
        if ( i != 0 )
            tintColor = ThemeUtils.getAccentColor( ThemeUtils.createThemedContext( this, i ), controlColor );

        ImageView playView = (ImageView) findViewById( R.id.play );
        if ( playView != null )
            playView.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );

        ImageView pauseView = (ImageView) findViewById( R.id.pause );
        if ( pauseView != null )
            pauseView.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );

        TextView titleView = (TextView) findViewById( R.id.track_title );
        if ( titleView != null )
            titleView.setTextColor( controlColor );

        TextView timeView = (TextView) findViewById( R.id.time_current );
        if ( timeView != null )
            timeView.setTextColor( controlColor );

        ImageView stopView = (ImageView) findViewById( R.id.stop );
        if ( stopView != null )
            stopView.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
    }

    /**
     * Records the text in statusText first, so it is saved and compared even when no title view
     * exists.
     */
    private void setTrackTitle( String title )
    {
        statusText = title;

        if ( trackTitleView == null )
            trackTitleView = (TextView) findViewById( R.id.track_title );

        if ( trackTitleView != null )
            trackTitleView.setText( title );
    }

    /**
     * Makes position current in the local list, reads the row from the adapter, hands the list to
     * the service and sends a play intent carrying TRACK_INDEX. playlistView must already be set,
     * which onCreate does.
     */
    private void playTrack( int position )
    {
        if ( playlist != null )
            playlist.setCurrentIndex( position );

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem;

        if ( playlistAdapter != null )
            audioItem = (AudioItem) playlistAdapter.getItem( position );
        else
            audioItem = null;

        if (( audioItem != null ) && ( audioService != null ))
        {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoStart( false );

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev616791.app601152.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the title view makes updatePlayerUi, or a later one, fetch the service's
            // now-playing text again, because it only sets the title while the view is unresolved.
            trackTitleView = null;

            // Without a live binding the play intent is also used to bind, and onServiceConnected
            // refreshes the UI once connected.
            if ( !serviceBound )
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlayerUi();
        }
    }

    /**
     * Maps RingtoneManager's three sound types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName( int type )
    {
        int id;

        switch (type)
        {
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
                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return getString(id);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getAnalyticsEventName(){
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A skeleton playlist
     * (path, shuffle mode, repeat OFF, id set to this class name) is stored as the manager's
     * current list first, and the manager saves the result after expanding. PLAYLIST_EXPANDED then
     * restores the previous repeat mode.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169898.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio169898_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio169898/radio_playlist_601152_616791_169898";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio169898_PlaylistManager.setCurrentPlaylist( expander.build() );

        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169898_track_files);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169898_track_titles);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169898_track_descriptions);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169898_track_types);
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME", "Radio169898_playlist.json");
        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService( intent );
        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // hideRefreshProgress.
        showRefreshProgress();
    }

    /**
     * Attaches an adapter on first use, with this activity as all three listeners, or passes the
     * current playlist to the existing one. It then scrolls to the "listIndex" saved by
     * savePlaylistState and, once a service and a list both exist, consumes any pending auto-play
     * request.
     */
    private void refreshPlaylistView()
    {
        if ( playlistView == null )
            return;

        if ( playlistView.getAdapter() == null )
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio169898));
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();

            if ( playlistAdapter != null )
                playlistAdapter.setPlaylist(playlist);
        }

        // getPreferences is private to this activity, unlike the named file from getPrefs, so the
        // scroll position is kept per activity.
        SharedPreferences sharedprefs = getPreferences(MODE_PRIVATE);
        if ( sharedprefs != null )
        {
            int listIndex = sharedprefs.getInt( "listIndex", 0 );
            if ( layoutManager != null )
                layoutManager.scrollToPosition( listIndex );
        }

        // Auto-play waits while the service or the playlist is missing; onServiceConnected handles
        // it later.
        if (( playlist == null ) || ( audioService == null ))
            return;

        boolean sameList;

        // Auto-play starts the requested track only when the service is stopped, or when it is
        // paused on a different list. The requested index is consumed either way.
        if ( autoPlayTrack >= 0 )
        {
            sameList = playlist.isSameAs( audioService.getPlaylist() );

            if ( audioService.isStopped() || (( audioService.isPaused() ) && !sameList ))
                playTrack( autoPlayTrack );

            // The index is consumed even when playback was not started, so a service already
            // playing this list is not restarted.
            autoPlayTrack = -1;
        }
        else
        if ( pendingAutoPlay )
        {
            sameList = playlist.isSameAs( audioService.getPlaylist() );

            // Starts from track 0 under the same conditions as the explicit index above.
            if ( audioService.isStopped() || ( audioService.isPaused() && !sameList ))
                playTrack( 0 );
        }
        else
            return;

        // Reached only when one of the two auto-play branches ran.
        pendingAutoPlay = false;
    }

    /**
     * Named preference file holding the PLAYLIST_MODE and REPEAT_MODE values written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev616791.app601152.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Falls back in order: the local playlist's mode, then the service's mode, then SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if ( shuffleMode == null )
        {
            if ( playlist != null )
                shuffleMode = playlist.shuffleMode;
            else
            if ( audioService != null )
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under "listIndex", with -1 (no row fully visible, or an
     * empty list) saved as 0, plus the playlist's player state name and current index when a
     * playlist exists.
     */
    private void savePlaylistState()
    {
        if ( layoutManager != null )
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( i == -1 )
                i = 0;

            SharedPreferences sharedprefs = getPreferences(MODE_PRIVATE);
            if ( sharedprefs != null )
            {
                SharedPreferences.Editor editor = sharedprefs.edit();

                if ( editor != null )
                {
                    editor.putInt( "listIndex", i );
                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The central guard: true only when both the service and a local list exist and the service
     * holds the same list. Controls and receivers use it to ignore playback of other lists.
     */
    private boolean isPlaybackActive()
    {
        return ( audioService != null) && ( playlist != null ) && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Below API 23 (M) this always returns true; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return Settings.System.canWrite( this );
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type other
     * than PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        boolean phoneType;

        if (( telephonyManager == null ) ||  ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ))
            phoneType = true;
        else
            phoneType = false;

        return phoneType;
    }

    /**
     * With the menu item present, its action view is expanded now and no pending flag is kept.
     * Without it, refreshInProgress is set so onCreateOptionsMenu can show progress later; the
     * flag is also saved across recreation.
     */
    private void showRefreshProgress()
    {
        boolean inProgress = true;

        if ( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView( refreshMenuItem );
            inProgress = false;
        }

        refreshInProgress = inProgress;
    }

    /**
     * Collapses the refresh action view if it exists and always clears the pending flag.
     */
    private void hideRefreshProgress()
    {
        if ( refreshMenuItem != null )
            MenuItemCompat.collapseActionView( refreshMenuItem );

        refreshInProgress = false;
    }

    /**
     * Updates the title, time and play/pause buttons only when the service is playing this list.
     * It starts the progress loop while playing, so a call during playback that finds the time
     * view also schedules a repost.
     */
    private void updatePlayerUi()
    {
        boolean isPlaying = false;
        String time;

        if (( audioService != null) && isPlaybackActive())
        {
            if ( audioService.hasTrack() )
            {
                if ( trackTitleView == null )
                    setTrackTitle( audioService.getNowPlayingText() );

                int position = audioService.getPosition();

                if ( position != -1 )
                    time = TimeFormat.format( position );
                else
                    time = "0:00";

                setCurrentTimeText( time );

                if ( audioService.isPlaying() && ( currentTimeView != null ) )
                    currentTimeView.postDelayed( progressUpdater, 1000L );
            }
            else
                setCurrentTimeText( "0:00" );

            if ( audioService.isPlaying() )
                isPlaying = true;
            else
                isPlaying = false;

            updatePlayPauseButtons( isPlaying );
        }
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, so that call must
     * come before the SAVE intent is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev616791.app601152.Radio169898.PlaylistManager.action.SAVE",
            null, this, Radio169898_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME",
            "Radio169898_playlist.json");
        Radio169898_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Triggered when the user picks an item from the playlist
     *
     * @param index Position of the selected item
     */
    @Override
    public final void onItemClick( int index )
    {
        // A negative index, meaning no valid row, is ignored.
        if ( index < 0 )
            return;

        playTrack( index );

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Triggered when the user long-clicks an item in the playlist
     *
     * @param menu Context menu
     * @param index Position of the selected item
     */
    @Override
    public final void onCreateContextMenu( ContextMenu menu, int index )
    {
        // Menu item ids carry the track index, and group ids select the action (6 details, 1
        // ringtone, 2 notification, 3 alarm, 4 share). onContextItemSelected reads both back.
        if (( playlist == null ) || !playlist.isValidIndex( index ))
            return;

        AudioItem track = playlist.getItem( index );

        if ( track != null )
        {
            menu.setHeaderTitle( track.title );

            menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
        }
        else
            menu.setHeaderTitle( R.string.audio_context_menu_title );

        // The ringtone entry also requires phone service, matching the check in setAsRingtone.
        if ( ringtoneAllowed && hasPhoneService() )
            menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );

        if ( notificationAllowed )
            menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );

        if ( alarmAllowed )
            menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );

        if ( shareAllowed )
            menu.add( 4, index, 0, R.string.audio_context_menu_share );
    }

    /**
     * The activity title string from resources.
     */
    @Override
    protected String getActivityTitleForAnalytics(){
        return getString( R.string.Radio169898_activity_title );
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
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the WRITE_SETTINGS screen. If the permission is now granted and
     * a request is stored, the flow continues to the storage permission step; otherwise the stored
     * request is dropped. Every result is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ( requestCode == 50 )
        {
            if ( canWriteSettings() )
            {
                if (( pendingRequestType != -1 ) && ( pendingRequestTrack != -1))
                    setRingtoneWithPermission(pendingRequestType, pendingRequestTrack);
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service. Previous and next go
     * to the service only while it plays this list, and otherwise move the local index. The
     * shuffle and repeat indicators toggle or cycle their modes.
     */
    @Override
    public void onClick(View view)
    {
        if ( view != null )
        {
            Intent intent;

            int id = view.getId();

            if ( id == R.id.play )
            {
                // Play is ignored until the service is bound.
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;

                    intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

                    // Restarts at the list's current index, or at 0 when there is no playlist.
                    intent.putExtra( "com.mivorio.dev616791.app601152.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3 );
                    startService( intent );

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if ( id == R.id.pause )
            {
                if ( audioService != null )
                {
                    intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else
            if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            if ( id == R.id.prev )
            {
                if ( isPlaybackActive() )
                {
                    intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else
                if ( playlist != null)
                {
                    // With nothing playing from this list, only the local selection moves and the
                    // list is redrawn to show it.
                    playlist.previous();

                    RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();

                    if ( playlistAdapter != null )
                        playlistAdapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
            else
            if ( id == R.id.next )
            {
                if ( isPlaybackActive() )
                {
                    intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else
                if ( playlist != null)
                {
                    playlist.advance( Playlist.AdvanceMode.MANUAL );

                    RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();

                    if ( playlistAdapter != null )
                        playlistAdapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
            else
            if ( id == R.id.indicator_shuffle )
            {
                String shuffleText;
                Playlist.ShuffleMode shuffleMode;

                // Shuffle is a two-way toggle between SEQUENTIAL and SHUFFLE, and the toast text
                // reports the new state.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleText = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleText = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode( shuffleMode, shuffleText );
            }
            else
            if ( id == R.id.indicator_repeat )
            {
                Playlist.RepeatMode repeatMode;
                String repeatModeText;

                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist counts as
                // OFF, so the first press then sets ONE_TRACK on the service only.
                switch ( playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF )
                {
                    default:
                        break;

                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        repeatModeText = getString(R.string.repeating_current_song);
                        setRepeatMode( repeatMode, repeatModeText );
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        repeatModeText = getString(R.string.repeating_all_songs);
                        setRepeatMode( repeatMode, repeatModeText );
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        repeatModeText = getString(R.string.repeat_is_off);
                        setRepeatMode( repeatMode, repeatModeText );
                        break;
                }
            }
        }
    }


    /**
     * Handles the track context menu: track info, ringtones, sharing,
     * caching and playback of the selected track
     *
     * @param item MenuItem object that they selected
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        Intent intent;
        AudioItem track;

        // The item id is the track index set by onCreateContextMenu; -1 marks an item from another
        // menu, which goes to super.
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected( item );
        }

        switch ( item.getGroupId() )
        {
            // Storing the item before showDialog(3) matters: onPrepareDialog for dialog 3 reads
            // gettingTrackItem to start the fetch.
            case 6:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( itemId );
                    if ( audioItem != null )
                    {
                        audioItem.type.isLive();
                        gettingTrackItem = audioItem;
                        showDialog( 3 );
                    }
                }
                break;

            // Sound items need WRITE_SETTINGS first, then external storage write permission. Each
            // step stores the type and index so the flow can resume after its round trip.
            case 1:
                if ( !ringtoneAllowed )
                    break;

                if ( canWriteSettings() )
                    setRingtoneWithPermission( 1, itemId );
                else
                    requestWriteSettingsPermission( 1, itemId );

                // Reports the item as handled even while a permission flow is still pending.
                return true;

            case 2:
                if ( !notificationAllowed )
                    break;

                if (canWriteSettings())
                    setRingtoneWithPermission(2, itemId);
                else
                    requestWriteSettingsPermission(2, itemId);

                return true;

            case 3:
                if ( !alarmAllowed)
                    break;

                if (canWriteSettings())
                    setRingtoneWithPermission(3, itemId);
                else
                    requestWriteSettingsPermission(3, itemId);

                return true;

            // Shares the buildListeningText sentence for the chosen track. An empty sentence, for
            // a track with no title and no uri, falls back to "listening to" plus the app name.
            case 4:
                if ( shareAllowed )
                {
                    intent = null;

                    if ( playlist != null )
                    {
                        track = playlist.getItem( itemId );

                        if ( track != null )
                        {
                            String listeningTo = buildListeningText( track );

                            if ( listeningTo.length() == 0 )
                                listeningTo = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameId));

                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, listeningTo );
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if ( intent != null )
                    {
                        startActivity( intent );
                        return true;
                    }
                }
                break;

            default:
                // Groups 11 to 19 cover cache and playback actions keyed by track index; any other
                // group goes to super.
                switch ( item.getGroupId() )
                {
                    // Download-then-play: a PLAY intent for AudioService is wrapped in a
                    // PendingIntent and given to the cache download with autoplay on. It carries
                    // the playlist id, the manager's action prefix, the title and a second
                    // PendingIntent that reloads the saved playlist file.
                    case 11:
                        if ( playlist == null )
                            break;

                        track = playlist.getItem( itemId );

                        if (( track != null ) && track.isDownloadable() && !track.type.isLive())
                        {
                            // Each PendingIntent gets its own IdGenerator request code, so two
                            // downloads do not collapse into one PendingIntent and overwrite each
                            // other's extras.
                            int requestId = IdGenerator.next();

                            Playlist tempList = playlist;
                            String tempTitle = track.title;

                            intent = new Intent(
                                    "com.mivorio.dev616791.app601152.audio.action.PLAY", null, this, AudioService.class );
                            intent.putExtra( "com.mivorio.dev616791.app601152.extra.TRACK_INDEX", itemId );
                            intent.putExtra( "com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3 );

                            if ( tempList != null )
                                intent.putExtra( "com.mivorio.dev616791.app601152.extra.PLAYLIST_ID", tempList.id );

                            intent.putExtra( "com.mivorio.dev616791.app601152.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio169898_PlaylistManager.getActionPrefix() );

                            if (( tempTitle != null ) && !tempTitle.isEmpty() )
                                intent.putExtra( "com.mivorio.dev616791.app601152.extra.TITLE", tempTitle );

                            Intent loadIntent = Radio169898_PlaylistManager.createLoadIntent(this, "Radio169898_playlist.json");

                            intent.putExtra( "com.mivorio.dev616791.app601152.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ));

                            PendingIntent pendingIntent = PendingIntent.getService( this, requestId, intent, 0 );

                            if ( pendingIntent != null )
                            {
                                // The bound service is called directly; without a binding the same
                                // request goes out as a DOWNLOAD intent.
                                if ( audioCacheService != null )
                                    audioCacheService.downloadFile( track.uri, false, true, pendingIntent );
                                else
                                {
                                    Intent downloadIntent = new Intent( "com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class );
                                    downloadIntent.putExtra( "com.mivorio.dev616791.app601152.extra.FROM_URI", track.uri );
                                    downloadIntent.putExtra( "com.mivorio.dev616791.app601152.extra.AUTOPLAY", true );
                                    downloadIntent.putExtra( "com.mivorio.dev616791.app601152.extra.AUTOPLAY_INTENT", pendingIntent );
                                    startService( downloadIntent );
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText( this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            }
                        }
                        break;

                    // Queues a download without autoplay, under the same downloadable and not-live
                    // checks as group 11.
                    case 12:
                        if ( playlist == null )
                            break;

                        track = playlist.getItem( itemId );

                        if (( track != null ) && track.isDownloadable() && !track.type.isLive() )
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.queueDownload( track.uri );
                            }
                            else
                            {
                                intent = new Intent( "com.mivorio.dev616791.app601152.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.mivorio.dev616791.app601152.extra.FROM_URI", track.uri );
                                intent.putExtra( "com.mivorio.dev616791.app601152.extra.AUTOPLAY", false );
                                startService( intent );
                            }
                        }
                        break;

                    // Cancelling only works through a bound cache service; without one the item
                    // does nothing.
                    case 13:
                        if (( playlist == null ) || ( audioCacheService == null ))
                            break;

                        track = playlist.getItem( itemId );

                        if ( track != null )
                            audioCacheService.cancelDownload( track.uri );

                        break;

                    // Groups 14 and 15 both just play the chosen track.
                    case 14:
                    case 15:
                        playTrack( itemId );

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause and stop, groups 16 and 17, act only when the service plays this list
                    // and the chosen row is its current track.
                    case 16:
                        if (( audioService != null ) && ( playlist != null ) &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex( itemId ))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart( false );

                            intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                            startService( intent );
                        }
                        break;

                    case 17:
                        if (( audioService != null ) && ( playlist != null ) &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex( itemId ))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart( false );

                            intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                            startService( intent );
                        }
                        break;

                    // Resets the saved progress of a track to 0, stopping playback first when that
                    // track is the one playing. The list is redrawn only if something changed,
                    // which needs a bound cache service unless the track was current.
                    case 18:
                        if (( audioService == null ) || ( playlist == null ))
                            break;

                        boolean changed = false;

                        if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ))
                        {
                            changed = true;

                            audioService.playerType = 3;
                            audioService.setAutoStart( false );
                            audioService.stopPlayback();
                            if ( audioCacheService != null )
                                audioCacheService.setProgress2( playlist.getUri( itemId ), 0 );
                        }
                        else
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.setProgress2( playlist.getUri( itemId ), 0 );
                                changed = true;
                            }
                        }

                        if ( changed )
                        {
                            RecyclerView.Adapter playListAdapter = playlistView.getAdapter();
                            if ( playListAdapter != null )
                                playListAdapter.notifyDataSetChanged();
                        }
                        break;

                    // Deletes the cached copy through the bound service, or through a DELETE
                    // intent when none is bound.
                    case 19:
                        if ( playlist == null )
                            break;

                        track = playlist.getItem( itemId );

                        if ( track != null )
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.deleteCachedFile( track.uri );
                            }
                            else
                            {
                                intent = new Intent( "com.mivorio.dev616791.app601152.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra("com.mivorio.dev616791.app601152.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected( item );
                }
        }

        // Every case that breaks out of the switch, including skipped or failed actions, reports
        // the item as handled.
        return true;
    }

    /**
     * Sets up the player controls, the track list and the playlist
     *
     * @param savedInstanceState Activity content last save state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        long maxAge;
        Playlist.PlaylistExpander expander;

        // The base class is expected to set the content view, through the setContentView hook,
        // before the findViewById calls below.
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Radio169898_activity_title );

        // Swaps the radio controls layout into the stub. setInflatedId(-1), which is View.NO_ID,
        // keeps the id from the inflated layout's root, and the stub is hidden if inflation
        // returns null.
        ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
        if ( viewStub != null )
        {
            viewStub.setLayoutResource( R.layout.radio_controls );
            viewStub.setInflatedId( -1 );
            if ( viewStub.inflate() == null )
                viewStub.setVisibility( View.GONE );
        }

        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );

        if ( playButton != null)
            playButton.setOnClickListener( this );

        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );

        if ( pauseButton != null)
            pauseButton.setOnClickListener( this );

        if ( stopButton == null )
            stopButton = (ImageButton) findViewById( R.id.stop );

        if ( stopButton != null)
            stopButton.setOnClickListener( this );

        // Required: playTrack, refreshPlaylistView and the receivers dereference playlistView
        // without a null check.
        playlistView = (RecyclerView) findViewById( R.id.recycler );

        playlistView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );

        playlistView.setLayoutManager( layoutManager );

        if ( appNameId == -1)
            appNameId = AppInfo.getAppNameResId( this );

        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote; the keys must match there exactly, including
        // "LastBad7Html".
        if ( savedInstanceState != null )
        {
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );

            refreshInProgress = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );

            trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A fetch that was pending at save time counts as showing track info, which forces
            // maxAge 0 below.
            if ( gettingTrackItem != null )
                trackInfoPending = true;

            trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackYear = savedInstanceState.getString( "TrackInfoYear" );
            trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
            statusText = savedInstanceState.getString( "StatusText" );

            if ( statusText != null )
                setTrackTitle( statusText );
        }

        Intent intent = getIntent();
        if ( intent != null )
        {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );

            intent.getBooleanExtra( "fromNotification", false );
        }

        // Always false after creation; nothing here sets it to true.
        pendingAutoPlay = false;

        // If the manager is not already loading, an expandable playlist is loaded through the
        // manager and a plain one is built directly from the four resource arrays. If a load is in
        // progress, its broadcast result is awaited instead, and the flags are only recomputed on
        // a fresh start.
        if ( !Radio169898_PlaylistManager.isLoading( this ))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio169898_track_types,
                    R.array.Radio169898_track_files );

            if ( playlistExpandable )
            {
                // Expandable playlists get the refresh menu item.
                needRefreshAction = true;

                // Force a fresh load while track info is being shown or fetched
                if ( showingTrackInfo || trackInfoPending )
                    maxAge = 0L;
                else
                    maxAge = 86400000L;

                loadPlaylist( maxAge );
            }
            else
            {
                expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio169898/radio_playlist_601152_616791_169898";

                expander = expander.withTracks(this,
                        R.array.Radio169898_track_files,
                        R.array.Radio169898_track_titles,
                        R.array.Radio169898_track_descriptions,
                        R.array.Radio169898_track_types );

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();

                // The directly built list is shown at once, and any auto-play request waits for
                // the service binding.
                refreshPlaylistView();
            }
        }
        else
        {
            if ( savedInstanceState == null )
            {
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Radio169898_track_types,
                        R.array.Radio169898_track_files );

                playlistExpandable = needRefreshAction;
            }

            // Progress is shown only when the manager reports it is expanding.
            if ( Radio169898_PlaylistManager.isExpanding( this ))
                showRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if ( display != null )
            rotation = display.getRotation();

        // -1 makes applyToolbarTheme take the control colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme( -1 );
    }

    /**
     * Create dialogs
     * Dialog with track info or progress dialog while fetching track info
     * @param id Dialog to create
     * @return Dialog created
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;

        switch ( id )
        {
            case 2:
                // Managed dialogs are built once and reused, so the inflated view is kept in
                // trackInfoView for onPrepareDialog to refill and for onSaveInstanceState to read
                // the scroll position.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                dialog = new AlertDialog.Builder(this)
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    ).create();
                    break;

            case 3:
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog( this );

                progressDialog.setMessage( getString( R.string.getting_track_info ));
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            if ( trackInfoTask != null )
                            {
                                trackInfoTask.cancel( true );
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                removeDialog( 3 );
                            }
                        }
                    });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog( id );
        }

        return dialog;
    }

    /**
     * Display options menu
     * Menu with playlist options
     * @param menu Menu to be created
     * @return true if menu is created
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon; if sharing is disabled it is
        // removed.
        if ( shareMenuEnabled )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is cached for showRefreshProgress and hideRefreshProgress; a progress
        // request made before the menu existed is applied now.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( refreshInProgress )
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running fetch so its result does not act on a destroyed activity.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu: shuffle and repeat modes, sharing,
     * refreshing the playlist and stopping playback
     **/
    @Override
    public boolean onOptionsItemSelected( final MenuItem menuItem )
    {
        boolean handled;

        switch ( menuItem.getItemId() )
        {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so refreshPlaylistView can scroll back to it
                // after the expanded list arrives.
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists; otherwise they go to
                // super.
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off :
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                else
                    handled = false;
                break;

            // Builds the share text from the service's now-playing text, unless it is empty or the
            // no_track string, plus the current item's uri when it has one. Without a service
            // track it uses buildListeningText for the list's current item, and as a last resort
            // the app name.
            case R.id.share:
            {
                String shareText = "";

                if (( audioService != null ) && audioService.hasTrack() )
                {
                    AudioItem audioItem;

                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);

                    audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.hasUrl())
                    {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";

                        shareText = shareText + audioItem.uri;
                    }
                }
                else
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    shareText = buildListeningText(playlist.getCurrentItem());

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off :
                // The shuffle items report unhandled, so super still receives them after the mode
                // has changed.
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;

            case R.id.shuffle_mode_on :
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;

            case R.id.stop:
                // Stop goes through a startService intent and is counted as handled even without a
                // service.
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if ( !handled )
            return super.onOptionsItemSelected( menuItem );

        return true;
    }

    /**
     * Saves the list position and playlist state
     **/
    @Override
    protected void onPause()
    {
        super.onPause();
        // Runs after super.onPause, so the saved list position reflects the screen as the user
        // left it.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog, or starts fetching the track info
     * for the progress dialog
     * @param id
     * @param dialog
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        View heading;
        View line;
        TextView textView;

        super.onPrepareDialog( id, dialog );

        // Dialog 2 copies the track fields into the view. Title falls back to track_has_no_title,
        // and each of the artist, album, year, station and description sections shows its heading,
        // line and text only when its value is non-empty.
        if ( id == 2 )
        {
            if ( showingTrackInfo && ( trackInfoView != null ))
            {
                TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text );

                if ( titleView != null )
                {
                    String title;

                    if (( trackTitle != null ) && ( trackTitle.length() > 0 ))
                        title = trackTitle;
                    else
                        title = getString( R.string.track_has_no_title );

                    titleView.setText( title );
                }

                heading = trackInfoView.findViewById( R.id.artist_heading );
                line = trackInfoView.findViewById( R.id.artist_line );
                textView = (TextView) trackInfoView.findViewById( R.id.artist_text );

                if (( trackArtist != null ) && ( trackArtist.length() > 0 ))
                {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );

                    if ( line != null )
                        line.setVisibility( View.VISIBLE );

                    if ( textView != null )
                    {
                        textView.setText( trackArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );

                    if ( line != null )
                        line.setVisibility( View.GONE );

                    if ( textView != null )
                        textView.setVisibility( View.GONE );
                }

                heading = trackInfoView.findViewById( R.id.album_heading );
                line = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView) trackInfoView.findViewById( R.id.album_text );

                if (( trackAlbum != null ) && ( trackAlbum.length() > 0 ))
                {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );

                    if ( line != null )
                        line.setVisibility( View.VISIBLE );

                    if ( textView != null )
                    {
                        textView.setText( trackAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );

                    if ( line != null )
                        line.setVisibility( View.GONE );

                    if ( textView != null )
                        textView.setVisibility( View.GONE );
                }

                heading = trackInfoView.findViewById( R.id.year_heading );
                line = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView) trackInfoView.findViewById( R.id.year_text );

                if (( trackYear != null ) && ( trackYear.length() > 0 ))
                {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );

                    if ( line != null )
                        line.setVisibility( View.VISIBLE );

                    if ( textView != null )
                    {
                        textView.setText( trackYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );

                    if ( line != null )
                        line.setVisibility( View.GONE );

                    if ( textView != null )
                        textView.setVisibility( View.GONE );
                }

                heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

                if (( trackShoutcast != null ) && ( trackShoutcast.length() > 0 ))
                {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );

                    if ( line != null )
                        line.setVisibility( View.VISIBLE );

                    if ( textView != null )
                    {
                        textView.setText( trackShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );

                    if ( line != null )
                        line.setVisibility( View.GONE );

                    if ( textView != null )
                        textView.setVisibility( View.GONE );
                }

                heading = trackInfoView.findViewById( R.id.description_heading );
                line = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView) trackInfoView.findViewById( R.id.description_text );

                if (( trackDescription != null ) && ( trackDescription.length() > 0 ))
                {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );

                    if ( line != null )
                        line.setVisibility( View.VISIBLE );

                    if ( textView != null )
                    {
                        textView.setText( trackDescription );
                        textView.setVisibility( View.VISIBLE );

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );

                        // Restore the scroll position once the dialog is laid out
                        if ( scrollView != null )
                        {
                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would have no effect.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Radio169898.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );

                    if ( line != null )
                        line.setVisibility( View.GONE );

                    if ( textView != null )
                        textView.setVisibility( View.GONE );
                }

                return;
            }
        }
        else
        if (id == 3)
        {
            // Dialog 3 starts a fetch for gettingTrackItem. Live tracks use ShoutcastInfoTask on
            // the uri, unless the uri matches lastBadHtml, in which case empty info is shown at
            // once. Other tracks use an asset or URL task that reports to
            // Radio169898TrackInfoLoadCallback.
            if (gettingTrackItem != null)
            {
                final AudioItem track = gettingTrackItem;

                if (track.type.isLive())
                {
                    if ( isNewHtml( track.uri ))
                    {
                        gettingTrackItem = track;

                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(
                            new ShoutcastInfoTask.ResultListener()
                            {
                                @Override
                                public final void onResult(ShoutcastInfo info)
                                {
                                    showTrackInfo(track, info);
                                }
                            });

                        // Stored so cancelling the dialog or onDestroy can cancel it.
                        trackInfoTask = shoutcastTask;

                        shoutcastTask.execute(new String[] { track.uri });

                        return;
                    }

                    showTrackInfo(track, ShoutcastInfo.empty());
                }
                else
                {
                    gettingTrackItem = track;
                    TrackInfoTask.Listener callback = new Radio169898TrackInfoLoadCallback(this, track);

                    if ( track.isAsset() )
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

                        trackInfoTask = assetInfoTask;

                        try
                        {
                            AssetManager assetManager = getAssets();

                            // Asset paths are relative to the playlist folder; for example folder
                            // "f" and uri "a.mp3" open "f/a.mp3", while an empty folder uses the
                            // uri alone.
                            String url = track.uri;

                            String folder = playlist != null ? playlist.folder : null;
                            if (( folder != null ) && !"".equals(folder))
                                url = folder + "/" + url;

                            assetInfoTask.execute(new AssetFileDescriptor[] { assetManager.openFd(url) });
                        }
                        catch ( IOException e )
                        {
                            // A missing or unopenable asset clears the fetch state and posts
                            // TrackInfoResetRunnable on the UI thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            if (handler != null)
                                handler.post(new TrackInfoResetRunnable(this, track));
                        }
                    }
                    else
                    {
                        UrlInfoTask urlInfoTask = new UrlInfoTask( callback );

                        trackInfoTask = urlInfoTask;

                        urlInfoTask.execute(new String[] { track.uri });
                    }
                }

                return;
            }
            else
            if ( handler != null )
            {
                // With nothing to fetch, the progress dialog is removed on the next loop pass and
                // the details flag is cleared.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        showingTrackInfo = false;
                    }
                });
            }
        }
    }

    /**
     * Allows the options pane to be adjusted before it is displayed
     * @param menu Menu being displayed
     * @return true if the menu display should continue
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types from setRingtoneWithPermission. A grant sets
     * the stored track's sound, and the stored request is cleared after every code, including ones
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 1:
                if (( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ))
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);

                break;

            case 2:
                if (( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ))
                    setAsRingtone( pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION );

                break;

            case 3:
                if (( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ))
                    setAsRingtone( pendingRequestTrack, RingtoneManager.TYPE_ALARM );

                break;
        }

        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Reloads or re-expands an expandable playlist when coming back from the background
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: EXPANDED status re-expands, SAVED
        // reloads with a one-day maximum age, and any other status does nothing.
        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio169898_PlaylistManager.readStatus( this );

            if ( playlistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else
            {
                if ( playlistStatus == PlaylistStatus.SAVED )
                    loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change handoff; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Everything written here is read back in onCreate under the same keys.
        super.onSaveInstanceState(savedInstanceState);

        if ( gettingTrackItem != null )
            savedInstanceState.putParcelable( "GettingTrackInfo", gettingTrackItem );

        savedInstanceState.putString( "LastBad7Html", lastBadHtml );
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll position is read from the live dialog only while it is open; otherwise the
        // last known value is not stored.
        if ( showingTrackInfo && ( trackInfoView != null ) )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );

            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        savedInstanceState.putString( "TrackInfoTitle", trackTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackArtist );
        savedInstanceState.putString( "TrackInfoYear", trackYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackDescription );

        savedInstanceState.putBoolean( "StartProgressWhenActionReady", refreshInProgress );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        savedInstanceState.putString( "StatusText", statusText );
    }

    /**
     * Binds the audio service and registers the broadcast receivers
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        IntentFilter filter;
        Intent intent;

        // The player preference is refreshed on every start.
        playerPreference = PodcastPreferences.getPlayerType( this );

        // Binds with a START action and player type 3. serviceStarting blocks a second bind until
        // onStop resets both flags.
        if ( !serviceBound && !serviceStarting )
        {
            serviceStarting = true;

            intent = new Intent("com.mivorio.dev616791.app601152.audio.action.START", null, this,
                AudioService.class);

            intent.putExtra("com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 3);

            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        // bindService's return value becomes cacheBound, so a failed bind is retried on the next
        // start.
        if ( !cacheBound )
            cacheBound = bindService( new Intent( "com.mivorio.dev616791.app601152.AudioCache.action.START", null, this,
                AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );

        if ( audioServiceReceiver == null )
        {
            filter = new IntentFilter( "com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev616791.app601152.broadcast.ERROR" );
            filter.addCategory( "android.intent.category.DEFAULT" );
            audioServiceReceiver = new AudioServiceReceiver();

            if ( audioServiceReceiver != null)
                broadcastManager.registerReceiver( audioServiceReceiver, filter );
        }

        if ( setRingtoneReceiver == null )
        {
            filter = new IntentFilter( "com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev616791.app601152.SetRingtoneService.ERROR" );
            filter.addCategory( "android.intent.category.DEFAULT" );
            setRingtoneReceiver = new SetRingtoneReceiver();

            if ( setRingtoneReceiver != null)
                broadcastManager.registerReceiver( setRingtoneReceiver, filter );
        }

        if ( playlistManagerReceiver == null )
        {
            filter = new IntentFilter( "com.mivorio.dev616791.app601152.Radio169898.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev616791.app601152.Radio169898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev616791.app601152.Radio169898.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev616791.app601152.Radio169898.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev616791.app601152.Radio169898.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( "android.intent.category.DEFAULT" );
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if ( playlistManagerReceiver != null )
                broadcastManager.registerReceiver( playlistManagerReceiver, filter );
        }

        // Syncs the controls right away in case the service is already bound from before.
        updatePlayerUi();
    }

    /**
     * Saves the playlist, cancels the cache sync, unbinds the audio service
     * and unregisters the broadcast receivers
     **/
    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops blinking and forces the time label visible so it is not left hidden on return.
        if (blinkRunner != null)
            blinkRunner.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        // An expandable list is saved unless the manager is already saving.
        if ( playlistExpandable  && ( !Radio169898_PlaylistManager.isSaving( this )))
            savePlaylist();
        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Unbinds if a bind was even requested, and resets both flags so onStart binds again.
        if ( serviceBound || serviceStarting )
        {
            unbindService( playerConnection );
            serviceBound = false;
            serviceStarting = false;
        }

        if ( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
           playlistManagerReceiver = null;
        }

        // Views that are looked up again lazily are dropped, and progress is collapsed because the
        // refresh receiver is gone.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady( int background, int foreground )
    {
        LinearLayout layout;

        // A background of -1 means no swatch colour, and the controls keep their background; the
        // foreground is passed on, where -1 again means use the theme.
        if ( background != -1 )
        {
            toolbarColor = background;
            layout = (LinearLayout) findViewById( R.id.music_controls );
            if ( layout != null )
                layout.setBackgroundColor( toolbarColor );
        }
        applyToolbarTheme( foreground );
    }

    @Override
    protected void onUserLeaveHint()
    {}

    @Override
    protected void setContentView()
    {
        // Hook called by the base class to set this screen's layout.
        setContentView( R.layout.audio_main );
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( !"com.mivorio.dev616791.app601152.SetRingtoneService.RINGTONE_SET".equals( action ))
            {
                "com.mivorio.dev616791.app601152.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Runs on a background thread to reconcile the cache record of every playlist track with the
     * files on disk and, while a service exists, with its playback state. It returns whether any
     * record changed, so onPostExecute can redraw the list. Reading host fields off the main
     * thread means they can change during the run.
     */
    final class CacheSyncTask
        extends AsyncTask
    {

        Radio169898 host;

        @Override
        protected final Object doInBackground( Object[] params )
        {
            boolean changed = false;

            // Nothing is checked without both a playlist and a bound cache service, and the result
            // is then false.
            if (( host.playlist != null ) && ( host.audioCacheService != null ))
            {
                boolean isWifi = NetworkState.isCacheAllowed();
                boolean isConnected = NetworkState.isAutoDownloadAllowed();

                if ( host.audioService != null )
                {
                    boolean isSameList = host.playlist.isSameAs( host.audioService.getPlaylist() );
                    AudioItem currentItem;

                    // When the service plays another list, AudioItem.empty() is the item compared
                    // against, and the current-track updates below are skipped because isSameList
                    // is false.
                    if ( isSameList )
                        currentItem = host.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int size = host.playlist.size();

                    // isCancelled is checked on each pass, so cancelling in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = host.playlist.getItem( i );

                        if ( audioItem != null )
                        {
                            String audioItemUrl = audioItem.uri;

                            boolean isCurrentTrack = audioItem.matches( currentItem );

                            if ( host.audioCacheService.hasEntry( audioItemUrl ))
                            {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem( audioItemUrl );

                                boolean cacheIsValid = false;

                                // Files are only checked on disk when
                                // NetworkState.isCacheAllowed() is true. A flagged entry whose
                                // file was not confirmed loses its cached flag.
                                if ( cacheItem.cached )
                                {
                                    if ( isWifi )
                                    {
                                        if ( host.audioCacheService != null )
                                        {
                                            String itemPath = cacheItem.fileName;

                                            if (( itemPath != null ) && ( itemPath.length() > 0 ))
                                            {
                                                if ( new File(host.audioCacheService.getCachedPath( itemPath )).exists() )
                                                    cacheIsValid = true;
                                            }
                                        }
                                    }

                                    if ( !cacheIsValid )
                                    {
                                        host.audioCacheService.setCacheFlag( audioItemUrl, false );
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if ( isWifi )
                                    {
                                        if ( host.audioCacheService != null )
                                        {
                                            String itemPath = cacheItem.fileName;

                                            if (( itemPath != null ) && ( itemPath.length() > 0 ))
                                            {
                                                if ( new File(host.audioCacheService.getCachedPath( itemPath )).exists() )
                                                    cacheIsValid = true;
                                            }
                                        }
                                    }

                                    if ( cacheIsValid )
                                        host.audioCacheService.setCacheFlag( audioItemUrl, true );
                                    else
                                        host.audioCacheService.setStatus( audioItemUrl, CacheItem.CacheState.NONE );

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads are re-queued when auto-download is allowed,
                                // for downloadable non-live tracks only.
                                if ( isConnected && ( cacheState == CacheItem.CacheState.QUEUED ))
                                {
                                    if (( audioItem.isDownloadable() ) && !audioItem.type.isLive() )
                                        host.audioCacheService.queueDownload( audioItem.uri );
                                }
                                else if (( cacheState == CacheItem.CacheState.PLAYING ) || ( cacheState == CacheItem.CacheState.STREAMING ))
                                {
                                    if (( !isSameList ) || ( !isCurrentTrack ))
                                    {
                                        host.audioCacheService.setStatus( audioItemUrl, CacheItem.CacheState.STOPPED );
                                        changed = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING from the service while
                            // playing, or PAUSED while paused.
                            if ( isSameList && isCurrentTrack )
                            {
                                if ( host.audioService.isPlaying() )
                                {
                                    if ( host.audioService.isStreaming() )
                                        host.audioCacheService.setStatus( audioItemUrl, CacheItem.CacheState.STREAMING );
                                    else
                                        host.audioCacheService.setStatus( audioItemUrl, CacheItem.CacheState.PLAYING );

                                    changed = true;
                                }
                                else if ( host.audioService.isPaused() )
                                {
                                    host.audioCacheService.setStatus( audioItemUrl, CacheItem.CacheState.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the file checks run; a valid flagged entry
                    // skips to the next track.
                    int size = host.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = host.playlist.getItem( i );

                        if ( audioItem != null )
                        {
                            String audioItemUrl = audioItem.uri;

                            if ( host.audioCacheService.hasEntry( audioItemUrl ) )
                            {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem( audioItemUrl );

                                boolean cacheIsValid = false;

                                if ( cacheItem.cached )
                                {
                                    if ( isWifi )
                                    {
                                        if ( host.audioCacheService != null )
                                        {
                                            String itemPath = cacheItem.fileName;

                                            if (( itemPath != null ) && ( itemPath.length() > 0 ))
                                            {
                                                if ( new File(host.audioCacheService.getCachedPath( itemPath )).exists() )
                                                    cacheIsValid = true;
                                            }
                                        }
                                    }

                                    if ( cacheIsValid )
                                        continue;

                                    host.audioCacheService.setCacheFlag( audioItemUrl, false );
                                    changed = true;
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if ( isWifi )
                                    {
                                        if ( host.audioCacheService != null )
                                        {
                                            String itemPath = cacheItem.fileName;

                                            if (( itemPath != null ) && ( itemPath.length() > 0 ))
                                            {
                                                if ( new File(host.audioCacheService.getCachedPath( itemPath )).exists() )
                                                    cacheIsValid = true;
                                            }
                                        }
                                    }

                                    if ( cacheIsValid )
                                        host.audioCacheService.setCacheFlag( audioItemUrl, true );
                                    else
                                        host.audioCacheService.setStatus( audioItemUrl, CacheItem.CacheState.NONE );

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if ( host.playlist != null)
            {
                AudioCacheService audioCacheService = host.audioCacheService;
            }

            return new Boolean( changed );
        }

        @Override
        protected final void onCancelled()
        {}

        @Override
        protected final void onPostExecute( Object obj )
        {
            Boolean flag = (Boolean)obj;
            // The list is redrawn only if the task was not cancelled, something changed and the
            // list view still exists.
            if ( !isCancelled() && flag.booleanValue() && host.playlistView != null )
            {
                RecyclerView.Adapter adapter = host.playlistView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the UI, ignoring all of them unless the service plays
     * this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( !isPlaybackActive() )
                return;

            RecyclerView.Adapter adapter;

            if ( "com.mivorio.dev616791.app601152.broadcast.STATE_CHANGED".equals( action ))
            {
                String state = intent.getStringExtra( "com.mivorio.dev616791.app601152.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev616791.app601152.extra.PLAYER_TYPE", 0 );

                // Enum.valueOf throws on a null or unknown state name, so the STATE extra must
                // hold a PlayerState name.
                switch ( AudioService.PlayerState.valueOf( state ))
                {
                    default:
                        break;

                    // Preparing shows the new title and the pause button, stops blinking, and
                    // resets the time to 0:00.
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );

                        updatePlayPauseButtons( true );

                        if (( blinkRunner != null ) && ( currentTimeView != null ))
                        {
                            blinkRunner.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }

                        if ( seekBar != null )
                            seekBar.setProgress( 0 );

                        setCurrentTimeText( "0:00" );
                        break;

                    // Stopped resets the seek bar and time, shows play, stops blinking and blanks
                    // the title unless it already reads no_track.
                    case Stopped:
                        if ( seekBar == null )
                            seekBar = (SeekBar) findViewById( R.id.seekbar );

                        if ( seekBar != null )
                            seekBar.setProgress( 0 );

                        setCurrentTimeText( "0:00" );

                        updatePlayPauseButtons( false );

                        if (( blinkRunner != null ) && ( currentTimeView != null ))
                        {
                            blinkRunner.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }

                        if (( statusText != null ) && !statusText.equals( getString( R.string.no_track )))
                        {
                            setTrackTitle( "" );
                        }
                        break;

                    // Paused shows play and starts the blinking time, which the Playing, Preparing
                    // and Stopped cases stop again.
                    case Paused:
                        updatePlayPauseButtons( false );

                        if ( blinkRunner != null)
                            blinkRunner.start();

                        break;

                    case Playing:

                        // Playing refreshes the whole UI, which also restarts the progress loop.
                        updatePlayerUi();

                        updatePlayPauseButtons( true );

                        if (( blinkRunner != null ) && ( currentTimeView != null ))
                        {
                            blinkRunner.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }

                        break;
                }

                // Every state change redraws the rows, which may reflect the playing state.
                adapter = playlistView.getAdapter();

                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else
            if ( "com.mivorio.dev616791.app601152.broadcast.POSITION_CHANGED".equals( action ))
            {
                // Updates the seek bar if present and always the time label, with a missing
                // position extra treated as 0.
                if ( seekBar != null )
                {
                    int i = intent.getIntExtra( "com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( i );

                    setCurrentTimeText( TimeFormat.format( i ) );
                }
                else
                {
                    int i = intent.getIntExtra( "com.mivorio.dev616791.app601152.extra.SEEK_POSITION", 0 );

                    setCurrentTimeText( TimeFormat.format( i ));
                }
            }
            else
            if ( "com.mivorio.dev616791.app601152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
            {
                // Empty text shows no_track. Text arriving while the service is stopped blanks the
                // title unless it already reads no_track.
                String nowPlayingText = intent.getStringExtra( "com.mivorio.dev616791.app601152.extra.NOW_PLAYING_TEXT" );

                if (( nowPlayingText == null ) || ( nowPlayingText.length() == 0 ))
                    nowPlayingText = getString( R.string.no_track );
                else
                if ( audioService != null )
                if (( audioService.getPlayerState() == AudioService.PlayerState.Stopped ) &&
                        ( statusText != null ) && !statusText.equals( getString( R.string.no_track)))
                    nowPlayingText = "";

                setTrackTitle( nowPlayingText );
            }
            else
            if ( "com.mivorio.dev616791.app601152.broadcast.TRACK_CHANGED".equals( action ))
            {
            }
            else
            if ( "com.mivorio.dev616791.app601152.broadcast.ERROR".equals( action ) )
            {
                // An error message, when present, replaces the track title.
                String errorMsg = intent.getStringExtra( "com.mivorio.dev616791.app601152.extra.ERROR_MESSAGE" );

                if ( errorMsg != null )
                    setTrackTitle( errorMsg );
            }
        }
    }

    /**
     * Handles playlist manager results: loaded or expanded lists replace the local one, NOT_LOADED
     * triggers expansion, and ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( "com.mivorio.dev616791.app601152.Radio169898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap: true when the service holds no list or a list
                // equivalent to the old local one, so the new list is also handed over below.
                boolean flag = ( audioService != null ) && (( audioService.getPlaylist() == null ) ||
                        audioService.getPlaylist().isSameAs( playlist ));

                // A reloaded playlist keeps the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio169898_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist newPlaylist = playlist;

                    // Hands the new playlist to the service, keeping its current track
                    sync: {
                        // The labelled block hands the new list to the service. A break skips the
                        // handoff when the service holds an unrelated list.
                        if ((audioService == null) || (newPlaylist == null))
                            break sync;

                        Playlist listService = audioService.getPlaylist();

                        if ( listService != null )
                        {
                            Playlist.prepare();

                            // For an equivalent but changed list, the service's index is kept if
                            // it still points at the service's current item. Otherwise the item is
                            // searched in the new list by identity, then by uri. Example: index 4
                            // no longer holding the playing item, found at 5, makes 5 current; -1
                            // leaves the index unchanged.
                            if ( !listService.isEqualTo( playlist ))
                            {
                                if ( !listService.isSameAs( newPlaylist ))
                                    break sync;

                                int currentItem = listService.getCurrentIndex();
                                if ( currentItem == -1 || ( !AudioItem.areSame( listService.getItem( currentItem ), audioService.getCurrentItem() )))
                                {
                                    AudioItem serviceTrack = audioService.getCurrentItem();

                                    if (serviceTrack != null)
                                    {
                                        currentItem = newPlaylist.indexOf( serviceTrack );
                                        if (currentItem == -1)
                                            currentItem = newPlaylist.indexOfUri( serviceTrack.uri );
                                    }
                                    else
                                        currentItem = -1;
                                }

                                if ( newPlaylist.isValidIndex( currentItem ))
                                    newPlaylist.setCurrentIndex( currentItem );
                            }

                            // The new list takes over the service's player state so rows show the
                            // right status.
                            newPlaylist.playerState = audioService.getPlayerState();
                        }

                        audioService.setPlaylist( newPlaylist );
                        audioService.playerType = 3;
                    }

                    // Redraws and then saves, so the kept repeat and shuffle modes are persisted
                    // with the loaded list.
                    refreshPlaylistView();
                    savePlaylist();

                    if ( flag )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    // Blinking resumes if the service is paused on the new list.
                    if (( audioService != null ) && isPlaybackActive() && (( audioService.getPlayerState() == AudioService.PlayerState.Paused )) &&
                            ( blinkRunner != null ))
                        blinkRunner.start();
                }
            }
            else
            if ( "com.mivorio.dev616791.app601152.Radio169898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ))
            {
                // A missing or unusable saved list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else
            if ( "com.mivorio.dev616791.app601152.Radio169898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ))
            {
                // Same handoff as PLAYLIST_LOADED but without a save, since expandPlaylist asked
                // the manager to save after expanding; progress is hidden whether or not a list
                // arrived.
                boolean flag2 = ( audioService != null ) && (( audioService.getPlaylist() == null ) ||
                        audioService.getPlaylist().isSameAs( playlist ));

                Playlist.RepeatMode repeatMode2 = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();

                Playlist loadedPlaylist = Radio169898_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;

                    Playlist newPlaylist = playlist;

                    // Hands the new playlist to the service, keeping its current track
                    sync: {
                        if ((audioService == null) || (newPlaylist == null))
                            break sync;

                        Playlist listService = audioService.getPlaylist();

                        if ( listService != null )
                        {
                            Playlist.prepare();

                            if ( !listService.isEqualTo( playlist ))
                            {
                                if ( !listService.isSameAs( newPlaylist ))
                                    break sync;

                                int currentItem = listService.getCurrentIndex();
                                if ( currentItem == -1 || ( !AudioItem.areSame( listService.getItem( currentItem ), audioService.getCurrentItem() )))
                                {
                                    AudioItem serviceTrack = audioService.getCurrentItem();

                                    if (serviceTrack != null)
                                    {
                                        currentItem = newPlaylist.indexOf( serviceTrack );
                                        if (currentItem == -1)
                                            currentItem = newPlaylist.indexOfUri( serviceTrack.uri );
                                    }
                                    else
                                        currentItem = -1;
                                }

                                if ( newPlaylist.isValidIndex( currentItem ))
                                    newPlaylist.setCurrentIndex( currentItem );
                            }

                            newPlaylist.playerState = audioService.getPlayerState();
                        }

                        audioService.setPlaylist(newPlaylist);
                        audioService.playerType = 3;
                    }

                    refreshPlaylistView();

                    if ( flag2 )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else
            if ( "com.mivorio.dev616791.app601152.Radio169898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ))
            {
            }
            else
            if ( "com.mivorio.dev616791.app601152.Radio169898.PlaylistManager.broadcast.ERROR".equals( action ))
            {
                // The STATUS extra is parsed with valueOf, which throws on unknown names; only
                // ERROR_EXPANDING has an effect, ending the refresh progress.
                String status = intent.getStringExtra( "com.mivorio.dev616791.app601152.PlaylistManager.extra.STATUS" );

                if ( status != null )
                {
                    switch ( PlaylistStatus.valueOf( status ))
                    {
                        default:
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

}
