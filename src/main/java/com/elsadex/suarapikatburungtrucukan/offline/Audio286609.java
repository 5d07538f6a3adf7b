/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, while keeping a
 * bound AudioCacheService's per-track cache state in step with what is playing. The playlist is
 * either built directly from resource arrays or loaded, expanded and saved by the
 * Audio286609_PlaylistManager service, whose results arrive as broadcasts and are handed over
 * through that manager's static loaded-playlist slot. onStart binds both services and registers
 * the receivers, and onStop undoes all of it, so every service and receiver reference is valid
 * only between those two callbacks. Playback broadcasts update the title, seek bar and play/pause
 * buttons, and each state change starts a CacheSyncTask. A per-track context menu sets ringtone,
 * notification or alarm sounds after a permission flow, shares text and shows a track-info dialog
 * filled by background metadata tasks, while shuffle and repeat modes persist in shared
 * preferences and are applied to both the local and the service playlist.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import android.app.Dialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

import com.elsadex.suarapikatburungtrucukan.offline.AudioService.PlaybackState;
import com.elsadex.suarapikatburungtrucukan.offline.CacheItem.CacheState;
import com.elsadex.suarapikatburungtrucukan.offline.Playlist.RepeatMode;
import com.elsadex.suarapikatburungtrucukan.offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the shuffle and repeat
 * indicators, and it serves AudioListAdapter both as the row click target and as the builder of
 * each row's context menu.
 */
public class Audio286609 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuCreator {

    // ~ Static fields/initializers ---------------------------------------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared by every instance of this activity and consulted only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private static boolean isFirstRun = true;

    // ~ Inner classes ----------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Reacts to the playback broadcasts registered in onStart and mirrors them onto the
         * controls; nothing here talks back to the service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist is this screen's playlist, so
            // playback started from another list cannot overwrite this title, seek bar or buttons.
            if (isPlayingPlaylist()) {
                if ("com.elsadex.suarapikatburungtrucukan.offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.STATE");
                    intent.getIntExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant, and NullPointerException when the STATE extra is
                    // missing.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is loading: take its text from the service, show the pause
                        // button, stop the paused-time blinking and reset the progress to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            // The blink timer leaves the time view in whichever visibility it last
                            // toggled, so after stopping it the view is forced visible, or it
                            // could stay hidden.
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        // seekBar is nulled in onStop, so it is looked up again here before the
                        // reset to zero.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop only when it is not already the
                            // no-track text, leaving that placeholder in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Pausing starts the blink timer, whose runnable alternates the
                        // current-time view between visible and invisible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change launches a fresh CacheSyncTask so cache rows reflect the
                    // new playback state; activity must be assigned before execute because
                    // doInBackground reads it. The previous task reference is replaced, not
                    // cancelled.
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Audio286609.this;
                    cacheSyncTask.execute();
                    // recyclerView is assigned in onCreate, before onStart registers this
                    // receiver.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.elsadex.suarapikatburungtrucukan.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.elsadex.suarapikatburungtrucukan.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no-track string. Otherwise, while the
                    // service is stopped and the current title is not that placeholder, the title
                    // is blanked instead of showing the new text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                               audioService.getState() == PlaybackState.Stopped &&
                               statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.elsadex.suarapikatburungtrucukan.offline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.elsadex.suarapikatburungtrucukan.offline.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without a message leaves
                    // the title unchanged.
                    String errorText = intent.getStringExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the results of the load, expand, save and error requests sent by loadPlaylist,
         * expandPlaylist and savePlaylist; the playlist itself comes from
         * Audio286609_PlaylistManager.getLoadedPlaylist rather than from the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced, because afterwards the comparison
                // would be against the new object. No service gives false, a service with no
                // playlist gives true, and otherwise the result is whether the service holds the
                // old playlist.
                boolean wasPlayingPlaylist = true;
                if (audioService == null) {
                    wasPlayingPlaylist = false;
                } else if (audioService.getPlaylist() != null) {
                    wasPlayingPlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // Modes stored in preferences override whatever the loaded playlist carried, so
                // the user's toggles survive a reload.
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio286609_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before refreshPlaylistView so the new playlist already
                    // carries the service's current index and player state when the adapter draws
                    // it.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Writes the freshly loaded playlist back through the manager, which also
                    // publishes it again as the loaded playlist.
                    savePlaylist();

                    if (wasPlayingPlaylist) {
                        // The service takes the new object only if it was already playing this
                        // list; a service on another list keeps its own playlist.
                        audioService.setPlaylist(playlist);
                        // Every setPlaylist call in this class is followed by resetting
                        // startIndex to 0. Keep that pairing when adding new hand-overs.
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // The service connection can arrive before the playlist does, so a paused
                    // state is checked again here to start the blinking time.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so the tracks are rebuilt from the resource arrays;
                // the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as for a loaded playlist, except that it does not save here (the
                // expand request already asks the manager to save) and it hides the refresh
                // spinner even when no playlist was produced.
                boolean wasPlayingPlaylist = true;
                if (audioService == null) {
                    wasPlayingPlaylist = false;
                } else if (audioService.getPlaylist() != null) {
                    wasPlayingPlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
                }

                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio286609_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();

            } else if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING has a visible effect, stopping the spinner; valueOf throws
                // if the status name is not a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs one pass over the playlist off the UI thread, adjusting each track's cache entry to the
     * current playback and connection policy, then refreshes the list on the UI thread if anything
     * changed. A cancelled run stops its loop early and skips the refresh.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio286609 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so this cast holds.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns a java.lang.Boolean.
            boolean changed;
            // Without a playlist or a bound cache service nothing is touched and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Two policy flags steer the pass: whether cached files may be kept as available,
                // and whether queued downloads may start now.
                boolean deleteUnusedItems = ConnectionPolicy.isCacheUsable();
                boolean autoDownload = ConnectionPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() gives isSameAs a non-null item to compare against when
                    // another playlist is playing, so nothing matches as current.
                    AudioItem currentAudioItem = isPlayingThisPlaylist ?
                                                 activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each iteration, so onStop's cancel ends the walk
                    // partway and changed reflects only the tracks seen so far.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentSong = item.isSameAs(currentAudioItem);
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                // An available entry stays available only when the cache is usable
                                // and its file is on disk. Example: cache usable and file present
                                // keeps it; cache usable but file missing, or cache not usable at
                                // all, marks it unavailable and sets changed.
                                if (cacheItem.available
                                        && !(deleteUnusedItems && activity.cachedFileExists(fromUri))) {
                                    this.activity.cacheService.setAvailable(fromUri, false);
                                    changed = true;
                                }

                                CacheState state = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream, using the same
                                // download flags as a plain context-menu download.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isCurrentSong) {
                                        this.activity.cacheService.setStatus(fromUri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status is written even when the cache has no
                            // entry for its URI: streaming gives STREAMING, local playback gives
                            // PLAYING, paused gives PAUSED, and a stopped service leaves it as is.
                            // Each such write sets changed, so every pass during playback
                            // refreshes the list.
                            if (isPlayingThisPlaylist && isCurrentSong) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromUri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service only the availability rule is applied; playback marks
                    // are left alone.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.available
                                        && !(deleteUnusedItems && activity.cachedFileExists(fromUri))) {
                                    activity.cacheService.setAvailable(fromUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService audiocacheservice = activity.cacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }
    }

    // ~ Instance fields --------------------------------------------------------------------------

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved in the
     * instance state and compared with the no-track string to decide when to clear the title.
     */
    private String statusText;
    /**
     * Set when the player connection comes up and cleared in onDestroy; most uses check it for
     * null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means the app label resource has not been looked up yet; onCreate fills it and the share
     * fallback uses it.
     */
    int appLabelResId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a sound request
     * waiting on a permission; -1 means none. Both survive recreation through the saved state.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The control views are looked up lazily; trackTitleView and seekBar are nulled in onStop, and
     * trackTitleView also in playTrackAt, so that the next use finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    /**
     * serviceBound becomes true only once the connection arrives, while serviceStarted marks that
     * bindService was already called; onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created with the activity on the main thread, so runnables posted from background metadata
     * listeners run on the UI thread.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog, filled by showTrackInfo or the metadata listener and
     * restored from the saved state so the dialog can refill after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; a non-null value in the saved state tells onCreate that
     * the progress dialog was open.
     */
    AudioItem pendingTrackItem;
    /**
     * Current metadata fetch, cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when a result arrives.
     */
    MetadataLoadTask trackInfoTask;
    /**
     * Last stream URI recorded for hasNewErrorHtml; it is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastErrorHtml;
    /**
     * True while the track-info dialog should be shown; cleared by its OK button and by cancelling
     * it.
     */
    boolean showingTrackInfo;
    /**
     * One toast is reused so that a new message replaces the text of one still on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and, in secondaryTint, for inactive indicators; applyThemeColors
     * replaces both from onCreate onwards.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    private boolean retainingInstance;
    /**
     * Whether the tracks must be expanded by the playlist manager; it decides the loading path in
     * onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu applies
     * it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is removed when false.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next refresh of the list with a bound service starts track 0; onCreate resets
     * it to false.
     */
    private boolean needsRefresh;
    private boolean serviceStarted = false;
    private int lastRotation = -1;
    private RequestTask pendingCacheLoader;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each tick of the timer flips blinkVisible and shows or hides the current-time view,
     * producing the paused-state blink; the tick interval lives inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each flag gates both adding the context-menu entry and acting on it when chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareOptionVisible = true;

    private PlayerType playerPreference = PlayerType.STREAM;
    /**
     * On connect the activity and service settle on one playlist. If the service holds a non-empty
     * playlist with the same id, the activity adopts the service's object, keeping its index and
     * state; if the service has none or an empty one, it receives ours; a different non-empty
     * playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service
                           .get();
            serviceBound = true;
            updateSeekBar();
            // A service already paused on this list makes the current time blink as soon as the
            // screen binds.
            if (audioService.getState() == PlaybackState.Paused && isPlayingPlaylist() &&
                    blinkTimer != null) {
                blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                }
                // needsRefresh asks for playback of the first track once the service is available,
                // then is cleared so it happens once.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            // Indicators are redrawn from preferences, not from the service, to match the
            // persisted modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(
            ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect the cache service switches to this list's own cache file before the first sync,
     * so that lookups go to the entries for these tracks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service
                           .get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio286609_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio286609.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(
            ComponentName name) {
            cacheServiceBound = false;

            pendingCacheLoader = null;
        }
    };

    private boolean blinkVisible = false;
    /**
     * Polls the service once a second and reschedules itself only while playing, so pausing or
     * stopping ends the loop. A position of -1 resets the label to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song" with artist "A" and album "B" gives
     * "Song (A, B)"; only an album gives "Song (B)"; no extra fields gives "Song". URL items get
     * their URI appended after a space, and an item without a title falls back to its URI or an
     * empty string; the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                if (item.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        } else {
            nowPlayingText = "";
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The three setters below find their view on first use and do nothing when the layout has no
     * such view.
     */
    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The local playlist is reshuffled when switching to SHUFFLE. The service playlist is shuffled
     * too unless hasSameOrder reports that it already matches the local order, so an object shared
     * by both is not shuffled twice. The mode is then committed to preferences under
     * PLAYLIST_MODE, where loadShuffleMode reads it back.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        Playlist audioServicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null ? true : !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getSharedPreferences("com.elsadex.suarapikatburungtrucukan.offline.AudioActivity",
                                        Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint to the active colour and keeps the current drawable; every
     * other mode resets the drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service, the local playlist and the indicator, and is committed
     * under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getSharedPreferences("com.elsadex.suarapikatburungtrucukan.offline.AudioActivity",
                                        Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for a ringtone a phone radio. Only then does SetRingtoneService receive the
     * item, the playlist folder and the sound type; each failed check shows its own toast instead.
     */
    private void setTrackAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem ringtoneItem = null;

                if (playlist.isValidIndex(position)) {
                    ringtoneItem = playlist.getItem(position);
                }

                if (ringtoneItem != null) {
                    if (ringtoneItem.type.isLiveStream()) {
                        Toast.makeText(Audio286609.this,
                                       getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio286609.this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service does the actual file work; its result comes back as the
                        // RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(Audio286609.this, SetRingtoneService.class);
                        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.AUDIO_ITEM",
                                        ringtoneItem);
                        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.RINGTONE_TYPE",
                                        type);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio286609.this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio286609.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio286609.this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the track as current in the local playlist even when nothing else can happen. With an
     * adapter item and a service, it hands the playlist over and sends the play action with
     * TRACK_INDEX; trackTitleView is nulled so the next updateSeekBar pulls the title from the
     * service.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = ((AudioListAdapter) adapter).getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // If the service is not yet bound, the same play intent is used to bind it, and the
            // connection callback then updates the controls.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * The pending fields are stored first so the dialog buttons, onRequestPermissionsResult and a
     * recreated activity can find the request. Without storage permission, the request code (1, 2
     * or 3) doubles as the permission request code; with it, the sound is set at once and the
     * pending state cleared.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                         new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio286609.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // Once answered, the result arrives in onRequestPermissionsResult, which maps the
                // same 1, 2 or 3 to a sound type.
                ActivityCompat.requestPermissions(Audio286609.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
            return;
        }
        else {
            switch (requestType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);

                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the request, then opens the system write-settings screen for this package with
     * request code 50; onActivityResult matches that code and retries the request. Declining or
     * cancelling the dialog drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                                 new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });

        return;
    }

    /**
     * Stored in this activity's own preferences, not the shared AudioActivity file: the first
     * fully visible row (0 when none is), plus the playlist's player state and current index.
     * refreshPlaylistView reads listIndex back to restore the scroll.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The first call creates the adapter with this activity as click listener and menu creator;
     * later calls only swap the playlist in. The list then scrolls to the saved row.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new AudioListAdapter(this, this, this, playlist,
                                               R.layout.audio_list_row_audio286609);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int savedListIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedListIndex);
                }
            }

            // With needsRefresh set, track 0 starts when the service is stopped, or paused on a
            // different playlist; the flag is cleared whether or not playback started.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean isServicePlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylistSame)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Both callers set the playlist field to target before calling, so the equality test compares
     * the service's playlist with the target. A different playlist id returns early, with no state
     * copied and no hand-over.
     */
    private void syncPlaylist(Playlist target) {
        if (audioService != null && target != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(target)) {
                        return;
                    }

                    // The service's index is kept only if it still points at the service's current
                    // item. Otherwise the item is searched for in target, first as an item, then
                    // by URI. Example: current item at index 3 in the service list but at 5 in
                    // target gives 5; not found gives -1, which leaves target's index unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = target.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = target.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    if (target.isValidIndex(trackIndex)) {
                        target.setCurrentIndex(trackIndex);
                    }
                }

                // The player state is copied even when the playlists compare equal, so the adapter
                // shows the service's state.
                target.playerState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only for a non-empty URI whose cache path exists on disk; false whenever no cache
     * service is bound.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Write-settings permission exists only from Android M; older releases are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Audio286609.this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A device with no TelephonyManager is assumed to have telephony; otherwise any phone type
     * other than NONE counts.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null) {
            hasTelephony = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; tapping
     * outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio286609.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * An appColor of -1 takes the foreground colour of the toolbar theme, if one resolves, as the
     * active tint; otherwise appColor is used directly. The inactive tint is derived from the
     * active one under the same theme, and both are applied to the controls, with shuffle and
     * repeat getting the inactive tint until their update methods run.
     */
    private void applyThemeColors(int appColor) {

        if (appColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryTint = ThemeUtils.getForegroundColor(ThemeUtils.themedContext(this, themeId));
            }
        }
        else {
            primaryTint = appColor;
        }
        secondaryTint = primaryTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, themeId), primaryTint);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * The pause button shows only when playing and the service is on this list; in every other
     * case the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds this list, whether it is playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws on a stored name that is not a
     * RepeatMode constant. The fallback chain applies only when no preferences object is returned.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.elsadex.suarapikatburungtrucukan.offline.AudioActivity",
                                            Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.elsadex.suarapikatburungtrucukan.offline.AudioActivity",
                                            Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The playlist is published through the manager's static slot before the intent is sent, since
     * the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.action.SAVE",
                                   null, this, Audio286609_PlaylistManager.class);
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILENAME",
                        "Audio286609_playlist.json");
        Audio286609_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Publishes an empty playlist with the fixed id, the saved modes and this class as owner, then
     * asks the manager to fill it from the four resource arrays and save afterwards. The spinner
     * runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio286609_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio286609/playlist_772184_245788_286609";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio286609_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio286609_track_files);
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio286609_track_titles);
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio286609_track_descriptions);
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio286609_track_types);
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILENAME",
                        "Audio286609_playlist.json");
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The manager answers PLAYLIST_LOADED when the saved file is young enough, or
     * PLAYLIST_NOT_LOADED, which the receiver turns into an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.action.LOAD",
                null, this, Audio286609_PlaylistManager.class);
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILENAME",
                        "Audio286609_playlist.json");
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);

        startService(intent);
    }

    /**
     * The view is looked up fresh each time. The bar is disabled unless the service is on this
     * list. Once prepared, the maximum is the duration, position and total labels come from the
     * service (-1 shows 0:00), and the one-second updater starts if playing. A new listener is set
     * on every call and seeks only for user touches.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Without a menu item yet, the request is remembered and replayed in onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * True for a non-null value that differs from the recorded lastErrorHtml.
     */
    private boolean hasNewErrorHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Can be called from a background listener, so the task references are cleared at once and the
     * dialog work is posted to the UI thread. There the progress dialog is removed, the title
     * becomes the item title plus, when present, the stream's song title after a blank line, and
     * stream statistics fill the Shoutcast section.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio286609.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // LoadResult.empty() marks "no data", so it is treated the same as null.
                    if (result != null && result != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                             lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online text; listener counts and bitrate
                        // follow on separate lines, each formatted by its string resource.
                        trackInfoShoutcast = (result.status != 0 ?
                                              getString(R.string.metadata_status_online) :
                                              getString(R.string.metadata_status_offline)) +
                                             lineSeparator +
                                             getString(R.string.metadata_current_listeners,
                                                       result.currentListeners, result.uniqueListeners) +
                                             lineSeparator +
                                             getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                             lineSeparator +
                                             getString(R.string.metadata_max_listeners, result.maxListeners) +
                                             lineSeparator +
                                             getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    // ~ Methods for/from SuperClass/Interfaces ---------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry uses the action as its group id and the track index as its item id;
        // onContextItemSelected reads them back the same way. The track-info entry is added only
        // when the row has an item, and the ringtone entry needs a phone radio too.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices, such as a row that no longer has a position, are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            String event = getEventName();
            String type = getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio286609_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // With the permission now held, a pending sound request continues into the
        // storage-permission step; without it, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts at its current index, or 0 when
            // there is no playlist; nothing happens before the service connects.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.TRACK_INDEX", playlist != null ?
                                    playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = getEventName();
                    String type = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service is on this list, prev and next go to it; otherwise only the
                // local current index moves and the list is redrawn, without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                                            this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio286609.this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                                            this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio286609.this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist, so it flips the same value
                // that the indicator and menu show.
                if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // The item id is the track index set by onCreateItemContextMenu; -1 means the item is not
        // one of these track entries and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            handled = true;

            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Sound requests first need write-settings permission, then storage
                        // permission; each step stores the pending request so it can resume after
                        // the system screen or dialog.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    intent = null;
                    // A missing playlist or item shows an error toast and no share sheet opens.
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                String shareText = buildNowPlayingText(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                                          AppNameHelper.getAppName(this, appLabelResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(Audio286609.this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio286609.this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem trackToTag = playlist.getItem(trackIndex);
                        if (trackToTag != null) {
                            // Choosing track info only records the item and opens the progress
                            // dialog; onPrepareDialog starts the matching fetch.
                            trackToTag.type.isLiveStream();
                            pendingTrackItem = trackToTag;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Groups 11 and 12 download a cacheable, non-live track, with AUTOPLAY true
                    // for 11 and false for 12. A bound cache service is called directly; otherwise
                    // the request is sent as a DOWNLOAD intent to that service.
                    if (playlist != null) {
                        AudioItem trackToDownload = playlist.getItem(trackIndex);
                        if (trackToDownload != null && trackToDownload.isCacheable()
                                && !trackToDownload.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackToDownload.uri, false, true);
                            }
                            else {
                                intent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.FROM_URI",
                                                trackToDownload.uri);
                                intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem trackToDownload = playlist.getItem(trackIndex);
                        if (trackToDownload != null && trackToDownload.isCacheable()
                                && !trackToDownload.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackToDownload.uri, false, false);
                            }
                            else {
                                intent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.FROM_URI",
                                                trackToDownload.uri);
                                intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackToCancel = playlist.getItem(trackIndex);
                        if (trackToCancel != null) {
                            cacheService.cancelDownload(trackToCancel.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setPlayWhenReady(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setPlayWhenReady(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // Resets the track's saved progress to zero. For the service's current track
                    // it also seeks to 0, and the list is redrawn only when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingTrackFromSpecifiedIndex = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                isPlayingTrackFromSpecifiedIndex = true;
                            }
                        }
                        if (isPlayingTrackFromSpecifiedIndex) {
                            audioService.startIndex = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            isPlayingTrackFromSpecifiedIndex = true;
                        }
                        else {
                            isPlayingTrackFromSpecifiedIndex = false;
                        }
                        if (isPlayingTrackFromSpecifiedIndex) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem trackToDelete = playlist.getItem(trackIndex);
                        if (trackToDelete != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(trackToDelete.uri);
                            }
                            else {
                                intent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.AudioCache.action.DELETE",
                                                    null,
                                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.FROM_URI",
                                                trackToDelete.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;

    }

    /**
     * Sets up controls and the list, restores the saved state, then chooses how the playlist
     * arrives. When the manager is idle, an expandable list is loaded through it and a plain one
     * is built here from the resource arrays. When the manager is busy, its broadcast will deliver
     * the playlist, so only the flags and spinner are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean wasGettingTrackInfo = false;

        setToolbarTitle(R.string.Audio286609_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady relies on when it looks up R.id.music_controls.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton otherControlView = (ImageButton) findViewById(R.id.prev);
        if (otherControlView != null) {
            otherControlView.setOnClickListener(this);
        }
        otherControlView = (ImageButton) findViewById(R.id.next);
        if (otherControlView != null) {
            otherControlView.setOnClickListener(this);
        }
        otherControlView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (otherControlView != null) {
            otherControlView.setOnClickListener(this);
        }
        otherControlView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (otherControlView != null) {
            otherControlView.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppNameHelper.getLabelResId(this);
        }

        // All the saved keys are written in onSaveInstanceState; the two pending values default to
        // -1, meaning no request.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRequestItem", -1);
        }

        needsRefresh = false;
        if (!Audio286609_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio286609_track_types, R.array.Audio286609_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed while the track-info dialog was open or loading, and a
                // day otherwise.
                loadPlaylist(showingTrackInfo || wasGettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A non-expandable list is built synchronously with the same fixed id that
                // expandPlaylist uses, so isSamePlaylist matches it against the service's copy.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio286609/playlist_772184_245788_286609";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Audio286609_track_files,
                        R.array.Audio286609_track_titles, R.array.Audio286609_track_descriptions,
                        R.array.Audio286609_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio286609_track_types, R.array.Audio286609_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a load in progress does not.
            if (Audio286609_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // getDefaultDisplay may return null, in which case lastRotation keeps -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog. Cancelling the progress
     * dialog cancels a running fetch and removes the dialog; with no fetch running, the cancel
     * does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set, and a spinner requested
        // earlier is shown now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running fetch is cancelled so its listener does not post to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        blinkTimer.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current row only while the service holds this list and is not
                // stopped.
                if (isPlayingPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(Audio286609.this, R.string.no_current_track,
                                   Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first because refreshPlaylistView restores it after
                // the expansion.
                savePlaybackPosition();
                expandPlaylist();
                String event = getEventName();
                String type = getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // A prepared service supplies the share text, plus the URI for URL items.
                // Otherwise the local current item is formatted by buildNowPlayingText, and the
                // app name is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appLabelResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }

                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the stored scroll row current for the next
        // refreshPlaylistView.
        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The saved keys match those read in onCreate. The dialog's scroll offset is captured only
        // while it is showing; otherwise the last stored value goes out.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestItem", pendingTrackIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View viewToScroll = trackInfoView.findViewById(R.id.scrollview);
                if (viewToScroll != null) {
                    trackInfoScrollY = viewToScroll.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Each section of the info dialog (artist, album, year, Shoutcast and description) shows its
     * heading, divider and text only when its value is non-empty. The description scroll is
     * restored in a posted runnable, after layout has sized the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastView != null) {
                        shoutCastView.setText(trackInfoShoutcast);
                        shoutCastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutCastView != null) {
                        shoutCastView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch stream metadata only when hasNewErrorHtml accepts their URI, and
            // otherwise go straight to an empty result. Asset tracks read tags from the packaged
            // file, and all others go through RemoteTrackInfoTask. Without a pending item, the
            // progress dialog is just removed.
            final AudioItem infoItem = pendingTrackItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    if (hasNewErrorHtml(infoItem.uri)) {
                        pendingTrackItem = infoItem;

                        MetadataFetchTask infoTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                            @Override
                            public void onInfoLoaded(LoadResult result) {
                                showTrackInfo(infoItem, result);
                            }
                        });
                        trackInfoTask = infoTask;
                        infoTask.execute(infoItem.uri);
                    } else {
                        showTrackInfo(infoItem, LoadResult.empty());
                    }
                } else {
                    this.pendingTrackItem = infoItem;
                    MetadataLoadTask.Listener trackInfoListener = new MetadataLoadTask.Listener() {
                        @Override
                        public void onInfoLoaded(final String title, final String artist, final String album,
                                                 final String year) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // A blank tag title falls back to the playlist item's
                                        // title; artist, album and year are shown only if the tags
                                        // supplied them.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : infoItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = infoItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (infoItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            // Assets live under the playlist folder when one is set. Example:
                            // folder "birds" with uri "a.mp3" opens "birds/a.mp3".
                            String assetName = infoItem.uri;
                            String group = playlist != null ? playlist.folder : null;
                            if (group != null && !"".equals(group)) {
                                assetName = group + "/" + assetName;
                            }
                            assetTask.execute(getAssets().openFd(assetName));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(infoItem, LoadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(trackInfoListener);
                        trackInfoTask = urlTask;
                        urlTask.execute(infoItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int modeId = loadShuffleMode() == ShuffleMode.SEQUENTIAL ?
                             R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = loadRepeatMode();

                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Request codes 1 to 3 come from setRingtoneWithPermission and use the stored track index;
        // a denial does nothing. The pending request is cleared afterwards for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists reload on return: an EXPANDED status triggers a new expansion, and
        // SAVED a load accepting files up to a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio286609_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player service is bound with the START action only when no bind is already in
        // progress; the cache service is bound every time and unbound in onStop.
        playerPreference = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.audio.action.START",
                                       null, this, AudioService.class);
            intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, keeping registration and unregistration paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elsadex.suarapikatburungtrucukan.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.elsadex.suarapikatburungtrucukan.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elsadex.suarapikatburungtrucukan.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.elsadex.suarapikatburungtrucukan.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.elsadex.suarapikatburungtrucukan.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elsadex.suarapikatburungtrucukan.offline.Audio286609.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Gives the controls their initial state before any broadcast arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio286609_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds the player if a bind was at least requested, then releases the cache connection
        // and all three receivers registered in onStart.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        unbindService(cacheConnection);
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The view references are dropped so the next start finds them again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int appColor, int windowColor) {
        // -1 means no swatch colour, leaving the control background unchanged; the window colour
        // goes to applyThemeColors, where -1 also selects the theme colour.
        if (appColor != -1) {
            toolbarColor = appColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(windowColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for this screen, which holds the recycler, the music_controls stub
        // and the ad container looked up in onCreate.
        setContentView(R.layout.audio_main);
    }
}
