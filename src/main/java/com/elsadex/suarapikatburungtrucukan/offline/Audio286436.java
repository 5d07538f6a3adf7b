/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService while an AudioCacheService
 * tracks per-track cache state. The playlist is built straight from resource arrays, or, when it
 * is expandable, loaded, expanded and saved by Audio286436_PlaylistManager, whose answers arrive
 * as broadcasts at PlaylistManagerReceiver. AudioServiceReceiver turns player state broadcasts
 * into control, seek bar and title updates, and each state change starts a CacheSyncTask that
 * corrects the cache flags of every row. Row context menus set a track as ringtone, notification
 * or alarm sound after a write-settings and storage permission chain, share it, or fetch its
 * metadata through progress dialog 3 and then show it in dialog 2. The playlist, audioService and
 * cacheService fields are shared by all of these paths; onStart binds both services and registers
 * the receivers, and onStop undoes each of those steps.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as the button click listener, the row click listener and the row context
 * menu creator; refreshAdapter passes this same object to AudioListAdapter in all three roles.
 */
public class Audio286436 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    /**
     * Static, so every instance of this screen shares one helper; only isParentReachable reads it.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    private static boolean autoPlayEnabled = true;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity.
     * showTrackInfo and the track info error paths post through it, so their dialog and toast work
     * runs there and after the current callback returns.
     */
    private final Handler handler;
    /**
     * The playlist this screen lists. It stays null until onCreate builds it or a PLAYLIST_LOADED
     * or PLAYLIST_EXPANDED broadcast delivers it, which is why nearly every method checks it
     * first. On service connection it may be swapped for the service's own instance so both share
     * the current index.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The trackInfo fields hold the text shown in dialog 2. showTrackInfo fills them,
     * onSaveInstanceState stores them and onCreate reads them back, so the dialog can be rebuilt
     * with the same content after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose metadata dialog 3 is fetching; non-null from the context menu choice until
     * the fetch completes, fails or is cancelled. It is saved as a Parcelable so onCreate can tell
     * that a fetch was under way.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata task. Each callback clears it, and both the progress dialog's cancel
     * listener and onDestroy cancel it.
     */
    MetadataLoadTask trackInfoTask;
    /**
     * Uri of the last live stream whose fetched page parsed with no metadata. hasNewHtml compares
     * against it so that stream is not fetched again, and it is saved under the key
     * "LastBad7Html". Being volatile, a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Playlist.isExpandable accepts. It
     * decides whether onCreate goes through the playlist manager, whether onStop saves, and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Records that showRefreshIcon ran before the options menu existed; onCreateOptionsMenu shows
     * the spinner once refreshMenuItem is found.
     */
    private boolean startProgressPending;
    /**
     * When true, the first service connection or adapter refresh that has both a playlist and a
     * service starts track 0 and then clears the flag, so that start happens at most once.
     */
    private boolean needsInitialRefresh;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared against the no_track placeholder.
     */
    private String statusText;
    /**
     * Set as soon as bindService is called for the player, before the connection arrives. It keeps
     * onStart from binding a second time and lets onStop unbind a connection that has not yet
     * connected.
     */
    private boolean serviceBindRequested;
    private boolean retainingConfig;
    /**
     * The four enabled flags decide which context menu entries appear and which selections act;
     * the constructor sets every one of them to true.
     */
    private boolean alarmEnabled;
    private boolean notificationEnabled;
    private boolean ringtoneEnabled;
    private boolean shareEnabled;
    /**
     * When true, the share item is always shown as a toolbar action with its icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareAsAction;
    /**
     * Flipped on each blinker tick so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation;
    private PlayerType streamType;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast;
    /**
     * The bound player service. It is set in onServiceConnected and kept after
     * onServiceDisconnected, and it is nulled only in onDestroy, so a non-null value does not by
     * itself mean serviceBound is true.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * The bound cache service; CacheSyncTask, isCachedFileAvailable and several context menu
     * actions need it and fall back or skip when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each receiver field is non-null only while its receiver is registered, from onStart to
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The latest cache sync task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * The button and text views below are looked up lazily and cached. onStop nulls titleView and
     * seekBar so they are looked up again against the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private RequestTask pendingTask;
    /**
     * The pending request code is the context menu group (1 ringtone, 2 notification, 3 alarm) and
     * the pending argument is the playlist index. Both are -1 when nothing is waiting, and both
     * are saved in the bundle so they outlive recreation while the system settings screen is open.
     */
    private int pendingRequestCode;
    private int pendingRequestArg;
    /**
     * Root view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 should be visible; the dialog's OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * String resource id of the app name used when share text would otherwise be empty; -1 until
     * onCreate asks AppNameHelper for it.
     */
    int fallbackNameSource;
    /**
     * The refresh item of the current options menu, or null while the menu is not built or has no
     * refresh item; the refresh spinner is attached to it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set only when onToolbarSwatchReady gets a known colour; it is also applied as the background
     * of the music controls.
     */
    private int toolbarColor;
    /**
     * defaultIconColor tints the transport buttons, the time labels and the shuffle and repeat
     * indicators when a mode is on. activeIconColor tints the indicators in SEQUENTIAL and OFF.
     * applyThemeColors recomputes both from the toolbar theme.
     */
    private int defaultIconColor;
    private int activeIconColor;
    /**
     * While the player is paused on this playlist it runs the tick that blinks the current time
     * label; each Playing, Preparing or Stopped broadcast stops it and makes the label visible
     * again.
     */
    private BlinkTimer blinker;
    /**
     * The connections are created once in the constructor, so bindService and unbindService always
     * receive the same objects, which unbinding requires.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Re-posts itself on the seek bar every 1000 ms while the service reports playing, and so
     * stops by itself once playback halts.
     */
    private final Runnable progressUpdater;

    /**
     * Only sets starting values and builds the callbacks; views, services and the playlist are all
     * set up later in onCreate and onStart.
     */
    public Audio286436() {
        this.fallbackNameSource = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        // Both icon colours start at the same fixed value until applyThemeColors replaces them.
        this.defaultIconColor = -536870913;
        this.activeIconColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareAsAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is expected to be a ServiceBinder whose service reference yields the
                // AudioService; any other binder type fails the cast here.
                Audio286436.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
                Audio286436.this.serviceBound = true;
                // Now that the service is known, the seek bar, times, title and play or pause
                // button can be filled from it.
                Audio286436.this.updateSeekBar();
                // Restarts the blinker when the service is already paused on this playlist, so the
                // screen shows the same paused state it would after a Paused broadcast.
                if (Audio286436.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio286436.this.isServiceOnThisPlaylist()) {
                    if (Audio286436.this.blinker != null) {
                        Audio286436.this.blinker.start();
                    }
                }
                // Reconciles the two playlists. A non-empty service playlist that is the same list
                // as ours replaces ours, so both share one instance with its current index and the
                // adapter shows it; a missing or empty one is given ours. A different non-empty
                // playlist in the service is left alone.
                if (Audio286436.this.playlist != null && Audio286436.this.audioService != null) {
                    final Playlist servicePlaylist = Audio286436.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio286436.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio286436.this.playlist = servicePlaylist;
                            Audio286436.this.audioService.startIndex = 0;
                            // In both branches the service is left not auto-playing, so binding
                            // alone starts no sound.
                            Audio286436.this.audioService.setPlayWhenReady(false);
                            final AudioListAdapter audioListAdapter = (AudioListAdapter) Audio286436.this.recyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio286436.this.audioService.setPlaylist(Audio286436.this.playlist);
                        Audio286436.this.audioService.startIndex = 0;
                        Audio286436.this.audioService.setPlayWhenReady(false);
                    }
                    // Runs at most once per flag set: playTrack(0) hands over the playlist and
                    // starts the first track, and the flag is then cleared.
                    if (Audio286436.this.needsInitialRefresh) {
                        Audio286436.this.playTrack(0);
                        Audio286436.this.needsInitialRefresh = false;
                    }
                }
                // The indicators reflect the saved preferences, now with a service available as a
                // further fallback.
                Audio286436.this.updateShuffleIcon(Audio286436.this.getShuffleMode());
                Audio286436.this.updateRepeatIcon(Audio286436.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag changes; audioService still points at the old object, so other
                // code must check serviceBound to know whether the service is connected.
                Audio286436.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio286436.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                Audio286436.this.cacheBound = true;
                // Selects this screen's cache file before the sync task runs, so the task reads
                // and writes entries for this playlist.
                Audio286436.this.cacheService.switchCache("Audio286436_cache.dat");
                // Each connection starts a fresh task, and the task reads the activity through the
                // field set on the next line.
                Audio286436.this.cacheTask = Audio286436.this.new CacheSyncTask();
                Audio286436.this.cacheTask.activity = Audio286436.this;
                Audio286436.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Also drops pendingTask, which belongs to the cache service that has just gone.
                Audio286436.this.cacheBound = false;
                Audio286436.this.pendingTask = null;
            }
        };
        // The blinker alternates the current time label. blinkVisible starts false, so the first
        // tick hides the label, the second shows it, and so on. Nothing changes while the view has
        // not been found.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio286436.this.currentTimeView != null) {
                    if (Audio286436.this.blinkVisible) {
                        Audio286436.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio286436.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio286436.this.blinkVisible = !Audio286436.this.blinkVisible;
                }
            }
        });
        // A position of -1 means the service knows none, so the label shows 0:00. Rescheduling
        // happens only while isPlaying is true, so a pause or stop ends the loop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio286436.this.audioService != null) {
                    if (Audio286436.this.seekBar != null) {
                        final int position = Audio286436.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio286436.this.seekBar.setProgress(position);
                            Audio286436.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Audio286436.this.seekBar.setProgress(position);
                            Audio286436.this.setCurrentTime("0:00");
                        }
                        if (Audio286436.this.audioService.isPlaying()) {
                            Audio286436.this.seekBar.postDelayed(Audio286436.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Yields "audio_event" by lowercasing "Audio" in the default locale and appending "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the sharing line for an item. With title "Song", artist "A" and year "2001" the text
     * is "Song (A, 2001)"; with only an album "B" it is "Song (B)". A URL item also gets a space
     * and its uri appended. An untitled item uses its uri alone, and a null item or one with
     * neither title nor uri gives an empty text. The result is always the listening_to string with
     * the text filled in.
     */
    private String buildTrackTitle(final AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = text + " (";
                    if (hasArtist) {
                        withDetails += artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasAlbum) {
                        withDetails += album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasYear) {
                        withDetails += year;
                    }
                    text = withDetails + ")";
                }
                // Appending the uri applies only to titled items, because the untitled branch
                // already uses the uri as the whole text.
                if (audioItem.isUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Null or empty text shows nothing. The single toast is created on first use and then only has
     * its text replaced.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * statusText is recorded before the view lookup, so it is saved and compared even while the
     * title view cannot be found.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only when the service is playing this screen's playlist; otherwise
     * the play button shows. For example, while the service plays another screen's playlist this
     * screen shows play, even though audio is running.
     */
    private void updateControls(final boolean playing) {
        final boolean showPause = playing && this.isServiceOnThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the track at index: marks it current, hands the whole playlist to the service and sends the play
     * action with the index. Nothing is sent when the adapter has no item at index or audioService is
     * null, but the playlist's current index has already moved by then.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The adapter check confirms that index names a real row before anything is sent to the
        // service.
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setPlayWhenReady(false);
            // The play action comes from the service, and the intent targets the service's own
            // class so startService reaches that instance.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Nulling the cached title view makes the next updateSeekBar look it up again and
            // refill it with the service's now playing text.
            this.titleView = null;
            // When the activity is not bound yet, the same intent is used to bind; the connection
            // callback then fills the seek bar. When already bound, the seek bar is refreshed
            // directly.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {
        // Looked up on every call, since onStop clears the cached reference and the layout may
        // have changed.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is enabled only when the service holds this playlist; otherwise it is
            // disabled and left unchanged.
            if (this.audioService != null && this.isServiceOnThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // The bar's range is the track duration from the service, so progress values
                    // and seekTo positions share the service's units.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is filled from the service only when the cached title view is
                    // null, as it is after playTrack or onStop.
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    // Starts the once-per-second progress loop; progressUpdater keeps it going
                    // while playback continues.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call. Only user drags move
                // playback, and the drag is ignored if the service has switched to another
                // playlist, though the time label still follows the thumb.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio286436.this.audioService != null) {
                            if (Audio286436.this.isServiceOnThisPlaylist()) {
                                Audio286436.this.audioService.seekTo(progress);
                            }
                            Audio286436.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updateControls(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException. The playlist, service and
     * OFF fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.elsadex.suarapikatburungtrucukan.offline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode but for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same valueOf
     * behaviour on an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.elsadex.suarapikatburungtrucukan.offline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL and any other value set the shuffle drawable with activeIconColor; SHUFFLE keeps
     * the current drawable and only changes the tint to defaultIconColor. A null mode would throw
     * in the switch, but both mode getters always return a constant.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF both use the plain
            // repeat drawable and differ only in tint.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service and the local playlist when present, then to the icon and
     * preferences, so the choice still sticks when neither exists. commit writes synchronously, so
     * the next getRepeatMode reads the new value.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.elsadex.suarapikatburungtrucukan.offline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The local playlist is reshuffled each time SHUFFLE is chosen. Choosing SEQUENTIAL only
     * changes the flag here; it does not reorder anything in this method.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled on its own only when there is no local playlist or
            // its order differs from the local one, so a playlist that already matches the freshly
            // shuffled local order is not shuffled again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.elsadex.suarapikatburungtrucukan.offline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same listener receives both buttons, and callers tell them apart by the which argument;
     * cancelListener covers back and outside touches.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False when there is no service or no playlist; otherwise it is whatever isSamePlaylist
     * reports for the service's playlist.
     */
    private boolean isServiceOnThisPlaylist() {
        final boolean hasService = this.audioService != null;
        boolean onThisPlaylist = false;
        if (hasService) {
            onThisPlaylist = false;
            if (this.playlist != null) {
                onThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            }
        }
        return onThisPlaylist;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * cache path the service gives for that uri.
     */
    private boolean isCachedFileAvailable(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // This runs after the caller has already replaced this.playlist with newPlaylist,
                // so the test compares the service playlist with the incoming one. Index matching
                // is skipped when they are equal, and it stops early, without handing over
                // newPlaylist, when the service holds an unrelated list.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service is playing. Otherwise the item is searched in the new list, first as
                    // an item and then by uri. For example, with the service index at -1 and the
                    // playing item at position 2 of the new list, the new list's current index
                    // becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so saved state and row
                // display match what is really playing.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, to this activity's
     * own preferences file, together with the playlist's player state and current index.
     * refreshAdapter reads listIndex back.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            final int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex;
            if (firstCompletelyVisibleItemPosition == -1) {
                listIndex = 0;
            } else {
                listIndex = firstCompletelyVisibleItemPosition;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The adapter is created once, with this activity in its three callback roles; later calls
     * only swap in the playlist so the RecyclerView keeps its adapter.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio286436));
            } else {
                final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Restores the scroll position saved by saveListPosition, or row 0 if nothing was
                // saved.
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.needsInitialRefresh && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The one-time start of track 0 happens only when the service is stopped, or
                // paused on a different playlist; a service already playing, or paused on this
                // list, is left alone.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.needsInitialRefresh = false;
            }
        }
    }

    /**
     * The playlist travels to the manager through its static current playlist slot rather than the
     * intent; the intent carries only the action and the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.action.SAVE", null, this, Audio286436_PlaylistManager.class);
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILENAME", "Audio286436_playlist.json");
        Audio286436_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts a full rebuild: an empty playlist with folder, modes and owner goes through the
     * static slot, and the resource array ids tell the manager what to expand. The manager is
     * asked to save after expanding, and the spinner shown here is hidden by the PLAYLIST_EXPANDED
     * or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio286436_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio286436/playlist_772184_245788_286436";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio286436_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio286436_track_files);
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio286436_track_titles);
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio286436_track_descriptions);
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio286436_track_types);
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILENAME", "Audio286436_playlist.json");
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshIcon();
    }

    /**
     * Asks the manager to load the saved JSON. maxAgeMillis is the maximum age in milliseconds.
     * Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. A PLAYLIST_NOT_LOADED answer
     * leads to a full expand.
     */
    private void refreshPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.action.LOAD", null, this, Audio286436_PlaylistManager.class);
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILENAME", "Audio286436_playlist.json");
        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The reply comes back as a broadcast to PlaylistManagerReceiver; PLAYLIST_LOADED replaces
        // the shown playlist.
        this.startService(intent);
    }

    /**
     * Puts an indeterminate progress view in place of the refresh item. When the menu does not
     * exist yet, the request is remembered in startProgressPending.
     */
    private void showRefreshIcon() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressPending = false;
        } else {
            this.startProgressPending = true;
        }
    }

    /**
     * Package-private so PlaylistManagerReceiver can call it; the pending flag is cleared even
     * when no refresh item exists.
     */
    void hideRefreshIcon() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressPending = false;
    }

    /**
     * False for a null uri and for the uri stored in lastBadHtml, so only other live streams
     * trigger a network fetch.
     */
    private boolean hasNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Clears the fetch state at once and posts the rest, so the dialog work runs on the handler's
     * thread whichever thread the task callback used.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio286436.this.removeDialog(3);
                    final String property = System.getProperty("line.separator");
                    // With no result, or the shared empty result, the dialog shows only the item
                    // title and hides the listener section.
                    if (loadResult == null || loadResult == LoadResult.empty()) {
                        Audio286436.this.trackInfoTitle = audioItem.title;
                        Audio286436.this.trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title is added below the item title after a blank line;
                        // for example title "Radio" and song "Tune" give "Radio", an empty line,
                        // then "Tune".
                        if (loadResult.getSongTitle().length() > 0) {
                            Audio286436.this.trackInfoTitle = audioItem.title + property + property + loadResult.getSongTitle();
                        } else {
                            Audio286436.this.trackInfoTitle = audioItem.title;
                        }
                        // Builds the listener section line by line: online when status is non-zero
                        // and offline otherwise, then current and unique listeners, peak, maximum
                        // and bitrate, each from its string resource.
                        Audio286436.this.trackInfoShoutcast = ((loadResult.status != 0) ? Audio286436.this.getString(R.string.metadata_status_online) : Audio286436.this.getString(R.string.metadata_status_offline)) + property + Audio286436.this.getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + property + Audio286436.this.getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + property + Audio286436.this.getString(R.string.metadata_max_listeners, loadResult.maxListeners) + property + Audio286436.this.getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections,
                    // and the scroll offset restarts at the top.
                    Audio286436.this.trackInfoArtist = "";
                    Audio286436.this.trackInfoAlbum = "";
                    Audio286436.this.trackInfoYear = "";
                    Audio286436.this.trackInfoDescription = audioItem.description;
                    Audio286436.this.trackInfoScrollY = 0;
                    Audio286436.this.showingTrackInfo = true;
                    // Dialog 2 must be shown after the fields are set, because onPrepareDialog
                    // reads them when showDialog runs.
                    Audio286436.this.showDialog(2);
                    Audio286436.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * An argument of -1 means derive the icon colour from the toolbar theme's foreground; any
     * other value is used as is. activeIconColor starts equal to defaultIconColor and becomes the
     * theme's inactive colour when a toolbar theme resolves. Both colours are then applied to
     * every control present in the layout.
     */
    private void applyThemeColors(final int defaultIconColor) {
        if (defaultIconColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.defaultIconColor = ThemeUtils.getForegroundColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            this.defaultIconColor = defaultIconColor;
        }
        this.activeIconColor = this.defaultIconColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), this.defaultIconColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.defaultIconColor);
        }
        final TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.defaultIconColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalView = (TextView) this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.defaultIconColor);
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Stores the pending action before asking. OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult matches; negative, any other button, or
     * cancel clear the pending values.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRequestArg) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestArg = pendingRequestArg;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio286436.this.pendingRequestCode = -1;
                        Audio286436.this.pendingRequestArg = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.elsadex.suarapikatburungtrucukan.offline"));
                        Audio286436.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio286436.this.pendingRequestCode = -1;
                        Audio286436.this.pendingRequestArg = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio286436.this.pendingRequestCode = -1;
                Audio286436.this.pendingRequestArg = -1;
            }
        });
    }

    /**
     * "phone" is the telephony service name. A device whose phone type is PHONE_TYPE_NONE has no
     * telephony, and a missing TelephonyManager is treated as having a phone.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * soundType must be 1, 2 or 4 (ringtone, notification, alarm). Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(final int soundType) {
        switch (soundType) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    /**
     * The request code doubles as the context menu group, so onRequestPermissionsResult can map it
     * the same way. Without the grant it asks through a rationale dialog or directly; with it the
     * action runs at once. For example, an alarm request comes in as code 3 and runs
     * setAsSound(index, 4).
     */
    private void requestStoragePermission(final int pendingRequestCode, final int pendingRequestArg) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestArg = pendingRequestArg;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio286436.this.pendingRequestCode = -1;
                                Audio286436.this.pendingRequestArg = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored field, not the parameter, since the dialog
                                // answer comes later; the field still holds the same code because
                                // only the cancel paths reset it.
                                ActivityCompat.requestPermissions(Audio286436.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio286436.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio286436.this.pendingRequestCode = -1;
                                Audio286436.this.pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio286436.this.pendingRequestCode = -1;
                        Audio286436.this.pendingRequestArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
            }
        } else {
            switch (pendingRequestCode) {
                case 1: {
                    this.setAsSound(pendingRequestArg, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingRequestArg, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingRequestArg, 4);
                    break;
                }
            }
            // Cleared only on the granted path; the request paths leave the values for the
            // permission result callback, which clears them.
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }

    /**
     * index is a playlist index and soundType is 1, 2 or 4. Checks run in this order: external
     * storage mounted, playlist present, index valid, item not a live stream, and for ringtones a
     * device with telephony. Each failure shows a long toast instead. On success the item and its
     * folder go to SetRingtoneService.
     */
    private void setAsSound(final int index, final int soundType) {
        // "mounted" is the Environment.MEDIA_MOUNTED state.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The screen title from resources names this activity for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio286436_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio286436.parentChecker.isReachable(this, "material");
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request 50 is the return from the write-settings screen. If writing is now allowed and both
     * pending values are set, the chain continues to the storage permission step; otherwise the
     * pending action is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters: the control stub must be inflated before the buttons are looked up, and the
     * RecyclerView and its layout manager must exist before the playlist is built and
     * refreshAdapter runs.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio286436_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady
            // later finds as music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so RecyclerView can skip relayout
        // of the list itself when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackNameSource == -1) {
            this.fallbackNameSource = AppNameHelper.getLabelResId(this);
        }
        boolean trackInfoPending;
        // A fetch under way or a visible info dialog both count as trackInfoPending; it affects
        // only the maximum age chosen for the reload below.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            trackInfoPending = this.showingTrackInfo;
            if (this.gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            this.pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
            this.pendingRequestArg = bundle.getInt("PendingRequestItem", -1);
        } else {
            trackInfoPending = false;
        }
        this.needsInitialRefresh = false;
        // When the manager is not already loading, an expandable playlist is requested from it
        // with a one-day maximum age, or 0 when track info was pending; otherwise the playlist is
        // built straight from the four resource arrays and shown.
        if (!Audio286436_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio286436_track_types, R.array.Audio286436_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.refreshPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio286436/playlist_772184_245788_286436";
                final Playlist.PlaylistBuilder builder = playlistBuilder.addTracks(this, R.array.Audio286436_track_files, R.array.Audio286436_track_titles, R.array.Audio286436_track_descriptions, R.array.Audio286436_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshAdapter();
            }
        } else {
            // The manager is already busy, for example after a rotation. A fresh start recomputes
            // the flags, while a restored instance keeps them from the bundle, and the spinner
            // reappears when the manager is expanding.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio286436_track_types, R.array.Audio286436_track_files);
            }
            if (Audio286436_PlaylistManager.isExpanding(this)) {
                this.showRefreshIcon();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the rotation it yields is stored in lastRotation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to derive the icon colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * The scroll offset is read live from dialog 2's scroll view, so onPrepareDialog can restore
     * it after recreation. GettingTrackInfo is written only when set, matching onCreate's null
     * check.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putInt("PendingRequestCode", this.pendingRequestCode);
        bundle.putInt("PendingRequestItem", this.pendingRequestArg);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * The player is bound, with the START action and player type 0, only when no bind is active or
     * pending. The cache service is bound on every start, matching the unconditional unbind in
     * onStop. The three receivers are registered only when their fields are null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.elsadex.suarapikatburungtrucukan.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.audioServiceReceiver = new AudioServiceReceiver()) != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.ringtoneReceiver = new SetRingtoneReceiver()) != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.playlistReceiver = new PlaylistManagerReceiver()) != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Fills the seek bar from whatever service state is already known; the connection callback
        // refreshes it again once binding completes.
        this.updateSeekBar();
    }

    /**
     * Play hands over this playlist and sends the play action with the playlist's current index,
     * or 0 without a playlist. Prev and next go to the service only when it holds this playlist;
     * otherwise they just move the local current index and redraw the rows, and no sound starts.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isServiceOnThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isServiceOnThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast naming
                // the new mode.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. The ringtone entry also needs a device with telephony, and
     * track info appears only when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 and unknown groups go to the superclass. Groups 1 to 3 check write-settings first
     * and then storage permission, so setAsSound runs only after both are granted. Groups 16 to 18
     * act only on the row that is current in the service's playlist, except that 18 can still
     * reset a non-current row's cached progress.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled = true;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    Intent intent = null;
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String shareText = this.buildTrackTitle(item);
                                // Falls back to the app name when the built text is empty.
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.fallbackNameSource));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Storing the item before showDialog is required: onPrepareDialog for
                            // dialog 3 reads gettingTrackInfo to start the fetch.
                            this.gettingTrackInfo = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // With the cache service bound the entry is deleted directly; without
                            // it a DELETE intent carrying the uri is started so the service
                            // handles it once running.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(item.uri);
                            } else {
                                final Intent intent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        // Downloads apply only to cacheable items that are not live streams; group
                        // 11 asks for playback after download, and group 12 below only downloads.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setPlayWhenReady(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setPlayWhenReady(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // For the current row playback rewinds to 0 and the cached progress
                        // resets; for any other row only the cached progress resets. Rows are
                        // redrawn only when something changed.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setPlayWhenReady(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Inflates the menu, then adjusts it: share becomes an always-visible action or is removed,
     * and refresh is kept and remembered only when needRefreshAction is true. A spinner requested
     * before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAsAction) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.showRefreshIcon();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Saves the scroll position and current track on every pause so refreshAdapter can restore
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving, the
     * sync task is cancelled, both services are unbound, all three receivers are unregistered, and
     * cached views and the spinner are dropped. The player is unbound even if its bind never
     * connected, so serviceBindRequested is also reset.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio286436_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        this.unbindService(this.cacheConnection);
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshIcon();
    }

    /**
     * Cancels a running metadata fetch so its callbacks do not reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        this.blinker.stop();
    }

    /**
     * Dialog 2 wraps the inflated track info view, and both its OK button and its cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch
     * and removes the dialog, so the next showDialog(3) builds it again and onPrepareDialog starts
     * a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio286436.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio286436.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio286436.this.trackInfoTask != null) {
                            Audio286436.this.trackInfoTask.cancel(true);
                            Audio286436.this.trackInfoTask = null;
                            Audio286436.this.gettingTrackInfo = null;
                            Audio286436.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs each time a dialog is shown. For dialog 2 it copies the trackInfo fields into the view
     * and hides every section whose text is null or empty. For dialog 3 it starts the metadata
     * fetch that matches the item type.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleText.setText(this.trackInfoTitle);
                    } else {
                            titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, listener and description sections each show their heading,
                // line and text together, or hide all three.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until the scroll view has laid out the
                                // new text, so the restored offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio286436.this.trackInfoScrollY);
                                    }
                                });
                            }
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem gettingTrackInfo = this.gettingTrackInfo;
            if (gettingTrackInfo != null) {
                // Live streams fetch a page and parse it, unless this uri already yielded no
                // metadata, in which case the empty result is shown at once without a network
                // call.
                if (gettingTrackInfo.type.isLiveStream()) {
                    if (this.hasNewHtml(gettingTrackInfo.uri)) {
                        this.gettingTrackInfo = gettingTrackInfo;
                        final MetadataFetchTask fetchTask = new MetadataFetchTask(new LoadTaskCallback() {
                            @Override
                            public final void onCancel() {
                                Audio286436.this.trackInfoTask = null;
                                Audio286436.this.gettingTrackInfo = null;
                            }

                            @Override
                            public final void onComplete(final Object o) {
                                Audio286436.this.trackInfoTask = null;
                                Audio286436.this.gettingTrackInfo = null;
                                final LoadResult result = LoadResult.parse((String)o);
                                // Remembers the stream so the next request for the same uri skips
                                // the fetch.
                                if (result.hasNoMetadata()) {
                                    Audio286436.this.lastBadHtml = gettingTrackInfo.uri;
                                }
                                Audio286436.this.showTrackInfo(gettingTrackInfo, result);
                            }

                            @Override
                            public final void onError(final int messageResId) {
                                Audio286436.this.trackInfoTask = null;
                                Audio286436.this.gettingTrackInfo = null;
                                Audio286436.this.showTrackInfo(gettingTrackInfo, LoadResult.empty());
                                // messageResId is a string resource id from the task.
                                Toast.makeText(Audio286436.this, messageResId, Toast.LENGTH_LONG).show();
                            }
                        });
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(gettingTrackInfo.uri);
                    }
                    else {
                        this.showTrackInfo(gettingTrackInfo, LoadResult.empty());
                    }
                }
                else {
                    this.gettingTrackInfo = gettingTrackInfo;
                    final LoadTaskCallback loadTaskCallback = new LoadTaskCallback() {
                        @Override
                        public final void onCancel() {
                            Audio286436.this.trackInfoTask = null;
                            Audio286436.this.gettingTrackInfo = null;
                        }

                        @Override
                        public final void onComplete(final Object o) {
                            Audio286436.this.trackInfoTask = null;
                            Audio286436.this.gettingTrackInfo = null;
                            Audio286436.this.showTrackInfo(gettingTrackInfo, (LoadResult)o);
                        }

                        @Override
                        public final void onError(final int messageResId) {
                            Audio286436.this.trackInfoTask = null;
                            Audio286436.this.gettingTrackInfo = null;
                            Audio286436.this.showTrackInfo(gettingTrackInfo, LoadResult.empty());
                            Toast.makeText(Audio286436.this, messageResId, Toast.LENGTH_LONG).show();
                        }
                    };
                    // Assets are read through an asset file descriptor at folder/uri; any other
                    // item is fetched by RemoteTrackInfoTask from its uri.
                    if (gettingTrackInfo.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(loadTaskCallback);
                        this.trackInfoTask = assetTask;
                        try {
                            final String uri = gettingTrackInfo.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // With folder "f" and uri "a.mp3" the path is "f/a.mp3"; a null or
                            // empty folder leaves just "a.mp3".
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(this.getAssets().openFd(assetPath));
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio286436.this.showTrackInfo(gettingTrackInfo, LoadResult.empty());
                                        Toast.makeText(Audio286436.this, R.string.error_track_info_problem, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(loadTaskCallback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(gettingTrackInfo.uri);
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio286436.this.removeDialog(3);
                        Toast.makeText(Audio286436.this, R.string.error_track_info_problem, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * The shuffle choices set handled to false, so the superclass also sees them; the repeat
     * choices do so only when there is no playlist. The superclass is called only when handled is
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled = true;
        switch (itemId) {
            default: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // Share prefers the service's now playing text while it is prepared, skipping the
                // no_track placeholder, and appends the uri for URL items. Otherwise it builds the
                // text from the playlist's current item, and when the text is still empty it falls
                // back to the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        String prefix = text;
                        if (text.length() > 0) {
                            prefix = text + " ";
                        }
                        text = prefix + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildTrackTitle(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.fallbackNameSource));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.goto_current_track: {
                // Scrolls to the current track only when the service holds this playlist and is
                // not stopped; otherwise a toast says there is none.
                if (this.isServiceOnThisPlaylist() && !this.audioService.isStopped()) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.refresh: {
                // The position is saved before expanding so refreshAdapter can restore it when the
                // expanded list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Checks the radio item in each submenu that matches the modes read from preferences, so the
     * menu reflects changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleChoice = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatChoice = null;
                switch (this.getRepeatMode()) {
                    default: {
                        repeatChoice = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case OFF: {
                        repeatChoice = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatChoice = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoice = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                }
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission and map to sound types 1, 2 and 4.
     * An empty grant array, as from an interrupted request, counts as denied. The pending values
     * are cleared for every code, including ones handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, 4);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Only expandable playlists reload. EXPANDED status triggers a new expansion and SAVED a load
     * with a one-day maximum age; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus readStatus = Audio286436_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                this.refreshPlaylist(86400000L);
            }
        }
    }

    /**
     * A toolbarColor of -1 means none is known, and the controls background is left alone. iconColor goes
     * to applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int iconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // The inflated controls keep the music_controls id because onCreate left the stub's
            // inflated id as NO_ID.
            final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(iconColor);
    }

    /**
     * Runs off the main thread over every row of the activity's playlist, correcting cache entries
     * against the player and the files on disk. It returns whether any entry changed, and
     * onPostExecute redraws the rows only then and only if not cancelled. Callers must set
     * activity before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio286436 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Whether cached files may be used and whether queued downloads may start are read
                // once, before the loop.
                final boolean cacheUsable = ConnectionPolicy.isCacheUsable();
                final boolean autoDownload = ConnectionPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean onThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current one, so isSameAs is false for every row.
                    final AudioItem current = onThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;
                    // The loop also ends as soon as the task is cancelled, so onStop's cancel
                    // stops it between rows.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry marked available loses that mark when cached files may
                                // not be used or its file is gone; for example, a cached file
                                // deleted from disk flips available to false.
                                if (cacheItem.available && !(cacheUsable && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed, but
                                // not for items that cannot be cached or are live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!onThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing, depending
                            // on isStreaming, or PAUSED while paused; a stopped service leaves its
                            // mark alone.
                            if (onThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the availability check runs, since no row can be
                    // current.
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); j++) {
                        final AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).available && !(cacheUsable && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setAvailable(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    final AudioCacheService cacheService = activity.cacheService;
                }
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground returns a boxed Boolean, so the cast and the unboxing below hold.
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Every broadcast is ignored while the service holds another playlist, so another screen's
     * playback never changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio286436.this.isServiceOnThisPlaylist()) {
                return;
            }
            if ("com.elsadex.suarapikatburungtrucukan.offline.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.STATE");
                intent.getIntExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing: {
                        Audio286436.this.updateSeekBar();
                        Audio286436.this.updateControls(true);
                        // Playing and Preparing stop the blinker and leave the time label visible;
                        // Paused starts it.
                        if (Audio286436.this.blinker != null && Audio286436.this.currentTimeView != null) {
                            Audio286436.this.blinker.stop();
                            Audio286436.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        Audio286436.this.updateControls(false);
                        if (Audio286436.this.blinker != null) {
                            Audio286436.this.blinker.start();
                        }
                        break;
                    }
                    case Preparing: {
                        if (Audio286436.this.audioService != null) {
                            Audio286436.this.setTrackTitle(Audio286436.this.audioService.getNowPlayingText());
                        }
                        Audio286436.this.updateControls(true);
                        if (Audio286436.this.blinker != null && Audio286436.this.currentTimeView != null) {
                            Audio286436.this.blinker.stop();
                            Audio286436.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio286436.this.seekBar != null) {
                            Audio286436.this.seekBar.setProgress(0);
                        }
                        Audio286436.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio286436.this.seekBar == null) {
                            Audio286436.this.seekBar = (SeekBar)Audio286436.this.findViewById(R.id.seekbar);
                        }
                        if (Audio286436.this.seekBar != null) {
                            Audio286436.this.seekBar.setProgress(0);
                        }
                        Audio286436.this.setCurrentTime("0:00");
                        Audio286436.this.updateControls(false);
                        if (Audio286436.this.blinker != null && Audio286436.this.currentTimeView != null) {
                            Audio286436.this.blinker.stop();
                            Audio286436.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping clears the title unless it already shows the no_track
                        // placeholder.
                        if (Audio286436.this.statusText != null && !Audio286436.this.statusText.equals(Audio286436.this.getString(R.string.no_track))) {
                            Audio286436.this.setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // After any state change the rows are redrawn and a new CacheSyncTask updates each
                // row's cache status to match.
                final RecyclerView.Adapter adapter = Audio286436.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Audio286436.this.cacheTask = Audio286436.this.new CacheSyncTask();
                Audio286436.this.cacheTask.activity = Audio286436.this;
                Audio286436.this.cacheTask.execute();
            }
            else if ("com.elsadex.suarapikatburungtrucukan.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio286436.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.SEEK_POSITION", 0);
                    Audio286436.this.seekBar.setProgress(seekPosition);
                    Audio286436.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.elsadex.suarapikatburungtrucukan.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.NOW_PLAYING_TEXT");
                String text = null;
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    text = Audio286436.this.getString(R.string.no_track);
                }
                else {
                    text = nowPlayingText;
                    if (Audio286436.this.audioService != null) {
                        if (Audio286436.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                            text = nowPlayingText;
                            if (Audio286436.this.statusText != null) {
                                text = nowPlayingText;
                                if (!Audio286436.this.statusText.equals(Audio286436.this.getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                Audio286436.this.setTrackTitle(text);
            }
            else if (!"com.elsadex.suarapikatburungtrucukan.offline.broadcast.TRACK_CHANGED".equals(action) && "com.elsadex.suarapikatburungtrucukan.offline.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio286436.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's answers. LOADED and EXPANDED both replace this.playlist
     * with the manager's current playlist and update the service and the screen; NOT_LOADED starts
     * a full expansion, and ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean serviceFollows = false;
            // serviceFollows is set before this.playlist is replaced, so it compares against the
            // previous playlist. The service should follow the new one if it has no playlist or
            // still holds the old one.
            if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio286436.this.audioService != null) {
                    serviceFollows = (Audio286436.this.audioService.getPlaylist() == null || Audio286436.this.audioService.getPlaylist().isSamePlaylist(Audio286436.this.playlist));
                }
                // The modes are read before the playlist is replaced, so the incoming playlist
                // takes the saved preferences, not its own values.
                final Playlist.RepeatMode repeatMode = Audio286436.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio286436.this.getShuffleMode();
                final Playlist currentPlaylist = Audio286436_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio286436.this.playlist = currentPlaylist;
                    Audio286436.this.playlist.repeatMode = repeatMode;
                    Audio286436.this.playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter refresh, so the autostart check in
                    // refreshAdapter sees the service already holding the new playlist.
                    Audio286436.this.syncServicePlaylist(Audio286436.this.playlist);
                    Audio286436.this.refreshAdapter();
                    Audio286436.this.updateShuffleIcon(Audio286436.this.getShuffleMode());
                    Audio286436.this.updateRepeatIcon(Audio286436.this.getRepeatMode());
                    // The loaded playlist is written back through the manager right away.
                    Audio286436.this.savePlaylist();
                    if (serviceFollows) {
                        Audio286436.this.audioService.setPlaylist(Audio286436.this.playlist);
                        Audio286436.this.audioService.startIndex = 0;
                    }
                    Audio286436.this.updateSeekBar();
                    // Resumes blinking when the service turns out to be paused on the new
                    // playlist, matching the state a Paused broadcast would set.
                    if (Audio286436.this.audioService != null && Audio286436.this.isServiceOnThisPlaylist() && Audio286436.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio286436.this.blinker != null) {
                        Audio286436.this.blinker.start();
                    }
                }
            }
            else if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio286436.this.expandPlaylist();
            }
            else if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio286436.this.audioService != null) {
                    serviceFollows = (Audio286436.this.audioService.getPlaylist() == null || Audio286436.this.audioService.getPlaylist().isSamePlaylist(Audio286436.this.playlist));
                }
                final Playlist.RepeatMode repeatMode = Audio286436.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio286436.this.getShuffleMode();
                final Playlist currentPlaylist = Audio286436_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio286436.this.playlist = currentPlaylist;
                    Audio286436.this.playlist.repeatMode = repeatMode;
                    Audio286436.this.playlist.shuffleMode = shuffleMode;
                    Audio286436.this.syncServicePlaylist(Audio286436.this.playlist);
                    Audio286436.this.refreshAdapter();
                    Audio286436.this.updateShuffleIcon(Audio286436.this.getShuffleMode());
                    Audio286436.this.updateRepeatIcon(Audio286436.this.getRepeatMode());
                    // Unlike the loaded branch there is no save here; expandPlaylist already asked
                    // the manager to save after expanding.
                    if (serviceFollows) {
                        Audio286436.this.audioService.setPlaylist(Audio286436.this.playlist);
                        Audio286436.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager delivered no playlist.
                Audio286436.this.hideRefreshIcon();
            }
            else if (!"com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.elsadex.suarapikatburungtrucukan.offline.Audio286436.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status names no constant; only ERROR_EXPANDING has an
                    // effect.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio286436.this.hideRefreshIcon();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.RINGTONE_SET".equals(action) && "com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.ERROR".equals(action)) {}
        }
    }
}
