/*
 * Downloads one URI to a file per queued intent and reports through local broadcasts sent with
 * AudioCacheSaver.broadcast. onHandleIntent first sends DOWNLOADING, then PROGRESS while copying,
 * then DOWNLOADED, CANCELLED or ERROR. onDestroy sets a volatile flag that the copy loop checks
 * between chunks.
 */
package com.dalvotec.mabthon;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Downloads FROM_URI to TO_PATH on the IntentService worker thread, one download at a time. Each
// broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the extras it was started
// with.
public class FileDownloader extends IntentService {
    private static final long PROGRESS_INTERVAL_MILLISECS = 250L;

    // Set when the service is destroyed, so a running download stops.
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra("com.dalvotec.mabthon.extra.FROM_URI");
        final File file = new File(intent.getStringExtra("com.dalvotec.mabthon.extra.TO_PATH"));
        // Null when the extra is absent, and then no content type is rejected.
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dalvotec.mabthon.extra.UNACCEPTABLE_MIME_TYPES");

        broadcast("DOWNLOADING", intent);

        String errorMessage;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // getResponseCode sends the request, so the Accept header has to be set before it.
            connection.setRequestProperty("Accept", intent.getStringExtra("com.dalvotec.mabthon.extra.ACCEPT_HEADER"));
            final int responseCode = connection.getResponseCode();
            final String contentType = connection.getContentType();
            // Integer division keeps the status class: 206 / 100 is 2 and passes, while 404 / 100
            // is 4 and fails.
            if (responseCode / 100 != 2) {
                errorMessage = "HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri;
            }
            else if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
                errorMessage = "Unacceptable content type " + contentType + ": " + fromUri;
            }
            else {
                // This is -1 when the server sends no length, and TOTAL_BYTES carries it
                // unchanged.
                final long totalBytes = connection.getContentLengthLong();
                long progressBytes = 0;
                // Starting at 0 means the first chunk always sends a PROGRESS broadcast.
                long progressTime = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, and destroyed is checked once per
                    // chunk.
                    for (int count = in.read(buffer); count >= 0 && !destroyed; count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // Progress goes out at most every PROGRESS_INTERVAL_MILLISECS.
                        if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL_MILLISECS) {
                            progressTime = System.currentTimeMillis();
                            broadcast("PROGRESS", new Intent(intent)
                                    .putExtra("com.dalvotec.mabthon.extra.PROGRESS_BYTES", progressBytes)
                                    .putExtra("com.dalvotec.mabthon.extra.TOTAL_BYTES", totalBytes));
                        }
                    }
                }
                // A stopped copy leaves a partial file, so it is removed.
                if (destroyed) {
                    file.delete();
                    broadcast("CANCELLED", intent);
                }
                else {
                    broadcast("DOWNLOADED", intent);
                }
                // Returning skips the ERROR broadcast, and the finally block still disconnects.
                return;
            }
        }
        catch (IOException e) {
            // Removes a partial file. If no file was written, delete only returns false.
            file.delete();
            errorMessage = e.toString();
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
        // Reached only from the two rejections or an IOException, and each of them sets
        // errorMessage.
        broadcast("ERROR", new Intent(intent).putExtra("com.dalvotec.mabthon.extra.ERROR_MESSAGE", errorMessage));
    }

    private void broadcast(String name, Intent extras) {
        AudioCacheSaver.broadcast(this, "FileDownloader", name, extras);
    }
}
