/*
 * Failure step for Audio71000: removes dialog 3, then shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.calteto.maroc.fm;

import android.widget.Toast;

final class Audio71000ErrorRunnable implements Runnable {
    final Audio71000 owner;

    Audio71000ErrorRunnable(Audio71000 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
