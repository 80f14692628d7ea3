package com.zenbelio;

final class TrackInfoSelectionListener implements TrackDataLoader.SelectionListener
{
    final Audio482630 owner;
    final AudioItem item;

    TrackInfoSelectionListener(Audio482630 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDataLoaded(TrackData data)
    {
        owner.retrieveEmbeddedTrackInfo(item, data);
    }

    @Override
    public final void onFailed(String error, int errId)
    {
        // Only error ids -3 and -1 keep the error text in lastBadHtml; other failures are dropped.
        if (errId == -3 || errId == -1)
            owner.lastBadHtml = error;
    }
}
