/*
 * Called from DeleteFileTask.onPostExecute with the boolean that File.delete() returned.
 */
package com.valdedor.bara;

/**
 * Told on the main thread whether DeleteFileTask removed the file.
 */
public interface DeleteFileCallback {
    void onResult(boolean result);
}
