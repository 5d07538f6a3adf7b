package com.elsadex.suarapikatburungtrucukan.offline;

import android.widget.Toast;

final class Audio286574$19 implements Runnable {
	final Audio286574 outer;

	Audio286574$19(Audio286574 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
	}
}
