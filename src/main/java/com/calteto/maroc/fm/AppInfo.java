package com.calteto.maroc.fm;

import android.content.Context;

/**
 * The app name, used when there is nothing playing to share.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string with that id, or the application label when the id is 0. */
    public static String getDisplayName(Context context, int id) {
        if (id == 0) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(id);
    }
}
