/*
 * Runs once track tags have loaded: it closes dialog 3 and stops the blinking, then fills the
 * activity's track-info fields from the item and tags and shows dialog 2 with them. The shoutcast
 * text is always blanked here.
 */
package com.zenbelio;

final class Audio482625$17
  implements InfoCallback
{
  final Audio482625 activity;
  final AudioItem item;

  Audio482625$17(Audio482625 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackTags tags)
  {
    this.activity.removeDialog(3);
    this.activity.stopBlinking();
    this.activity.trackInfoTitle = this.item.title;
    // Null tags blank the artist, year and album, so values from an earlier track never remain.
    if (tags != null)
    {
      this.activity.trackInfoArtist = tags.artist;
      this.activity.trackInfoYear = tags.year;
      this.activity.trackInfoAlbum = tags.album;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoAlbum = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // Task and pending item are cleared before dialog 2 opens, so no lookup is left outstanding.
    this.activity.currentTask = null;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }
}
