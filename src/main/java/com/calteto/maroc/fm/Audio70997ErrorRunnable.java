/*
 * Audio70997MetadataListener runs this directly on every failure, after it clears the pending task
 * and item. It is not posted to a handler first.
 */
package com.calteto.maroc.fm;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio70997ErrorRunnable
    implements Runnable
{

    /**
     * The activity whose dialog is removed and which is the toast's context.
     */
    final Audio70997 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, com.calteto.maroc.fm.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio70997ErrorRunnable(Audio70997 outer)
    {
        this.outer = outer;
    }
}
