package com.calteto.maroc.fm;

final class Audio71056$16
  implements MetadataTask.Listener
{
  final Audio71056 outer;
  final AudioItem item;

  Audio71056$16(Audio71056 paramAudio71056, AudioItem paramAudioItem)
  {
    this.outer = paramAudio71056;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    this.outer.showTrackInfo(this.item, result);
  }

  @Override
  public final void onStatus(String html, int status)
  {
    // Only statuses -3 and -1 keep the page text in lastHtml; every other status is ignored.
    switch (status)
    {
      default:
        break;
      case -3:
      case -1:
        this.outer.lastHtml = html;
    }
  }
}
