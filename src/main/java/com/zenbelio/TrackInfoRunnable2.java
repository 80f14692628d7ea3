package com.zenbelio;

/** Show track info on screen even if no tags loaded */
final class TrackInfoRunnable2 implements Runnable
{
	final Audio482624 activity;
    final AudioItem item;
	
	TrackInfoRunnable2(Audio482624 a, AudioItem audioItem)
	{
		activity = a;
        item = audioItem;
	}

	/**
	 * Used when no tags are available: the dialog still opens with the item's title and
	 * description, and every tag field is empty.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio482624.stopTitleBlink(activity);

        Audio482624.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio482624.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
}
