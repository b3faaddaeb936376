package com.welneto.bhagavatam.hindi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the player kind last stored in the app's preferences; STREAM when none is stored.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString("PlayerType", PlayerType.STREAM.name()));
    }
}
