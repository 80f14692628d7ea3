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
    public final void onError(String error, int errId)
    {
        // Only error ids -3 and -1 keep the error text in lastBadHtml; other failures are dropped.
        if (errId == -3 || errId == -1)
            owner.lastBadHtml = error;
    }
}
