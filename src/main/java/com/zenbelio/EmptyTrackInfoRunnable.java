/*
 * Shows the track info dialog for an item without tags: it closes the progress dialog, stops the
 * title blink, clears the pending task, fills title and description from the item, leaves artist,
 * album, year and stream fields empty, resets scrolling and opens the dialog.
 */
package com.zenbelio;

final class EmptyTrackInfoRunnable implements Runnable
{
    final Audio482630 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio482630 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio482630.ProgressDialogId);
        owner.stopTitleBlink();
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio482630.TrackInfoDialogId);
    }
}
