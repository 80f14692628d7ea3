/*
 * Shows track info for one AudioItem on an Audio482624 activity without any tags. The title and
 * description come from the item, and every tag field is set to empty. It then clears infoTask and
 * trackInfoItem and opens dialog 2 in place of dialog 3.
 */
package com.zenbelio;

/** Show track info on screen even if no tags loaded */
final class TrackInfoRunnable2 implements Runnable
{
	final Audio482624 activity;
    final AudioItem item;
	
	TrackInfoRunnable2(Audio482624 audioActivity, AudioItem audioItem)
	{
		activity = audioActivity;
        item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.stopTitleBlink();

        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
}
