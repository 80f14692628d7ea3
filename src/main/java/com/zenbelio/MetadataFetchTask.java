package com.zenbelio;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from the SHOUTcast v1 page /7.html on the stream's host,
 * executed with the stream uri. The page body is the line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Status codes: 0 ok, -1 no status page (no connection, or HTTP other than 200), -3 a page that
 * did not parse.
 */
final class MetadataFetchTask extends LoadTask<String>
{
    /** Gets onError(streamUri, code) and then onResult(ShoutcastInfo.empty()) on failure. */
    interface SelectionListener
    {
        void onResult(ShoutcastInfo info);

        void onError(String streamUri, int status);
    }

    /** Gets the page as "<body>" + line + "</body>" whenever one was read, else onError(). */
    interface Callback
    {
        AudioItem getItem();

        void onMetadataFetched(AudioItem item, String page);

        void onError();
    }

    private static final int STATUS_OK = 0;
    private static final int STATUS_NO_PAGE = -1;
    private static final int STATUS_BAD_PAGE = -3;

    // A v1 server answers /7.html with the page only to a browser; others get the audio stream.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    private static final int TIMEOUT_MILLIS = 5000;
    // The page is one short line; the cap ends the read should a server send a stream instead.
    private static final int MAX_PAGE_CHARS = 16384;

    private String streamUri;
    private String line;
    private int status = STATUS_NO_PAGE;

    MetadataFetchTask(LoadTaskListener listener)
    {
        super(listener);
    }

    MetadataFetchTask(SelectionListener listener)
    {
        super(listener);
    }

    MetadataFetchTask(Callback listener)
    {
        super(listener);
    }

    MetadataFetchTask(OnFetchResult listener)
    {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris)
    {
        streamUri = uris[0];
        String page = readStatusPage(streamUri);
        if (page == null)
        {
            return null;
        }
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        line = (start >= 0 && end > start) ? page.substring(start + 6, end) : "";
        try
        {
            ShoutcastInfo info = ShoutcastInfo.parse(line);
            status = STATUS_OK;
            return info;
        }
        catch (IndexOutOfBoundsException e)
        {
            status = STATUS_BAD_PAGE;
            return null;
        }
    }

    /** GET scheme://host:port/7.html of the stream uri; null when there is no such page. */
    private static String readStatusPage(String uri)
    {
        HttpURLConnection connection = null;
        try
        {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try
            {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                while (text.length() < MAX_PAGE_CHARS && (count = in.read(buffer)) != -1)
                {
                    text.append(buffer, 0, count);
                }
                return text.toString();
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result)
    {
        ShoutcastInfo info = (ShoutcastInfo) result;
        if (listener instanceof SelectionListener)
        {
            SelectionListener selectionListener = (SelectionListener) listener;
            if (info == null)
            {
                selectionListener.onError(streamUri, status);
                info = ShoutcastInfo.empty();
            }
            selectionListener.onResult(info);
        }
        else if (listener instanceof LoadTaskListener)
        {
            ((LoadTaskListener) listener).onTaskComplete((info != null) ? info : ShoutcastInfo.empty());
        }
        else if (listener instanceof Callback)
        {
            // The caller parses the line itself, so a page that did not parse is handed on too.
            Callback callback = (Callback) listener;
            if (line != null)
            {
                callback.onMetadataFetched(callback.getItem(), "<body>" + line + "</body>");
            }
            else
            {
                callback.onError();
            }
        }
        else if (listener instanceof OnFetchResult)
        {
            deliverFetchResult(info);
        }
    }
}
