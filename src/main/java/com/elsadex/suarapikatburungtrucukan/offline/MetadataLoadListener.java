package com.elsadex.suarapikatburungtrucukan.offline;

/**
 * Result of any track-info task, called on the main thread, also on failure (then with
 * LoadResult.empty()). url is the address the task ran on, null for an asset.
 */
interface MetadataLoadListener {
    void metadataFetched(String url, LoadResult result);
}
