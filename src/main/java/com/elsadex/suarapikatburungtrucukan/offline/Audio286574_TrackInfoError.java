/*
 * On a failed track-info fetch, removes dialog 3 and shows a long toast; the track info fields
 * keep their values.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import android.widget.Toast;

final class Audio286574_TrackInfoError implements Runnable {
	final Audio286574 outer;

	Audio286574_TrackInfoError(Audio286574 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
