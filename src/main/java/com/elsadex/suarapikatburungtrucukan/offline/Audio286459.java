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
 * Acts as its own click listener for the control buttons and as the adapter's callback;
 * refreshPlaylistView passes this activity to AudioListAdapter three times.
 */
public class Audio286459 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    /**
     * Static, so one helper serves every instance; only isParentReachable uses it here.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * under StatusText and reapplied in onCreate, and the service receiver compares it with the
     * no_track string before blanking the title.
     */
    private String statusText;
    private boolean retainingInstance;
	/**
	 * Managed dialog ids: DIALOG_GET_TRACK_INFO is the progress dialog whose onPrepareDialog
	 * starts a metadata fetch, and DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Extra keys in the manager's namespace; expandPlaylist sends the four resource ids under the
	 * *_RES_ID keys, and loadPlaylist, expandPlaylist and savePlaylistFile send the file name
	 * under PLAYLIST_FILENAME.
	 */
	private static final String PLAYLIST_FILES_RES_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_TITLES_RES_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_DESCRIPTIONS_RES_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_TRACK_TYPES_RES_ID = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_FILENAME = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MAX_AGE_MILLISECS = "com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * PLAYLIST_FILE_NAME goes to the manager with every load, expand and save; CACHE_FILE_NAME is
     * handed to cacheService.switchCache each time the cache service connects.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio286459_playlist.json";
	private static final String CACHE_FILE_NAME = "Audio286459_cache.dat";
	/**
	 * Named file holding PLAYLIST_MODE and REPEAT_MODE; the list scroll index, player state and
	 * current track go instead to getPreferences, the activity-private file, in savePlaylistState.
	 */
	private static final String PREFERENCES_NAME = "com.elsadex.suarapikatburungtrucukan.offline.AudioActivity";
	/**
	 * 86400000 ms is 24 hours; it is the age limit for loadPlaylist in onRestart, and in onCreate
	 * when no track info dialog is showing or pending, where 0 is passed instead.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;
	/**
	 * The same four array ids feed both PlaylistBuilder.addTracks in onCreate and the manager's
	 * EXPAND intent, so both build paths read the same resources.
	 */
	private static final int PLAYLIST_FILES_RES_ID_RES_ID = R.array.Audio286459_track_files;
	private static final int PLAYLIST_TITLES_RES_ID_RES_ID = R.array.Audio286459_track_titles;
	private static final int PLAYLIST_DESCRIPTIONS_RES_ID_RES_ID = R.array.Audio286459_track_descriptions;
	private static final int PLAYLIST_TRACK_TYPES_RES_ID_RES_ID = R.array.Audio286459_track_types;
	private static final int ACTIVITY_TITLE_RES_ID = R.string.Audio286459_activity_title;
	private static final int ACTIVITY_LAYOUT_RES_ID = R.layout.audio_main;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppNameHelper.getLabelResId, and it is
	 * passed to getAppName for the fallback share text.
	 */
	int themeIndex = -1;
	private static final String ACTIVITY_EVENT = "Audio";
	private static final String ACTIVITY_TYPE = "Audio";
    private static final int PLAYLIST_ROW_LAYOUT = R.layout.audio_list_row_audio286459;
	private static boolean sFirstRun = true;
    /**
     * A pending ringtone, notification or alarm request survives the settings screen and the
     * permission dialog through these two fields. pendingRequestPosition holds the playlist position,
     * and -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestPosition = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Request codes for permissions and the write settings screen
	private static final int REQUEST_WRITE_RINGTONE = 1;
	private static final int REQUEST_WRITE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_ALARM_SOUND = 3;
	/**
	 * Differs from codes 1 to 3, which also serve as permission request codes; onActivityResult
	 * reacts only to this value.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * The group id selects the action, and each entry's item id is the playlist position (see
	 * onCreateItemContextMenu). onContextItemSelected therefore reads the position straight from
	 * getItemId.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	/**
	 * Besides the five groups onCreateItemContextMenu adds (track info, the three sound types and
	 * share), onContextItemSelected also handles the cache, download, cancel, delete, play, pause,
	 * stop and clear-progress groups.
	 */
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_ALTERNATE = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_CLEAR_PROGRESS = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Toolbar swatch colour, set only when onToolbarSwatchReady receives a swatch other than -1,
     * and then painted onto the music controls.
     */
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Both colours start at a fixed value and are replaced by applyToolbarColors; toolbarTextColor
     * tints active controls and indicators, accentColor the inactive indicator state.
     */
    private int toolbarTextColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and unbind or disconnect;
     * serviceStarting covers the gap after bindService is called. onStart binds only when both are
     * false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheServiceBound;
    /**
     * All four start true and nothing in this class changes them; each gates both adding its menu
     * entry and acting on it in onContextItemSelected.
     */
    private boolean allowRingtone = true, allowNotificationSound = true, allowAlarmSound = true, allowShare = true;
    /**
     * Chooses between pinning the share item to the toolbar and removing it in
     * onCreateOptionsMenu.
     */
    private boolean allowShareAction = true;
    /**
     * Content of the track info dialog: filled by showTrackInfo or the local metadata listener,
     * read by onPrepareDialog, and saved in onSaveInstanceState so a recreated activity shows the
     * dialog again with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means the progress dialog has a request in
     * flight. It is saved as a Parcelable and cleared on success, error or cancel.
     */
    AudioItem gettingTrackItem;
    private AudioService audioService;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it;
     * onCreate uses it to pick the playlist age limit, and onSaveInstanceState to read the scroll
     * offset.
     */
    boolean showingTrackInfo;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True when Playlist.isExpandable reports the resource arrays need the manager; it selects the
     * file-and-manager path over the direct build, and decides whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Latest reconciliation task; a new one starts on every cache connection and every playback
     * state change, and onStop cancels only the one held here.
     */
    private CacheSyncTask cacheStateTask;
    /**
     * When true, onServiceConnected and refreshPlaylistView start track 0 and clear it; onCreate
     * resets it to false.
     */
    private boolean resumeOnConnect;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the toolbar refresh entry, kept only when needRefreshAction is set.
     * showRefreshSpinner can run before the menu exists; it then sets progressPending, which
     * onCreateOptionsMenu replays and the instance state carries across recreation.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    private boolean progressPending;

	/**
	 * Root of the info dialog's custom view, inflated in onCreateDialog and searched in
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataLoadTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed; isNewHtml then makes the next
     * request for it skip the network and show the item's own text. It is written in the fetch
     * listener's onError, is volatile, and is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so it posts to the main looper; listener
     * callbacks use it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * The activity's own list; onServiceConnected may swap in the service's instance and the
     * manager receiver the manager's, and it stays null until one of the build paths runs.
     */
    private Playlist playlist;
    private RequestTask loadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	    /**
	     * The controls, seek bar and list all depend on the audio service, which reaches this
	     * callback asynchronously after bindService.
	     */
	    private ServiceConnection serviceConnection = new ServiceConnection() {
		 @Override
		 public final void onServiceConnected(ComponentName className, IBinder binder) {
	        audioService = (AudioService) ((ServiceBinder) binder).service.get();
	        serviceBound = true;
	        // updateSeekBar reads audioService, so it runs only now that the field is set.
	        updateSeekBar();
	        // A service already paused on this playlist starts the elapsed-time blink right away.
	        if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
	        	if (blinkTimer != null) {
	        		blinkTimer.start();
	        	}
	        }
	        if (playlist != null && audioService != null) {
	            Playlist p = audioService.getPlaylist();
	            // Three cases: a service with no list receives this one without autoplay; a
	            // service holding the same playlist keeps it and its instance is adopted so index
	            // and state match; a service holding another list is left alone.
	            if (p == null || p.size() == 0) {
            		audioService.setPlaylist(playlist);
            		audioService.startIndex = 0;
	            	audioService.setPlayWhenReady(false);
	            }
	            else {
	            	if (playlist.isSamePlaylist(p)) {
	            		// From here activity and service share one Playlist object, so index
	            		// changes made by either show in both; the adapter is pointed at it to
	            		// highlight the current row.
	            		playlist = p;
	            		audioService.startIndex = 0;
	            		audioService.setPlayWhenReady(false);
	            		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
	            		if (adapter != null) {
	            			adapter.setPlaylist(p);
	            		}
	            	}
	            }
	            if (resumeOnConnect) {
		            playTrack(0);
		            resumeOnConnect = false;
	            }
	        }
			// Indicators are redrawn from the stored preferences, which getShuffleMode and
			// getRepeatMode read before anything else.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
        	serviceBound = false;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {
		 @Override
		 public final void onServiceConnected(ComponentName className, IBinder binder) {
	        cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
	        cacheServiceBound = true;
            // The cache service is pointed at this screen's cache file on each connection, before
            // the sync task reads it.
            cacheService.switchCache(CACHE_FILE_NAME);
            // activity must be assigned before execute, because doInBackground reads the playlist
            // and both services through it.
            cacheStateTask = new CacheSyncTask();
            cacheStateTask.activity = Audio286459.this;
            cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
        	cacheServiceBound = false;
        	loadTask = null;
        }
    };

    // Blinks the elapsed time textview on and off when paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick toggles visibility; blinkOn holds the state to show next, so two ticks
            // return the label to where it started.
            if (currentTimeView != null) {
                if (blinkOn) {
	                currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
	                currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }});

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so it stops by itself
     * after a pause or stop; updateSeekBar schedules the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
            	if (seekBar != null) {
	            	int position = audioService.getCurrentPosition();
		            // -1 means the service has no position; the bar still receives -1 and the
		            // label reads 0:00.
		            if (position != -1) {
			            seekBar.setProgress(position);
			            setCurrentTime(TimeFormatter.format(position));
		            }
		            else {
			            seekBar.setProgress(position);
			            setCurrentTime("0:00");
		            }
		            if (audioService.isPlaying()) {
			            // update progress again in 1 second
			            seekBar.postDelayed(progressUpdater, 1000);
		            }
	            }
            }
        }
    };    
	    
	/**
	 * Asks the manager to load the saved JSON file with maxAge as the age limit; the answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent i = new Intent("com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.action.LOAD", null, this, Audio286459_PlaylistManager.class);
		i.putExtra(PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
		i.putExtra(PLAYLIST_MAX_AGE_MILLISECS, maxAge);
		startService(i);
	}

	/**
	 * Called by the remote metadata listener and by the asset failure path. The task fields are
	 * cleared at once, and the dialog work is posted to handler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
	            @Override
	            public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
	            	String eol = System.getProperty("line.separator");
	            	// LoadResult.empty() is the marker for no listener data and is compared by
	            	// identity. With it, only the item's own title and description appear.
	            	if (result != null && result != LoadResult.empty()) {
	            		if (result.getSongTitle().length() > 0) {
	            			// Example: item title Radio and song title Tune give Radio, a blank
	            			// line, then Tune; an empty song title leaves only the item title.
	            			trackInfoTitle = item.title + eol + eol + result.getSongTitle();
	            		}
	            		else {
	            			trackInfoTitle = item.title;
	            		}
	            		// A nonzero status reads as online; the remaining lines format the
	            		// listener counts and bitrate into the localised templates.
	            		trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
	    						getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
	    						getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
	    						getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
	    						getString(R.string.metadata_bitrate, result.bitrate);
	            	}
	            	else {
		       			trackInfoTitle = item.title;
		       			trackInfoShoutcast = "";
	            	}
	       			// Live streams carry no artist, album or year here, so empty strings make
	       			// onPrepareDialog hide those sections.
	       			trackInfoArtist = "";
	       			trackInfoAlbum = "";
	       			trackInfoYear = "";
	       			trackInfoDescription = item.description;
	       			trackInfoScrollY = 0;
	       			showingTrackInfo = true;
           			showDialog(DIALOG_TRACK_INFO);
	    			isNewHtml(item.uri);
	            }
	        });
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not consulted; canWriteSettings is asked again. If granted and a request
		// is parked, it moves on to the storage permission step; otherwise the parked request is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestPosition != -1) {
					this.handlePermissionRequest(pendingRequestCode, pendingRequestPosition);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step of setting a sound: WRITE_EXTERNAL_STORAGE. requestCode doubles as the
	 * permission request code so onRequestPermissionsResult can map it back to a sound type. The
	 * position is parked in pendingRequestPosition because the permission result does not carry it.
	 */
	private void handlePermissionRequest(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestPosition = position;
		// Step two needs WRITE_EXTERNAL_STORAGE; when it is already granted, the else branch below
		// calls setAsSound at once.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// After an earlier denial a rationale dialog comes first: OK requests the permission
			// with the parked code, while Cancel, any other button or dismissal clears the parked
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRequestPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio286459.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestPosition = -1;
					}
				});
			}
			else {
				// The result arrives in onRequestPermissionsResult with this same code, which maps
				// back to the sound type.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		}
		else {
			// Permission already held: act now with the given position and clear the parked
			// request, since no callback will follow.
			switch (requestCode) {
			case REQUEST_WRITE_RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_NOTIFICATION_SOUND:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_ALARM_SOUND:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRequestPosition = -1;
		}
	}

	/**
	 * SEQUENTIAL and any other mode get the shuffle icon in the inactive accent colour; SHUFFLE
	 * only switches the tint to the active text colour and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
	        switch (mode) {
	        case SEQUENTIAL:
		        indicator_shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		        indicator_shuffle.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    		break;
	        case SHUFFLE:
		        indicator_shuffle.setColorFilter(toolbarTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    		break;
          default:
              indicator_shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
              indicator_shuffle.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        		break;
	        }
        }
	}
	
	/**
	 * Applies the mode to the activity's list and the service's list, redraws the indicator and
	 * commits PLAYLIST_MODE so getShuffleMode returns it later; a null or empty toastText shows
	 * nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
	    Playlist servicePlaylist = null;
    	if (audioService != null) {
    		servicePlaylist = audioService.getPlaylist();
    	}
    	if (servicePlaylist != null) {
	    	servicePlaylist.shuffleMode = mode;
	    	// The service's list is reshuffled only when its order differs from the activity's
	    	// list, or when the activity has no list.
	    	if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
    	}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before this method returns.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
	        switch (mode) {
	        case OFF:
		        indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        indicatorView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    		break;
	        case ONE_TRACK:
		        indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		        indicatorView.setColorFilter(toolbarTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    		break;
	        case ALL_TRACKS:
		        indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
		        indicatorView.setColorFilter(toolbarTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    		break;
          default:
              indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
              indicatorView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
              break;
	        }
        }
	}
	
	/**
	 * Pushes the mode to the service and to the activity's list, redraws the indicator and commits
	 * REPEAT_MODE; each target is updated only if present.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the id argument (BUTTON_POSITIVE
	 * or BUTTON_NEGATIVE); the cancel listener covers back press and taps outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveClick, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        		.setMessage(message)
        		.setPositiveButton(android.R.string.ok, positiveClick)
        		.setNegativeButton(android.R.string.cancel, positiveClick)
        		.setOnCancelListener(cancelListener);
        builder.create().show();
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service is playing and
	 * holds this playlist, so a service playing another list leaves play visible. The buttons are
	 * looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlayingSong) {
        boolean showPauseButton = isPlayingSong && isPlayingCurrentPlaylist();
        if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (showPauseButton) {
        		playButton.setVisibility(View.GONE);
        	}
        	else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (showPauseButton) {
        		pauseButton.setVisibility(View.VISIBLE);
        	}
        	else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
	} 

	/**
	 * False for a null uri and for the uri whose fetch last failed, so such streams skip the
	 * network request.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Step one on API 23 and later when the app may not modify system settings: the request is
	 * parked, and OK opens the system screen for this package; onActivityResult then resumes it.
	 */
	private void requestSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestPosition = position;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
        		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
				case DialogInterface.BUTTON_NEGATIVE:
		            pendingRequestCode = -1;
		            pendingRequestPosition = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.elsadex.suarapikatburungtrucukan.offline"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
		            pendingRequestCode = -1;
		            pendingRequestPosition = -1;
					break;
				}
			}
        }, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
	            pendingRequestCode = -1;
	            pendingRequestPosition = -1;
			}
        	
        });
	}

	// Brings the service's playlist in line with a newly loaded one, keeping the current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers in this class pass the playlist field itself, so the isEqualTo test
		// below compares the service's list with newPlaylist. When the service has no list yet, it
		// simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();
				// If the service already holds equal content, only the playback state is copied
				// over. If it holds an unrelated playlist (isSamePlaylist false), the method returns and
				// the service keeps playing its own list untouched.
				if (!current.isEqualTo(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Here the service's list is the same playlist with different content. The
					// index is kept when it points at the item the service is playing; otherwise
					// that item is searched in the new list by item, then by uri. Example: old
					// index -1, service playing X, X at index 6 in the new list, so the index
					// becomes 6.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied whenever the service already had a list and the method did not return
				// early.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no list, held equal content, or held the same playlist;
			// startIndex is reset to 0 with each hand-over, as elsewhere in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Below API 23 there is no separate permission to modify system settings, so true sends
	 * requests straight to the storage permission step.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
	            if (audioService != null) {
	        		// Play always hands the activity's list to the service first, then sends PLAY
	        		// with its current index, or 0 when there is no list.
	        		audioService.setPlaylist(playlist);
	        		audioService.startIndex = 0;
		            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
		            intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.PLAYER_TYPE", 0);
		            startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
	            }
            }
			else if (id == R.id.pause) {
	            if (audioService != null) {
		            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		            startService(intent);
	            }
            }
			else if (id == R.id.stop) {
	            if (audioService != null) {
		            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(intent);
	            }
	    	}
			else if (id == R.id.prev) {
				// When the service holds this list it moves the track; otherwise only the activity
				// list's cursor moves and the rows are redrawn, and nothing plays.
				if (isPlayingCurrentPlaylist()) {
		            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		            startService(intent);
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
			            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
	    	}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
		            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		            startService(intent);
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
			            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
	    	}
			else if (id == R.id.indicator_shuffle) {
				// Two-state toggle; the stored mode, not the playlist field, decides the next
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
	    	}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step announced by a
				// toast.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
                default:
                    break;
				}
	    	}
		}
		
	}

    /**
     * One Toast is created and reused, so rapid calls replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio286459.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

	@Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
    }
	
	@Override
	protected boolean isDetailActivity() {
		return(false);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return(true);
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled = true;
    	
        // get selected item's position
        int position = item.getItemId();
        // Item id is the playlist position here. -1 marks entries not created by onCreateItemContextMenu,
        // which are passed to super.
        if (position != -1) {
        	// The group id picks the action, and each branch acts on the row at position.
        	int group = item.getGroupId();
	    	switch (group) {
	    	case MENU_GROUP_PLAY:
	    	case MENU_GROUP_PLAY_ALTERNATE:
	    		this.playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
	    		break;
	    	case MENU_GROUP_RINGTONE:
	    		// Each sound type starts at step one (write settings), or at step two (storage
	    		// permission) when writing settings is already allowed; nothing happens if the
	    		// type is disallowed.
	    		if (allowRingtone) {
		    		if (canWriteSettings()) {
			            this.handlePermissionRequest(REQUEST_WRITE_RINGTONE, position);
		    		}
		    		else {
		    			requestSettingsPermission(REQUEST_WRITE_RINGTONE, position);
		    		}
	    		}
	    		break;
	    	case MENU_GROUP_NOTIFICATION_SOUND:
	    		if (allowNotificationSound) {
		    		if (canWriteSettings()) {
			            this.handlePermissionRequest(REQUEST_WRITE_NOTIFICATION_SOUND, position);
		    		}
		    		else {
		    			requestSettingsPermission(REQUEST_WRITE_NOTIFICATION_SOUND, position);
		    		}
	    		}
	    		break;
	    	case MENU_GROUP_ALARM_SOUND:
	    		if (allowAlarmSound) {
		    		if (canWriteSettings()) {
			            this.handlePermissionRequest(REQUEST_WRITE_ALARM_SOUND, position);
		    		}
		    		else {
		    			requestSettingsPermission(REQUEST_WRITE_ALARM_SOUND, position);
		    		}
	    		}
	    		break;
	    	case MENU_GROUP_SHARE:
	    		if (allowShare) {
		    		// A missing list or item shows an error toast and sendIntent stays null, so no
		    		// send activity starts.
		    		Intent sendIntent = null;
		    		if (playlist != null) {
		    			AudioItem audioItem = playlist.getItem(position);
		        		if (audioItem != null) {
		    				String text = this.buildTitle(audioItem);
		    				if (text.length() == 0) {
		    					text = getString(R.string.listening_to, AppNameHelper.getAppName(this, themeIndex));
		    				}
		    				sendIntent = new Intent();
		    				sendIntent.setAction(Intent.ACTION_SEND);
		    				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		    				sendIntent.setType("text/plain");
		        		}
		        		else {
		        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        		}
		    		}
		    		else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
		    		if (sendIntent != null) {
						startActivity(sendIntent);
		    		}
	    		}
	    		break;
	    	case MENU_GROUP_TRACK_INFO:
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(position);
	    			if (audioItem != null) {
	    				if (audioItem.type.isLiveStream()) {
	    					// Both branches only record the item and open the progress dialog;
	    					// onPrepareDialog picks the fetch by stream type.
	    					this.gettingTrackItem = audioItem;
	    			        showDialog(DIALOG_GET_TRACK_INFO);
	    				}
	    				else {
	   						this.gettingTrackItem = audioItem;
	       			        showDialog(DIALOG_GET_TRACK_INFO);
	    				}
	    			}
	    		}
	    		break;
	    	case MENU_GROUP_CACHE:
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(position);
	    			if (audioItem != null) {
	    				// Cacheable, non-live items only. With the cache service bound the call is
	    				// direct; otherwise the same request goes to AudioCacheService as a
	    				// DOWNLOAD intent. CACHE asks for autoplay, DOWNLOAD below does not.
	    				if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
	    					if (cacheService != null) {
	        					cacheService.download(audioItem.uri, false, true);
	    					}
	    					else {
	    						Intent downloadIntent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    						downloadIntent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.FROM_URI", audioItem.uri);
	    						downloadIntent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.AUTOPLAY", true);
	    						startService(downloadIntent);
	    					}
	    					getEventName();
	    					getActivityTitleForAnalytics();
	    				}
	    			}
	    		}
	    		break;
	    	case MENU_GROUP_DOWNLOAD:
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(position);
	    			if (audioItem != null) {
	    				if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
	    					if (cacheService != null) {
	        					cacheService.download(audioItem.uri, false, false);
	    					}
	    					else {
	    						Intent downloadIntent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    						downloadIntent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.FROM_URI", audioItem.uri);
	    						downloadIntent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.AUTOPLAY", false);
	    						startService(downloadIntent);
	    					}
	    				}
	    			}
	    		}
	    		break;
	    	case MENU_GROUP_CANCEL_DOWNLOAD:
	    		// Unlike download and delete, cancelling has no intent fallback and needs the
	    		// bound cache service.
	    		if (playlist != null && cacheService != null) {
	    			AudioItem audioItem = playlist.getItem(position);
	    			if (audioItem != null) {
	    				cacheService.cancelDownload(audioItem.uri);
	    			}
	    		}
	    		break;
	    	case MENU_GROUP_DELETE_DOWNLOAD:
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(position);
	    			if (audioItem != null) {
	    				if (cacheService != null) {
	    					cacheService.deleteCache(audioItem.uri);
	    				}
	    				else {
	    					Intent downloadIntent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    					downloadIntent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.FROM_URI", audioItem.uri);
	    					startService(downloadIntent);
	    				}
	    			}
	    		}
	    		break;
            case MENU_GROUP_PAUSE:
	    		// Pause and stop act only on the row that is the current index of a playlist the
	    		// service holds; other rows are ignored.
	    		if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	    			audioService.startIndex = 0;
	    			audioService.setPlayWhenReady(false);
		            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		            startService(intent);
	    		}
	    		break;
            case MENU_GROUP_STOP:
	    		if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	    			audioService.startIndex = 0;
	    			audioService.setPlayWhenReady(false);
		            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(intent);
	    		}
	    		break;
            case MENU_GROUP_CLEAR_PROGRESS:
                // On the current row the service seeks to 0 and the stored progress is zeroed; on
                // other rows only the cache service's progress is reset. Rows are redrawn only if
                // something changed.
                if (playlist != null && audioService != null) {
                    boolean updated = false;
	    		    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	    			    audioService.startIndex = 0;
	    			    audioService.setPlayWhenReady(false);
	    			    audioService.seekTo(0);
                        if (cacheService != null) {
    				        cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
	    		    }
                    else if (cacheService != null) {
    				    cacheService.setProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
		    	    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		    if (adapter != null) {
		        		    adapter.notifyDataSetChanged();
		    		    }
                    }
                }
	    		break;
	    	default:
	    		// Unknown groups, and entries with item id -1, go to the base class, whose result
	    		// becomes the return value.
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
     * Views and listeners are wired first, so the playlist step at the end can fill recyclerView
     * straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setToolbarTitle(ACTIVITY_TITLE_RES_ID);
        // The music controls are inflated into the stub; with NO_ID the inflated root keeps the id
        // from its own layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
	        stub.setLayoutResource(R.layout.music_controls);
	        stub.setInflatedId(View.NO_ID);
	        View view = stub.inflate();
	        if (view == null) {
	        	stub.setVisibility(View.GONE);
	        }
        }
        
        if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
	        indicator_shuffle.setOnClickListener(this);
        }
        ImageButton indicator_repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
	        indicator_repeat.setOnClickListener(this);
        }

        // Later code calls recyclerView.getAdapter() without a null check, so the layout must
        // contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (this.themeIndex == -1) {        	
        	this.themeIndex = AppNameHelper.getLabelResId(this);
        }

        boolean trackInfoPending;
        // Restoring: trackInfoPending is true when a fetch was in progress or the info dialog was
        // up.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = gettingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				this.setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// A parked sound request survives recreation, so returning from the settings screen
			// can still resume it.
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingRequestPosition = savedInstanceState.getInt("PendingRequestItem", -1);
        }
        else {
        	trackInfoPending = false;
        }
        
    	this.resumeOnConnect = false;
        // Three start paths. The manager is loading or expanding: the field is not assigned here
        // and is left to the manager's broadcasts. Expandable: the saved file is loaded.
        // Otherwise: the list is built from resources now.
        if (Audio286459_PlaylistManager.isLoadingOrExpanding(this)) {
        	if (savedInstanceState == null) {
        		// With the manager busy, expandability is computed only on a fresh start; after
        		// recreation it comes from the bundle. The playlist itself arrives later through
        		// PlaylistManagerReceiver.
        		this.playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TRACK_TYPES_RES_ID_RES_ID, PLAYLIST_FILES_RES_ID_RES_ID);
        		needRefreshAction = playlistExpandable;
        	}
	    	if (Audio286459_PlaylistManager.isExpanding(this)) {
	    		this.showRefreshSpinner();
	    	}
        }
        else {
        	this.playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TRACK_TYPES_RES_ID_RES_ID, PLAYLIST_FILES_RES_ID_RES_ID);
	    	if (playlistExpandable) {
	    		needRefreshAction = true;
	            // Example: a fresh start loads with the 24-hour limit, while a restored info
	            // dialog or pending fetch passes 0.
	            loadPlaylist((!showingTrackInfo && !trackInfoPending) ? MAX_PLAYLIST_AGE_MILLIS : 0);
	        }
	    	else {
		    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		    	builder.folder = "Audio286459/playlist_772184_245788_286459";
		    	// addTracks returns the builder used from here on; source, modes and owner class
		    	// are set on it before build.
		    	Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, PLAYLIST_FILES_RES_ID_RES_ID, PLAYLIST_TITLES_RES_ID_RES_ID, PLAYLIST_DESCRIPTIONS_RES_ID_RES_ID, PLAYLIST_TRACK_TYPES_RES_ID_RES_ID);
		    	resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		    	resourceBuilder.shuffleMode = getShuffleMode();
		    	resourceBuilder.repeatMode = getRepeatMode();
		    	resourceBuilder.ownerClassName = getClass().getName();
		        playlist = resourceBuilder.build();
				refreshPlaylistView();
	    	}
        }
        
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
        // -1 tells applyToolbarColors to take the text colour from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs on
     * each show; removing the progress dialog is what lets the next request start a new fetch.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
    	Dialog result = null;
   		AlertDialog.Builder builder;
        AlertDialog alert;
    	switch(id) {
    	case DIALOG_TRACK_INFO: {
    		// trackInfoView is assigned inside the builder chain so onPrepareDialog can fill the
    		// same view on every show.
    		builder = new AlertDialog.Builder(this)
    				.setCancelable(true)
                	.setView(trackInfoView = LayoutInflater.from(this)
                	.inflate(R.layout.audio_track_info, null))
            		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int id) {
            				showingTrackInfo = false;
            			}
            		})
                	.setOnCancelListener(new DialogInterface.OnCancelListener() {
        				@Override
        				public void onCancel(DialogInterface dialog) {
        					showingTrackInfo = false;
        				}
                	});
    		alert = builder.create();
    		result = alert;
    		break;
    		}
    	case DIALOG_GET_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
        	progressDialog.setMessage(getString(R.string.getting_track_info));
    	    progressDialog.setIndeterminate(true);
    	    // Cancelling stops the running task and removes the dialog, so the next open recreates
    	    // it and prepares a fresh fetch.
    	    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
    	    		if (trackInfoTask != null) {
    	    			trackInfoTask.cancel(true);
    	    			trackInfoTask = null;
                	    gettingTrackItem = null;
    	    			removeDialog(DIALOG_GET_TRACK_INFO);
    	    		}
    	    	}
    	    });
        	result = progressDialog;
    		}
    		break;
    	default:
    		result = super.onCreateDialog(id);
    	    break;
    	}
    	return result;
    }

	/**
	 * Share is pinned or removed, and refresh is kept only when needRefreshAction is set; a
	 * spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (allowShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.elsadex.suarapikatburungtrucukan.offline.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				this.showRefreshSpinner();
			}
		}
		else {
	    	refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * The running metadata task is cancelled, the pending item and service reference are dropped,
     * and the blink timer is stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (this.trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
    }

    /**
     * Returns handled or the base class result; shuffle items set handled false so the base class
     * also sees them, and repeat items do so only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	boolean handled = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
	        // Scrolls only when the service holds this list and is not stopped; playlist is
	        // non-null there because isPlayingCurrentPlaylist checked it.
	        if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
	        	layoutManager.scrollToPosition(playlist.getCurrentIndex());
	        } else {
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        }
	        break;
        case R.id.refresh:
			// The scroll position is saved before the manager is asked to rebuild the list.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
	        break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
			    handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
			    handled = false;
			}
			break;
		case R.id.repeat_mode_all:

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
			    handled = false;
			}
			break;
        case R.id.share:
    		String text = "";
            // Share text: with a prepared service, listening_to wraps the now playing text unless
            // it is empty or no_track, then a space and the uri follow if the current item is a
            // URL; without one, the activity's current item goes through buildTitle, and the app
            // name is the last fallback.
            if (audioService != null && audioService.isPrepared()) {
            	String title = audioService.getNowPlayingText();
        		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
        			text = getString(R.string.listening_to, title);
        		}
				AudioItem audioItem = audioService.getCurrentItem();
    			if (audioItem != null) {
    				if (audioItem.isUrl()) {
    					if (text.length() > 0) {
    						text += " ";
    					}
    					text += audioItem.uri;
    				}
    			}
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
            	AudioItem audioItem = playlist.getCurrentItem();
            	text = buildTitle(audioItem);
            }
    		if (text.length() == 0) {
    			text = getString(R.string.listening_to, AppNameHelper.getAppName(this, themeIndex));
    		}
    		Intent sendIntent = new Intent();
    		sendIntent.setAction(Intent.ACTION_SEND);
    		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
    		sendIntent.setType("text/plain");
			startActivity(sendIntent);
	        break;
        case R.id.stop:
            if (audioService != null) {
	            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(intent);
            }
	        break;
        default:
	        handled = false;
	        break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Negative positions are ignored.
     */
    @Override
	public void onItemClick(int pos) {
		// Called when a playlist item is selected
		if (pos >= 0) {
			playTrack(pos);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

    /**
     * Each entry's item id is the row position, so onContextItemSelected can act on it; the
     * ringtone entry also needs a device with a phone type.
     */
    @Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Populates the context menu (pop-up menu) for pos
    	if (playlist != null && playlist.isValidIndex(position)) {
    		AudioItem item = playlist.getItem(position);
    		if (item != null) {
    			menu.setHeaderTitle(item.title);
    			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    		}
    		else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		if (allowRingtone && hasPhoneService()) {
    			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    		}
    		if (allowNotificationSound) {
    			menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (allowAlarmSound) {
    			menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (allowShare) {
    			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    		}
    	}
	}
    
    /**
     * Scroll position and player state are saved on every pause.
     */
    @Override
	protected void onPause() {
    	super.onPause();

    	savePlaylistState();
    	this.retainingInstance = false;
	}

    /**
     * For the info dialog each section (artist, album, year, stream status, description) shows its
     * heading, rule and text only when its string is non-empty, and otherwise all three are GONE.
     * For the progress dialog, preparing is what starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
 		super.onPrepareDialog(id, dialog);
  		if (id == DIALOG_TRACK_INFO) {
   			if (this.showingTrackInfo && trackInfoView != null) {
   	   	       	TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
   	   	       	if (title != null) {
   	   	   			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
   	   	   				title.setText(trackInfoTitle);
   	   	   			}
   	   	   			else {
   	   	   				title.setText(this.getString(R.string.track_has_no_title));
   	   	   			}
   	   	       	}
  	   	       	View headingView = trackInfoView.findViewById(R.id.artist_heading);
  	   	       	View ruleView = trackInfoView.findViewById(R.id.artist_line);
   	   	       	TextView info = (TextView) trackInfoView.findViewById(R.id.artist_text);
   	   			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
   	   				if (headingView != null) {
   	   					headingView.setVisibility(View.VISIBLE);
   	   				}
   	   				if (ruleView != null) {
   	   					ruleView.setVisibility(View.VISIBLE);
   	   				}
   	   				if (info != null) {
   	  	   	       			info.setText(trackInfoArtist);
		   					info.setVisibility(View.VISIBLE);
   	   				}
   	   			}
   	   			else {
   	   				if (headingView != null) {
   	   					headingView.setVisibility(View.GONE);
   	   				}
   	   				if (ruleView != null) {
   	   					ruleView.setVisibility(View.GONE);
   	   				}
   	   				if (info != null) {
   	   					info.setVisibility(View.GONE);
   	   				}
   	   			}
	       	  	headingView = trackInfoView.findViewById(R.id.album_heading);
	   	       	ruleView = trackInfoView.findViewById(R.id.album_line);
	   	   		info = (TextView) trackInfoView.findViewById(R.id.album_text);
	   			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	   				if (headingView != null) {
	   					headingView.setVisibility(View.VISIBLE);
	   				}
	   				if (ruleView != null) {
	   					ruleView.setVisibility(View.VISIBLE);
	   				}
	   				if (info != null) {
	   	   	       			info.setText(trackInfoAlbum);
	   					info.setVisibility(View.VISIBLE);
	   				}
	   			}
	   			else {
	   				if (headingView != null) {
	   					headingView.setVisibility(View.GONE);
	   				}
	   				if (ruleView != null) {
	   					ruleView.setVisibility(View.GONE);
	   				}
	   				if (info != null) {
	   					info.setVisibility(View.GONE);
	   				}
	   			}
	  	   		headingView = trackInfoView.findViewById(R.id.year_heading);
		       	ruleView = trackInfoView.findViewById(R.id.year_line);
		   		info = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (info != null) {
	   	       			info.setText(trackInfoYear);
						info.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}
	  	  		headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			  	ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
			   	info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (info != null) {
	   	    	       			info.setText(trackInfoShoutcast);
						info.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}
	   	  		headingView = trackInfoView.findViewById(R.id.description_heading);
			  	ruleView = trackInfoView.findViewById(R.id.description_line);
				info = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (info != null) {
	   	    	       			info.setText(trackInfoDescription);
						info.setVisibility(View.VISIBLE);
						// The saved offset is restored in a posted runnable, after the current
						// layout pass.
						final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
						if (scrollView != null) {
							scrollView.post(new Runnable() {
					                @Override
					                public void run() {
					                    scrollView.scrollTo(0, trackInfoScrollY);
					                    }
					            });
						}
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}
   			}
  		}
		else if (id == DIALOG_GET_TRACK_INFO) {
			// gettingTrackItem is read once; a null item ends in an error toast.
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
	                // Live streams query the remote stream metadata unless this uri failed last
	                // time, in which case only the item's own text is shown.
	                if (this.isNewHtml(item.uri)) {
	                	this.gettingTrackItem = item;
                    	RemoteMetadataHandler listener = new RemoteMetadataHandler() {

							@Override
							public void onLoaded(LoadResult result, AudioItem loadedItem) {
						   		showTrackInfo(item, result);
							}

							@Override
							public void onError(AudioItem failedItem) {
		   						trackInfoTask = null;
					        	gettingTrackItem = null;
					        	// Remembering the uri makes isNewHtml false for it, so the next
					        	// info request shows the item's text without another fetch.
					        	lastBadHtml = item.uri;
		        	       		if (handler != null) {
		        	    			handler.post(new Runnable() {
		        	                    @Override
		        	                    public void run() {
		        						   removeDialog(DIALOG_GET_TRACK_INFO);
		        		    			   Toast.makeText(Audio286459.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
		        	                    }
		        	        		});
		        	       		}
							}
                    		
                    	};
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						this.trackInfoTask = fetchTask;
		                fetchTask.execute(item.uri);
	                }
	                else {
	                	showTrackInfo(item, LoadResult.empty());
	                }
				}
				else {
					// Non-stream items read tags through a local handler: bundled assets through
					// an asset file descriptor, anything else through RemoteTrackInfoTask.
					this.gettingTrackItem = item;
                	LocalMetadataHandler listener = new LocalMetadataHandler() {

						@Override
						public void onLoaded(TrackInfo result, AudioItem loadedItem) {
		    				trackInfoTask = null;
				        	gettingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
							// No tags at all: the dialog shows no_metadata as title and a warning
							// as description.
							if (result != null) {
				    			trackInfoTitle = result.getTitle();
				    			trackInfoArtist = result.getArtist();
				    			trackInfoAlbum = result.getAlbum();
				    			trackInfoYear = result.getYear();
				    			trackInfoShoutcast = "";
				    			trackInfoDescription = "";
							}
							else {
								trackInfoTitle = getString(R.string.no_metadata);
				    			trackInfoArtist = "";
				    			trackInfoAlbum = "";
				    			trackInfoYear = "";
				    			trackInfoShoutcast = "";
				    			trackInfoDescription = getString(R.string.no_metadata_warning);
							}
			       			trackInfoScrollY = 0;
			       			showingTrackInfo = true;
		       			    showDialog(DIALOG_TRACK_INFO);
				        }

						@Override
						public void onError(AudioItem failedItem) {
	       						trackInfoTask = null;
					        	gettingTrackItem = null;
                                if (handler != null) {
		        	    			handler.post(new Runnable() {
		        	                    @Override
		        	                    public void run() {
		        						   removeDialog(DIALOG_GET_TRACK_INFO);
		        		    			   Toast.makeText(Audio286459.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
		        	                    }
		        	        		});
                                }
		        	   		}
                	};
                	if (item.isAsset()) {
    					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
    					trackInfoTask = assetTask;
    					try {
    						String uri = item.uri;
    						String folder = playlist != null ? playlist.folder : null;
    						// Asset paths are relative to the playlist folder: folder
    						// Audio286459/playlist_772184_245788_286459 and uri a.mp3 open
    						// Audio286459/playlist_772184_245788_286459/a.mp3.
    						if (folder != null && !"".equals(folder)) {
    							uri = folder + "/" + uri;
    						}
    						assetTask.execute(this.getAssets().openFd(uri));
    					} catch (IOException e) {
    						e.printStackTrace();
    						// If the asset cannot be opened, the item's own title and description
    						// are shown instead of an error.
    						trackInfoTask = null;
    						this.gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
	                                @Override
	                                public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
		        			        	showTrackInfo(item, LoadResult.empty());
	                                }
	        	        		});
                            }
    					}
                	}
                	else {
        				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
        				trackInfoTask = remoteTask;
		                remoteTask.execute(item.uri);
                	}
				}
			}
			else {
				if (handler != null) {
	    			handler.post(new Runnable() {
	                    @Override
	                    public void run() {
	 				       removeDialog(DIALOG_GET_TRACK_INFO);
		    			   Toast.makeText(Audio286459.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
	                    }
	        		});
				}
			}
		}
 	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes; an unrecognised
	 * repeat mode checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenu = null;
		MenuItem subItem = null;
		
		subMenu = menu.findItem(R.id.shuffle_mode);
		if (subMenu != null) {
			SubMenu shuffleMenu = subMenu.getSubMenu();
			if (shuffleMenu != null) {
				subItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		subMenu = menu.findItem(R.id.repeat_mode);
		if (subMenu != null) {
			SubMenu repeatMenu = subMenu.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				subItem = repeatMenu.findItem(repeatMode == Playlist.RepeatMode.OFF ? R.id.repeat_mode_off :
					(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single :
						(repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off)));
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
			case REQUEST_WRITE_RINGTONE: {
				// An empty grantResults array, as when the request is interrupted, counts as
				// denied. The position comes from pendingRequestPosition, set before the request was
				// made.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setAsSound(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
				}
			}
				break;
			case REQUEST_WRITE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setAsSound(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setAsSound(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
        }
        // The parked request is cleared for every request code, including ones passed to the base
        // class.
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
    }

    /**
     * When expandable, an EXPANDED status rebuilds from resources again and a SAVED status reloads
     * the file with the 24-hour limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
	    	PlaylistStatus status = Audio286459_PlaylistManager.getStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	}
	    	else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	this.retainingInstance = true;
    	return(super.onRetainCustomNonConfigurationInstance());
    }
    
    /**
     * The scroll offset is taken from the live view only while the info dialog shows; otherwise
     * the key is not written and onCreate restores 0.
     */
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
       super.onSaveInstanceState(savedInstanceState);
       if (gettingTrackItem != null) {
    	   savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
       }
       savedInstanceState.putString("LastBad7Html", lastBadHtml);
       savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
       savedInstanceState.putInt("PendingRequestItem", pendingRequestPosition);
       savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
       if (showingTrackInfo && trackInfoView != null) {
    	   final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
       }
	   savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	   savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	   savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
	   savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	   savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	   savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
	   savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
	   savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
	   savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	   savedInstanceState.putString("StatusText", statusText);
	}
	
    /**
     * Binds the audio service unless bound or binding, binds the cache service every time,
     * registers the three receivers if absent, and syncs the seek bar.
     */
    @Override
	protected void onStart() {
		super.onStart();
		
		this.playerType = PodcastPreferences.getPlayerType(this);
		// BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0 ride
		// on the bind intent.
		if (!serviceBound && !serviceStarting) {
        	serviceStarting = true;
            Intent intent = new Intent("com.elsadex.suarapikatburungtrucukan.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.PLAYER_TYPE", 0);
        	bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start and unbound on every stop in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so the next start registers it again.
        if (audioServiceReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.elsadex.suarapikatburungtrucukan.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
	            this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
	            this.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
	            this.registerReceiver(playlistReceiver, intentFilter);
            }
        }
		updateSeekBar();
	}

	/**
	 * Mirrors onStart: saves the playlist file, cancels the sync task, unbinds both services and
	 * unregisters the receivers.
	 */
	@Override
    protected void onStop() {
        super.onStop();
		
        // The file is saved only when the manager is neither saving nor expanding.
        if (playlistExpandable && !Audio286459_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylistFile();
        }
        
        if (cacheStateTask != null) {
        	cacheStateTask.cancel(true);
        	cacheStateTask = null;
        }
        
        if (serviceBound || serviceStarting) {
        	unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
	        this.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
	        this.unregisterReceiver(ringtoneReceiver);
	        ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
	        this.unregisterReceiver(playlistReceiver);
	        playlistReceiver = null;
        }

        // Dropping these cached views makes the next setTrackTitle and updateSeekBar look them up
        // again.
        titleView = null;
        seekBar = null;
		hideRefreshSpinner();
	}

    /**
     * A swatch of -1 means none; the controls keep their background and only the text colours are
     * recomputed.
     */
    @Override
	protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
    	if (swatchRgb != -1) {
    		this.toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
            	musicControls.setBackgroundColor(this.toolbarColor);
            }
		}
    	this.applyToolbarColors(titleTextColor);
	}

    @Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected void setContentView() {
    	setContentView(ACTIVITY_LAYOUT_RES_ID);
    }

	/**
	 * With -1, the text colour comes from the toolbar theme's foreground if the theme attribute
	 * resolves, else the previous value stays. The accent is the theme's inactive variant of that
	 * colour, or the same colour when no theme resolves.
	 */
	private void applyToolbarColors(int textColor) {
    	if (textColor == -1) {
    		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    		int primaryColor;
    		if (theme != 0) {
   	    		primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.themedContext(this, theme));
   	    	    this.toolbarTextColor = primaryColor;
    		}
    	}
    	else {
    		this.toolbarTextColor = textColor;
    	}
    	this.accentColor = this.toolbarTextColor;
    		int secondaryColor;
    		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    		if (theme != 0) {
	    		secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, theme), this.toolbarTextColor);
	    	    this.accentColor = secondaryColor;
    		}
		ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
        	view.setColorFilter(this.toolbarTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
		view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
        	view.setColorFilter(this.toolbarTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView track_title = ((TextView) findViewById(R.id.track_title));
        if (track_title != null) {
        	track_title.setTextColor(this.toolbarTextColor);
        }
        TextView time_current = ((TextView) findViewById(R.id.time_current));
        if (time_current != null) {
        	time_current.setTextColor(this.toolbarTextColor);
        }
		view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
        	view.setColorFilter(this.toolbarTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
		view = (ImageView) findViewById(R.id.next);
        if (view != null) {
        	view.setColorFilter(this.toolbarTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
		view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
        	view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
		view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
        	view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
   		TextView time_total = ((TextView) findViewById(R.id.time_total));
        if (time_total != null) {
        	time_total.setTextColor(this.toolbarTextColor);
        }
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and a phone type for ringtones; only then does SetRingtoneService get the item, folder and
	 * type. Each failure shows its own toast.
	 */
	private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                	if (item.type.isLiveStream()) {
                		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                	}
                	else {
                		if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                		}
                		else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                		}
                	}
                }
                else {
        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Example: title Song, artist Ann, no album, year 1999 give Song (Ann, 1999); a URL item adds
	 * a space and its uri; an empty title falls back to the uri, then to empty. The result always
	 * passes through the listening_to template.
	 */
	private String buildTitle(AudioItem item) {
		String title = "";
    	if (item != null) {
        	title = item.title;
        	if (title != null && title.length() > 0) {
            	String artist = item.artist;
            	String album = item.album;
            	String year = item.year;
            	boolean hasArtist = artist != null && artist.length() > 0;
            	boolean hasAlbum = album != null && album.length() > 0;
            	boolean hasYear = year != null && year.length() > 0;
            	if (hasArtist || hasAlbum || hasYear) {
            		title += " (";
            		if (hasArtist) {
            			title += artist;
            			if (hasAlbum) {
            				title += ", " + album;
            			}
            			if (hasYear) {
            				title += ", " + year;
            			}
            		}
            		else {
            			if (hasAlbum) {
                			title += album;
                			if (hasYear) {
                				title += ", " + year;
                			}
            			}
            			else {
            				if (hasYear) {
                    			title += year;
            				}
            			}
            		}
            		title += ")";
            	}
        		if (item.isUrl()) {
        			if (title.length() > 0) {
    					title += " ";
        			}
					title += item.uri;
				}
        	}
        	else {
        		String uri = item.uri;
        		if (uri != null && uri.length() > 0) {
        			title = item.uri;
        		}
        		else {
                	title = "";
        		}
        	}
    	}
    	else {
        	title = "";
    	}
    	return getString(R.string.listening_to, title);
	}

	/**
	 * The label is looked up once and cached; onStop does not clear this one.
	 */
	private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
        	currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }		
	}

	private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
        	totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }		
	}

	/**
	 * Sets the index, checks the adapter has the item, hands the list to the service without
	 * autoplay and sends PLAY with the position; it binds again if not bound, else syncs the seek
	 * bar.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
    	AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter(); 
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.startIndex = 0;
        	audioService.setPlayWhenReady(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		intent.putExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.TRACK_INDEX", position);
    		startService(intent);
			// Clearing titleView makes updateSeekBar refresh the title from the service's now
			// playing text.
			titleView = null;
			if (!serviceBound) {
	        	serviceStarting = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	        }
	        else {
				updateSeekBar();
	        }
		}
	}

	/**
	 * Preferences win; the stored name defaults to OFF, and valueOf throws
	 * IllegalArgumentException for an unknown name. The playlist, service and OFF fallbacks run
	 * only if getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			String modeText = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeText);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
	    		repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
			
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with PLAYLIST_MODE as key and SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			String modeText = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(modeText);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
	    		playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
			
		return playlistMode;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(ACTIVITY_TITLE_RES_ID);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return(false);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return(ACTIVITY_TYPE);
	}
	
	/**
	 * Evaluates to audio_event.
	 */
	private static String getEventName() {
    	return(ACTIVITY_EVENT.toLowerCase() + "_event");
    }

	/**
	 * Only the three RingtoneManager types are accepted; anything else throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type){
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);	
		}
		return typeName;
	}
	
	/**
	 * statusText is updated even when the view is missing, so the title can be restored later.
	 */
	private void setTrackTitle(String titleString) {
		statusText = titleString;
        if (titleView == null) {
        	titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleString);
        }
	}

	/**
	 * The manager receives a playlist built without tracks, carrying folder, source, modes and
	 * owner, through setCurrentPlaylist, plus the resource ids; SAVE_AFTER_EXPANDING asks it to
	 * save afterwards, and PLAYLIST_EXPANDED hides the spinner.
	 */
	private void expandPlaylist() {
    	Intent i = new Intent("com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio286459_PlaylistManager.class);
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.folder = "Audio286459/playlist_772184_245788_286459";
    	builder.source = Playlist.PlaylistSource.AUTOMATIC;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = getRepeatMode();
    	builder.ownerClassName = getClass().getName();
		Audio286459_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra(PLAYLIST_FILES_RES_ID, PLAYLIST_FILES_RES_ID_RES_ID);
		i.putExtra(PLAYLIST_TITLES_RES_ID, PLAYLIST_TITLES_RES_ID_RES_ID);
		i.putExtra(PLAYLIST_DESCRIPTIONS_RES_ID, PLAYLIST_DESCRIPTIONS_RES_ID_RES_ID);
		i.putExtra(PLAYLIST_TRACK_TYPES_RES_ID, PLAYLIST_TRACK_TYPES_RES_ID_RES_ID);
		i.putExtra(PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
		i.putExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		this.showRefreshSpinner();
        }

	/**
	 * Creates the adapter once and afterwards only swaps its playlist; the scroll position comes
	 * from listIndex, saved by savePlaylistState.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
		        recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, PLAYLIST_ROW_LAYOUT));
			}
			else {
		    	AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
	        if (resumeOnConnect && playlist != null && audioService != null) {
	        	boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	        	// Autoplay starts track 0 only if the service is stopped, or paused on a different
	        	// list.
	        	if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
	        		playTrack(0);
	        	}
	        	resumeOnConnect = false;
	        }
	        
		}
	}
	
	/**
	 * Without a TelephonyManager the device counts as having phone service; otherwise any phone
	 * type but NONE counts.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = false;
		TelephonyManager manager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		if (manager != null) {
			hasPhoneService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
		}
		else {
			hasPhoneService = true;
		}
		return hasPhoneService;
	}

    /**
     * Shows the spinner in the refresh item, or records the request in progressPending until the
     * menu exists.
     */
    private void showRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

    /**
     * Always clears progressPending, so a spinner requested before the menu existed is forgotten
     * too.
     */
    void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

    private void startBlinking() {
    	if (blinkTimer != null) {
    		blinkTimer.start();
    	}
    }

    /**
     * The label is forced visible so it does not stay hidden mid-blink; nothing happens before the
     * view has been looked up.
     */
    private void stopBlinking() {
    	if (blinkTimer != null && currentTimeView != null) {
    		blinkTimer.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Used for the Stopped state: bar to 0 and label to 0:00, with the bar looked up again if
     * onStop cleared it.
     */
    private void resetSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setCurrentTime("0:00");
    }

    /**
     * The seek bar is looked up on every call. It is enabled only when the service holds this
     * list; if the service is prepared, max, position, times and title are refreshed and
     * progressUpdater is scheduled while playing.
     */
    private void updateSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if (audioService != null && isPlayingCurrentPlaylist()) {
    			seekBar.setEnabled(true);
	    		if (audioService.isPrepared()) {
	    			seekBar.setMax(audioService.getDuration());
	    			if (titleView == null) {
			            setTrackTitle(audioService.getNowPlayingText());
	    			}
	                int position = audioService.getCurrentPosition();
	                if (position != -1) {
			            seekBar.setProgress(position);
					 	setCurrentTime(TimeFormatter.format(position));
	                }
	                else {
			            seekBar.setProgress(0);
			            setCurrentTime("0:00");
	                }
	                int total = audioService.getDuration();
	                if (total != -1) {
	                	setTotalTime(TimeFormatter.format(total));
	                }
	                else {
	                	setTotalTime("0:00");
	                }
		            if (audioService.isPlaying()) {
				        // update progress again in 1 second
				        seekBar.postDelayed(progressUpdater, 1000);
		            }
	    		}
	    		else {
	    			seekBar.setProgress(0);
	    		}
	            // The listener is replaced on each call; user drags seek the service only for this
	            // list, but the label follows the thumb either way.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
	    			@Override
	    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    		        if (fromUser && audioService != null) {
	    		        	if (isPlayingCurrentPlaylist()) {
	    		        		audioService.seekTo(progress);
	    		        	}
				            setCurrentTime(TimeFormatter.format(progress));
	    		        }
	    			}
	    			@Override
	    			public void onStartTrackingTouch(SeekBar seekBar) {
	    			}
	    			@Override
	    			public void onStopTrackingTouch(SeekBar seekBar) {
	    			}
	            	
	            });
	            updatePlayPauseButtons(audioService.isPlaying());
    		}
    		else {
    			seekBar.setEnabled(false);
    		}
    	}
	}

	private void savePlaylistState() {
		if (this.layoutManager != null) {
			// -1, meaning no row is fully visible, is saved as 0.
			int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					if (playlist != null) {
	        			// Player state and current track are stored next to the scroll index.
	        			editor.putString("playerState", playlist.playerState.name());
	        			editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True when the service holds this playlist per isSamePlaylist, whether or not it is actually
		// playing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
    
	/**
	 * The playlist travels to the manager through a static setter, and only the file name goes in
	 * the intent.
	 */
	private void savePlaylistFile() {
    	Intent i = new Intent("com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.action.SAVE", null, this, Audio286459_PlaylistManager.class);
		i.putExtra(PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
		Audio286459_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}
	
	/**
	 * Ignores every broadcast unless the service holds this list; the state cases drive the
	 * buttons, seek bar, title and blink.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
	        	if ("com.elsadex.suarapikatburungtrucukan.offline.broadcast.STATE_CHANGED".equals(action)) {
	        		String state = intent.getStringExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.STATE");
	        		intent.getIntExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.PLAYER_TYPE", 0);
	        		switch (AudioService.PlaybackState.valueOf(state)) {
	        		case Preparing:
	    		        if (audioService != null) {
	    			        setTrackTitle(audioService.getNowPlayingText());
	    		        }
	        			updatePlayPauseButtons(true);
	        			stopBlinking();
	        			if (seekBar != null) {
	        				seekBar.setProgress(0);
	        			}
	        			setCurrentTime("0:00");
	        			break;
	        		case Stopped:
	        			resetSeekBar();
	        			updatePlayPauseButtons(false);
	        			stopBlinking();
	        			// A stopped service blanks the title, unless it already reads no_track.
	        			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	        				setTrackTitle("");
	        			}
	        			break;
	        		case Playing:
	        			updateSeekBar();
	        			updatePlayPauseButtons(true);
	        			stopBlinking();
	        			break;
	        		case Paused:
	        			updatePlayPauseButtons(false);
	        			startBlinking();
	        			break;
                    default:
                        break;
	        		}
        			
        			// Update the view so a playing track is highlighted.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
            		if (adapter != null) {
        				adapter.notifyDataSetChanged();
            		}
                    // Each state change starts a fresh sync task so cache marks follow the playing
                    // state.
                    cacheStateTask = new CacheSyncTask();
                    cacheStateTask.activity = Audio286459.this;
                    cacheStateTask.execute();

	        	}
	        	else if ("com.elsadex.suarapikatburungtrucukan.offline.broadcast.POSITION_CHANGED".equals(action)) {
	        		if (seekBar != null) {
		        		// Seek position from the service; 0 when the extra is missing.
		        		int position = intent.getIntExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.SEEK_POSITION", 0);
		        		seekBar.setProgress(position);
		        		setCurrentTime(TimeFormatter.format(position));
	        		}
	        	}
	        	else if ("com.elsadex.suarapikatburungtrucukan.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String titleString = intent.getStringExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.NOW_PLAYING_TEXT");
	        		// Empty text becomes no_track; while stopped with a real title showing, the
	        		// title is blanked instead.
	        		if (titleString == null || titleString.length() == 0) {
	    				titleString = getString(R.string.no_track);
	        		}
	        		else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
	        				!statusText.equals(getString(R.string.no_track))) {
	                    titleString = "";
	        		}
	    			setTrackTitle(titleString);
	        	}
	    		else if ("com.elsadex.suarapikatburungtrucukan.offline.broadcast.TRACK_CHANGED".equals(action)) {
	        	}
	        	else if ("com.elsadex.suarapikatburungtrucukan.offline.broadcast.ERROR".equals(action)) {
	        		// An error message replaces the title; a missing one changes nothing.
	        		String errorMessage = intent.getStringExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.ERROR_MESSAGE");
	        		if (errorMessage != null) {
						setTrackTitle(errorMessage);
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
        	}
        	else if ("com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.ERROR".equals(action)) {
        	}
		}
		
	}
	    
    /**
     * LOADED and EXPANDED adopt the manager's current playlist, reapply the stored modes, sync the
     * service and redraw; NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
        	if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// resumePlay is judged against the old playlist, before the field is replaced.
    			boolean resumePlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist p = Audio286459_PlaylistManager.getCurrentPlaylist();
        		if (p != null) {
	            	playlist = p;
	            	playlist.repeatMode = repeatMode;
	            	playlist.shuffleMode = shuffleMode;
		            syncServicePlaylist(playlist);
	            	refreshPlaylistView();
	            	updateShuffleIndicator(getShuffleMode());
	            	updateRepeatIndicator(getRepeatMode());
	            	// A loaded list is saved straight back to file.
	            	savePlaylistFile();
	    			if (resumePlay) {
			    		audioService.setPlaylist(playlist);
			    		audioService.startIndex = 0;
	    			}
	        		updateSeekBar();
		            if (audioService != null && isPlayingCurrentPlaylist() &&
                		    audioService.getState() == AudioService.PlaybackState.Paused) {
                	    startBlinking();
                    }
        		}
        	}
        	else if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		expandPlaylist();
        	}
        	else if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		boolean resumePlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist p = Audio286459_PlaylistManager.getCurrentPlaylist();
        		if (p != null) {
	            	playlist = p;
	            	playlist.repeatMode = repeatMode;
	            	playlist.shuffleMode = shuffleMode;
		            syncServicePlaylist(playlist);
	            	refreshPlaylistView();
	            	updateShuffleIndicator(getShuffleMode());
	            	updateRepeatIndicator(getRepeatMode());
	    			if (resumePlay) {
			    		audioService.setPlaylist(playlist);
			    		audioService.startIndex = 0;
	    			}
        		}
        		// The spinner is hidden even when the manager returned no playlist.
        		hideRefreshSpinner();
        	}
        	else if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	}
        	else if ("com.elsadex.suarapikatburungtrucukan.offline.Audio286459.PlaylistManager.broadcast.ERROR".equals(action)) {
        		String status = intent.getStringExtra("com.elsadex.suarapikatburungtrucukan.offline.PlaylistManager.extra.STATUS");
        		if (status != null) {
		        	// valueOf throws if the status string matches no PlaylistStatus constant.
		        	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
		        	switch (playlistStatus) {
		        	case ERROR_EXPANDING:
						hideRefreshSpinner();
		        		break;
                    default:
                        break;
		        	}
        		}
        	}
		}
	}
    
	/**
	 * Checks each playlist item's cache entry off the main thread, fixing stale availability and
	 * play-state marks, and redraws the list if anything changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
    	Audio286459 activity;
        
        @Override
        final protected void onPostExecute(Boolean outdated) {
        	if (!this.isCancelled() && outdated) {
                if (activity.recyclerView != null) {
                	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter(); 
            		if (adapter != null) {
        				adapter.notifyDataSetChanged();
            		}
                }
        	}
        }
        
        @Override
        final protected void onCancelled() {
        }

		/**
		 * Reads the activity's fields from the background thread; each loop stops early once
		 * cancelled.
		 */
		@Override
		final protected Boolean doInBackground(Void... params) {
			boolean outdated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// When isCacheUsable() is false, the file check below is skipped. Every item
				// currently marked available is then marked unavailable.
				boolean downloadWhenPossible = ConnectionPolicy.isCacheUsable();
				boolean cancelWhenImpossible = ConnectionPolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used so that no
					// row matches as the current song.
					AudioItem audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
		    			AudioItem ci = activity.playlist.getItem(i);
		    			if (ci != null) {
			                String name = ci.uri;
			                boolean currentSong = ci.isSameAs(audioItem);
			                if (activity.cacheService.contains(name)) {
			    				CacheItem cacheItem = activity.cacheService.getItem(name);
			    				if (cacheItem.available) {
			                        // An available mark stays only if cache use is allowed and the
			                        // file exists at the service's path.
			                        boolean localFileExists = downloadWhenPossible && activity.cacheService != null && name != null && name.length() > 0 && new File(activity.cacheService.getPath(name)).exists();
				                	if (!localFileExists) {
					                    activity.cacheService.setAvailable(name, false);
				                		outdated = true;
				                	}
			    				}
			    				CacheItem.CacheState status = cacheItem.state;
			    	        	// With isDownloadAllowed() true, items still QUEUED are requested again
			    	        	// without autoplay. Otherwise a PLAYING or STREAMING mark on
			    	        	// anything but the service's current song is reset to STOPPED.
			    	        	if (cancelWhenImpossible && status == CacheItem.CacheState.QUEUED) {
				                	if (ci.isCacheable() && !ci.type.isLiveStream()) {
				                		activity.cacheService.download(ci.uri, false, false);
				                	}
			    	        	}
				                else {
				    				if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
				    					if (!samePlaylist || !currentSong) {
					                		activity.cacheService.setStatus(name, CacheItem.CacheState.STOPPED);
		        	                		outdated = true;
				    					}
				    				}
				                }
			                }
		        	    	// The current song of this list is marked STREAMING or PLAYING while
		        	    	// playing, or PAUSED while paused.
		        	    	if (samePlaylist) {
		        	        	if (currentSong) {
		        		            if (activity.audioService.isPlaying()) {
		        			            if (activity.audioService.isStreaming()) {
		                		            activity.cacheService.setStatus(name, CacheItem.CacheState.STREAMING);
			                        		outdated = true;
		        			            }
		        			            else {
		                		            activity.cacheService.setStatus(name, CacheItem.CacheState.PLAYING);
			                        		outdated = true;
		        			            }
		        	            	}
		        		            else if (activity.audioService.isPaused()) {
		                		        activity.cacheService.setStatus(name, CacheItem.CacheState.PAUSED);
	                            		outdated = true;
		        		            }
		        	        	}
		        	    	}
		    			}
					}
				}
				else {
					// Without the audio service only availability is checked.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
		    			AudioItem ci = activity.playlist.getItem(i);
		    			if (ci != null) {
			                String name = ci.uri;
			                if (activity.cacheService.contains(name)) {
			    				CacheItem cacheItem = activity.cacheService.getItem(name);
			    				if (cacheItem.available) {
			                        boolean localFileExists = downloadWhenPossible && activity.cacheService != null && name != null && name.length() > 0 && new File(activity.cacheService.getPath(name)).exists();
			    				    if (!localFileExists) {
			                                activity.cacheService.setAvailable(name, false);
	                            			outdated = true;
			    				    }
			    				}
			                }
		    			}
					}
				}
			}
			// true makes onPostExecute redraw the list.
			return new Boolean(outdated);
		}
    }
	
}
