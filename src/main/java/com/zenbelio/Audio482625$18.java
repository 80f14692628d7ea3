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
    // Same steps as the tags callback but with every tag field blank; only name and location come
    // from the item.
    this.activity.removeDialog(3);
    Audio482625.access$5300(this.activity);
    Audio482625.access$5500(this.activity);
    this.activity.infoName = this.item.name;
    this.activity.infoArtist = "";
    this.activity.infoTitle = "";
    this.activity.infoAlbum = "";
    this.activity.infoComment = "";
    this.activity.infoLocation = this.item.location;
    Audio482625.access$5100(this.activity);
    this.activity.showTrackInfo = true;
    this.activity.showDialog(2);
  }
}
