/*
 * Reads tags from the part of a bundled asset that the descriptor's offset and length mark out, on
 * a background thread, using MediaMetadataRetriever. readTags builds the result, and release frees
 * the retriever.
 */
package com.calteto.maroc.fm;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset; the task closes the descriptor.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoResultListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A failed read returns null instead of letting the exception leave the background
            // thread.
            return null;
        } finally {
            // The finally block frees both the retriever and the descriptor, whether the read
            // worked or failed.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
