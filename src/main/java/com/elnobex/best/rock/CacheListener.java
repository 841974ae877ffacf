package com.elnobex.best.rock;

/**
 * The calls that modify the cache map in use.
 */
public interface CacheListener {
    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.Status status);

    void setFlag(String uri, boolean value);

    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        void setStatus(String uri, CacheItem.Status status);
    }
}
