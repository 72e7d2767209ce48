/*
 * Records a finished download in a saved audio cache file, working on a worker thread and running
 * in the foreground meanwhile. It uses the map AudioCacheService holds for that file if there is
 * one; otherwise it loads the file or starts an empty map. It then updates the one item, writes
 * the whole map back with AudioCacheSaver.write, and reports SAVED or ERROR in a local broadcast.
 */
package clar.ghana.luna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // AudioCacheService starts this service with startForegroundService().
        startForeground(3, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME. A map
     * registered under that name is changed too, so a later save of it keeps the item.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename=intent.getStringExtra("clar.ghana.luna.extra.AUDIO_CACHE_FILENAME");
        String key=intent.getStringExtra("clar.ghana.luna.extra.KEY");
        String path=intent.getStringExtra("clar.ghana.luna.extra.PATH");
        String action="clar.ghana.luna.AudioCacheUpdater.broadcast.SAVED";
        try
        {
            AudioCacheMap map=AudioCacheService.getCacheMap(filename);
            if(map==null)
                map=getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
            // The path and the downloaded flag are set before the status, so a status listener, if
            // the map has one, sees a complete item.
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        }
        catch(IOException e)
        {
            // A failed read or write is reported as ERROR, but a registered map still keeps the
            // changes made above.
            action="clar.ghana.luna.AudioCacheUpdater.broadcast.ERROR";
        }
        
        Intent eIntent=new Intent(action);
        eIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The autoplay extras come with the request and go back with the report.
        eIntent.putExtras(intent);
        
        LocalBroadcastManager.getInstance(this).sendBroadcast(eIntent);
    }
}
