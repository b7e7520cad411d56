/*
 * Removes a file on a background thread and then calls back on the main thread with whether the
 * path is now free. Only the first path passed to execute is used.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback cb) {
        callback = cb;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        if (paths == null || paths.length == 0 || paths[0] == null)
            return false;
        final File file = new File(paths[0]);
        // Counts as success when the delete works or when the file is already absent. For example,
        // a path that never existed reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // A null result is reported as false. Without a callback the result is dropped.
        if (callback != null)
            callback.onDeleteFinished(ok != null && ok);
    }
}
