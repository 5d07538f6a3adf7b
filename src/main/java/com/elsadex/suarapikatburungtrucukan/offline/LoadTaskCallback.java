package com.elsadex.suarapikatburungtrucukan.offline;

/**
 * Result of a track-info task, called on the main thread. A live stream's task completes with the
 * status page's raw text (a String), a local track's task with a LoadResult. onError gets a string
 * resource id to show; onCancel follows cancel().
 */
interface LoadTaskCallback {
    void onCancel();

    void onComplete(Object result);

    void onError(int messageResId);
}
