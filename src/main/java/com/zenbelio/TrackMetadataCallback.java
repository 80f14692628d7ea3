package com.zenbelio;

/** Gets the tags of getItem() from AssetInfoTask or StreamInfoTask; nulls on failure. */
interface TrackMetadataCallback
{
    AudioItem getItem();

    void onMetadataRetrieved(AudioItem item, String album, String artist, String year);
}
