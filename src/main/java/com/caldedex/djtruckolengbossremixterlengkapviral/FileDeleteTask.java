/*
 * A one-shot AsyncTask that deletes one file on a worker thread and reports success to a
 * DeleteCallback on the main thread.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.os.AsyncTask;

import java.io.File;

// Deletes the file at the given path off the main thread, then reports on the main thread
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; any further arguments are ignored.
        File file = new File(paths[0]);
        // delete runs first; if it fails, the task still succeeds when the file no longer exists,
        // so deleting a missing file reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // onPostExecute runs on the main thread, so the callback may update the UI.
        callback.onDeleteFinished(success);
    }
}
