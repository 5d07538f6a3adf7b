/*
 * Reads a track's tags from a URL off the calling thread and passes them, or null after a failure,
 * to the inherited deliverTags. Each constructor stores one kind of receiver in an inherited
 * field.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by its URL.
 */
final class RemoteTrackInfoTask extends MetadataLoadTask<String, TrackInfo> {

    RemoteTrackInfoTask(LoadTaskCallback callback) {
        this.callback = callback;
    }

    RemoteTrackInfoTask(LocalMetadataHandler handler) {
        this.localHandler = handler;
    }

    RemoteTrackInfoTask(MetadataLoadListener listener) {
        this.loadListener = listener;
    }

    RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first URI is read; url is stored before anything can fail.
        url = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            failed = true;
            return null;
        } finally {
            // The retriever is released whether reading succeeded or not.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliverTags(info);
    }
}
