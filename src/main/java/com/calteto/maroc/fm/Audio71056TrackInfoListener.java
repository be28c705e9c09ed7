/*
 * Handles a TrackInfo result for an AudioItem: it closes dialog 3, stops the track-info timer,
 * fills title and description from the item and artist, album and year from the result, then
 * restarts the timer and shows dialog 2.
 */
package com.calteto.maroc.fm;

final class Audio71056TrackInfoListener
  implements TrackInfoTask.TrackInfoResultListener
{
  final Audio71056 outer;
  final AudioItem item;

  Audio71056TrackInfoListener(Audio71056 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    this.outer.cancelTrackInfoTimer();

    this.outer.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with those three fields left blank.
    if (info != null)
    {
      this.outer.trackInfoArtist = info.getArtist();
      this.outer.trackInfoAlbum = info.getAlbum();
      this.outer.trackInfoYear = info.getYear();
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;

    this.outer.getTrackInfoLayout();
    this.outer.showingTrackInfo = true;
    this.outer.startTrackInfoTimer();
    this.outer.showDialog(2);
  }
}
