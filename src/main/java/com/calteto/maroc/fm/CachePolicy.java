package com.calteto.maroc.fm;

import android.os.Environment;

/**
 * The cache lives on external storage, so every policy comes down to that storage being mounted
 * read-write.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    public static boolean isAllowed() {
        return isStorageAvailable();
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether QUEUED downloads are issued again. */
    public static boolean isAutoDownloadEnabled() {
        return isStorageAvailable();
    }
}
