/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras, and setSound picks the public folder and file name and fills the
 * MediaStore columns. From Android 10 it writes through a stream from MediaStore; below that it
 * writes a file directly and then inserts a row. open chooses where the bytes come from. Missing
 * items, live streams and I/O or permission failures all end in the ERROR broadcast.
 */
package com.calteto.maroc.fm;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or
 * 4, the RingtoneManager types). The track (an asset under AUDIO_FOLDER, a local file or a remote
 * url) is copied to the matching public folder, added to MediaStore and made the default. Answers
 * with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra, the type defaults to the ringtone.
        final int type = intent.getIntExtra("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        boolean set = false;

        // A missing item or uri, or a live stream, skips the copy and is answered with ERROR.
        if (item != null && item.uri != null && !item.trackType.isLiveStream()) {
            try {
                set = setSound(item, folder, type);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
        }

        final Intent reply = new Intent(set ? "com.calteto.maroc.fm.SetRingtoneService.RINGTONE_SET"
                : "com.calteto.maroc.fm.SetRingtoneService.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(reply);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including an unexpected value, uses the
        // ringtones folder.
        final String dirName = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // Drops any query or fragment, keeps the last path segment and replaces unsafe characters,
        // e.g. "/music/My Song.mp3?t=1" gives "My_Song.mp3".
        String name = item.uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Guessed from the file extension; an unknown extension gives null, and audio/mpeg is used
        // instead.
        final String mimeType = URLConnection.guessContentTypeFromName(name);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // For each of the three known types, exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        final ContentResolver resolver = getContentResolver();
        final Uri soundUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore makes the file in the public folder and hands out its stream.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            // The row is created before any bytes are written; a null uri means MediaStore refused
            // it, and the method returns false.
            soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null) {
                return false;
            }
            try {
                final InputStream in = open(item, folder);
                final OutputStream out;
                try {
                    out = resolver.openOutputStream(soundUri);
                } catch (IOException | RuntimeException e) {
                    in.close();
                    throw e;
                }
                copy(in, out);
            } catch (IOException | RuntimeException e) {
                // Any failure after the insert deletes the row so no empty or partial entry stays
                // behind, then rethrows to onHandleIntent.
                resolver.delete(soundUri, null, null);
                throw e;
            }
        } else {
            final File dir = Environment.getExternalStoragePublicDirectory(dirName);
            // The result is not checked; a folder that cannot be made shows up as a failure of the
            // FileOutputStream below.
            dir.mkdirs();
            // A file of the same name already in the folder is overwritten.
            final File file = new File(dir, name);
            final InputStream in = open(item, folder);
            final OutputStream out;
            try {
                out = new FileOutputStream(file);
            } catch (IOException | RuntimeException e) {
                in.close();
                throw e;
            }
            copy(in, out);
            // Below Android 10, the row points to the file by its absolute path.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // A row left from an earlier copy of the same file is replaced.
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null) {
                return false;
            }
        }
        // Makes the new entry the default for the chosen type. A SecurityException thrown here is
        // caught in onHandleIntent and answered with ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Checked in order: an asset, whose path gets the folder prefix when one is given (folder
        // "a" and uri "b.mp3" give "a/b.mp3"), then an absolute file path, and anything else is
        // fetched over HTTP.
        if (item.isAsset()) {
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        }
        if (item.uri.startsWith("/")) {
            return new FileInputStream(item.uri);
        }
        return HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Closes out and then in, each in its own finally, so both are closed even when reading,
        // writing or the first close fails. Callers hand over ownership of both streams.
        try {
            try {
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
