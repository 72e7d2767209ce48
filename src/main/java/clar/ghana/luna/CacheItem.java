/*
 * Holds one track's cache record (cached flag, file path, status and progress), all public and
 * changed in place by AudioCacheMap.
 */
package clar.ghana.luna;

public class CacheItem
{
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }
    
    public boolean cached;
    //The path of the cached file.
    public String filename="";
    public Status status=Status.NONE;
    //The playback position kept for the track.
    public int progress;
    
    /**
     * Each call returns a new item, so changing it affects no other item.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
