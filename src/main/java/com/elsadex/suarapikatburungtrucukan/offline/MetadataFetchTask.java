package com.elsadex.suarapikatburungtrucukan.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page, 7.html beside the stream address
 * (http://host:port/7.html), and hands it on: raw to a LoadTaskCallback, parsed into a LoadResult
 * to the other callbacks. A page that cannot be fetched is an error for the callbacks that have
 * one, and LoadResult.empty() for the others.
 */
final class MetadataFetchTask extends MetadataLoadTask<String, String> {

    /**
     * A live stream's status; LoadResult.empty() when there is none.
     */
    interface Listener {
        void onInfoLoaded(LoadResult result);
    }

    /**
     * A live stream's status, or a response that could not be used, with its text and a code
     * (-1 and -3: a response without usable status; -2: no response).
     */
    interface LoadCallback {
        void onLoaded(LoadResult result);

        void onError(String text, int code);
    }

    private RemoteMetadataHandler remoteHandler;
    private Listener infoListener;

    MetadataFetchTask(LoadTaskCallback callback) {
        this.callback = callback;
    }

    MetadataFetchTask(RemoteMetadataHandler handler) {
        this.remoteHandler = handler;
    }

    MetadataFetchTask(MetadataLoadListener listener) {
        this.loadListener = listener;
    }

    MetadataFetchTask(Listener listener) {
        this.infoListener = listener;
    }

    /** The page's text, or null when it could not be fetched. */
    @Override
    protected String doInBackground(String... uris) {
        url = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // A SHOUTcast server answers 7.html only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String page) {
        if (callback != null) {
            if (page != null) {
                callback.onComplete(page);
            } else {
                callback.onError(R.string.error_track_info_problem);
            }
        } else if (remoteHandler != null) {
            if (page != null) {
                remoteHandler.onLoaded(LoadResult.parse(page), null);
            } else {
                remoteHandler.onError(null);
            }
        } else if (loadListener != null) {
            loadListener.metadataFetched(url, LoadResult.parse(page));
        } else {
            infoListener.onInfoLoaded(LoadResult.parse(page));
        }
    }
}
