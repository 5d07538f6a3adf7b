package com.elsadex.suarapikatburungtrucukan.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base type of the screens' track-info tasks (their trackInfoTask), which they stop with
 * cancel(true). A task hands its result to the one callback it was built with from onPostExecute,
 * so on the main thread, and also when the work failed, so that the progress dialog closes.
 * The tags of a local track (asset or URL) are read and handed on here.
 */
abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * A local track's tags; each may be null, and all are null when the track has none or could
     * not be read.
     */
    interface Listener {
        void onInfoLoaded(String title, String artist, String album, String year);
    }

    LoadTaskCallback callback;
    LocalMetadataHandler localHandler;
    MetadataLoadListener loadListener;
    Listener listener;
    /** The address the task ran on, for a MetadataLoadListener; null for an asset. */
    String url;
    /** Set by doInBackground when the track could not be read. */
    boolean failed;

    /** The tags the track-info dialog shows, or null when the track has none of them. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(title, artist, album, year);
    }

    /**
     * Hands a local track's tags to the callback. The screens that take a LoadResult show status
     * and listener lines for anything but LoadResult.empty(), which a local track does not have,
     * so they get empty() and show the item's own title and description.
     */
    void deliverTags(TrackInfo info) {
        if (callback != null) {
            if (failed) {
                callback.onError(R.string.error_track_info_problem);
            } else {
                callback.onComplete(LoadResult.empty());
            }
        } else if (localHandler != null) {
            if (failed) {
                localHandler.onError(null);
            } else {
                localHandler.onLoaded(info, null);
            }
        } else if (loadListener != null) {
            loadListener.metadataFetched(url, LoadResult.empty());
        } else if (info != null) {
            listener.onInfoLoaded(info.title, info.artist, info.album, info.year);
        } else {
            listener.onInfoLoaded(null, null, null, null);
        }
    }

    @Override
    protected void onCancelled() {
        if (callback != null) {
            callback.onCancel();
        }
    }
}
