/*
 * Robolectric tests of the rules the app's types keep: playlist moves and identity, expanding a
 * podcast feed through a local StationServer, saving and reading a playlist, the kinds of
 * AudioItem, ShoutcastMetadataTask's failure codes against a local HttpServer, and how
 * AudioService completes under each repeat mode. Results of background work reach the main looper,
 * so tests poll while idling it. Only the status-page server outlives a single call, and it is
 * stopped after each test.
 */
package com.calteto.maroc.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import station.StationServer;

/** The rules and error paths the screens' jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer pages;
    /**
     * Volatile because the server's handler thread reads what the test thread writes.
     */
    private volatile int pageStatus;
    private volatile String page;

    @After
    public void stopPages() {
        // Null when the test never started the status-page server.
        if (pages != null) {
            pages.stop(0);
        }
    }

    private static Playlist playlist(String id, String... uris) {
        Playlist playlist = new Playlist();
        playlist.playlistId = id;
        for (String uri : uris) {
            // Each uri doubles as its title, and every item is a remote file.
            playlist.items.add(new AudioItem(uri, uri, null, AudioItem.TrackType.REMOTE_FILE));
        }
        return playlist;
    }

    /**
     * Checks first, then sleeps 20 ms and idles the main looper so that posted results such as
     * onPostExecute can run, failing after 10 s.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void movesStopAtTheEndsUnlessAllTracksRepeat() {
        Playlist list = playlist("p", "a", "b", "c");
        list.setCurrentIndex(2);
        // At the last index a manual next move returns false and leaves the index unchanged.
        assertFalse(list.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertFalse(list.moveToPrevious());
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from 0 wraps to 2 and next from 2 wraps to 0.
        assertTrue(list.moveToPrevious());
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void sameIdSameOrderAndEqualAreThreeRules() {
        Playlist list = playlist("p", "a", "b");
        Playlist sameIdOtherItems = playlist("p", "b", "a");
        Playlist otherIdSameItems = playlist("q", "a", "b");
        // isSamePlaylist goes by id and sharesOrderWith by item order; equalsPlaylist holds only
        // when both match.
        assertTrue(list.isSamePlaylist(sameIdOtherItems));
        assertFalse(list.sharesOrderWith(sameIdOtherItems));
        assertFalse(list.equalsPlaylist(sameIdOtherItems));
        assertFalse(list.isSamePlaylist(otherIdSameItems));
        assertTrue(list.sharesOrderWith(otherIdSameItems));
        assertFalse(list.equalsPlaylist(otherIdSameItems));
        assertTrue(list.equalsPlaylist(playlist("p", "a", "b")));
        assertFalse(list.isSamePlaylist(null));
        assertFalse(list.equalsPlaylist(null));
    }

    private static Playlist expand(Playlist.PlaylistExpander expander, String feed) {
        // The feed sits between an asset and a live stream on port 1, so the test can see where
        // its episodes land; getPlaylist is null when expansion fails.
        return expander.expand(new String[] {"tone.wav", feed, "http://127.0.0.1:1/stream"},
                new String[] {"Tone", "Podcast", "Live"}, new String[] {"", "", ""},
                new String[] {"asset", "podcast_feed", "live_stream"}).getPlaylist();
    }

    @Test
    public void expandingPutsTheFeedsEpisodesInItsPlaceOrGivesNull() throws Exception {
        File folder = Files.createTempDirectory("rules").toFile();
        // The files are created b first, yet the expected playlist lists a before b.
        for (String name : new String[] {"b.wav", "a.wav"}) {
            Files.copy(Paths.get("src/main/assets/Audio70992/tone.wav"), new File(folder, name).toPath());
        }
        // Port 0 lets the server pick a free port, which getPort then reports.
        StationServer station = new StationServer(0, folder);
        station.start();
        String base = "http://127.0.0.1:" + station.getPort();
        try {
            Playlist list = expand(new Playlist.PlaylistExpander("Audio70992/playlist_1", "Rules"), base + "/podcast.rss");
            List<String> uris = new ArrayList<String>();
            for (int i = 0; i < list.size(); i++) {
                uris.add(list.getItem(i).uri);
            }
            // The feed entry is replaced in place by its two episodes, and the neighbouring items
            // keep their uris.
            assertEquals(Arrays.asList("tone.wav", base + "/files/a.wav", base + "/files/b.wav", "http://127.0.0.1:1/stream"), uris);
            assertEquals("a", list.getItem(1).title);
            assertEquals(AudioItem.TrackType.REMOTE_FILE, list.getItem(2).trackType);
            // Assets are looked up in the folder named by the id.
            assertEquals("Audio70992", list.folder);

            // An unknown feed path gives null instead of a playlist without episodes.
            assertNull(expand(new Playlist.PlaylistExpander("p", "Rules"), base + "/missing.rss"));
        } finally {
            station.stop();
        }
        // Closing the socket frees a port that nothing listens on, so the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertNull(expand(new Playlist.PlaylistExpander("p", "Rules"), "http://127.0.0.1:" + closed.getLocalPort() + "/podcast.rss"));
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("p", "Rules");
        // Cancelled before expanding, the expander returns null.
        cancelled.cancel();
        assertNull(expand(cancelled, "http://127.0.0.1:1/podcast.rss"));
    }

    @Test
    public void aSavedPlaylistReadsBackWithItsItemsAndModes() throws Exception {
        Playlist saved = playlist("Audio70992/playlist_1", "http://127.0.0.1:1/files/a.wav");
        saved.items.add(new AudioItem("tone.wav", "Tone", "Call tone", AudioItem.TrackType.ASSET));
        saved.items.get(0).artist = "The Band";
        saved.playlistName = "Rules";
        saved.shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Taken before writing, so the stored timestamp must lie between this value and the time
        // of the check.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).write(context, "rules.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Reads the header alone, which fills timestampMillis, before createPlaylist builds the
        // items.
        loader.readHeader(context, "rules.json");
        assertTrue(loader.timestampMillis >= before && loader.timestampMillis <= System.currentTimeMillis());
        Playlist read = loader.createPlaylist(context);
        assertTrue(read.equalsPlaylist(saved));
        assertEquals("Rules", read.playlistName);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
        assertEquals("The Band", read.getItem(0).artist);
        // The remote item comes back as REMOTE_FILE and the asset as ASSET, so the track type
        // survives the file.
        assertEquals(AudioItem.TrackType.REMOTE_FILE, read.getItem(0).trackType);
        assertEquals("Call tone", read.getItem(1).description);
        assertEquals(AudioItem.TrackType.ASSET, read.getItem(1).trackType);
    }

    @Test
    public void eachKindOfItemAnswersItsOwnQuestions() {
        // hasShareableUri, isDownloadable, isAsset, isLiveStream
        Object[][] kinds = {
            {new AudioItem("http://127.0.0.1:1/stream", "", "", AudioItem.TrackType.LIVE_STREAM), true, false, false, true},
            {new AudioItem("https://127.0.0.1:1/files/a.wav", "", "", AudioItem.TrackType.REMOTE_FILE), true, true, false, false},
            {new AudioItem("tone.wav", "", "", AudioItem.TrackType.ASSET), false, false, true, false},
            {new AudioItem("http://127.0.0.1:1/podcast.rss", "", "", AudioItem.TrackType.PODCAST_FEED), true, true, false, false},
        };
        for (Object[] kind : kinds) {
            AudioItem item = (AudioItem) kind[0];
            // The row's uri is the failure message; subList(1, 5) holds that row's four expected
            // answers.
            assertEquals(item.uri, Arrays.asList(kind).subList(1, 5),
                    Arrays.asList(item.hasShareableUri(), item.isDownloadable(), item.isAsset(), item.trackType.isLiveStream()));
        }
    }

    @Test
    public void sameTrackIsByUriAndNullSafe() {
        AudioItem a = new AudioItem("tone.wav", "One", null, AudioItem.TrackType.ASSET);
        // Titles differ, so sameness rests on the uri.
        assertTrue(AudioItem.areSameTrack(a, new AudioItem("tone.wav", "Other", null, AudioItem.TrackType.ASSET)));
        assertTrue(AudioItem.areSameTrack(null, null));
        assertFalse(AudioItem.areSameTrack(a, null));
        assertFalse(AudioItem.areSameTrack(null, a));
        // Two empty() results never count as the same track.
        assertFalse(AudioItem.areSameTrack(AudioItem.empty(), AudioItem.empty()));
    }

    /** Starts a server answering every request with the current page; returns a stream uri on it. */
    private String startPages() throws IOException {
        // Port 0 picks a free port, and the root context answers every path, 7.html included.
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/", exchange -> {
            // Status and page are read on every request, so one server serves each case in turn.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(pageStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        pages.start();
        // The task drops this /stream path and asks for /7.html on the same host and port.
        return "http://127.0.0.1:" + pages.getAddress().getPort() + "/stream";
    }

    /** What onFailure got for the stream with this status page: the uri and the code. */
    private List<Object> failure(String stream, int status, String html) throws Exception {
        // Set before execute so that the handler thread sees them on its next request.
        pageStatus = status;
        page = html;
        List<Object> got = new ArrayList<Object>();
        new ShoutcastMetadataTask(new TrackInfoTask.TrackInfoResultListener() {
            @Override
            public void onFailure(String uri, int code) {
                got.addAll(Arrays.asList(uri, code));
            }

            // A page that parses by mistake also ends the wait and then fails the comparison,
            // instead of timing out.
            @Override
            public void onTrackInfoResultReady(StreamMetadata metadata) {
                got.add(metadata);
            }
        }).execute(stream);
        waitFor(() -> !got.isEmpty());
        return got;
    }

    @Test
    public void statusPageFailuresGiveTheirCodeWithTheStreamUri() throws Exception {
        String stream = startPages();
        // A 200 page without a body tag gives -1, as does a 404 status.
        assertEquals(Arrays.asList(stream, -1), failure(stream, 200, "<html><head><title>Radio</title></head></html>"));
        assertEquals(Arrays.asList(stream, -1), failure(stream, 404, "Not found"));
        // Three fields give -3, and a non-numeric "on" field also gives -3.
        assertEquals(Arrays.asList(stream, -3), failure(stream, 200, "<html><body>3,1,5</body></html>"));
        assertEquals(Arrays.asList(stream, -3), failure(stream, 200, "<html><body>3,on,5,32,2,64,Song</body></html>"));
    }

    /** Plays the last of three remote files with the repeat mode and lets it complete. */
    private AudioService completeTheLast(Playlist.RepeatMode mode) {
        // Every file lasts 1000 ms, so 1050 ms of looper time is enough for the track to complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Built directly without AppHost, so only onStartCommand runs.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist list = playlist("p", "http://127.0.0.1:1/files/a.wav", "http://127.0.0.1:1/files/b.wav", "http://127.0.0.1:1/files/c.wav");
        list.repeatMode = mode;
        service.setPlaylist(list);
        // Index 2 is the last of the three tracks.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", 2), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(2, list.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050));
        return service;
    }

    @Test
    public void completionStopsWrapsOrRepeatsByTheRepeatMode() {
        AudioService off = completeTheLast(Playlist.RepeatMode.OFF);
        // With OFF, completing the last track stops playback.
        assertEquals(AudioService.PlaybackState.Stopped, off.getPlaybackState());
        AudioService all = completeTheLast(Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.isPlaying());
        assertEquals(0, all.getCurrentPlaylist().getCurrentIndex());
        // ALL_TRACKS wraps to index 0 and plays that same item instance.
        assertSame(all.getCurrentPlaylist().getItem(0), all.getCurrentItem());
        AudioService one = completeTheLast(Playlist.RepeatMode.ONE_TRACK);
        assertTrue(one.isPlaying());
        // ONE_TRACK keeps index 2.
        assertEquals(2, one.getCurrentPlaylist().getCurrentIndex());
        // Started again, not left at its end.
        assertTrue(one.getCurrentPosition() < 500);
    }

    @Test
    public void timesAreMinutesAndSeconds() {
        // 61000 ms is 61 s, shown as 1:01, and a negative time is clamped to 0:00.
        assertEquals("1:01", TimeFormatter.formatTime(61000));
        assertEquals("0:00", TimeFormatter.formatTime(-5000));
    }
}
