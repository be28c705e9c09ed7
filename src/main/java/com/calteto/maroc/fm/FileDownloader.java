/*
 * Downloads one URL per queued intent on the IntentService worker thread, either to a given file
 * or into a directory under a name guessed from the URL, and reports each stage through
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED broadcasts keyed by the source URI.
 * onHandleIntent reads the extras and calls downloadFile, which holds a Wi-Fi lock and hands a
 * ProgressReporter to HttpUtils.downloadToFile. Cancellation comes from onStartCommand on the main
 * thread or from onDestroy, which set the shared cancelled flags while the worker thread is busy.
 * ProgressReporter hands the flag back to HttpUtils on every progress callback.
 */
package com.calteto.maroc.fm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * URI of the current download; volatile because the worker thread writes it while
     * onStartCommand on the main thread compares cancel requests against it.
     */
    private volatile String fromUri;
    /**
     * Set by a matching cancel request or by onDestroy; read after downloadFile returns to choose
     * a CANCELLED broadcast over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download, and kept in a field so a cancel request can reach the reporter
     * of the download in progress.
     */
    ProgressReporter progressListener;

    private final class ProgressReporter implements HttpUtils.DownloadListener {
        private String fromUri;
        /**
         * Stays 0 until HttpUtils reports a size through addTotalBytes, so PROGRESS broadcasts
         * sent before that carry a total of 0.
         */
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and true is returned to
            // HttpUtils on each later callback.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, bytesRead, totalBytes);
            }
            return cancelled;
        }

        @Override
        public final void addTotalBytes(long bytes) {
            // Adds rather than assigns, so several reports are summed: 1000 and then 500 give a
            // total of 1500.
            totalBytes += bytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file on success or when an existing file is kept, and null on null
     * arguments or after an IOException that was broadcast as ERROR; an IllegalArgumentException
     * escapes if no filename can be guessed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                                    Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);

        // If the destination is a directory, we need to determine the filename from
        // the url and append it to the destination directory.
        if (toFile.isDirectory()) {
            // URLUtil derives the name from the URL, e.g. a URL ending in /a/song.mp3 gives
            // song.mp3 inside the destination directory.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileName);
        }

        // With overwrite off, an existing file is returned without any network access, and
        // onHandleIntent then still broadcasts DOWNLOADED for it.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager mgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // Without reference counting, the single release in the finally block undoes the
                // acquire.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    uoe.printStackTrace();
                }
            }

            String toPathFinal = toFile.getAbsolutePath();
            broadcastDownloading(fromUri, toPathFinal);

            // The field is set before the connection opens so that a cancel arriving during the
            // transfer reaches this reporter.
            progressListener = new ProgressReporter(fromUri);
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // A null connection writes nothing, yet toFile is still returned and reported as
            // downloaded.
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    // FileNotFoundException is an IOException, so a rejected content type ends in
                    // the catch below and is broadcast as ERROR.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(connection, toFile, progressListener);
            }

            return toFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage());
        } finally {
            // Runs on every exit, including the IllegalArgumentException path, so the lock is not
            // left held.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.calteto.maroc.fm.FileDownloader.broadcast.DOWNLOADING");
        // CATEGORY_DEFAULT is added to every broadcast so receivers whose filters list that
        // category still match.
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", fromUri);
        bcIntent.putExtra("com.calteto.maroc.fm.extra.TO_PATH", toPath);
        sendBroadcast(bcIntent);
    }

    private void broadcastProgress(String fromUri, long progress, long total) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.calteto.maroc.fm.FileDownloader.broadcast.PROGRESS");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", fromUri);
        bcIntent.putExtra("com.calteto.maroc.fm.extra.PROGRESS_BYTES", progress);
        bcIntent.putExtra("com.calteto.maroc.fm.extra.TOTAL_BYTES", total);
        sendBroadcast(bcIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.calteto.maroc.fm.FileDownloader.broadcast.DOWNLOADED");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", fromUri);
        bcIntent.putExtra("com.calteto.maroc.fm.extra.TO_PATH", toPath);
        bcIntent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", autoplay);
        sendBroadcast(bcIntent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.calteto.maroc.fm.FileDownloader.broadcast.ERROR");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", fromUri);
        bcIntent.putExtra("com.calteto.maroc.fm.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(bcIntent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.calteto.maroc.fm.FileDownloader.broadcast.CANCELLED");
        bcIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", fromUri);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(bcIntent);
    }

    @Override
    public void onDestroy() {
        // Flags cancellation so that a download still running reports CANCELLED rather than
        // DOWNLOADED when downloadFile returns.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents have already been acted on in onStartCommand, so the queued copy is
        // dropped here.
        if ("com.calteto.maroc.fm.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.calteto.maroc.fm.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.calteto.maroc.fm.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.calteto.maroc.fm.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.calteto.maroc.fm.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent, and autoplay below defaults to
        // false.
        boolean overwrite = intent.getBooleanExtra("com.calteto.maroc.fm.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File f = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // Cancellation wins even if a file was returned; a null result without cancellation means
        // an ERROR broadcast has already gone out.
        if (cancelled) {
            broadcastCancelled(fromUri);
        } else if (f != null) {
            boolean autoplay = intent.getBooleanExtra("com.calteto.maroc.fm.extra.AUTOPLAY", false);
            broadcastDownloaded(fromUri, f.getAbsolutePath(), autoplay);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel acts at once instead of
        // waiting behind the current download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.calteto.maroc.fm.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.calteto.maroc.fm.extra.FROM_URI");
                // A null URI cancels whatever is running, a non-empty URI must equal the current
                // fromUri, and an empty string cancels nothing.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri))) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri);
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is still queued through super, and onHandleIntent discards it.
        return super.onStartCommand(intent, flags, startId);
    }
}
