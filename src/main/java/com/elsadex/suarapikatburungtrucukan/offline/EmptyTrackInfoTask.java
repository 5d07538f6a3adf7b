/*
 * A Runnable that shows the track-info dialog for an item without fetched metadata. It removes
 * dialog 3, clears the pending fetch fields and fills only the title and description, from the
 * item.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

final class EmptyTrackInfoTask implements Runnable {
    final Audio286609 outer;
    final AudioItem item;

    EmptyTrackInfoTask(Audio286609 activity, AudioItem item) {
	this.outer = activity;
	this.item = item;
    }

    @Override
    public final void run() {
	outer.removeDialog(3);
	outer.hideRefreshAction();
	outer.trackInfoTask = null; outer.pendingTrackItem = null;
	outer.trackInfoTitle = item.title;
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	outer.trackInfoScrollY = 0;
	outer.showingTrackInfo = true;
	outer.showDialog(2);
    }
}
