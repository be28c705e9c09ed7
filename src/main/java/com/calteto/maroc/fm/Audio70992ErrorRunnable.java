/*
 * Ends a failed track-info request on Audio70992: run() removes dialog 3, then shows a long toast
 * saying the track info could not be fetched.
 */
package com.calteto.maroc.fm;

import android.widget.Toast;

final class Audio70992ErrorRunnable implements Runnable
{
    final Audio70992 outer;
    
    
    Audio70992ErrorRunnable(final Audio70992 outer)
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
