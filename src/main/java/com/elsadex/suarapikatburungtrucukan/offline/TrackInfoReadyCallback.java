/*
 * Fills the activity's track-info fields from the fetched TrackInfo and the item, clears the
 * pending task and item, then replaces dialog 3 with dialog 2.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio286609 outer;
    final AudioItem item;

    TrackInfoReadyCallback(Audio286609 activity, AudioItem item) {
	this.outer = activity;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	outer.removeDialog(3);
	outer.hideRefreshAction();
	outer.trackInfoTitle = this.item.title;

	// A null trackInfo still opens the dialog, with artist, album and year set to empty strings
	// rather than null.
	if (trackInfo != null) {
	    outer.trackInfoArtist = trackInfo.artist;
	    outer.trackInfoAlbum = trackInfo.album;
	    outer.trackInfoYear = trackInfo.year;
	}
	else {
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	}

	// These fields are reset on every call, so no scroll position or shoutcast text carries over
	// from a previously shown track.
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = this.item.description;
	outer.trackInfoScrollY = 0;
	outer.showingTrackInfo = true;
	outer.trackInfoTask = null; outer.pendingTrackItem = null;
	outer.showDialog(2);
    }
}
