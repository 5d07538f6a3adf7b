package com.elsadex.suarapikatburungtrucukan.offline;

final class Audio286459$16 implements MetadataFetchTask.LoadCallback
{
	final Audio286459 outer;
	final AudioItem val$item;
	
	Audio286459$16(Audio286459 this$0, AudioItem paramAudioItem) 
	{
		outer = this$0;
		val$item = paramAudioItem;
	}
	
	@Override
	public final void onLoaded(LoadResult result)
	{
		outer.showTrackInfo(val$item, result);
	}
	
	/**
	 * Only codes -3 and -1 keep the text in lastBadHtml; every other code drops it.
	 */
	@Override
	public final void onError(String text, int resultCode)
	{
		switch (resultCode)
		{
			case -3 :
			case -1 :
				outer.lastBadHtml = text; break;
			default : break;
		}
		
	}
}
