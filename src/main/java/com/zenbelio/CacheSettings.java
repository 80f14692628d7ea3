package com.zenbelio;

import android.content.Context;

import java.io.File;

/**
 * Cache settings read without a Context at hand; AudioCacheService.onCreate calls init first. No
 * preference key exists for the two switches, so both keep their default, on.
 */
public class CacheSettings
{
    private static Context context;

    public static void init(Context ctx)
    {
        context = ctx.getApplicationContext();
    }

    /**
     * The folder that holds the downloaded files, inside the app's private files folder.
     */
    public static File getCacheDir()
    {
        return new File(context.getFilesDir(), "audio_cache");
    }

    /**
     * Creates the cache folder when missing; true when it exists afterwards.
     */
    public static boolean ensureCacheExists()
    {
        File dir = getCacheDir();
        dir.mkdirs();
        return dir.isDirectory();
    }

    /**
     * Keep downloaded files pinned in the cache.
     */
    public static boolean isAutoCacheEnabled()
    {
        return true;
    }

    /**
     * Start downloads that wait in the QUEUED state.
     */
    public static boolean isAutoQueueEnabled()
    {
        return true;
    }
}
