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
  public final void onInfo(TrackTags tags)
  {
    // Dialog 3 is removed first, and dialog 2 is shown only after all info fields are set.
    this.activity.removeDialog(3);
    Audio482625.access$5300(this.activity);
    this.activity.infoName = this.item.name;
    // Null tags blank the artist, title and album, so values from an earlier track never remain.
    if (tags != null)
    {
      this.activity.infoArtist = tags.artist;
      this.activity.infoTitle = tags.title;
      this.activity.infoAlbum = tags.album;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoTitle = "";
      this.activity.infoAlbum = "";
    }
    this.activity.infoComment = "";
    this.activity.infoLocation = this.item.location;
    Audio482625.access$5100(this.activity);
    this.activity.showTrackInfo = true;
    Audio482625.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
