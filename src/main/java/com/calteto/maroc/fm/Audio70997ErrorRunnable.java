package com.calteto.maroc.fm;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Audio70997ErrorRunnable
    implements Runnable
{

    final Audio70997 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, com.calteto.maroc.fm.R.string.unable_to_get_track_info, 1).show();
    }

    Audio70997ErrorRunnable(Audio70997 audio70997)
    {
        this$0 = audio70997;
    }
}
