/*
 * Passes a metadata load result and the item to the activity's showTrackInfo; errors only record
 * response text.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

final class TrackInfoLoadListener implements MetadataFetchTask.LoadCallback {
    final Audio286609 outer;
    final AudioItem item;

    TrackInfoLoadListener(Audio286609 activity, AudioItem item) {
	this.outer = activity;
	this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
	outer.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String html, int errorCode) {
	// Any error code other than -3 and -1 is ignored, leaving lastErrorHtml unchanged.
	switch (errorCode) {
	    // Keep the response text for these error codes.
	    case -3:
	    case -1:
		outer.lastErrorHtml = html;
		break;
	}
    }
}
