/*
 * Removes dialog 3 from the Audio286436 activity, then shows a long toast saying track info could
 * not be obtained.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import android.widget.Toast;

final class Audio286436_TrackInfoError implements Runnable
{
	final Audio286436 outer;
	
	Audio286436_TrackInfoError(Audio286436 outer) 
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
