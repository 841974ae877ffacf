package com.elnobex.best.rock;

/**
 * One track in the audio cache: its status, download progress, whether it is downloaded and the
 * name of its file in the cache folder.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    public boolean downloaded;
    public String fileName = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
