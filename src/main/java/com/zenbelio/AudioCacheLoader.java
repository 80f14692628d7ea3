package com.zenbelio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map in the app's private file FILENAME and stores it with
 * AudioCacheService.putCacheMap before LOADED is sent. A missing file gives FILE_NOT_FOUND and one
 * that cannot be read gives ERROR; each local broadcast carries FILENAME and MERGE_AND_DELETE as
 * they came.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.zenbelio.extra.FILENAME");
        String result;
        try
        {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(this, filename));
            result = "com.zenbelio.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException ex)
        {
            result = "com.zenbelio.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | RuntimeException ex)
        {
            result = "com.zenbelio.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenbelio.extra.FILENAME", filename);
        broadcast.putExtra("com.zenbelio.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.zenbelio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
