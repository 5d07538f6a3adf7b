/*
 * Runs as a started service that downloads a URL to a file path, both given in the start intent.
 * Requests queue on a single worker thread, so one download finishes before the next begins. A
 * cancel is not queued: it goes on the shared cancelled set at once, and the worker checks that
 * set before connecting and before each read. Every outcome goes back as a broadcast to this app
 * only, echoing the request's URI, path and autoplay flag. The service stops itself on the main
 * thread once its count of unfinished downloads falls to zero.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one URL to a file per start, one after another, and reports DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL start is handled at once, not queued behind the
 * running download: the download stops at its next read.
 */
public class FileDownloader extends Service {
    private static final String DOWNLOADER = "com.elsadex.suarapikatburungtrucukan.offline.FileDownloader";
    private static final String ACTION_CANCEL = DOWNLOADER + ".action.CANCEL";
    private static final String BROADCAST_DOWNLOADED = DOWNLOADER + ".broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = DOWNLOADER + ".broadcast.DOWNLOADING";
    private static final String BROADCAST_CANCELLED = DOWNLOADER + ".broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = DOWNLOADER + ".broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.elsadex.suarapikatburungtrucukan.offline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.elsadex.suarapikatburungtrucukan.offline.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.elsadex.suarapikatburungtrucukan.offline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elsadex.suarapikatburungtrucukan.offline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUTOPLAY = "com.elsadex.suarapikatburungtrucukan.offline.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.elsadex.suarapikatburungtrucukan.offline.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.elsadex.suarapikatburungtrucukan.offline.extra.ERROR_MESSAGE";

    /**
     * A single thread is what makes the downloads run one after another in the order their starts
     * arrived.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Finished downloads hand back to the main thread through this handler, so running and
     * lastStartId are never touched by the worker.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // URIs whose download is to stop
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    // Downloads started and not finished, and the last start id; used on the main thread only
    private int running;
    private int lastStartId;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;

        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        } else {
            // A new request for a URI replaces an earlier cancel of it
            cancelled.remove(intent.getStringExtra(EXTRA_FROM_URI));
            // The count goes up before the task is queued, so the check below sees this request as
            // pending.
            running++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);

                    // The decrement is posted to the main thread rather than done on the worker,
                    // which keeps running a main-thread-only counter.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            running--;
                            if (running == 0) {
                                // lastStartId is the newest start seen, so the service stops only
                                // when no download is left pending.
                                stopSelf(lastStartId);
                            }
                        }
                    });
                }
            });
        }

        // A cancel that arrives while nothing is pending stops the service at once; a new download
        // never does, because running is at least 1.
        if (running == 0) {
            stopSelf(startId);
        }

        return START_NOT_STICKY;
    }

    /**
     * The file is fetched next to its target and moved there when complete, so a cancelled or
     * failed download leaves no partial file under the cached name.
     */
    private void download(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        final File part = new File(target.getPath() + ".part");

        // Without overwrite, a file already at the target is kept and counts as downloaded
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast(BROADCAST_DOWNLOADED, intent, null);
            return;
        }
        // A cancel that arrived while this request was still waiting behind another download is
        // consumed here, before any connection is made.
        if (cancelled.remove(fromUri)) {
            broadcast(BROADCAST_CANCELLED, intent, null);
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));

            final int code = connection.getResponseCode();
            // Any status other than 200 fails the request. For example, a 404 is reported as "HTTP
            // 404 Not Found".
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(BROADCAST_ERROR, intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            // The MIME type is compared without its parameters (charset and the like)
            final String contentType = connection.getContentType();
            // For example, "Audio/MPEG; charset=utf-8" becomes "audio/mpeg". A missing header
            // becomes "", which fails only if the list contains "".
            final String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcast(BROADCAST_ERROR, intent, "Unacceptable MIME type: " + mimeType);
                return;
            }

            // DOWNLOADING is sent only after the status and the MIME type have passed.
            broadcast(BROADCAST_DOWNLOADING, intent, null);

            boolean stopped = false;
            final InputStream in = connection.getInputStream();
            final FileOutputStream out = new FileOutputStream(part);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // stopped is assigned before each read. A cancel therefore ends the loop before
                // the next chunk, and removing the entry consumes it, so a later request for the
                // same URI is not cancelled. At end of stream stopped stays false.
                while (!(stopped = cancelled.remove(fromUri)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }

            // The partial file is deleted in both non-success branches, so only a complete
            // download ever reaches the target name.
            if (stopped) {
                part.delete();
                broadcast(BROADCAST_CANCELLED, intent, null);
            } else if (part.renameTo(target)) {
                broadcast(BROADCAST_DOWNLOADED, intent, null);
            } else {
                part.delete();
                broadcast(BROADCAST_ERROR, intent, "Unable to store " + target.getPath());
            }
        } catch (IOException e) {
            // An I/O failure at any point (connect, read, write) also removes the partial file
            // before reporting ERROR.
            part.delete();
            broadcast(BROADCAST_ERROR, intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        final Intent broadcast = new Intent(action);
        // setPackage limits delivery to receivers inside this app. The echoed extras let each
        // receiver match the reply to its request, and the error message is added only for ERROR.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // shutdown stops the executor from accepting new work but does not interrupt a download
        // that is already running.
        executor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is used only through start intents.
        return null;
    }
}
