package com.welneto.bhagavatam.hindi;

import android.widget.Toast;

final class Audio144443$19 implements Runnable {
    final Audio144443 this$0;

    Audio144443$19(Audio144443 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first. 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
