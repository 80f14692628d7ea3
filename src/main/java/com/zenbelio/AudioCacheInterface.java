/*
 * The track uri is the key throughout. There are download controls, lookups of an entry's state
 * and path, and setters named like AudioCacheMap's.
 */
package com.zenbelio;

import android.app.PendingIntent;

/**
 * What the playlist screens call on the bound AudioCacheService. Every key is the track's uri.
 */
public interface AudioCacheInterface
{
    interface StatusListener
    {
        /**
         * fileId is the key whose entry changed. In AudioCacheMap, status is the entry's state
         * after the change, even when only pinned or progress changed.
         */
        void onStatusChanged(String fileId, CacheItem.CacheState status);
    }

    void switchTo(String filename);

    boolean download(String key);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getCachedPath(String key);

    void setStatus(String key, CacheItem.CacheState status);

    void setPinned(String key, boolean pinned);

    void setProgress(String key, int progress);
}
