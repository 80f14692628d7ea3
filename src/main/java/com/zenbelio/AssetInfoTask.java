/*
 * Four constructors accept different listener types and all pass them straight to LoadTask.
 * doInBackground turns the descriptor into tags or null, and onPostExecute hands that result on
 * through deliverTags. The descriptor is owned by the task from execute onward and must not be
 * reused by the caller afterwards.
 */
package com.zenbelio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, executed with the asset's AssetFileDescriptor, which this task
 * closes. Delivers TrackTags, or null when the asset cannot be read (see LoadTask.deliverTags).
 */
final class AssetInfoTask extends LoadTask<AssetFileDescriptor>
{
    AssetInfoTask(MetadataFetchTaskListener listener)
    {
        super(listener);
    }

    AssetInfoTask(InfoCallback listener)
    {
        super(listener);
    }

    AssetInfoTask(OnFetchResult listener)
    {
        super(listener);
    }

    AssetInfoTask(TrackMetadataCallback listener)
    {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is read. The finally block closes it on every path: success, a
        // rejected source, or an exception from readTags.
        AssetFileDescriptor afd = files[0];
        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                // The offset and length confine reading to the asset's own range, because the
                // descriptor can cover a larger file than the asset.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            catch (RuntimeException e)
            {
                // The retriever is released here because readTags is never reached on this path.
                // The null result is what deliverTags gets for an unreadable asset.
                LoadTask.release(retriever);
                return null;
            }
            return LoadTask.readTags(retriever);
        }
        finally
        {
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result)
    {
        // doInBackground is typed to return Object, so the result is cast back here. A null result
        // passes through the cast unchanged.
        deliverTags((TrackTags) result);
    }
}
