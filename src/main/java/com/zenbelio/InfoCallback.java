package com.zenbelio;

/** Gets the tags of a track from AssetInfoTask or StreamInfoTask; null on failure. */
interface InfoCallback
{
    void onInfoLoaded(TrackTags tags);
}
