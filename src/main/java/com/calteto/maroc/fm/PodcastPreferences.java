package com.calteto.maroc.fm;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** There is only the streaming player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
