package com.zenbelio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread; execute(path). The callback runs on the main thread with
 * true when the file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteResult(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0) return false;
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean successful)
    {
        if (callback != null) callback.onDeleteResult(successful);
    }
}
