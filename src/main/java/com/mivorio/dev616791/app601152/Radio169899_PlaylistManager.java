/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * outcome through a local broadcast and stores a status in shared preferences, so other components
 * can poll it with getStatus. onHandleIntent dispatches LOAD to loadPlaylist, which applies an age
 * check. EXPAND builds a new playlist from string-array resources on top of the static
 * currentPlaylist, and SAVE writes currentPlaylist through savePlaylist. CANCEL is acted on in
 * onStartCommand, which runs on the main thread before the intent is queued, so it can flag the
 * loader or expander while a worker job is still running.
 */
package com.mivorio.dev616791.app601152;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio169899_PlaylistManager	extends
								IntentService
{
	private static final String ACTION_PREFIX				= "com.mivorio.dev616791.app601152.Radio169899.PlaylistManager.";
	
	public static final String ACTION_LOAD					= ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL				= ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME				= "com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME";
	// max age of the loaded playlist in milliseconds (defaults to 24 hours)
	public static final String EXTRA_MAX_AGE				= "com.mivorio.dev616791.app601152.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Shared by every instance of the service and by callers of
	 * setCurrentPlaylist/getCurrentPlaylist. It is replaced only after a successful, uncancelled
	 * load or expand, and it is the input for EXPAND and SAVE.
	 */
	private	static Playlist	currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 * setStatus mirrors every change into shared preferences.
	 */
	private volatile PlaylistStatus	status					= PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by CANCEL on the main thread and read by the worker. Nothing in this class sets it back
	 * to false, so it lasts for the life of this service instance.
	 */
	private volatile boolean					cancelled;
	/**
	 * Holds the loader of the current load, or the one wrapping a playlist during a save, so
	 * cancellation and onDestroy can reach it from another thread.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	private LocalBroadcastManager			localBroadcastManager;

	/**
	 * Max age 0 makes the maxAge > 0 test in loadPlaylist false, so the file is accepted whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(Context context, String pls)
	{
		Intent addIntent = new Intent(Radio169899_PlaylistManager.ACTION_LOAD, null, context, Radio169899_PlaylistManager.class);
		addIntent.putExtra(Radio169899_PlaylistManager.EXTRA_FILENAME, pls);
		addIntent.putExtra(Radio169899_PlaylistManager.EXTRA_MAX_AGE, 0L);	// force reload
		return addIntent;
	}

	
	public Radio169899_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio169899_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Obtained before any intent is handled; every broadcast method relies on it being
		// non-null.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is writing a file, so it is left alone. Otherwise a pending or
		// running load is marked CANCELLED by setting its state directly.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
	        String action = intent.getAction();
	        if (Radio169899_PlaylistManager.ACTION_CANCEL.equals(action))	// cancel current and any pending operation(s)
        	{
        	    // onHandleIntent checks this flag after loading, or before expanding, to report a
        	    // cancelled outcome instead of a result.
        	    this.cancelled = true;
        	    if (this.loader != null)
        	    {
        	        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	    }
        	    if (this.expander != null)
        	    {
        	        this.expander.cancel();
        	    }
        	    // Requests a stop of the service, which leads to onDestroy and its own
        	    // cancellation of any remaining loader or expander.
        	    stopSelf();
        	}
		}
		
        // The CANCEL intent is still queued by super; onHandleIntent then falls through to its
        // final branch, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status is written with commit, a synchronous write, so a getStatus call made right after
	 * this returns already sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PLM_PREFERENCES, 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
			    editor.putString(PLAYLIST_STATUS, this.status.name());
			    editor.commit();
            }
		}
	}
	
	private static final String	ACTION_BROADCAST_PREFIX		= Radio169899_PlaylistManager.ACTION_PREFIX + "broadcast.";
    private static final String	ACTION_ERROR				= Radio169899_PlaylistManager.ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String	ACTION_PLAYLIST_LOADED		= Radio169899_PlaylistManager.ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String	ACTION_PLAYLIST_NOT_LOADED	= Radio169899_PlaylistManager.ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String	ACTION_PLAYLIST_EXPANDED	= Radio169899_PlaylistManager.ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String	ACTION_PLAYLIST_SAVED		= Radio169899_PlaylistManager.ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String	EXTRA_EXTRAS_PREFIX			= "com.mivorio.dev616791.app601152.PlaylistManager.extra.";

	private static final String	EXTRA_PLAYLIST_ID			= Radio169899_PlaylistManager.EXTRA_EXTRAS_PREFIX + "PLAYLIST_ID";
	private static final String	EXTRA_STATUS				= Radio169899_PlaylistManager.EXTRA_EXTRAS_PREFIX + "STATUS";

	/**
	 * The broadcast carries the current status name so receivers can tell which stage failed. The
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(Radio169899_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio169899_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			intent.putExtra(Radio169899_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlist_id != null)
		{
			intent.putExtra(Radio169899_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
		}
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns a playlist only on the FRESH path; cancellation, failure, staleness, a missing file
	 * and I/O errors all return null. For example, with maxAge 86,400,000 and a file stamped 25
	 * hours earlier, the age is 90,000,000, which is over the limit, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
		{
		Playlist playlist = null;
		
        // Stored in the field before loading so CANCEL or onDestroy can mark it cancelled
        // mid-load.
        this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
		    try
		    {
		    	// Taken before load runs, so the age is measured from the start of the request.
		    	long now = System.currentTimeMillis();
		    	
		        this.loader.load(this, filename);

		    	// The status is not changed here and stays LOADING. onHandleIntent then reports
		    	// CANCELLED_LOADING or a not-loaded broadcast.
		    	if (this.loader.isCancelled() || this.loader.hasFailed())
		    	{
					return playlist;
		    	}

		    	long age = now - this.loader.timestamp;
		    	// A negative age, meaning a timestamp in the future, is treated as stale, just
		    	// like an age over the limit.
		    	if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
		    	{
        		    setStatus(PlaylistStatus.STALE);
	    			return playlist;
		    	}

		        playlist = this.loader.getPlaylist(this);
        	    setStatus(PlaylistStatus.FRESH);
        	    // AudioService hears about the playlist before onHandleIntent publishes it as
        	    // currentPlaylist and broadcasts it.
        	    AudioService.onPlaylistLoaded(playlist);
		    }
            catch (FileNotFoundException ex)
            {
                // Caught before IOException, which is its superclass, so a missing file gets
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
        	}
		    catch (IOException ex)
		    {
		        ex.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
		
		return playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
		    final String action = intent.getAction();
		    if (Radio169899_PlaylistManager.ACTION_LOAD.equals(action))	// Load, unless the local file is older than maxAge milliseconds (max age 0 disables the age check)
		    {
		        setStatus(PlaylistStatus.LOADING);

		    	String filename = intent.getStringExtra(Radio169899_PlaylistManager.EXTRA_FILENAME);
		    	long maxAge = intent.getLongExtra(Radio169899_PlaylistManager.EXTRA_MAX_AGE, 24 * 60 * 60 * 1000L);	// 24 hours in milliseconds
        	    
        		Playlist playlist = null;
        		
        		// A null or empty filename skips loading and reports ERROR_LOADING; broadcastError
        		// then omits a null filename.
        		if ((filename != null) && !"".equals(filename))
        		{
	    		    playlist = loadPlaylist(filename, maxAge);
        		}
        		else
        		{
        		    setStatus(PlaylistStatus.ERROR_LOADING);
    	        	broadcastError(filename, null);
    	        	return;
        		}

    			// Cancellation wins even when a playlist was loaded, and that playlist is then not
    			// published. The expander test also covers an expander left over from an earlier
    			// EXPAND in this instance.
    			if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
    			{
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	broadcastError(filename, null);
	    		}
				else if (playlist != null)
		    	{
		            if (playlist != null)
		            {
				        final Intent intent2 = new Intent();
				        intent2.setAction(Radio169899_PlaylistManager.ACTION_PLAYLIST_LOADED);
				        intent2.addCategory(Intent.CATEGORY_DEFAULT);
		            	Radio169899_PlaylistManager.currentPlaylist = playlist;
				        intent2.putExtra(Radio169899_PlaylistManager.EXTRA_FILENAME, filename);
				        intent2.putExtra(Radio169899_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				        this.localBroadcastManager.sendBroadcast(intent2);
		            }
		    	}
		        else
		    	{
			        final Intent intent2 = new Intent();
			        intent2.setAction(Radio169899_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
			        intent2.addCategory(Intent.CATEGORY_DEFAULT);
			        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, or
			        // see LOADING when the loader failed or returned early.
			        intent2.putExtra(Radio169899_PlaylistManager.EXTRA_STATUS, this.status.name());
			        intent2.putExtra(Radio169899_PlaylistManager.EXTRA_FILENAME, filename);
			        this.localBroadcastManager.sendBroadcast(intent2);
		    	}
		    	
            }
            else if ("com.mivorio.dev616791.app601152.Radio169899.PlaylistManager.action.EXPAND".equals(action))
            {
            	// Expansion needs a base playlist from an earlier load or from setCurrentPlaylist;
            	// without one the status is ERROR_EXPANDING and no id is sent.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist basePlaylist = Radio169899_PlaylistManager.currentPlaylist;
            	if (basePlaylist != null)
            	{
                	Playlist lastExpandedPlaylist = null;
                	
                	// Captured so the later error broadcasts can name the base playlist.
                	String basePlaylistID = basePlaylist.id;
                	final int filesResId = intent.getIntExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILES_RES_ID", 0);
                	final int titlesResId = intent.getIntExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TITLES_RES_ID", 0);
                	final int descriptionsResId = intent.getIntExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	final int trackartTypesResId = intent.getIntExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	String filename = intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME");
                	// A null filename passes this test, because "".equals(null) is false.
                	// savePlaylist then rejects it and reports ERROR_SAVING.
                	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                	// A CANCEL received earlier stops the expansion before any resources are read.
                	if (this.cancelled)
                	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, basePlaylist.id);
	                	return;
            		}
                	else if (basePlaylist != null)
                	{
                		Resources resources = getResources();
                		if (resources != null)
                		{
		                	// Kept in the field so CANCEL or onDestroy can cancel it. It starts
		                	// from the base playlist's id and folder, and the next lines copy its
		                	// defaults.
		                	this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
		                	if (this.expander != null)
		                	{
        	            		String[] files = resources.getStringArray(filesResId);
        	            		String[] titles = resources.getStringArray(titlesResId);
        	            		String[] descriptions = resources.getStringArray(descriptionsResId);
        	            		String[] trackartTypes = resources.getStringArray(trackartTypesResId);

        	            		this.expander.defaultArtist = basePlaylist.defaultArtist;
        	            		this.expander.defaultAlbum = basePlaylist.defaultAlbum;
        	            		this.expander.defaultAlbumArt = basePlaylist.defaultAlbumArt;
        	            		this.expander.defaultTrackArtType = basePlaylist.defaultTrackArtType;

		            			lastExpandedPlaylist = this.expander.expand(files, titles, descriptions, trackartTypes).build();
		                	}
                		}
	                }
	                
	            	// Cancellation during expansion overrides any built result.
	            	if ((this.expander != null) && this.expander.isCancelled())
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, basePlaylistID);
            		}
	            	else if (lastExpandedPlaylist != null)
	            	{
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService receives the base playlist; currentPlaylist is switched to
	            		// the expanded one just below.
	            		AudioService.onPlaylistExpanded(basePlaylist);
	            		
	            		if (lastExpandedPlaylist != null)
	            		{
			                final Intent intent2 = new Intent();
			                intent2.setAction(Radio169899_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
			                intent2.addCategory(Intent.CATEGORY_DEFAULT);
			                Radio169899_PlaylistManager.currentPlaylist = lastExpandedPlaylist;
			                intent2.putExtra(Radio169899_PlaylistManager.EXTRA_PLAYLIST_ID, lastExpandedPlaylist.id);
			                this.localBroadcastManager.sendBroadcast(intent2);
	            		}
	            		
	            		if (saveAfterExpanding)
	            		{
	            			// Runs synchronously on the same worker thread after the EXPANDED
	            			// broadcast, so the status moves on to SAVING and then SAVED or
	            			// ERROR_SAVING.
	            			savePlaylist(lastExpandedPlaylist, filename);
	            		}
	            	}
	            	else
	            	{
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    	            broadcastError(null, basePlaylistID);
	            	}
            	}
            	else
	            {
        		    setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        	broadcastError(null, null);
            	}
            }
            else if ("com.mivorio.dev616791.app601152.Radio169899.PlaylistManager.action.SAVE".equals(action))
            {
            	// Saves whatever currentPlaylist holds at this moment. If it is null, savePlaylist
            	// reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(Radio169899_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev616791.app601152.PlaylistManager.extra.FILENAME"));
            }
            else if (!"com.mivorio.dev616791.app601152.Radio169899.PlaylistManager.action.CANCEL".equals(action))
            {}
		}
	}

	/**
	 * Replaces the loader field with one wrapping the playlist; because the status is SAVING,
	 * onDestroy will not cancel it. Success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
	    	try
	    	{
	    	    this.loader = new Playlist.PlaylistLoader(playlist);
	    	    if (this.loader == null) return;
	    	    this.loader.save(this, filename);
	    	    setStatus(PlaylistStatus.SAVED);
		    	
	    	    final Intent intent = new Intent();
		    	intent.setAction(Radio169899_PlaylistManager.ACTION_PLAYLIST_SAVED);
		    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		    	intent.putExtra(Radio169899_PlaylistManager.EXTRA_FILENAME, filename);
		    	this.localBroadcastManager.sendBroadcast(intent);
		    	
		    	return;
	    	}
	    	catch (IOException uhhoh)
	    	{
	    		uhhoh.printStackTrace();
	    	}
		}
    	// Reached both for invalid input, meaning a null playlist or a null or empty filename, and
    	// after an IOException.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	public static String getActionPrefix()
	{ return Radio169899_PlaylistManager.ACTION_PREFIX; }

	/**
	 * These checks read the persisted status, so they work without a reference to a running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{ return Radio169899_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

	static boolean isLoading(ContextWrapper contextWrapper)
	{
	    PlaylistStatus status = Radio169899_PlaylistManager.getStatus(contextWrapper);
    	// EXPANDING counts as loading here.
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
	    PlaylistStatus status = Radio169899_PlaylistManager.getStatus(contextWrapper);
    	// EXPANDING also counts as saving here.
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{ Radio169899_PlaylistManager.currentPlaylist = playlist; }

	static Playlist getCurrentPlaylist()
	{ return Radio169899_PlaylistManager.currentPlaylist; }

	/**
	 * The action prefix without its trailing dot, for example "...PlaylistManager." becomes
	 * "...PlaylistManager".
	 */
	private static final String		PLM_PREFERENCES			= Radio169899_PlaylistManager.ACTION_PREFIX.substring(0, Radio169899_PlaylistManager.ACTION_PREFIX.length() - 1);
	private static final String		PLAYLIST_STATUS			= "STATUS";
	/**
	 * A missing key yields UNKNOWN. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences(PLM_PREFERENCES, 0);
		if ((settings != null) && settings.contains(PLAYLIST_STATUS))
		{	status = PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name())); }
		else
		{	status = PlaylistStatus.UNKNOWN; }
		
		return status;
	}
}
