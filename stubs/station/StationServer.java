/*
 * Stand-in: a small replacement for the radio station's SHOUTcast server and podcast host, for tests
 * and local runs. It binds 127.0.0.1 and serves one folder of audio files:
 *   GET /stream       live audio looping the folder's files in real time; a listener while connected
 *   GET /7.html       SHOUTcast v1 status computed from its own state:
 *                     <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 *                     UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
 *   GET /files/NAME   one file of the folder
 *   GET /podcast.rss  an RSS 2.0 feed with one item (enclosure) per audio file
 * Alone: java stubs/station/StationServer.java PORT FOLDER
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StationServer {

    /** Listener capacity of /stream (MAXLISTENERS). */
    static final int MAX_LISTENERS = 32;
    /** Bit rate assumed for files whose header is not read (all but WAV), in kbit/s. */
    static final int DEFAULT_KBPS = 128;

    private static final Map<String, String> TYPES = new HashMap<String, String>();

    static {
        TYPES.put("wav", "audio/wav");
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("ogg", "audio/ogg");
        TYPES.put("m4a", "audio/mp4");
        TYPES.put("aac", "audio/aac");
        TYPES.put("flac", "audio/flac");
    }

    private final int requestedPort;
    private final File folder;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;
    private long startMillis;

    private int currentListeners;
    private int peakListeners;
    /** Connected listeners per remote address. */
    private final Map<String, Integer> addresses = new HashMap<String, Integer>();

    public StationServer(int port, File folder) {
        this.requestedPort = port;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        final StationServer station = new StationServer(Integer.parseInt(args[0]), new File(args[1]));
        station.start();
        System.out.println("Station on http://127.0.0.1:" + station.getPort() + "/ serving " + args[1]);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            final Thread thread = new Thread(r, "station");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        startMillis = System.currentTimeMillis();
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** An audio file of the folder, with what its header tells. */
    static final class Track {
        final File file;
        final String type;
        /** Bytes per second, offset of the audio data, bytes per sample frame. */
        int byteRate = DEFAULT_KBPS * 1000 / 8;
        int dataStart;
        int blockAlign = 1;

        Track(File file, String type) throws IOException {
            this.file = file;
            this.type = type;
            if (type.equals("audio/wav")) {
                readWavHeader();
            }
        }

        private void readWavHeader() throws IOException {
            final byte[] h = new byte[(int) Math.min(file.length(), 4096)];
            try (InputStream in = new FileInputStream(file)) {
                int read = 0;
                int n;
                while (read < h.length && (n = in.read(h, read, h.length - read)) > 0) {
                    read += n;
                }
            }
            if (h.length < 12 || !new String(h, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
                return;
            }
            for (int pos = 12; pos + 8 <= h.length; pos += 8 + le(h, pos + 4, 4)) {
                final String id = new String(h, pos, 4, StandardCharsets.US_ASCII);
                if (id.equals("fmt ") && pos + 22 <= h.length) {
                    byteRate = Math.max(1, le(h, pos + 16, 4));
                    blockAlign = Math.max(1, le(h, pos + 20, 2));
                } else if (id.equals("data")) {
                    dataStart = pos + 8;
                    return;
                }
            }
        }

        long durationMillis() {
            return (file.length() - dataStart) * 1000 / byteRate;
        }

        /**
         * For every file except WAV this stays at the default 128, which also goes out as BITRATE
         * in /7.html. A SHOUTcast server reports the bitrate of the stream its source actually
         * sends.
         */
        int kbps() {
            return byteRate * 8 / 1000;
        }
    }

    private static int le(byte[] b, int at, int size) {
        int value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (b[at + i] & 0xff);
        }
        return value;
    }

    /** The folder's audio files by name. */
    List<Track> tracks() throws IOException {
        final List<Track> tracks = new ArrayList<Track>();
        final File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                final String type = typeOf(file.getName());
                if (file.isFile() && type.startsWith("audio/")) {
                    tracks.add(new Track(file, type));
                }
            }
        }
        return tracks;
    }

    private static String typeOf(String name) {
        final String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        final String type = TYPES.get(ext);
        return type != null ? type : "application/octet-stream";
    }

    /**
     * Where the station's loop stands now: {track index, byte offset into its audio data}. The loop
     * runs from start() whether anyone listens or not, like a radio.
     */
    long[] position(List<Track> tracks) {
        long total = 0;
        for (Track track : tracks) {
            total += track.durationMillis();
        }
        long t = total > 0 ? (System.currentTimeMillis() - startMillis) % total : 0;
        for (int i = 0; i < tracks.size(); i++) {
            final Track track = tracks.get(i);
            if (t < track.durationMillis()) {
                final long offset = t * track.byteRate / 1000;
                return new long[] {i, offset - offset % track.blockAlign};
            }
            t -= track.durationMillis();
        }
        return new long[] {0, 0};
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/podcast.rss")) {
                send(exchange, 200, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && path.indexOf('/', 7) < 0
                    && new File(folder, path.substring(7)).isFile()) {
                file(exchange, new File(folder, path.substring(7)));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", typeOf(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = new FileInputStream(file)) {
            final OutputStream out = exchange.getResponseBody();
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    String status() throws IOException {
        final List<Track> tracks = tracks();
        final Track now = tracks.isEmpty() ? null : tracks.get((int) position(tracks)[0]);
        synchronized (this) {
            return "<html><body>" + currentListeners + "," + (running && now != null ? 1 : 0) + ","
                    + peakListeners + "," + MAX_LISTENERS + "," + addresses.size() + ","
                    + (now != null ? now.kbps() : 0) + "," + (now != null ? now.file.getName() : "")
                    + "</body></html>";
        }
    }

    private synchronized boolean join(String address) {
        // The listener limit is fixed at MAX_LISTENERS, 32. A SHOUTcast server reads its limit
        // from its configuration.
        if (currentListeners >= MAX_LISTENERS) {
            return false;
        }
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        final Integer count = addresses.get(address);
        addresses.put(address, count == null ? 1 : count + 1);
        return true;
    }

    private synchronized void leave(String address) {
        currentListeners--;
        final int count = addresses.get(address);
        if (count == 1) {
            addresses.remove(address);
        } else {
            addresses.put(address, count - 1);
        }
    }

    /** Sends the loop from where the station stands, in real time, until the listener leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        final List<Track> tracks = tracks();
        final String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (tracks.isEmpty() || !join(address)) {
            send(exchange, 503, "text/plain", "No stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            final long[] at = position(tracks);
            int i = (int) at[0];
            long offset = at[1];
            exchange.getResponseHeaders().set("Content-Type", tracks.get(i).type);
            // Only icy-name is sent, with no icy-metaint, so no song titles are interleaved into
            // the audio. A SHOUTcast server inserts that metadata when a client asks for it with
            // the Icy-MetaData: 1 request header.
            exchange.getResponseHeaders().set("icy-name", folder.getName());
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            while (running) {
                sendTrack(out, tracks.get(i), offset);
                offset = 0;
                i = (i + 1) % tracks.size();
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the station stopped
        } finally {
            leave(address);
        }
    }

    /** The track's header, then its audio data from the offset, paced at its byte rate. */
    private void sendTrack(OutputStream out, Track track, long offset) throws IOException, InterruptedException {
        try (RandomAccessFile in = new RandomAccessFile(track.file, "r")) {
            final byte[] header = new byte[track.dataStart];
            in.readFully(header);
            out.write(header);
            in.seek(track.dataStart + offset);
            final byte[] buffer = new byte[Math.max(512, track.byteRate / 10)];
            final long started = System.currentTimeMillis();
            long sent = 0;
            int n;
            while (running && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
                sent += n;
                final long wait = started + sent * 1000 / track.byteRate - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        }
    }

    String feed() throws IOException {
        final String base = "http://127.0.0.1:" + getPort();
        final StringBuilder rss = new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n")
                .append("<channel>\n")
                .append("<title>").append(xml(folder.getName())).append("</title>\n")
                .append("<description>Audio files of ").append(xml(folder.getName())).append("</description>\n")
                .append("<language>en</language>\n")
                .append("<link>").append(base).append("/</link>\n");
        for (Track track : tracks()) {
            final String name = track.file.getName();
            rss.append("<item>\n")
                    .append("<title>").append(xml(name.substring(0, name.lastIndexOf('.')))).append("</title>\n")
                    .append("<description>").append(xml(name)).append(", ")
                    .append(track.durationMillis() / 1000).append(" s, ").append(track.kbps())
                    .append(" kbit/s</description>\n")
                    .append("<enclosure url=\"").append(xml(base + encode("/files/" + name)))
                    .append("\" length=\"").append(track.file.length())
                    .append("\" type=\"").append(track.type).append("\"/>\n")
                    .append("</item>\n");
        }
        return rss.append("</channel>\n</rss>\n").toString();
    }

    private static String encode(String path) {
        try {
            return new URI(null, null, path, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(path, e);
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
