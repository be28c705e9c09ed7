/*
 * Plays one track at a time from the shared Playlist through a MediaPlayer and reports each change
 * as broadcasts. Commands arrive in onStartCommand and go to play, pause, stop or skip. startTrack
 * builds a new player for each track and prepares it asynchronously; onPrepared then starts it,
 * and onCompletion picks the next index from the repeat mode. Before streaming a remote track it
 * asks the bound cache service for a downloaded file, and a download broadcast flagged for
 * autoplay starts its track.
 */
package com.calteto.maroc.fm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current Playlist with a MediaPlayer. The screens bind it and share their Playlist
 * object with it, send it the command actions with startService, and follow it through its
 * broadcasts. A remote file that the cache holds is played from its local file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. hasCurrentTrack counts only Playing and
     * Paused as having a usable player.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /** Start offset in ms for the next prepare. */
    public int resumePosition;

    /**
     * The same object the binding screen passed in; its current index and modes are changed here.
     */
    private Playlist playlist;
    /**
     * When set, a playlist handed over while stopped starts playing at once.
     */
    private boolean continuePlayback;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    /**
     * Null until the binding connects and after it drops; getCachedPath then finds nothing, and
     * remote tracks stream.
     */
    private AudioCacheService cacheService;

    // The cache is asked for a downloaded copy of each remote track.
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any other binder is ignored, and cacheService stays null.
            if (service instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder<?>) service)
                        .serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    // A download asked to play when it lands ("download and play") starts here.
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts with AUTOPLAY true act, and only when their uri is in the current
            // playlist.
            if (intent.getBooleanExtra("com.calteto.maroc.fm.extra.AUTOPLAY", false) && playlist != null) {
                final int index = playlist.indexOfUri(intent.getStringExtra("com.calteto.maroc.fm.extra.FROM_URI"));
                if (index != -1) {
                    play(index);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound with auto-create so the cache service runs while this service lives; it is unbound
        // in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        final IntentFilter filter = new IntentFilter("com.calteto.maroc.fm.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.calteto.maroc.fm.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both DOWNLOADED and ALREADY_IN_CACHE reach downloadReceiver, so a download asked to play
        // also starts when its file was already cached.
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // Releasing the player first stops its callbacks before the receiver and the binding are
        // taken down.
        releasePlayer();
        unregisterReceiver(downloadReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** START only creates the service; the five commands drive the player. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action not tested below such as START, leaves the player as it is.
        final String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // A missing index arrives as -1, which play treats as resume or play the current
            // track.
            play(intent.getIntExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip(true);
        } else if (getPreviousAction().equals(action)) {
            skip(false);
        }
        // The system does not recreate the service after killing it; a screen has to start it
        // again.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.calteto.maroc.fm.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.calteto.maroc.fm.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.calteto.maroc.fm.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.calteto.maroc.fm.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.calteto.maroc.fm.audio.action.PREVIOUS";
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public Playlist getCurrentPlaylist() {
        return playlist;
    }

    /** The caller's instance is kept, so both sides see the same current index. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Auto-start happens only when stopped, so handing over a new list during playback leaves
        // the current track running.
        if (continuePlayback && playlist != null && isStopped()) {
            play(-1);
        }
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean hasPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /** Playing from the network rather than from a bundled or cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track is prepared, so its position and duration can be read. */
    public boolean hasCurrentTrack() {
        return isPlaying() || isPaused();
    }

    public int getCurrentPosition() {
        // Returns -1 while preparing or stopped, when the player has no position to read.
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /** -1 while unknown, e.g. for a live stream. */
    public int getDuration() {
        final int duration = hasCurrentTrack() ? player.getDuration() : -1;
        // A player that reports 0 or a negative length, as a stream may, gives -1.
        return (duration > 0) ? duration : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackOrder getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public void seekTo(int ms) {
        if (hasCurrentTrack()) {
            // The broadcast carries the requested ms, not the position the player actually lands
            // on.
            player.seekTo(ms);
            final Intent intent = newBroadcast("com.calteto.maroc.fm.broadcast.POSITION_CHANGED");
            intent.putExtra("com.calteto.maroc.fm.extra.SEEK_POSITION", ms);
            sendBroadcast(intent);
        }
    }

    /**
     * Plays that index of the current playlist. Without a valid index a paused track resumes, else
     * the playlist's current (or first) track starts. A track already loaded is not restarted.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: play(-1) on a paused track resumes it. On a stopped service whose current index
        // is 3 it starts track 3, and with no valid current index it starts track 0.
        if (!playlist.isValidIndex(index)) {
            if (isPaused()) {
                resume();
                return;
            }
            final int current = playlist.getCurrentIndex();
            index = playlist.isValidIndex(current) ? current : 0;
        }
        // The same item object: another screen's list may hold an item with the same uri.
        if (!isStopped() && playlist.getItem(index) == currentItem) {
            // Asking again for the track that is already preparing or playing does nothing; only a
            // paused one resumes.
            if (isPaused()) {
                resume();
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        // The old player is released before a new one is made, so any late callback from it fails
        // the mp != player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        final String title = currentItem.title;
        // A null or empty title falls back to the uri for the now-playing text.
        nowPlayingText = (title != null && title.length() > 0) ? title : currentItem.uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                final String folder = playlist.folder;
                // Assets are looked up under the playlist's folder: folder "music" with uri
                // "a.mp3" opens "music/a.mp3". Without a folder, the uri is the asset path.
                final String name = (folder == null || folder.length() == 0)
                        ? currentItem.uri : folder + "/" + currentItem.uri;
                final AssetFileDescriptor fd = getAssets().openFd(name);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player holds what it needs once setDataSource returns, so the descriptor is
                // closed here.
                fd.close();
                streaming = false;
            } else {
                final String localPath = getCachedPath(currentItem.uri);
                // A remote track that is not cached, or whose cached file is gone, streams from
                // its uri.
                streaming = (localPath == null);
                player.setDataSource(streaming ? currentItem.uri : localPath);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // fail stops the service and broadcasts ERROR with the track's text; playbackState
            // never becomes Preparing in this case.
            fail();
            return;
        }
        // The state is set before the text goes out: the screens blank a text sent while stopped.
        playbackState = PlaybackState.Preparing;
        sendBroadcast(newBroadcast("com.calteto.maroc.fm.broadcast.TRACK_CHANGED"));
        final Intent intent = newBroadcast("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.calteto.maroc.fm.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(intent);
        // Sends STATE_CHANGED with Preparing and the new item; the player starts later, in
        // onPrepared.
        setState(PlaybackState.Preparing);
    }

    /** The local file of a downloaded copy, or null. */
    private String getCachedPath(String uri) {
        if (cacheService != null && cacheService.isCached(uri)) {
            // The record's path is checked on disk, since a record can report a download whose
            // file has since been deleted.
            final File file = new File(cacheService.getLocalPath(uri));
            if (file.exists()) {
                return file.getPath();
            }
        }
        return null;
    }

    private void resume() {
        // Called only while paused, when a prepared player exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        streaming = false;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; the service goes away only once no screen is bound
        // either.
        stopSelf();
    }

    /** Next or previous track in the list's (shuffled) order; wraps only with ALL_TRACKS. */
    private void skip(boolean forward) {
        // When the move returns false, no track is started and the player is left as it is.
        if (playlist != null && (forward ? playlist.moveToNext(Playlist.AdvanceReason.MANUAL)
                : playlist.moveToPrevious())) {
            startTrack(playlist.getCurrentIndex());
        }
    }

    private void fail() {
        // The text is kept first because stop clears nowPlayingText.
        final String text = nowPlayingText;
        stop();
        final Intent intent = newBroadcast("com.calteto.maroc.fm.broadcast.ERROR");
        intent.putExtra("com.calteto.maroc.fm.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, text));
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that was already replaced or released is ignored.
        if (mp != player) {
            return;
        }
        // resumePosition is used once and reset, so later tracks start from 0.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * ONE_TRACK replays, ALL_TRACKS wraps to the first track, OFF stops after the last. A shuffled
     * list is already in its shuffled order.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // Example with three tracks at index 2: ONE_TRACK restarts track 2, ALL_TRACKS goes to 0
        // because index 3 is invalid, and OFF stops.
        final int index = playlist.getCurrentIndex();
        final Playlist.RepeatMode mode = getRepeatMode();
        if (mode == Playlist.RepeatMode.ONE_TRACK && playlist.isValidIndex(index)) {
            startTrack(index);
        } else if (playlist.isValidIndex(index + 1)) {
            startTrack(index + 1);
        } else if (mode == Playlist.RepeatMode.ALL_TRACKS && playlist.size() > 0) {
            startTrack(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        final Intent intent = newBroadcast("com.calteto.maroc.fm.broadcast.STATE_CHANGED");
        // The state goes as its enum name, and CURRENT_ITEM is null after stop.
        intent.putExtra("com.calteto.maroc.fm.extra.STATE", state.name());
        intent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
        intent.putExtra("com.calteto.maroc.fm.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    /**
     * Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
     * match.
     */
    private static Intent newBroadcast(String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
