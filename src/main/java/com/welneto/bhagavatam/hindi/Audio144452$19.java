package com.welneto.bhagavatam.hindi;

import android.widget.Toast;

final class Audio144452$19 implements Runnable {
	final Audio144452 outer;

	Audio144452$19(Audio144452 audio144452) {
		super();
		outer = audio144452;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG, and no track dialog is shown here.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	} 
}
