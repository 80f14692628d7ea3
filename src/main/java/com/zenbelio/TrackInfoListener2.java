/*
 * Receives the loaded tags for one AudioItem and shows them on an Audio482624 activity. It removes
 * dialog 3 and stops the title blink. It fills the trackInfo fields from the item and tags, clears
 * infoTask and trackInfoItem, and opens dialog 2.
 */
package com.zenbelio;

/** Track tags loaded listener */
final class TrackInfoListener2 implements InfoCallback
{
	final Audio482624 activity;
    final AudioItem item;
	
	TrackInfoListener2(Audio482624 audioActivity, AudioItem audioItem)
	{
		activity = audioActivity;
        item = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackTags tags)
	{
		activity.removeDialog(3);
		activity.stopTitleBlink();

        activity.trackInfoTitle = item.title;
        // Null tags blank the artist, album and year, so values from an earlier track are not
        // shown.
        if (tags != null) {
            activity.trackInfoArtist = tags.artist;
            activity.trackInfoAlbum = tags.album;
            activity.trackInfoYear = tags.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast =  "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.showDialog(2);
	}
}
