package com.zenbelio;

/** Handle new track loading */
final class TrackLoadListener2 implements MetadataFetchTask.SelectionListener
{
	final Audio482624 activity;
    final AudioItem item;
	
	TrackLoadListener2(Audio482624 audioActivity, AudioItem audioItem)
	{
		activity = audioActivity;
        item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo result)
    {
        activity.showTrackInfo(item, result);
    }

	/**
	 * Any other error status drops the stream uri, so lastBadHtml keeps whatever an earlier -3 or -1
	 * error stored.
	 */
	@Override
	public final void onError(String streamUri, int status)
	{
		// Only the statuses -3 and -1 keep the stream uri
		if (status == -3 || status == -1) {
			activity.lastBadHtml = streamUri;
		}
	}	
}
