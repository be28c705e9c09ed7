/*
 * Reports a failed track-info request on the Audio70995 screen by closing dialog 3 and showing a
 * long toast.
 */
package com.calteto.maroc.fm;

import android.widget.Toast;

final class Audio70995ErrorRunnable implements Runnable {
  final Audio70995 audio;

  Audio70995ErrorRunnable(Audio70995 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    // Dialog 3 is closed before the toast.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
