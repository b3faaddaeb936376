package com.welneto.bhagavatam.hindi;

/**
 * Formats a playback time in milliseconds as minutes and seconds, e.g. 0 gives "0:00" and
 * 83000 gives "1:23".
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    public static String format(int millis)
    {
        int seconds = Math.max(millis, 0) / 1000;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
