package com.zenbelio;

/** Gets the tags of a track from AssetInfoTask or StreamInfoTask; all null on failure. */
interface MetadataFetchTaskListener
{
    void onTaskComplete(String title, String album, String artist, String year);
}
