/*
 * Receives the loaded tags for one AudioItem and shows them on an Audio482620 activity. It removes
 * dialog 3 and stops the blinking. It fills the activity's trackInfo fields from the item and
 * tags, clears the pending metadata task and track, and opens dialog 2.
 */
package com.zenbelio;

/** Track tags loaded listener */
final class TrackInfoListener implements InfoCallback
{
	final Audio482620 activity;
    final AudioItem item;
	
	TrackInfoListener(Audio482620 audioActivity, AudioItem audioItem)
	{
		activity = audioActivity;
        item = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackTags tags)
	{
		activity.removeDialog(3);
        activity.stopBlinking();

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
        activity.metadataTask = null;
        activity.pendingTrack = null;
        activity.showDialog(2);
	}
}
