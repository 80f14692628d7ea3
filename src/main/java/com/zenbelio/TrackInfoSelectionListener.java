package com.zenbelio;

final class TrackInfoSelectionListener implements MetadataFetchTask.SelectionListener
{
    final Audio482630 owner;
    final AudioItem item;

    TrackInfoSelectionListener(Audio482630 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo data)
    {
        owner.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String streamUri, int status)
    {
        // Only statuses -3 and -1 keep the stream uri in lastBadHtml; other failures are dropped.
        if (status == -3 || status == -1)
            owner.lastBadHtml = streamUri;
    }
}
