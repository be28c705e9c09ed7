package com.calteto.maroc.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio70992"}});
    }

    private final String name;
    private StationServer station;
    private AppHost host;
    private Activity screen;
    private RecyclerView tracks;
    private AudioService service;

    public ScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        station = Station.start();
        host = new AppHost();
        service = host.service(AudioService.class);
        screen = host.open(Class.forName("com.calteto.maroc.fm." + name).asSubclass(Activity.class));
        tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        // The feed's three episodes follow the stream, the file and the asset.
        host.until(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() == 6);
    }

    @After
    public void close() {
        station.stop();
    }

    private AudioItem row(int position) {
        return ((PlaylistAdapter) tracks.getAdapter()).getItem(position);
    }

    private void tapRow(int position) {
        tracks.measure(0, 0);
        tracks.layout(0, 0, 480, 2000);
        tracks.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private void click(int id) throws Exception {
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
        int titleId = screen.getResources().getIdentifier(name + "_activity_title", "string", screen.getPackageName());
        assertEquals(screen.getString(titleId), screen.getTitle().toString());
        String[] titles = screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name + "_track_titles", "array", screen.getPackageName()));
        assertEquals(titles[0], row(0).title);
        assertEquals(titles[1], row(1).title);
        assertEquals(titles[2], row(2).title);
        assertEquals("http://127.0.0.1:18742/files/episode-1.wav", row(3).uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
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
        tapRow(1);
        waitForState(AudioService.PlaybackState.Playing);
        click(R.id.pause);
        waitForState(AudioService.PlaybackState.Paused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        waitForState(AudioService.PlaybackState.Playing);
        click(R.id.next);
        host.until(() -> service.getCurrentItem() == row(2) && service.isPlaying());
        click(R.id.prev);
        host.until(() -> service.getCurrentItem() == row(1) && service.isPlaying());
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
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            blinked |= elapsed.getVisibility() != View.VISIBLE;
        }
        assertTrue("no blinking while playing", !blinked);
        click(R.id.pause);
        waitForState(AudioService.PlaybackState.Paused);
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
        android.content.SharedPreferences prefs = screen.getSharedPreferences("com.calteto.maroc.fm.AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", ""));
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
        while (share != null && !Intent.ACTION_SEND.equals(share.getAction())) {
            share = share.hasExtra(Intent.EXTRA_INTENT) ? (Intent) share.getParcelableExtra(Intent.EXTRA_INTENT) : shadowOf(screen).getNextStartedActivity();
        }
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(row(1).title));
        assertTrue(text, text.endsWith(row(1).uri));
    }

    @Test
    public void goToCurrentTrackAnswers() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
