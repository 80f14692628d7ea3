package com.zenbelio;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a temporary file next to TO_PATH
 * (TO_PATH + ".part") that is renamed when the whole body has arrived. Sends the local broadcasts
 * com.zenbelio.FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR,
 * each echoing AUDIO_CACHE_FILENAME, FROM_URI, AUTOPLAY and AUTOPLAY_INTENT. TO_PATH is the
 * temporary file on DOWNLOADING and PROGRESS and the final file on DOWNLOADED. A status other than
 * 200, or a content type listed in UNACCEPTABLE_MIME_TYPES, is an ERROR and leaves no file. With
 * OVERWRITE false an existing TO_PATH is reported DOWNLOADED without a request.
 *
 * The action com.zenbelio.FileDownloader.action.CANCEL with FROM_URI is taken in onStartCommand,
 * on the main thread, so it reaches the running download; it also cancels requests for that uri
 * queued before it. Its own turn in the queue ends that.
 */
public class FileDownloader extends IntentService
{
    private static final String CANCEL = "com.zenbelio.FileDownloader.action.CANCEL";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final long PROGRESS_INTERVAL = 500; //Minimum ms between PROGRESS broadcasts

    private final List<String> cancelled = Collections.synchronizedList(new ArrayList<String>()); //One entry per CANCEL not yet handled

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra("com.zenbelio.extra.FROM_URI");
            if (fromUri != null) cancelled.add(fromUri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra("com.zenbelio.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction()))
        {
            // Every request queued before this cancel has been handled by now.
            if (fromUri != null) cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.zenbelio.extra.TO_PATH");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0)
        {
            sendError(intent, "No source or destination given");
            return;
        }
        if (cancelled.contains(fromUri))
        {
            send(result(intent, "com.zenbelio.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        File target = new File(toPath);
        if (!intent.getBooleanExtra("com.zenbelio.extra.OVERWRITE", false) && target.exists())
        {
            send(result(intent, "com.zenbelio.FileDownloader.broadcast.DOWNLOADED").putExtra("com.zenbelio.extra.TO_PATH", toPath));
            return;
        }
        download(intent, fromUri, target);
    }

    private void download(Intent intent, String fromUri, File target)
    {
        File temp = new File(target.getPath() + ".part");
        send(result(intent, "com.zenbelio.FileDownloader.broadcast.DOWNLOADING").putExtra("com.zenbelio.extra.TO_PATH", temp.getPath()));

        HttpURLConnection connection = null;
        boolean done = false;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            String accept = intent.getStringExtra("com.zenbelio.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) connection.setRequestProperty("Accept", accept);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
            {
                sendError(intent, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zenbelio.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null)
            {
                // Parameters such as "; charset=utf-8" are not part of the type.
                String mimeType = type.split(";")[0].trim();
                for (String refused : unacceptable)
                {
                    if (mimeType.equalsIgnoreCase(refused))
                    {
                        sendError(intent, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }
            long total = Math.max(connection.getContentLength(), 0); //0 when the server does not say
            long received = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try
            {
                byte[] buffer = new byte[16384];
                int count;
                while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL)
                    {
                        lastProgress = now;
                        send(result(intent, "com.zenbelio.FileDownloader.broadcast.PROGRESS").putExtra("com.zenbelio.extra.TO_PATH", temp.getPath()).putExtra("com.zenbelio.extra.PROGRESS_BYTES", received).putExtra("com.zenbelio.extra.TOTAL_BYTES", total));
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            if (cancelled.contains(fromUri))
            {
                send(result(intent, "com.zenbelio.FileDownloader.broadcast.CANCELLED"));
                return;
            }
            if (target.exists()) target.delete(); //An older file of that name is replaced
            if (!temp.renameTo(target))
            {
                sendError(intent, "Unable to rename " + temp.getPath() + " to " + target.getPath());
                return;
            }
            done = true;
        }
        catch (IOException | RuntimeException ex)
        {
            // Every failure is answered, so the cache service can settle the download.
            sendError(intent, ex.toString());
        }
        finally
        {
            if (connection != null) connection.disconnect();
            if (!done) temp.delete(); //A failed or cancelled download leaves no file
        }
        if (done) send(result(intent, "com.zenbelio.FileDownloader.broadcast.DOWNLOADED").putExtra("com.zenbelio.extra.TO_PATH", target.getPath()));
    }

    /**
     * A broadcast for the request, echoing AUDIO_CACHE_FILENAME, FROM_URI, AUTOPLAY and
     * AUTOPLAY_INTENT.
     */
    private Intent result(Intent request, String action)
    {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenbelio.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.zenbelio.extra.AUDIO_CACHE_FILENAME"));
        broadcast.putExtra("com.zenbelio.extra.FROM_URI", request.getStringExtra("com.zenbelio.extra.FROM_URI"));
        broadcast.putExtra("com.zenbelio.extra.AUTOPLAY", request.getBooleanExtra("com.zenbelio.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra("com.zenbelio.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) broadcast.putExtra("com.zenbelio.extra.AUTOPLAY_INTENT", autoplayIntent);
        return broadcast;
    }

    private void sendError(Intent request, String message)
    {
        send(result(request, "com.zenbelio.FileDownloader.broadcast.ERROR").putExtra("com.zenbelio.extra.ERROR_MESSAGE", message));
    }

    private void send(Intent broadcast)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
