/*
 * Runs on the IntentService worker thread, one intent at a time. It writes the parcelled map to
 * the named app-private file and broadcasts the outcome.
 */
package com.calteto.maroc.fm;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME (format: AudioCacheMap.write) and
 * answers with SAVED or ERROR, each carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.calteto.maroc.fm.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.calteto.maroc.fm.extra.AUDIO_CACHE");
        // Stays ERROR unless every step succeeds. The reply is sent in every case, including a
        // missing name or map.
        String action = "com.calteto.maroc.fm.AudioCacheSaver.broadcast.ERROR";

        if (fileName != null && fileName.length() > 0 && map != null) {
            try {
                final DataOutputStream out = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                try {
                    map.write(out);
                } finally {
                    // An IOException from close also ends in ERROR, since action is set to SAVED
                    // only after close returns.
                    out.close();
                }
                action = "com.calteto.maroc.fm.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.calteto.maroc.fm.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
