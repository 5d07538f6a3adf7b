package com.elsadex.suarapikatburungtrucukan.offline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the held playlist with a MediaPlayer. The screens bind this service, hand it their
 * playlist and start it with the actions its getters name; it reports back by broadcast. Bundled
 * tracks are opened from the assets as folder/uri, every other track from its address.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names travel in the STATE extra and are read back with valueOf.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.elsadex.suarapikatburungtrucukan.offline.";

    // Actions to control this service
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    // Broadcasts this service sends out
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // Extras
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * The screens reset this to 0 after every setPlaylist. The service itself starts each track
     * from the TRACK_INDEX extra or the playlist's current index.
     */
    public int startIndex;

    // Read from the screens' background tasks too, so the getters use these fields and never ask
    // the MediaPlayer about its state.
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile AudioItem currentItem;

    private Playlist playlist;
    private MediaPlayer player;
    private String nowPlayingText;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Set by a pause that arrives while the track is still preparing: the track then ends in
     * Paused instead of starting.
     */
    private boolean pauseWhenPrepared;
    /**
     * Kept for the screens, which always clear it; playback starts only on a PLAY, NEXT or
     * PREVIOUS action or at a track's end.
     */
    private boolean playWhenReady;

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
                stopSelf();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.size() != 0) {
                    // At the first track without ALL_TRACKS the index stays, and the current track
                    // starts again.
                    playlist.previous();
                    startItem(playlist.getCurrentItem());
                }
            } else if (ACTION_NEXT.equals(action)) {
                advance(Playlist.AdvanceReason.MANUAL);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current track is played from its address rather than from the assets.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True once the current track is prepared, while it plays or is paused.
     */
    public boolean isPrepared() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The title of the current track, or its uri when it has no title; no_track when there is no
     * current track.
     */
    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    /**
     * Position in the current track in milliseconds, -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the current track in milliseconds, -1 when no track is prepared or it is a live
     * stream.
     */
    public int getDuration() {
        return prepared && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    /**
     * Moves within a prepared track that is not a live stream and broadcasts the new position.
     */
    public void seekTo(final int position) {
        if (prepared && !currentItem.type.isLiveStream()) {
            player.seekTo(position);
            final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only keeps the playlist: what plays goes on playing. The screens point the new playlist's
     * current index at the playing track before they hand it over.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlayWhenReady(final boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays track index of the held playlist. An index that is not valid (the play button sends
     * -1 for a playlist without a current track) means the current track, else the first. The
     * paused track resumes where it was paused.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startItem(playlist.getItem(index));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    /**
     * Moves to the next track in play order and plays it; a COMPLETED track under ONE_TRACK stays
     * current and plays again. Without a next track (the last one, repeat not ALL_TRACKS)
     * playback stops.
     */
    private void advance(final Playlist.AdvanceReason reason) {
        if (playlist != null && playlist.next(reason)) {
            startItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /**
     * Makes item the current track and prepares it; onPrepared starts it.
     */
    private void startItem(final AudioItem item) {
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() != 0 ? item.title : item.uri;
        streaming = !item.isAsset();
        pauseWhenPrepared = false;

        final Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        sendBroadcast(trackChanged);
        sendNowPlayingText();
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset path is folder/uri, or uri alone when the folder is null or empty, as the
                // screens open assets.
                final String folder = playlist.folder;
                final AssetFileDescriptor descriptor = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                player.setDataSource(descriptor);
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException ex) {
            fail("Unable to play " + nowPlayingText + ": " + ex.getMessage());
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        prepared = true;
        if (pauseWhenPrepared) {
            setState(PlaybackState.Paused);
        } else {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        advance(Playlist.AdvanceReason.COMPLETED);
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        fail("Unable to play " + nowPlayingText + " (error " + what + ", " + extra + ")");
        return true;
    }

    /**
     * Stops and reports the failure: Stopped first, which blanks the screens' title, then the
     * message, which the screens show in its place.
     */
    private void fail(final String message) {
        stop();
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * Releases the player and clears the current track. The playlist and its index are kept.
     */
    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = null;
        streaming = false;
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            sendNowPlayingText();
        }
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records the state, also on the held playlist, then broadcasts it with the current track.
     */
    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText != null ? nowPlayingText : "");
        sendBroadcast(intent);
    }
}
