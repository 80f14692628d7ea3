/*
 * Fills the owner's track info fields from loaded tags, then swaps the progress dialog for the
 * track info dialog.
 */
package com.zenbelio;

final class TrackInfoCallback implements InfoCallback
{
    final Audio482630 owner;
    final AudioItem item;

    TrackInfoCallback(Audio482630 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackTags tags)
    {
        owner.removeDialog(Audio482630.ProgressDialogId);
        owner.stopTitleBlink();
        owner.trackInfoTitle = item.title;

        // Null tags leave artist, album and year as empty strings rather than null, the same as
        // the tagless path in EmptyTrackInfoRunnable.
        if (tags != null)
        {
            owner.trackInfoArtist = tags.artist;
            owner.trackInfoAlbum = tags.album;
            owner.trackInfoYear = tags.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending task and item are cleared before the dialog opens, so the request counts as
        // finished.
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.showDialog(Audio482630.TrackInfoDialogId);
    }
}
