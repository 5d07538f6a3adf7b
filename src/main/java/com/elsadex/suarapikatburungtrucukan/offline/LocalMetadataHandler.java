package com.elsadex.suarapikatburungtrucukan.offline;

/**
 * Result of a local track's track-info task, called on the main thread: the tags, null when the
 * track has none, or onError when the track could not be read. The task is not given the item, so
 * the item passed is null.
 */
interface LocalMetadataHandler {
    void onLoaded(TrackInfo result, AudioItem item);

    void onError(AudioItem item);
}
