package clar.ghana.luna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binding returns a LocalBinder around this instance, so bound clients call the AudioCacheProvider
 * methods directly. Intent-based clients go through onStartCommand instead.
 */
public class AudioCacheService extends Service implements AudioCacheProvider
{
    //Cache maps by the file name they are stored in.
    private static Map<String, AudioCacheMap> cacheMaps = null;
    
    /**
     * Maintains a process-wide registry keyed by cache file name, so a map registered here stays
     * reachable through getCacheMap across service instances. A null or empty name does nothing. A
     * null map removes the entry for that name instead of storing it. The ConcurrentHashMap is
     * created lazily on the first valid registration.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        if(filename!=null && filename.length()>0)
        {
            if(cacheMaps==null)
                cacheMaps=new ConcurrentHashMap<String, AudioCacheMap>();
            if(cacheMaps!=null)
            {
                if(map!=null)
                    cacheMaps.put(filename,map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the "notfound_" plus name flag from the private "AudioCacheService" preferences,
     * defaulting to false. An empty name returns false without reading. The name must be non-null,
     * because its length is read before any check.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean notFound=false;
        
        if(filename.length()>0)
        {
            SharedPreferences sp=context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if(sp!=null)
                notFound=sp.getBoolean("notfound_"+filename,false);
        }
        
        return notFound;
    }

    /**
     * Sets the not-found flag to true for a non-empty name. Nothing here sets it back to false.
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * an isNotFound call right after sees true.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename!=null && filename.length()>0)
        {
            SharedPreferences sp=context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if(sp!=null)
            {
                SharedPreferences.Editor editor=sp.edit();
                if(editor!=null)
                {
                    editor.putBoolean("notfound_"+filename,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * no map is stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap cacheMap=null;
        if(filename!=null && filename.length()>0)
            if(cacheMaps!=null)
                cacheMap=cacheMaps.get(filename);
        return cacheMap;
    }
    
    /**
     * Handles saver reports. Only a report whose file name equals savingFilename is acted on, so a
     * report for a save this instance no longer tracks leaves the state untouched. Every matching
     * outcome clears savingFilename and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent)
        {
            String action=broadcastIntent.getAction();
            if("clar.ghana.luna.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename=broadcastIntent.getStringExtra("clar.ghana.luna.extra.FILENAME");
                if(filename!=null && filename.equals(savingFilename))
                {
                    // Stamping the save time is what makes hasUnsavedChanges false again. For
                    // example, an update at 1000 and this save at 1500 leave the cache clean, and
                    // a later update at 1600 makes it dirty.
                    lastSaveTime=System.currentTimeMillis();
                    
                    Intent eIntent=new Intent();
                    
                    eIntent.setAction("clar.ghana.luna.AudioCache.broadcast.SAVED");
                    eIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    eIntent.putExtra("clar.ghana.luna.extra.FILENAME", filename);
                    
                    broadcastManager.sendBroadcast(eIntent);
                    
                    // savingFilename is cleared before the queued load starts. startSaver refuses
                    // a name equal to savingFilename, so leaving it set would block the next save
                    // of the same file.
                    savingFilename="";
                    if(queuedFilename!=null && queuedFilename.length()>0)
                    {
                        // startLoader already clears queuedFilename when it matches. The extra
                        // clear below also covers the case where startLoader skipped the name
                        // because that file was already loading.
                        startLoader(queuedFilename);
                        queuedFilename="";
                    }
                }
            }
            else if("clar.ghana.luna.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename=broadcastIntent.getStringExtra("clar.ghana.luna.extra.FILENAME");
                if(filename!=null && filename.equals(savingFilename))
                {
                    // A cancelled save is passed on with its file name, while an error is passed
                    // on through broadcastError, whose FILE extra is empty.
                    broadcastCancelled(filename);
                    savingFilename="";
                    if(queuedFilename!=null && queuedFilename.length()>0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename="";
                    }
                }
            }
            else if("clar.ghana.luna.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename=broadcastIntent.getStringExtra("clar.ghana.luna.extra.FILENAME");
                if(filename!=null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename="";
                    if(queuedFilename!=null && queuedFilename.length()>0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename="";
                    }
                }
            }
        }
    }
    
    /**
     * Handles loader reports. A report carrying MERGE_AND_DELETE folds another cache file into the
     * current one. Any other report applies only to the file recorded in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent)
        {
            String action=broadcastIntent.getAction();
            if("clar.ghana.luna.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename=broadcastIntent.getStringExtra("clar.ghana.luna.extra.FILENAME");
                
                if(broadcastIntent.getBooleanExtra("clar.ghana.luna.extra.MERGE_AND_DELETE", false))
                {
                    boolean deleted=false;
                    // The do/while(false) block serves as a breakable block. Each failed check
                    // exits without merging, and deleted stays false, so no LOADED broadcast is
                    // sent.
                    do
                    {
                        // Stops when the loaded name is the current file, because continuing would
                        // delete the current file's own stream file and remove its registry entry.
                        if(filename==null || filename.length()<1 || filename.equals(currentFilename))
                            break;

                        // The loaded map is looked up in the static registry under the name it was
                        // loaded from.
                        AudioCacheMap loadedMap=getCacheMap(filename);
                        if(loadedMap==null)
                            break;
                        
                        // The loaded map takes over as the current map, so its delete and status
                        // callbacks must reach this service's broadcasts and timestamps.
                        loadedMap.deleteListener=deleteCallback;
                        loadedMap.statusListener=statusCallback;
                        
                        if(loadedMap!=cacheMap && cacheMap!=null)
                        {
                            // merge is called on the loaded map with the previous current map as
                            // its argument. The loaded map then replaces the current map. Nothing
                            // is merged when there was no current map or both are the same object.
                            loadedMap.merge(cacheMap);
                        }

                        cacheMap=loadedMap;
                        
                        // The merged map is registered under the current file name, so later saves
                        // and getCacheMap(currentFilename) use the combined data. It is still
                        // registered under the loaded name until the removal below.
                        registerCacheMap(currentFilename, cacheMap);
                        
                        //The merged cache file is no longer needed, so delete it.
                        File cacheFile=getFileStreamPath(filename);
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory. The delete runs on a FileDeleteTask, and its empty callback
                        // leaves a failed delete unreported.
                        String cacheFilePath=cacheFile.getAbsolutePath();
                        if(cacheFile.exists())
                        {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onComplete(boolean success) {
                                }
                            });
                            task.execute(cacheFilePath);
                        }
                        
                        // The merged-away name is flagged as not found and dropped from the
                        // registry. Afterward isNotFound reports true for it, and getCacheMap
                        // returns null for it.
                        markNotFound(AudioCacheService.this, filename);
                        if(filename!=null && filename.length()>0)
                            if(cacheMaps!=null)
                                cacheMaps.remove(filename);
                        
                        deleted=true;
                    }
                    while(false);

                    if(deleted)
                    {
                        // Raising lastUpdateTime marks the merged map as unsaved, so the next
                        // saveIfChanged writes it under the current file name. The LOADED
                        // broadcast names the file that was merged in.
                        lastUpdateTime=System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else
                {
                    // A plain load takes effect for the file that is still loading, and that file
                    // becomes current. A late LOADED report for a file the service has moved away
                    // from is dropped.
                    if(filename!=null && filename.length()>0 && filename.equals(loadingFilename))
                    {
                        // With merge set to true, setCurrentFile adopts the registered map for
                        // this file and folds the previous current map into it. If no map is
                        // registered, it creates an empty map and calls startLoader.
                        setCurrentFile(filename, true);
                        if(filename.equals(queuedFilename))
                            queuedFilename="";
                        lastUpdateTime=System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFilename is cleared only after setCurrentFile. If setCurrentFile
                        // had to call startLoader for this same name, that call still sees the
                        // name as loading and does not start a second load.
                        loadingFilename="";
                    }
                }
            }
            else if("clar.ghana.luna.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename=broadcastIntent.getStringExtra("clar.ghana.luna.extra.FILENAME");
                // A cancel report for a file other than the one loading is ignored. A matching one
                // is passed on and frees the slot for the next load.
                if(filename!=null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename="";
                }
            }
            else if("clar.ghana.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename=broadcastIntent.getStringExtra("clar.ghana.luna.extra.FILENAME");
                
                if(broadcastIntent.getBooleanExtra("clar.ghana.luna.extra.MERGE_AND_DELETE", false))
                {
                    // For a merge request, a missing file is only recorded as not found. The
                    // current map and loadingFilename are not touched, and nothing is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    // A plain load of a missing file is reported as a generic error and clears
                    // loadingFilename, so the same name can be requested again.
                    if(filename!=null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename="";
                    }
                }
            }
            else if("clar.ghana.luna.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename=broadcastIntent.getStringExtra("clar.ghana.luna.extra.FILENAME");
                
                if(broadcastIntent.getBooleanExtra("clar.ghana.luna.extra.MERGE_AND_DELETE", false))
                {
                }
                else
                {
                    if(filename!=null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename="";
                    }
                }
                
            }
        }
    }
    
    /**
     * Handles reports from the updater, which the downloader receiver starts for downloads whose
     * cache file is not the current one. The URI arrives as KEY and the local path as PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent)
        {
            String action=broadcastIntent.getAction();
            if("clar.ghana.luna.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri=broadcastIntent.getStringExtra("clar.ghana.luna.extra.KEY");
                if(fromUri!=null && fromUri.length()>0)
                {
                    String filePath=broadcastIntent.getStringExtra("clar.ghana.luna.extra.PATH");
                    
                    do
                    {
                        // The autoplay PendingIntent is sent only when AUTOPLAY is true and the
                        // intent is present. CanceledException means that PendingIntent was
                        // cancelled, and it is swallowed so the rest of the report is still
                        // handled.
                        if(!broadcastIntent.getBooleanExtra("clar.ghana.luna.extra.AUTOPLAY", false))
                            break;
                        PendingIntent autoplay=broadcastIntent.getParcelableExtra("clar.ghana.luna.extra.AUTOPLAY_INTENT");
                        if(autoplay==null)
                            break;
                        try
                        {
                            autoplay.send();
                        }
                        catch(PendingIntent.CanceledException e)
                        {
                        }
                    }
                    while(false);
                    
                    // Only a URI still in pendingDownloads lowers the active count. Any other
                    // SAVED report is passed on as DOWNLOADED without changing the count.
                    if(isPendingDownload(fromUri))
                    {
                        if(pendingDownloads!=null)
                        {
                            pendingDownloads.remove(fromUri);
                            // The set is dropped when empty. isPendingDownload then returns false
                            // without a lookup, and addPendingDownload creates a new set on the
                            // next use.
                            if(pendingDownloads.isEmpty())
                                pendingDownloads=null;
                        }

                        broadcastDownloaded(fromUri, filePath);

                        // The count is clamped at zero, so extra reports cannot drive it negative.
                        // At zero the cache is saved if changed, and stopForeground(true) removes
                        // the download notification.
                        activeDownloads--;
                        if(activeDownloads<=0)
                        {
                            activeDownloads=0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
            }
            else if("clar.ghana.luna.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri=broadcastIntent.getStringExtra("clar.ghana.luna.extra.KEY");
                if(fromUri!=null && fromUri.length()>0)
                {
                    // A cancelled update lowers the count the same way as a saved one but sends no
                    // broadcast of its own.
                    if(isPendingDownload(fromUri))
                    {
                        if(pendingDownloads!=null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads=null;
                        }

                        activeDownloads--;
                        if(activeDownloads<=0)
                        {
                            activeDownloads=0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("clar.ghana.luna.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri=broadcastIntent.getStringExtra("clar.ghana.luna.extra.KEY");
                if(fromUri!=null && fromUri.length()>0)
                {
                    // An update error also lowers the count without a broadcast, so a failed
                    // update still lets the service leave the foreground.
                    if(isPendingDownload(fromUri))
                    {
                        if(pendingDownloads!=null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads=null;
                        }

                        activeDownloads--;
                        if(activeDownloads<=0)
                        {
                            activeDownloads=0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Handles FileDownloader reports. Each report is applied to the current map when it belongs to
     * the current cache file, or when the current map already contains its URI. All other reports
     * are ignored, except that a DOWNLOADED report for another cache file is also forwarded to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent)
        {
            String action=broadcastIntent.getAction();

            //Whether the report belongs to the current cache file.
            String cacheFilename=broadcastIntent.getStringExtra("clar.ghana.luna.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is true only when the report's AUDIO_CACHE_FILENAME equals
            // currentFilename. download() stamps that extra with currentFilename when the download
            // starts, so switching files mid-download makes later reports non-current.
            boolean isCurrent=false;
            do
            {
                if(cacheFilename==null)
                    break;
                if(!cacheFilename.equals(currentFilename))
                    break;
                isCurrent=true;
            }
            while(false);
            
            if("clar.ghana.luna.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri=broadcastIntent.getStringExtra("clar.ghana.luna.extra.FROM_URI");
                do
                {
                    if(fromUri==null || fromUri.length()<1)
                        break;
                    // A report that is not current is still used when the current map already has
                    // the URI. For example, two cache files listing the same track both show its
                    // progress.
                    if(!isCurrent && !cacheMap.contains(fromUri))
                        break;

                    String toPath=broadcastIntent.getStringExtra("clar.ghana.luna.extra.TO_PATH");
                    
                    cacheMap.setStatus(fromUri,CacheItem.Status.DOWNLOADING);
                    
                    //Track download.
                    addPendingDownload(fromUri);
                    
                    Intent eIntent=new Intent();
                    
                    eIntent.setAction("clar.ghana.luna.AudioCache.broadcast.DOWNLOADING");
                    eIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    eIntent.putExtra("clar.ghana.luna.extra.FROM_URI", fromUri);
                    eIntent.putExtra("clar.ghana.luna.extra.TO_PATH", toPath);
                    
                    broadcastManager.sendBroadcast(eIntent);
                }
                while(false);
            }
            
            if("clar.ghana.luna.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri=broadcastIntent.getStringExtra("clar.ghana.luna.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0)
                {
                    do
                    {
                        if(!isCurrent && !cacheMap.contains(fromUri))
                            break;
                        
                        String toPath=broadcastIntent.getStringExtra("clar.ghana.luna.extra.TO_PATH");

                        // The downloaded flag is set before the status, so anything reacting to
                        // the DOWNLOADED status already sees the item as downloaded.
                        cacheMap.setDownloaded(fromUri,true);
                        cacheMap.setStatus(fromUri,CacheItem.Status.DOWNLOADED);

                        do
                        {
                            if(!broadcastIntent.getBooleanExtra("clar.ghana.luna.extra.AUTOPLAY", false))
                                break;
                            PendingIntent autoplay=broadcastIntent.getParcelableExtra("clar.ghana.luna.extra.AUTOPLAY_INTENT");
                            if(autoplay==null)
                                break;
                            try
                            {
                                autoplay.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                            }
                        }
                        while(false);
                        
                        // Whether to lower the count is decided before the URI leaves
                        // pendingDownloads, because isPendingDownload would return false after the
                        // removal. For example, a non-current report for a pending URI still
                        // lowers the count.
                        boolean decrement=(isCurrent || isPendingDownload(fromUri));
                        
                        if(pendingDownloads!=null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads=null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if(decrement)
                        {
                            activeDownloads--;
                            if(activeDownloads<=0)
                            {
                                activeDownloads=0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    while(false);
                    
                    // A download for another cache file is passed to AudioCacheUpdater with
                    // SET_DOWNLOADED, which carries every original extra plus the file name, KEY
                    // and PATH. This runs even when the block above already updated the current
                    // map. A missing name, URI or path skips the hand-off.
                    if(!isCurrent)
                    {
                        String toPath=broadcastIntent.getStringExtra("clar.ghana.luna.extra.TO_PATH");
                        if(cacheFilename!=null && !cacheFilename.isEmpty() &&
                           fromUri!=null && !fromUri.isEmpty() &&
                           toPath!=null && !toPath.isEmpty())
                        {
                            Intent intent=new Intent("clar.ghana.luna.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(broadcastIntent!=null)
                                intent.putExtras(broadcastIntent.getExtras());
                            intent.putExtra("clar.ghana.luna.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            intent.putExtra("clar.ghana.luna.extra.KEY",fromUri);
                            intent.putExtra("clar.ghana.luna.extra.PATH",toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent);
                        }
                    }
                }
            }
            else if("clar.ghana.luna.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri=broadcastIntent.getStringExtra("clar.ghana.luna.extra.FROM_URI");
                
                do
                {
                    if(fromUri==null || fromUri.length()<1)
                        break;
                    
                    if(!isCurrent && !cacheMap.contains(fromUri))
                        break;
                    
                    // Both byte counts default to 0 when absent. The (int) casts keep only the low
                    // 32 bits, so counts above 2147483647 bytes wrap before they reach
                    // setProgress.
                    long progress=broadcastIntent.getLongExtra("clar.ghana.luna.extra.PROGRESS_BYTES", 0);
                    long maximum=broadcastIntent.getLongExtra("clar.ghana.luna.extra.TOTAL_BYTES", 0);
                    
                    String filename="";
                    String toPath=broadcastIntent.getStringExtra("clar.ghana.luna.extra.TO_PATH");
                    
                    // Only the last path segment is shown. For example, "/a/b/track.mp3" shows
                    // "track.mp3". When there is no '/', a '\\' is tried instead, and with neither
                    // the whole path is shown. A null path shows empty text.
                    if(toPath!=null)
                    {
                        filename=toPath;
                        int posPathSep=filename.lastIndexOf('/');
                        
                        if(posPathSep<0)
                            posPathSep=filename.lastIndexOf('\\');
                        
                        if(posPathSep>=0)
                            filename=filename.substring(posPathSep+1);
                    }

                    Notification notification=getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)maximum, (int)progress, false)
                        .build();
                    // The same notification id that download() passes to startForeground is used
                    // here, so each update replaces the foreground notification instead of adding
                    // one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                while(false);
            }
            else if("clar.ghana.luna.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri=broadcastIntent.getStringExtra("clar.ghana.luna.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0)
                {
                    do
                    {
                        if(!isCurrent && !cacheMap.contains(fromUri))
                            break;
                        
                        // The CANCELLED status is set for any accepted report. The count is
                        // lowered only for current or pending downloads, so a non-current URI that
                        // was never tracked changes the status alone.
                        cacheMap.setStatus(fromUri,CacheItem.Status.CANCELLED);
                        
                        if(!isCurrent && !isPendingDownload(fromUri))
                            break;
                        
                        if(pendingDownloads!=null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads=null;
                        }

                        activeDownloads--;
                        if(activeDownloads<=0)
                        {
                            activeDownloads=0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    while(false);
                }
            }
            else if("clar.ghana.luna.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri=broadcastIntent.getStringExtra("clar.ghana.luna.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0)
                {
                    do
                    {
                        if(!isCurrent && !cacheMap.contains(fromUri))
                            break;
                        
                        cacheMap.setStatus(fromUri,CacheItem.Status.ERROR);

                        String errorMessage=broadcastIntent.getStringExtra("clar.ghana.luna.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is sent on as ERROR in the FILE extra.
                        // Without a message, broadcastError sends ERROR with an empty FILE extra.
                        if(errorMessage!=null && errorMessage.length()>0)
                        {
                            Intent eIntent=new Intent();

                            eIntent.setAction("clar.ghana.luna.AudioCache.broadcast.ERROR");
                            eIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            eIntent.putExtra("clar.ghana.luna.extra.FILE", errorMessage);

                            broadcastManager.sendBroadcast(eIntent);
                        }
                        else
                        {
                            broadcastError();
                        }
                        
                        // As with cancels, an error for a non-current URI that is not pending
                        // updates status and broadcasts, but leaves the count alone.
                        if(!isCurrent && !isPendingDownload(fromUri))
                            break;
                        
                        if(pendingDownloads!=null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads=null;
                        }
                        
                        activeDownloads--;
                        if(activeDownloads<=0)
                        {
                            activeDownloads=0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    while(false);
                }
            }
        }
    }
    
    /**
     * Created in onCreate. Every receiver and every AudioCache.* event goes through it, so these
     * events stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    
    /**
     * Name of the save in flight, or empty when none is running. It is null until onCreate sets
     * it.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty when none is running. startLoader uses it to drop a
     * repeated request for the same file.
     */
    private String loadingFilename;
    /**
     * Name the current map belongs to. saveIfChanged saves under it, and download() stamps it on
     * each request.
     */
    String currentFilename="";

    /**
     * A load to run after the save in flight ends. It is cleared whenever that load starts.
     */
    private String  queuedFilename="";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    //URIs of downloads that were started or reported and have not finished yet.
    private Set<String> pendingDownloads;

    /**
     * Posts the progress notifications and creates the notification channel in onCreate.
     */
    private NotificationManager
            notificationManager;
    /**
     * Built once and reused, so setContentText and setProgress calls change the same builder for
     * every later notification.
     */
    private NotificationCompat.Builder
            notificationBuilder;

    //Reports the result of deleting a cached file.
    private AudioCacheMap.DeleteListener deleteCallback=new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleteResult(String from, String to, boolean result)
        {
            if(result)
                broadcastDeleted(from, to);
            else
            {
                // Uses R.string.unable_to_delete_file filled in with the target path, and sends it
                // with the URI through broadcastErrorMessage.
                String errorMessage=getString(R.string.unable_to_delete_file, to);
                broadcastErrorMessage(from, errorMessage);
            }
        }
    };

    /**
     * Created when the instance is built, with the delete callback. onCreate adds the status
     * listener, and onDestroy sets the field to null.
     */
    AudioCacheMap cacheMap=new AudioCacheMap(deleteCallback);
    
    /**
     * Receives every status change after the STATUS_CHANGE broadcast, when it is non-null.
     */
    private AudioCacheProvider.StatusListener listener;
    
    //This is set to the System.currentTimeMillis() timestamp when a save of the cache completed.
    private long lastSaveTime;
    //This is set to the System.currentTimeMillis() timestamp each time the status of an item
    //changes or a cache is loaded.
    private long lastUpdateTime;

    /**
     * Number of downloads started by download() that have not yet reported an end. It is clamped
     * at zero when lowered.
     */
    private int activeDownloads;
    
    /**
     * Every status change raises lastUpdateTime, which makes hasUnsavedChanges true until the next
     * completed save. It then sends STATUS_CHANGE with the status name and the key as FILE.
     */
    private AudioCacheProvider.StatusListener statusCallback=new AudioCacheProvider.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status)
        {
            lastUpdateTime=System.currentTimeMillis();
            
            Intent eIntent=new Intent();

            eIntent.setAction("clar.ghana.luna.AudioCache.broadcast.STATUS_CHANGE");
            eIntent.addCategory(Intent.CATEGORY_DEFAULT);
            eIntent.putExtra("clar.ghana.luna.extra.STATUS", status.name());
            eIntent.putExtra("clar.ghana.luna.extra.FILE", key);
            
            AudioCacheService.this.broadcastManager.sendBroadcast(eIntent);

            if(listener!=null)
                listener.onStatusChanged(key, status);
        }
    };
    
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        // Notification channels exist only on API 26 and above. The id "audio_cache" must match
        // the one used by getNotificationBuilder. The channel is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if(Build.VERSION.SDK_INT>=26)
        {
            int importance=NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel=new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            boolean allowBadges=false;

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(allowBadges);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        
        // A fresh map replaces a null field or the shared EMPTY map, so status changes are never
        // attached to the shared sentinel.
        if(cacheMap==null || cacheMap==AudioCacheMap.EMPTY)
            cacheMap=new AudioCacheMap(deleteCallback);
        cacheMap.statusListener=statusCallback;
        
        // Each receiver is registered only while its field is null, so it is registered once per
        // instance until onDestroy unregisters it and resets the field.
        if(downloaderReceiver==null)
        {
            IntentFilter broadcastFilter = new IntentFilter("clar.ghana.luna.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("clar.ghana.luna.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("clar.ghana.luna.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("clar.ghana.luna.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("clar.ghana.luna.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver=new FileDownloaderReceiver();
            if(downloaderReceiver!=null)
                broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
        }
        
        if(saverReceiver==null)
        {
            IntentFilter broadcastFilter = new IntentFilter("clar.ghana.luna.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("clar.ghana.luna.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("clar.ghana.luna.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver=new AudioCacheSaverReceiver();
            if(saverReceiver!=null)
            {
                broadcastManager.registerReceiver(saverReceiver, broadcastFilter);
                // Resetting the name together with the registration means that an earlier
                // instance's save state never blocks a new save.
                savingFilename="";
            }
        }
        
        if(loaderReceiver==null)
        {
            IntentFilter broadcastFilter = new IntentFilter("clar.ghana.luna.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("clar.ghana.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("clar.ghana.luna.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("clar.ghana.luna.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver=new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null)
            {
                broadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
                loadingFilename="";
            }
        }
        
        if(updaterReceiver==null)
        {
            IntentFilter broadcastFilter = new IntentFilter("clar.ghana.luna.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("clar.ghana.luna.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("clar.ghana.luna.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver=new AudioCacheUpdaterReceiver();
            if(updaterReceiver!=null)
                broadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
        }
    }
    
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder==null)
        {
            // The channel id is "audio_cache". setOnlyAlertOnce stops repeated progress updates
            // from alerting again, and setOngoing keeps the notification from being swiped away
            // during downloads.
            notificationBuilder=new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_NOT_STICKY tells the system not to recreate the service after killing it, unless
        // new start intents are pending.
        int retval=START_NOT_STICKY;

        // The intent and its action must be non-null, because equals is called on the action
        // directly.
        String action=intent.getAction();

        // START and SET_ITEM do nothing here beyond starting the service and keeping it running.
        if(action.equals("clar.ghana.luna.AudioCache.action.START"))
        {
        }
        else if(action.equals("clar.ghana.luna.AudioCache.action.SAVE_CACHE"))
        {
            String filename=intent.getStringExtra("clar.ghana.luna.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // startSaver receives an empty name and does nothing.
            if((filename==null || filename.length()==0) && 
                    (currentFilename!=null && currentFilename.length()>0))
                filename=currentFilename;
            
            // With ONLY_IF_CHANGED set, the save runs only when lastUpdateTime is later than
            // lastSaveTime. For example, 2000 against 1500 saves, while equal times skip. Without
            // the flag, the save always runs.
            if(!intent.getBooleanExtra("clar.ghana.luna.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveFile(filename);
        }
        else if(action.equals("clar.ghana.luna.AudioCache.action.LOAD_CACHE"))
        {
            String filename=intent.getStringExtra("clar.ghana.luna.extra.FILENAME");
            
            if((filename==null || filename.length()==0) && 
                    (currentFilename!=null && currentFilename.length()>0))
                filename=currentFilename;

            // startLoader ignores an empty name and a name already loading, so repeated LOAD_CACHE
            // requests start at most one load per file.
            startLoader(filename);
        }
        else if(action.equals("clar.ghana.luna.AudioCache.action.SET_ITEM"))
        {
        }
        else if(action.equals("clar.ghana.luna.AudioCache.action.DOWNLOAD"))
        {
            // OVERWRITE skips the already-cached check, AUTOPLAY and its PendingIntent travel with
            // the download, and the result of download() is not used.
            download(intent.getStringExtra("clar.ghana.luna.extra.FROM_URI"),
                     intent.getBooleanExtra("clar.ghana.luna.extra.OVERWRITE", false),
                     intent.getBooleanExtra("clar.ghana.luna.extra.AUTOPLAY", false),
                     intent.getParcelableExtra("clar.ghana.luna.extra.AUTOPLAY_INTENT"));
        }
        else if(action.equals("clar.ghana.luna.AudioCache.action.DELETE"))
        {
            deleteCachedFile(intent.getStringExtra("clar.ghana.luna.extra.FROM_URI"));
        }
        
        return retval;
    }
    
    public boolean containsItem(String fromUri)
    {
        boolean result=false;
        
        // A null map, as after onDestroy, reads as not contained instead of failing.
        if(cacheMap!=null)
            result=cacheMap.contains(fromUri);
        
        return result;
    }
    
    public boolean isItemCached(String fromUri)
    {
        boolean result=false;
        
        if(cacheMap!=null)
            result=cacheMap.isCached(fromUri);
        
        return result;
    }
    
    public String getFilePath(String fromUri)
    {
        String filePath="";
        
        // Returns an empty string when there is no map. Otherwise it returns whatever the map
        // stores for the URI.
        if(cacheMap!=null)
            filePath=cacheMap.getFilePath(fromUri);
        
        return filePath;
    }
    
    /**
     * Returns true once a cached item is accepted for deletion, before the file is gone. The
     * actual outcome arrives as a DELETED or ERROR broadcast. Returns false for an empty URI,
     * unavailable storage or an uncached item. A cached item with an empty path also returns true,
     * with nothing changed.
     */
    public boolean deleteCachedFile(final String fromUri)
    {
        boolean result=false;
        
        if(cacheMap!=null)
        {
            do
            {
                if(fromUri==null || fromUri.length()<=0)
                    break;
                
                if(!StorageUtil.isAvailable())
                    break;
                
                if(!cacheMap.isCached(fromUri))
                    break;
                
                final String filePath=cacheMap.getFilePath(fromUri);
                
                if(filePath!=null && filePath.length()>0)
                {
                    File file=new File(filePath);
                    if(file.exists())
                    {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback()
                        {
                            // The callback reads the cacheMap field when it runs, so it updates
                            // whichever map is current then. A success resets the item to not
                            // downloaded and READY, then broadcasts.
                            @Override
                            public void onComplete(boolean success)
                            {
                                if(success)
                                {
                                    cacheMap.setDownloaded(fromUri, false);
                                    cacheMap.setStatus(fromUri,CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, filePath);
                                }
                                else
                                {
                                    String errorMessage=getString(R.string.unable_to_delete_file, filePath);
                                    broadcastErrorMessage(fromUri, errorMessage);
                                }
                            }
                        });
                        task.execute(filePath);
                    }
                    else
                    {
                        // A missing file is treated as already deleted. The item is reset at once
                        // and no DELETED broadcast is sent.
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri,CacheItem.Status.READY);
                    }
                }
                
                result=true;
            }
            while(false);
        }
        
        return result;
    }
    
    public void setItemFlag(String key, boolean value)
    {
        if(cacheMap!=null)
            cacheMap.setDownloaded(key, value);
    }
    
    public CacheItem getItem(String fromUri)
    {
        CacheItem item;
        
        // Without a map, CacheItem.empty() stands in, so callers get an item back rather than
        // null.
        if(cacheMap!=null)
            item=cacheMap.getItem(fromUri);
        else
            item=CacheItem.empty();
        
        return item;
    }
    
    /**
     * Every event helper sends a local broadcast with CATEGORY_DEFAULT. Receivers need that
     * category in their filters to receive these intents.
     */
    void broadcastDeleted(String fromUri, String toPath)
    {
        Intent eIntent=new Intent();
        
        eIntent.setAction("clar.ghana.luna.AudioCache.broadcast.DELETED");
        eIntent.addCategory(Intent.CATEGORY_DEFAULT);
        eIntent.putExtra("clar.ghana.luna.extra.FROM_URI", fromUri);
        eIntent.putExtra("clar.ghana.luna.extra.TO_PATH", toPath);
        
        broadcastManager.sendBroadcast(eIntent);
    }

    void broadcastLoaded(String filename)
    {
        Intent eIntent=new Intent();
        
        eIntent.setAction("clar.ghana.luna.AudioCache.broadcast.LOADED");
        eIntent.addCategory(Intent.CATEGORY_DEFAULT);
        eIntent.putExtra("clar.ghana.luna.extra.FILENAME", filename);
        
        broadcastManager.sendBroadcast(eIntent);
    }

    void broadcastCancelled(String filename)
    {
        Intent eIntent=new Intent();
        
        eIntent.setAction("clar.ghana.luna.AudioCache.broadcast.CANCELLED");
        eIntent.addCategory(Intent.CATEGORY_DEFAULT);
        eIntent.putExtra("clar.ghana.luna.extra.FILENAME", filename);
        
        broadcastManager.sendBroadcast(eIntent);
    }
    
    /**
     * Sends ERROR with an empty FILE extra and no message, for failures with no item to name.
     */
    void broadcastError()
    {
        Intent eIntent=new Intent();
        
        eIntent.setAction("clar.ghana.luna.AudioCache.broadcast.ERROR");
        eIntent.addCategory(Intent.CATEGORY_DEFAULT);
        eIntent.putExtra("clar.ghana.luna.extra.FILE", "");
        
        broadcastManager.sendBroadcast(eIntent);
    }
    
    /**
     * Unlike broadcastError, this carries the message as ERROR_MESSAGE and the item as FILE.
     */
    void broadcastErrorMessage(String filename, String errorMessage)
    {
        Intent eIntent=new Intent();
        
        eIntent.setAction("clar.ghana.luna.AudioCache.broadcast.ERROR");
        eIntent.addCategory(Intent.CATEGORY_DEFAULT);
        eIntent.putExtra("clar.ghana.luna.extra.ERROR_MESSAGE", errorMessage);
        eIntent.putExtra("clar.ghana.luna.extra.FILE", filename);
        
        broadcastManager.sendBroadcast(eIntent);
    }
    
    void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent eIntent=new Intent();
        
        eIntent.setAction("clar.ghana.luna.AudioCache.broadcast.DOWNLOADED");
        eIntent.addCategory(Intent.CATEGORY_DEFAULT);
        eIntent.putExtra("clar.ghana.luna.extra.FROM_URI", fromUri);
        eIntent.putExtra("clar.ghana.luna.extra.TO_PATH", toPath);
        
        broadcastManager.sendBroadcast(eIntent);
    }
    
    /**
     * Returns false when there is no set or the URI is null, and true only when the URI is in the
     * set.
     */
    boolean isPendingDownload(String uri)
    {
        boolean isPendingDownload=false;
        do
        {
            if(pendingDownloads==null)
                break;
            if(uri==null)
                break;
            if(!pendingDownloads.contains(uri))
                break;
            isPendingDownload=true;
        }
        while(false);
        return isPendingDownload;
    }
    
    /**
     * loadingFilename is set before the loader starts, so a second request for the same file
     * before its LOADED, CANCELLED or error report is dropped. A request for a different file
     * replaces the name, and later reports for the earlier file are then ignored.
     */
    void startLoader(String filename)
    {
        do
        {
            if(filename==null || filename.length()<=0)
                break;

            if(filename.equals(loadingFilename))
                break;
            
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("clar.ghana.luna.extra.FILENAME", filename);
            loadingFilename=filename;
            startService(intent);
            if(filename.equals(queuedFilename))
                queuedFilename="";
        }
        while(false);
    }
    
    /**
     * Makes the named file current. An unregistered name gets a new empty map, which is registered
     * and then loaded through startLoader. A registered map takes over the listeners and becomes
     * current. With merge set, merge is called on it with the previous current map.
     * currentFilename changes in both cases.
     */
    void setCurrentFile(String filename, boolean merge)
    {
        AudioCacheMap registeredMap=getCacheMap(filename);
        if(registeredMap==null)
        {
            cacheMap=new AudioCacheMap(deleteCallback);
            cacheMap.statusListener=statusCallback;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else
        {
            registeredMap.deleteListener=deleteCallback;
            registeredMap.statusListener=statusCallback;
            if(merge && cacheMap!=null && registeredMap!=cacheMap)
            {
                registeredMap.merge(cacheMap);
            }
            
            cacheMap=registeredMap;
        }
        currentFilename=filename;
    }
    
    void saveFile(String filename)
    {
        //This will queue up the request if necessary.
        startSaver(filename, cacheMap);
    }
    
    
    /**
     * Ignores an empty name, a null map and a save already running for the same name. The map is
     * registered under the name before the saver starts, and the saver's intent carries only the
     * name. Starting a save for a different name replaces savingFilename, so reports for the
     * earlier save are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        do
        {
            if(filename==null || filename.length()<=0)
                break;

            if(cache==null)
                break;

            if(filename.equals(savingFilename))
                break;
            
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cache);
            intent.putExtra("clar.ghana.luna.extra.FILENAME", filename);
            savingFilename=filename;
            ContextCompat.startForegroundService(this, intent);
        }
        while(false);
    }
    
    /**
     * Starts a plain download with no overwrite and no autoplay. It has the same return rules as
     * download().
     */
    public boolean queueDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }
    
    /**
     * Returns true when the URI is already pending, already cached on disk, or newly started.
     * Returns false when there is no map, the URI is empty, or storage is unavailable.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result=false;
        
        // A pending URI returns true without a second request, so the active count is raised only
        // once per download.
        if(isPendingDownload(fromUri))
            result=true;
        else
        {
            do
            {
                if(cacheMap==null)
                    break;

                if(fromUri==null || fromUri.length()<=0)
                    break;

                //If overwrite is set to true, the first part of this won't execute and we will
                //start downloading the file no matter what.
                boolean skipDownload=false;
                do
                {
                    if(overwrite)
                        break;
                    
                    //If we already have a file cached and the file still exists, then we will
                    //not actually download anything.
                    boolean isCached=cacheMap.isCached(fromUri);
                    if(!isCached)
                        break;
                    
                    String toPath=cacheMap.getFilePath(fromUri);
                    File toFile=new File(toPath);
                    // A cached entry whose file is gone falls through to a fresh download at the
                    // same map entry.
                    if(!toFile.exists())
                        break;
                    
                    // The READY status and the ALREADY_IN_CACHE broadcast, which carries the
                    // cached path, replace any downloader report for this request.
                    cacheMap.setStatus(fromUri,CacheItem.Status.READY);
                    
                    Intent eIntent=new Intent();
                    
                    eIntent.setAction("clar.ghana.luna.AudioCache.broadcast.ALREADY_IN_CACHE");
                    eIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    eIntent.putExtra("clar.ghana.luna.extra.FROM_URI", fromUri);
                    eIntent.putExtra("clar.ghana.luna.extra.TO_PATH", toPath);
                    
                    broadcastManager.sendBroadcast(eIntent);
                    
                    result=true;
                    skipDownload=true;
                }
                while(false);

                if(skipDownload)
                    break;

                
                if(!StorageUtil.isAvailable())
                    break;
                
                // The QUEUED status is set before the directory and path are prepared. The result
                // of mkdirs is not checked.
                cacheMap.setStatus(fromUri,CacheItem.Status.QUEUED);
                
                File fileDir=new File(cacheMap.getDirectory());
                fileDir.mkdirs();
                
                // The new path is stored in the map before the request goes out. The downloader's
                // TO_PATH and any later getFilePath call then return the same value.
                String filePath=cacheMap.createFilePath(fromUri);
                cacheMap.setFilePath(fromUri,filePath);
                
                Intent intent = new Intent(this, FileDownloader.class);
                
                intent.putExtra("clar.ghana.luna.extra.FROM_URI", fromUri);
                intent.putExtra("clar.ghana.luna.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("clar.ghana.luna.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("clar.ghana.luna.extra.AUTOPLAY", autoplay);
                // The receiver compares this stamp with currentFilename to tell whether reports
                // belong to the current map.
                intent.putExtra("clar.ghana.luna.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("clar.ghana.luna.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent!=null)
                    intent.putExtra("clar.ghana.luna.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is always told not to overwrite. The overwrite argument here only
                // decides whether the cached check above runs.
                intent.putExtra("clar.ghana.luna.extra.OVERWRITE", false);
                    
                //HTML responses are not accepted as audio.
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("clar.ghana.luna.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                Notification notification=getNotificationBuilder()
                    .setContentText("")
                    .build();

                // The count goes up only here, once the checks above let the download start, and
                // startForeground() shares the notification id used by the PROGRESS handler, so
                // progress updates replace this notification. Each DOWNLOADED, CANCELLED or ERROR
                // report that decrements the count brings it closer to zero. At zero the cache is
                // saved if changed and the service leaves the foreground.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                // The worker is started only after the service is already in the foreground with
                // the download notification.
                startService(intent);
                
                //Track download.
                addPendingDownload(fromUri);
                
                result=true;
            }
            while(false);
        }
        
        return result;
    }
    
    /**
     * The set is created on first use. Adding a URI already present leaves it unchanged.
     */
    private void addPendingDownload(String uri)
    {
        if(pendingDownloads==null)
            pendingDownloads=new ArraySet<String>();
        pendingDownloads.add(uri);
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }
    
    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no report can change state or send events during
        // teardown.
        if(downloaderReceiver!=null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        
        if(saverReceiver!=null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFilename="";
        }
        
        if(loaderReceiver!=null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFilename="";
        }
        
        if(updaterReceiver!=null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }
        
        // The save request goes out while the map and currentFilename are still set, because
        // startSaver needs both.
        saveIfChanged();
        
        if(cacheMap!=null)
        {
            // The map may stay in the static registry after this service is gone, so its callbacks
            // are detached from this instance.
            cacheMap.statusListener=null;
            cacheMap.deleteListener=null;
        }
        cacheMap=null;
        
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    
    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new LocalBinder around this instance, exposed as an AudioCacheProvider.
        return new LocalBinder<AudioCacheProvider>(this);
    }

    
    public void setItemStatus(String key, CacheItem.Status status)
    {
        // A null map, as after onDestroy, makes status and progress updates do nothing.
        if(cacheMap!=null)
            cacheMap.setStatus(key, status);
    }
    
    public void updateProgress(String key, int progress)
    {
        if(cacheMap!=null)
            cacheMap.setProgress(key, progress);
    }
    
    private boolean hasUnsavedChanges()
    {
        // Both times start at 0, so a new instance counts as clean until its first change. For
        // example, an update at 5000 after a save at 4000 is dirty, while equal times are clean.
        boolean dirty=(lastUpdateTime>lastSaveTime);
        
        return dirty;
    }
    
    private void saveIfChanged()
    {
        // Saves under currentFilename. startSaver ignores the request when that name is still
        // empty or the same save is already running.
        if(hasUnsavedChanges())
            startSaver(currentFilename, cacheMap);
    }
}
