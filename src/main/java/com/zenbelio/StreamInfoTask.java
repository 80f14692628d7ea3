package com.zenbelio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its uri: an http(s) URL, or else a plain file path. Delivers
 * TrackTags, or null when the uri cannot be read (see LoadTask.deliverTags).
 */
final class StreamInfoTask extends LoadTask<String>
{
    StreamInfoTask(MetadataFetchTaskListener listener)
    {
        super(listener);
    }

    StreamInfoTask(InfoCallback listener)
    {
        super(listener);
    }

    StreamInfoTask(OnFetchResult listener)
    {
        super(listener);
    }

    StreamInfoTask(TrackMetadataCallback listener)
    {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris)
    {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (AudioItem.isUrl(uri))
            {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uri);
            }
        }
        catch (RuntimeException e)
        {
            LoadTask.release(retriever);
            return null;
        }
        return LoadTask.readTags(retriever);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        deliverTags((TrackTags) result);
    }
}
