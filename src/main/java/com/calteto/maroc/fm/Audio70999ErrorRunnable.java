package com.calteto.maroc.fm;

import android.widget.Toast;

final class Audio70999ErrorRunnable implements Runnable {
    final Audio70999 this$0;

    Audio70999ErrorRunnable(final Audio70999 this$0) {
        this.this$0 = this$0;
    }
    
    /**
     * Removes dialog 3 and shows a long toast when no track info is available.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
