/*
 * Keeps one cache record per track URI: whether a file is cached, its path, a status and a
 * progress number. Reads go through getItem, which never adds to the map and gives a new empty
 * item for an unknown key. Writes go through obtainItem, which creates the record on first write.
 * Status changes are passed to statusListener when one is set. The class also builds cached file
 * paths on external storage and merges records from another map.
 */
package clar.ghana.luna;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String from, String to, boolean result);
    }
    
    /**
     * One instance is shared by all its users, so a change made through its setters shows
     * everywhere it is used.
     */
    public static final AudioCacheMap EMPTY=new AudioCacheMap(null);
    
    public DeleteListener deleteListener;
    public AudioCacheProvider.StatusListener statusListener;
    
    //Cache items by key (the track URI). The map is read and changed from worker threads too.
    final ConcurrentHashMap<String, CacheItem> items=new ConcurrentHashMap<String, CacheItem>();
    
    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener=deleteListener;
    }
    
    public boolean contains(String key)
    {
        // Null is checked first because ConcurrentHashMap throws NullPointerException on a null
        // key.
        return key!=null && items.containsKey(key);
    }
    
    public boolean isCached(String key)
    {
        // A null or unknown key gives false, taken from the empty item.
        return getItem(key).cached;
    }
    
    /**
     * A key without an item gives an empty item that is not in the map.
     */
    public CacheItem getItem(String key)
    {
        CacheItem item=null;
        if(key!=null)
            item=items.get(key);
        // The empty item is not stored, so changing it leaves the map as it was; use the setters
        // to record state.
        if(item==null)
            item=CacheItem.empty();
        return item;
    }
    
    public CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }
    
    public void setStatus(String key, CacheItem.Status status)
    {
        // The item is created, if needed, before the listener is told, so the listener can read
        // the new status back through getStatus.
        obtainItem(key).status=status;
        if(statusListener!=null)
            statusListener.onStatusChanged(key, status);
    }
    
    public void setDownloaded(String key, boolean downloaded)
    {
        obtainItem(key).cached=downloaded;
    }
    
    public void setProgress(String key, int progress)
    {
        obtainItem(key).progress=progress;
    }
    
    public String getFilePath(String key)
    {
        return getItem(key).filename;
    }
    
    public void setFilePath(String key, String path)
    {
        obtainItem(key).filename=path;
    }
    
    /**
     * The file is named after a hash of the whole key and the last segment of the key, in the
     * cache directory, so two keys that end in the same segment get files of their own.
     */
    public String createFilePath(String key)
    {
        return new File(getDirectory(), Integer.toHexString(key.hashCode())+"-"+key.substring(key.lastIndexOf('/')+1)).getAbsolutePath();
    }
    
    public String getDirectory()
    {
        // The directory is AudioCache under the shared external storage root.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }
    
    /**
     * Adds the items of the other map whose keys this map does not have. Items this map has are
     * kept as they are.
     */
    public void merge(AudioCacheMap other)
    {
        // putIfAbsent keeps this map's record when both maps have a key. The other map's CacheItem
        // objects are put in as they are, so later changes through either map show in both.
        for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
            items.putIfAbsent(entry.getKey(), entry.getValue());
    }
    
    private CacheItem obtainItem(String key)
    {
        // Unlike getItem, this does not check for null, so the setters need a non-null key. A key
        // seen for the first time gets a default item (NONE, not cached) before the caller sets
        // its one field.
        CacheItem item=items.get(key);
        if(item==null)
        {
            item=new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
