package com.welneto.bhagavatam.hindi;

import android.widget.Toast;

final class Audio144446$19 implements Runnable {
    final Audio144446 this$0;
    
    Audio144446$19(final Audio144446 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dismisses dialog 3 and shows a toast. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
