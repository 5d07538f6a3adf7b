/*
 * Forwards a metadata fetch result for one audio item to the Audio286459 screen's showTrackInfo;
 * on error codes -3 or -1 the error text is kept in its lastBadHtml.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

final class Audio286459_MetadataCallback implements MetadataFetchTask.LoadCallback
{
	final Audio286459 outer;
	final AudioItem item;
	
	Audio286459_MetadataCallback(Audio286459 outer, AudioItem item) 
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult result)
	{
		outer.showTrackInfo(item, result);
	}
	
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
