package com.zenbelio;

final class Audio482625$18
  implements Runnable
{
  final Audio482625 activity;
  final AudioItem item;

  Audio482625$18(Audio482625 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same steps as the tags callback but with every tag field blank; only title and description
    // come from the item.
    this.activity.removeDialog(3);
    this.activity.stopBlinking();
    this.activity.currentTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
