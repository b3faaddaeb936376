package com.welneto.bhagavatam.hindi;

/**
 * The audio cache service as the screens that bind it hold it.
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
}
