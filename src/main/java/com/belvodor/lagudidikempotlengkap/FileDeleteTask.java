/*
 * execute passes the paths in, doInBackground deletes each one, and onPostExecute hands a single
 * combined Boolean to the listener.
 */
package com.belvodor.lagudidikempotlengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells the listener on the main thread whether
 * all of them are gone. A path already missing counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;

        for (String path : paths) {
            File file = new File(path);

            // &= goes on after a failure, so every path is tried. Example: one path deleted and
            // one that still exists after a failed delete give false.
            result &= file.delete() || !file.exists();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Without a listener, the result is dropped.
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
