/*
 * Drives each class in SCREENS through Robolectric against one AudioService that setUp takes from
 * AppHost, so the player's state carries from one screen's job to the next within a test.
 * eachScreen opens a screen, runs a job on it and destroys it before moving to the next screen,
 * and the first failure stops the loop. Helpers force a layout of the list before reading rows.
 * Clicks and menu picks are followed by host.idle so posted work runs before the asserts. Playback
 * waits poll host.waitFor for up to 5000 ms, and checks that depend on time advance the main
 * looper clock with idle(millis).
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The four screens open, play through AudioService, seek, shuffle and repeat, and run their options
 * menu, driven as a user would, with AppHost as the host.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The activity classes every eachScreen test visits, in this order; res finds each one's
     * resources by prefixing its simple name.
     */
    private static final Class<?>[] SCREENS = { Audio286436.class, Audio286459.class, Audio286574.class, Audio286609.class };
    /**
     * Track length in milliseconds that every data source reports; it becomes the seek bar's max,
     * and 60000 ms shows as "1:00".
     */
    private static final int DURATION = 60000;

    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() {
        // Set before the service is fetched, so every shadow MediaPlayer reports a 60 s track with
        // a preparation delay of 0; playerErrorShowsInTitle replaces this provider.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        host = new AppHost();
        // One instance is used across all screens of a test, so a mode or playlist set on one
        // screen is still in force on the next.
        service = host.service(AudioService.class);
    }

    /**
     * SCREENS holds Class<?>, so the cast to Class<Activity> is unchecked; setup() runs the
     * activity up to resumed and visible, then idle runs the work that posted.
     */
    @SuppressWarnings("unchecked")
    private ActivityController<Activity> open(final Class<?> screen) {
        final ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) screen).setup();
        host.idle();
        return controller;
    }

    /** Opens each screen in turn, runs the job on it and closes it; a failure names the screen. */
    private void eachScreen(final BiConsumer<Class<?>, Activity> job) {
        for (final Class<?> screen : SCREENS) {
            final ActivityController<Activity> controller = open(screen);
            try {
                job.accept(screen, controller.get());
            } catch (final AssertionError e) {
                // Keeps the original error as its cause and prefixes the screen's simple name, so
                // a failure points to the screen that broke.
                throw new AssertionError(screen.getSimpleName() + ": " + e.getMessage(), e);
            }
            // Full lifecycle teardown, so the next screen starts with its predecessor destroyed
            // while the shared service keeps its state.
            controller.pause().stop().destroy();
        }
    }

    private static RecyclerView list(final Activity activity) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // measure(0, 0) passes UNSPECIFIED specs; laying out into a fixed 1080x1920 box makes the
        // layout manager create child views, so getChildAt works only for rows that fit.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static TextView rowText(final Activity activity, final int row, final int id) {
        // row is a child index, which matches the adapter position only while the list is scrolled
        // to the top.
        return list(activity).getChildAt(row).findViewById(id);
    }

    private static boolean bold(final Activity activity, final int row) {
        final android.graphics.Typeface typeface = rowText(activity, row, R.id.row_title).getTypeface();
        // A null typeface counts as not bold; the BOLD bit is tested, so BOLD_ITALIC also counts.
        // The tests use bold to mark the list's current row.
        return typeface != null && (typeface.getStyle() & android.graphics.Typeface.BOLD) != 0;
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(final Activity activity, final int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(final Activity activity, final int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    private void menu(final Activity activity, final int id) {
        // Sends the activity a menu selection with this item id, without opening the menu.
        shadowOf(activity).clickMenuItem(id);
        host.idle();
    }

    /** Lets the clock run on. */
    private static void idle(final long millis) {
        // Moves the main looper's clock forward and runs the tasks that fall due in that span,
        // such as the blink toggle and position updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the row and waits until the service plays it. */
    private void tapRow(final Activity activity, final int row) {
        list(activity).getChildAt(row).performClick();
        // The title is read from the same row after the click; the wait succeeds once the service
        // plays an item with that exact title.
        final String title = rowText(activity, row, R.id.row_title).getText().toString();
        assertTrue(host.waitFor(() -> service.isPlaying() && title.equals(service.getCurrentItem().title), 5000));
    }

    /** The screen's own resource, e.g. its Audio286436_track_titles array. */
    private static int res(final Activity activity, final String name, final String type) {
        // For example, Audio286459 with "_track_titles" and "array" looks up
        // Audio286459_track_titles. An unknown name gives 0, and the later getString or
        // getStringArray then throws.
        return activity.getResources().getIdentifier(activity.getClass().getSimpleName() + name, type, activity.getPackageName());
    }

    private static String[] array(final Activity activity, final String name) {
        return activity.getResources().getStringArray(res(activity, name, "array"));
    }

    private static String prefs(final Activity activity, final String key) {
        // Mode 0 is MODE_PRIVATE; every screen reads the same preferences file, and an unset key
        // comes back as null.
        return activity.getSharedPreferences("com.elsadex.suarapikatburungtrucukan.offline.AudioActivity", 0).getString(key, null);
    }

    /** Job 1: the title, one row per track of the screen's arrays, the music controls. */
    @Test
    public void openShowsTitleTracksAndControls() {
        eachScreen((screen, opened) -> {
            final AppCompatActivity activity = (AppCompatActivity) opened;
            assertEquals(activity.getString(res(activity, "_activity_title", "string")), activity.getSupportActionBar().getTitle().toString());
            final String[] titles = array(activity, "_track_titles");
            final String[] descriptions = array(activity, "_track_descriptions");
            // The adapter count must match the titles array, and the descriptions array is read at
            // the same indexes. Every row must also fit in the 1920 px layout for getChildAt(i) to
            // find it.
            assertEquals(titles.length, list(activity).getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], rowText(activity, i, R.id.row_title).getText().toString());
                assertEquals(descriptions[i], rowText(activity, i, R.id.row_description).getText().toString());
            }
            assertTrue(shown(activity, R.id.play));
            assertFalse(shown(activity, R.id.pause));
            for (final int id : new int[] { R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat }) {
                assertTrue(shown(activity, id));
            }
            // No parent screens: no Up arrow.
            assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP);
        });
    }

    /** Job 2: a tapped row plays; pause, play, next, prev act through the service; on another playlist they move the row. */
    @Test
    public void tapRowPlaysAndControlsActThroughService() {
        eachScreen((screen, activity) -> {
            final String[] titles = array(activity, "_track_titles");

            // The service plays another playlist: next and prev only move this list's current row.
            final Playlist other = new Playlist.PlaylistBuilder("other", "Other")
                    .addTracks(new String[] { "x.wav" }, new String[] { "X" }, new String[] { "" }, new String[] { "asset" }).build();
            // The service moves to a one-track playlist that belongs to no screen. The clicks
            // after this must move only the bold row, and assertSame checks that the playlist and
            // the item are the same objects as before.
            service.setPlaylist(other);
            final AudioItem playing = service.getCurrentItem();
            // Before anything plays, the screen's current row is the first track.
            assertTrue(bold(activity, 0));
            click(activity, R.id.next);
            assertTrue(bold(activity, 1));
            click(activity, R.id.prev);
            assertTrue(bold(activity, 0));
            assertSame(other, service.getPlaylist());
            assertSame(playing, service.getCurrentItem());

            // From here the service plays this screen's list, so next and prev change the track
            // the service plays.
            tapRow(activity, 0);
            assertEquals(titles[0], text(activity, R.id.track_title));
            // 60000 ms is 60 s, which the label formats as minutes and zero-padded seconds:
            // "1:00".
            assertEquals("1:00", text(activity, R.id.time_total));
            assertTrue(shown(activity, R.id.pause));
            assertFalse(shown(activity, R.id.play));
            assertEquals(activity.getString(R.string.row_state_playing), rowText(activity, 0, R.id.row_state).getText().toString());

            click(activity, R.id.pause);
            assertTrue(service.isPaused());
            assertTrue(shown(activity, R.id.play));
            assertFalse(shown(activity, R.id.pause));
            // Paused, the elapsed time blinks every half second; playing, it stays.
            idle(500);
            // After 500 ms the paused label is hidden, and after 1000 ms it is visible again, so
            // it toggles every half second starting from visible.
            assertFalse(shown(activity, R.id.time_current));
            idle(500);
            assertTrue(shown(activity, R.id.time_current));
            click(activity, R.id.play);
            assertTrue(host.waitFor(() -> service.isPlaying(), 5000));
            assertEquals(titles[0], service.getCurrentItem().title);
            assertTrue(shown(activity, R.id.pause));
            idle(500);
            // Playing again, the label is still visible after another half second, so the blinking
            // has stopped.
            assertTrue(shown(activity, R.id.time_current));

            click(activity, R.id.next);
            // Next from index 0 goes to titles[1], so every screen needs at least two tracks.
            assertTrue(host.waitFor(() -> service.isPlaying() && titles[1].equals(service.getCurrentItem().title), 5000));
            assertEquals(titles[1], text(activity, R.id.track_title));
            assertTrue(bold(activity, 1));
            click(activity, R.id.prev);
            assertTrue(host.waitFor(() -> service.isPlaying() && titles[0].equals(service.getCurrentItem().title), 5000));
            assertEquals(titles[0], text(activity, R.id.track_title));
        });
    }

    /** Job 3: a drag on the seek bar seeks the service; the time label follows, also as the track plays on. */
    @Test
    public void seekBarDragSeeksService() {
        eachScreen((screen, activity) -> {
            tapRow(activity, 0);
            final SeekBar bar = activity.findViewById(R.id.seekbar);
            // The max equals the track length, so progress is counted in milliseconds and 30000 is
            // the 30 s point.
            assertEquals(DURATION, bar.getMax());
            // The shadow's listener is called directly in the order a touch drag produces: start,
            // change with fromUser true, stop.
            final SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
            drag.onStartTrackingTouch(bar);
            drag.onProgressChanged(bar, 30000, true);
            drag.onStopTrackingTouch(bar);
            host.idle();
            // Integer division drops the milliseconds, so any position from 30000 to 30999 passes.
            assertEquals(30, service.getCurrentPosition() / 1000);
            assertEquals("0:30", text(activity, R.id.time_current));
            idle(2100);
            // After 2.1 s more of playback, a position near 32.1 s shows as 0:32, and 0:31 is
            // allowed for where the update tick falls.
            assertTrue(text(activity, R.id.time_current).matches("0:3[12]"));
        });
    }

    /** Job 4: shuffle and repeat from the buttons and the menu: saved, shown, told, and played by. */
    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        eachScreen((screen, activity) -> {
            final String[] titles = array(activity, "_track_titles");
            tapRow(activity, 0);

            final ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
            // The filter the icon has before the first click stands for sequential; turning
            // shuffle off must bring back an equal filter.
            final Object sequential = shuffle.getColorFilter();
            click(activity, R.id.indicator_shuffle);
            // Each button click flips the mode and saves its enum name under PLAYLIST_MODE.
            assertEquals("SHUFFLE", prefs(activity, "PLAYLIST_MODE"));
            assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertNotEquals(sequential, shuffle.getColorFilter());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            click(activity, R.id.indicator_shuffle);
            assertEquals("SEQUENTIAL", prefs(activity, "PLAYLIST_MODE"));
            assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(sequential, shuffle.getColorFilter());
            // The menu items set shuffle on or off directly, so each one's result does not depend
            // on the current state.
            menu(activity, R.id.shuffle_mode_on);
            assertEquals("SHUFFLE", prefs(activity, "PLAYLIST_MODE"));
            menu(activity, R.id.shuffle_mode_off);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

            final ImageView repeat = activity.findViewById(R.id.indicator_repeat);
            // getCreatedFromResId shows which drawable resource the repeat icon was built from;
            // the off drawable is recorded before any click.
            final int off = shadowOf(repeat.getDrawable()).getCreatedFromResId();
            click(activity, R.id.indicator_repeat);
            assertEquals("ONE_TRACK", prefs(activity, "REPEAT_MODE"));
            assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            assertNotEquals(off, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // The track ends and plays again.
            idle(DURATION + 500);
            host.idle();
            // Running the clock 60.5 s past the start lets the shadow player finish the track.
            // With ONE_TRACK, the same title must be playing again.
            assertTrue(service.isPlaying());
            assertEquals(titles[0], service.getCurrentItem().title);
            // A position under 30000 ms shows that the track started over instead of running on.
            assertTrue(service.getCurrentPosition() < DURATION / 2);

            // Button clicks cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, each with its own toast, and
            // after the full cycle the icon is back to the off drawable.
            click(activity, R.id.indicator_repeat);
            assertEquals("ALL_TRACKS", prefs(activity, "REPEAT_MODE"));
            assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            click(activity, R.id.indicator_repeat);
            assertEquals("OFF", prefs(activity, "REPEAT_MODE"));
            assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(off, shadowOf(repeat.getDrawable()).getCreatedFromResId());

            // The menu items set the repeat mode directly, which the service and the saved
            // REPEAT_MODE both reflect.
            menu(activity, R.id.repeat_mode_all);
            assertEquals("ALL_TRACKS", prefs(activity, "REPEAT_MODE"));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            menu(activity, R.id.repeat_mode_off);
            assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        });
    }

    /** Job 5: share, go to current track, stop; no refresh for the app's offline playlists. */
    @Test
    public void optionsMenuSharesStopsAndGoesToCurrent() {
        eachScreen((screen, activity) -> {
            final String[] titles = array(activity, "_track_titles");
            // The menu is read from the toolbar; refresh must be absent for these offline
            // playlists.
            final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            assertNotNull(menu.findItem(R.id.share));
            assertNotNull(menu.findItem(R.id.stop));
            assertNull(menu.findItem(R.id.refresh));

            final int last = titles.length - 1;
            // Tapping the last row needs it laid out, so every track has to fit in the 1920 px
            // list.
            tapRow(activity, last);
            final String listening = activity.getString(R.string.listening_to, titles[last]);
            menu(activity, R.id.share);
            // getNextStartedActivity removes the intent it returns from Robolectric's queue, so
            // the share after stop reads a new intent.
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(listening, share.getStringExtra(Intent.EXTRA_TEXT));

            // One row high in its window and scrolled to the top, the list shows the playing last row once the item is picked.
            final RecyclerView list = list(activity);
            // With the list one row high and scrolled to 0, the last row is out of view, so
            // goto_current_track has to scroll to reach it.
            list.setLayoutParams(new android.widget.LinearLayout.LayoutParams(1080, list.getChildAt(0).getHeight()));
            list.scrollToPosition(0);
            host.idle();
            final LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
            assertEquals(0, rows.findFirstVisibleItemPosition());
            assertTrue(rows.findLastVisibleItemPosition() < last);
            // Cleared so that the null check below shows going to a playing track gives no toast.
            ShadowToast.reset();
            menu(activity, R.id.goto_current_track);
            assertTrue(rows.findFirstVisibleItemPosition() <= last && last <= rows.findLastVisibleItemPosition());
            assertNull(ShadowToast.getLatestToast());

            menu(activity, R.id.stop);
            assertTrue(service.isStopped());
            assertNull(service.getCurrentItem());
            // A null item, a position of -1 and the no_track text are the service's stopped
            // values.
            assertEquals(-1, service.getCurrentPosition());
            assertEquals(activity.getString(R.string.no_track), service.getNowPlayingText());
            assertTrue(shown(activity, R.id.play));
            assertFalse(shown(activity, R.id.pause));
            // Stopped: the text comes from the list's current track.
            menu(activity, R.id.share);
            share = shadowOf(activity).getNextStartedActivity();
            // The shared title still comes from the last tapped row, even though the service holds
            // no item.
            assertEquals(listening, share.getStringExtra(Intent.EXTRA_TEXT));

            menu(activity, R.id.goto_current_track);
            // With nothing current, going to the current track gives the no_current_track toast.
            assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        });
    }

    /** A screen opened again while the service plays its playlist shows that track, its state and the pause button. */
    @Test
    public void reopenedScreenFollowsPlayingService() {
        eachScreen((screen, first) -> {
            tapRow(first, 1);
            // A second instance of the same class opens while the first plays row 1. It must take
            // its bold row, title and buttons from the service.
            final ActivityController<Activity> controller = open(screen);
            final Activity activity = controller.get();
            assertTrue(bold(activity, 1));
            assertFalse(bold(activity, 0));
            assertEquals(activity.getString(R.string.row_state_playing), rowText(activity, 1, R.id.row_state).getText().toString());
            assertEquals(array(activity, "_track_titles")[1], text(activity, R.id.track_title));
            assertTrue(shown(activity, R.id.pause));
            assertFalse(shown(activity, R.id.play));
            // Only the second instance is closed here; eachScreen destroys the first.
            controller.pause().stop().destroy();
        });
    }

    /** Closed while paused, a screen's elapsed time stops blinking. */
    @Test
    public void closedPausedScreenStopsBlinking() {
        // This test does not use eachScreen, because each activity must be destroyed before the
        // checks run.
        for (final Class<?> screen : SCREENS) {
            final ActivityController<Activity> controller = open(screen);
            final Activity activity = controller.get();
            tapRow(activity, 0);
            click(activity, R.id.pause);
            final View time = activity.findViewById(R.id.time_current);
            controller.pause().stop().destroy();
            // The visibility at destroy time, whichever phase the blink was in, must stay the same
            // over two half-second ticks.
            final int shown = time.getVisibility();
            for (int tick = 0; tick < 2; tick++) {
                idle(500);
                assertEquals(screen.getSimpleName(), shown, time.getVisibility());
            }
        }
    }

    /** A track the player cannot open: the service stops and the screen shows its error in the title. */
    @Test
    public void playerErrorShowsInTitle() {
        // No media info for any data source, so the shadow player cannot open any track. This
        // replaces setUp's provider for this test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        eachScreen((screen, activity) -> {
            // The row is clicked directly, because tapRow would wait for playback that never
            // starts.
            list(activity).getChildAt(0).performClick();
            host.idle();
            assertTrue(service.isStopped());
            // startsWith allows any detail after the track title.
            assertTrue(text(activity, R.id.track_title).startsWith("Unable to play " + array(activity, "_track_titles")[0]));
            assertTrue(shown(activity, R.id.play));
            assertFalse(shown(activity, R.id.pause));
        });
    }
}
