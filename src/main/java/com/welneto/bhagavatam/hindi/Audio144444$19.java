package com.welneto.bhagavatam.hindi;

import android.widget.Toast;

final class Audio144444$19 implements Runnable {
   final Audio144444 this$0;

   Audio144444$19(Audio144444 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
