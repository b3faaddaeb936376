package com.welneto.bhagavatam.hindi;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows the failure message.
 */
final class Audio144451$19 implements Runnable {
  final Audio144451 outer;

  Audio144451$19(Audio144451 audio) {
    outer = audio;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
