package com.welneto.bhagavatam.hindi;

import android.widget.Toast;

final class Audio144448$19
    implements Runnable
{
    final Audio144448 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dismisses dialog 3 first. The 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio144448$19(Audio144448 audio144448)
    {
        audio = audio144448;
    }
}
