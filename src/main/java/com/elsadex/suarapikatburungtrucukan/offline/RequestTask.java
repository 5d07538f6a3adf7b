package com.elsadex.suarapikatburungtrucukan.offline;

/**
 * What a cache answers and records for each audio URI. AudioCacheMap holds the entries;
 * AudioCacheService passes every call on to the cache it has loaded.
 */
public interface RequestTask {

    boolean contains(String fromUri);

    // True when the entry records a downloaded file
    boolean isCached(String fromUri);

    CacheItem getItem(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    // The folder that holds the downloaded files
    String getCachePath();

    String getPath(String fromUri);

    String getFileName(String fromUri);

    // The file a download of fromUri is stored in
    String generatePath(String fromUri);

    void setListener(StatusListener listener);

    // The progress is the saved playback position
    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setPath(String fromUri, String path);

    void setAvailable(String fromUri, boolean available);

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
