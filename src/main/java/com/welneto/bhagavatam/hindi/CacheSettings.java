package com.welneto.bhagavatam.hindi;

import android.os.Environment;

import java.io.File;

/**
 * Whether the audio cache can be used now. The cache lives on external storage, so both answers
 * are read from its state when asked.
 */
public final class CacheSettings
{
    private CacheSettings()
    {
    }

    /**
     * Caching is on while external storage is mounted.
     */
    public static boolean isCacheEnabled()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued items may be downloaded when caching is on and the cache directory can take a file.
     */
    public static boolean isDownloadAllowed()
    {
        if (!isCacheEnabled()) {
            return false;
        }
        File dir = new File(AudioCacheMap.EMPTY.getDirectory());
        return (dir.isDirectory() || dir.mkdirs()) && dir.getUsableSpace() > 0;
    }
}
