/*
 * Runs MediaMetadataRetriever on the first URL passed to the task and returns the tags read by the
 * inherited readTags, or null when the source cannot be opened or read; the retriever is released
 * on every path.
 */
package com.calteto.maroc.fm;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given its URL.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {

    public RemoteMetadataTask(TrackInfoResultListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }
}
