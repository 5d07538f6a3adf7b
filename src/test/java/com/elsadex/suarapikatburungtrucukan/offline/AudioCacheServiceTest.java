/*
 * Runs AudioCacheService under Robolectric through AppHost and drives it with start intents and
 * direct calls, the way a bound screen does. It then checks the service's broadcasts, its cache
 * entries and the files on disk. A local HttpServer serves a short audio body, an HTML page, a 404
 * and a slow response held open by a latch. It counts requests, so a test can show that the cache
 * answered without a second download. Helpers read the service's broadcasts in order from the
 * shadow application, and waitFor and await idle the host until a condition holds or the time is
 * up.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The audio cache through AudioCacheService as the screens use it: its start intents and the
 * calls of a bound screen, with downloads from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix shared by the service's action, extra and broadcast names.
     */
    private static final String P = "com.elsadex.suarapikatburungtrucukan.offline.";
    /**
     * Ten seconds: the limit for every wait and for the slow response's latch.
     */
    private static final long T = 10000;

    private HttpServer server;
    private String base;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds the second chunk of /slow; tearDown counts it down so a blocked handler is let go
     * before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Storage starts writable; one test switches it to read-only afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which base reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            final String path = ex.getRequestURI().getPath();
            // /page gets an HTML body sent as text/html; every other path gets the five bytes
            // AUDIO sent as audio/mpeg.
            final byte[] body = path.startsWith("/page") ? "<html></html>".getBytes() : "AUDIO".getBytes();
            ex.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends no body.
                ex.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/slow")) {
                // One chunk, then the rest only once the test lets it go
                ex.sendResponseHeaders(200, 0);
                final OutputStream out = ex.getResponseBody();
                out.write(new byte[1000]);
                out.flush();
                try {
                    release.await(T, TimeUnit.MILLISECONDS);
                    out.write(new byte[1000]);
                } catch (Exception e) {
                    // the client has gone
                }
            } else {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new AppHost();
        // The same instance AppHost binds, so start intents and direct calls reach one cache.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private Intent action(final String name) {
        // An explicit intent, so AppHost.idle sends it to the service's onStartCommand; the null
        // data Uri only selects this constructor.
        return new Intent(P + "AudioCache.action." + name, (Uri) null, host.app, AudioCacheService.class);
    }

    private void download(final String uri) {
        host.app.startService(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
    }

    /** The service's own broadcasts so far, by their last name part. */
    private List<String> sent() {
        final List<String> names = new ArrayList<>();
        for (final Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (i.getAction().startsWith(P + "AudioCache.broadcast.")) {
                // Keeps the part after the last dot, so an action ending in .broadcast.DOWNLOADED
                // is listed as DOWNLOADED.
                names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            }
        }
        return names;
    }

    private Intent last(final String name) {
        final List<Intent> all = shadowOf(host.app).getBroadcastIntents();
        // Searches from the end, so the most recent broadcast of that name is returned.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).getAction().equals(P + "AudioCache.broadcast." + name)) {
                return all.get(i);
            }
        }
        throw new AssertionError("no " + name + " in " + sent());
    }

    private boolean waitFor(final BooleanSupplier condition) {
        return host.waitFor(condition, T);
    }

    private void await(final String name, final int count) throws Exception {
        // The count lets a test wait for the n-th broadcast of a name when the same name is sent
        // again.
        assertTrue(name + " in " + sent(), waitFor(() -> Collections.frequency(sent(), name) >= count));
    }

    private static String read(final File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // Job 1
    @Test
    public void downloadFetchesToTheCachePathThenAnswersFromCache() throws Exception {
        final String uri = base + "/a.mp3";
        download(uri);
        await("DOWNLOADED", 1);

        // DOWNLOADING must come before DOWNLOADED.
        assertTrue(sent().indexOf("DOWNLOADING") >= 0 && sent().indexOf("DOWNLOADING") < sent().indexOf("DOWNLOADED"));
        assertEquals(cache.generatePath(uri), cache.getPath(uri));
        assertEquals("AUDIO", read(new File(cache.getPath(uri))));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));

        download(uri);
        await("ALREADY_IN_CACHE", 1);
        // One request in all: the second download was answered from the cache.
        assertEquals(1, hits.get());
        assertEquals(cache.getPath(uri), last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // A repeat request leaves a cached entry READY, not DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
    }

    // Job 2
    @Test
    public void cancelStopsARunningDownloadAndDeleteRemovesACachedFile() throws Exception {
        final String uri = base + "/slow.mp3";
        download(uri);
        // The first 1000 bytes arrive and the server then blocks, so the download is caught while
        // it runs.
        assertTrue(waitFor(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING));
        cache.cancelDownload(uri);
        // A condition that already holds makes waitFor idle once, running the cancel's queued work
        // before the server lets the rest through.
        waitFor(() -> true);
        release.countDown();
        assertTrue(waitFor(() -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED));
        assertFalse(new File(cache.getPath(uri)).exists());
        // Neither the final file nor a .part file may remain.
        assertFalse(new File(cache.getPath(uri) + ".part").exists());
        assertFalse(cache.isCached(uri));

        final String kept = base + "/kept.mp3";
        final File file = new File(cache.generatePath(kept));
        // An empty file stands in for a finished download; setPath and setAvailable record it as
        // cached without contacting the server.
        new FileOutputStream(file).close();
        cache.setPath(kept, file.getPath());
        cache.setAvailable(kept, true);
        host.app.startService(action("DELETE").putExtra(P + "extra.FROM_URI", kept));
        await("DELETED", 1);
        assertEquals(kept, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(kept));
    }

    // Job 3
    @Test
    public void switchingCacheFilesSavesAndLoadsTheMap() throws Exception {
        final String uri = base + "/a.mp3";
        final String running = base + "/b.mp3";
        host.app.startService(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "A_cache.dat"));
        await("LOADED", 1);
        // A gets a paused entry with progress 42, and another entry still marked DOWNLOADING.
        cache.setPath(uri, "/x/a.mp3");
        cache.setAvailable(uri, true);
        cache.setProgressStatus(uri, 42, CacheItem.CacheState.PAUSED);
        cache.setStatus(running, CacheItem.CacheState.DOWNLOADING);

        // A is saved before B, which does not exist yet, loads as an empty cache
        cache.switchCache("B_cache.dat");
        await("LOADED", 2);
        // The first SAVED must come before the LOADED of B.
        assertTrue(sent().indexOf("SAVED") < sent().lastIndexOf("LOADED"));
        assertEquals("A_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertEquals("B_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(cache.contains(uri));

        cache.switchCache("A_cache.dat");
        await("LOADED", 3);
        assertEquals("B_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache.isCached(uri));
        assertEquals("/x/a.mp3", cache.getPath(uri));
        assertEquals(42, cache.getItem(uri).progress);
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus(uri));
        // A download does not outlive the service, so it comes back queued
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(running));

        // The reloaded map still reports status changes
        cache.setStatus(uri, CacheItem.CacheState.READY);
        // The state arrives by name in the STATUS extra of a STATUS_CHANGE broadcast.
        assertEquals("READY", last("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
    }

    @Test
    public void refusedAndFailedDownloadsEndInErrorAndAGoneFileIsFetchedAgain() throws Exception {
        final String page = base + "/page.mp3";
        // The server answers /page with an HTML page, and the service must treat that as an error.
        download(page);
        await("ERROR", 1);
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(page));
        assertEquals(page, last("ERROR").getStringExtra(P + "extra.FILE"));
        assertFalse(new File(cache.getPath(page)).exists());
        assertFalse(cache.isCached(page));

        final String missing = base + "/missing.mp3";
        download(missing);
        await("ERROR", 2);
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(missing));
        // The error message carries the HTTP status code.
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));

        // A cached entry whose file is gone from disk is downloaded again
        final String uri = base + "/a.mp3";
        download(uri);
        await("DOWNLOADED", 1);
        assertTrue(new File(cache.getPath(uri)).delete());
        download(uri);
        await("DOWNLOADED", 2);
        // The entry was still recorded, yet no ALREADY_IN_CACHE was sent, because the file check
        // comes first.
        assertFalse(sent().contains("ALREADY_IN_CACHE"));
        assertEquals("AUDIO", read(new File(cache.getPath(uri))));
    }

    @Test
    public void withoutWritableStorageOnlyFilesOnDiskAreServed() throws Exception {
        final String uri = base + "/a.mp3";
        download(uri);
        await("DOWNLOADED", 1);

        // From here on the service may only serve a file that is already on disk.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // The third argument is sent back as the AUTOPLAY extra of the ALREADY_IN_CACHE broadcast.
        assertTrue(cache.download(uri, false, true));
        assertTrue(last("ALREADY_IN_CACHE").getBooleanExtra(P + "extra.AUTOPLAY", false));
        // A URI not yet cached is refused with false, and the checks below show it is neither
        // recorded nor fetched.
        assertFalse(cache.download(base + "/b.mp3", false, false));
        assertFalse(cache.deleteCache(uri));
        // Idles once, so any work the refused calls queued has run before the checks.
        waitFor(() -> true);
        // The only request is the first download.
        assertEquals(1, hits.get());
        assertFalse(cache.contains(base + "/b.mp3"));
        assertTrue(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void anUnreadableCacheFileKeepsTheLoadedCacheAndDestroySavesIt() throws Exception {
        final String uri = base + "/a.mp3";
        cache.switchCache("A_cache.dat");
        await("LOADED", 1);
        cache.setAvailable(uri, true);
        // Not JSON, so loading this file fails.
        try (FileOutputStream out = host.app.openFileOutput("Bad_cache.dat", 0)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }

        host.app.startService(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "Bad_cache.dat"));
        await("ERROR", 1);
        // The entry loaded earlier survives the failed load.
        assertTrue(cache.isCached(uri));

        // The file loaded last is A, and destroying the service saves the cache there
        cache.onDestroy();
        assertTrue(waitFor(() -> {
            try {
                // Parsing can fail while the file is still being written; that counts as not yet
                // and the poll goes on.
                return AudioCacheMap.fromJson(read(host.app.getFileStreamPath("A_cache.dat"))).isCached(uri);
            } catch (Exception e) {
                return false;
            }
        }));
        // After destroy the service no longer holds the entry in memory.
        assertFalse(cache.contains(uri));
    }

    // Job 4
    @Test
    public void aScreenLoadsItsCacheFileAndMarksThePlayingTrack() throws Exception {
        // Every data source reports a 1000 ms duration with no preparation delay, so the shadow
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final AudioCacheMap saved = new AudioCacheMap();
        saved.setStatus(base + "/seen.mp3", CacheItem.CacheState.READY);
        // A saved cache under the name the screen loads, with one entry that shows the file was
        // read.
        try (FileOutputStream out = host.app.openFileOutput("Audio286436_cache.dat", Context.MODE_PRIVATE)) {
            out.write(saved.toJson().getBytes(StandardCharsets.UTF_8));
        }

        // setup runs the screen through create, start and resume, which starts its cache load.
        final Audio286436 screen = Robolectric.buildActivity(Audio286436.class).setup().get();
        final AudioService player = host.service(AudioService.class);
        assertTrue(waitFor(() -> cache.contains(base + "/seen.mp3")));

        // Plays the first list item.
        screen.onItemClick(0);
        assertTrue(waitFor(player::isPlaying));
        final String first = player.getCurrentItem().uri;
        assertTrue(waitFor(() -> cache.getStatus(first) == CacheItem.CacheState.PLAYING));

        // Another track takes over: the one left playing is marked stopped
        screen.onItemClick(1);
        assertTrue(waitFor(() -> !player.getCurrentItem().uri.equals(first) && player.isPlaying()));
        final String second = player.getCurrentItem().uri;
        assertTrue(waitFor(() -> cache.getStatus(second) == CacheItem.CacheState.PLAYING
                && cache.getStatus(first) == CacheItem.CacheState.STOPPED));

        // The pause button of the screen.
        screen.findViewById(R.id.pause).performClick();
        assertTrue(waitFor(() -> cache.getStatus(second) == CacheItem.CacheState.PAUSED));
    }
}
