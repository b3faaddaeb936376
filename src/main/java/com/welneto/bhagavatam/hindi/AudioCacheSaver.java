package com.welneto.bhagavatam.hindi;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
