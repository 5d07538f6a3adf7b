package com.elsadex.suarapikatburungtrucukan.offline;

final class Audio286459_TrackInfoCallback implements TrackInfoCallback
{
	final Audio286459 outer;
	final AudioItem item;
	
	Audio286459_TrackInfoCallback(Audio286459 outer, AudioItem item) 
	{
		this.outer = outer;
		this.item = item;
	}
	
	/**
	 * A null result blanks artist, album and year, so values from an earlier track are not shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		outer.removeDialog(3);
		outer.hideRefreshSpinner();
		
		//got back last-item-played metadata
		outer.trackInfoTitle = item.title;
		if (result != null)
		{
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";//this value is always just left blank here
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		
		// Fields are filled before showDialog(2) is called; onPrepareDialog puts them in the view.
		outer.showingTrackInfo = true;
		outer.trackInfoTask = null; outer.gettingTrackItem = null;

		//show the track info dialog
		outer.showDialog(2);
	}
}
