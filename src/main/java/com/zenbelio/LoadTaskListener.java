package com.zenbelio;

/** Gets the stream status from MetadataFetchTask; ShoutcastInfo.empty() on failure. */
interface LoadTaskListener
{
    void onTaskComplete(ShoutcastInfo info);
}
