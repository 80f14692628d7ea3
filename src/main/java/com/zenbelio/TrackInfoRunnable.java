package com.zenbelio;

/** Show track info on screen even if no tags loaded */
final class TrackInfoRunnable implements Runnable
{
	final Audio482620 activity;
    final AudioItem item;
	
	TrackInfoRunnable(Audio482620 a, AudioItem audioItem)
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
        Audio482620.stopBlinking(activity);

        Audio482620.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio482620.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
}
