/*
 * Runs one set of Robolectric tests against each of ten activity classes, named in screens() and
 * opened through AppHost after a Station is started. open() waits until the screen's RecyclerView
 * holds six rows and lets the action bar menu be built. Each test then drives the screen with view
 * clicks, menu items, row context menus and managed dialogs, and checks the result on
 * AudioService, AudioCacheService, shared preferences, toasts or files in the app's files dir. The
 * helpers closeScreen and reopen replace screen and tracks, so a test must read those fields again
 * after calling them. The station is stopped in close(); some tests stop it earlier to reach
 * failure paths.
 */
package com.calteto.maroc.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

/** The jobs every screen does, each screen through its own code, opened from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The "{0}" pattern labels each run with the screen name; each inner array becomes the single
     * constructor argument.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each string must be the simple name of an Activity subclass in com.calteto.maroc.fm,
        // because open() builds the class from it; it also prefixes that screen's resource names,
        // file names and PlaylistManager preference file.
        return Arrays.asList(new Object[][] {{"Audio70992"}, {"Audio70993"}, {"Audio70994"}, {"Audio70995"}, {"Audio70996"}, {"Audio70997"}, {"Audio70998"}, {"Audio70999"}, {"Audio71000"}, {"Audio71056"}});
    }

    private final String name;
    /**
     * These four fields are set afresh by open() before every test.
     */
    private StationServer station;
    private AppHost host;
    private Activity screen;
    private RecyclerView tracks;
    /**
     * Taken from host before the screen is opened; tests read playback state, current item and
     * playlist from this instance.
     */
    private AudioService service;

    public ScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        // Started before the screen so the first open can reach the station; close() stops the
        // server returned here.
        station = Station.start();
        host = new AppHost();
        service = host.service(AudioService.class);
        // Class.forName fails with ClassNotFoundException for an unknown name, and asSubclass with
        // ClassCastException for a class that is not an Activity, so a bad name fails in setup.
        screen = host.open(Class.forName("com.calteto.maroc.fm." + name).asSubclass(Activity.class));
        // The cast requires R.id.recycler to be a RecyclerView in every screen's layout.
        tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        // The feed's three episodes follow the stream, the file and the asset.
        host.until(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() == 6);
        // The action bar's menu is made on the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @After
    public void close() {
        // station is null only when Station.start() threw; tests that stopped the station
        // themselves reach stop() a second time here.
        if (station != null) {
            station.stop();
        }
    }

    private AudioItem row(int position) {
        // getItem returns the adapter's own AudioItem, which controlsDriveTheService compares by
        // identity with the service's current item.
        return ((PlaylistAdapter) tracks.getAdapter()).getItem(position);
    }

    private void tapRow(int position) {
        // A RecyclerView creates no row holders until it is measured and laid out; without these
        // two calls findViewHolderForAdapterPosition returns null and the click throws. The
        // 2000-pixel height leaves room for the rows the tests tap.
        tracks.measure(0, 0);
        tracks.layout(0, 0, 480, 2000);
        tracks.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private void click(int id) throws Exception {
        // host.idle() runs the work the click posts, so assertions see its effect.
        screen.findViewById(id).performClick();
        host.idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void waitForState(AudioService.PlaybackState state) throws Exception {
        host.until(() -> service.getPlaybackState() == state);
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        // getIdentifier returns 0 for a missing resource, and getString(0) then throws, so a
        // screen without its own title string fails here and not at the equality check.
        int titleId = screen.getResources().getIdentifier(name + "_activity_title", "string", screen.getPackageName());
        assertEquals(screen.getString(titleId), screen.getTitle().toString());
        String[] titles = screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name + "_track_titles", "array", screen.getPackageName()));
        // Rows 0 to 2 are the screen's own titled tracks; row 3 is the first feed episode, whose
        // URI is built on Station.PORT.
        assertEquals(titles[0], row(0).title);
        assertEquals(titles[1], row(1).title);
        assertEquals(titles[2], row(2).title);
        assertEquals("http://127.0.0.1:" + Station.PORT + "/files/episode-1.wav", row(3).uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // android.R.id.home is the Up button of the action bar.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // A screen left before its player connects keeps no binding either.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        // The activity is stopped right after start, without idling the main looper in between.
        Robolectric.buildActivity(screen.getClass()).create().start().stop();
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        tapRow(2);
        waitForState(AudioService.PlaybackState.Playing);
        assertEquals(row(2).uri, service.getCurrentItem().uri);
        assertEquals(row(2).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsDriveTheService() throws Exception {
        // Row 1 is chosen so that next moves to row 2 and prev back to row 1, both inside the
        // list.
        tapRow(1);
        waitForState(AudioService.PlaybackState.Playing);
        click(R.id.pause);
        waitForState(AudioService.PlaybackState.Paused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        waitForState(AudioService.PlaybackState.Playing);
        click(R.id.next);
        // == checks identity: the service must hold the same AudioItem object the adapter returns.
        host.until(() -> service.getCurrentItem() == row(2) && service.isPlaying());
        click(R.id.prev);
        host.until(() -> service.getCurrentItem() == row(1) && service.isPlaying());
        // Stop is an options menu item, not a view, so it goes through clickMenuItem and needs its
        // own host.idle().
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.idle();
        waitForState(AudioService.PlaybackState.Stopped);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarAndTimesFollowTheService() throws Exception {
        tapRow(1);
        waitForState(AudioService.PlaybackState.Playing);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        host.until(() -> seekBar.getMax() == AppHost.DURATION);
        // The seek bar's maximum equals AppHost.DURATION and the total reads "1:00", so the screen
        // formats milliseconds as m:ss; seeking to 30000 ms gives 30 s and so "0:30".
        assertEquals("1:00", text(R.id.time_total));
        service.seekTo(30000);
        host.until(() -> seekBar.getProgress() == 30000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void elapsedTimeBlinksOnlyWhilePaused() throws Exception {
        tapRow(1);
        waitForState(AudioService.PlaybackState.Playing);
        View elapsed = screen.findViewById(R.id.time_current);
        boolean blinked = false;
        // Four 500 ms steps cover two seconds; while playing, every sample must be VISIBLE.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            blinked |= elapsed.getVisibility() != View.VISIBLE;
        }
        assertTrue("no blinking while playing", !blinked);
        click(R.id.pause);
        waitForState(AudioService.PlaybackState.Paused);
        // -1 matches no View visibility constant (VISIBLE, INVISIBLE, GONE), so it marks that no
        // sample was taken yet. The first sample becomes the baseline and any later sample that
        // differs counts as a blink; blinked enters this loop false, as the assertion above
        // proved.
        int first = -1;
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (first == -1) {
                first = elapsed.getVisibility();
            } else {
                blinked |= elapsed.getVisibility() != first;
            }
        }
        assertTrue("blinks while paused", blinked);
    }

    @Test
    public void shuffleAndRepeatModesAreToastedAndKept() throws Exception {
        // This preference file name is the same for every screen, unlike the PlaylistManager file,
        // which carries the screen name.
        android.content.SharedPreferences prefs = screen.getSharedPreferences("com.calteto.maroc.fm.AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
        // Each tap moves repeat one step: the first to the current song, the second to all songs,
        // which is stored as "ALL_TRACKS".
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", ""));
        // The menu items set both modes straight to off, checked through the same preferences.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", ""));
        assertEquals("OFF", prefs.getString("REPEAT_MODE", ""));
    }

    @Test
    public void shareSendsTheNowPlayingTextWithTheLink() throws Exception {
        tapRow(1);
        waitForState(AudioService.PlaybackState.Playing);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The started intent can be a chooser: when it carries EXTRA_INTENT, the inner intent is
        // taken; otherwise the next started activity is read. A chooser wrapping the ACTION_SEND
        // intent is resolved in one pass.
        while (share != null && !Intent.ACTION_SEND.equals(share.getAction())) {
            share = share.hasExtra(Intent.EXTRA_INTENT) ? (Intent) share.getParcelableExtra(Intent.EXTRA_INTENT) : shadowOf(screen).getNextStartedActivity();
        }
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(row(1).title));
        // Audio70994 appends the link of local items only (its isLocal(), kept as it is).
        if (!"Audio70994".equals(name)) {
            assertTrue(text, text.endsWith(row(1).uri));
        }
    }

    @Test
    public void goToCurrentTrackAnswers() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Nothing has been played on the freshly opened screen, so there is no current track to go
        // to.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private String file(String suffix) {
        // For example, "_playlist.json" on Audio70992 gives "Audio70992_playlist.json".
        return name + suffix;
    }

    private String managerStatus() {
        // Returns "" while the screen's manager has stored no status.
        return screen.getSharedPreferences("com.calteto.maroc.fm." + name + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", "");
    }

    private void closeScreen() {
        // host.screen drives the activity through pause, stop and destroy; idle then runs the work
        // those callbacks posted.
        host.screen.pause().stop().destroy();
        host.idle();
    }

    private Activity reopen() throws Exception {
        // Opens a new instance of the same screen class; tracks must be looked up again because
        // the old view belongs to the old activity.
        screen = host.open(screen.getClass());
        tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        return screen;
    }

    @Test
    public void firstOpenExpandsTheFeedAndSavesTheList() throws Exception {
        // Rows 3, 4 and 5 hold the feed's episodes in order, so row 4 is episode-2.
        assertEquals("episode-2", row(4).title);
        host.until(() -> new File(screen.getFilesDir(), file("_playlist.json")).exists());
    }

    @Test
    public void aFreshSavedListIsLoadedWithoutTheStation() throws Exception {
        // The station is stopped only after the list file exists, so on reopen the six rows cannot
        // come from the feed.
        host.until(() -> new File(screen.getFilesDir(), file("_playlist.json")).exists());
        station.stop();
        closeScreen();
        reopen();
        host.until(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() == 6);
        assertEquals("episode-1", row(3).title);
    }

    /** The save time in the list's file; 0 while it is missing or being written. */
    private static long savedTime(File saved) throws Exception {
        try {
            // Reads header.time from the JSON; an IOException (file missing) or JSONException
            // (file half written) yields 0, which keeps the until() loops polling.
            return new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8")).getJSONObject("header").getLong("time");
        } catch (IOException | JSONException e) {
            return 0;
        }
    }

    @Test
    public void aStaleSavedListIsExpandedAgain() throws Exception {
        File saved = new File(screen.getFilesDir(), file("_playlist.json"));
        // Waits for the first save, whose time is then kept to detect the save made on stop.
        host.until(() -> savedTime(saved) > 0);
        long firstSave = savedTime(saved);
        closeScreen();
        // The screen saves its list again when it stops.
        host.until(() -> savedTime(saved) > firstSave && "SAVED".equals(managerStatus()));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // 86400000 ms is one day, so the header time is set 48 hours back.
        json.getJSONObject("header").put("time", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
        // With a fourth episode on the station, a new expansion gives seven rows: three titled
        // tracks plus four episodes.
        Station.add("episode-3.wav");
        reopen();
        host.until(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() == 7);
    }

    /** The refresh item's progress view is in the action bar while it is expanded. */
    private boolean spinnerShowing() {
        // Searches the whole window, action bar included, starting at the decor view.
        return findShownSpinner(screen.getWindow().getDecorView());
    }

    private static boolean findShownSpinner(View view) {
        // SeekBar is itself a ProgressBar, so it is excluded; isShown() also requires every
        // ancestor to be visible.
        if (view instanceof ProgressBar && !(view instanceof SeekBar) && view.isShown()) {
            return true;
        }
        // Depth-first search that returns on the first shown spinner.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findShownSpinner(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void refreshReExpandsWithTheSpinner() throws Exception {
        // Row 4 is episode-2 before the refresh.
        tapRow(4);
        waitForState(AudioService.PlaybackState.Playing);
        // Sorted first, the new episode moves the playing one from row 4 to row 5.
        Station.add("episode-0.wav");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Checked straight after the click, before any idling, so the spinner must appear without
        // waiting for the expansion.
        assertTrue(spinnerShowing());
        host.until(() -> tracks.getAdapter().getItemCount() == 7 && !spinnerShowing());
        // After sorting, rows 3 to 5 are episode-0, episode-1 and episode-2, so the playing item
        // now has index 5.
        assertEquals(5, service.getCurrentPlaylist().getCurrentIndex());
        assertEquals("episode-2", service.getCurrentPlaylist().getCurrentItem().title);
    }

    @Test
    public void aFeedServerThatIsDownEndsTheRefresh() throws Exception {
        station.stop();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinnerShowing());
        // With the station down, the expansion must end with ERROR_EXPANDING and the spinner must
        // go.
        host.until(() -> "ERROR_EXPANDING".equals(managerStatus()) && !spinnerShowing());
    }

    /** Builds the row's context menu as the framework does and picks the item of the group. */
    private void chooseFromRowMenu(int position, int group) throws Exception {
        tracks.measure(0, 0);
        tracks.layout(0, 0, 480, 2000);
        // createContextMenu fills this menu builder in the same way a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        tracks.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem chosen = null;
        // The loop keeps the last item whose group id matches, so the last one wins when a group
        // has several items.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertTrue("row " + position + " offers group " + group, chosen != null);
        // The chosen item is handed to the activity's handler directly, then host.idle() runs what
        // it posts.
        screen.onContextItemSelected(chosen);
        host.idle();
    }

    private boolean rowOffers(int position, int group) {
        // Unlike chooseFromRowMenu, no measure or layout happens here, so a holder must already
        // exist; every caller taps or chooses a row first.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        tracks.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return true;
            }
        }
        return false;
    }

    /** Dialog 3 (progress) removed and dialog 2 (track info) showing. */
    private Dialog infoDialog() throws Exception {
        // Both conditions are required: the progress dialog gone and the info dialog showing.
        host.until(() -> shadowOf(screen).getDialogById(3) == null && shadowOf(screen).getDialogById(2) != null
                && shadowOf(screen).getDialogById(2).isShowing());
        return shadowOf(screen).getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as "", so an absent tag compares as empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void liveStreamInfoShowsTheStationStatus() throws Exception {
        // Row 0 is the stream; group 6 leads to the info dialog that infoDialog() waits for.
        chooseFromRowMenu(0, 6);
        Dialog info = infoDialog();
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));
        // The song the station is sending now.
        assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).contains(".wav"));
    }

    @Test
    public void fileAndAssetInfoShowTheirTags() throws Exception {
        // The shadow returns these tags for a retriever whose data source is this row's URI.
        ShadowMediaMetadataRetriever.addMetadata(row(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(row(1).uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(row(1).uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        chooseFromRowMenu(1, 6);
        Dialog info = infoDialog();
        assertTrue(text(info, R.id.title_text).contains(row(1).title));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("Mornings", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(row(1).description, text(info, R.id.description_text));
        info.dismiss();
        // Robolectric's showDialog skips onPrepareDialog for a dialog it already has.
        screen.removeDialog(2);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        chooseFromRowMenu(2, 6);
        info = infoDialog();
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals(row(2).description, text(info, R.id.description_text));
    }

    @Test
    public void infoWithTheStationDownToastsAndClosesTheProgress() throws Exception {
        station.stop();
        chooseFromRowMenu(0, 6);
        // Waits until the progress dialog is removed, then expects the failure toast.
        host.until(() -> shadowOf(screen).getDialogById(3) == null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressCancelsTheTask() throws Exception {
        station.stop();
        // A server that takes the connection and never answers keeps the task running.
        ServerSocket silent = new ServerSocket(Station.PORT, 50, InetAddress.getByName("127.0.0.1"));
        try {
            chooseFromRowMenu(0, 6);
            // Cancelling the progress dialog must remove it at once, while the silent server still
            // holds the task.
            shadowOf(screen).getDialogById(3).cancel();
            host.idle();
            assertEquals(null, shadowOf(screen).getDialogById(3));
        } finally {
            silent.close();
        }
        // The pause gives the task time to finish and post its result; after idling, no toast and
        // no info dialog may appear.
        Thread.sleep(500);
        host.idle();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getDialogById(2));
    }

    @Test
    public void theInfoDialogSurvivesARotation() throws Exception {
        chooseFromRowMenu(0, 6);
        String title = text(infoDialog(), R.id.title_text);
        // Recreates the activity as a configuration change would, and idles so the restore runs.
        host.screen.recreate();
        host.idle();
        // The framework restores the managed dialog itself.
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals(title, text(restored, R.id.title_text));
    }

    @Test
    public void thePlayingRowsMenuPausesIt() throws Exception {
        tapRow(1);
        waitForState(AudioService.PlaybackState.Playing);
        // Only the playing row offers group 16, so row 2 must not.
        assertTrue(!rowOffers(2, 16));
        chooseFromRowMenu(1, 16);
        waitForState(AudioService.PlaybackState.Paused);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadThenPlayFromTheCacheThenDelete() throws Exception {
        String uri = row(1).uri;
        chooseFromRowMenu(1, 12);
        // Group 12 must end with the item marked cached and its local file on disk.
        host.until(() -> cache().isCached(uri) && new File(cache().getLocalPath(uri)).exists());
        assertTrue(rowOffers(1, 19));
        tapRow(1);
        waitForState(AudioService.PlaybackState.Playing);
        // Played from the cache, so the service must not report streaming.
        assertTrue(!service.isStreaming());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.idle();
        // The path is read before the delete so the wait below can check that this file is gone.
        String path = cache().getLocalPath(uri);
        chooseFromRowMenu(1, 19);
        // After the delete the item must be back to READY and the row must offer group 12 again.
        host.until(() -> !new File(path).exists() && cache().getStatus(uri) == CacheItem.CacheItemState.READY);
        assertTrue(rowOffers(1, 12));
    }

    @Test
    public void downloadAndPlayStartsWhenItLands() throws Exception {
        chooseFromRowMenu(1, 11);
        // Group 11 must start playback of this row's URI once the download lands, not as a stream.
        host.until(() -> service.isPlaying() && service.getCurrentItem().uri.equals(row(1).uri));
        assertTrue(!service.isStreaming());
    }

    @Test
    public void theCacheMapIsSavedAndLoadedBack() throws Exception {
        String uri = row(1).uri;
        chooseFromRowMenu(1, 12);
        host.until(() -> cache().isCached(uri));
        // The screen is paused and stopped, and the cache service's onDestroy is called directly,
        // before _cache.dat is expected on disk.
        host.screen.pause().stop();
        cache().onDestroy();
        host.until(() -> new File(screen.getFilesDir(), file("_cache.dat")).exists());
        // A second service instance, built outside AppHost, must find the item cached after
        // loading the saved file by name.
        AudioCacheService recreated = Robolectric.buildService(AudioCacheService.class).create().get();
        recreated.requestFile(file("_cache.dat"));
        host.until(() -> recreated.isCached(uri));
    }
}
