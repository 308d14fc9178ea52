package com.dalvotec.mabthon;

import android.content.Intent;

import java.io.IOException;

// Started with the action com.dalvotec.mabthon.AudioCacheUpdater.action.SET_DOWNLOADED: records in
// another playlist's audio cache that KEY is downloaded at PATH, and writes that cache to its file.
// The cache is the one in memory, else the one in its file, else a new one.
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 2);
    }

    @Override
    boolean save(Intent intent) throws IOException {
        final String filename = intent.getStringExtra("com.dalvotec.mabthon.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.dalvotec.mabthon.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            if (getFileStreamPath(filename).exists())
                map.load(this, filename);
        }
        map.setPath(key, intent.getStringExtra("com.dalvotec.mabthon.extra.PATH"));
        map.setFlag(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        map.save(this, filename);
        return true;
    }
}
