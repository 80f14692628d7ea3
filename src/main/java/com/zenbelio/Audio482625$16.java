package com.zenbelio;

final class Audio482625$16
  implements MetadataFetchTask.SelectionListener
{
  final Audio482625 activity;
  final AudioItem item;

  Audio482625$16(Audio482625 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String streamUri, int code)
  {
    // Only status codes -3 and -1 keep the stream uri in lastBadHtml; other codes are dropped.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = streamUri;
  }
}
