/*
 * Handles a fetched TrackInfo for one item on Audio70996. It removes dialog 3 and fills the
 * screen's title and description from the item, and its artist, album and year from the result. It
 * then refreshes the UI, schedules the next refresh and shows dialog 2.
 */
package com.calteto.maroc.fm;

final class Audio70996TrackInfoListener implements TrackInfoTask.TrackInfoResultListener {
  final Audio70996 audio;
  final AudioItem item;

  Audio70996TrackInfoListener(Audio70996 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.updateShoutcastUI();
    audio.trackInfoTitle = item.title;
    // A null result blanks the three fields, because they live on the shared screen object and
    // would otherwise keep the previous track's values.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.getArtist();
      audio.trackInfoAlbum = trackInfo.getAlbum();
      audio.trackInfoYear = trackInfo.getYear();
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoUI();
    audio.showingTrackInfo = true;
    audio.scheduleNextUpdateOfTrackInfoUI();
    audio.showDialog(2);
  }
}
