/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * by broadcast. onHandleIntent picks a path by action. Load reads a file through
 * Playlist.PlaylistLoader and checks its age. Expand builds a new playlist from the static current
 * one plus string-array resources, and save writes the current playlist back through a loader.
 * Each step records a PlaylistStatus in the volatile field and in shared preferences, so the
 * static helpers can query progress from any ContextWrapper. Cancel requests are acted on in
 * onStartCommand, which sets the cancelled flag and stops the active loader or expander.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio286574_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD_PLAYLIST = "com.elsadex.suarapikatburungtrucukan.offline.Audio286574.PlaylistManager.action.LOAD";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILENAME";
    public static final String ACTION_EXPAND_PLAYLIST = "com.elsadex.suarapikatburungtrucukan.offline.Audio286574.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_SAVE_PLAYLIST = "com.elsadex.suarapikatburungtrucukan.offline.Audio286574.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST = "com.elsadex.suarapikatburungtrucukan.offline.Audio286574.PlaylistManager.action.CANCEL";
    public static final String EXTRA_STATUS = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String ACTION_PLAYLIST_LOADED = "com.elsadex.suarapikatburungtrucukan.offline.Audio286574.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.elsadex.suarapikatburungtrucukan.offline.Audio286574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.elsadex.suarapikatburungtrucukan.offline.Audio286574.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.elsadex.suarapikatburungtrucukan.offline.Audio286574.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.elsadex.suarapikatburungtrucukan.offline.Audio286574.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives any one service instance; it is replaced only by a successful load or
     * expand, and it is what the save and expand paths read.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    /**
     * Holds the last value given to writeStatus; broadcasts copy it into EXTRA_STATUS, and
     * onDestroy reads it on another thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

	// The file name and mode (MODE_PRIVATE) must match writeStatus.
	final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.elsadex.suarapikatburungtrucukan.offline.Audio286574.PlaylistManager", MODE_PRIVATE);

	if (prefs != null) {
	    if (prefs.contains("STATUS")) {
		newStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	}

	return newStatus;
    }

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, which is why these
     * three fields are volatile.
     */
    private volatile boolean cancelled;
    /**
     * Reused by both loadPlaylist and savePlaylist, so it refers to whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio286574_PlaylistManager() {
	super("Audio286574_PlaylistManager");
    }

    @Override
    public void onCreate() {
	super.onCreate();
    }

    @Override
    public void onDestroy() {
	// The loader is marked cancelled only when status is not SAVING, so a loader holding a
	// playlist being written is left alone.
	if (status != PlaylistStatus.SAVING) {
	    if (playlistLoader != null) {
		if (playlistLoader.isPending() || playlistLoader.isRunning()) {
		    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	    }
	}

	if (playlistExpander != null) {
	    if (playlistExpander.isPending() || playlistExpander.isRunning()) {
		playlistExpander.cancel();
	    }
	}

	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_LOAD_PLAYLIST.equals(action)) {
		writeStatus(PlaylistStatus.LOADING);

		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Default maximum age is one day.
		final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

		// A null or empty filename skips reading and reports ERROR_LOADING, with the filename
		// extra left off when it is null.
		if (filename != null && !"".equals(filename)) {
		    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

		    // A result is reported only if no cancel flag, loader cancellation or expander
		    // cancellation was seen; otherwise the load counts as CANCELLED_LOADING.
		    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
			if (playlist != null) {
			    if (playlist != null) {
				final Intent newIntent = new Intent();
				newIntent.setAction(ACTION_PLAYLIST_LOADED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast goes out, so receivers calling getCurrentPlaylist
				// already see the loaded playlist.
				currentPlaylist = playlist;
				newIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(newIntent);
			    }
			}
			else {
			    // EXTRA_STATUS here is whatever loadPlaylist wrote: STALE, NOT_FOUND or
			    // ERROR_LOADING.
			    final Intent newIntent = new Intent();
			    newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    newIntent.putExtra(EXTRA_STATUS, status.name());
			    newIntent.putExtra(EXTRA_FILENAME, filename);
			    sendBroadcast(newIntent);
			}
		    }
		    else {
			writeStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		    }
		}
		else {
		    writeStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		}
	    }
	    else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
		writeStatus(PlaylistStatus.EXPANDING);

		// Takes a local copy so the source cannot change while this intent builds from it.
		final Playlist cPlaylist = currentPlaylist;
		Playlist expandedPlaylist = null;

		if (cPlaylist != null) {
		    final String srcPlaylistId = cPlaylist.id;

		    // All four ids must name string-array resources; a missing extra gives 0, which
		    // getStringArray cannot resolve.
		    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    final int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // An empty filename turns saving off, but a null one does not: with the flag true it
		    // reaches savePlaylist, which then reports ERROR_SAVING.
		    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		    // onStartCommand sets this flag before the intent gets here, so a cancel sent earlier
		    // stops expansion before any resources are read.
		    if (cancelled) {
			writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, cPlaylist.id);
			return;
		    }
		    else if (cPlaylist != null) {
			final Resources resources = getResources();
			if (resources != null) {
			    playlistExpander = new Playlist.PlaylistBuilder(cPlaylist.id, cPlaylist.name);
			    if (playlistExpander != null) {
				final String[] files = resources.getStringArray(filesResId);
				final String[] names = resources.getStringArray(namesResId);
				final String[] descriptions = resources.getStringArray(descriptionsResId);
				final String[] trackTypes = resources.getStringArray(trackTypesResId);

				// Copies the source metadata so the expanded playlist keeps the source's id, name,
				// description, thumbnail, category and version.
				playlistExpander.description = cPlaylist.description;
				playlistExpander.thumbnail = cPlaylist.thumbnail;
				playlistExpander.category = cPlaylist.category;
				playlistExpander.version = cPlaylist.version;

				expandedPlaylist = playlistExpander.addTracks(files, names, descriptions, trackTypes).build();
			    }
			}
		    }

		    // A builder cancelled during build counts as cancelled even if it produced a playlist.
		    if (playlistExpander != null && playlistExpander.isCancelled()) {
			writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, srcPlaylistId);
		    }
		    else if (expandedPlaylist != null) {
			// EXPANDED is written first; an optional save then moves status on to SAVED or
			// ERROR_SAVING.
			writeStatus(PlaylistStatus.EXPANDED);

			if (expandedPlaylist != null) {
			    final Intent newIntent = new Intent();
			    newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    currentPlaylist = expandedPlaylist;
			    newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    sendBroadcast(newIntent);
			}

			if (saveAfterExpanding) {
			    savePlaylist(expandedPlaylist, filename);
			}
		    }
		    else {
			writeStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, srcPlaylistId);
		    }
		}
		else {
		    // With no current playlist there is nothing to expand, so the error carries neither a
		    // filename nor an id.
		    writeStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    }
	    else if (ACTION_SAVE_PLAYLIST.equals(action)) {
		// Written before savePlaylist runs, so onDestroy already sees SAVING; a null
		// currentPlaylist ends as ERROR_SAVING.
		writeStatus(PlaylistStatus.SAVING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(currentPlaylist, filename);
	    }
	    else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
		// Cancelling is handled in onStartCommand.
	    }
	}
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while
     * another intent is being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_CANCEL_PLAYLIST.equals(action)) {
		cancelled = true;
		if (playlistLoader != null) {
		    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null) {
		    playlistExpander.cancel();
		}

		stopSelf();
	    }
	}

	// The superclass still queues the cancel intent, and onHandleIntent ignores it.
	return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
	Playlist playlist = null;
	playlistLoader = new Playlist.PlaylistLoader();
	if (playlistLoader != null) {
	    try {
		// Captured before reading, so time spent reading the file does not count toward the age.
		final long now = System.currentTimeMillis();

		playlistLoader.readFile(this, filename);
		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
		    final long age = now - playlistLoader.timestamp;
		    // With maxAge 86400000 and a timestamp 3600000 ms before now, age is 3600000, so the
		    // playlist is FRESH. A maxAge of zero or less skips the check, and a timestamp later
		    // than now gives a negative age, which is STALE.
		    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
			playlist = playlistLoader.toPlaylist(this);
			writeStatus(PlaylistStatus.FRESH);
		    }
		    else {
			writeStatus(PlaylistStatus.STALE);
		    }
		}
		else if (playlistLoader.hasFailed()) {
		    writeStatus(PlaylistStatus.ERROR_LOADING);
		}
	    }
	    catch (final FileNotFoundException e) {
		writeStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (final IOException e) {
		e.printStackTrace();
		writeStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}

	return playlist;
    }

    private void savePlaylist(final Playlist playlist, String filename) {
	if (playlist == null || filename == null || "".equals(filename)) {
	    writeStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);

	    return;
	}

	writeStatus(PlaylistStatus.SAVING);

	// Replaces the shared loader with one wrapping the playlist to write.
	playlistLoader = new Playlist.PlaylistLoader(playlist);
	if (playlistLoader != null) {
	    try {
		playlistLoader.writeFile(this, filename);
		// SAVED is written, and the broadcast sent, only if writeFile returns without throwing.
		writeStatus(PlaylistStatus.SAVED);

		final Intent newIntent = new Intent();
		newIntent.setAction(ACTION_PLAYLIST_SAVED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(newIntent);
	    }
	    catch (final IOException e) {
		e.printStackTrace();
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	    }
	}
    }

    private void writeStatus(PlaylistStatus aStatus) {
	// The field is set first so that any broadcast built right after carries the new status.
	status = aStatus;

	SharedPreferences prefs = getSharedPreferences("com.elsadex.suarapikatburungtrucukan.offline.Audio286574.PlaylistManager", MODE_PRIVATE);
	if (prefs != null) {
	    final SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString("STATUS", aStatus.name());
		// commit writes synchronously, so readStatus called elsewhere sees the value once this
		// returns.
		editor.commit();
	    }
	}
    }

    /**
     * EXTRA_STATUS comes from the field, so callers write the failing status before calling this;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, final String playlistId) {
	final Intent intent = new Intent();
	intent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_STATUS, status.name());

	if (filename != null) {
	    intent.putExtra(EXTRA_FILENAME, filename);
	}

	if (playlistId != null) {
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}

	sendBroadcast(intent);
    }

    //
    // Convenience methods for checking the stored status.
    //
    static boolean isExpanding(ContextWrapper cw) {
	return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reflects the persisted status, which can be left over from a service instance that has
     * already stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
	final PlaylistStatus status = readStatus(cw);
	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
	final PlaylistStatus status = readStatus(cw);
	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
