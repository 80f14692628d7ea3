package com.zenbelio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map stored under FILENAME (AudioCacheService.getCacheMap) to the app's private file
 * of that name, then sends the local broadcast com.zenbelio.AudioCacheSaver.broadcast.SAVED, or
 * CANCELLED when no map is stored under the name, or ERROR when the write fails, each with
 * FILENAME. It is started with startForegroundService, so every start puts it in the foreground
 * and it leaves the foreground when the request is done.
 */
public class AudioCacheSaver extends IntentService
{
    private static final int NOTIFICATION_ID = 0x5a4e0001; //Apart from the download notification, which this must not remove

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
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
        String filename = intent.getStringExtra("com.zenbelio.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "com.zenbelio.AudioCacheSaver.broadcast.SAVED";
        if (map == null) result = "com.zenbelio.AudioCacheSaver.broadcast.CANCELLED";
        else
        {
            try
            {
                map.writeTo(this, filename);
            }
            catch (IOException | RuntimeException ex)
            {
                result = "com.zenbelio.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenbelio.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
