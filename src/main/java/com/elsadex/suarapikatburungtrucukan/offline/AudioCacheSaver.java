/*
 * A started service that saves cache maps on one background thread, so overlapping saves of the
 * same file are written in arrival order and never interleave. The map and file name are read from
 * the intent on the main thread. The worker then replaces the file with the map's JSON in UTF-8.
 * Last, it broadcasts SAVED or ERROR only to this app's package, with the file name so a receiver
 * can match the reply.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the AudioCacheMap it is started with to an app-private file, one save after another, and
 * answers with SAVED or ERROR under the file name it was given.
 */
public class AudioCacheSaver extends Service {
    private static final String SAVER = "com.elsadex.suarapikatburungtrucukan.offline.AudioCacheSaver";
    private static final String BROADCAST_SAVED = SAVER + ".broadcast.SAVED";
    private static final String BROADCAST_ERROR = SAVER + ".broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE = "com.elsadex.suarapikatburungtrucukan.offline.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.elsadex.suarapikatburungtrucukan.offline.extra.FILENAME";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String action = BROADCAST_SAVED;
                try {
                    final FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
                    try {
                        // toJson writes entries that are still downloading as QUEUED.
                        out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
                    } finally {
                        // Closed even when writing fails.
                        out.close();
                    }
                } catch (IOException | JSONException e) {
                    // Any I/O or JSON failure turns the reply into ERROR; the service still stops
                    // this start id.
                    action = BROADCAST_ERROR;
                }

                final Intent broadcast = new Intent(action);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.setPackage(getPackageName());
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcast);

                // Stops the service only once this is the latest start, so later saves are not cut
                // off.
                stopSelf(startId);
            }
        });

        // If the process is killed, queued saves are not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
