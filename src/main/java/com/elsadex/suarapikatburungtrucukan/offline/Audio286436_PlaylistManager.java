/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome by broadcast. Every step goes through setStatus, which keeps the status in a field and
 * commits it to shared preferences, so other components can poll it with readStatus and the is*
 * helpers. LOAD reads a file and checks its age, EXPAND rebuilds the static currentPlaylist from
 * string-array resources and can then save it, and SAVE writes currentPlaylist to a file. CANCEL
 * acts in onStartCommand on the main thread, flagging the service and cancelling whichever loader
 * or builder is in flight.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio286436_PlaylistManager extends IntentService
{
	/**
	 * Preferences file holding the single "STATUS" key written by setStatus and read by
	 * readStatus.
	 */
	public static final String PREFS_NAME = "com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager";
	
	public static final String ACTION_EXPAND = "com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.action.SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILENAME"; 
	public static final String EXTRA_STATUS = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance; LOAD and EXPAND replace it, EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by ACTION_CANCEL and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Kept in fields, not locals, so onStartCommand and onDestroy can cancel the object currently
	 * working.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder expander;
	
	public Audio286436_PlaylistManager()
	{
		super("Audio286436_PlaylistManager");//named thread
	}
	
	//an intentservice differs from a plain Service in that it 
	//handles each intent on a worker thread

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * Retrieve currently loaded/last-loaded playlist from static variable
	 * 
	 * @return
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Read a playlist file; returns null if it is missing, stale, cancelled or unreadable
	 * @param filename
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// A new loader for every read, published to the field before reading so a cancel can reach
		// it mid-read.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// Captured before the read, so time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();
				playlistStore.readFile(this, filename);
				// A cancelled read returns null and leaves the status the caller set; a failed read
				// returns null with ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					//check loaded playlist data file to see if it is stale
					Playlist loaded = null;
					// Example: maxAge 86400000 and a timestamp 25 hours old give age 90000000 >
					// maxAge, so STALE and null; a future timestamp (negative age) is also stale;
					// maxAge <= 0 skips the check.
					long playlistAge = now - playlistStore.timestamp; 
					if (maxAge > 0 && ((playlistAge < 0) || (playlistAge > maxAge)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						//playlist data can be loaded and isn't stale
						loaded = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					
					return loaded;
				}
				else if (playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Reached after a cancelled or failed read or an exception; the status set above says
		// which.
		return null;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;//default

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Null playlist, null filename or empty filename all skip the write and end in ERROR_SAVING
	 * plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
			{
				return;
			}
			try
			{
				playlistStore.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here keeps a successful save out of the failure path below; an
				// IOException falls through to it.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
					
			}
		}
		
		//save failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call from another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);		
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}
	
	/**
	 * A loader is left running while a save is in progress, so the write is not interrupted; a
	 * pending or running builder is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null)
				if (playlistStore.isRunning() || playlistStore.isPending())
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		super.onDestroy();		
	}
	
	/**
	 * A request to cancel is sent with the ACTION_CANCEL intent
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the running request.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();//destroy when done
			}
		}
		// The CANCEL intent is still queued; onHandleIntent later reaches its branch and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from any other  
	 * application logic.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded first so pollers see work in progress, even for a missing
				// filename.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 86400000 ms, that is 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename != null && !"".equals(filename))
				{
					Playlist loaded = loadPlaylist(filename, maxAge);
					
					// Any of three cancel sources suppresses the result broadcast and reports
					// CANCELLED_LOADING instead.
					if (!cancelRequested && 
							!(playlistStore != null && playlistStore.isCancelled()) &&
							!(expander != null && expander.isCancelled()))
					{
						
						if (loaded != null)
						{
							if (loaded != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The static playlist is replaced only on a successful,
								// uncancelled load.
								currentPlaylist = loaded;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}//if loaded playlist
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}//if needs to cancel before broadcasting
				}
				else
				{
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}//if filename passed for loading
			}//load playlist
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once so the static can change without affecting this expand.
				Playlist source = currentPlaylist;
				if (source != null)
				{
					Playlist loaded = null;
					String playlistId;
					int playlistFilesRes, playlistTitlesRes,
						playlistDescsRes, playlistTypesRes;
					Resources res;
					boolean saveAfterExpanding;//false unless user-requested
					String filename;
					
					playlistId = source.id;
					// A missing extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException.
					playlistFilesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					playlistTitlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					playlistDescsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					playlistTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test, and
					// savePlaylist then ends in ERROR_SAVING.
					saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before building, so a cancel that arrived earlier avoids the
					// resource reads.
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null)
					{
						res = getResources();
						
						if (res != null)
						{
							// Stored in the field so onStartCommand or onDestroy can cancel the
							// build.
							expander = new Playlist.PlaylistBuilder(source.id, source.name);
							if (expander != null)
							{
								String[]
									files = res.getStringArray(playlistFilesRes),
									titles = res.getStringArray(playlistTitlesRes),
									descriptions = res.getStringArray(playlistDescsRes),
									trackTypes = res.getStringArray(playlistTypesRes);
								
								// The rebuilt playlist keeps the source playlist's metadata; only
								// its tracks come from the four arrays.
								expander.description = source.description;
								expander.ownerId = source.ownerId;
								expander.author = source.author;
								expander.createdAt = source.createdAt;
		
								loaded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}//if resources
					}//if need to cancel or currentPlaylist not null

					// A cancelled builder wins over any result it may have returned.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (loaded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (loaded != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers get EXPANDED, with the new id, before any SAVED or save
							// error broadcast.
							currentPlaylist = loaded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
							sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							// savePlaylist replaces the EXPANDED status with SAVING, then SAVED or
							// ERROR_SAVING.
							savePlaylist(loaded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}//if playlist expanded
				}
				else
				{
					// With no current playlist there is no id to report, so both extras are left
					// out.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}//if currentPlaylist not null
			}//expand playlist
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds when this runs; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist toSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(toSave, filename);
			}//if save playlist
			else if (ACTION_CANCEL.equals(action))
				;
		}//if intent not null
	}//onHandleIntent
}//class Audio286436_PlaylistManager
