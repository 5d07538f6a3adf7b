/*
 * Drives the long-press context menu of rows on the four screens Audio286436, Audio286459,
 * Audio286574 and Audio286609, and the recreation of a screen while a dialog is open. setUp gives
 * every media player fixed info and mounts external storage. It also sends every opened asset to
 * one data source while remembering its descriptor, and grants storage writes. Each test then
 * opens a screen and long-presses a row (menu), picks an item by its title (find, pick, choose)
 * and checks dialogs by id, with 2 for track info and 3 for progress, or checks the last toast. A
 * loopback HttpServer is started on demand by liveStream, shared across screens and stopped in
 * tearDown. Permission answers reach a screen through Activity's private dispatchActivityResult.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Each row's context menu on the four screens (track info, set as sound, share) and recreation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenDialogsTest {
    /**
     * SCREENS lists the four screens every test loops over. The arrays for TYPES, TYPE_ITEMS,
     * FOLDERS and FLAGS are parallel: index t ties one RingtoneManager type to its menu title, its
     * media-store folder and its flag column, and the set-as-sound test relies on that shared
     * order.
     */
    private static final Class<?>[] SCREENS = { Audio286436.class, Audio286459.class, Audio286574.class, Audio286609.class };
    private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
    private static final int[] TYPE_ITEMS = { R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
    private static final String[] FOLDERS = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
    private static final String[] FLAGS = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_ALARM };
    /**
     * This is the single data source that the transform in setUp gives every asset. Metadata or
     * exceptions registered on it therefore apply to every asset track of every screen.
     */
    private static final DataSource ASSET = DataSource.toDataSource("asset");
    private static final String URL = "http://127.0.0.1:9/a.mp3";

    private AppHost host;
    /**
     * Stays null until a test calls liveStream, and is then reused for the rest of that test.
     */
    private HttpServer server;
    /** The asset that was last opened by a player or a tag reader. */
    private FileDescriptor lastAsset;

    @Before
    public void setUp() {
        host = new AppHost();
        // Every player reports a 1000 ms duration and no preparation delay, so playback set up by
        // the screens can proceed.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every asset the screens open reads as one data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            lastAsset = fd;
            return "asset";
        });
        // Storage writes start granted; the permission tests deny them explicitly.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Only tests that used liveStream have a server to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Settings.System.canWrite answers from the app op that the system's settings screen switches. */
    private void canWriteSettings(final boolean allowed) {
        // A refusal is set as MODE_ERRORED on the write-settings op for this app's uid and
        // package.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Activity open(final Class<?> screen) {
        // setup takes the activity through to a visible, resumed state, and then the host is
        // idled.
        final Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
        host.idle();
        return activity;
    }

    private static View row(final Activity activity, final int index) {
        // getChildAt counts the laid-out children of the list, so indexes 0 and 1 assume the top
        // rows are on screen.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** Long-presses the row, as a user does: the screen builds the row's context menu. */
    private static Adapter menu(final Activity activity, final int index) {
        // Clearing earlier dialogs makes the latest alert dialog this row's menu. The long click
        // must report that it was handled.
        ShadowDialog.reset();
        assertTrue(row(activity, index).performLongClick());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
    }

    /** The menu's item of that title, or -1. */
    private static int find(final Activity activity, final Adapter menu, final int title) {
        for (int i = 0; i < menu.getCount(); i++) {
            // Titles are CharSequences, so they are compared with the resource string by content.
            if (activity.getString(title).contentEquals(((MenuItem) menu.getItem(i)).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /** Picks the item of that title from the row's context menu. */
    private void choose(final Activity activity, final int index, final int title) {
        pick(activity, menu(activity, index), title);
    }

    private void pick(final Activity activity, final Adapter menu, final int title) {
        final int item = find(activity, menu, title);
        // A failure message names the screen and the title it could not find.
        assertTrue(activity.getLocalClassName() + " offers no " + activity.getString(title), item >= 0);
        // Clicks on the latest alert dialog, so the menu passed in must still be that dialog. At
        // 535 it is the same menu, built before the phone type changed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        host.idle();
    }

    private static TextView field(final int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static CharSequence text(final Activity activity, final int index, final int id) {
        return ((TextView) row(activity, index).findViewById(id)).getText();
    }

    /** The system's answer to the screen's storage request, delivered as Android delivers it. */
    private void answer(final Activity activity, final boolean granted) throws Exception {
        // Answers whatever request the screen made last.
        answer(activity, shadowOf(activity).getLastRequestedPermission(), granted);
    }

    private void answer(final Activity activity, final ShadowActivity.PermissionsRequest request, final boolean granted)
            throws Exception {
        // The screen is expected to ask for storage writes as the first permission of its request.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (granted) {
            shadowOf(host.app).grantPermissions(request.requestedPermissions);
        }
        // Builds the result the way Android does for a permission request: the names, plus one
        // grant or denial code for the single permission.
        final Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        // dispatchActivityResult is private, so reflection opens it. The
        // "@android:requestPermissions:" prefix routes the result to the activity's permission
        // callback with the request's code.
        final Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult",
                String.class, int.class, int.class, Intent.class, String.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, result, "answer");
        host.idle();
    }

    /** Dialog 3, the progress dialog, is removed (under Robolectric, removeDialog forgets it without dismissing it). */
    private boolean progressClosed(final Activity activity) {
        // Index 1 is the second dialog shown since menu reset the list: the context menu comes
        // first and the progress dialog second.
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        // Passes once the screen no longer holds dialog 3, within 5000.
        return host.waitFor(() -> shadowOf(activity).getDialogById(3) == null, 5000);
    }

    /** Opens the track-info dialog of the row and waits until it shows. */
    private Dialog trackInfo(final Activity activity, final int index) {
        choose(activity, index, R.string.audio_context_menu_track_info);
        assertTrue(progressClosed(activity));
        // Dialog 2 is the track-info dialog, read by id once it exists.
        assertTrue(host.waitFor(() -> shadowOf(activity).getDialogById(2) != null, 5000));
        return shadowOf(activity).getDialogById(2);
    }

    /** Gives the screen a playlist of one track of that type. */
    private static void track(final Activity activity, final String uri, final String type) {
        // Replaces the screen's playlist with one track titled "Radio Burung" and described
        // "Siaran", so row 0's menu acts on that track.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("live", "Live");
        builder.addTracks(new String[] { uri }, new String[] { "Radio Burung" }, new String[] { "Siaran" }, new String[] { type });
        ReflectionHelpers.setField(activity, "playlist", builder.build());
    }

    /** Gives the screen a playlist of one live stream whose 7.html page a local server serves to a browser, and the stream to others. */
    private void liveStream(final Activity activity, final String page) throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port, which is read back at 360.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/7.html", exchange -> {
                final String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                // A User-Agent starting with "Mozilla" gets the given page; any other client, or
                // none, gets the text "ICY-STREAM".
                final byte[] body = (agent != null && agent.startsWith("Mozilla") ? page : "ICY-STREAM").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        // The track is the server's root followed by ";", typed "stream".
        track(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/;", "stream");
    }

    @Test
    public void trackInfoOfAnAssetShowsTheItemAndItsTags() throws Exception {
        // Registered on ASSET, these tags answer for the asset track of every screen in the loop.
        ShadowMediaMetadataRetriever.addMetadata(ASSET, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Judul");
        ShadowMediaMetadataRetriever.addMetadata(ASSET, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artis");
        ShadowMediaMetadataRetriever.addMetadata(ASSET, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        for (final Class<?> screen : SCREENS) {
            final Activity activity = open(screen);
            final String title = text(activity, 1, R.id.row_title).toString();
            trackInfo(activity, 1);
            // The descriptor opened to read tags must be closed by the time the dialog shows.
            assertFalse(lastAsset.valid());
            // Audio286459 and Audio286609 show the file's tags; the other two the item's own title.
            final boolean tags = activity instanceof Audio286459 || activity instanceof Audio286609;
            assertEquals(screen.getName(), tags ? "Tag Judul" : title, field(R.id.title_text).getText().toString());
            assertEquals(screen.getName(), tags ? View.VISIBLE : View.GONE, field(R.id.artist_text).getVisibility());
            if (tags) {
                assertEquals("Tag Artis", field(R.id.artist_text).getText().toString());
                assertEquals("2020", field(R.id.year_text).getText().toString());
            }
            // No album tag was set and the track is not a stream, so both of these stay hidden.
            assertEquals(View.GONE, field(R.id.album_heading).getVisibility());
            assertEquals(View.GONE, field(R.id.shoutcast_text).getVisibility());
            if (!(activity instanceof Audio286459)) {
                assertEquals(text(activity, 1, R.id.row_description), field(R.id.description_text).getText().toString());
            }
            // A track at an address, without tags: Audio286459 says it has none, the others show the item.
            track(activity, URL, "url");
            // Removing the old dialog 2 ensures the wait in trackInfo sees a newly built one.
            activity.removeDialog(2);
            trackInfo(activity, 0);
            assertEquals(screen.getName(), activity instanceof Audio286459 ? activity.getString(R.string.no_metadata) : "Radio Burung",
                    field(R.id.title_text).getText().toString());
        }
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        for (final Class<?> screen : SCREENS) {
            final Activity activity = open(screen);
            // The assertions expect the last comma field as the song title, 5 and 4 in the
            // listeners text and 128 as the bitrate.
            liveStream(activity, "<html><body>5,1,9,100,4,128,Kicau Pagi</body></html>");
            trackInfo(activity, 0);
            // The title joins the item's title and the song: it starts with "Radio Burung" and
            // ends with "Kicau Pagi".
            assertTrue(screen.getName(), field(R.id.title_text).getText().toString().startsWith("Radio Burung"));
            assertTrue(field(R.id.title_text).getText().toString().endsWith("Kicau Pagi"));
            final String status = field(R.id.shoutcast_text).getText().toString();
            assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
            assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 5, 4)));
            assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
            assertEquals("Siaran", field(R.id.description_text).getText().toString());
        }
    }

    @Test
    public void aFailedTrackInfoStillClosesTheProgressDialog() throws Exception {
        // Reading the asset or URL fails. The URL's data source is keyed with an empty header map,
        // and the progress dialog must still close.
        ShadowMediaMetadataRetriever.addException(ASSET, new IllegalArgumentException("unreadable"));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        for (final Class<?> screen : SCREENS) {
            final Activity activity = open(screen);
            choose(activity, 0, R.string.audio_context_menu_track_info);
            assertTrue(screen.getName(), progressClosed(activity));
            // An address that cannot be read, and a live stream whose server does not answer.
            for (final String[] track : new String[][] { { URL, "url" }, { "http://127.0.0.1:9/;", "stream" } }) {
                track(activity, track[0], track[1]);
                choose(activity, 0, R.string.audio_context_menu_track_info);
                assertTrue(screen.getName() + " " + track[1], progressClosed(activity));
            }
        }
    }

    @Test
    public void setAsSoundMakesTheTrackTheDefaultOfEachType() throws Exception {
        // The media store stand-in numbers its rows 1, 2, ...: each row's stream keeps what was written to it.
        final ShadowContentResolver resolver = shadowOf(host.app.getContentResolver());
        // Registers 12 rows (4 screens times 3 types) so that each insert made by set-as-sound
        // writes into a stream the test can read.
        final Map<Uri, ByteArrayOutputStream> rows = new HashMap<>();
        for (int id = 1; id <= SCREENS.length * TYPES.length; id++) {
            final Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            rows.put(row, new ByteArrayOutputStream());
            resolver.registerOutputStream(row, rows.get(row));
        }
        for (final Class<?> screen : SCREENS) {
            final Activity activity = open(screen);
            final Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
            final byte[] asset;
            // The asset's bytes are read from the playlist folder plus track 0's uri, for
            // comparison with what the screen writes.
            try (InputStream in = host.app.getAssets().open(playlist.folder + "/" + playlist.getUri(0))) {
                asset = in.readAllBytes();
            }
            for (int t = 0; t < TYPES.length; t++) {
                final int type = TYPES[t];
                // Clearing the default first means the wait below only passes once this choice has
                // set it.
                RingtoneManager.setActualDefaultRingtoneUri(host.app, type, null);
                choose(activity, 0, TYPE_ITEMS[t]);
                assertTrue(screen.getName() + " " + type,
                        host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null, 5000));
                // The track is copied into the media store, in the folder of its type and flagged as that type only.
                assertArrayEquals(asset, rows.get(RingtoneManager.getActualDefaultRingtoneUri(host.app, type)).toByteArray());
                final List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
                // The last insert is the one this choice made.
                final ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
                assertEquals(text(activity, 0, R.id.row_title).toString(), values.getAsString(MediaStore.MediaColumns.TITLE));
                assertEquals(playlist.getUri(0), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
                assertEquals(FOLDERS[t], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
                for (int i = 0; i < FLAGS.length; i++) {
                    // Only FLAGS[t] is true; the other two flags must be present and false.
                    assertEquals(FLAGS[i], i == t, values.getAsBoolean(FLAGS[i]));
                }
            }
        }
    }

    @Test
    public void setAsSoundAsksForPermissionsAndDropsARefusal() throws Exception {
        for (final Class<?> screen : SCREENS) {
            final Activity activity = open(screen);
            // Drains the intents already started, so the checks below see only those from this
            // pass.
            while (shadowOf(activity).getNextStartedActivity() != null) {
                // what the screens before started
            }
            // Both the write-settings right and storage writes start refused, and the alarm
            // default is cleared.
            canWriteSettings(false);
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            RingtoneManager.setActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM, null);
            // Cancel on the screen's own question drops the request.
            choose(activity, 0, R.string.audio_context_menu_alarm_sound);
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
            host.idle();
            assertNull(shadowOf(activity).getNextStartedActivity());
            // OK opens the system screen; coming back with the right granted asks for storage.
            choose(activity, 0, R.string.audio_context_menu_alarm_sound);
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            host.idle();
            final Intent settings = shadowOf(activity).getNextStartedActivity();
            // The intent opens the system's write-settings screen for this package.
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
            assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
            // The op is granted before the result is delivered, so the screen goes on to ask for
            // storage, which answer at 491 then refuses.
            canWriteSettings(true);
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            // The system's refusal drops it: no sound is set, and the next request asks again.
            answer(activity, false);
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
            // The repeated choice must raise a new storage request, which answer reads as the last
            // one requested.
            choose(activity, 0, R.string.audio_context_menu_alarm_sound);
            // A grant goes on to set it.
            answer(activity, true);
            assertTrue(screen.getName(), host.waitFor(
                    () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null, 5000));
        }
    }

    @Test
    public void setAsSoundAskedBeforeARecreationIsSetOnceGranted() throws Exception {
        // The write-settings right is granted throughout, so only the storage request is made.
        canWriteSettings(true);
        for (final Class<?> screen : SCREENS) {
            final ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
            host.idle();
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            RingtoneManager.setActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM, null);
            choose(controller.get(), 0, R.string.audio_context_menu_alarm_sound);
            // The request is taken from the old instance and replayed on the new one with its
            // original code.
            final ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
            // Turned while the system asks: the answer reaches the new screen.
            controller.recreate();
            host.idle();
            answer(controller.get(), request, true);
            assertTrue(screen.getName(), host.waitFor(
                    () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null, 5000));
        }
    }

    @Test
    public void setAsSoundRefusesWhatItCannotSet() throws Exception {
        final Context app = host.app;
        for (final Class<?> screen : SCREENS) {
            final Activity activity = open(screen);
            // With storage removed, the toast names the notification sound type.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            choose(activity, 0, R.string.audio_context_menu_notification_sound);
            assertEquals(screen.getName(), app.getString(R.string.unable_to_set_no_external_storage,
                    app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Without telephony the menu offers no ringtone, and a menu built before says so.
            final TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            // The menu is built while the phone type still allows a ringtone, and the type is then
            // set to none, so the stale menu's ringtone item must be refused.
            final Adapter menu = menu(activity, 0);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            pick(activity, menu, R.string.audio_context_menu_ringtone);
            assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            // A menu built afterwards lacks the ringtone item.
            assertEquals(-1, find(activity, menu(activity, 0), R.string.audio_context_menu_ringtone));
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            // An empty status page is enough; a live stream must be refused as an alarm, and no
            // alarm default is set.
            liveStream(activity, "");
            choose(activity, 0, R.string.audio_context_menu_alarm_sound);
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        }
    }

    @Test
    public void shareSendsTheListeningToText() {
        for (final Class<?> screen : SCREENS) {
            final Activity activity = open(screen);
            choose(activity, 1, R.string.audio_context_menu_share);
            final Intent send = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen.getName(), Intent.ACTION_SEND, send.getAction());
            // The shared text must contain the title of the chosen row 1.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(text(activity, 1, R.id.row_title)));
        }
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndTheStatus() throws Exception {
        for (final Class<?> screen : SCREENS) {
            final ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
            host.idle();
            row(controller.get(), 0).performClick();
            host.idle();
            // The text of track_title after clicking row 0 is kept, to compare after recreation.
            final String status = ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString();
            // A long song title makes the dialog scroll.
            liveStream(controller.get(), "5,1,9,100,4,128," + "Kicau burung trucukan di pagi hari. ".repeat(100));
            final Dialog info = trackInfo(controller.get(), 0);
            final String title = field(R.id.title_text).getText().toString();
            final View scroll = info.findViewById(R.id.scrollview);
            // Checking the scroll offset before recreation shows that 7 was reachable, so the
            // later check proves it was restored.
            scroll.scrollTo(0, 7);
            assertEquals(7, scroll.getScrollY());
            controller.recreate();
            host.idle();
            // Android shows the managed dialog again after recreation; Robolectric's dialog shadow does not, so
            // the test does the host's part.
            controller.get().showDialog(2);
            host.idle();
            final Dialog dialog = shadowOf(controller.get()).getDialogById(2);
            assertEquals(screen.getName(), title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            // The new dialog must keep the old title and the scroll offset of 7.
            assertEquals(7, dialog.findViewById(R.id.scrollview).getScrollY());
            assertEquals(status, ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
        }
    }

    /** Rotated while an asset's track info is read and while the manager still loads the playlist: no crash. */
    @Test
    public void recreationWhileThePlaylistLoadsKeepsTrackInfoAlive() {
        for (final Class<?> screen : SCREENS) {
            final ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
            host.idle();
            // Picked without idling, so the reading task has not answered yet.
            final int item = find(controller.get(), menu(controller.get(), 0), R.string.audio_context_menu_track_info);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            // Marks the screen's manager preferences, named like the package plus
            // ".Audio286436.PlaylistManager", with STATUS set to LOADING.
            host.app.getSharedPreferences(host.app.getPackageName() + "." + screen.getSimpleName() + ".PlaylistManager", 0)
                    .edit().putString("STATUS", "LOADING").commit();
            controller.recreate();
            // Dialog 3 is shown on the new instance, and the pending read must still remove it
            // within 5000.
            controller.get().showDialog(3);
            final Activity activity = controller.get();
            assertTrue(screen.getName(), host.waitFor(() -> shadowOf(activity).getDialogById(3) == null, 5000));
        }
    }
}
