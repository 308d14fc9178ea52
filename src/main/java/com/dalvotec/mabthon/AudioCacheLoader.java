package com.dalvotec.mabthon;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads an audio cache file into a new AudioCacheMap and publishes it with putCacheMap, on the
// IntentService worker thread, and answers with a LOADED, FILE_NOT_FOUND or ERROR broadcast.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.dalvotec.mabthon.extra.FILENAME");
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        String result = "LOADED";
        try {
            map.load(this, filename);
            AudioCacheService.putCacheMap(filename, map);
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "AudioCacheLoader", result, intent);
    }
}
