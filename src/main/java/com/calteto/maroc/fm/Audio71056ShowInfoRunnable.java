/*
 * Shows the track dialog using only the AudioItem's own title and description: it closes dialog 3,
 * restarts the track-info timer, blanks artist, album, year and shoutcast, refreshes the layout,
 * then shows dialog 2.
 */
package com.calteto.maroc.fm;

final class Audio71056ShowInfoRunnable
  implements Runnable
{
  final Audio71056 outer;
  final AudioItem item;

  Audio71056ShowInfoRunnable(Audio71056 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.cancelTrackInfoTimer();
    this.outer.startTrackInfoTimer();

    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;

    this.outer.getTrackInfoLayout();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
