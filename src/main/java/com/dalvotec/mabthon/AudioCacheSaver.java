package com.dalvotec.mabthon;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the audio cache that AudioCacheService published with putCacheMap to its file, on the
// IntentService worker thread, and answers with a SAVED or ERROR broadcast.
public class AudioCacheSaver extends IntentService {
    private final String name;
    private final int notificationId;

    public AudioCacheSaver() {
        this("AudioCacheSaver", 1);
    }

    // The name also names the broadcasts: "com.dalvotec.mabthon.<name>.broadcast.SAVED".
    AudioCacheSaver(String name, int notificationId) {
        super(name);
        this.name = name;
        this.notificationId = notificationId;
    }

    // Started with startForegroundService, so every start enters the foreground, on the channel
    // AudioCacheService creates.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean isSaved = false;
        try {
            isSaved = save(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        broadcast(this, name, isSaved ? "SAVED" : "ERROR", intent);
        stopForeground(true);
    }

    // Writes the cache named by FILENAME; false where no such cache is in memory.
    boolean save(Intent intent) throws IOException {
        final String filename = intent.getStringExtra("com.dalvotec.mabthon.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null)
            return false;
        map.save(this, filename);
        return true;
    }

    // Sends the local broadcast "com.dalvotec.mabthon.<sender>.broadcast.<name>", carrying the
    // extras of the intent the sender was started with.
    static void broadcast(Context context, String sender, String name, Intent startIntent) {
        final Intent broadcastIntent = new Intent("com.dalvotec.mabthon." + sender + ".broadcast." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(startIntent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }
}
