/*
 * A started service that loads one cache file per start, on a single background thread, so loads
 * run one after another. The result is broadcast only to this app's package and carries the file
 * name, so a receiver can tell which load answered. A LOADED reply also carries the map as a
 * Parcelable. Each run stops only its own start id, so the service stays up until the last queued
 * load is done.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads an AudioCacheMap from the app-private file it is started with and answers with LOADED and
 * the map, or ERROR, under the file name it was given. A file that does not exist yet loads as an
 * empty cache.
 */
public class AudioCacheLoader extends Service {
    private static final String LOADER = "com.elsadex.suarapikatburungtrucukan.offline.AudioCacheLoader";
    private static final String BROADCAST_LOADED = LOADER + ".broadcast.LOADED";
    private static final String BROADCAST_ERROR = LOADER + ".broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE = "com.elsadex.suarapikatburungtrucukan.offline.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.elsadex.suarapikatburungtrucukan.offline.extra.FILENAME";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The reply starts as LOADED; on failure only its action is switched to ERROR, and
                // the file name is added in both cases.
                final Intent broadcast = new Intent(BROADCAST_LOADED);
                try {
                    final File file = getFileStreamPath(fileName);
                    AudioCacheMap cache = new AudioCacheMap();
                    if (file.exists()) {
                        final ByteArrayOutputStream text = new ByteArrayOutputStream();
                        final FileInputStream in = new FileInputStream(file);
                        try {
                            // The whole file is collected as bytes before decoding, so a UTF-8
                            // character split across two 8 KB reads still decodes correctly.
                            final byte[] buffer = new byte[8192];
                            int count;
                            while ((count = in.read(buffer)) != -1) {
                                text.write(buffer, 0, count);
                            }
                        } finally {
                            // Closed even when a read fails.
                            in.close();
                        }
                        cache = AudioCacheMap.fromJson(text.toString("UTF-8"));
                    }
                    broadcast.putExtra(EXTRA_AUDIO_CACHE, cache);
                } catch (IOException | JSONException e) {
                    broadcast.setAction(BROADCAST_ERROR);
                }

                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Restricts delivery to receivers in this app.
                broadcast.setPackage(getPackageName());
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcast);

                stopSelf(startId);
            }
        });

        // If the process is killed, pending loads are not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Tasks already queued still run, but no new ones are accepted.
        executor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
