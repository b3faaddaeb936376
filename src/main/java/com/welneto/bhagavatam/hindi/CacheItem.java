package com.welneto.bhagavatam.hindi;

/**
 * The cache's record of one track: whether its file is cached, where, and its status.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean pinned;
    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public int progress;

    public static CacheItem empty()
    {
        return EMPTY;
    }
}
