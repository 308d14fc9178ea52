package com.dalvotec.mabthon;

// One cached audio file, kept in an AudioCacheMap under its URI: where the file is stored, whether
// it is downloaded, and the status and progress of its download.
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean isDownloaded;
    public Status status = Status.READY;
    public int progress;

    // The item given for a key that isn't in the cache.
    public static CacheItem empty() {
        return new CacheItem();
    }
}
