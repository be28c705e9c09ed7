/*
 * Bridges a track-info request for one AudioItem back to Audio70996: results go to showTrackInfo.
 * Any failure clears trackInfoTask and gettingTrackInfoItem and runs Audio70996ErrorRunnable,
 * which removes dialog 3 and shows a toast.
 */
package com.calteto.maroc.fm;

final class Audio70996MetadataListener implements TrackInfoTask.TrackInfoResultListener {
  final Audio70996 audio;
  final AudioItem item;

  Audio70996MetadataListener(Audio70996 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoResultReady(StreamMetadata result) {
    audio.showTrackInfo(item, result);
  }

  @Override
  public final void onFailure(String message, int code) {
    switch (code) {
      // Code -3 falls through to -1, so both store the message in lastBadHtml; other codes leave
      // it unchanged.
      case -3:

      case -1:
        audio.lastBadHtml = message;
        break;
    }
    // Every failure ends the request: the progress dialog closes with a toast.
    audio.trackInfoTask = null;
    audio.gettingTrackInfoItem = null;
    new Audio70996ErrorRunnable(audio).run();
  }
}
