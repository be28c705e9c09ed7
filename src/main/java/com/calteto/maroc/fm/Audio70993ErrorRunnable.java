/*
 * Ends a failed track-info request on Audio70993: run() removes dialog 3 and then shows a long
 * toast that track info is unavailable.
 */
package com.calteto.maroc.fm;

import android.widget.Toast;

final class Audio70993ErrorRunnable implements Runnable
{
    final Audio70993 outer;
    
    
    Audio70993ErrorRunnable(final Audio70993 outer)
    {
        this.outer = outer;
    }

    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
