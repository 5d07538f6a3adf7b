package com.elsadex.suarapikatburungtrucukan.offline;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio286609 outer;
    final AudioItem item;

    TrackInfoReadyCallback(Audio286609 audio286609, AudioItem item) {
	this.outer = audio286609;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	outer.removeDialog(3);
	Audio286609.access$5100(outer);
	outer.trackInfoTitle = this.item.title;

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

	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = this.item.description;
	Audio286609.access$4900(outer);
	outer.showingTrackInfo = true;
	Audio286609.access$5300(outer);
	outer.showDialog(2);
    }
}
