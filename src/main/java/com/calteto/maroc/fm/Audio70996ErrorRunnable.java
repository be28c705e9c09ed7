/*
 * Ends a failed Audio70996 track-info request by removing dialog 3 and showing a long toast with
 * the unable_to_get_track_info string.
 */
package com.calteto.maroc.fm;

import android.widget.Toast;

final class Audio70996ErrorRunnable implements Runnable {
  final Audio70996 audio;

  Audio70996ErrorRunnable(Audio70996 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
  }
}
