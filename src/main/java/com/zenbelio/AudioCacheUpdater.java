package com.zenbelio;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. The action
 * com.zenbelio.AudioCacheUpdater.action.SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH
 * (the full path of the file) takes the map stored under AUDIO_CACHE_FILENAME, else the one in
 * that private file, else a new one when there is no file; marks KEY DOWNLOADED and pinned with
 * the file name of PATH; and writes the map to the file. It then sends the local broadcast
 * com.zenbelio.AudioCacheUpdater.broadcast.SAVED, or ERROR when the file cannot be read or
 * written, or CANCELLED for another action or a missing extra. Each carries KEY and PATH and
 * echoes AUTOPLAY and AUTOPLAY_INTENT. It is started with startForegroundService, so every start
 * puts it in the foreground and it leaves the foreground when the request is done.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 0x5a4e0002; //Apart from the download and saver notifications

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache").setContentTitle(getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.ic_menu_save).setOnlyAlertOnce(true).setShowWhen(false).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.zenbelio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zenbelio.extra.KEY");
        String path = intent.getStringExtra("com.zenbelio.extra.PATH");
        String result = "com.zenbelio.AudioCacheUpdater.broadcast.SAVED";
        if (!"com.zenbelio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) || filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0)
        {
            result = "com.zenbelio.AudioCacheUpdater.broadcast.CANCELLED";
        }
        else
        {
            try
            {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null)
                {
                    try
                    {
                        map = AudioCacheMap.readFrom(this, filename);
                    }
                    catch (FileNotFoundException ex)
                    {
                        map = new AudioCacheMap(null);
                    }
                }
                map.addTracking(key, new File(path).getName());
                map.setPinned(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.writeTo(this, filename);
            }
            catch (IOException | JSONException | RuntimeException ex)
            {
                result = "com.zenbelio.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenbelio.extra.KEY", key);
        broadcast.putExtra("com.zenbelio.extra.PATH", path);
        broadcast.putExtra("com.zenbelio.extra.AUTOPLAY", intent.getBooleanExtra("com.zenbelio.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenbelio.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) broadcast.putExtra("com.zenbelio.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
