package com.elsadex.suarapikatburungtrucukan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info: the tasks built and run as the screens build and run them (trackInfoTask), with the
 * callback kinds the screens hand them, on a bundled asset, a URL, and a live stream's 7.html
 * served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String ASSET = "Audio286459/playlist_772184_245788_286459/trucukan_ngeriwik.wav";

    private AppHost host;
    private HttpServer server;
    /** What 7.html answers to a browser; other clients get stream bytes, as SHOUTcast does. */
    private volatile String page;
    /** Every callback, as "kind:value", and whether each came on the main thread. */
    private final List<String> calls = new ArrayList<>();
    private boolean offMain;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            final String agent = ex.getRequestHeaders().getFirst("User-Agent");
            final byte[] body = (agent != null && agent.startsWith("Mozilla") ? page : "ICY-STREAM")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream/live.mp3";
    }

    private void called(final String call) {
        offMain |= Looper.myLooper() != Looper.getMainLooper();
        calls.add(call);
    }

    /** Runs the task as the screens do and waits for its one callback; returns it. */
    private String run(final MetadataLoadTask<String, ?> task, final String uri) {
        return await(() -> task.execute(uri));
    }

    private String run(final MetadataLoadTask<AssetFileDescriptor, ?> task, final AssetFileDescriptor file) {
        return await(() -> task.execute(file));
    }

    private String await(final Runnable start) {
        calls.clear();
        start.run();
        assertTrue(host.waitFor(() -> !calls.isEmpty(), 20000));
        host.idle();
        assertEquals(1, calls.size());
        assertFalse("callback off the main thread", offMain);
        return calls.get(0);
    }

    private AssetFileDescriptor openAsset() throws Exception {
        return host.app.getAssets().openFd(ASSET);
    }

    private static DataSource source(final AssetFileDescriptor file) {
        return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    // The screens' callbacks, reduced to what they are handed.
    private final LocalMetadataHandler local = new LocalMetadataHandler() {
        public void onLoaded(final TrackInfo info, final AudioItem item) {
            called(info == null ? "loaded:null" : "loaded:" + info.getTitle() + "|" + info.getArtist() + "|"
                    + info.getAlbum() + "|" + info.getYear());
        }

        public void onError(final AudioItem item) {
            called("error");
        }
    };
    private final RemoteMetadataHandler remote = new RemoteMetadataHandler() {
        public void onLoaded(final LoadResult result, final AudioItem item) {
            called(result == LoadResult.empty() ? "loaded:empty" : "loaded:" + result.status + "|"
                    + result.currentListeners + "|" + result.bitrate + "|" + result.getSongTitle());
        }

        public void onError(final AudioItem item) {
            called("error");
        }
    };
    private final LoadTaskCallback callback = new LoadTaskCallback() {
        public void onCancel() {
            called("cancel");
        }

        public void onComplete(final Object result) {
            called(result == LoadResult.empty() ? "complete:empty"
                    : "complete:" + result.getClass().getSimpleName() + ":" + result);
        }

        public void onError(final int messageResId) {
            called("error:" + (messageResId == R.string.error_track_info_problem));
        }
    };
    private final MetadataLoadListener loadListener = (url, result) ->
            called("fetched:" + url + ":" + (result == LoadResult.empty() ? "empty" : result.getSongTitle()));
    private final MetadataLoadTask.Listener tags = (title, artist, album, year) ->
            called("tags:" + title + "|" + artist + "|" + album + "|" + year);
    private final MetadataFetchTask.Listener info = result ->
            called("info:" + (result == LoadResult.empty() ? "empty" : result.getSongTitle()));

    /** Job 1: a bundled asset's tags reach the screen's callback, and the asset is closed. */
    @Test
    public void assetTrackTags() throws Exception {
        final AssetFileDescriptor file = openAsset();
        final DataSource ds = source(file);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ngeriwik");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Trucukan");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pikat");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        assertEquals("loaded:Ngeriwik|Trucukan|Pikat|2019", run(new AssetMetadataTask(local), file));
        assertFalse(file.getParcelFileDescriptor().getFileDescriptor().valid());
    }

    /** Job 2: a live stream's 7.html gives status, listeners, bitrate and song; a page without them empty(). */
    @Test
    public void liveStreamStatus() {
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "7,1,12,100,5,128,Trucukan - Gacor</body></html>";
        assertEquals("loaded:1|7|128|Trucukan - Gacor", run(new MetadataFetchTask(remote), stream()));
        page = "<html><body>Server is down</body></html>";
        assertEquals("loaded:empty", run(new MetadataFetchTask(remote), stream()));
    }

    /** Job 3: no server, and an asset that cannot be read, still call back, with no data. */
    @Test
    public void failingFetchCallsBack() throws Exception {
        final String dead = stream();
        server.stop(0);
        assertEquals("error", run(new MetadataFetchTask(remote), dead));
        final AssetFileDescriptor file = openAsset();
        ShadowMediaMetadataRetriever.addException(source(file), new IllegalArgumentException("unreadable"));
        assertEquals("error", run(new AssetMetadataTask(local), file));
    }

    /** 7.html bodies: the six numbers in order, a title with commas, and anything short or odd is empty(). */
    @Test
    public void parseStatusPage() {
        final LoadResult r = LoadResult.parse("<html><body>\n 3, 0 ,9,50,2,64,A, B, C \n</body></html>");
        assertEquals(3, r.currentListeners);
        assertEquals(0, r.status);
        assertEquals(9, r.peakListeners);
        assertEquals(50, r.maxListeners);
        assertEquals(2, r.uniqueListeners);
        assertEquals(64, r.bitrate);
        assertEquals("A, B, C", r.getSongTitle());
        assertFalse(r.hasNoMetadata());
        assertEquals("", LoadResult.parse("<body>1,1,1,1,1,32,</body>").getSongTitle());
        assertSame(LoadResult.empty(), LoadResult.parse(null));
        assertSame(LoadResult.empty(), LoadResult.parse("1,1,1,1,1,32"));
        assertSame(LoadResult.empty(), LoadResult.parse("1,1,x,1,1,32,Song"));
        assertTrue(LoadResult.parse("").hasNoMetadata());
    }

    /** Each screen's callback kind gets what that screen reads from it, on success and on failure. */
    @Test
    public void everyCallbackKind() throws Exception {
        page = "<body>1,1,1,10,1,96,Song</body>";
        final String live = stream();
        // Audio286436 parses the raw page itself; 286574 and 286609 get it parsed.
        assertEquals("complete:String:" + page, run(new MetadataFetchTask(callback), live));
        assertEquals("fetched:" + live + ":Song", run(new MetadataFetchTask(loadListener), live));
        assertEquals("info:Song", run(new MetadataFetchTask(info), live));
        // A local track: 286436 casts to LoadResult, 286574 gets empty() with the URL, 286609 the tags.
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artis");
        assertEquals("complete:empty", run(new RemoteTrackInfoTask(callback), url));
        assertEquals("fetched:" + url + ":empty", run(new RemoteTrackInfoTask(loadListener), url));
        assertEquals("tags:null|Artis|null|null", run(new RemoteTrackInfoTask(tags), url));
        // An asset without tags: 286459 shows its no-metadata text, 286574 gets no URL.
        assertEquals("loaded:null", run(new AssetMetadataTask(local), openAsset()));
        assertEquals("tags:null|null|null|null", run(new AssetMetadataTask(tags), openAsset()));
        assertEquals("fetched:null:empty", run(new AssetMetadataTask(loadListener), openAsset()));

        server.stop(0);
        assertEquals("error:true", run(new MetadataFetchTask(callback), live));
        assertEquals("fetched:" + live + ":empty", run(new MetadataFetchTask(loadListener), live));
        assertEquals("info:empty", run(new MetadataFetchTask(info), live));
        final String bad = url + "?broken";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        assertEquals("error:true", run(new RemoteTrackInfoTask(callback), bad));
        assertEquals("error", run(new RemoteTrackInfoTask(local), bad));
        assertEquals("fetched:" + bad + ":empty", run(new RemoteTrackInfoTask(loadListener), bad));
        assertEquals("tags:null|null|null|null", run(new RemoteTrackInfoTask(tags), bad));
    }

    /** Audio286436 stops its trackInfoTask with cancel(true): its callback hears onCancel and nothing else. */
    @Test
    public void cancelledTask() throws Exception {
        calls.clear();
        final AssetMetadataTask task = new AssetMetadataTask(callback);
        task.execute(openAsset());
        task.cancel(true);
        assertTrue(host.waitFor(() -> !calls.isEmpty(), 20000));
        host.idle();
        assertEquals(List.of("cancel"), calls);
    }
}
