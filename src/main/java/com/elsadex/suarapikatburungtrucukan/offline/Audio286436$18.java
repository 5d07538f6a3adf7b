package com.elsadex.suarapikatburungtrucukan.offline;

final class Audio286436$18 implements Runnable
{
	final Audio286436 outer;
	final AudioItem val$item;
	
	Audio286436$18(Audio286436 this$0, AudioItem paramAudioItem)
	{
		outer = this$0;
		val$item = paramAudioItem;
	}
	
	/**
	 * Sets the same fields as a null-result onTrackInfo, but resets them first instead of after the
	 * refresh.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.hideRefreshIcon();
		outer.trackInfoTask = null; outer.gettingTrackInfo = null;
		
		outer.trackInfoTitle = val$item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
