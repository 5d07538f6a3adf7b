/*
 * Shows dialog 2 for an item without fetched tags. The pending task and item are cleared first,
 * title and description come from the item, and the other fields are blanked.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

final class Audio286574_TrackInfoFromItem implements Runnable {
	final Audio286574 outer;
	final AudioItem item;

	Audio286574_TrackInfoFromItem(Audio286574 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.trackInfoTask = null; outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position is reset so the new text opens at the top.
        outer.trackInfoScrollY = 0;                
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
