/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts with CATEGORY_DEFAULT. Progress is kept in a
 * volatile field and also committed to private SharedPreferences under "STATUS", so other
 * components can poll it through the static getters. A loaded or expanded playlist goes into the
 * static currentPlaylist, which EXPAND and SAVE then read, so LOAD (or setCurrentPlaylist) must
 * come first. CANCEL is acted on in onStartCommand on the main thread, so it reaches work already
 * queued or running.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio286459_PlaylistManager extends IntentService {
    static final String SHARED_PREFS = "com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager";

    static final String ACTION_LOAD = "com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours; it is used when a LOAD intent carries no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The next three fields are written on the worker thread and read from onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set by CANCEL, this flag is never cleared, so later intents handled by the same service
     * instance also see it as true.
     */
    private volatile boolean cancelled;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static and shared by every instance and caller; it is replaced only after a successful load
     * or expand.
     */
    private static Playlist currentPlaylist;
        
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
        
    /**
     * Reads the committed status rather than the instance field, so it works without a running
     * service and returns UNKNOWN if nothing was stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusCopy = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        
        if(prefs != null && prefs.contains("STATUS")){
            statusCopy = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
                                        
        return statusCopy;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
        
    /**
     * Commits synchronously so that getStatus, called right afterwards from another component,
     * already sees the new value. broadcastError reads the field, so the status must be set before
     * any error broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if(prefs != null){
            Editor editor = prefs.edit();
            if(editor != null){
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    public Audio286459_PlaylistManager() {
        super("Audio286459_PlaylistManager");        
    }    
    
    /**
     * Returns a playlist only when the file was read and its timestamp is young enough; otherwise
     * it returns null and leaves the reason in status. If the loader reports cancelled without
     * failing, no status is set here and the caller detects the cancellation.
     */
    private Playlist loadPlaylist(String filename, long timeout) {
        Playlist result = null;

        store = new Playlist.PlaylistLoader();
        if(store != null){                                                     
            try {
            	// The time is taken before reading, so age is measured from the start of the load,
            	// not its end.
            	long now = System.currentTimeMillis();
            	
                store.readFile(this, filename);
                
                // skip building the playlist if loading was cancelled or failed
                if(!store.isCancelled() && !store.hasFailed()){
                	long age = now - store.timestamp;
                	
                	// A timeout of zero or less turns the age check off. Example: timeout 86400000
                	// and a timestamp 1000 ms before now gives age 1000, which is FRESH. A
                	// timestamp later than now gives a negative age, which is STALE.
                	if(timeout <= 0 || (age >= 0 && age <= timeout)){
                        result = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                    	setStatus(PlaylistStatus.STALE);
                    }
                } else if(store.hasFailed()){
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    /**
     * A null or empty filename skips the write and falls through to ERROR_SAVING. An IOException
     * from writeFile does the same.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if(currentPlaylist != null && filename != null && !"".equals(filename)){
        	setStatus(PlaylistStatus.SAVING);
        	
            store = new Playlist.PlaylistLoader(currentPlaylist);
            if(store != null){                            
                try {
                	store.writeFile(this, filename);
                	setStatus(PlaylistStatus.SAVED);
                	
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    
                    i.addCategory(Intent.CATEGORY_DEFAULT);                        
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                    // Returning here keeps the error status and the error broadcast below from
                    // overriding a successful save.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();                                                    
                }
            }                                        
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when non-null, so receivers must handle
     * their absence.
     */
    private void broadcastError(String filename, String playlistId){
        Intent i = new Intent();
          
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        
        if(filename != null){
            i.putExtra(EXTRA_FILENAME, filename);
        }
        
        if(playlistId != null){
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        sendBroadcast(i);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();                    
    }
        
    @Override
    public void onDestroy() {
    	// While status is SAVING, the loader is left alone, so a write in progress is not marked
    	// cancelled when the service is destroyed.
    	if(status != PlaylistStatus.SAVING && store != null){
    		if(store.isPending() || store.isRunning()){
    			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	
    	if(expander != null){
    		if(expander.isPending() || expander.isRunning()){
    			expander.cancel();
    		}
    	}        	
    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {                              
        if(intent != null){
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {   
            	cancelled = true;
            	
            	if(store != null){
            		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	
            	if(expander != null){
            		expander.cancel();
            	}        	
            	
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }        
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {            
            String action = intent.getAction();
            
            // Status is LOADING until loadPlaylist or the branches below replace it.
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long timeout = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                
                // An empty or missing filename is reported as ERROR_LOADING without touching the
                // file system.
                if(filename == null || "".equals(filename)){
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                	playlist = loadPlaylist(filename, timeout);
                	
                	// Cancellation can arrive through any of three routes (the flag, the loader,
                	// or a leftover builder from an earlier EXPAND), and it takes priority over
                	// whatever loadPlaylist returned.
                	if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())){                	
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                	} else {
                        // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        if(playlist == null){                    
                            Intent i = new Intent();
                        
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        } else if(playlist != null) {
                            Intent i = new Intent();
                        
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The static playlist is set before the broadcast, so receivers can
                            // read it through getCurrentPlaylist; the intent itself carries only
                            // the filename.
                            currentPlaylist = playlist;
                            
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                final Playlist currentPlaylist = Audio286459_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                if(currentPlaylist != null){
                	playlistId = currentPlaylist.id;
                	
                	// A missing extra yields id 0, for which Resources.getStringArray throws
                	// Resources.NotFoundException.
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                
	                boolean saveAfterExpanding = false;
	                
	                // A null filename passes this test, so the save flag is still read;
	                // savePlaylist then rejects the null name with ERROR_SAVING.
	                if(!"".equals(filename)){
	                	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                }
	
	                if(cancelled){
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, currentPlaylist.id);
	                	return;
	                } else {                                    
	                    if(currentPlaylist != null){
                        	Resources rsrcs = getResources();
                        	if(rsrcs != null){
        	                    // The builder receives the id and name, and the next lines copy
        	                    // the remaining metadata, so the expanded playlist keeps the
        	                    // original identity.
        	                    expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
        	                    if(expander != null){
        	                        String[] filesArr = rsrcs.getStringArray(filesResId);                            
        	                        String[] titlesArr = rsrcs.getStringArray(titlesResId);
        	                        String[] descriptionsArr = rsrcs.getStringArray(descriptionsResId);
        	                        String[] trackTypesArr = rsrcs.getStringArray(trackTypesResId);
        	                        
        	                        expander.description = currentPlaylist.description;
        	                        expander.annotation = currentPlaylist.annotation;
        	                        expander.creator = currentPlaylist.creator;
        	                        expander.imageLocation = currentPlaylist.imageLocation;
        	                                                        		                        
        	                        playlist = expander.addTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
        	                    }
                        	}
	                    }
	                }
	
	                // A cancel received during building is checked before the result, so a partly
	                // built playlist is discarded.
	                if(expander != null && expander.isCancelled()){
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                } else {
	                    if(playlist != null){        
	                    	setStatus(PlaylistStatus.EXPANDED);
	                    	
        	                if(playlist != null){
        	                    Intent i = new Intent();
        	                
        	                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	                    
        	                    i.addCategory(Intent.CATEGORY_DEFAULT);
        	                    
        	                    // The expanded playlist replaces the static one before the
        	                    // broadcast, which carries only its id.
        	                    Audio286459_PlaylistManager.setCurrentPlaylist(playlist);
        	                    
        	                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	                    sendBroadcast(i);
        	                }
        	                
        	                // Saving runs after the EXPANDED broadcast, so status moves on to
        	                // SAVING and then SAVED or ERROR_SAVING.
        	                if(saveAfterExpanding){
        	                    this.savePlaylist(playlist, filename);
        	                }
	                    } else {
	                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    	broadcastError(null, playlistId);
	                    }
	                }
                	            		                            
                } else {
                	// There is no current playlist to expand, so the error broadcast carries
                	// neither id nor filename.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again itself; setting it here makes the status visible
            	// even when savePlaylist rejects its inputs at once.
            	setStatus(PlaylistStatus.SAVING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio286459_PlaylistManager.getCurrentPlaylist(), filename);   
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }    
}
