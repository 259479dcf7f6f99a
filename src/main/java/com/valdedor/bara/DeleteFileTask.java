/*
 * Runs File.delete() on an AsyncTask worker and hands the outcome to a DeleteFileCallback on the
 * main thread.
 */
package com.valdedor.bara;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; the result is false when the file is absent or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
