/*
 * Each request runs on the IntentService worker thread. It reads the cache map from the named
 * private file and broadcasts the result, so callers listen for the two actions and get no return
 * value.
 */
package com.calteto.maroc.fm;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map from the app-private file FILENAME (format: AudioCacheMap.write) and answers with
 * LOADED (+ AUDIO_CACHE, an empty map when the file does not exist yet) or ERROR, each carrying
 * FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.calteto.maroc.fm.extra.FILENAME");
        AudioCacheMap map = null;

        // A null or empty name skips the read and leaves map null, which leads to an ERROR reply.
        if (fileName != null && fileName.length() > 0) {
            try {
                final DataInputStream in = new DataInputStream(
                        new BufferedInputStream(openFileInput(fileName)));
                try {
                    map = AudioCacheMap.read(in);
                } finally {
                    // Closing in finally releases the file even when the read throws. A failure to
                    // close goes to the IOException handler below.
                    in.close();
                }
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            } catch (IOException e) {
                // Bad data leaves map null and gives ERROR. A close failure after a good read
                // still reports LOADED, because map is already set.
                e.printStackTrace();
            }
        }

        final Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is sent back in both replies, so a receiver can tell which file the answer is
        // about.
        reply.putExtra("com.calteto.maroc.fm.extra.FILENAME", fileName);
        if (map != null) {
            reply.setAction("com.calteto.maroc.fm.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.calteto.maroc.fm.extra.AUDIO_CACHE", map);
        } else {
            reply.setAction("com.calteto.maroc.fm.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }
}
