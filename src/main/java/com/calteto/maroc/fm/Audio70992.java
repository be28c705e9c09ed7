/*
 * Runs a screen that lists the tracks of one playlist and controls their playback through a bound
 * AudioService. onStart binds the player and cache services and registers three receivers. The
 * player service's state, position and title broadcasts then drive the seek bar, title, blinking
 * time and play or pause buttons. The playlist manager service loads, expands and saves the list
 * in the background and reports back by broadcast. The playlist field is shared with the player
 * service and with a background cache task, and row context-menu actions set sounds, share,
 * download or show track info through numbered dialogs.
 */
package com.calteto.maroc.fm;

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
 * The activity is its own button click listener, its adapter's row click listener and its
 * context-menu builder, so every control and row reports back to methods in this class.
 */
public class Audio70992 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabled = true;
    /**
     * Static, so all instances share one helper; in this class only isParentReachable consults it.
     */
    private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();
    /**
     * Set only by onToolbarSwatchReady, and only when the swatch colour is not -1; it paints the
     * music controls background.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * in onSaveInstanceState, and compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;
    /**
     * Set by the player connection callback and cleared in onDestroy. Nearly every method checks
     * it for null first, because the bind finishes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new task is started each time the cache service connects, and it is cancelled and dropped
     * in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is read from the live dialog in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, copied into dialog 2 by onPrepareDialog
     * and kept across recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching; non-null while a fetch is pending. onCreate uses
     * its restored value to ask the playlist load for a zero age limit.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata fetch, cancelled when progress dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile; compared with an item's URI by isDifferentFromLastHtml and kept across
     * recreation under the key LastBad7Html.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when the track resources hold tracks that need expanding. It decides the load path in
     * onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next bind or list refresh starts track 0 and then clears it. onCreate resets
     * it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while refreshActionNeeded is true and the options menu exists; null otherwise,
     * which showRefreshAction treats as "remember for later".
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the menu existed, so onCreateOptionsMenu can
     * replay it. It is saved across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether the options menu keeps the refresh item at all.
     */
    private boolean refreshActionNeeded;
    /**
     * True while track info dialog 2 is meant to be on screen; cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own copy of the list. On bind it may be swapped for the service's instance,
     * and on load or expand for the manager's instance.
     */
    private Playlist playlist;
    private CacheLoader cacheCallback;
    /**
     * These views are looked up lazily and cached. onStop clears seekBar and titleView, and
     * playTrack clears titleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The app name's string id; -1 means it is not resolved yet. onCreate fills it in.
     */
    int appNameId = -1;
    /**
     * -1 means nothing pending. The two pending fields are set together and cleared together
     * everywhere in this class.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from the podcast preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that a new status message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast statusToast = null;
    /**
     * Replaced by applyThemeColors. themeColor paints the active controls and tintColor paints the
     * inactive mode indicators.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true after the player connection reports connected; serviceBinding is true
     * from bindService until onStop. Together they stop onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The phase of the blinking elapsed time; flipped on each ticker run.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity. It is used to post the track info display
     * and error runnables.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to the player service. It is bound in onStart or playTrack and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceReference and then reconciles the two
        // playlists. If the service holds a non-empty list that is the same playlist, the activity
        // adopts the service's instance. If the service holds no list or an empty one, the
        // activity's list is handed over. A different non-empty list is left alone. It ends by
        // repainting the shuffle and repeat indicators from preferences.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio70992.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio70992.this.serviceBound = true;
            // Runs before the list reconciliation, so the seek bar reflects whatever list the
            // service held at bind time.
            Audio70992.this.updateSeekBar();
            // If the service is already paused on this list when the bind completes, the elapsed
            // time starts blinking at once rather than waiting for the next state broadcast.
            if (Audio70992.this.isPlayingCurrentPlaylist() && Audio70992.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio70992.this.startBlinking();
            }
            if (Audio70992.this.playlist != null && Audio70992.this.audioService != null) {
                Playlist servicePlaylist = Audio70992.this.audioService.getCurrentPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object means the index and state changes the service
                    // makes are the ones the adapter draws.
                    if (Audio70992.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio70992.this.playlist = servicePlaylist;
                        Audio70992.this.audioService.resumePosition = 0;
                        Audio70992.this.audioService.setContinuePlayback(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio70992.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it takes this activity's list with its
                    // resume position cleared and continue-playback turned off.
                    Audio70992.this.audioService.setPlaylist(Audio70992.this.playlist);
                    Audio70992.this.audioService.resumePosition = 0;
                    Audio70992.this.audioService.setContinuePlayback(false);
                }
                // A pending refresh starts the first track once the service is available.
                if (Audio70992.this.pendingRefresh) {
                    Audio70992.this.playTrack(0);
                    Audio70992.this.pendingRefresh = false;
                }
            }
            Audio70992.this.updateModeIndicators();
        }

        // Only the flag is cleared. The audioService reference stays set, so code that only checks
        // it for null can still reach the old service object.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio70992.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On each connection, asks the cache service for this screen's cache file and starts a
        // fresh CacheSyncTask. The task's activity field must be set before execute, because
        // doInBackground reads it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio70992.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio70992.this.cacheBound = true;
            Audio70992.this.audioCacheService.requestFile("Audio70992_cache.dat");
            Audio70992.this.cacheSyncTask = Audio70992.this.new CacheSyncTask();
            Audio70992.this.cacheSyncTask.activity = Audio70992.this;
            Audio70992.this.cacheSyncTask.execute();
        }

        // Dropping cacheCallback here leaves no cache listener behind after the service goes away.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio70992.this.cacheBound = false;
            Audio70992.this.cacheCallback = null;
        }
    };

    // Toggles the elapsed time text so that it blinks while playback is paused.
    private Blinker progressTicker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio70992.this.currentTimeView != null) {
                // INVISIBLE rather than GONE keeps the text's space, so the controls do not
                // shift on each blink.
                if (Audio70992.this.blinkOn) {
                    Audio70992.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio70992.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio70992.this.blinkOn = !Audio70992.this.blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and elapsed time. It reschedules itself
     * only while the service reports playing, so a pause or stop ends the loop until updateSeekBar
     * posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio70992.this.audioService != null) {
                if (Audio70992.this.seekBar != null) {
                    int currentPosition = Audio70992.this.audioService.getCurrentPosition();
                    // The service returns -1 when it has no position. The bar then gets -1, which
                    // SeekBar clamps to its minimum, and the text shows 0:00.
                    if (currentPosition != -1) {
                        Audio70992.this.seekBar.setProgress(currentPosition);
                        Audio70992.this.setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        Audio70992.this.seekBar.setProgress(currentPosition);
                        Audio70992.this.setCurrentTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar, so it runs on the main thread.
                    if (Audio70992.this.audioService.isPlaying()) {
                        Audio70992.this.seekBar.postDelayed(Audio70992.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and now-playing text. For example, title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)". A remote item then gets " " and its URI appended. With no
     * title, the URI alone is used. The result is passed through the listening_to format, or is ""
     * when the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * requestCode 1, 2 and 3 pick the ringtone, notification and alarm sound types.
     * position is the list row. Both are kept in the pending fields so the permission callbacks
     * can finish the job. When storage permission is already granted, the item is set at once and
     * the pending fields are cleared.
     */
    private void setRingtoneWithPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;
        // Without storage permission the job is deferred. Either a rationale dialog asks first, or
        // the permission is requested straight away, and onRequestPermissionsResult finishes with
        // the stored position.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Only the positive button sends the request. Any other answer
                        // clears the pending request.
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio70992.this.pendingRequestCode = -1;
                                Audio70992.this.pendingRingtoneType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code (1, 2 or 3) becomes the permission
                                // request code, which is how onRequestPermissionsResult knows
                                // which sound type to set.
                                ActivityCompat.requestPermissions(Audio70992.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio70992.this.pendingRequestCode);
                                return;
                            default:
                                Audio70992.this.pendingRequestCode = -1;
                                Audio70992.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio70992.this.pendingRequestCode = -1;
                        Audio70992.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes other than 1 to 3 set nothing, but the pending fields are still cleared.
        switch (requestCode) {
            case 1:
                setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the age limit
     * through unchanged. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.calteto.maroc.fm.Audio70992.PlaylistManager.action.LOAD", null, this, Audio70992_PlaylistManager.class);
        loadIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70992_playlist.json");
        loadIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Clears the fetch state at once. On the handler's thread it then removes progress dialog 3,
     * fills the trackInfo fields and shows dialog 2, whose onPrepareDialog copies those fields
     * into the views. A null or empty metadata result shows the item title alone and no stream
     * section.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata downloadResult) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio70992.this.removeDialog(3);
                    if (downloadResult == null || downloadResult == StreamMetadata.empty()) {
                        Audio70992.this.trackInfoTitle = audioItem.title;
                        Audio70992.this.trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // When the stream reports a current song, it goes under the item title
                        // after a blank line. For example, title "Radio" and song "X" give
                        // "Radio", an empty line, then "X".
                        if (downloadResult.getCurrentSong().length() > 0) {
                            Audio70992.this.trackInfoTitle = audioItem.title + newline + newline + downloadResult.getCurrentSong();
                        } else {
                            Audio70992.this.trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline (online whenever streamStatus is
                        // non-zero), then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each filled into its string resource.
                        Audio70992.this.trackInfoShoutcast = (downloadResult.streamStatus != 0 ? Audio70992.this.getString(R.string.metadata_status_online) : Audio70992.this.getString(R.string.metadata_status_offline)) + newline + Audio70992.this.getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + newline + Audio70992.this.getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + newline + Audio70992.this.getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + newline + Audio70992.this.getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for any item shown this way.
                    Audio70992.this.trackInfoArtist = "";
                    Audio70992.this.trackInfoAlbum = "";
                    Audio70992.this.trackInfoYear = "";
                    Audio70992.this.trackInfoDescription = audioItem.description;
                    // A fresh dialog starts at the top instead of keeping a scroll from an earlier
                    // item.
                    Audio70992.this.trackInfoScrollY = 0;
                    Audio70992.this.showingTrackInfo = true;
                    Audio70992.this.showDialog(2);
                    Audio70992.this.isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the order to the activity's list and to the service's list, updates the indicator,
     * and stores the mode name under PLAYLIST_MODE, where loadShuffleMode reads it back. A toast
     * appears only when a message is given; the options menu passes null, so that path is silent.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String statusMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getCurrentPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                if (this.playlist != null) {
                    // The service list is shuffled only when sharesOrderWith is false for the
                    // activity's list, or when the activity has no list.
                    if (!servicePlaylist.sharesOrderWith(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Both mode setters write to the same preferences file and use commit, which writes
        // synchronously, so a following loadShuffleMode or loadRepeatMode already sees the new
        // value.
        SharedPreferences prefs = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * SEQUENTIAL and any other value reset the icon and use the inactive tint. SHUFFLE keeps the
     * current icon and uses the theme colour.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS take the theme colour;
     * OFF and any other value take the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service is updated before the activity's list, so playback already uses the new mode
     * when the indicator changes. The mode name is stored under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument. A back press
     * or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the argument is true and the
     * service is playing this activity's list.
     */
    private void updatePlayPauseButtons(boolean refreshCurrent) {
        boolean currentPlaylist = true;
        if (!refreshCurrent || !isPlayingCurrentPlaylist()) {
            currentPlaylist = false;
        }
        // The button is looked up once and then cached.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (currentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (currentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache service knows a local file for this URI and that file exists.
    private boolean isCachedFileExisting(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getLocalPath(uri)).exists();
    }

    /**
     * True only for a non-null string that differs from lastTrackInfoHtml. For example, "a"
     * against a null last value gives true, and null always gives false.
     */
    private boolean isDifferentFromLastHtml(String html) {
        if (html != null && !html.equals(this.lastTrackInfoHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the code and position, then asks the user to open the system write-settings screen
     * for this package. onActivityResult picks up request 50, checks the grant again and carries
     * on with the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio70992.this.pendingRequestCode = -1;
                        Audio70992.this.pendingRingtoneType = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open on this app's entry.
                        intent.setData(Uri.parse("package:com.calteto.maroc.fm"));
                        Audio70992.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio70992.this.pendingRequestCode = -1;
                        Audio70992.this.pendingRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio70992.this.pendingRequestCode = -1;
                Audio70992.this.pendingRingtoneType = -1;
            }
        });
    }

    // Brings the service's playlist in line with a newly loaded or expanded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                // When the service list equals the activity's current list, the index matching is
                // skipped. A service list that is a different playlist from the new one ends the
                // method without any hand-over.
                Playlist.ensureLoaded();
                if (!servicePlaylist.equalsPlaylist(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while the item at that index in the
                    // new list is the service's current item. Otherwise the current item is looked up in
                    // the new list, first as an item and then by its URI. For example, if an
                    // expansion inserts one track ahead of the playing one, the old index 3 would
                    // point at the wrong row, and the lookup finds it at 4.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (!newPlaylist.isValidIndex(serviceTrackIndex) || !AudioItem.areSameTrack(newPlaylist.getItem(serviceTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = this.audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            serviceTrackIndex = newPlaylist.indexOf(serviceAudioItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // had a list, so the rows draw the right state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The new list replaces the service's list even when the service had none. Its resume
            // position is reset, but continue-playback is not changed here.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored. A new message replaces the text of the reused toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * A colour of -1 means "derive it": themeColor becomes the primary text colour of the toolbar
     * theme. tintColor is the toolbar theme's secondary text colour. The controls, titles and
     * times take themeColor, and the two mode indicators take tintColor. onCreate calls it with
     * -1, and onToolbarSwatchReady calls it with the swatch accent.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.themeColor = color;
        }
        // With no toolbar theme attribute, tintColor stays equal to themeColor.
        this.tintColor = this.themeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.themeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.themeColor);
        }
    }

    /**
     * Checks run in this order: storage mounted, a playlist present, a valid row with an item, not
     * a live stream, and a phone radio when the type is ringtone. The first failure shows a long
     * toast. When every check passes, SetRingtoneService is started with the item, the playlist
     * folder and the type, and it answers with a RINGTONE_SET or ERROR broadcast.
     */
    private void setItemAsSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state takes
        // the no-external-storage branch.
        if ("mounted".equals(state)) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets the list's current index first, then reads the item from the adapter. If an item and
     * the service both exist, it hands the list to the service and starts its play action with the
     * row index.
     */
    private void playTrack(int position) {
        AudioItem audioItem = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // recyclerView is assigned in onCreate, before any row can be tapped.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setContinuePlayback(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the title view makes the next updateSeekBar look it up again and read the
            // service's now-playing text.
            this.titleView = null;
            // Not yet bound: bind now, and the connection callback runs updateSeekBar. Already
            // bound: update the seek bar here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the ringtone, notification and alarm types. The permission request code 3
     * must already be mapped to TYPE_ALARM before it reaches this method, or it throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is set even when no title view exists, so the text still reaches
     * onSaveInstanceState and the stop checks.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Registers a fresh playlist skeleton with the manager before starting it, then passes the
     * four track resource arrays and the file name. SAVE_AFTER_EXPANDING is set to true. The
     * refresh progress shows until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.calteto.maroc.fm.Audio70992.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio70992_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio70992/playlist_495210_522836_70992";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The stored shuffle and repeat modes go onto the skeleton so the expanded list starts
        // with the user's choices.
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio70992_PlaylistManager.setCurrentPlaylist(playlistExpander.getPlaylist());
        expandIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILES_RES_ID", R.array.Audio70992_track_files);
        expandIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio70992_track_titles);
        expandIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio70992_track_descriptions);
        expandIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio70992_track_types);
        expandIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70992_playlist.json");
        expandIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and then only swaps its playlist, so the view keeps
     * one adapter. It scrolls to the row saved under listIndex by savePlaybackPosition, which
     * defaults to 0.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio70992));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another list. It is cleared either way.
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean playingCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The list, the service and finally OFF are used only
     * when preferences are unavailable. valueOf throws on a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder loadShuffleMode() {
        Playlist.PlaybackOrder mode = null;
        SharedPreferences prefs = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Saves the list scroll position and the playlist state.
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example with an empty list, and it
            // is stored as row 0.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        // The playback state name and current index go into the same private
                        // preferences as listIndex, in one commit.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, the activity has a list, and the service's current list
     * is the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime grant for system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stopping the ticker can leave the text in its INVISIBLE phase, so it is forced back to
     * VISIBLE.
     */
    private void stopBlinking() {
        if (this.progressTicker != null && this.currentTimeView != null) {
            this.progressTicker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no radio. A missing TelephonyManager is
     * treated as having one.
     */
    private boolean hasPhoneRadio() {
        // "phone" is Context.TELEPHONY_SERVICE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * With the menu item present, its action view is expanded now. Without it,
     * startProgressOnReady records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressOnReady = false;
            return;
        }
        this.startProgressOnReady = true;
    }

    /**
     * Also clears any recorded request, so a later menu build does not show the progress again.
     */
    void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressOnReady = false;
    }

    /**
     * Looks up the seek bar if needed, then puts the bar and the time text back to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar on every call. It is disabled unless the service is playing this
     * activity's list. Otherwise the bar's maximum is set to the track duration, the position and
     * times are copied in, the one-second poll starts if playing, and the user-seek listener is
     * installed. The last call sets the play or pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Returning here leaves the buttons and listener as they were.
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasCurrentTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service only when the cached view was cleared, which
                // playTrack and onStop do.
                if (this.titleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = this.audioService.getDuration();
                // -1 means an unknown duration and is shown as 0:00.
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormatter.formatTime(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // User drags seek the service only while it plays this list, but the elapsed text
            // follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio70992.this.audioService != null) {
                        if (Audio70992.this.isPlayingCurrentPlaylist()) {
                            Audio70992.this.audioService.seekTo(progress);
                        }
                        Audio70992.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Reached only after the null check above has passed, so the service is present here.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is registered with the manager before the SAVE request is started. The
     * PLAYLIST_SAVED reply causes no action in PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.calteto.maroc.fm.Audio70992.PlaylistManager.action.SAVE", null, this, Audio70992_PlaylistManager.class);
        saveIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70992_playlist.json");
        Audio70992_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (this.progressTicker != null) {
            this.progressTicker.start();
        }
    }

    /**
     * Both indicators follow the stored preferences, not the current list's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrack.
     */
    @Override
    public final void onPlaylistItemSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row, which
     * onContextItemSelected decodes. Track info (group 6) is offered only for a real item.
     * Ringtone also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio70992_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes from requestWriteSettingsPermission. If writing is now allowed and both
     * pending values are set, the job resumes through setRingtoneWithPermission, which may still
     * ask for storage permission. If not, the pending values are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRingtoneType == -1)) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Next and previous either command the service, when it plays this list, or move the local
     * index and redraw the rows. Play hands the list to the service and plays its current index,
     * or index 0 with no list. Shuffle toggles between the two orders. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        int position = 0;
        if (view != null) {
            switch (view.getId()) {
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        // With nothing playing this list, only the highlighted row moves; no
                        // playback starts.
                        this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.resumePosition = 0;
                        Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        if (this.playlist != null) {
                            position = this.playlist.getCurrentIndex();
                        }
                        serviceIntent.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", position);
                        // The player type extra is 0 on every play request in this class.
                        serviceIntent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.indicator_shuffle:
                    // The toggle reads the stored mode rather than the list's field, so it matches
                    // what the indicator shows.
                    if (loadShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    switch (loadRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * The item id is the row position, and -1 goes straight to super. Known groups return true
     * even when a check stops them from acting. Unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 go straight to the storage permission step when system settings
                // are writable. Otherwise they go through the write-settings screen first.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                // The share text comes from buildNowPlayingText. When that is empty, the app's
                // display name is used in the same listening_to format.
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getDisplayName(this, this.appNameId)) : text;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only stores the item and shows progress dialog 3. onPrepareDialog for id 3
                // starts the actual fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            this.gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item, with autoplay true for
                // 11 and false for 12. They call the bound cache service directly, or send a
                // DOWNLOAD intent when it is not bound.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent downloadOnlyIntent = new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadOnlyIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", audioItem.uri);
                            downloadOnlyIntent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", false);
                            startService(downloadOnlyIntent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; with no binding nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (16 and 17) act only when the row is the current track of the
                // list the service is playing.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setContinuePlayback(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setContinuePlayback(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Restart seeks the playing row to 0 and clears its cached progress. For any other
                // row it only clears the cached progress, which needs the cache service. Rows are
                // redrawn only if something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean modified;
                        if (this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setContinuePlayback(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                            }
                            modified = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                            modified = true;
                        } else {
                            modified = false;
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache service, or sends a DELETE intent when it is not
                // bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.calteto.maroc.fm.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The controls stub is inflated before any button lookup, and recyclerView must exist before
     * refreshTrackList runs. Saved state is restored next. Then the list source is chosen: skip if
     * the manager is already loading, load the saved JSON for an expandable list, or else build
     * the list straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio70992_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id.
            musicControlsStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once; -1 marks it as not yet known.
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getNameId(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the track info dialog data, the title and the refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Any restored refresh request is dropped.
        this.pendingRefresh = false;
        if (!Audio70992_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio70992_track_types, R.array.Audio70992_track_files);
            if (this.playlistExpandable) {
                this.refreshActionNeeded = true;
                // The age limit is 0 when a track info dialog is showing or being fetched, and
                // 86,400,000 ms (24 hours) otherwise.
                long maxAgeMilliseconds = 0;
                if (!this.showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMilliseconds = 86400000;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // With no expandable tracks the list is built from the resource arrays at once,
                // using stored modes, and no manager service is involved.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio70992/playlist_495210_522836_70992";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Audio70992_track_files, R.array.Audio70992_track_titles, R.array.Audio70992_track_descriptions, R.array.Audio70992_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = loadShuffleMode();
                loadedExpander.repeatMode = loadRepeatMode();
                loadedExpander.activityClassName = getClass().getName();
                this.playlist = loadedExpander.getPlaylist();
                refreshTrackList();
            }
        } else {
            // A load is already running, so this instance waits for its broadcast. On a fresh
            // start, expandability is still worked out so the refresh item is kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio70992_track_types, R.array.Audio70992_track_files);
                this.refreshActionNeeded = this.playlistExpandable;
            }
            if (Audio70992_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys change the playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Colours come from the toolbar theme until a swatch arrives through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, and both its OK button and cancel clear showingTrackInfo. Dialog
     * 3 is an indeterminate progress dialog; cancelling it cancels the fetch and removes it so it
     * is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        Audio70992.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio70992.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                dialog = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio70992.this.trackInfoTask != null) {
                            Audio70992.this.trackInfoTask.cancel(true);
                            Audio70992.this.trackInfoTask = null;
                            Audio70992.this.gettingTrackInfoItem = null;
                            Audio70992.this.removeDialog(3);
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

    /**
     * Share is pinned to the action bar or removed. Refresh is kept only when refreshActionNeeded,
     * and then a recorded progress request is replayed. The super call gets the inflater and
     * false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressOnReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running fetch and drops the service reference after super has run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Refresh saves the scroll position before expanding. Share takes the service's now-playing
     * text and shareable URI, or the list's current item, with the app name as fallback. Both
     * shuffle entries leave handled false, so super.onOptionsItemSelected also receives those
     * items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries count as handled only when a list exists.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                if (this.audioService == null || !this.audioService.hasCurrentTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentAudioItem = this.audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentAudioItem.uri;
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getDisplayName(this, this.appNameId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the scroll position and list state each time the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        this.retainingConfig = false;
    }

    /**
     * For id 2, fills the dialog from the trackInfo fields. Each of the five optional sections is
     * hidden when its text is empty. The description scroll is restored after layout. For id 3,
     * starts the metadata fetch that fits the item, and later showTrackInfo replaces the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until the dialog has laid out its text; an
                            // immediate scrollTo would have no content height to move through.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio70992.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.gettingTrackInfoItem;
            if (audioItem != null) {
                // A live stream whose URI matches lastTrackInfoHtml skips the network fetch and
                // shows the item with empty metadata.
                if (audioItem.trackType.isLiveStream()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        this.gettingTrackInfoItem = audioItem;
                        Audio70992MetadataListener metadataListener = new Audio70992MetadataListener(this, audioItem);
                        ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(metadataListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = audioItem;
                    Audio70992TrackInfoListener assetInfoListener = new Audio70992TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(assetInfoListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String fileName = audioItem.uri;
                            String subfolder = this.playlist != null ? this.playlist.folder : null;
                            // The playlist folder prefixes the asset name. Folder "music" and file
                            // "a.mp3" open "music/a.mp3", and an empty or null folder opens
                            // "a.mp3".
                            String assetPath = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio70992ShowInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(assetInfoListener);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Audio70992ErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; any unknown
     * repeat value checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int checkedItemId;
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.PlaybackOrder shuffleMode = loadShuffleMode();
                MenuItem checkedItem = shuffleModeSubMenu.findItem(shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                switch (loadRepeatMode()) {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedRepeatItem = repeatModeSubMenu.findItem(checkedItemId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 map to the ringtone, notification and alarm types. pendingRingtoneType holds
     * the list position stored by setRingtoneWithPermission, not a type. The pending
     * fields are cleared for every code, including ones handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                // Empty results, such as an interrupted request, or a denial set nothing. The
                // pending values are still cleared below.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Only expandable lists are refreshed. A list the manager last expanded is expanded again, and
     * a saved one is reloaded with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio70992_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll is read live only while it is showing. Otherwise the last stored
     * trackInfoScrollY is left out of the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player only if neither bound nor binding. The cache service is bound on every
     * start, to match the unconditional unbind in onStop. Each receiver is registered only when
     * its field is null, and onStop clears the fields. updateSeekBar runs last.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.calteto.maroc.fm.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calteto.maroc.fm.broadcast.STATE_CHANGED");
            filter.addAction("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calteto.maroc.fm.broadcast.POSITION_CHANGED");
            filter.addAction("com.calteto.maroc.fm.broadcast.TRACK_CHANGED");
            filter.addAction("com.calteto.maroc.fm.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.calteto.maroc.fm.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.calteto.maroc.fm.Audio70992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.calteto.maroc.fm.Audio70992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.calteto.maroc.fm.Audio70992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.calteto.maroc.fm.Audio70992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.calteto.maroc.fm.Audio70992.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache task, unbinds
     * both services and unregisters the receivers. The cached title and seek bar are dropped so
     * onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio70992_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // The player is unbound even if only binding was started, since a pending bind also holds
        // the connection.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        unbindService(this.cacheConnection);
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopBlinking();
        hideRefreshAction();
    }

    /**
     * A -1 swatch leaves the controls background alone. The accent is passed on as is, and there
     * -1 means "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchAccentColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(swatchAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    void resetTrackInfo() {
    }

    /**
     * Only resets the stored scroll, so the next dialog opens at the top.
     */
    void refreshTrackInfoDisplay() {
        this.trackInfoScrollY = 0;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR. It reads the action and takes no step for
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.calteto.maroc.fm.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calteto.maroc.fm.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's load, expand and error broadcasts on the main thread. Load and expand
     * each install the manager's playlist with the stored modes, reconcile it with the service and
     * redraw. Not-loaded triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateAudioService = true;
            String action = intent.getAction();
            if ("com.calteto.maroc.fm.Audio70992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateAudioService stays true only when a service exists and it has no playlist or a
                // matching one. Because of this, the later audioService calls never run on null.
                if (Audio70992.this.audioService == null || (Audio70992.this.audioService.getCurrentPlaylist() != null && !Audio70992.this.audioService.getCurrentPlaylist().isSamePlaylist(Audio70992.this.playlist))) {
                    updateAudioService = false;
                }
                // The stored modes overwrite the loaded list's own, so the user's last choice wins
                // over what the file held.
                Playlist.RepeatMode repeatMode = Audio70992.this.loadRepeatMode();
                Playlist.PlaybackOrder shuffleMode = Audio70992.this.loadShuffleMode();
                Playlist playlist = Audio70992_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio70992.this.playlist = playlist;
                    Audio70992.this.playlist.repeatMode = repeatMode;
                    Audio70992.this.playlist.shuffleMode = shuffleMode;
                    Audio70992.this.syncServicePlaylist(Audio70992.this.playlist);
                    Audio70992.this.refreshTrackList();
                    Audio70992.this.updateModeIndicators();
                    // After a load the list is saved again through the manager.
                    Audio70992.this.savePlaylist();
                    if (updateAudioService) {
                        Audio70992.this.audioService.setPlaylist(Audio70992.this.playlist);
                        Audio70992.this.audioService.resumePosition = 0;
                    }
                    Audio70992.this.updateSeekBar();
                    // A service already paused on this list starts the blink without waiting for a
                    // state broadcast.
                    if (Audio70992.this.audioService != null && Audio70992.this.isPlayingCurrentPlaylist() && Audio70992.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio70992.this.startBlinking();
                    }
                }
            } else if ("com.calteto.maroc.fm.Audio70992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so it is rebuilt from the resource arrays.
                Audio70992.this.expandPlaylist();
            } else if ("com.calteto.maroc.fm.Audio70992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio70992.this.audioService == null || (Audio70992.this.audioService.getCurrentPlaylist() != null && !Audio70992.this.audioService.getCurrentPlaylist().isSamePlaylist(Audio70992.this.playlist))) {
                    updateAudioService = false;
                }
                Playlist.RepeatMode storedRepeatMode = Audio70992.this.loadRepeatMode();
                Playlist.PlaybackOrder storedShuffleMode = Audio70992.this.loadShuffleMode();
                Playlist expandedPlaylist = Audio70992_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    Audio70992.this.playlist = expandedPlaylist;
                    Audio70992.this.playlist.repeatMode = storedRepeatMode;
                    Audio70992.this.playlist.shuffleMode = storedShuffleMode;
                    Audio70992.this.syncServicePlaylist(Audio70992.this.playlist);
                    Audio70992.this.refreshTrackList();
                    Audio70992.this.updateModeIndicators();
                    if (updateAudioService) {
                        Audio70992.this.audioService.setPlaylist(Audio70992.this.playlist);
                        Audio70992.this.audioService.resumePosition = 0;
                    }
                }
                // The refresh progress is hidden whether or not an expanded list arrived.
                Audio70992.this.hideRefreshAction();
            } else if (!"com.calteto.maroc.fm.Audio70992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.calteto.maroc.fm.Audio70992.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS");
                if (value != null) {
                    switch (PlaylistStatus.valueOf(value)) {
                        case ERROR_EXPANDING:
                            Audio70992.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's list. State changes
     * set the title, buttons, blink and seek bar, then redraw all rows. Position changes move the
     * bar. Text changes set the title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio70992.this.isPlayingCurrentPlaylist()) {
                if ("com.calteto.maroc.fm.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.calteto.maroc.fm.extra.STATE");
                    intent.getIntExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio70992.this.audioService != null) {
                                Audio70992.this.setTrackTitle(Audio70992.this.audioService.getNowPlayingText());
                            }
                            Audio70992.this.updatePlayPauseButtons(true);
                            Audio70992.this.stopBlinking();
                            if (Audio70992.this.seekBar != null) {
                                Audio70992.this.seekBar.setProgress(0);
                            }
                            Audio70992.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio70992.this.resetProgress();
                            Audio70992.this.updatePlayPauseButtons(false);
                            Audio70992.this.stopBlinking();
                            // Stopping blanks the title unless it already shows the no_track text.
                            if (Audio70992.this.statusText != null && !Audio70992.this.statusText.equals(Audio70992.this.getString(R.string.no_track))) {
                                Audio70992.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio70992.this.updateSeekBar();
                            Audio70992.this.updatePlayPauseButtons(true);
                            Audio70992.this.stopBlinking();
                            break;
                        case Paused:
                            Audio70992.this.updatePlayPauseButtons(false);
                            Audio70992.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio70992.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calteto.maroc.fm.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio70992.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.calteto.maroc.fm.extra.SEEK_POSITION", 0);
                        Audio70992.this.seekBar.setProgress(seekPosition);
                        Audio70992.this.setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                } else if ("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.calteto.maroc.fm.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While stopped, a title other than no_track is
                    // blanked instead of showing the new text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio70992.this.getString(R.string.no_track);
                    } else if (Audio70992.this.audioService != null && Audio70992.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio70992.this.statusText != null && !Audio70992.this.statusText.equals(Audio70992.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio70992.this.setTrackTitle(nowPlayingText);
                } else if (!"com.calteto.maroc.fm.broadcast.TRACK_CHANGED".equals(action) && "com.calteto.maroc.fm.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.calteto.maroc.fm.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio70992.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Runs in the background to bring cache records in line with the files on disk and with the
     * player. Records whose file is gone lose their downloaded flag, queued items may start
     * downloading, and stale playing marks are stopped. onPostExecute redraws the rows only when
     * something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads every field through it.
         */
        Audio70992 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean refreshLayout;
            Playlist playlist = this.activity.playlist;
            // Without a list or the cache service there is nothing to check, and the result is
            // false.
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheAvailable = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean serviceIsCurrentPlaylist = playlist.isSamePlaylist(this.activity.audioService.getCurrentPlaylist());
                    // When the service plays another list, the empty item stands in for
                    // now-playing, so no row matches it.
                    AudioItem nowPlayingItem = serviceIsCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = playlist.size();
                    refreshLayout = false;
                    for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isNowPlaying = audioItem.isSameTrack(nowPlayingItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A downloaded record whose storage is unavailable or whose local
                                // file is missing has its flag cleared.
                                if (cacheItem.downloaded && !(cacheAvailable && this.activity.isCachedFileExisting(uri))) {
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                    refreshLayout = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // With auto-download on, queued records of downloadable, non-live
                                // items are downloaded without autoplay.
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!serviceIsCurrentPlaylist || !isNowPlaying)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    refreshLayout = true;
                                }
                            }
                            // The now-playing row takes STREAMING, PLAYING or PAUSED from the
                            // service, and each of these forces a redraw.
                            if (serviceIsCurrentPlaylist && isNowPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        refreshLayout = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        refreshLayout = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    refreshLayout = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the missing-file check runs.
                    int numTracks = playlist.size();
                    refreshLayout = false;
                    for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.containsItem(uri) && this.activity.audioCacheService.getItem(uri).downloaded && !(cacheAvailable && this.activity.isCachedFileExisting(uri))) {
                                this.activity.audioCacheService.setItemFlag(uri, false);
                                refreshLayout = true;
                            }
                        }
                    }
                }
            } else {
                refreshLayout = false;
            }
            // The flag is boxed because the task's raw type passes Object to onPostExecute.
            return new Boolean(refreshLayout);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged cache leaves the rows as they are.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
