package com.dalvotec.mabthon;

// What a client bound to AudioCacheService controls besides its item calls.
public interface AudioCacheControl {
    // Told of every status change of a cache item.
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);
}
