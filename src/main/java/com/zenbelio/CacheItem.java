package com.zenbelio;

/**
 * One entry of an AudioCacheMap. A new or unknown entry has state NONE, is not pinned, has no
 * path and no stored position. The fields are volatile because the map is read and written from
 * AsyncTask threads as well as the main thread.
 */
public class CacheItem
{
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED }

    public volatile boolean pinned; //The downloaded file is kept in the cache
    public volatile String path; //File name inside the cache directory, null when none was given
    public volatile CacheState state = CacheState.NONE;
    public volatile int progress; //Stored playback position in ms, 0 when none

    /**
     * A fresh item on every call, so a caller can never change a shared one.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
