package com.zenbelio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. It copies the track to the
 * public directory of that type, adds the copy to the MediaStore and sets it as the default, then
 * sends the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.zenbelio.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    /** In both broadcasts: the uri of the track. */
    public static final String EXTRA_AUDIO_URI = PREFIX + "AUDIO_URI";
    /** In ERROR: what went wrong. */
    public static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(ACTION_RINGTONE_SET);
        try
        {
            result.putExtra(EXTRA_AUDIO_URI, item.uri);
            Uri uri = addToMediaStore(item, copyTrack(item, folder, type), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (Exception e)
        {
            result.setAction(ACTION_ERROR);
            result.putExtra(EXTRA_MESSAGE, e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the public directory of the type, over any earlier copy. */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException
    {
        File dir = Environment.getExternalStoragePublicDirectory(directoryOf(type));
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("Cannot create " + dir);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, (name != null && name.length() > 0) ? name : "track");

        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;
        try
        {
            in = openTrack(item, folder);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
            {
                out.write(buffer, 0, n);
            }
            copied = true;
        }
        finally
        {
            close(in);
            close(out);
            if (!copied) file.delete();
        }
        return file;
    }

    /**
     * An asset is read from the playlist's folder, or from the whole path in its uri when there is
     * no folder. A remote track is read from the audio cache when it was downloaded, else fetched.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            return getAssets().open((folder != null && folder.length() > 0)
                    ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map != null && map.isCached(item.uri))
        {
            File cached = new File(map.getCachedPath(item.uri));
            if (cached.isFile())
            {
                return new FileInputStream(cached);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
            int code = connection.getResponseCode();
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /** Registers the copy as a sound of the given type only, and returns its content uri. */
    private Uri addToMediaStore(AudioItem item, File file, int type) throws IOException
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE,
                (item.title != null && item.title.length() > 0) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
        {
            throw new IOException("MediaStore refused " + file);
        }
        return uri;
    }

    private static String directoryOf(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static void close(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                // Nothing left to do with it
            }
        }
    }
}
