/*
 * Keeps an in-memory audio download cache and runs downloads, deletions and cache-file saves and
 * loads through helper services, talking to them only by intents and broadcasts. Query and setter
 * calls go straight to the cache field, while the helpers' broadcasts arrive through three
 * receivers registered in onCreate, update the cache and are re-sent as this service's own
 * broadcasts. Switching to another cache file first saves the loaded file, records the new name in
 * pendingFile, and loads it only once the saver reports that the save ended. A successful load
 * replaces the cache field with the map parcelled in the loader's broadcast, so the status
 * listener must be attached again.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;


import java.io.File;
import java.util.ArrayList;

/**
 * Implements RequestTask by delegating every query and setter to the cache field; because
 * onDestroy sets cache to null, each delegate checks it first and returns false, an empty string,
 * CacheItem.empty() or CacheState.NONE, or does nothing.
 */
public class AudioCacheService extends Service implements RequestTask {
	/**
	 * Prefix for this service's actions and broadcasts; senders and receivers must use the full
	 * joined strings, e.g. ACTION + ".action.START".
	 */
	private static final String ACTION = "com.elsadex.suarapikatburungtrucukan.offline.AudioCache";

	// Actions to control this service
	private static final String ACTION_START = ACTION + ".action.START";
	/**
	 * Handled in onStartCommand, which reads EXTRA_FILENAME and falls back to DEFAULT_FILENAME
	 * when it is missing or empty.
	 */
	private static final String ACTION_SAVE_CACHE = ACTION + ".action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = ACTION + ".action.LOAD_CACHE";

	// Subtask actions
	private static final String ACTION_SET_ITEM = ACTION + ".action.SET_ITEM";
	/**
	 * Reads EXTRA_FROM_URI, EXTRA_OVERWRITE and EXTRA_AUTOPLAY and passes them to download();
	 * ACTION_SET_ITEM above is accepted but does nothing.
	 */
	private static final String ACTION_DOWNLOAD = ACTION + ".action.DOWNLOAD";
	private static final String ACTION_DELETE = ACTION + ".action.DELETE";

	// Broadcasts this service sends out
	private static final String BROADCAST_LOADED = ACTION + ".broadcast.LOADED";
	private static final String BROADCAST_SAVED = ACTION + ".broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = ACTION + ".broadcast.CANCELLED";
	/**
	 * Carries EXTRA_FILE, which is the URI or an empty string, and EXTRA_ERROR_MESSAGE only when a
	 * message is known.
	 */
	private static final String BROADCAST_ERROR = ACTION + ".broadcast.ERROR";
	private static final String BROADCAST_DOWNLOADING = ACTION + ".broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = ACTION + ".broadcast.DOWNLOADED";
	/**
	 * Sent by download() itself, without starting FileDownloader, when the file is already cached
	 * and present on disk.
	 */
	private static final String BROADCAST_ALREADY_IN_CACHE = ACTION + ".broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_DELETED = ACTION + ".broadcast.DELETED";

	// Status change broadcasts
	private static final String BROADCAST_STATUS_CHANGE = ACTION + ".broadcast.STATUS_CHANGE";

	// Actions and broadcasts of the helper services
	private static final String DOWNLOADER = "com.elsadex.suarapikatburungtrucukan.offline.FileDownloader";
	/**
	 * Sent to FileDownloader by cancelDownload with EXTRA_FROM_URI naming the download to stop.
	 */
	private static final String DOWNLOADER_ACTION_CANCEL = DOWNLOADER + ".action.CANCEL";
	/**
	 * These must match the actions FileDownloader broadcasts, because the filter built in onCreate
	 * lists exactly these four.
	 */
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED = DOWNLOADER + ".broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING = DOWNLOADER + ".broadcast.DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = DOWNLOADER + ".broadcast.CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR = DOWNLOADER + ".broadcast.ERROR";

	private static final String SAVER = "com.elsadex.suarapikatburungtrucukan.offline.AudioCacheSaver";
	/**
	 * Saver results are matched against savingFile through EXTRA_FILENAME; results for any other
	 * name are ignored.
	 */
	private static final String SAVER_BROADCAST_SAVED = SAVER + ".broadcast.SAVED";
	private static final String SAVER_BROADCAST_CANCELLED = SAVER + ".broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR = SAVER + ".broadcast.ERROR";

	private static final String LOADER = "com.elsadex.suarapikatburungtrucukan.offline.AudioCacheLoader";
	/**
	 * The LOADED broadcast carries the loaded AudioCacheMap as a parcelable in EXTRA_AUDIO_CACHE.
	 */
	private static final String LOADER_BROADCAST_LOADED = LOADER + ".broadcast.LOADED";
	private static final String LOADER_BROADCAST_CANCELLED = LOADER + ".broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_ERROR = LOADER + ".broadcast.ERROR";

	// Extras used with downloads
	private static final String EXTRA_FROM_URI = "com.elsadex.suarapikatburungtrucukan.offline.extra.FROM_URI";
	/**
	 * Filled from cache.getPath after download() stores the generated path, and echoed back by the
	 * downloader's broadcasts.
	 */
	private static final String EXTRA_TO_PATH = "com.elsadex.suarapikatburungtrucukan.offline.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.elsadex.suarapikatburungtrucukan.offline.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elsadex.suarapikatburungtrucukan.offline.extra.UNACCEPTABLE_MIME_TYPES";

	// Used with ACTION_SAVE_CACHE and ACTION_LOAD_CACHE
	private static final String EXTRA_AUDIO_CACHE = "com.elsadex.suarapikatburungtrucukan.offline.extra.AUDIO_CACHE";
	/**
	 * Used both in requests to the saver and loader and in their result broadcasts, which is how
	 * results are tied to savingFile or loadingFile.
	 */
	private static final String EXTRA_FILENAME = "com.elsadex.suarapikatburungtrucukan.offline.extra.FILENAME";

	// Used with the broadcasts
	private static final String EXTRA_AUTOPLAY = "com.elsadex.suarapikatburungtrucukan.offline.extra.AUTOPLAY";
	/**
	 * Read from ACTION_DOWNLOAD intents only; the intent built for FileDownloader always carries
	 * false.
	 */
	private static final String EXTRA_OVERWRITE = "com.elsadex.suarapikatburungtrucukan.offline.extra.OVERWRITE";
	/**
	 * Holds the CacheState as its name() string, not the enum value.
	 */
	private static final String EXTRA_STATUS = "com.elsadex.suarapikatburungtrucukan.offline.extra.STATUS";
	private static final String EXTRA_ERROR_MESSAGE = "com.elsadex.suarapikatburungtrucukan.offline.extra.ERROR_MESSAGE";
	private static final String EXTRA_FILE = "com.elsadex.suarapikatburungtrucukan.offline.extra.FILE";

	private static final String ACCEPT_MIME_TYPE = "audio/*";
	// Used when storing and loading the AudioCacheMap
	private static final String DEFAULT_FILENAME = "com.elsadex.suarapikatburungtrucukan.offline_cache.dat";

	// Fields
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * A non-null receiver means it is registered; onDestroy unregisters each one and sets it back
	 * to null.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Name of the file whose contents are in cache; stays empty until the first LOADED broadcast,
	 * so switchCache loads directly instead of saving first.
	 */
	private String loadedFile = "";
	/**
	 * File currently requested from the loader; loader broadcasts for other names are ignored, and
	 * a second loadCache for the same name is skipped while this is set.
	 */
	private String loadingFile;
	/**
	 * True from a load request until the loader reports loaded, cancelled or error.
	 */
	private boolean loading;

	// When saving the currently loaded file and then immediately loading the
	// other file, the new file must not be loaded till the old file has been
	// saved completely.
	private String pendingFile = "";
	/**
	 * Same role as loadingFile for the saver: blocks duplicate saves of one name and filters saver
	 * broadcasts.
	 */
	private String savingFile;
	private boolean saving;

	/**
	 * Starts as an empty map, is replaced by each successful load and becomes null in onDestroy.
	 */
	private RequestTask cache = new AudioCacheMap();
	/**
	 * A single external listener, told of each status change after the status broadcast is sent.
	 */
	private RequestTask.StatusListener listener;

	private final Handler handler = new Handler();

	@Override
	public final boolean contains(String fromUri) {
		return cache != null ? cache.contains(fromUri) : false;
	}

	@Override
	public final boolean isCached(String fromUri) {
		return cache != null ? cache.isCached(fromUri) : false;
	}

	@Override
	public final CacheItem getItem(String fromUri) {
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final CacheItem.CacheState getStatus(String fromUri) {
		return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
	}

	@Override
	public final String getCachePath() {
		return cache != null ? cache.getCachePath() : "";
	}

	@Override
	public final String getPath(String fromUri) {
		return cache != null ? cache.getPath(fromUri) : "";
	}

	@Override
	public final String getFileName(String fromUri) {
		return cache != null ? cache.getFileName(fromUri) : "";
	}

	@Override
	public final String generatePath(String fromUri) {
		return cache != null ? cache.generatePath(fromUri) : "";
	}

	@Override
	public final void setListener(RequestTask.StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setProgressStatus(fromUri, progress, status);
		}
	}

	@Override
	public final void setStatus(String fromUri, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setPath(String fromUri, String path) {
		if (cache != null) {
			cache.setPath(fromUri, path);
		}
	}

	@Override
	public final void setAvailable(String fromUri, boolean available) {
		if (cache != null) {
			cache.setAvailable(fromUri, available);
		}
	}

	/**
	 * Starts AudioCacheSaver with the whole cache parcelled into the intent; null or empty names,
	 * a null cache, or a name already being saved are skipped. The cast requires cache to be an
	 * AudioCacheMap.
	 */
	private void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null
				&& !fileName.equals(savingFile)) {
			// Save the cache to disk
			final Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
			serviceIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
			serviceIntent.putExtra(EXTRA_FILENAME, fileName);

			// Set before startService so a repeated save of the same file is dropped until the
			// saver receiver clears these fields.
			saving = true;
			savingFile = fileName;

			startService(serviceIntent);
		}
	}

	/**
	 * Same guards as saveCache, but against loadingFile; the result arrives later in
	 * AudioCacheLoaderReceiver.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null
				&& !fileName.equals(loadingFile)) {
			// Load the cache from disk
			final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
			serviceIntent.putExtra(EXTRA_FILENAME, fileName);

			loading = true;
			loadingFile = fileName;

			startService(serviceIntent);

			// Clearing a matching pendingFile keeps the saver receiver from loading the same file
			// a second time.
			if (fileName.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * With loadedFile "a.dat", switchCache("b.dat") sets pendingFile to "b.dat" and saves "a.dat";
	 * the saver's result for "a.dat" then loads "b.dat". With nothing loaded, the file is loaded
	 * at once. newFile must not be null, and an empty name is ignored.
	 */
	public final void switchCache(String newFile) {
		if (newFile.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(newFile);
			} else if (!newFile.equals(loadedFile)) {
				// The old file needs to be saved first before the new cache can be loaded
				pendingFile = newFile;
				saveCache(loadedFile);
			} else {
				// Asking for the file that is already loaded cancels any earlier pending switch,
				// so a save in flight ends without a load.
				pendingFile = "";
			}
		}
	}

	/**
	 * Returns true when a download was started or the file is already on disk, false for a null
	 * cache, a null or empty URI, or when ConnectionPolicy.isAllowed() is false.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		// A cached item whose file is gone from disk falls through and is downloaded again;
		// overwrite true always skips this shortcut.
		if (!overwrite && cache.isCached(fromUri)) {
			String path = cache.getPath(fromUri);

			if (new File(path).exists()) {
				cache.setStatus(fromUri, CacheItem.CacheState.READY);

				// Broadcast that the file is already in the cache
				Intent alreadyCachedIntent = new Intent();
				alreadyCachedIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
				alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				alreadyCachedIntent.putExtra(EXTRA_FROM_URI, fromUri);
				alreadyCachedIntent.putExtra(EXTRA_TO_PATH, path);
				alreadyCachedIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				sendBroadcast(alreadyCachedIntent);

				return true;
			}
		}

		if (!ConnectionPolicy.isAllowed()) {
			return false;
		}

		// The item becomes QUEUED here; DOWNLOADING is set only when FileDownloader broadcasts
		// that it has started.
		cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

		(new File(cache.getCachePath())).mkdirs();

		// A fresh path is generated and stored on each download, so EXTRA_TO_PATH below reads back
		// the new value.
		String path = cache.generatePath(fromUri);
		cache.setPath(fromUri, path);

		// Invoke FileDownloader service to download the file
		final Intent serviceIntent = new Intent(this, FileDownloader.class);
		serviceIntent.putExtra(EXTRA_FROM_URI, fromUri);
		serviceIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
		serviceIntent.putExtra(EXTRA_ACCEPT_HEADER, ACCEPT_MIME_TYPE);
		serviceIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
		// The overwrite argument only decides whether the cache check above runs; the downloader
		// itself is always told false.
		serviceIntent.putExtra(EXTRA_OVERWRITE, false);

		// Tell FileDownloader service which MIME types are not acceptable
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		// text/html is the single entry in the unacceptable list.
		unacceptableMimeTypes.add("text/html");
		serviceIntent.putStringArrayListExtra(
				EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

		startService(serviceIntent);

		return true;
	}

	/**
	 * Returns false when nothing can be attempted: null cache, null or empty URI, connection
	 * policy denied, or item not cached. Otherwise returns true before DeleteTask finishes, and a
	 * failed deletion is reported only by BROADCAST_ERROR.
	 */
	public final boolean deleteCache(final String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0
				|| !ConnectionPolicy.isAllowed() || !cache.isCached(fromUri)) {
			return false;
		}

		final String path = cache.getPath(fromUri);

		// An item with no recorded path counts as deleted and is left unchanged.
		if (path == null || path.length() <= 0) {
			return true;
		}

		if (!(new File(path)).exists()) {
			// Nothing to delete, but still need to update the item's status
			cache.setAvailable(fromUri, false);
			cache.setStatus(fromUri, CacheItem.CacheState.READY);
			return true;
		}

		// The callback runs after DeleteTask finishes with the path; only then is the item marked
		// unavailable and READY.
		new DeleteTask(new DeleteTask.DeleteCallback() {
			@Override
			public void onResult(boolean result) {
				if (result) {
					// The service's own setters, as the service may be destroyed by now.
					setAvailable(fromUri, false);
					setStatus(fromUri, CacheItem.CacheState.READY);

					Intent cacheDeletedIntent = new Intent();
					cacheDeletedIntent.setAction(BROADCAST_DELETED);
					cacheDeletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					cacheDeletedIntent.putExtra(EXTRA_FROM_URI, fromUri);
					cacheDeletedIntent.putExtra(EXTRA_TO_PATH, path);
					sendBroadcast(cacheDeletedIntent);
				}
				else {
					// The message names the file path, while EXTRA_FILE carries the URI.
					String errorMessage = getString(R.string.unable_to_delete_file, path);
					Intent errorIntent = new Intent();
					errorIntent.setAction(BROADCAST_ERROR);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
					errorIntent.putExtra(EXTRA_FILE, fromUri);
					sendBroadcast(errorIntent);
				}
			}
		}).execute(path);

		return true;
	}

	/**
	 * A cancel is sent only when the item's status is DOWNLOADING; queued or other items get no
	 * request, and the CANCELLED status arrives later through FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(fromUri);

			if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING) {
				final Intent actionIntent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
						getApplicationContext(), FileDownloader.class);
				actionIntent.putExtra(EXTRA_FROM_URI, fromUri);
				startService(actionIntent);
			}
		}
	}

	/**
	 * Bound clients get this service through ServiceBinder and call its public methods directly
	 * instead of sending intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Return an IBinder so other components can bind to this service if they wish
		// So we don't have to use Intents to communicate with this services
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Make sure that if any component binds to this service again,
		// the onRebind will be used instead of calling onBind again.
		return true;
	}

	/**
	 * Every start intent must carry an action, since equals is called on it directly.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		// Starting with ACTION_START only ensures the service exists, so onCreate has set up the
		// cache and receivers.
		if (action.equals(ACTION_START)) {
			// Nothing to do when the service is just started
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);

			// Prevent saving the cache to an empty file name
			saveCache(fileName == null || fileName.length() == 0 ? DEFAULT_FILENAME : fileName);
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);

			// Prevent loading the cache from an empty file name
			loadCache(fileName == null || fileName.length() == 0 ? DEFAULT_FILENAME : fileName);
		}
		else if (action.equals(ACTION_SET_ITEM)) {
			// Not handled
		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			// A missing overwrite or autoplay extra counts as false.
			download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		}
		else if (action.equals(ACTION_DELETE)) {
			deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
		}

		// The service will not restart when it's stopped
		return Service.START_NOT_STICKY;
	}

	/**
	 * Creates a fresh map when cache is null or AudioCacheMap.EMPTY, attaches a listener that
	 * sends the status broadcast and then informs the external listener, and registers each
	 * receiver that is not yet registered.
	 */
	@Override
	public void onCreate() {
		// Make sure there is an unloaded cache available
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		// Use the current cache object's listener methods to notify any other listeners
		cache.setListener(new RequestTask.StatusListener() {
			@Override
			public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
				broadcastStatus(fromUri, status);

				if (listener != null) {
					listener.onStatusChanged(fromUri, status);
				}
			}
		});

		// Listen to FileDownloader messages
		if (downloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter(
					DOWNLOADER_BROADCAST_DOWNLOADED);
			downloaderIntentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			downloaderIntentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			downloaderIntentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerInternalReceiver(downloaderReceiver, downloaderIntentFilter);
			}
		}

		// Listen to AudioCacheSaver messages
		if (saverReceiver == null) {
			IntentFilter saverIntentFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
			saverIntentFilter.addAction(SAVER_BROADCAST_CANCELLED);
			saverIntentFilter.addAction(SAVER_BROADCAST_ERROR);
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerInternalReceiver(saverReceiver, saverIntentFilter);

				// The saving and loading state is reset only when the matching receiver is newly
				// registered, so no stale flag survives a restart.
				saving = false;
				savingFile = "";
			}
		}

		// Listen to AudioCacheLoader messages
		if (loaderReceiver == null) {
			IntentFilter loaderIntentFilter = new IntentFilter(
					LOADER_BROADCAST_LOADED);
			loaderIntentFilter.addAction(LOADER_BROADCAST_CANCELLED);
			loaderIntentFilter.addAction(LOADER_BROADCAST_ERROR);
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerInternalReceiver(loaderReceiver, loaderIntentFilter);

				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * From TIRAMISU on, receivers are registered with RECEIVER_NOT_EXPORTED so other apps'
	 * broadcasts do not reach them; earlier releases use the two-argument form.
	 */
	private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Receivers are unregistered first, so no saver or loader result is handled during shutdown,
	 * and savingFile is cleared so the final save is not blocked by the name check.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;

			saving = false;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loading = false;
			loadingFile = "";
		}

		// Must run before cache is set to null, because saveCache needs a non-null cache; an empty
		// loadedFile means no file was ever loaded and nothing is saved.
		saveCache(loadedFile);

		if (cache != null) {
			cache.setListener(null);
		}
		// After this, every RequestTask delegate returns its neutral value.
		cache = null;
	}

	/**
	 * Sends the status as its enum name; newStatus must not be null because name() is called on
	 * it.
	 */
	final void broadcastStatus(String fromUri, CacheItem.CacheState newStatus) {
		Intent statusChangedIntent = new Intent();
		statusChangedIntent.setAction(BROADCAST_STATUS_CHANGE);
		statusChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusChangedIntent.putExtra(EXTRA_STATUS, newStatus.name());
		statusChangedIntent.putExtra(EXTRA_FILE, fromUri);
		sendBroadcast(statusChangedIntent);
	}

	/**
	 * Generic error with an empty EXTRA_FILE and no message, used when no detail is available.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILE, "");
		sendBroadcast(broadcast);
	}

	/**
	 * Used only for cancelled saves and loads; cancelled downloads only change the item's status.
	 */
	final void broadcastCancelled(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(broadcast);
	}

	/**
	 * Events for URIs not in the current cache are dropped, which includes items missing from a
	 * map loaded since the download began.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// DOWNLOADING is checked by its own if; the following if and else-if chain handles the
			// other three actions.
			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction(BROADCAST_DOWNLOADING);
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
					downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
					sendBroadcast(downloadingIntent);
				}
			}

			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// The item is marked available before its status changes to DOWNLOADED.
					cache.setAvailable(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

					// Pass on whether playback should start after downloading
					final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

					Intent downloadedIntent = new Intent();
					downloadedIntent.setAction(BROADCAST_DOWNLOADED);
					downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
					downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
					downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
					sendBroadcast(downloadedIntent);
				}
			} else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					// Only the status changes here; no BROADCAST_CANCELLED is sent for downloads.
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
				}
			} else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

					// A non-empty message is forwarded with the URI; otherwise the generic error
					// with an empty EXTRA_FILE is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
						errorIntent.putExtra(EXTRA_FILE, fromUri);
						sendBroadcast(errorIntent);
					}
					else {
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the cache saver service.  Load the requested
	 * file pending a switch after saving completed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Saved, cancelled and error results all clear the saving state and then start any pending
		 * load, so a failed save does not stall a cache switch.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (SAVER_BROADCAST_SAVED.equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFile)) {
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(savedIntent);

					saving = false;
					savingFile = "";

					// After saving the previous file, the contents of the new file can
					// be loaded
					if (pendingFile != null && pendingFile.length() > 0) {
						// loadCache already clears pendingFile when the names match; the reset
						// after it also covers a load that loadCache skipped.
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);

					saving = false;
					savingFile = "";

					// After saving the previous file, the contents of the new file can
					// be loaded
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if (SAVER_BROADCAST_ERROR.equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();

					saving = false;
					savingFile = "";

					// After saving the previous file, the contents of the new file can
					// be loaded
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the cache loader service. Broadcast the received
	 * events to other subscribers.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A matching LOADED result makes the parcelled map the live cache and records its file
			// name before the listener is attached again.
			if (LOADER_BROADCAST_LOADED.equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFile)) {
					loadedFile = fileName;

					// The received object replaces the old map, so the listener set in onCreate no
					// longer receives this cache's status changes until it is set again below.
					cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

					// Clears a pending switch that asked for this same file, so no later save
					// result loads it again.
					if (fileName.equals(pendingFile)) {
						pendingFile = "";
					}

					// (re-)set the listener for the new cache object
					cache.setListener(new RequestTask.StatusListener() {
						@Override
						public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
							broadcastStatus(fromUri, status);

							if (listener != null) {
								listener.onStatusChanged(fromUri, status);
							}
						}
					});

					// AudioCacheLoader has finished its work
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(loadedIntent);
					// Loading state is cleared only after BROADCAST_LOADED has been sent.
					loading = false;
					loadingFile = "";
				}
			}
			else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
				// A cancelled or failed load leaves loadedFile and cache unchanged and only clears
				// the loading state.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);

					loading = false;
					loadingFile = "";
				}
			}
			else if (LOADER_BROADCAST_ERROR.equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();

					loading = false;
					loadingFile = "";
				}
			}
		}
	}
}
