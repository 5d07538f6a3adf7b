package com.elsadex.suarapikatburungtrucukan.offline;

import android.os.Environment;

/**
 * Decides from the state of the shared storage, which holds the cache folder, what the cache may
 * do. The callers pass no Context, so only the storage state is asked.
 */
public final class ConnectionPolicy {

    // Downloads and deletes change the cache folder, so they need writable storage
    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Cached files can be played while the storage can at least be read
    public static boolean isCacheUsable() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    // Queued entries are fetched whenever a download is allowed
    public static boolean isDownloadAllowed() {
        return isAllowed();
    }
}
