/*
 * Closes dialog 3 on the outer Audio71056 and shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.calteto.maroc.fm;

import android.widget.Toast;

final class Audio71056ErrorRunnable
  implements Runnable
{
  final Audio71056 outer;

  Audio71056ErrorRunnable(Audio71056 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
