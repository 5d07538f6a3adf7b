/*
 * Reads a bundled asset's tags on a background thread and hands the TrackInfo to deliverTags on
 * the main thread. On failure it hands over null with failed set. Each constructor fills just one
 * of the inherited listener fields.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened by the screen with getAssets().openFd(), and closes it.
 */
final class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor, TrackInfo> {

    AssetMetadataTask(LoadTaskCallback callback) {
        this.callback = callback;
    }

    AssetMetadataTask(LocalMetadataHandler handler) {
        this.localHandler = handler;
    }

    AssetMetadataTask(MetadataLoadListener listener) {
        this.loadListener = listener;
    }

    AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any others are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor can point into a larger
            // file; the descriptor alone would be read from its start.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            failed = true;
            return null;
        } finally {
            try {
                // The retriever and descriptor are freed on success and on failure alike.
                retriever.release();
                file.close();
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
