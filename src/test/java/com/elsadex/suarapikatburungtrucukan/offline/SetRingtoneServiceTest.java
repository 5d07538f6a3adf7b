/*
 * Starts SetRingtoneService twice on the AppHost application and checks its broadcast log for
 * actions built from the prefix P. The first intent carries only a ringtone type, and the second
 * names an asset that is not in the folder. Each start must broadcast ERROR within five seconds,
 * and the second must send no RINGTONE_SET and leave the default alarm URI null.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SetRingtoneService's error path: a start without an item, or with a track that is not there, sets
 * no sound and says ERROR.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by broadcast actions (ERROR, RINGTONE_SET) and extra keys (AUDIO_ITEM,
     * AUDIO_FOLDER, RINGTONE_TYPE).
     */
    private static final String P = "com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.";

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    private boolean sent(final String action) {
        // Iterates over a copy of the shadow's list, so broadcasts sent while the service runs do
        // not change the list being scanned.
        for (final Intent intent : new ArrayList<>(shadowOf(host.app).getBroadcastIntents())) {
            if (intent.getAction().equals(P + action)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void missingItemOrTrackEndsInError() {
        final Intent noItem = new Intent(host.app, SetRingtoneService.class).putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        host.app.startService(noItem);
        assertTrue(host.waitFor(() -> sent("ERROR"), 5000));

        // Cleared so the second wait cannot pass on the ERROR from the first start.
        shadowOf(host.app).clearBroadcastIntents();
        final Intent missing = new Intent(host.app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem("gone.wav", "Gone", "", AudioItem.TrackType.ASSET))
                .putExtra(P + "AUDIO_FOLDER", "Audio286436/playlist_772184_245788_286436")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        host.app.startService(missing);
        assertTrue(host.waitFor(() -> sent("ERROR"), 5000));
        assertFalse(sent("RINGTONE_SET"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
