/*
 * Opens the track-info dialog for an item using only the item's own title and description. It
 * removes dialog 3 and schedules the next refresh. It blanks artist, album, year and shoutcast so
 * no earlier track's values remain, then shows dialog 2.
 */
package com.calteto.maroc.fm;

final class Audio70995ShowInfoRunnable implements Runnable {
  final Audio70995 audio;
  final AudioItem item;

  Audio70995ShowInfoRunnable(Audio70995 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.updateShoutcastUI();
    audio.scheduleNextUpdateOfTrackInfoUI();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoUI();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
