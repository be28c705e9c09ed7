package com.calteto.maroc.fm;

final class Audio71056MetadataListener
  implements TrackInfoTask.TrackInfoResultListener
{
  final Audio71056 outer;
  final AudioItem item;

  Audio71056MetadataListener(Audio71056 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfoResultReady(StreamMetadata result)
  {
    this.outer.showTrackInfo(this.item, result);
  }

  @Override
  public final void onFailure(String html, int status)
  {
    // Only statuses -3 and -1 keep the page text in lastHtml.
    switch (status)
    {
      default:
        break;
      case -3:
      case -1:
        this.outer.lastHtml = html;
    }
    // Every failure ends the request: the progress dialog closes with a toast.
    this.outer.infoTask = null;
    this.outer.pendingInfoItem = null;
    new Audio71056ErrorRunnable(this.outer).run();
  }
}
