package com.dalvotec.mabthon;

import android.os.AsyncTask;

import java.io.File;

// Deletes the file at the path given to execute(path) off the main thread, then tells its callback
// on the main thread whether that worked.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onFileDeleted(boolean isSuccess);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        callback.onFileDeleted(isSuccess);
    }
}
