/*
 * Removes dialog 3 from the given Audio70999, then shows the unable_to_get_track_info message on
 * it as a long toast.
 */
package com.calteto.maroc.fm;

import android.widget.Toast;

final class Audio70999ErrorRunnable implements Runnable {
    final Audio70999 outer;

    Audio70999ErrorRunnable(final Audio70999 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
