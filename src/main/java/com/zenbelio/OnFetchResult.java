package com.zenbelio;

/**
 * Gets the result of any LoadTask: ShoutcastInfo from MetadataFetchTask, TrackTags from the tag
 * tasks, null on failure. It is delivered only while isLoading() is true.
 */
interface OnFetchResult
{
    void onFetchResult(LoadTask task, Object result);

    boolean isLoading();
}
