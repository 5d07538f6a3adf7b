package com.elsadex.suarapikatburungtrucukan.offline;

final class Audio286574$18 implements Runnable {
	final Audio286574 outer;
	final AudioItem item;

	Audio286574$18(Audio286574 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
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
        outer.trackInfoScrollY = 0;                
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
