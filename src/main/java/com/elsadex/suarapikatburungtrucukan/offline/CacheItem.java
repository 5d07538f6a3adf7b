package com.elsadex.suarapikatburungtrucukan.offline;

/**
 * One entry of the audio cache: the state shown for a track and the file kept for it.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        // Idle: nothing is being done with the entry
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    public CacheState state = CacheState.NONE;
    // True when a downloaded file is recorded for the entry
    public boolean available;
    public String path = "";
    // The saved playback position
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
