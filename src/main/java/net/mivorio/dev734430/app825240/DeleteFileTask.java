package net.mivorio.dev734430.app825240;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    /** Told true when every given file is gone (a file that was already missing counts as gone). */
    public interface DeleteTaskCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteTaskCallback callback;

    public DeleteFileTask(DeleteTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete())
                deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null)
            callback.onComplete(deleted);
    }
}
