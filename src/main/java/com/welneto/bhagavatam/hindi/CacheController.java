package com.welneto.bhagavatam.hindi;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
public interface CacheController
{
    /**
     * Told of every change of a cache item's status.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void selectCache(String fileName);

    void mergeAndDelete(String fileName);

    boolean hasItem(String key);

    CacheItem getItem(String key);

    boolean isInCache(String key);

    String getFilePath(String key);

    boolean downloadItem(String uri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setItemFlag(String key, boolean flag);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemProgress(String key, int progress);

    void cancelDownload(String uri);

    boolean deleteItem(String uri);
}
