/*
 * Declares the callback that AudioCacheMap.setStatus uses to report a track's new cache status.
 */
package clar.ghana.luna;

public interface AudioCacheProvider
{
    public interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
