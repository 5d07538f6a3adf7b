package com.elsadex.suarapikatburungtrucukan.offline;

final class Audio286459_TrackInfoFromItem implements Runnable
{
	final Audio286459 outer;
	final AudioItem item;
	
	Audio286459_TrackInfoFromItem(Audio286459 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	/**
	 * Sets the same fields as a null-result onTrackInfo, but resets them first instead of after the
	 * refresh.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.hideRefreshSpinner();
		outer.trackInfoTask = null; outer.gettingTrackItem = null;
		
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
