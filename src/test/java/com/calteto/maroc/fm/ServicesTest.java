package com.calteto.maroc.fm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

/** The services on their own intents, with the host's part from AppHost and a station of their own. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static final String PM = "com.calteto.maroc.fm.Audio70992.PlaylistManager.";
    private static final String PX = "com.calteto.maroc.fm.PlaylistManager.extra.";
    private static final String FD = "com.calteto.maroc.fm.FileDownloader.broadcast.";
    private static final String X = "com.calteto.maroc.fm.extra.";
    private static final String RINGTONE = "com.calteto.maroc.fm.SetRingtoneService.";

    private final List<Intent> received = new ArrayList<Intent>();
    private StationServer station;
    private AppHost host;
    private String base;
    private byte[] tone;

    @Before
    public void start() throws Exception {
        File folder = Files.createTempDirectory("services").toFile();
        tone = Files.readAllBytes(Paths.get("src/main/assets/Audio70992/tone.wav"));
        Files.write(new File(folder, "tone.wav").toPath(), tone);
        station = new StationServer(0, folder);
        station.start();
        base = "http://127.0.0.1:" + station.getPort();
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {PM + "broadcast.PLAYLIST_NOT_LOADED", PM + "broadcast.ERROR",
                PM + "broadcast.PLAYLIST_SAVED", FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED",
                FD + "ERROR", FD + "CANCELLED", RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR"}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stop() {
        station.stop();
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** Starts the intent as the app does and waits for one of the answers. */
    private Intent answer(Intent intent, String... actions) throws Exception {
        host.app.startService(intent);
        host.until(() -> Arrays.stream(actions).anyMatch(a -> last(a) != null));
        return Arrays.stream(actions).map(this::last).filter(i -> i != null).findFirst().get();
    }

    // Audio70992_PlaylistManager

    private Intent manager(String action, String filename) {
        return new Intent(PM + "action." + action, null, host.app, Audio70992_PlaylistManager.class)
                .putExtra(PX + "FILENAME", filename);
    }

    private Intent load(String filename) throws Exception {
        return answer(manager("LOAD", filename), PM + "broadcast.PLAYLIST_NOT_LOADED", PM + "broadcast.ERROR");
    }

    private void writePrivate(String name, String text) throws Exception {
        try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void loadingAMissingFileSaysNotFound() throws Exception {
        Intent reply = load("nothing_here.json");
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
        assertEquals("NOT_FOUND", reply.getStringExtra(PX + "STATUS"));
        assertEquals("nothing_here.json", reply.getStringExtra(PX + "FILENAME"));
    }

    @Test
    public void loadingAMalformedFileSaysErrorLoading() throws Exception {
        writePrivate("garbage.json", "\u0000not a playlist{");
        Intent reply = load("garbage.json");
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
        assertEquals("ERROR_LOADING", reply.getStringExtra(PX + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio70992_PlaylistManager.getStatus(host.app));
        // A fresh header over a broken body fails the same way, not as an empty list.
        received.clear();
        writePrivate("body.json", "{\"header\":{\"time\":" + System.currentTimeMillis() + "},\"items\":7}");
        reply = load("body.json");
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
        assertEquals("ERROR_LOADING", reply.getStringExtra(PX + "STATUS"));
    }

    @Test
    public void savingWithNoPlaylistSaysErrorSaving() throws Exception {
        Audio70992_PlaylistManager.setCurrentPlaylist(null);
        Intent reply = answer(manager("SAVE", "none.json"), PM + "broadcast.ERROR", PM + "broadcast.PLAYLIST_SAVED");
        assertEquals(PM + "broadcast.ERROR", reply.getAction());
        assertEquals("ERROR_SAVING", reply.getStringExtra(PX + "STATUS"));
        assertFalse(new File(host.app.getFilesDir(), "none.json").exists());
    }

    @Test
    public void aCancelAheadOfAnExpandIsReportedOnce() throws Exception {
        Playlist list = new Playlist();
        list.playlistId = "Audio70992/cancelled";
        Audio70992_PlaylistManager.setCurrentPlaylist(list);
        Audio70992_PlaylistManager service = host.service(Audio70992_PlaylistManager.class);
        // The cancel reaches the service while the expand still waits in its queue.
        service.onStartCommand(manager("CANCEL", null), 0, 1);
        service.onStartCommand(manager("EXPAND", "cancelled.json"), 0, 2);
        host.until(() -> last(PM + "broadcast.ERROR") != null);
        Thread.sleep(200);
        host.idle();
        assertEquals(1, received.stream().filter(i -> (PM + "broadcast.ERROR").equals(i.getAction())).count());
        assertEquals("CANCELLED_EXPANDING", last(PM + "broadcast.ERROR").getStringExtra(PX + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio70992_PlaylistManager.getStatus(host.app));
    }

    // FileDownloader

    private Intent download(String uri, String toPath) {
        return new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", uri).putExtra(X + "TO_PATH", toPath);
    }

    private String target() {
        return new File(host.app.getCacheDir(), "download.wav").getAbsolutePath();
    }

    @Test
    public void aStationFileIsDownloadedWithProgress() throws Exception {
        // A cancel for a file that is not downloading is queued like a download, yet is none.
        host.app.startService(new Intent("com.calteto.maroc.fm.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(X + "FROM_URI", base + "/files/other.wav"));
        Intent reply = answer(download(base + "/files/tone.wav", target()).putExtra(X + "AUTOPLAY", true), FD + "DOWNLOADED", FD + "ERROR");
        assertEquals(FD + "DOWNLOADED", reply.getAction());
        assertEquals(target(), reply.getStringExtra(X + "TO_PATH"));
        assertTrue(reply.getBooleanExtra(X + "AUTOPLAY", false));
        assertArrayEquals(tone, Files.readAllBytes(Paths.get(target())));
        Intent progress = last(FD + "PROGRESS");
        assertEquals(tone.length, progress.getLongExtra(X + "PROGRESS_BYTES", -1));
        assertEquals(tone.length, progress.getLongExtra(X + "TOTAL_BYTES", -1));
        assertNull(last(FD + "ERROR"));
    }

    @Test
    public void aMissingFileOrAClosedPortIsAnError() throws Exception {
        Intent reply = answer(download(base + "/files/none.wav", target()), FD + "DOWNLOADED", FD + "ERROR");
        assertEquals(FD + "ERROR", reply.getAction());
        assertFalse(new File(target()).exists());
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        received.clear();
        reply = answer(download("http://127.0.0.1:" + closed + "/files/tone.wav", target()), FD + "DOWNLOADED", FD + "ERROR");
        assertEquals(FD + "ERROR", reply.getAction());
        assertFalse(new File(target()).exists());
    }

    @Test
    public void missingExtrasAreInvalidParameters() throws Exception {
        Intent reply = answer(download(base + "/files/tone.wav", null), FD + "DOWNLOADED", FD + "ERROR");
        assertEquals(FD + "ERROR", reply.getAction());
        assertEquals(host.app.getString(R.string.error_invalid_parameters), reply.getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        Intent intent = download(base + "/7.html", target())
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<String>(Arrays.asList("text/html")));
        Intent reply = answer(intent, FD + "DOWNLOADED", FD + "ERROR");
        assertEquals(FD + "ERROR", reply.getAction());
        assertFalse(new File(target()).exists());
    }

    // AudioCacheService

    @Test
    public void cancellingAStreamDownloadLeavesNoFile() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = base + "/stream";
        assertTrue(cache.download(uri, false, false));
        File file = new File(cache.getLocalPath(uri));
        host.until(() -> cache.getStatus(uri) == CacheItem.CacheItemState.DOWNLOADING && file.exists());
        cache.cancelDownload(uri);
        // The downloader's worker ends the download with its own CANCELLED; nothing may change it after.
        host.until(() -> !file.exists() && received.stream().filter(i -> (FD + "CANCELLED").equals(i.getAction())).count() >= 2);
        Thread.sleep(200);
        host.idle();
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
    }

    // SetRingtoneService

    @Test
    public void theAssetBecomesTheRingtone() throws Exception {
        AudioItem tone = new AudioItem("tone.wav", "Tone", null, AudioItem.TrackType.ASSET);
        Intent intent = new Intent(host.app, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", tone)
                .putExtra(RINGTONE + "AUDIO_FOLDER", "Audio70992").putExtra(RINGTONE + "RINGTONE_TYPE", 1);
        Intent reply = answer(intent, RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        assertEquals(RINGTONE + "RINGTONE_SET", reply.getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }
}
