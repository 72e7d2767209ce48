/*
 * Loads a saved audio cache map from a private app file on a worker thread and registers it with
 * AudioCacheService under that file name. read() parses the layout that AudioCacheSaver.write()
 * produces. onHandleIntent then reports LOADED, FILE_NOT_FOUND or ERROR in a local broadcast,
 * which carries the file name and the MERGE_AND_DELETE flag from the request.
 */
package clar.ghana.luna;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }
    
    //Reads a file written by AudioCacheSaver.write().
    static AudioCacheMap read(Context context, String filename) throws IOException
    {
        // The map has no delete listener; whoever takes the loaded map can set one.
        AudioCacheMap map=new AudioCacheMap(null);
        DataInputStream in=new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try
        {
            // The count is read first, and a count of zero or less gives an empty map. A file cut
            // short throws EOFException, which is an IOException.
            for(int count=in.readInt(); count>0; count--)
            {
                String key=in.readUTF();
                CacheItem item=new CacheItem();
                item.filename=in.readUTF();
                item.cached=in.readBoolean();
                // The status is stored by its name, so renaming or removing a Status constant
                // stops older files from loading here.
                item.status=CacheItem.Status.valueOf(in.readUTF());
                item.progress=in.readInt();
                // A key that appears twice in the file keeps the last item read.
                map.items.put(key, item);
            }
        }
        finally
        {
            in.close();
        }
        return map;
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename=intent.getStringExtra("clar.ghana.luna.extra.FILENAME");
        String action="clar.ghana.luna.AudioCacheLoader.broadcast.LOADED";
        try
        {
            // The map is registered only after a read that succeeds; on failure nothing is
            // registered.
            AudioCacheService.registerCacheMap(filename, read(this, filename));
        }
        catch(FileNotFoundException e)
        {
            // FileNotFoundException is caught before IOException, which it extends, so a missing
            // file is reported apart from other read errors.
            action="clar.ghana.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch(IOException e)
        {
            action="clar.ghana.luna.AudioCacheLoader.broadcast.ERROR";
        }
        
        Intent eIntent=new Intent(action);
        eIntent.addCategory(Intent.CATEGORY_DEFAULT);
        eIntent.putExtra("clar.ghana.luna.extra.FILENAME", filename);
        // MERGE_AND_DELETE is passed back unchanged, and is false if the request lacked it.
        eIntent.putExtra("clar.ghana.luna.extra.MERGE_AND_DELETE", intent.getBooleanExtra("clar.ghana.luna.extra.MERGE_AND_DELETE", false));
        
        LocalBroadcastManager.getInstance(this).sendBroadcast(eIntent);
    }
}
