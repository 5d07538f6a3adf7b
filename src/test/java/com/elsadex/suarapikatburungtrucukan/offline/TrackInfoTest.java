package com.elsadex.suarapikatburungtrucukan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Track info: a live stream's 7.html parsed, and a task the screen cancels; the screens' own
 * track-info jobs are in ScreenDialogsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String ASSET = "Audio286459/playlist_772184_245788_286459/trucukan_ngeriwik.wav";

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

    /** Audio286436 stops its trackInfoTask with cancel(true): its callback hears onCancel and nothing else. */
    @Test
    public void cancelledTask() throws Exception {
        final AppHost host = new AppHost();
        final List<String> calls = new ArrayList<>();
        final AssetMetadataTask task = new AssetMetadataTask(new LoadTaskCallback() {
            public void onCancel() {
                calls.add("cancel");
            }

            public void onComplete(final Object result) {
                calls.add("complete");
            }

            public void onError(final int messageResId) {
                calls.add("error");
            }
        });
        task.execute(host.app.getAssets().openFd(ASSET));
        task.cancel(true);
        assertTrue(host.waitFor(() -> !calls.isEmpty(), 20000));
        host.idle();
        assertEquals(List.of("cancel"), calls);
    }
}
