/*
 * An IntentService that loads, expands and saves playlists on its single worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast whose action starts with
 * ACTION_PREFIX. setStatus keeps the current status in a volatile field and also writes it to
 * shared preferences, so the static helpers such as isExpanding can query it from any Context
 * without a service instance. The latest loaded or expanded playlist is held statically, so EXPAND
 * and SAVE act on whatever an earlier LOAD or EXPAND produced. A CANCEL intent is acted on in
 * onStartCommand on the main thread and flags the running loader or expander to stop.
 */
package com.cydevia.laguharrisj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// ******************************************************
public class Audio498071_PlaylistManager extends IntentService 
{
	/**
	 * Actions, including the broadcast actions built later, use this prefix; extras use the
	 * shorter EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.cydevia.laguharrisj.Audio498071" + ".PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.cydevia.laguharrisj.PlaylistManager.";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION =  ACTION_PREFIX + "action.EXPAND";
	private static final String CANCEL_ACTION =  ACTION_PREFIX + "action.CANCEL";

	private static final String MAX_AGE_EXTRA =  EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String FILENAME_EXTRA =  EXTRA_PREFIX + "extra.FILENAME";
    private static final String FILES_RES_ID_EXTRA =  EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA =  EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA =  EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA =  EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA =  EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID_EXTRA =  EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA =  EXTRA_PREFIX + "extra.STATUS";

    // preferences key under which the current status is stored
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this instance, which IntentService stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;  // the playlist last loaded or expanded
    
    /**
     * Kept as fields so CANCEL and onDestroy, on the main thread, can reach the job the worker is
     * running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * ACTION_PREFIX without its trailing dot, used as the shared-preferences file name.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring( 0, ACTION_PREFIX.length() - 1 );
    public static String getActionPrefix() { return ACTION_PREFIX; }
    /**
     * Set by CANCEL on the main thread and checked by the worker between steps.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, so every broadcast helper relies on onCreate having run.
     */
    private LocalBroadcastManager broadcastManager;

	// ******************************************************
	public Audio498071_PlaylistManager()
	{
		// Names the worker thread.
		super( "Audio498071" + "_PlaylistManager" );
	}

	// ******************************************************
	@Override 
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	// ******************************************************
	@Override
	public void onDestroy()
	{
		// While saving, loader holds the playlist being written, so it is left running; an
		// expander still in progress is cancelled.
		if( status != PlaylistStatus.SAVING )
		{
			if( loader != null && ( loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING ) )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if( expander != null && ( expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING ) )
			expander.cancel();
		
		super.onDestroy();
	}
	
	// ******************************************************
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if( intent != null )
        {
        	// onStartCommand runs before the intent joins the worker's queue, so CANCEL reaches
        	// the job in progress instead of waiting behind it.
        	if( CANCEL_ACTION.equals(intent.getAction()) )
        	{
                // tell the thread we're done
                cancelled = true;

                if( loader != null )
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if( expander != null )
                	expander.cancel();

                stopSelf();
        	}
        }
        
        // CANCEL intents are queued here as well; onHandleIntent ignores them.
        return super.onStartCommand( intent, flags, startId );
    }
    
	// ******************************************************
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
            final String action = intent.getAction();
            
            if( LOAD_ACTION.equals(action) )
            {
            	// Set first so isLoadingOrExpanding reports true for the whole load.
            	setStatus( PlaylistStatus.LOADING );

            	final String filename = intent.getStringExtra( FILENAME_EXTRA );
            	// The default is 24 hours (86,400,000 ms), but createLoadIntent always passes 0,
            	// which disables the age check.
            	final long maxAge = intent.getLongExtra( MAX_AGE_EXTRA, 24 * 60 * 60 * 1000 );
            	
            	// A null or empty filename reports ERROR_LOADING without touching the loader.
            	if( filename == null || "".equals( filename ) )
	            {
	            	setStatus( PlaylistStatus.ERROR_LOADING );
	            	 broadcastError( filename, null );
	            }
            	else
            	{
	            	final Playlist playlist = loadPlaylist( filename, maxAge );
	            	
	                // Cancellation is checked before the result, so a cancelled load reports
	                // CANCELLED_LOADING whatever loadPlaylist returned.
	                if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
	                {
	                	setStatus( PlaylistStatus.CANCELLED_LOADING );
	                	broadcastError( filename, null );
	                }
	            	else if( playlist == null )
	            	{
	            		// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
	            		// ERROR_LOADING, or still LOADING when the loader failed or was cancelled
	            		// without an exception.
	            		Intent loadNotification = new Intent();
	                	loadNotification.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED" );
	                	loadNotification.addCategory( Intent.CATEGORY_DEFAULT );
	                	loadNotification.putExtra( STATUS_EXTRA, status.name() );
	                	loadNotification.putExtra( FILENAME_EXTRA, filename );
	                	broadcastManager.sendBroadcast( loadNotification );
	            	}
	                else if( playlist != null )
	                {
	                	if( playlist != null )
	                	{
		                	Intent loadNotification = new Intent();
		                	loadNotification.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_LOADED" );
		                	loadNotification.addCategory( Intent.CATEGORY_DEFAULT );
		    		    	// Becomes current before the broadcast so receivers calling
		    		    	// getPlaylist see the new playlist.
		    		    	setCurrentPlaylist( playlist );
		                	loadNotification.putExtra( FILENAME_EXTRA, filename );
		                	loadNotification.putExtra( PLAYLIST_ID_EXTRA, playlist.id );
		                	broadcastManager.sendBroadcast( loadNotification );
	                	}

	                }
            	}
            }
            else if( EXPAND_ACTION.equals(action) )
            {
            	setStatus( PlaylistStatus.EXPANDING );
            	
            	// Expands the static current playlist, which is null until a LOAD or EXPAND has
            	// set it in this process.
            	final Playlist playlist = getPlaylist();

            	if( playlist == null )
            	{
            		setStatus( PlaylistStatus.ERROR_EXPANDING );
            		broadcastError( null, null );
            	}
            	else
            	{
	            	boolean saveAfterExpand = false;

	        		int filesId = 0;
	        		int titlesId = 0;
	        		int descriptionsId = 0;
	        		int trackTypesId = 0;
	        		String filename = null;
	            	Playlist expandedPlaylist = null;
	           
	            	// A CANCEL that arrived before this point skips expansion, and the error
	            	// broadcast below is not repeated.
	            	if( cancelled )
	            	{
	                	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	                	broadcastError( null, playlist.id );
	            	}
	            	else if( playlist != null )
	            	{
	                	Resources r = this.getResources();
	                	
	                	if( r != null )
	                	{
	                		expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
	                		
	                    	if( expander != null )
	                    	{
	                    		filesId = intent.getIntExtra( FILES_RES_ID_EXTRA, 0 );
	                    		titlesId = intent.getIntExtra( TITLES_RES_ID_EXTRA, 0 );
	                    		descriptionsId = intent.getIntExtra( DESCRIPTIONS_RES_ID_EXTRA, 0 );
	                    		trackTypesId = intent.getIntExtra( TRACK_TYPES_RES_ID_EXTRA, 0 );
	                    		filename = intent.getStringExtra( FILENAME_EXTRA );
	                    		// Saving needs the flag and a non-empty filename; a missing
	                    		// filename (null) still sets it, and savePlaylist then reports
	                    		// ERROR_SAVING.
	                    		saveAfterExpand = !"".equals( filename ) && intent.getBooleanExtra( SAVE_AFTER_EXPANDING_EXTRA, false );
	                    		
	                    		// All four ids must name string arrays; a missing extra gives id
	                    		// 0, and Resources.getStringArray throws NotFoundException for an
	                    		// unknown id.
	                    		String[] files = r.getStringArray( filesId );
	                    		String[] titles = r.getStringArray( titlesId );
	                    		String[] descriptions = r.getStringArray( descriptionsId );
	                    		String[] trackTypes = r.getStringArray( trackTypesId );
		
		                    	// Copied so the expanded playlist keeps the source, options,
		                    	// properties, settings and audio folder of the loaded one.
		                    	expander.source = playlist.source;
		                    	expander.options = playlist.options;
		                    	expander.properties = playlist.properties;
		                    	expander.settings = playlist.settings;
		                    	expander.path = playlist.audioFolder;
		                    	expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).toPlaylist();
	                    	}
	                	}
	            	}
	            	
	                // Cancellation wins over a finished expansion, as in the load branch.
	                if( ( expander != null && expander.isCancelled() ) )
	                {
	                	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	                	broadcastError( null, playlist.id );
	                }
	                else if( expandedPlaylist != null )
	                {
	                	setStatus( PlaylistStatus.EXPANDED );
	                	AudioService.onPlaylistExpanded( playlist );
	                	
	                	if( expandedPlaylist != null )
	                	{
		                	Intent expansionNotification = new Intent();
		                	expansionNotification.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED" );
		                	expansionNotification.addCategory( Intent.CATEGORY_DEFAULT );
		                	// Making the expanded playlist current means a later SAVE intent
		                	// writes it rather than the loaded one.
		                	setCurrentPlaylist( expandedPlaylist );
		                	expansionNotification.putExtra( PLAYLIST_ID_EXTRA, expandedPlaylist.id );
		                	broadcastManager.sendBroadcast( expansionNotification );
	                	}

	                	// Saving runs on the same worker thread, so the status moves EXPANDED,
	                	// then SAVING, then SAVED or ERROR_SAVING.
	                	if( saveAfterExpand )
	                		savePlaylist( expandedPlaylist, filename );                	
	                }
	                else if( !cancelled )
	                {
	                	setStatus( PlaylistStatus.ERROR_EXPANDING );
	                	broadcastError( null, playlist.id );
	                }
            	}
            }
            else if( SAVE_ACTION.equals(action) )
            {
            	// savePlaylist sets SAVING again after its own checks.
            	setStatus( PlaylistStatus.SAVING );

            	savePlaylist( getPlaylist(), intent.getStringExtra( FILENAME_EXTRA ) );
            }
            else if( CANCEL_ACTION.equals(action) )
            {
            	// handled in onStartCommand
            }
		}
	}
	
	// ******************************************************
	private Playlist loadPlaylist( String filename, long maxAge )
	{
		Playlist playlist = null;
    	 
		// A new loader for each load, stored in the field so CANCEL and onDestroy can mark it
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		
		if( loader != null )
		{
            try
            {
                // Taken before the load so time spent loading does not add to the age.
                long now = System.currentTimeMillis();
                
                loader.load( this, filename );

                if( !loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED )
                {
                	// E.g. a timestamp 25 hours old gives an age of 90,000,000 ms, over the
                	// 86,400,000 ms default, so the status is STALE and null is returned.
                	long age = now - loader.timestamp;

                	// a max age of zero or less means the playlist never goes stale
                	if( maxAge > 0 && ( age < 0 || age > maxAge ) )
                		setStatus( PlaylistStatus.STALE );
                	else
                	{
                		playlist = new Playlist( loader, this );
                		setStatus( PlaylistStatus.FRESH );
                		
                 		// AudioService is told only about fresh playlists.
                 		AudioService.onPlaylistLoaded( playlist );
                	}
                }
            }
            catch( FileNotFoundException e )
            {
            	// This catch must precede IOException, its superclass, or Java will not compile
            	// the later catch.
            	setStatus( PlaylistStatus.NOT_FOUND );
            }
			catch( IOException e )
            {
				e.printStackTrace();
            	setStatus( PlaylistStatus.ERROR_LOADING );
            }
		}

		return playlist;
	}
	
	// ******************************************************
	private void savePlaylist( Playlist playlist, String filename )
	{
		// A missing playlist or filename reports ERROR_SAVING and writes nothing.
		if( playlist == null || filename == null || "".equals( filename ) )
		{
        	setStatus( PlaylistStatus.ERROR_SAVING );
        	broadcastError( filename, null );
            return;
		}
		
    	setStatus( PlaylistStatus.SAVING );
    	// Storing the saver in loader, with status SAVING, keeps onDestroy from cancelling the
    	// write.
    	loader = new Playlist.PlaylistLoader( playlist );
    	
    	if( loader == null )
    		return;
    	 
        try
        {
            loader.save( this, filename );
        	// SAVED is set only after save returns without an IOException.
        	setStatus( PlaylistStatus.SAVED );
        	broadcastPlaylistSaved( filename ); 
        }
        catch( IOException e )
        {
        	e.printStackTrace();
        	setStatus( PlaylistStatus.ERROR_SAVING );
        	broadcastError( filename, null );            	
        }
	}
	
	// ******************************************************
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist; 
	}

	// ******************************************************
	static Playlist getPlaylist()
	{
		return currentPlaylist; 
	}
	
	// ******************************************************
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		// A missing key gives UNKNOWN; a stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    	
    	if( prefs != null )
    	{
    		if( prefs.contains( STATUS_KEY ) )
    			status = PlaylistStatus.valueOf( prefs.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
    	}
    	
    	return status;
	}
	
	// ******************************************************
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context ); 
    	// Both statuses are set only while the worker is busy and are overwritten by the outcome,
    	// so a stored value reflects the latest step.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// ******************************************************
	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	// ******************************************************
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context ); 
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// ******************************************************
	// keeps the status in memory and persists it for readStatus()
	private void setStatus( PlaylistStatus newStatus )
	{
		// The field is set before persisting, so broadcasts sent right after carry the new status.
		status = newStatus;
		putStatus( STATUS_KEY, newStatus );
	}

	// ******************************************************
	private void putStatus( String key, PlaylistStatus status )
	{
    	SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    	
    	if( prefs != null )
    	{
            SharedPreferences.Editor prefsEditor =  prefs.edit();
            
            if( prefsEditor != null )
            {
            	prefsEditor.putString( key, status.name() );
                // commit writes synchronously on the calling thread, so readStatus sees the value
                // as soon as this returns.
                prefsEditor.commit();
            }
    	}
	}

	// ******************************************************
	private void broadcastError( String fileName, String playlistId )
	{
    	Intent statusNotification = new Intent();
    	statusNotification.setAction( ACTION_PREFIX + "broadcast.ERROR" );
    	statusNotification.addCategory( Intent.CATEGORY_DEFAULT );
    	// The status name tells receivers which failure or cancellation happened; the filename and
    	// playlist id are added only when known.
    	statusNotification.putExtra( STATUS_EXTRA, status.name() );   	

    	if( fileName != null )
    		statusNotification.putExtra( FILENAME_EXTRA, fileName );
    	
    	if( playlistId != null )
    		statusNotification.putExtra( PLAYLIST_ID_EXTRA, playlistId );

    	broadcastManager.sendBroadcast( statusNotification );	
	}

	// ******************************************************
	private void broadcastPlaylistSaved( String filename )
	{
    	Intent statusNotification = new Intent();
    	statusNotification.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_SAVED" );
    	statusNotification.addCategory( Intent.CATEGORY_DEFAULT );
    	// Carries the filename only, not the status.
    	statusNotification.putExtra( FILENAME_EXTRA, filename );
    	broadcastManager.sendBroadcast( statusNotification );	
	}
	
	// ******************************************************
	static Intent createLoadIntent( Context context, String filename )
	{
	    Intent serviceIntent;
	    
	    // Builds an explicit intent for this service carrying LOAD_ACTION.
	    serviceIntent = new Intent( LOAD_ACTION, null, context, Audio498071_PlaylistManager.class );
	    serviceIntent.putExtra( FILENAME_EXTRA, filename );
	    // A max age of 0 makes loadPlaylist accept a playlist of any age.
	    serviceIntent.putExtra( MAX_AGE_EXTRA, 0L );
	    
	    return serviceIntent;
	}
}
