package com.elsadex.suarapikatburungtrucukan.offline;

/**
 * Receives a local track's tags; null when there are none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
