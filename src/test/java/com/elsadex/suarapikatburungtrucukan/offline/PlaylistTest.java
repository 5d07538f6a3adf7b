/*
 * Checks the playlist model and its item type under Robolectric. The Audio286436 screen must build
 * its playlist from its string-array resources, and copies built from the same id must count as
 * the same playlist. next and previous must follow RepeatMode and ShuffleMode, and an AudioItem
 * must survive a Bundle written to and read back from a Parcel. The helper tracks builds small
 * playlists, and walk turns a run of next calls into the list of indexes reached, which the
 * assertions compare with expected orders.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a playlist with a fixed id and name and uses each uri as its own title. The builder
     * takes four parallel arrays, so descriptions and types share one array of nulls of the same
     * length.
     */
    private static Playlist tracks(final String... uris) {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio286436/p", "p");
        final String[] empty = new String[uris.length];
        return builder.addTracks(uris, uris, empty, empty).build();
    }

    /**
     * Records the index after each MANUAL next, not the return value. With repeat OFF a refused
     * step shows up as a repeated index: four tracks from index 0 give 1, 2, 3, 3.
     */
    private static int[] walk(final Playlist playlist, final int steps) {
        final int[] seen = new int[steps];
        for (int i = 0; i < steps; i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            seen[i] = playlist.getCurrentIndex();
        }
        return seen;
    }

    /** Job 1: the screen builds its playlist from its four arrays; copies of it are the same playlist. */
    @Test
    public void screenBuildsPlaylistFromItsArrays() {
        final AppHost host = new AppHost();
        final Activity screen = Robolectric.buildActivity(Audio286436.class).setup().get();
        host.idle();
        // The playlist is a private field of the screen, so it is read by reflection; the string
        // must match the field's name.
        final Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        final Resources res = screen.getResources();
        final String[] files = res.getStringArray(R.array.Audio286436_track_files);
        final String[] titles = res.getStringArray(R.array.Audio286436_track_titles);
        final String[] descriptions = res.getStringArray(R.array.Audio286436_track_descriptions);
        assertEquals(files.length, playlist.size());
        // Item i must mirror entry i of each array, so the screen keeps the resource order and
        // loads every track as an asset.
        for (int i = 0; i < files.length; i++) {
            final AudioItem item = playlist.getItem(i);
            assertEquals(files[i], item.uri);
            assertEquals(titles[i], item.title);
            assertEquals(descriptions[i], item.description);
            assertTrue(item.isAsset());
        }
        assertEquals(0, playlist.getCurrentIndex());
        // Indexes one outside the range 0..size-1 must give null rather than throw.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(files.length));
        // The screen sets only the folder; the id follows it, and a manager's copy (id only) matches.
        assertEquals("Audio286436/playlist_772184_245788_286436", playlist.id);
        // The test expects a builder given only the screen's id and name to reach the same folder
        // as the screen, and both sameness checks to hold.
        final Playlist expanded = new Playlist.PlaylistBuilder(playlist.id, playlist.name)
                .addTracks(files, titles, descriptions, res.getStringArray(R.array.Audio286436_track_types)).build();
        assertEquals(playlist.folder, expanded.folder);
        assertTrue(playlist.isSamePlaylist(expanded));
        assertTrue(playlist.isEqualTo(expanded));
        // Starts from the screen's own builder and changes only the folder to another screen's, so
        // a different folder alone must break sameness.
        final Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(screen);
        other.folder = "Audio286459/playlist_772184_245788_286459";
        assertFalse(playlist.isSamePlaylist(other.build()));
    }

    /** Job 2: next and previous in display order, wrapping only under ALL_TRACKS; shuffle reorders play only. */
    @Test
    public void movesThroughPlaylist() {
        final Playlist playlist = tracks("a", "b", "c", "d");
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // From index 0 under OFF, the fourth step is refused at the last index 3, and a further
        // next returns false.
        assertArrayEquals(new int[] {1, 2, 3, 3}, walk(playlist, 4));
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS the end wraps: next goes from 3 to 0, and previous goes back from 0 to
        // 3.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK repeats a track that completed, but next still moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        final Playlist shuffled = tracks("a", "b", "c", "d", "e", "f", "g", "h");
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shuffled.setCurrentIndex(2);
        // A shuffled walk differs from display order (a same-order shuffle is 1 in 5040; retried).
        int[] order = null;
        // Shuffles again while the walk is missing or equals display order from index 2, which for
        // eight tracks is 3 to 7, then 0, 1, 2. There are at most three tries.
        for (int tries = 0; tries < 3 && (order == null || Arrays.equals(order, new int[] {3, 4, 5, 6, 7, 0, 1, 2})); tries++) {
            shuffled.shuffle();
            order = walk(shuffled, 8);
        }
        assertFalse(Arrays.equals(order, new int[] {3, 4, 5, 6, 7, 0, 1, 2}));
        final Set<Integer> distinct = new HashSet<>();
        for (final int index : order) {
            distinct.add(index);
        }
        // Eight distinct indexes in eight steps means each track is played exactly once per pass.
        assertEquals(8, distinct.size());
        assertEquals(2, order[7]); // back to the start of the play order
        assertTrue(shuffled.previous());
        // previous must step back through the play order, to the index before the start, not to
        // display index 1.
        assertEquals(order[6], shuffled.getCurrentIndex());
        for (int i = 0; i < 8; i++) {
            assertEquals(String.valueOf((char) ('a' + i)), shuffled.getUri(i)); // display order kept
        }
        // The same walk in display order once shuffle is off.
        shuffled.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        shuffled.setCurrentIndex(6);
        // From 6 the walk goes to 7 and then wraps to 0, because repeat is still ALL_TRACKS.
        assertArrayEquals(new int[] {7, 0}, walk(shuffled, 2));
    }

    /** Job 4: an AudioItem crosses a Parcel whole, as in SetRingtoneService's intent and the saved state. */
    @Test
    public void audioItemCrossesParcel() {
        // Every text field is set, so each one can be checked after the round trip.
        final AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "Title", "Desc", AudioItem.TrackType.URL);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        final Bundle state = new Bundle();
        state.putParcelable("item", item);
        final Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // The Parcel is rewound before reading. The class loader is set so that getParcelable can
        // rebuild the app's own AudioItem type.
        parcel.setDataPosition(0);
        final Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        restored.setClassLoader(AudioItem.class.getClassLoader());
        final AudioItem copy = restored.getParcelable("item");
        assertTrue(copy.isSameAs(item));
        assertEquals("Title", copy.title);
        assertEquals("Desc", copy.description);
        assertEquals("Artist", copy.artist);
        assertEquals("Album", copy.album);
        assertEquals("1999", copy.year);
    }
}
