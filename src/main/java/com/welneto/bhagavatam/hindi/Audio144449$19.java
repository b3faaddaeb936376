package com.welneto.bhagavatam.hindi;

import android.widget.Toast;

final class Audio144449$19
	implements Runnable
{

	final Audio144449 outer;

	Audio144449$19(Audio144449 pOuter)
	{
		outer = pOuter;
	}

	/**
	 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
