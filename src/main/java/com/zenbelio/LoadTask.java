package com.zenbelio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks. A task is made with one listener and, once executed, delivers its
 * result to it exactly once, from onPostExecute on the main thread, on success and on failure. A
 * cancelled task delivers nothing; its caller cleans up itself.
 */
abstract class LoadTask<P> extends AsyncTask<P, Void, Object>
{
    /** The listener handed to the constructor; its interface picks the form of the delivery. */
    final Object listener;

    LoadTask(Object listener)
    {
        this.listener = listener;
    }

    /** An OnFetchResult listener takes the result (null on failure) only while it still waits. */
    final void deliverFetchResult(Object result)
    {
        OnFetchResult callback = (OnFetchResult) listener;
        if (callback.isLoading())
        {
            callback.onFetchResult(this, result);
        }
    }

    /** Delivers the tags read by AssetInfoTask or StreamInfoTask; null tags mean failure. */
    final void deliverTags(TrackTags tags)
    {
        String title = (tags != null) ? tags.title : null;
        String album = (tags != null) ? tags.album : null;
        String artist = (tags != null) ? tags.artist : null;
        String year = (tags != null) ? tags.year : null;
        if (listener instanceof MetadataFetchTaskListener)
        {
            ((MetadataFetchTaskListener) listener).onTaskComplete(title, album, artist, year);
        }
        else if (listener instanceof InfoCallback)
        {
            ((InfoCallback) listener).onInfoLoaded(tags);
        }
        else if (listener instanceof OnFetchResult)
        {
            deliverFetchResult(tags);
        }
        else if (listener instanceof TrackMetadataCallback)
        {
            TrackMetadataCallback callback = (TrackMetadataCallback) listener;
            callback.onMetadataRetrieved(callback.getItem(), album, artist, year);
        }
    }

    /**
     * Reads the tags from a retriever whose data source is set, then releases it. The year falls
     * back to the first four characters of the date, as in "20010615T000000.000Z".
     */
    static TrackTags readTags(MediaMetadataRetriever retriever)
    {
        try
        {
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (year == null || year.length() == 0)
            {
                String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                year = (date != null && date.length() >= 4) ? date.substring(0, 4) : null;
            }
            return new TrackTags(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
        }
        finally
        {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
