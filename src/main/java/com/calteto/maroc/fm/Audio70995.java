/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track cache entries that a background
 * pass reconciles with storage. onStart binds both services and registers receivers for
 * audio-service, ringtone-service and playlist-manager broadcasts, and onStop undoes all of it,
 * saving the playlist first when it is expandable. The playlist is built straight from resource
 * arrays in onCreate, or loaded, expanded and saved as a JSON file by Audio70995_PlaylistManager,
 * whose broadcasts replace the shared playlist field and bring the service's playlist into line.
 * Playback broadcasts drive the play/pause buttons, seek bar, time text and a paused blink, and
 * the shuffle and repeat choices persist in shared preferences. Context-menu items lead to
 * ringtone setting behind write-settings and storage permission steps, sharing, track-info dialogs
 * and cache actions.
 */
package com.calteto.maroc.fm;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; setupRecyclerAdapter passes this activity as the first three
 * PlaylistAdapter constructor arguments.
 */
public class Audio70995
        extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ContextMenuListener,
            PlaylistAdapter.ItemClickListener {

    /**
     * One helper shared by every instance of the class; in this class it is used by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();


    /**
     * Reconciles each playlist track's cache entry with the files on storage and with what the
     * audio service is doing, on an AsyncTask worker thread. The activity field must be set before
     * execute, as cacheServiceConnection does. doInBackground returns Boolean true when it wrote
     * anything to the cache service, and onPostExecute then redraws the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned by the caller before execute; doInBackground reads this activity's playlist and
         * both service references through it.
         */
        Audio70995 activity;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            // Becomes true on any flag or status write below, and is the only thing that decides
            // whether onPostExecute redraws the list.
            boolean result = false;

            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // A downloaded flag survives this pass only while this value is true and the
                // cached file exists, so a false value clears the flag of every downloaded track
                // in the playlist.
                boolean unmeteredAllowed = CachePolicy.isStorageAvailable();
                // Gates only the start of QUEUED downloads; it has no effect on clearing flags or
                // resetting states.
                boolean allowDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The service's current item only matters when the service holds this same
                    // playlist; otherwise AudioItem.empty() stands in as the comparison value and
                    // thisPlaylistPlaying keeps every status write below guarded.
                    boolean thisPlaylistPlaying
                            = playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());
                    AudioItem currentAudioItem = thisPlaylistPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();

                    // isCancelled is checked before each track, so onStop's cancel(true) ends the
                    // pass between tracks rather than finishing the whole playlist.
                    for (int trackIndex = 0;
                         (trackIndex < trackCount) && (!isCancelled());
                         trackIndex++) {
                        AudioItem nextAudioItem = playlist.getItem(trackIndex);

                        if (nextAudioItem != null) {
                            String nextMediaUrl = nextAudioItem.uri;
                            // True for the track the service is currently on; it protects that
                            // track's PLAYING or STREAMING state from the STOPPED reset further
                            // down and selects it for the status mirroring afterwards.
                            boolean saveThisItem = nextAudioItem.isSameTrack(currentAudioItem);

                            if (activity.audioCacheService.containsItem(nextMediaUrl)) {
                                // Clear the flag of items whose cached file can no longer be used.
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(nextMediaUrl);
                                // Holds the entry's downloaded flag, which the next test clears
                                // when the file can no longer be used.
                                boolean markedForQueuedStatus = cacheItem.downloaded;

                                // Example: downloaded is true and the storage check is true but
                                // the local file is gone, so the flag is cleared; if the file
                                // exists and the check is true, the flag stays and result is
                                // unchanged.
                                if (markedForQueuedStatus
                                        && !(unmeteredAllowed && activity.isCachedFileAvailable(nextMediaUrl))) {
                                    activity.audioCacheService.setItemFlag(nextMediaUrl, false);
                                    result = true;
                                }

                                // Start queued items if downloading permitted
                                CacheItem.CacheItemState
                                        cacheItemState = cacheItem.state;

                                // Only QUEUED entries start, and only when the item is
                                // downloadable and not a live stream; a QUEUED entry with
                                // downloads disallowed reaches the else-if below, where its state
                                // does not match and nothing happens.
                                if (allowDownload && (cacheItemState == CacheItem.CacheItemState.QUEUED)) {
                                    if (nextAudioItem.isDownloadable() && (!nextAudioItem.trackType.isLiveStream())) {
                                        activity.audioCacheService.download(nextAudioItem.uri, false, false);
                                    }
                                } else if (((cacheItemState == CacheItem.CacheItemState.PLAYING)
                                    || (cacheItemState == CacheItem.CacheItemState.STREAMING))
                                    && ((!thisPlaylistPlaying) || (!saveThisItem))) {
                                    // A PLAYING or STREAMING state left on any track other than
                                    // the service's current track of this playlist is reset to
                                    // STOPPED, for example after the service moved to another
                                    // track or another playlist.
                                    activity.audioCacheService.setStatus(
                                            nextMediaUrl, CacheItem.CacheItemState.STOPPED);
                                    result = true;
                                }
                            }

                            // The service's current track mirrors the service: playing and
                            // streaming gives STREAMING, playing from a file gives PLAYING, paused
                            // gives PAUSED. A stopped service writes nothing here, so the state
                            // set above stays.
                            if (thisPlaylistPlaying && saveThisItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                nextMediaUrl, CacheItem.CacheItemState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                nextMediaUrl, CacheItem.CacheItemState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            nextMediaUrl, CacheItem.CacheItemState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service only the downloaded-flag check runs; no
                    // downloads start and no playback states change.
                    int trackCount = playlist.size();

                    for (int trackIndex = 0;
                         (trackIndex < trackCount) && (!isCancelled());
                         trackIndex++) {
                        AudioItem nextAudioItem = playlist.getItem(trackIndex);

                        if (nextAudioItem != null) {
                            String nextMediaUrl = nextAudioItem.uri;

                            // The && chain short-circuits, so getItem is only called for a URL the
                            // cache service already contains.
                            if (activity.audioCacheService.containsItem(nextMediaUrl)
                                    && activity.audioCacheService.getItem(nextMediaUrl).downloaded
                                    && !(unmeteredAllowed && activity.isCachedFileAvailable(nextMediaUrl))) {
                                activity.audioCacheService.setItemFlag(nextMediaUrl, false);
                                result = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask type declares Object as its result; onPostExecute
            // casts it back to Boolean.
            return new Boolean(result);
        }

        /**
         * Empty, so a cancelled pass never triggers a list redraw.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean booleanResult = (Boolean) result;
            // Runs on the UI thread after doInBackground; the redraw happens only when the pass
            // was not cancelled and changed something.
            if (!isCancelled() && booleanResult){
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Lower-cases the fixed word and adds a suffix, giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate, since the controls come from the
     * music_controls stub inflated in onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Replaced on every cache-service connection and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set in onCreate; several methods dereference it without a null check, so it must exist
     * before any broadcast or click arrives.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not computed yet. onCreate fills it from AppInfo.getNameId.
     */
    int appNameId = -1;
    private static boolean initialized = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * onSaveInstanceState and compared against the no_track string to decide when a stopped player
     * blanks the title.
     */
    private String statusText;
    /**
     * One Toast reused by showToast so each message replaces the text of the toast already
     * created.
     */
    private Toast toast = null;
    /**
     * Both tints are replaced by applyTheme; activeColor colours the buttons, time and title,
     * inactiveColor the shuffle and repeat indicators when off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set from the toolbar's dark colour in onToolbarSwatchReady and used as the music_controls
     * background.
     */
    private int swatchColor;
    /**
     * Starts at -1 and is filled from the display's rotation in onCreate.
     */
    private int lastRotation = -1;

    /** Whether the device has a phone radio. */
    private boolean hasTelephony() {
        // We check this way so that it functions even if the telephony
        // service is not extant.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager yields true, so only a device that reports PHONE_TYPE_NONE counts as
        // having no phone radio; setRingtoneOrSound and onCreateTrackContextMenu use this to
        // refuse or hide the ringtone option.
        return ((tm == null) || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps the three RingtoneManager type constants to localized names used inside error toasts;
     * any other value throws IllegalArgumentException, so callers must pass only those constants.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneTypeName;
    }

    /**
     * A null or empty message shows nothing; otherwise the toast is created on first use and then
     * reused with new text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Guards against makeText having returned null on the first call.
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Playback counts as active only when the service is bound and holds the same playlist as this
     * activity; the receiver, the controls and the seek bar use this so that events from another
     * playlist leave this screen alone.
     */
    private boolean isPlaybackActive() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is already set; SEQUENTIAL and any
     * other mode reset the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
        // The indicator may be absent from the current layout.
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS shows the repeat icon tinted active, ONE_TRACK the repeat-one icon tinted active,
     * and OFF or any other mode the repeat icon tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // The indicator may be absent from the current layout.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // The next call sets the filter again with activeColor in SRC_IN mode, and
                    // that last filter is the one the view keeps.
                    imageView.setColorFilter(ThemeUtils.getAttrColor(
                            this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The play button is shown exactly when the pause button is hidden. Example: the service plays
     * a different playlist, so isPlaybackActive is false and play shows even though
     * serviceIsPlaying is true.
     */
    private void updatePlayPauseButtons(boolean serviceIsPlaying) {
        boolean playing = serviceIsPlaying && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear it, so later calls reuse the
     * same view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches instance
     * state. onStop and playTrack null trackTitleView, which makes updateSeekBar fetch the title
     * again.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A swatchColor of -1 means derive the active tint from the primary text colour of the
     * toolbar_theme attribute's themed context; if that attribute resolves to 0, activeColor keeps
     * its previous value. Any other value is used as the active tint directly.
     */
    private void applyTheme(int swatchColor) {
        if (swatchColor == -1) {
            int i = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (i != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, i));
            }
        } else {
            activeColor = swatchColor;
        }

        // Without a toolbar theme the inactive tint equals the active one, so the indicators look
        // the same on and off.
        inactiveColor = activeColor;
        // The secondary text colour is derived from the themed context with activeColor passed in,
        // so it must be computed after activeColor is final.
        int i = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (i != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, i), activeColor);
        }

        // Buttons, title and both time texts get the active tint; the shuffle and repeat
        // indicators get the inactive tint here and are retinted by updateShuffleIndicator and
        // updateRepeatIndicator when a mode is on.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView =  (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView =  (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView =  (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView =  (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView =  (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Flipped on every blinker tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * The blinker runs this while paused; every other state stops it and forces the time view
     * visible, so the text never stays hidden after a blink.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    // Keeps the current time on the seek bar up to date while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself on the seek bar every 1000 ms only while the service reports playing,
            // so the loop ends by itself on pause or stop. A position of -1 shows the default time
            // text.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                                TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(DEFAULT_CURRENT_TIME);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service broadcasts registered in onStart. Every action is ignored unless
     * isPlaybackActive, so state from a playlist this activity is not showing never touches its
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaybackActive()) {
                if ("com.calteto.maroc.fm.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must hold the exact name of a PlaybackState constant;
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a missing extra.
                    String stateValue = intent.getStringExtra("com.calteto.maroc.fm.extra.STATE");
                    int type = intent.getIntExtra(
                            "com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                    switch (state) {
                        // Preparing shows the new title and the pause button, stops any blink and
                        // resets progress and time to zero before playback starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText(Audio70995.DEFAULT_CURRENT_TIME);
                            break;
                        case Stopped:
                            // The seek bar reference is nulled in onStop, so it is looked up again
                            // before resetting progress.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText(Audio70995.DEFAULT_CURRENT_TIME);
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stopped player blanks the title, unless the title already shows
                            // the no_track text, which is then kept.
                            if ((statusText != null) &&
                                    (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar rereads duration and position from the service and
                            // restarts the progressUpdater loop that stopped while not playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Blink the current time while paused.
                            if (blinker != null) {
                                // Paused is the only state that starts the blinker; every other
                                // branch stops it.
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // After every state change the whole list is redrawn so each row reflects the
                    // new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calteto.maroc.fm.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position extra defaults to 0 when absent, which moves the bar and
                    // time text to the start.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.calteto.maroc.fm.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                } else if ("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.calteto.maroc.fm.extra.NOW_PLAYING_TEXT");

                    // An empty text shows no_track. Example: the service is Stopped and the title
                    // shows a track name, so the text becomes "" to match the Stopped branch
                    // above; otherwise the sent text is shown.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped) &&
                        ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track))))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.calteto.maroc.fm.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.calteto.maroc.fm.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("com.calteto.maroc.fm.extra.ERROR_MESSAGE");

                    // An error message replaces the track title; a missing extra leaves the title
                    // unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt
     * Audio70995_PlaylistManager.getCurrentPlaylist with the saved repeat and shuffle modes and
     * rebuild the list; LOADED also saves and restarts the paused blink, EXPANDED stops the
     * refresh animation. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING stops
     * the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Decided before the playlist field is replaced: it stays true only when the service
            // is bound and either has no playlist or holds the same playlist this activity showed
            // until now.
            boolean changeAudioService = true;

            String action = intent.getAction();
            if ("com.calteto.maroc.fm.Audio70995.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Example: the service plays playlist B while this screen shows A, so the flag
                // becomes false and the block below does not push the new playlist onto the
                // service.
                if ((audioService == null) ||
                        ((audioService.getCurrentPlaylist() != null) &&
                        (!audioService.getCurrentPlaylist().isSamePlaylist(playlist)))) {
                    changeAudioService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio70995_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved preference modes override whatever modes the loaded playlist
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after the field has been replaced, so inside it the
                    // field and the parameter are the same object.
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // A null service always clears the flag above, so audioService is non-null
                    // whenever this block runs.
                    if (changeAudioService) {
                    /* Reset the playlist on the audio service so that it matches
                       the latest playlist clients are seeing. */
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();
                    // After the list is rebuilt, a service paused on this playlist gets its blink
                    // restarted.
                    if ((audioService != null) && (isPlaybackActive()) &&
                            (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.calteto.maroc.fm.Audio70995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There was no playlist. We need to fetch one now.
                expandPlaylist();
            } else if ("com.calteto.maroc.fm.Audio70995.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for PLAYLIST_LOADED: the service is only reset when it is not busy
                // with another playlist.
                if ((audioService == null) ||
                        ((audioService.getCurrentPlaylist() != null) &&
                        (!audioService.getCurrentPlaylist().isSamePlaylist(playlist)))) {
                    changeAudioService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio70995_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (changeAudioService) {
                    /* Reset the playlist on the audio service so that it matches
                       the latest playlist clients are seeing. */
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The animation stops even when getCurrentPlaylist returned null and nothing was
                // adopted.
                stopRefreshAnimation();
            } else if ("com.calteto.maroc.fm.Audio70995.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // We can ignore this, to all appearances.
            } else if ("com.calteto.maroc.fm.Audio70995.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status extra must be the exact name of a PlaylistStatus constant or
                    // valueOf throws; only ERROR_EXPANDING gets handled.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Keeps the audio service's playlist in step with a newly loaded playlist. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only when both the service and the new playlist exist. A service with no playlist
        // simply receives the new one; one already on the same playlist gets it too, with the
        // current index and playback state carried over; one on a different playlist is left
        // untouched.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();

            if (servicePlaylist != null) {
                // Playlist.ensureLoaded is called before any comparison between the two playlists.
                Playlist.ensureLoaded();

                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    // Returning here also skips the setPlaylist call at the bottom, so a service
                    // on a different playlist keeps it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Move the loaded playlist to the track the service is on, looking the
                    // service's current item up if the service playlist has no usable track.
                    int trackOffset = servicePlaylist.getCurrentIndex();

                    // Example: the service is at index 3 but item 3 of the new list is another
                    // track, so the service's item is searched by identity and then by uri; if
                    // neither is found the offset is -1.
                    if ((trackOffset == -1) ||
                            (!AudioItem.areSameTrack(
                                    newPlaylist.getItem(trackOffset),
                                    audioService.getCurrentItem()))) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();

                        if (serviceAudioItem != null) {
                            trackOffset = newPlaylist.indexOf(serviceAudioItem);

                            if (trackOffset == -1) {
                                trackOffset = newPlaylist.indexOfUri(serviceAudioItem.uri);
                            }
                        } else {
                            trackOffset = -1;
                        }
                    }

                    // A -1 or out-of-range offset is dropped and the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(trackOffset)) {
                        newPlaylist.setCurrentIndex(trackOffset);
                    }
                }

                // Copies the service's playback state so rows can show whether the current track
                // is playing, paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or held the same one; resumePosition is
            // reset to 0 on each hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null until cacheServiceConnection connects; every caller checks it, and the cache-menu
     * actions fall back to intents sent to AudioCacheService when it is missing.
     */
    private AudioCacheService audioCacheService;
    private CacheLoader audioCacheConnectionUnused;
    private boolean cacheServiceBound;
    /**
     * Null until audioServiceConnection connects and nulled again in onDestroy; most methods check
     * it before use.
     */
    private AudioService audioService;
    /**
     * serviceStarting marks a bind request still in flight so onStart does not bind twice; onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Shown for the current and total time whenever the service reports no position or duration.
     */
    private static final String DEFAULT_CURRENT_TIME = "0:00";
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * File holding the repeat and shuffle modes; the list scroll position goes instead to
     * getPreferences, the activity's own preferences.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.calteto.maroc.fm.AudioActivity";

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores its name
     * with a synchronous commit; getRepeatMode reads that key back, so the stored value is what
     * later menus and toggles see. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE reshuffles the local playlist. The service's playlist gets the mode too and is
     * reshuffled on its own unless sharesOrderWith reports it shares the local order; with no
     * local playlist it is always reshuffled. The mode is then stored like the repeat mode.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = (audioService != null) ? audioService.getCurrentPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist != null) {
                    if (!pl.sharesOrderWith(playlist)) {
                        pl.shuffle();
                    }
                } else {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; a back press or
     * outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Passed as the maximum age of the saved playlist file; onCreate passes 0 instead when a
     * track-info fetch or dialog is being restored.
     */
    private static final int PLAYLIST_LOAD_DELAY = 86400000; // 24 hours

    /**
     * Asks the playlist manager to load the saved JSON file; the answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile(long expirationDelay) {
        Intent pm = new Intent(
                "com.calteto.maroc.fm.Audio70995.PlaylistManager.action.LOAD", null, this,
                Audio70995_PlaylistManager.class);
        pm.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        pm.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationDelay);
        startService(pm);
    }

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_FILENAME = "Audio70995_playlist.json";

    /**
     * Shared by the receivers, the service connection, the adapter and every control; it is
     * replaced wholesale when a new playlist arrives or when the service holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Each flag gates both the context-menu entry in onCreateTrackContextMenu and the handler for
     * that group in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * On connect it reads the service from the binder, refreshes the seek bar and the paused
     * blink, then reconciles playlists: an empty service gets this playlist, a service on the same
     * playlist makes this activity adopt the service's object, and a different playlist leaves
     * both as they are.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder is cast to ServiceBinder and its serviceReference supplies the
            // AudioService instance.
            AudioService audioService = (AudioService) binder.serviceReference.get();
            Audio70995.this.audioService = audioService;
            serviceBound = true;
            updateSeekBar();
            if (isPlaybackActive() && audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (Audio70995.this.audioService != null)) {
                // Ensure audio service playlist state consistent with playlist
                Playlist pl = Audio70995.this.audioService.getCurrentPlaylist();
                // A service playlist that is null or has no tracks is replaced by this one, with
                // resume position 0 and continue-playback off.
                if ((pl == null) || (pl.size() == 0)) {
                    // Audio service playlist is empty; need to reset
                    Audio70995.this.audioService.setPlaylist(playlist);
                    Audio70995.this.audioService.resumePosition
                            = 0;
                    Audio70995.this.audioService.setContinuePlayback(false);
                } else {
                    // Adopting the service's instance makes this activity and the service share
                    // one Playlist object, and the adapter is switched to it so rows follow the
                    // service.
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        Audio70995.this.audioService.resumePosition
                                = 0;
                        Audio70995.this.audioService.setContinuePlayback(false);
                        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(pl);
                        }
                    }
                }

                // pendingRefresh is cleared after one use, so track 0 starts at most once per
                // refresh.
                if (pendingRefresh) {
                    // The playlist manager had to fetch the playlist. It's here now. Let's set
                    // the track index to the first track and start playing.
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Each connection stores the cache service, asks it for this activity's cache file and starts
     * a new CacheSyncTask, replacing any task reference kept from an earlier connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            AudioCacheService cacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheService = cacheService;
            cacheServiceBound = true;

            // The cache file is requested before the sync task starts.
            cacheService.requestFile(Audio70995_CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio70995.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The flag drops on disconnect but the audioCacheService reference stays set.
            cacheServiceBound = false;
            audioCacheConnectionUnused = null;
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Keys for instance state; VISIBLE_LIST_INDEX, PLAYLIST_STATE and SAVED_CURRENT_TRACK instead
     * go to the activity preferences written by savePlaylistPreferences.
     */
    private static final String VISIBLE_LIST_INDEX = "listIndex";
    private static final String PLAYLIST_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 in both means no ringtone request is pending; they carry the request type and track
     * across the write-settings screen and the permission dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerPreferenceMode = PlayerType.STREAM;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation then, and the value is kept in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item survives onCreateOptionsMenu; it is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources include expandable tracks; it selects the playlist manager
     * path in onCreate and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private static final String Audio70995_CACHE_FILENAME = "Audio70995_cache.dat";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key for lastBadHtml in instance state.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Content of the track-info dialog, filled by showTrackInfo and the info listeners and kept
     * across recreation through instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; onPrepareDialog for DIALOG_GET_TRACK_INFO reads it to
     * start the fetch, and instance state keeps it so a recreated activity restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Held so the progress dialog's cancel and onDestroy can cancel the running fetch.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream uri by isNewBadHtml and carried across recreation in instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is up; the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, then
     * scrolls to the row index stored by savePlaylistPreferences, 0 when none. With pendingRefresh
     * set it may start track 0 and then clears the flag.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this, this,
                                this, playlist, R.layout.audio_list_row_audio70995));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)
                        recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                int scrollIndex = preferences.getInt(Audio70995.VISIBLE_LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }

            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean playlistsIdentical
                        = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

                // Example: the service is paused on another playlist, so track 0 of this one
                // starts; paused on this same playlist, it is left paused; playing anything, it is
                // left playing.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsIdentical)) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * getString returns the default name when the key is absent, so the mode is OFF until a choice
     * is saved and the playlist or service fallbacks only apply when sp is null; a stored name
     * that is no longer a constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Get saved repeat mode
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            mode = Playlist.RepeatMode.valueOf(
                    sp.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode: SEQUENTIAL until a choice is saved, with the fallbacks used
     * only when sp is null.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder mode = null;

        // Get saved shuffle mode
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            mode = Playlist.PlaybackOrder.valueOf(
                    sp.getString(PLAYLIST_MODE_KEY, Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Records the first fully visible row, with -1 mapped to 0, together with the playlist's
     * playback state and current index; nothing is written when the layout manager is missing.
     * Called from onPause and before a refresh.
     */
    private void savePlaylistPreferences() {
        if (layoutManager != null) {
            int firstVisibleOffset =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleOffset == -1) {
                firstVisibleOffset = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(Audio70995.VISIBLE_LIST_INDEX, firstVisibleOffset);
                    if (playlist != null) {
                        editor.putString(
                                PLAYLIST_STATE, playlist.playbackState.name());
                        editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Collapsing the refresh item's action view ends the animation; the deferred-start flag is
     * cleared too so onCreateOptionsMenu does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Sends the playlist manager an EXPAND request carrying the resource arrays of files, titles,
     * descriptions and track types, with saving afterwards turned on; the answer comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist.
        Intent pm = new Intent(
                "com.calteto.maroc.fm.Audio70995.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio70995_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        // The same id string is built in onCreate for the resource-built playlist.
        expander.playlistId = "Audio70995/playlist_495210_522836_70995";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The expander's playlist, with the current shuffle and repeat modes, is stored on the
        // manager before startService sends the request.
        Audio70995_PlaylistManager.setCurrentPlaylist(expander.getPlaylist());
        pm.putExtra(
                "com.calteto.maroc.fm.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio70995_track_files);
        pm.putExtra(
                "com.calteto.maroc.fm.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio70995_track_titles);
        pm.putExtra(
                "com.calteto.maroc.fm.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio70995_track_descriptions);
        pm.putExtra(
                "com.calteto.maroc.fm.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio70995_track_types);
        pm.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        pm.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pm);

        // Show the refresh progress
        startRefreshAnimation();
    }

    private boolean pendingRefresh;

    private void setRingtoneOrSound(int pos, int type) {
        // Get the current external state of the storage.
        String externalStorageState = Environment.getExternalStorageState();

        // Checks run in order: storage mounted, playlist present, valid position, not a live
        // stream, and telephony for ringtones; each failure shows a long toast and stops there.
        // Passing every check hands the item, folder and type to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                // An invalid position yields null and the could-not-get-selected-item toast.
                AudioItem audioItem = (playlist.isValidIndex(pos)) ? playlist.getItem(pos) : null;

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // cannot set ringtone due to lack of telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // ok to proceed
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both ringtone-service actions are received but need no action here; the receiver is
     * registered in onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // We can ignore this, to all appearances.
            } else if ("com.calteto.maroc.fm.SetRingtoneService.ERROR".equals(action)) {
                // Nothing is done with errors here.
            }
        }
    }

    /**
     * Moves the local playlist to the index, hands it to the service and sends the play action
     * with that index. Without an adapter item or a bound service nothing plays, although the
     * local index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter at the same index, so adapter and playlist must agree on
        // positions.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setContinuePlayback(false);
                Intent service = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", index);
                startService(service);
                // This will cause the track title to change to the selected track.
                trackTitleView = null;
                // When not bound, the same play intent is used to bind, and audioServiceConnection
                // refreshes the seek bar on connect.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public void onClick(View src) {
        if (src != null) {
            int id = src.getId();

            // Play hands the playlist to the service and starts at the playlist's current index,
            // or 0 with no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    service.putExtra(
                            "com.calteto.maroc.fm.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
                    startService(service);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.prev) {
                // Without active playback, prev and next only move the local current index and
                // redraw the rows; nothing starts playing.
                if (isPlaybackActive()) {
                    Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(service);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (getRepeatMode()) {
                    case OFF: {
                        // We will move to the "one track" mode.
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        // We will move to the "all tracks" mode.
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        // We will move to the "off" mode.
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    private void updateSeekBar() {
        // Looked up again on every call, because onStop nulls the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this activity's playlist; otherwise
            // it is disabled and neither listener nor buttons are touched.
            if ((audioService != null) && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // The max comes from getDuration, so progress and seek positions use the
                    // service's own position units.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 resets the bar to 0 and the time to the default text; a
                    // duration of -1 does the same for the total time.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText(DEFAULT_CURRENT_TIME);
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(
                                TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText(DEFAULT_CURRENT_TIME);
                    }

                    // Starts the progressUpdater loop only while playing; the loop stops itself
                    // once playing ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls from the updater or
                        // broadcasts pass fromUser false and are ignored. The time text follows
                        // the drag even if playback has just stopped being active.
                        if (fromUser && audioService != null) {
                            // This is user-initiated. Move the player to the new position
                            // and update the time shown.
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // isPlaybackActive is applied again inside updatePlayPauseButtons, so the buttons
                // follow the service only for this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the current playlist on the manager and asks it to write the JSON file; the
     * PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent pm = new Intent("com.calteto.maroc.fm.Audio70995.PlaylistManager.action.SAVE", null,
                this, Audio70995_PlaylistManager.class);
        pm.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio70995_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pm);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rval = true;
        // The item id is the track position, because onCreateTrackContextMenu adds every entry
        // with the position as item id; the group id selects the action.
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(1,
                                    index);
                        } else {
                            requestWriteSettingsFor(1, index);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(2,
                                    index);
                        } else {
                            requestWriteSettingsFor(2, index);
                        }
                    }
                    break;
                case 3:
                    // Set alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(3,
                                    index);
                        } else {
                            requestWriteSettingsFor(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            // getItem receives the position unchecked here, and a null item gives
                            // the could-not-get-selected-item toast.
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                // share
                                String musicUrl = buildTrackLabel(audioItem);
                                // When buildTrackLabel returns "" the share text is the
                                // listening_to string with the app's display name.
                                if (musicUrl.length() == 0) {
                                    musicUrl
                                            = getString(
                                            R.string.listening_to,
                                            AppInfo.getDisplayName(
                                                    this,
                                                    appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, musicUrl);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // get info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // onPrepareDialog for DIALOG_GET_TRACK_INFO reads this item and starts
                            // the fetch, so it must be set before showDialog.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // start caching
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // Live streams and non-downloadable items are skipped. Without a bound
                            // cache service the request goes as a DOWNLOAD intent whose AUTOPLAY
                            // extra, true here and false in group 12, mirrors the third download
                            // argument used on the bound path.
                            if ((audioItem.isDownloadable()) && (!(audioItem.trackType.isLiveStream()))) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.calteto.maroc.fm.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    serviceIntent.putExtra(
                                            "com.calteto.maroc.fm.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra(
                                            "com.calteto.maroc.fm.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    // start downloading
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if ((audioItem.isDownloadable()) && (!(audioItem.trackType.isLiveStream()))) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.calteto.maroc.fm.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    serviceIntent.putExtra(
                                            "com.calteto.maroc.fm.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // stop downloading
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // play
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // queue
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // pause
                    if ((audioService != null) && (playlist != null)) {
                        Playlist pl = audioService.getCurrentPlaylist();
                        boolean sameTrack = playlist.isSamePlaylist(pl);
                        sameTrack = sameTrack && playlist.isCurrentIndex(index);
                        if (sameTrack) {
                            // Pause the current track.
                            Intent intent = null;

                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            if (audioService != null) {
                                intent = new Intent(
                                        audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                            }

                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    // quick stop
                    if ((audioService != null) && (playlist != null)) {
                        Playlist pl = audioService.getCurrentPlaylist();
                        boolean sameTrack = playlist.isSamePlaylist(pl);
                        sameTrack = sameTrack && playlist.isCurrentIndex(index);
                        if (sameTrack) {
                            // Stop the current track.
                            Intent intent = null;

                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            if (audioService != null) {
                                intent = new Intent(
                                        audioService.getStopAction(), null,
                                        this, audioService.getClass());
                            }

                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18:
                    // reset position
                    if ((audioService != null) && (playlist != null)) {
                        boolean resetPosition = false;
                        Playlist pl = audioService.getCurrentPlaylist();
                        boolean sameTrack = playlist.isSamePlaylist(pl);
                        sameTrack = sameTrack && playlist.isCurrentIndex(index);
                        // The current track of the service's playlist is rewound in the player and
                        // its cached progress set to 0; any other track only has its cached
                        // progress cleared, which needs a bound cache service. The list redraws
                        // only when something was reset.
                        if (sameTrack) {
                            // Rewind the current track.
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            resetPosition = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            resetPosition = true;
                        }

                        if (resetPosition) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // Deletion goes to the bound cache service or, when none is bound, as
                            // a DELETE intent with the item's uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.calteto.maroc.fm.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra(
                                        "com.calteto.maroc.fm.extra.FROM_URI",
                                        audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    rval = super.onContextItemSelected(item);
                    break;
            }
        } else {
            rval = super.onContextItemSelected(item);
        }

        return rval;
    }

    /**
     * Clears the fetch state right away, then posts to the handler, which was created with the
     * activity and so runs on its looper, the work of removing the progress dialog, filling the
     * track-info fields and showing the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(Audio70995.DIALOG_GET_TRACK_INFO);

                            // StreamMetadata.empty() is compared by reference, so only that exact
                            // object counts as no metadata.
                            if ((result != null) && (result != StreamMetadata.empty())) {
                                String lineSep = System.getProperty("line.separator");

                                // Example: title "Station" with current song "Song" gives
                                // "Station", two line separators, then "Song"; an empty song
                                // leaves just the title.
                                if (result.getCurrentSong().length() > 0) {
                                    trackInfoTitle = item.title + lineSep + lineSep
                                            + result.getCurrentSong();
                                } else {
                                    trackInfoTitle = item.title;
                                }

                                StringBuilder builder = new StringBuilder();

                                // Builds one line each for online or offline, where any non-zero
                                // streamStatus means online, current and unique listeners, peak
                                // listeners, max listeners and bitrate.
                                trackInfoShoutcast = builder
                                        .append(
                                                (result.streamStatus != 0) ? getString(R.string.metadata_status_online)
                                                        : getString(R.string.metadata_status_offline))
                                        .append(lineSep)
                                        .append(
                                                getString(R.string.metadata_current_listeners,
                                                        Integer.valueOf(result.currentListeners),
                                                        Integer.valueOf(result.uniqueListeners)))
                                        .append(lineSep)
                                        .append(
                                                getString(
                                                        R.string.metadata_peak_listeners,
                                                        Integer.valueOf(result.peakListeners)))
                                        .append(lineSep)
                                        .append(
                                                getString(R.string.metadata_max_listeners,
                                                        Integer.valueOf(result.maxListeners)))
                                        .append(lineSep)
                                        .append(
                                                getString(R.string.metadata_bitrate,
                                                        Integer.valueOf(result.bitrate)))
                                        .toString();
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }

                            // Artist, album and year are blanked on this path, so onPrepareDialog
                            // hides those sections and shows title, stream lines and description.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(DIALOG_TRACK_INFO);
                            isNewBadHtml(item.uri);
                        }
                    });
        }
    }

    void updateShoutcastUI() {
    }

    /**
     * A zero offset makes the next prepare of the info dialog scroll the description to the top.
     */
    void updateTrackInfoUI() {
        trackInfoScrollY = 0;
    }

    void scheduleNextUpdateOfTrackInfoUI() {
    }

    /**
     * True when the uri differs from lastBadHtml; a null uri gives false. onPrepareDialog fetches
     * metadata only when this is true and otherwise shows empty metadata at once.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * True only when the cache service is bound, the url is non-empty and the service's local path
     * for it exists as a file; CacheSyncTask calls this from its worker thread.
     */
    private boolean isCachedFileAvailable(String url) {
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getLocalPath(url)).exists();
    }

    /**
     * Builds the share text. The title is followed by the defined parts among artist, album and
     * year in brackets, then a space and the URL if it can be shared. Example: title "Song",
     * artist "Band", album "Live" and no year gives "Song (Band, Live)". Without a title only the
     * URL is used. The result is wrapped in the listening_to string, or is "" when the label is
     * empty.
     */
    private String buildTrackLabel(AudioItem item) {
        // A null item gives "" and so an empty result.
        String trackLabel = "";

        if (item != null) {
            trackLabel = item.title;

            if ((trackLabel != null) && (trackLabel.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistDefined = ((artist != null) && (artist.length() > 0));
                boolean albumDefined = ((album != null) && (album.length() > 0));
                boolean yearDefined = ((year != null) && (year.length() > 0));

                if (artistDefined || albumDefined || yearDefined) {
                    String descriptors = trackLabel + " (";

                    if (artistDefined) {
                        descriptors += artist;
                        if (albumDefined) {
                            descriptors += ", " + album;
                        }
                        if (yearDefined) {
                            descriptors += ", " + year;
                        }
                    } else if (albumDefined) {
                        descriptors += album;
                        if (yearDefined) {
                            descriptors += ", " + year;
                        }
                    } else if (yearDefined) {
                        descriptors += year;
                    }

                    descriptors += ")";
                    trackLabel = descriptors;
                }

                if (item.hasShareableUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            } else {
                // Without a title, fall back to the track URL.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackLabel = item.uri;
                } else {
                    trackLabel = "";
                }
            }
        }

        return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
    }

    /**
     * Equal to context-menu groups 1 to 3, so a group id can be passed straight through as the
     * request code.
     */
    private static final int REQUEST_STORAGE_AND_RINGTONE = 1;
    private static final int REQUEST_STORAGE_AND_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_STORAGE_AND_ALARM_SOUND = 3;

    /**
     * Before Android M the app can always write system settings, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean rval = true;

        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M) {
            rval = Settings.System.canWrite(this);
        }

        return rval;
    }

    /**
     * Stores the pending request, then asks for confirmation; the positive button opens the system
     * write-settings screen for this app's package with request code 50, which onActivityResult
     * matches. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsFor(int ringtoneType, int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:    // Yes button clicked
                                Intent intentLaunch = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intentLaunch.setData(Uri.parse("package:com.calteto.maroc.fm"));
                                startActivityForResult(intentLaunch, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean hasExternalStorageAccess() {
        return (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Stores the pending request first, because the permission callback and the rationale dialog
     * read the fields. With permission already granted the ringtone is set at once and the pending
     * pair is cleared; otherwise the request goes out directly or after a rationale dialog.
     */
    private void requestStoragePermissionFor(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        if (!hasExternalStorageAccess()) {
            // Permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        switch (id) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Uses the pendingRequestCode field as it is when
                                                // the button is tapped, so
                                                // onRequestPermissionsResult receives the same code.
                                                ActivityCompat.requestPermissions(
                                                        Audio70995.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                pendingRequestCode = -1;
                                                pendingTrackIndex = -1;
                                                break;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Cancelled
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A code other than 1, 2 or 3 sets nothing, but the pending pair is still cleared.
            switch (requestCode) {
                case REQUEST_STORAGE_AND_RINGTONE:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_AND_NOTIFICATION_SOUND:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_AND_ALARM_SOUND:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // The track comes from pendingTrackIndex, which requestStoragePermissionFor stored before
        // asking; a denied permission sets nothing.
        switch (requestCode) {
            case REQUEST_STORAGE_AND_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_STORAGE_AND_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_STORAGE_AND_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes handed on to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult (int requestCode,
                                     int resultCode,
                                     Intent data) {
        // The result code from the settings screen is not consulted; canWriteSettings is queried
        // again instead, and a pending request continues to the storage permission step only when
        // both pending values are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // There was a ringtone or notification sound request pending user
                // authorization to write to Settings. Now we must request storage
                // permission, if it wasn't already granted.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionFor(pendingRequestCode,
                            pendingTrackIndex);
                }
            } else {
                // Authorization to write was denied. Cancel the pending request.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the music controls, buttons and list, restores track-info and refresh state from
        // the bundle, then chooses a playlist source, and finally sets volume keys, the ad banner,
        // rotation and theme.
        super.onCreate(savedInstanceState);

        int title = R.string.Audio70995_activity_title;
        setToolbarTitle(title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the ID given in its layout.
            stub.setInflatedId(-1);
            // When inflation returns no view the stub is hidden so it takes no space.
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up previous and next buttons
        ImageButton IndicatorButton = (ImageButton) findViewById(R.id.prev);
        if (IndicatorButton != null) {
            IndicatorButton.setOnClickListener(this);
        }
        IndicatorButton = (ImageButton) findViewById(R.id.next);
        if (IndicatorButton != null) {
            IndicatorButton.setOnClickListener(this);
        }

        // Set up "shuffle mode" indicator
        IndicatorButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (IndicatorButton != null) {
            IndicatorButton.setOnClickListener(this);
        }

        // Set up "repeat mode" indicator
        IndicatorButton = (ImageButton) findViewById(
                R.id.indicator_repeat);
        if (IndicatorButton != null) {
            IndicatorButton.setOnClickListener(this);
        }

        // The list is used without null checks throughout this class, so the layout must contain
        // the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // This value will improve responsiveness if the adapter contents are set in stone.
        recyclerView.setHasFixedSize(true);
        // Add a LayoutManager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        boolean serviceExists = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // serviceExists becomes true when a track-info fetch or dialog was under way, and it
            // then forces a max age of 0 when loading the playlist below.
            if ((pendingTrackInfoItem != null) || (showingTrackInfo)) {
                serviceExists = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);

            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved title is shown again straight away, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        pendingRefresh = false;

        // When the manager is not already loading, expandable playlists go through the manager and
        // others are built straight from the resource arrays and shown at once.
        if (!Audio70995_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio70995_track_types, R.array.Audio70995_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: restoring with the info dialog up passes 0, so the file is reloaded
                // whatever its age; a fresh start passes 86,400,000 ms.
                loadPlaylistFromFile(showingTrackInfo || serviceExists ? 0 : PLAYLIST_LOAD_DELAY);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio70995/playlist_495210_522836_70995";
                // fromResources returns the expander that is used from here on, so the fields
                // below are set on the returned object.
                expander = expander.fromResources(this,
                        R.array.Audio70995_track_files, R.array.Audio70995_track_titles,
                        R.array.Audio70995_track_descriptions, R.array.Audio70995_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.getPlaylist();

                setupRecyclerAdapter();
            }
        } else {
            // While the manager is busy, the expandable and refresh flags are recomputed only on a
            // fresh start; a restore keeps the bundle values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio70995_track_types, R.array.Audio70995_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion gets its refresh animation shown again; its PLAYLIST_EXPANDED
            // broadcast will stop it.
            if (Audio70995_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyTheme derive the tints from the toolbar theme; onToolbarSwatchReady
        // applies them again once the toolbar colours are known.
        applyTheme(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio70995_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the fixed style string to the shared helper.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // The info dialog's view is kept in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its fields; OK and cancel clear showingTrackInfo.
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView
                        = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(
                        this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // An indeterminate progress dialog stays up until showTrackInfo or the error
                // runnable removes it, or the user cancels.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running fetch and removes the dialog so the
                                // next showDialog builds it afresh; with no task held, nothing
                                // else is cleared.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Fills in the track info dialog, or starts loading the track info of the selected item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The info dialog fills each section from the saved fields; the progress dialog starts the
        // fetch for pendingTrackInfoItem, so opening it is what begins loading.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(
                            R.id.title_text);

                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section shows its heading, divider and text only when its
                    // field is non-empty; otherwise all three are set to GONE so no empty heading
                    // stays.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's layout, restoring
                            // the offset saved in onSaveInstanceState.
                            final ScrollView scrollView
                                    = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem audioItem = pendingTrackInfoItem;

                if (audioItem != null) {
                    // Live streams fetch stream metadata only when the uri is not the one stored
                    // in lastBadHtml; otherwise empty metadata is shown without a fetch.
                    if (audioItem.trackType.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;

                            final TrackInfoTask.TrackInfoResultListener callbackk
                                    = new Audio70995MetadataListener(this, audioItem);
                            ShoutcastMetadataTask metadataFetchTask = new ShoutcastMetadataTask(callbackk);
                            // The task is stored before execute so a cancel of the progress dialog
                            // can reach it.
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;

                        final TrackInfoTask.TrackInfoResultListener callback
                                = new Audio70995TrackInfoListener(this, audioItem);

                        // Asset tracks are opened from the app's assets and read locally; any
                        // other track is passed to a task by uri.
                        if (audioItem.isAsset()) {
                            // Asset
                            AssetMetadataTask assetInfoLoadTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetInfoLoadTask;
                            try {
                                String url = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder uses the uri alone.
                                String path = ((folder != null) && !"".equals(folder))
                                        ? folder + "/" + url : url;
                                assetInfoLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // A missing asset clears the fetch state and posts a runnable that
                                // shows the info for the item without metadata.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Audio70995ShowInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Regular file
                            RemoteMetadataTask trackInfoLoadTask = new RemoteMetadataTask(callback);
                            trackInfoTask = trackInfoLoadTask;
                            trackInfoLoadTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore without one, the progress
                    // dialog is removed and a toast says the track info could not be had.
                    if (handler != null) {
                        handler.post(
                                new Audio70995ErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarDarkColor, int toolbarLightColor) {
        // -1 means no dark colour, leaving the controls background as it was.
        if (toolbarDarkColor != -1) {
            swatchColor = toolbarDarkColor;

            LinearLayout layout = (LinearLayout) findViewById(
                    R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        // The light colour becomes the active tint, and -1 falls back to the toolbar theme inside
        // applyTheme.
        applyTheme(toolbarLightColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing shown, the share item is pinned to the toolbar with its icon; otherwise it
        // is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for refreshable playlists and stored so the animation can
        // expand it; a start requested before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The checked submenu items follow the saved modes, so the menu always reflects
                // the preferences rather than the playlist object.
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                int menuItemId = (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                // OFF and any unknown mode check repeat_mode_off.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so setupRecyclerAdapter can
                // restore it when PLAYLIST_EXPANDED arrives.
                savePlaylistPreferences();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists; otherwise they go on
                // to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String musicUrl = "";
                AudioItem audioItem = null;
                // Example: the service plays "Song" from a shareable uri, so the text is the
                // listening_to string for "Song", a space, then the uri. A no_track text is left
                // out and only the uri remains.
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            (!nowPlaying.equals(getString(R.string.no_track)))) {
                        musicUrl = getString(R.string.listening_to, nowPlaying);
                    }
                    audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasShareableUri())) {
                        if (musicUrl.length() > 0) {
                            musicUrl += " ";
                        }
                        musicUrl += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    audioItem = playlist.getCurrentItem();
                    musicUrl = buildTrackLabel(audioItem);
                }

                // When there is nothing else to share, the listening_to text is built from
                // AppInfo.getDisplayName.
                if (musicUrl.length() == 0) {
                    musicUrl = getString(R.string.listening_to, AppInfo.getDisplayName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, musicUrl);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // Shuffle items leave handled false, so after the mode is set the item is passed
                // on to super as well.
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }

                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPlaylistItemSelected(int position) {
        // Negative positions are ignored; any other position plays that track.
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every entry uses the position as its item id, which onContextItemSelected reads back;
        // the info entry appears only for a non-null item and the ringtone entry also needs
        // telephony.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info fetch and drops the service reference; unbinding and
        // unregistering already happened in onStop.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position, playback state and current index each time the screen leaves the
        // foreground.
        savePlaylistPreferences();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react on restart: an EXPANDED manager status expands again, a
        // SAVED one reloads the file with the 24-hour maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio70995_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(PLAYLIST_LOAD_DELAY);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change, until the next onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a fetch is running, so a restore without it leaves
        // pendingTrackInfoItem null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is saved only while the info dialog is up and its scroll view exists;
        // otherwise the key is absent and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player preference is reread on each start, so a change made elsewhere applies when
        // this screen returns.
        playerPreferenceMode = PodcastPreferences.getPlayerType(this);
        // The audio service is bound only when neither bound nor already binding, which keeps
        // repeated starts from binding twice.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.calteto.maroc.fm.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matched by the unconditional unbind in
        // onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        String action = null;
        IntentFilter filter = null;

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so registration happens once per start.
        if (audioServiceReceiver == null) {
            action = "com.calteto.maroc.fm.broadcast.STATE_CHANGED";
            filter = new IntentFilter(action);

            // Let's add the complete list of actions we will register for from the audio service.
            action = "com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(action);
            action = "com.calteto.maroc.fm.broadcast.POSITION_CHANGED";
            filter.addAction(action);
            action = "com.calteto.maroc.fm.broadcast.TRACK_CHANGED";
            filter.addAction(action);
            action = "com.calteto.maroc.fm.broadcast.ERROR";
            filter.addAction(action);

            // Match broadcasts sent with the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Get action
            action = "com.calteto.maroc.fm.SetRingtoneService.RINGTONE_SET";
            filter = new IntentFilter(action);

            // Let's add the complete list of actions we will register for from the ringtone service.
            action = "com.calteto.maroc.fm.SetRingtoneService.ERROR";
            filter.addAction(action);

            // Match broadcasts sent with the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            action = "com.calteto.maroc.fm.Audio70995.PlaylistManager.broadcast.PLAYLIST_LOADED";
            filter = new IntentFilter(action);

            // Let's add the complete list of actions we will register for from the playlist manager.
            action = "com.calteto.maroc.fm.Audio70995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(action);
            action = "com.calteto.maroc.fm.Audio70995.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(action);
            action = "com.calteto.maroc.fm.Audio70995.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(action);
            action = "com.calteto.maroc.fm.Audio70995.PlaylistManager.broadcast.ERROR";
            filter.addAction(action);

            // Match broadcasts sent with the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called before the service may be connected; audioServiceConnection calls updateSeekBar
        // again once the service arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio70995_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling the sync task lets its per-track isCancelled check end the pass early and
        // skips the list redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio service is unbound even while the bind is still in flight, and both flags
        // reset so onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheServiceConnection);

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these makes the next start look the views up again and refetch the title through
        // updateSeekBar.
        trackTitleView = null;
        seekBar = null;
        // A paused blink is stopped with the time left visible, so the view is not hidden on
        // return.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Overridden with an empty body and without calling super.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The no-argument override gives the base class the audio_main layout.
        setContentView(R.layout.audio_main);
    }
}
