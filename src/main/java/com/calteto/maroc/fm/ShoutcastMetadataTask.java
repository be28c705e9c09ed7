/*
 * Fetches the SHOUTcast /7.html status page for a stream on a background thread and parses its
 * comma-separated body into a StreamMetadata, or returns a negative Integer code.
 * TrackInfoTask.onPostExecute then sends a StreamMetadata to onTrackInfoResultReady and an Integer
 * to onFailure, together with the uri kept here.
 */
package com.calteto.maroc.fm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its SHOUTcast v1 server: the page /7.html holds
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * inside its body. Failure codes: -1 = not a 7.html page, -2 = I/O error, -3 = unparsable.
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String> {

    public ShoutcastMetadataTask(TrackInfoResultListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... streamUris) {
        // Only the first argument is used; it is stored before any return so that onPostExecute
        // can pass it to onFailure.
        uri = streamUris[0];
        final String html;
        try {
            final URL stream = new URL(uri);
            final String page = stream.getProtocol() + "://" + stream.getHost()
                    + (stream.getPort() != -1 ? ":" + stream.getPort() : "") + "/7.html";
            // SHOUTcast v1 serves 7.html to browsers only.
            final HttpURLConnection connection = HttpUtils.openConnection(page, null, "Mozilla/5.0", 15000, 15000);
            try {
                // Any status other than 200, such as 404, counts as "not a 7.html page".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return -1;
                }
                html = read(connection.getInputStream());
            } finally {
                // Disconnecting in finally also runs when reading throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers malformed uris, because MalformedURLException is an IOException, as well as
            // failed connects, reads and the 15 s timeouts.
            return -2;
        }
        final String lower = html.toLowerCase(Locale.US);
        final int body = lower.indexOf("<body>");
        // Tags are matched case-insensitively in the lower-cased copy, and the values are cut from
        // the original text.
        final int end = lower.indexOf("</body>", body);
        if (body < 0 || end < 0) {
            return -1;
        }
        // The song title is the rest of the list and may hold commas.
        final String[] values = html.substring(body + "<body>".length(), end).split(",", 7);
        // "3,1,5" splits into only three fields.
        if (values.length < 7) {
            return -3;
        }
        try {
            // The page order is current, status, peak, max, unique, bitrate, title;
            // "3,1,5,32,2,64,Song" gives status 1, current 3, peak 5, max 32, unique 2, bitrate
            // 64.
            return new StreamMetadata(number(values[1]), number(values[0]), number(values[4]),
                    number(values[2]), number(values[3]), number(values[5]), values[6].trim());
        } catch (NumberFormatException e) {
            // A non-numeric field such as "on" makes the whole page unparsable.
            return -3;
        }
    }

    private static int number(String value) {
        // Trimming lets spaces stand around each number.
        return Integer.parseInt(value.trim());
    }

    private static String read(InputStream in) throws IOException {
        // The body is decoded as UTF-8 whatever charset the server declares.
        final Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            final StringBuilder text = new StringBuilder();
            final char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }
}
