package com.dalvotec.mabthon;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

// The metadata of an audio cache in memory: key (the audio file's URI) to CacheItem, oldest first.
// AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater write and read it with save and load, on
// their own threads, so every access is synchronized.
public class AudioCacheMap {
    // Told when the file of an item dropped from a full map has been deleted, or could not be.
    public interface DeleteListener {
        void onDelete(String fileName, String path, boolean isSuccess);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheControl.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        // Past maxSize items the oldest goes, and its downloaded file with it.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxSize)
                return false;
            final String key = eldest.getKey();
            final CacheItem item = eldest.getValue();
            if (item.isDownloaded && item.path.length() > 0) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onFileDeleted(boolean isSuccess) {
                        if (deleteListener != null)
                            deleteListener.onDelete(key, item.path, isSuccess);
                    }
                }).execute(item.path);
            }
            return true;
        }
    };

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    // The item for a key, made where it isn't in the map yet.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setFlag(String key, boolean isDownloaded) {
        item(key).isDownloaded = isDownloaded;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
        item(key).progress = progress;
        setStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    // An item has a file once it is downloaded.
    public synchronized boolean hasFile(String key) {
        return getItem(key).isDownloaded;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    // The last segment of the item's path.
    public synchronized String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    // The directory downloads go to.
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    // A path in the download directory, named after the URI's last segment, that no file has yet.
    public String newPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        final String directory = getDirectory();
        File file = new File(directory, name);
        for (int n = 1; file.exists(); n++)
            file = new File(directory, n + "_" + name);
        return file.getAbsolutePath();
    }

    // Adds the other map's items; where both hold a key, the other's item wins.
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    // Writes the map to a file in the app's private files.
    public synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.isDownloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }

    // Reads the items of a file in the app's private files into the map.
    public synchronized void load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = item(in.readUTF());
                item.path = in.readUTF();
                item.isDownloaded = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        }
    }
}
