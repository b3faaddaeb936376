package com.welneto.bhagavatam.hindi;

/**
 * TODO: the cache's entries by URI.
 */
public class AudioCacheMap
{
    interface DeleteListener
    {
        void onDeleteResult(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheController.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    void mergeFrom(AudioCacheMap other)
    {
    }

    boolean containsItem(String key)
    {
        return false;
    }

    CacheItem getItem(String key)
    {
        return CacheItem.empty();
    }

    boolean isCached(String key)
    {
        return false;
    }

    String getFilePath(String keyOrPath)
    {
        return keyOrPath;
    }

    void setFlag(String key, boolean flag)
    {
    }

    void setStatus(String key, CacheItem.CacheState status)
    {
    }

    void setProgress(String key, int progress)
    {
    }

    CacheItem.CacheState getStatus(String key)
    {
        return CacheItem.CacheState.NONE;
    }

    String getDirectory()
    {
        return "";
    }

    String getTempPath(String key)
    {
        return "";
    }

    void setFilePath(String key, String path)
    {
    }
}
