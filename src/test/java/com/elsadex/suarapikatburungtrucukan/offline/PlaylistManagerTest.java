/*
 * Exercises the four per-screen playlist managers as services: each test starts them with the
 * intents their screens would send, waits for their broadcast answers and reads the status they
 * store in shared preferences. A Manager record bundles each screen's names, service class, static
 * playlist accessors and resource arrays, so one loop runs the same checks against all four.
 * Answers arrive asynchronously, so send and AppHost.waitFor poll the recorded broadcasts with a
 * timeout instead of idling once. The HTTP test points every manager's resources at a local server
 * to cover remote lists, failed fetches and cancellation in the middle of a download.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The four playlist managers, started with the intents their screens build (expandPlaylist, refreshPlaylist and
 * savePlaylist in each screen), answering by broadcast and keeping their status in their preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every action, broadcast and preference name starts with this package prefix, followed by the
     * screen's name.
     */
    private static final String PKG = "com.elsadex.suarapikatburungtrucukan.offline.";
    /**
     * All managers share this extra prefix, whatever their screen.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Milliseconds in a day, used as the LOAD max age and to age the saved file past it.
     */
    private static final long ONE_DAY = 86400000L;

    /** One screen's manager: its name, class, and the static it shares the playlist through. */
    private static final class Manager {
        final String screen;
        final Class<? extends Service> type;
        /**
         * Whether the screen's expandPlaylist sets the builder's id or its folder; either way the
         * expanded playlist must end up with the same folder.
         */
        final boolean screenSetsId;
        /**
         * Set and get reach the manager's static current playlist, which the screen seeds before
         * EXPAND and reads after LOAD.
         */
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        /**
         * Resource ids in the order files, titles, descriptions, track types, which is how expand
         * passes them.
         */
        final int[] arrays;

        Manager(final String screen, final Class<? extends Service> type, final boolean screenSetsId,
                final Consumer<Playlist> set, final Supplier<Playlist> get, final int... arrays) {
            this.screen = screen;
            this.type = type;
            this.screenSetsId = screenSetsId;
            this.set = set;
            this.get = get;
            this.arrays = arrays;
        }

        String folder() {
            // substring(5) drops the leading "Audio", so "Audio286436" gives
            // "Audio286436/playlist_772184_245788_286436".
            return screen + "/playlist_772184_245788_" + screen.substring(5);
        }

        String file() {
            // Name of the saved file, e.g. "Audio286436_playlist.json", found through
            // getFileStreamPath in the checks.
            return screen + "_playlist.json";
        }

        Intent intent(final Context context, final String action) {
            // Every request carries the file name, so EXPAND, LOAD, SAVE and CANCEL all refer to
            // the same saved file.
            return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, context, type)
                    .putExtra(EXTRA + "FILENAME", file());
        }

        /** As the screen's expandPlaylist: an empty seed playlist, then EXPAND from the four arrays, saving. */
        Intent expand(final Context context) {
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
            if (screenSetsId) {
                builder.id = folder();
            } else {
                builder.folder = folder();
            }
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            builder.ownerClassName = PKG + screen;
            // The seed goes into the static before the intent is returned, so a test that reads
            // the static right after calling expand gets this seed.
            set.accept(builder.build());
            return intent(context, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                    .putExtra(EXTRA + "TITLES_RES_ID", arrays[1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }

        Intent load(final Context context, final long maxAge) {
            return intent(context, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }

        String status(final Context context) {
            // Null until the manager has stored a status.
            return context.getSharedPreferences(PKG + screen + ".PlaylistManager", Context.MODE_PRIVATE)
                    .getString("STATUS", null);
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager("Audio286436", Audio286436_PlaylistManager.class, false, Audio286436_PlaylistManager::setCurrentPlaylist,
                Audio286436_PlaylistManager::getCurrentPlaylist, R.array.Audio286436_track_files,
                R.array.Audio286436_track_titles, R.array.Audio286436_track_descriptions, R.array.Audio286436_track_types),
        new Manager("Audio286459", Audio286459_PlaylistManager.class, false, Audio286459_PlaylistManager::setCurrentPlaylist,
                Audio286459_PlaylistManager::getCurrentPlaylist, R.array.Audio286459_track_files,
                R.array.Audio286459_track_titles, R.array.Audio286459_track_descriptions, R.array.Audio286459_track_types),
        new Manager("Audio286574", Audio286574_PlaylistManager.class, true, Audio286574_PlaylistManager::setCurrentPlaylist,
                Audio286574_PlaylistManager::getCurrentPlaylist, R.array.Audio286574_track_files,
                R.array.Audio286574_track_titles, R.array.Audio286574_track_descriptions, R.array.Audio286574_track_types),
        new Manager("Audio286609", Audio286609_PlaylistManager.class, true, Audio286609_PlaylistManager::setLoadedPlaylist,
                Audio286609_PlaylistManager::getLoadedPlaylist, R.array.Audio286609_track_files,
                R.array.Audio286609_track_titles, R.array.Audio286609_track_descriptions, R.array.Audio286609_track_types),
    };

    private final AppHost host = new AppHost();
    private final List<String> heard = new ArrayList<>();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Records the manager's broadcasts as "PLAYLIST_LOADED", "ERROR STATUS" and so on. */
    private void listen(final Manager manager) {
        final IntentFilter filter = new IntentFilter();
        // One receiver per manager, matching only that manager's five answer actions, so receivers
        // added in a loop never record another screen's answers.
        for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PKG + manager.screen + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps only the last segment of the action plus any status, e.g.
                // "PLAYLIST_NOT_LOADED STALE".
                heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** Starts the intent as the screen does and returns the broadcasts that answer it. */
    private List<String> send(final Intent intent, final int answers) {
        heard.clear();
        host.app.startService(intent);
        // Polls for up to 10 s until at least the expected number of answers has arrived.
        assertTrue(host.waitFor(() -> heard.size() >= answers, 10000));
        // Returns a copy because heard keeps filling as later broadcasts arrive.
        return new ArrayList<>(heard);
    }

    /** Job 3: EXPAND and save, LOAD fresh / stale / no limit / not found, and SAVE, for each screen's manager. */
    @Test
    public void eachManagerExpandsSavesAndLoads() {
        final Context app = host.app;
        for (final Manager m : MANAGERS) {
            listen(m);
            final Intent expand = m.expand(app);
            // The seed stored by expand is kept to compare with the expanded playlist through
            // isSamePlaylist.
            final Playlist seed = m.get.get();
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand, 2));
            assertEquals("SAVED", m.status(app));
            final Playlist expanded = m.get.get();
            // One track for each entry of the files array.
            assertEquals(app.getResources().getStringArray(m.arrays[0]).length, expanded.size());
            assertTrue(expanded.isSamePlaylist(seed));
            // The folder matches whether the screen set the folder or the id.
            assertEquals(m.folder(), expanded.folder);
            final File file = app.getFileStreamPath(m.file());
            assertTrue(file.exists());

            assertEquals(List.of("PLAYLIST_LOADED"), send(m.load(app, ONE_DAY), 1));
            assertEquals("FRESH", m.status(app));
            // LOAD puts a new object read from the file into the static, equal in content to the
            // expanded one.
            assertNotSame(expanded, m.get.get());
            assertTrue(m.get.get().isEqualTo(expanded));

            // Two days old against a one-day limit counts as stale.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * ONE_DAY));
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), send(m.load(app, ONE_DAY), 1));
            assertEquals("STALE", m.status(app));
            assertEquals(List.of("PLAYLIST_LOADED"), send(m.load(app, 0), 1)); // 0: no age limit
            assertTrue(file.setLastModified(System.currentTimeMillis() + ONE_DAY));
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), send(m.load(app, ONE_DAY), 1)); // from the future

            assertTrue(file.delete());
            assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), send(m.load(app, ONE_DAY), 1));
            assertEquals("NOT_FOUND", m.status(app));

            // The static was replaced by the unlimited load above, so the expanded playlist is put
            // back before SAVE writes it.
            m.set.accept(expanded); // as the screen's savePlaylist
            assertEquals(List.of("PLAYLIST_SAVED"), send(m.intent(app, "SAVE"), 1));
            assertEquals("SAVED", m.status(app));
            assertTrue(file.exists());
        }
    }

    /** Every field the app reads after a load survives SAVE then LOAD; a file that is no playlist is not loaded. */
    @Test
    public void savedPlaylistReadsBackWhole() throws Exception {
        final Manager m = MANAGERS[0];
        final Context app = host.app;
        listen(m);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = m.folder();
        builder.name = "Name";
        builder.description = "Description";
        builder.ownerClassName = PKG + m.screen;
        // Modes other than the ones expand uses, so a round trip that lost them would show.
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        final Playlist saved = builder.addTracks(app, m.arrays[0], m.arrays[1], m.arrays[2], m.arrays[3]).build();
        // The current index and player state are saved with the playlist and must read back.
        saved.setCurrentIndex(2);
        saved.playerState = AudioService.PlaybackState.Paused;
        saved.getItem(1).artist = "Artist";
        saved.getItem(1).album = "Album";
        saved.getItem(1).year = "2001";
        m.set.accept(saved);
        send(m.intent(app, "SAVE"), 1);
        // Clearing the static makes sure the playlist checked below came from the file.
        m.set.accept(null);
        assertEquals(List.of("PLAYLIST_LOADED"), send(m.load(app, ONE_DAY), 1));
        final Playlist loaded = m.get.get();
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.folder, loaded.folder);
        assertEquals("Name", loaded.name);
        assertEquals("Description", loaded.description);
        assertEquals(saved.ownerClassName, loaded.ownerClassName);
        // source was never set on this builder, yet it reads back as AUTOMATIC.
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, loaded.source);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals(saved.getItem(2).title, loaded.getItem(2).title);
        assertEquals(saved.getItem(2).description, loaded.getItem(2).description);
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals("Album", loaded.getItem(1).album);
        assertEquals("2001", loaded.getItem(1).year);
        // Metadata was set on item 1 only, so item 0's artist is still null after the round trip.
        assertNull(loaded.getItem(0).artist);

        // A cancelled loader reads nothing, but a save always finishes.
        final Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader(saved);
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.writeFile(app, "other.json");
        assertTrue(app.getFileStreamPath("other.json").length() > 0);
        final Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        reader.readFile(app, "other.json");
        assertNull(reader.toPlaylist(app));

        // Overwrites the saved file with text that cannot be parsed as a playlist.
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath(m.file()))) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(m.load(app, ONE_DAY), 1));
        // expand stores a seed in the static, so the static is cleared afterwards; EXPAND then has
        // no playlist to fill and answers ERROR_EXPANDING.
        final Intent expandNothing = m.expand(app);
        m.set.accept(null);
        assertEquals(List.of("ERROR ERROR_EXPANDING"), send(expandNothing, 1));
    }

    /** A CANCEL that comes while EXPAND reads its extras is answered once, as cancelled, for each manager. */
    @Test
    public void cancelBeforeTheBuildIsAnsweredOnce() throws Exception {
        final Context app = host.app;
        for (final Manager m : MANAGERS) {
            listen(m);
            final CountDownLatch reading = new CountDownLatch(1);
            final CountDownLatch cancelled = new CountDownLatch(1);
            // getStringExtra signals that EXPAND is reading its extras, then blocks until CANCEL
            // has been sent, so the cancel lands during that read.
            final Intent expand = new Intent(m.expand(app)) {
                @Override
                public String getStringExtra(final String name) {
                    reading.countDown();
                    try {
                        cancelled.await(10, TimeUnit.SECONDS);
                    } catch (final InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    return super.getStringExtra(name);
                }
            };
            heard.clear();
            // onStartCommand is called directly on the service instance, so this overriding intent
            // object is the one the manager gets.
            host.service(m.type).onStartCommand(expand, 0, 1);
            assertTrue(reading.await(10, TimeUnit.SECONDS));
            app.startService(m.intent(app, "CANCEL"));
            // Handles the CANCEL before the blocked EXPAND is released.
            host.idle();
            cancelled.countDown();
            assertTrue(host.waitFor(() -> heard.size() >= 1, 10000));
            // Waits another 500 ms for a second answer without asserting on it, so a duplicate
            // answer would still show up in heard and fail the check below.
            host.waitFor(() -> heard.size() >= 2, 500);
            // The screen name is the assertion message, naming the manager that failed.
            assertEquals(m.screen, List.of("ERROR CANCELLED_EXPANDING"), heard);
            assertEquals("CANCELLED_EXPANDING", m.status(app));
        }
    }

    /**
     * EXPAND resolves a remote m3u track over HTTP; a list that cannot be fetched is ERROR_EXPANDING, and a CANCEL
     * sent while the list is being read stops the work with CANCELLED_EXPANDING, for each manager.
     */
    @Test
    public void expandOverHttpFailsAndCancels() throws Exception {
        final AtomicReference<String> list = new AtomicReference<>();
        final AtomicReference<CountDownLatch[]> gate = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final boolean slow = exchange.getRequestURI().getPath().equals("/radio/slow.m3u");
            if (!slow && !exchange.getRequestURI().getPath().equals("/radio/list.m3u")) {
                // Any other path gets a 404 with no body, which is how the missing list fails.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // A length of 0 sends the body chunked, so the first lines reach the client while the
            // slow list still holds back the rest.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first address carries an EXTINF title; the second, written below, has none.
                out.write("#EXTM3U\n\n#EXTINF:-1,One\nfirst.mp3\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (slow) { // holds the rest of the list until the test has sent CANCEL
                    gate.get()[0].countDown();
                    gate.get()[1].await(10, TimeUnit.SECONDS);
                }
                out.write("second.mp3\n".getBytes(StandardCharsets.UTF_8));
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        final Context app = host.app;
        // The app's arrays are offline assets, so the manager is given arrays naming the test server's list.
        final Context withRemoteList = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                final Resources res = super.getResources();
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String[] getStringArray(final int id) {
                        return id == R.array.Audio286436_track_files ? new String[] {list.get(), "local.wav"}
                                : id == R.array.Audio286436_track_types ? new String[] {"", "asset"}
                                : new String[] {"Radio", "Local"};
                    }
                };
            }
        };
        for (final Manager each : MANAGERS) {
            // Replaces the service's base context, so the manager reads its arrays through the
            // wrapper.
            ReflectionHelpers.setField(ContextWrapper.class, host.service(each.type), "mBase", withRemoteList);
            listen(each);
            // Every manager is handed Audio286436's array ids, since those are the only ids the
            // wrapper answers.
            final Manager asScreen = new Manager(each.screen, each.type, each.screenSetsId, each.set, each.get,
                    MANAGERS[0].arrays);
            list.set(base + "/radio/list.m3u");
            assertTrue(Playlist.isExpandable(withRemoteList, R.array.Audio286436_track_types, R.array.Audio286436_track_files));
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(asScreen.expand(app), 2));
            // The list's comments and blank lines are skipped; its addresses are relative to the list and take its title.
            final Playlist expanded = each.get.get();
            assertEquals(List.of(base + "/radio/first.mp3", base + "/radio/second.mp3", "local.wav"),
                    List.of(expanded.getUri(0), expanded.getUri(1), expanded.getUri(2)));
            // Item 1 is second.mp3 from the list.
            assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(1).type);
            assertEquals("Radio", expanded.getItem(1).title);

            list.set(base + "/radio/missing.m3u");
            // The 404 makes EXPAND answer with a single ERROR and no save.
            assertEquals(List.of("ERROR ERROR_EXPANDING"), send(asScreen.expand(app), 1));
            assertEquals("ERROR_EXPANDING", each.status(app));

            list.set(base + "/radio/slow.m3u");
            final CountDownLatch[] latches = {new CountDownLatch(1), new CountDownLatch(1)};
            gate.set(latches);
            heard.clear();
            app.startService(asScreen.expand(app));
            // expand has just stored this seed; after the cancel it must still be the manager's
            // playlist.
            final Playlist seed = each.get.get();
            // Waits until the server has sent the first part of the list and is holding back the
            // rest.
            assertTrue(host.waitFor(() -> latches[0].getCount() == 0, 10000));
            app.startService(each.intent(app, "CANCEL"));
            host.idle();
            // Releases the server only after CANCEL has been handled, so the cancel lands while
            // the list is being read.
            latches[1].countDown();
            assertTrue(host.waitFor(() -> heard.size() >= 1, 10000));
            assertEquals(each.screen, List.of("ERROR CANCELLED_EXPANDING"), heard);
            assertEquals("CANCELLED_EXPANDING", each.status(app));
            // The cancelled EXPAND publishes nothing: the static still holds the seed object.
            assertSame(seed, each.get.get());
        }
    }
}
