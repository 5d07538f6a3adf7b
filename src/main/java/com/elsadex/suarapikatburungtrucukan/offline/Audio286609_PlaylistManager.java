/*
 * Runs playlist jobs in the background and reports each outcome by broadcast intent.
 * onHandleIntent handles LOAD, EXPAND and SAVE actions one at a time on the worker thread. LOAD
 * reads a file through a PlaylistLoader and checks its age. EXPAND rebuilds the held playlist with
 * tracks from four string-array resources, and SAVE writes the held playlist to a file. The static
 * loadedPlaylist is the state these jobs share: LOAD and EXPAND set it, and EXPAND and SAVE read
 * it, so those two need an earlier LOAD or setLoadedPlaylist. Every status change is also mirrored
 * into SharedPreferences for the static query helpers, and a CANCEL intent flags whichever loader
 * or builder is running.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio286609_PlaylistManager extends IntentService {

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; later EXPAND and SAVE jobs and other components read it from here.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save and read from the main thread by onStartCommand and onDestroy
     * to cancel the job in progress.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and cleared by nothing shown, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelRequested;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio286609_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Reads the status that setStatus stored under the same preferences name, falling back to
     * UNKNOWN when the key is absent; valueOf throws if the stored text is not a constant of
     * PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
                "com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            ps = PlaylistStatus.valueOf(status);
        }
        return ps;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND job is between its start and its final status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads the {@link Playlist} instance stored at "filename" and with a maximum age of
     * "maxAgeMillisecs".
     * <p/>
     * The "maxAgeMillisecs" parameter indicate the max age for a valid playlist (a zero or negative
     * value means no limits). If the difference between system clock and the file's timestamp is
     * greater than "maxAgeMillisecs", the file is considered to be STALE.
     *
     * @param filename        The name of the file to read.
     * @param maxAgeMillisecs The maximum age (in milliseconds)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null unless the file is read completely and is fresh; every other outcome is
        // reported through the status alone.
        Playlist result = null;
        this.fileStore = new Playlist.PlaylistLoader();
        if (this.fileStore != null) {
            try {
                // Taken before the blocking read, so the file's age is measured from the moment
                // reading began.
                long startTime = System.currentTimeMillis();
                this.fileStore.readFile(this, filename);
                // Check (after each blocking method) if the process has been cancelled. If so, stop everything.
                if (!this.fileStore.isCancelled() && !this.fileStore.hasFailed()) {
                    // Example: timestamp 1,000 and startTime 90,000 give 89,000 ms, which is
                    // within the default 86,400,000, so the file counts as FRESH. A timestamp
                    // later than startTime gives a negative delta and counts as STALE unless the
                    // limit is zero or negative.
                    long deltaTime = startTime - this.fileStore.timestamp;
                    if (maxAgeMillisecs <= 0 || (deltaTime >= 0 && deltaTime <= maxAgeMillisecs)) {
                        // If file is not older than "maxAgeMillisecs", return it as a FRESH file.
                        result = this.fileStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // If file is older than "maxAgeMillisecs", consider it as a STALE file.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.fileStore.hasFailed()) {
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
     * Method used to save a Playlist to the file named "filename".
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING report
        // at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.fileStore = new Playlist.PlaylistLoader(playlist);
            if (this.fileStore == null) {
                return;
            }
            try {
                this.fileStore.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here keeps a successful save from falling through to the error report
                // below.
                return;
            } catch (IOException e) {
                // After the catch, control falls through to ERROR_SAVING and an error broadcast.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the current operating status ("status" member variable) of this service on
     * SharedPreferences (for additional persistence).
     *
     * @param status The new PlaylistStatus value.
     */
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously, so a receiver that calls getStatus after one of the
        // broadcasts that follow already sees the new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so every caller sets the failure status before calling this;
     * filename and playlist id are attached only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio286609_PlaylistManager() {
        super("Audio286609_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so its file write is not interrupted; a pending or
        // running load is marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.fileStore != null && (this.fileStore.isPending() || this.fileStore.isRunning())) {
                this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here because onStartCommand runs on the main thread while a job
            // may still be running on the worker thread; onHandleIntent only polls the flags this
            // sets.
            if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelRequested = true;
                if (this.fileStore != null) {
                    this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still queued, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads an intent and do what it's asked to (load, save, expand playlist).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILENAME");
                // The default maximum age of 86,400,000 ms is one day.
                long maxAgeMillisec = intent.getLongExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist result = this.loadPlaylist(filename, maxAgeMillisec);
                    // Do not return any data if this process has been cancelled.
                    if (this.cancelRequested || (this.fileStore != null && this.fileStore.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (result != null) {
                        if (result != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers can fetch it at once with
                            // getLoadedPlaylist.
                            Audio286609_PlaylistManager.loadedPlaylist = result;
                            resultIntent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(resultIntent);
                        }
                    } else {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                        resultIntent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.STATUS", this.status.name());
                        resultIntent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(resultIntent);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without any file
                    // access.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = Audio286609_PlaylistManager.loadedPlaylist;
                Playlist result = null;
                int filesResId;
                int titlesResId;
                int descrResId;
                int typesResId;
                String filename;
                boolean saveAfterExpanding;
                if (basePlaylist != null) {
                    // A missing extra leaves 0, which names no resource, so the getStringArray
                    // call for it would throw.
                    filesResId = intent.getIntExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descrResId = intent.getIntExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set it still
                    // reaches savePlaylist, which rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // Checked before building so a CANCEL that arrived during an earlier job stops
                // this one without touching resources.
                if (this.cancelRequested) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Only id, name, description, language, category and coverImage come from
                        // the base playlist; the tracks come from the four resource arrays.
                        this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descrResId);
                            String[] types = resources.getStringArray(typesResId);
                            this.expander.description = basePlaylist.description;
                            this.expander.language = basePlaylist.language;
                            this.expander.category = basePlaylist.category;
                            this.expander.coverImage = basePlaylist.coverImage;
                            result = this.expander.addTracks(files, titles, descriptions, types)
                            .build();
                        }
                    }
                }
                // Checked again after the blocking build, since a CANCEL can arrive while
                // addTracks is running.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, basePlaylist.id);
                    return;
                } else if (result != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    if (result != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the held playlist before broadcasting, so a later SAVE writes
                        // the expanded version.
                        Audio286609_PlaylistManager.loadedPlaylist = result;
                        resultIntent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        sendBroadcast(resultIntent);
                    }
                    // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(result, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, basePlaylist.id);
                }
            } else if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.action.SAVE".equals(action)) {
                // With no loaded playlist, savePlaylist reports ERROR_SAVING and the filename.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio286609_PlaylistManager.loadedPlaylist;
                String filename = intent.getStringExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
            } else if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.action.CANCEL".equals(action)) {
                // Already acted on in onStartCommand; nothing is left to do on the worker thread.
                return;
            }
        }
    }

}
