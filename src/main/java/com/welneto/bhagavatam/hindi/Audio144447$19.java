package com.welneto.bhagavatam.hindi;

import android.widget.Toast;

final class Audio144447$19
        implements Runnable {
    final Audio144447 audio;

    Audio144447$19(Audio144447 audio1) {
        audio = audio1;
        
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
