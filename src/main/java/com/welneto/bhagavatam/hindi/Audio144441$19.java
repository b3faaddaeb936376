package com.welneto.bhagavatam.hindi;

import android.widget.Toast;

/**
 * Drops dialog 3 and shows a long toast. Toast needs a thread with a Looper, so run this on the UI
 * thread.
 */
final class Audio144441$19 implements Runnable {

    Audio144441$19(final Audio144441 parent) {
owner = parent;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);

// Notify user
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }


    final Audio144441 owner;

}
