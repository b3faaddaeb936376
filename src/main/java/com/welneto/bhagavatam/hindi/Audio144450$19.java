package com.welneto.bhagavatam.hindi;

import android.widget.Toast;

final class Audio144450$19 implements Runnable
{
  final Audio144450 this$0;

  Audio144450$19(Audio144450 theRunnable)
  {
    this$0 = theRunnable;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
