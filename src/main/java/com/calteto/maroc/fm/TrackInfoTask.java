package com.calteto.maroc.fm;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the three track-info tasks. The background part returns a StreamMetadata, a TrackInfo,
 * an Integer (the stream's error code) or null (tags unreadable); the result goes to the listener
 * on the main thread, and nothing is delivered once the task is cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** One listener for the three tasks; each listener takes what its task delivers. */
    public interface TrackInfoResultListener {
        /** The stream's status; null when it could not be had. */
        default void onTrackInfoResultReady(StreamMetadata metadata) {
        }

        /** The stream's status page failed: -1 not a 7.html, -3 unparsable, other negatives I/O. */
        default void onFailure(String uri, int code) {
        }

        /** The file's tags; null when they could not be read. */
        default void onTrackInfo(TrackInfo trackInfo) {
        }
    }

    /** The stream uri, for onFailure. */
    String uri;

    final TrackInfoResultListener listener;

    TrackInfoTask(TrackInfoResultListener listener) {
        this.listener = listener;
    }

    /** The retriever's tags; TrackInfo.empty() when it has none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist == null && album == null && year == null) {
            return TrackInfo.empty();
        }
        return new TrackInfo(artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof StreamMetadata) {
            listener.onTrackInfoResultReady((StreamMetadata) result);
        } else if (result instanceof Integer) {
            listener.onFailure(uri, (Integer) result);
        } else {
            listener.onTrackInfo((TrackInfo) result);
        }
    }
}
