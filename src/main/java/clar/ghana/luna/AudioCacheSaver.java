/*
 * Writes an audio cache map held by AudioCacheService to a private app file on a worker thread. It
 * then reports SAVED or ERROR in a local broadcast that carries the file name. write() defines the
 * file layout that AudioCacheLoader.read() expects, so the two must change together. The service
 * runs in the foreground while handling requests. createNotification supplies the notification
 * that this service and AudioCacheUpdater show.
 */
package clar.ghana.luna;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }
    
    /**
     * Writes the item count, then for each item its key, file path, cached flag, status name and
     * progress. AudioCacheLoader.read() reads the same layout.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces any existing file of that name, so every save rewrites the whole
        // map.
        DataOutputStream out=new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try
        {
            out.writeInt(map.items.size());
            for(Map.Entry<String, CacheItem> entry : map.items.entrySet())
            {
                CacheItem item=entry.getValue();
                out.writeUTF(entry.getKey());
                // writeUTF needs non-null strings that encode to at most 65535 bytes, so every
                // item's path and key must meet that.
                out.writeUTF(item.filename);
                out.writeBoolean(item.cached);
                // The status is written by name, because read() turns it back into a Status with
                // valueOf.
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        finally
        {
            // Closing flushes the buffered stream, and it runs even when a write fails.
            out.close();
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // AudioCacheService starts this service with startForegroundService().
        startForeground(2, createNotification(this));
        // The service goes to the foreground before the base class queues the intent. Its id 2
        // keeps this notification apart from AudioCacheUpdater's id 3.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The notification of a cache service that runs in the foreground, on AudioCacheService's
     * channel. AudioCacheUpdater shows it too.
     */
    static Notification createNotification(Context context)
    {
        // Only the small icon is set; the notification has no title or text.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename=intent.getStringExtra("clar.ghana.luna.extra.FILENAME");
        String action="clar.ghana.luna.AudioCacheSaver.broadcast.SAVED";
        try
        {
            // The map is taken from AudioCacheService under the same file name it was registered
            // with.
            write(this, filename, AudioCacheService.getCacheMap(filename));
        }
        catch(IOException e)
        {
            action="clar.ghana.luna.AudioCacheSaver.broadcast.ERROR";
        }
        
        Intent eIntent=new Intent(action);
        eIntent.addCategory(Intent.CATEGORY_DEFAULT);
        eIntent.putExtra("clar.ghana.luna.extra.FILENAME", filename);
        
        LocalBroadcastManager.getInstance(this).sendBroadcast(eIntent);
    }
}
