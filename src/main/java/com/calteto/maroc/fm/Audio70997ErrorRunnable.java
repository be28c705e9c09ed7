package com.calteto.maroc.fm;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Audio70997ErrorRunnable
    implements Runnable
{

    final Audio70997 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, com.calteto.maroc.fm.R.string.unable_to_get_track_info, 1).show();
    }

    Audio70997ErrorRunnable(Audio70997 audio70997)
    {
        outer = audio70997;
    }
}
