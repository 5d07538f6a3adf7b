package com.elsadex.suarapikatburungtrucukan.offline;

/**
 * Metadata result for one item. On success the info is shown. Error -2 is ignored, -1 and -3 keep
 * the data in lastBadHtml, and any other code is dropped.
 */
final class Audio286574$16 implements MetadataFetchTask.LoadCallback {
	final Audio286574 outer;
	final AudioItem item;

	Audio286574$16(Audio286574 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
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
