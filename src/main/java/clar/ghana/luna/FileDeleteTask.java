/*
 * Deletes one file off the main thread and reports on the main thread whether File.delete
 * succeeded.
 */
package clar.ghana.luna;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onComplete(boolean success);
    }
    
    private final Callback callback;
    
    public FileDeleteTask(Callback callback)
    {
        this.callback=callback;
    }
    
    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; a missing file or a failed delete gives false.
        return new File(paths[0]).delete();
    }
    
    @Override
    protected void onPostExecute(Boolean success)
    {
        // Runs on the main thread, and needs the callback passed to the constructor to be
        // non-null.
        callback.onComplete(success);
    }
}
