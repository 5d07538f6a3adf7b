package com.elsadex.suarapikatburungtrucukan.offline;

/**
 * Result of a live stream's track-info task, called on the main thread: the parsed status page,
 * or onError when the page could not be fetched. The task is not given the item, so the item
 * passed is null.
 */
interface RemoteMetadataHandler {
    void onLoaded(LoadResult result, AudioItem item);

    void onError(AudioItem item);
}
