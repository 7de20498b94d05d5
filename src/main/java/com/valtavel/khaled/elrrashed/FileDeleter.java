/*
 * Deletes a single file on an AsyncTask background thread and hands success or failure to a
 * DeleteCallback on the main thread.
 */
package com.valtavel.khaled.elrrashed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread (execute(path)) and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; the result is false when the file is missing or cannot be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
