package com.welneto.bhagavatam.hindi;

import android.widget.Toast;

final class Audio144453$19 implements Runnable {
	final Audio144453 owner;

	Audio144453$19(Audio144453 mediaPlayActivity) {
		owner = mediaPlayActivity;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and tells the user the track info could not be fetched.
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
