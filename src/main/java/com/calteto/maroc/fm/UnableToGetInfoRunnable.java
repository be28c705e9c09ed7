/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, changing no other
 * state of the activity.
 */
package com.calteto.maroc.fm;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    UnableToGetInfoRunnable(Audio70994 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    private final Audio70994 owner;

}// end class UnableToGetInfoRunnable
