package com.elsadex.suarapikatburungtrucukan.offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A screen's tracks in display order, with a current index and the modes the player follows. All
 * indices are display indices. Under SHUFFLE, next and previous walk a shuffled play order
 * instead; the display order never changes. id and folder are the same string for every playlist
 * of this app ("AudioNNNNNN/playlist_..."): assets are opened as folder/uri.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * MANUAL is a press of next; COMPLETED is the end of a track, which repeats it under ONE_TRACK.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    String id;
    String folder;
    String name;
    String description;
    // Metadata that the managers copy from one playlist to the next when they expand it.
    String ownerId;
    String author;
    String createdAt;
    String annotation;
    String creator;
    String imageLocation;
    String thumbnail;
    String category;
    String version;
    String language;
    String coverImage;
    PlaylistSource source;
    String ownerClassName;
    RepeatMode repeatMode;
    ShuffleMode shuffleMode;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    /**
     * Display indices in shuffled play order; made by shuffle, used only under SHUFFLE.
     */
    private int[] playOrder;

    private Playlist(PlaylistBuilder builder) {
        // Screens set one of the two and the managers the other, so each follows the other.
        id = builder.id != null ? builder.id : builder.folder;
        folder = builder.folder != null ? builder.folder : builder.id;
        name = builder.name;
        description = builder.description;
        ownerId = builder.ownerId;
        author = builder.author;
        createdAt = builder.createdAt;
        annotation = builder.annotation;
        creator = builder.creator;
        imageLocation = builder.imageLocation;
        thumbnail = builder.thumbnail;
        category = builder.category;
        version = builder.version;
        language = builder.language;
        coverImage = builder.coverImage;
        source = builder.source;
        ownerClassName = builder.ownerClassName;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        items = new ArrayList<AudioItem>(builder.items);
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when a track in the arrays is a remote playlist file, which only the manager's EXPAND can
     * resolve. Reads the arrays only, no network.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.parse(types[i], files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before the playlists are compared; there is no shared state to check.
     */
    static void checkState() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * null for an index that is not in the list.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when there is no current track.
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        return item != null ? items.indexOf(item) : -1;
    }

    int indexOf(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Makes a new play order with the current track first. The display order and the current
     * index stay as they are.
     */
    void shuffle() {
        final List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        playOrder = new int[order.size()];
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = order.get(i);
        }
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE && playOrder != null ? playOrder[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE && playOrder != null) {
            for (int i = 0; i < playOrder.length; i++) {
                if (playOrder[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * Moves to the next track in play order. At the end it wraps to the first only under
     * ALL_TRACKS; otherwise it stays and returns false. A track that COMPLETED under ONE_TRACK
     * stays current. From no current track it moves to the first.
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && playOrder == null) {
            shuffle();
        }
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position == items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping to the last only under ALL_TRACKS.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && playOrder == null) {
            shuffle();
        }
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * The same playlist, whether built from the arrays, loaded or expanded: the same id.
     */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True for this instance, or for one with the same tracks in the same play order.
     */
    boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(indexAt(i)).isSameAs(other.items.get(other.indexAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist with the same tracks in display order and the same current index.
     */
    boolean isEqualTo(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        final Playlist other = (Playlist) object;
        if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the tracks of a playlist. The screens fill it from their resource arrays on the main
     * thread; a manager's EXPAND fills it from the same arrays on its worker thread, where a track
     * of type PLAYLIST is fetched over HTTP and replaced by the tracks its m3u list names. cancel
     * may be called from any thread and stops the work between lines of a list and between tracks.
     */
    public static class PlaylistBuilder {
        String id;
        String folder;
        String name;
        String description;
        String ownerId;
        String author;
        String createdAt;
        String annotation;
        String creator;
        String imageLocation;
        String thumbnail;
        String category;
        String version;
        String language;
        String coverImage;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * The context is not kept: the playlist built here outlives the screen.
         */
        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of the four parallel arrays, without resolving anything.
         */
        PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesRes);
            final String[] titles = res.getStringArray(titlesRes);
            final String[] descriptions = res.getStringArray(descriptionsRes);
            final String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i], files[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays, replacing each PLAYLIST track by the tracks
         * of its remote list. A list that cannot be fetched fails the build.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            running = true;
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                final AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i], files[i]));
                if (item.type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        addListedTracks(item);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(item);
                }
            }
            return this;
        }

        /**
         * Reads an m3u list: each line that is neither empty nor a # comment is the address of a
         * stream, relative to the list's own address. The streams take the list's title and
         * description.
         */
        private void addListedTracks(AudioItem list) throws IOException {
            final URL url = new URL(list.uri);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + list.uri);
                }
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(url, line).toString(), list.title, list.description, AudioItem.TrackType.STREAM));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * null when a remote list could not be read.
         */
        Playlist build() {
            pending = false;
            final Playlist playlist = failed ? null : new Playlist(this);
            running = false;
            return playlist;
        }

        boolean isPending() {
            return pending;
        }

        boolean isRunning() {
            return running;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private files. The
     * managers set state to CANCELLED from the main thread, and the worker's own changes never
     * overwrite that. A cancel stops a read, but a write always finishes.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        volatile LoaderState state = LoaderState.PENDING;
        /**
         * The file's modification time, in System.currentTimeMillis terms.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * The playlist of the last successful readFile.
         */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * A missing file throws FileNotFoundException. A cancel returns with the state CANCELLED,
         * and a file that is not a saved playlist returns with the state FAILED.
         */
        void readFile(Context context, String filename) throws FileNotFoundException, IOException {
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) {
                return;
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                final InputStream in = context.openFileInput(filename);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                final Playlist loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
                timestamp = context.getFileStreamPath(filename).lastModified();
                playlist = loaded;
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
            }
        }

        /**
         * Writes the whole file even when cancelled meanwhile, or throws IOException.
         */
        void writeFile(Context context, String filename) throws IOException {
            STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING);
            try {
                final byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
            timestamp = context.getFileStreamPath(filename).lastModified();
            STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FINISHED);
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("name", playlist.name);
            json.put("description", playlist.description);
            json.put("ownerId", playlist.ownerId);
            json.put("author", playlist.author);
            json.put("createdAt", playlist.createdAt);
            json.put("annotation", playlist.annotation);
            json.put("creator", playlist.creator);
            json.put("imageLocation", playlist.imageLocation);
            json.put("thumbnail", playlist.thumbnail);
            json.put("category", playlist.category);
            json.put("version", playlist.version);
            json.put("language", playlist.language);
            json.put("coverImage", playlist.coverImage);
            json.put("source", playlist.source != null ? playlist.source.name() : null);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("playerState", playlist.playerState.name());
            json.put("currentIndex", playlist.currentIndex);
            final JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                final JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("type", item.type.name());
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
            builder.folder = json.optString("folder", null);
            builder.description = json.optString("description", null);
            builder.ownerId = json.optString("ownerId", null);
            builder.author = json.optString("author", null);
            builder.createdAt = json.optString("createdAt", null);
            builder.annotation = json.optString("annotation", null);
            builder.creator = json.optString("creator", null);
            builder.imageLocation = json.optString("imageLocation", null);
            builder.thumbnail = json.optString("thumbnail", null);
            builder.category = json.optString("category", null);
            builder.version = json.optString("version", null);
            builder.language = json.optString("language", null);
            builder.coverImage = json.optString("coverImage", null);
            builder.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
            builder.ownerClassName = json.optString("ownerClassName", null);
            builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject entry = items.getJSONObject(i);
                final AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                builder.items.add(item);
            }
            final Playlist playlist = builder.build();
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            return playlist;
        }
    }
}
