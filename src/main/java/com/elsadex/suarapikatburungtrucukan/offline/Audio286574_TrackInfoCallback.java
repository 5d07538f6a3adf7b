/*
 * When track info for one AudioItem arrives, closes dialog 3 and stops the refresh animation. It
 * then fills Audio286574's trackInfo fields from the item and the info, using empty strings when
 * the info is null. Finally it resets the scroll position, clears the pending task and item, and
 * shows dialog 2.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

final class Audio286574_TrackInfoCallback implements TrackInfoCallback {
	final Audio286574 outer;
	final AudioItem item;

	Audio286574_TrackInfoCallback(Audio286574 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
        outer.trackInfoTitle = item.title;
        if(info != null){            
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Both references are cleared before dialog 2 is shown, so the finished request is no
        // longer treated as pending.
        outer.trackInfoTask = null; outer.pendingTrackItem = null;
        outer.showDialog(2);                                                
	}
}
