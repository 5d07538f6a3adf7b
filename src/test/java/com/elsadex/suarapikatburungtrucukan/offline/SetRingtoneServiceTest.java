package com.elsadex.suarapikatburungtrucukan.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * SetRingtoneService as the screen's "set as" menu starts it: the track is copied into the media
 * store under the folder for its sound type and becomes that type's default sound.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService.";

    private AppHost host;
    private ShadowContentResolver resolver;

    @Before
    public void setUp() {
        host = new AppHost();
        resolver = shadowOf(host.app.getContentResolver());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.WRITE_SETTINGS");
    }

    private boolean sent(final String action) {
        for (final Intent intent : new ArrayList<>(shadowOf(host.app).getBroadcastIntents())) {
            if (intent.getAction().equals(P + action)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void setsTrackAsRingtoneNotificationAndAlarm() throws Exception {
        final Audio286436 screen = Robolectric.buildActivity(Audio286436.class).setup().get();
        host.idle();
        final byte[] asset;
        try (InputStream in = host.app.getAssets().open("Audio286436/playlist_772184_245788_286436/trucukan_gacor_sore.wav")) {
            asset = in.readAllBytes();
        }
        // Menu group 1, 2, 3 -> sound type, its folder and its flag.
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        final String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        final String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The media store stand-in numbers its rows 1, 2, ...: each row's stream keeps what was written to it.
        final Map<Uri, ByteArrayOutputStream> rows = new HashMap<>();
        for (int id = 1; id <= 10; id++) {
            final Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            rows.put(row, new ByteArrayOutputStream());
            resolver.registerOutputStream(row, rows.get(row));
        }
        for (int group = 1; group <= 3; group++) {
            shadowOf(host.app).clearBroadcastIntents();
            final RoboMenuItem item = new RoboMenuItem(1);
            item.setGroupId(group);
            screen.onContextItemSelected(item);
            assertTrue(host.waitFor(() -> sent("RINGTONE_SET"), 5000));

            final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]);
            assertArrayEquals(asset, rows.get(uri).toByteArray());
            final List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            final ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
            assertEquals("Trucukan Gacor Sore", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("trucukan_gacor_sore.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals(folders[group - 1], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            for (int i = 0; i < 3; i++) {
                assertEquals(flags[i], i == group - 1, values.getAsBoolean(flags[i]));
            }
        }
    }

    @Test
    public void missingItemOrTrackEndsInError() {
        final Intent noItem = new Intent(host.app, SetRingtoneService.class).putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        host.app.startService(noItem);
        assertTrue(host.waitFor(() -> sent("ERROR"), 5000));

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
