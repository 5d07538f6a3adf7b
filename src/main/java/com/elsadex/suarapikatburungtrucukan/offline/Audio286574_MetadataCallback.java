/*
 * Passes the result of a metadata fetch for one AudioItem back to Audio286574: a successful result
 * is shown for that item, errors -1 and -3 store the returned data in lastBadHtml, and -2 is
 * ignored.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

final class Audio286574_MetadataCallback implements MetadataFetchTask.LoadCallback {
	final Audio286574 outer;
	final AudioItem item;

	Audio286574_MetadataCallback(Audio286574 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		outer.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onError(String data, int errorCode) {
		switch(errorCode) {
		case -2:
			break;
		case -1:
        case -3:
        	outer.lastBadHtml = data;
        	break;
        }
	}
}
