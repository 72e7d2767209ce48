/*
 * Downloads one URI at a time to a file on the IntentService worker thread, reporting each stage
 * in a local broadcast named DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Cancellation
 * crosses threads through cancelledUris. onStartCommand marks a URI on the main thread, and the
 * copy loop checks for the mark between reads. The CANCEL intent, handled in queue order, clears
 * the mark. Every report repeats the request's extras, so receivers can tell which download it
 * concerns.
 */
package clar.ghana.luna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService
{
    //URIs whose downloads are to stop. A CANCEL is taken off again once it reaches the worker,
    //after every download queued before it.
    private final Set<String> cancelledUris=Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    
    public FileDownloader()
    {
        super("FileDownloader");
    }
    
    /**
     * A CANCEL is noted here, on the main thread, so that it reaches a download that is already
     * running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The mark is added at once, before the worker reaches the CANCEL, so it can stop a
        // running download. A download of the same URI queued before the CANCEL also stops as soon
        // as it starts, because the mark is still set.
        if("clar.ghana.luna.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelledUris.add(intent.getStringExtra("clar.ghana.luna.extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri=intent.getStringExtra("clar.ghana.luna.extra.FROM_URI");
        if("clar.ghana.luna.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // The mark is cleared here, once the worker has passed every download queued ahead of
            // the CANCEL, so a later request for the same URI downloads normally.
            cancelledUris.remove(fromUri);
            return;
        }
        
        File toFile=new File(intent.getStringExtra("clar.ghana.luna.extra.TO_PATH"));
        try
        {
            HttpURLConnection connection=(HttpURLConnection)new URL(fromUri).openConnection();
            // ACCEPT_HEADER goes out as the request's Accept header.
            connection.setRequestProperty("Accept", intent.getStringExtra("clar.ghana.luna.extra.ACCEPT_HEADER"));
            
            // getContentType connects and reads the response headers; a null type skips the check
            // below.
            String contentType=connection.getContentType();
            // Only the trimmed part before ';' is compared, and case matters; for example,
            // "text/html; charset=utf-8" gives "text/html". The request must carry
            // UNACCEPTABLE_MIME_TYPES.
            if(contentType!=null && intent.getStringArrayListExtra("clar.ghana.luna.extra.UNACCEPTABLE_MIME_TYPES").contains(contentType.split(";")[0].trim()))
            {
                connection.disconnect();
                report(createBroadcast(intent, "ERROR")
                    .putExtra("clar.ghana.luna.extra.ERROR_MESSAGE", "Unacceptable content type: "+contentType));
                return;
            }
            
            // DOWNLOADING goes out only after the type check passes, so a rejected download
            // reports nothing but ERROR.
            report(createBroadcast(intent, "DOWNLOADING"));
            
            // getContentLength gives -1 when the server sends no length, and every PROGRESS report
            // then carries -1 as TOTAL_BYTES.
            long total=connection.getContentLength();
            long progress=0;
            byte[] buffer=new byte[8192];
            InputStream in=connection.getInputStream();
            // The target file is created or overwritten before any bytes arrive. The copy ends at
            // the end of the stream or as soon as the URI is marked cancelled.
            OutputStream out=new FileOutputStream(toFile);
            try
            {
                int count;
                while(!cancelledUris.contains(fromUri) && (count=in.read(buffer))>0)
                {
                    out.write(buffer, 0, count);
                    progress+=count;
                    // A PROGRESS broadcast goes out for every read of up to 8192 bytes, carrying
                    // the running total as a long.
                    report(createBroadcast(intent, "PROGRESS")
                        .putExtra("clar.ghana.luna.extra.PROGRESS_BYTES", progress)
                        .putExtra("clar.ghana.luna.extra.TOTAL_BYTES", total));
                }
            }
            finally
            {
                // The streams and connection are closed even when a read or write throws; the
                // exception then reaches the catch below.
                out.close();
                in.close();
                connection.disconnect();
            }
            
            // A mark set after the last read still counts, so a download can be deleted and
            // reported CANCELLED even when every byte arrived.
            if(cancelledUris.contains(fromUri))
            {
                toFile.delete();
                report(createBroadcast(intent, "CANCELLED"));
            }
            else
                report(createBroadcast(intent, "DOWNLOADED"));
        }
        catch(IOException e)
        {
            // A partly written file is deleted on any IOException, including a failed connection.
            // The reported message can be null.
            toFile.delete();
            report(createBroadcast(intent, "ERROR")
                .putExtra("clar.ghana.luna.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }
    
    /**
     * The report carries every extra of the request, among them FROM_URI, TO_PATH,
     * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
     */
    private Intent createBroadcast(Intent intent, String name)
    {
        // The action is the broadcast prefix plus the stage name, for example
        // "clar.ghana.luna.FileDownloader.broadcast.PROGRESS".
        Intent eIntent=new Intent("clar.ghana.luna.FileDownloader.broadcast."+name);
        eIntent.addCategory(Intent.CATEGORY_DEFAULT);
        eIntent.putExtras(intent);
        return eIntent;
    }
    
    private void report(Intent eIntent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(eIntent);
    }
}
