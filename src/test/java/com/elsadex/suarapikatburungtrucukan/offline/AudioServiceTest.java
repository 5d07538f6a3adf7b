/*
 * Runs AudioService against the real Audio286436 screen under Robolectric, driving it through the
 * screen's click handlers, menu items and service intents, then checking the service's state and
 * the broadcasts it sent. Every test starts from setUp, which fixes the shadow MediaPlayer's
 * timing before the service and activity exist, so track lengths and prepare delays are known.
 * Time moves only when playFor advances the main looper, and that is what triggers track
 * completions and delayed prepares. The sent and last helpers read the same recorded broadcast
 * list, and sent clears it, so each check sees only what happened since the previous sent call.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService as the screen Audio286436 drives it: its buttons, list rows and menu items send the
 * service's actions; the host's MediaPlayer plays every track for one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's action, broadcast and extra names; sent strips it to shorten
     * the actions it reports.
     */
    private static final String P = "com.elsadex.suarapikatburungtrucukan.offline.";

    private AppHost host;
    private AudioService service;
    private Audio286436 screen;

    @Before
    public void setUp() {
        // MediaInfo takes a duration and a preparation delay, so every data source lasts 1000 ms
        // and prepares with no delay; playFor(1100) therefore crosses exactly one track end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host = new AppHost();
        service = host.service(AudioService.class);
        // setup takes the activity through create, start and resume so its views and listeners
        // exist; the idle that follows lets start-up work on the host settle before a test begins.
        screen = Robolectric.buildActivity(Audio286436.class).setup().get();
        host.idle();
    }

    /** Lets the tracks play on for ms, then hands over what the screen sent meanwhile. */
    private void playFor(final long ms) {
        // Advancing the main looper's clock is what lets the shadow MediaPlayer reach the end of a
        // track or finish a delayed prepare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.idle();
    }

    private void click(final int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    private void assertPlaying(final int index, final String uri) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(uri, service.getCurrentItem().uri);
    }

    /** Broadcasts of this service sent since the last call, as "action:STATE". */
    private List<String> sent() {
        final List<String> out = new ArrayList<>();
        for (final Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(P + "broadcast.")) {
                final String state = intent.getStringExtra(P + "extra.STATE");
                // P.length() + 10 skips the prefix and the ten characters of "broadcast.", so a
                // Paused state change reads "STATE_CHANGED:Paused"; a broadcast without a state
                // extra keeps just its action name.
                out.add(intent.getAction().substring(P.length() + 10) + (state != null ? ":" + state : ""));
            }
        }
        // Clearing makes the next sent or last call see only broadcasts sent after this one.
        shadowOf(host.app).clearBroadcastIntents();
        return out;
    }

    /** The last broadcast of that kind since the last call of sent. */
    private Intent last(final String kind) {
        // Keeps the latest match rather than the first, and stays null when none was sent, so a
        // caller's getExtra then fails with a NullPointerException.
        Intent found = null;
        for (final Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().equals(P + "broadcast." + kind)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // OFF: the next track follows, and the end of the last one stops playback.
        screen.onItemClick(1);
        host.idle();
        playFor(1100);
        assertPlaying(2, "trucukan_gacor_nonstop.wav");
        playFor(1100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        screen.onItemClick(1);
        host.idle();
        // Drops the broadcasts of this start, so the check below sees only what the track's end
        // caused.
        sent();
        playFor(1100);
        assertPlaying(1, "trucukan_gacor_sore.wav");
        // With single repeat the same track is prepared again rather than rewound, which shows as
        // a fresh Preparing broadcast.
        assertTrue(sent().contains("STATE_CHANGED:Preparing"));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.onItemClick(2);
        host.idle();
        // Index 2 proved to be the last track above, so its end wraps to index 0 under repeat-all.
        playFor(1100);
        assertPlaying(0, "trucukan_gacor_pagi.wav");
    }

    @Test
    public void broadcastsCarryWhatScreensAndInterstitialHelperRead() {
        InterstitialHelperBase.registerStateReceiver(host.app);
        // awaitingItem makes the registered receiver keep the next paused item it hears, which is
        // checked after the pause below.
        InterstitialHelperBase.awaitingItem = true;
        try {
            broadcastsOfPlaySeekAndPause();
        } finally {
            // The receiver is static state shared between tests, so it is removed even when an
            // assertion fails.
            InterstitialHelperBase.unregisterStateReceiver(host.app);
        }
    }

    private void broadcastsOfPlaySeekAndPause() {
        sent();
        screen.onItemClick(1);
        host.idle();
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("Trucukan Gacor Sore", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals("trucukan_gacor_sore.wav", last("STATE_CHANGED").<AudioItem>getParcelableExtra(P + "extra.CURRENT_ITEM").uri);
        // Playing follows Preparing within the same idle because the media info gives no
        // preparation delay.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), sent());

        final SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser true stands for a user drag, which the screen turns into a seek; the broadcast
        // is recorded as soon as it is sent, so no idle is needed before last.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
        assertEquals(400, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        sent();

        click(R.id.pause);
        assertEquals(List.of("STATE_CHANGED:Paused"), sent());
        // InterstitialHelperBase's receiver keeps the paused item.
        assertEquals("trucukan_gacor_sore.wav", InterstitialHelperBase.pendingItem.uri);
        // Play resumes where it was paused, not prepared again.
        playFor(300);
        click(R.id.play);
        assertEquals(List.of("STATE_CHANGED:Playing"), sent());
        // Had the 300 ms spent paused been counted, the position would be 700; the bound shows
        // playback resumed near the 400 ms seek point.
        assertTrue(service.getCurrentPosition() >= 400 && service.getCurrentPosition() < 700);
    }

    @Test
    public void playRulesAndFailures() {
        // Three tracks: an asset, an asset name that does not exist, and a remote address with a
        // blank title.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio286436/playlist_772184_245788_286436", "t");
        builder.addTracks(new String[] {"trucukan_gacor_pagi.wav", "missing.wav", "http://127.0.0.1:9/a.mp3"},
                new String[] {"Pagi", "Missing", ""}, new String[] {"", "", ""}, new String[] {"", "", ""});
        final Playlist playlist = builder.build();
        service.setPlaylist(playlist);
        final Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);

        // The play button sends -1 when the playlist has no current track: the current one plays.
        playlist.setCurrentIndex(2);
        screen.startService(new Intent(play).putExtra(P + "extra.TRACK_INDEX", -1));
        host.idle();
        assertPlaying(2, "http://127.0.0.1:9/a.mp3");
        assertTrue(service.isStreaming());
        // With a blank title the now-playing text falls back to the track's address.
        assertEquals("http://127.0.0.1:9/a.mp3", service.getNowPlayingText());

        // A pause while the track still prepares leaves it Paused once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 200));
        screen.startService(new Intent(play).putExtra(P + "extra.TRACK_INDEX", 0));
        // Both intents are queued before the idle, so the pause arrives while the track still
        // prepares.
        screen.startService(new Intent(service.getPauseAction(), null, host.app, AudioService.class));
        host.idle();
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        playFor(300);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(service.isPrepared());
        assertFalse(service.isStreaming());

        // An asset that is not there, and an address that cannot be opened: Stopped, then ERROR.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/a.mp3"), new IOException("refused"));
        for (final int index : new int[] {1, 2}) {
            sent();
            screen.startService(new Intent(play).putExtra(P + "extra.TRACK_INDEX", index));
            host.idle();
            final String message = last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
            // The message names the track by its title, or by its address when the title is blank.
            assertTrue(message, message.startsWith("Unable to play " + (index == 1 ? "Missing" : "http://127.0.0.1:9/a.mp3")));
            final List<String> sent = sent();
            // Stopped must be broadcast before ERROR; lastIndexOf picks this attempt's Stopped
            // even if an earlier Stopped precedes it.
            assertTrue(sent.toString(), sent.lastIndexOf("STATE_CHANGED:Stopped") >= 0
                    && sent.lastIndexOf("STATE_CHANGED:Stopped") < sent.indexOf("ERROR"));
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        }
    }
}
