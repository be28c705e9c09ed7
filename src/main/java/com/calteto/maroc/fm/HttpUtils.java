package com.calteto.maroc.fm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

public final class HttpUtils {

    /**
     * Told the running total of bytes read after each chunk; returning true stops the download.
     */
    public interface DownloadListener {
        boolean onProgress(long bytesRead);

        void addTotalBytes(long bytes);
    }

    private HttpUtils() {
    }

    /**
     * An unconnected GET with the given headers (null = not sent) and timeouts. Never null: a url
     * that is not http(s) throws.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectMs, int readMs) throws IOException {
        final URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP url: " + url);
        }
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        return (HttpURLConnection) connection;
    }

    /**
     * True when the response's Content-Type, without its parameters, is one of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection,
                                                     Collection<String> unacceptableTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        type = type.split(";", 2)[0].trim();
        for (String unacceptable : unacceptableTypes) {
            if (type.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to the file. On cancel (the listener returns true) the partial file
     * is deleted and the call returns normally; on an error it is deleted and the error thrown.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener)
            throws IOException {
        boolean complete = false;
        final InputStream in = connection.getInputStream();
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                listener.addTotalBytes(connection.getContentLength());
                final byte[] buffer = new byte[8192];
                long bytesRead = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    if (listener.onProgress(bytesRead)) {
                        return;
                    }
                }
                complete = true;
            } finally {
                out.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            in.close();
            connection.disconnect();
        }
    }
}
