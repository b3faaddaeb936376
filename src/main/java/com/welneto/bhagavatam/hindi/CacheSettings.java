package com.welneto.bhagavatam.hindi;

/**
 * TODO
 */
public final class CacheSettings
{
    private CacheSettings()
    {
    }

    public static boolean isCacheEnabled()
    {
        return true;
    }

    public static boolean isDownloadAllowed()
    {
        return true;
    }
}
