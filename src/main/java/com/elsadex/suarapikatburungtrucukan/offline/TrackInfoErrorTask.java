/*
 * Removes dialog 3 on the activity and shows a long toast saying track information is unavailable.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio286609 outer;

    TrackInfoErrorTask(Audio286609 activity) {
	this.outer = activity;
    }

    @Override
    public final void run() {
	outer.removeDialog(3);
	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
