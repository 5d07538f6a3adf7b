package com.elsadex.suarapikatburungtrucukan.offline;

final class Audio286459$17 implements TrackInfoCallback
{
	final Audio286459 outer;
	final AudioItem val$item;
	
	Audio286459$17(Audio286459 this$0, AudioItem paramAudioItem) 
	{
		outer = this$0;
		val$item = paramAudioItem;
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
		outer.trackInfoTitle = val$item.title;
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
		outer.trackInfoDescription = val$item.description;
		outer.trackInfoScrollY = 0;
		
		// Fields are filled before showDialog(2) is called; onPrepareDialog puts them in the view.
		outer.showingTrackInfo = true;
		outer.trackInfoTask = null; outer.gettingTrackItem = null;

		//show the track info dialog
		outer.showDialog(2);
	}
}
