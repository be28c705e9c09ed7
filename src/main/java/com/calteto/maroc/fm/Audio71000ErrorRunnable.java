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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
