/*
 * Shows one audio playlist with player controls and keeps it in step with a bound AudioService for
 * playback and a bound AudioCacheService for downloads. The playlist is built from resource arrays
 * in onCreate, or, when its tracks need expanding, loaded, expanded and saved by the
 * Audio71056_PlaylistManager service, which reports back through PlaylistManagerReceiver
 * broadcasts. onStart binds both services and registers the broadcast receivers, and onStop undoes
 * every one of these steps, so the two must stay paired. The playlist field, the audioService
 * reference and the serviceBound/serviceStarting flags are shared by the connection callbacks,
 * receivers, click handlers and the background CacheSyncTask. Setting a ringtone runs a permission
 * chain (write settings, then storage) whose pending request survives across dialogs and system
 * screens. Track info uses a progress dialog whose preparation starts a metadata task, and a
 * result dialog filled from saved fields.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as click listener for the control buttons and as the PlaylistAdapter's context-menu and
 * item-click listener, which is why updatePlaylistView passes this activity to the adapter several
 * times.
 */
public class Audio71056 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Managed dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog;
     * the info dialog shows the collected track fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Indeterminate "getting track info" dialog; preparing it is what starts the metadata fetch,
     * so showDialog with this id both shows the spinner and begins the work.
     */
    private static final int DIALOG_DOWNLOAD_PROGRESS = 3;
    /**
     * Requested from the cache service as soon as it connects, before CacheSyncTask runs.
     */
    private static final String CACHE_BASENAME = "Audio71056_cache.dat";
    /**
     * File name the playlist manager uses for every load, save and expand request, so all three
     * operate on the same stored playlist.
     */
    private static final String PLAYLIST_BASENAME = "Audio71056_playlist.json";

    private static boolean initialized = true;
    /**
     * Static, so one helper is shared by every instance of this activity; used only to answer
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Background color from the toolbar swatch, applied to the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; saved in instance state and compared with the no_track
     * string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Set when the player connection is made and only cleared in onDestroy, so most callers test
     * it for null instead of relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started on every cache-service connection and cancelled in onStop, so at most the latest
     * task is tracked here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated info dialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's ScrollView; saved across recreation and reapplied when
     * the description section is shown, reset to 0 for newly fetched info.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by setTrackInfo, saved and restored with the instance
     * state, and shown by onPrepareDialog; an empty or null value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before the progress dialog is shown and saved as a
     * parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URI that isNewHtml compares against; a live stream whose URI equals it skips the Shoutcast
     * fetch and shows empty metadata instead.
     */
    volatile String lastHtml;

    /**
     * True when the track resource arrays hold expandable tracks; it routes the playlist through
     * the manager service, triggers a save in onStop and a reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or updatePlaylistView starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set while the framework is retaining a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view shows progress; null before the options menu exists or
     * when the refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it
     * once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; cleared by its OK button or cancel, and saved so the
     * dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist; it may be replaced by the service's own instance when both
     * describe the same playlist, so the list shows the player's current index and state.
     */
    private Playlist playlist;
    private CacheLoader cacheHelper;
    /**
     * These views are looked up lazily and cached; onStop drops seekBar and trackTitleView so the
     * next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the application name id used in the share fallback text.
     */
    int appNameId = -1;
    /**
     * Pending ringtone request code (1 ringtone, 2 notification, 3 alarm) and track index kept
     * while permission dialogs or the settings screen are open; -1 means nothing pending.
     */
    private int pendingRingtoneRequest = -1;
    private int pendingTrack = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the text of the current toast
     * instead of stacking more toasts.
     */
    private Toast toast = null;
    /**
     * Semi-transparent white defaults, overwritten by applyTintColor: accentColor for the main
     * controls and texts, tintColor for the shuffle and repeat indicators when not active.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * serviceBound is set by the connection callback; serviceStarting is set before bindService so
     * onStart and playTrack do not bind a second time while a connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Feature switches read by the context menu; an entry is only added, and only acted on, when
     * its switch is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped on every blink tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; used to move dialog work off task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 if no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Player connection: on connect it reconciles the activity's playlist with the one the service
     * already holds before updating the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the service instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The seek bar and play controls depend on the service, so they are refreshed as soon
            // as it is available.
            updateSeekBar();
            // A paused player on this playlist makes the current time blink, as it would have if
            // the pause had been broadcast while connected.
            if (isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: adopt the service's instance so the list shows its current
                    // track and state, and stop it resuming from a stored position.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        // The adapter may not exist yet if the playlist view has not been built.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                }
                // A refresh requested before the service was ready starts from the first track
                // now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Shuffle and repeat indicators are redrawn because getShuffleMode and getRepeatMode
            // may now fall back to the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService stays set until onDestroy, so later calls may
            // still reach the old instance.
            serviceBound = false;
        }
    };

    /**
     * Cache connection: on connect it asks for the cache file and starts a CacheSyncTask against
     * the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestFile(CACHE_BASENAME);
            // The task's activity field must be set before execute because doInBackground reads
            // the playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio71056.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache helper is dropped along with the connection.
            cacheHelper = null;
        }
    };

    // Makes the current time blink while playback is paused.
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The view is null until setCurrentTime has looked it up, in which case the tick does
            // nothing.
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

    /**
     * Refreshes seek bar and elapsed time once a second; it reposts itself only while the service
     * reports playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet; the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as "title (artist, album, year)" with only the parts present, then appends
     * the URI when the item allows sharing it; e.g. title "Song" and album "Live" give "Song
     * (Live)", and a shareable URI adds " " plus the URI.
     */
    private String getShareText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            // Without a title, only the URI, or an empty string, is used.
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is only added when at least one detail exists, so a bare title stays
                // bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // Shareable URIs follow the text after one space.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            // A null item also yields an empty result, which callers replace with the app-name
            // fallback.
            text = "";
        }
        // The result is the listening_to string formatted with the text, or "" when the text is
        // empty.
        return text.length() == 0 ? "" : getString(com.calteto.maroc.fm.R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone flow: records the request, then asks for storage write
     * permission if it is missing, either after an explaining dialog or directly; the request code
     * passed to requestPermissions is the same 1–3 value, so onRequestPermissionsResult can map it
     * back.
     */
    private void handleStoragePermission(int request, int track) {
        this.pendingRingtoneRequest = request;
        this.pendingTrack = track;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) only when the permission is held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The system asks for a rationale after an earlier refusal; the user must agree in the
            // dialog before the permission prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(com.calteto.maroc.fm.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons; anything but OK drops the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneRequest = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, so the answer is handled by
                                // onRequestPermissionsResult with the same mapping as below.
                                ActivityCompat.requestPermissions(Audio71056.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneRequest);
                                break;
                            default:
                                pendingRingtoneRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneRequest = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            }
        } else {
            // Request codes map to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to
            // 4 (alarm), matching getRingtoneTypeName.
            switch (request) {
                case 1:
                    setAsRingtone(track, 1);
                    break;
                case 2:
                    setAsRingtone(track, 2);
                    break;
                case 3:
                    setAsRingtone(track, 4);
                    break;
                default:
                    break;
            }
            // Permission was already held, so the request is finished here and nothing stays
            // pending.
            this.pendingRingtoneRequest = -1;
            this.pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist; maxAge is in milliseconds
     * (onCreate passes 86400000, i.e. 24 hours, or 0), and the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.calteto.maroc.fm.Audio71056.PlaylistManager.action.LOAD", null, this,
                Audio71056_PlaylistManager.class);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", PLAYLIST_BASENAME);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info dialog fields; artist, album and year are always cleared, so the dialog hides
     * those sections, while stream metadata adds the current song and a listener summary.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The empty check compares by reference with what StreamMetadata.empty() returns.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            // With a current song the title becomes title, blank line, song; e.g. "Radio" and
            // "Tune" give "Radio", an empty line, then "Tune".
            if (metadata.getCurrentSong().length() > 0) {
                trackInfoTitle = item.title + property + property + metadata.getCurrentSong();
            } else {
                trackInfoTitle = item.title;
            }
            // The summary is one line each for online or offline status (online when streamStatus
            // is non-zero), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.streamStatus != 0 ? getString(com.calteto.maroc.fm.R.string.metadata_status_online)
                    : getString(com.calteto.maroc.fm.R.string.metadata_status_offline)).append(property)
                    .append(getString(com.calteto.maroc.fm.R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(getString(com.calteto.maroc.fm.R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(property)
                    .append(getString(com.calteto.maroc.fm.R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(property)
                    .append(getString(com.calteto.maroc.fm.R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from task listeners; the fields are cleared at once, while the dialog work is posted
     * to the handler so it runs on the activity's thread after the current callback returns.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The spinner is removed, not just dismissed, so the next info request creates
                    // a fresh progress dialog.
                    removeDialog(DIALOG_DOWNLOAD_PROGRESS);
                    setTrackInfo(item, metadata);
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    void cancelTrackInfoTimer() {
    }

    void getTrackInfoLayout() {
        trackInfoScrollY = 0;
    }

    void startTrackInfoTimer() {
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the accent color; every other order
     * restores the shuffle icon in the muted tint color.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
        ImageButton button = (ImageButton) findViewById(com.calteto.maroc.fm.R.id.indicator_shuffle);
        if (button != null) {
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(com.calteto.maroc.fm.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(com.calteto.maroc.fm.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the order to the local playlist and the service's playlist, redraws the indicator,
     * stores the choice and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getCurrentPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
            // The service playlist is only reshuffled when it does not share its order with the
            // local one, so a list shuffled a moment ago is not shuffled a second time.
            if (order == Playlist.PlaybackOrder.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);
        // Shuffle and repeat settings live in the shared file "com.calteto.maroc.fm.AudioActivity",
        // not in this activity's own getPreferences file, which holds only list position data.
        SharedPreferences sharedPreferences = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name; getShuffleMode reads it back with valueOf, so renaming an
                // enum constant breaks stored values.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the tint color, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the plain icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(com.calteto.maroc.fm.R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(com.calteto.maroc.fm.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.calteto.maroc.fm.R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(com.calteto.maroc.fm.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, com.calteto.maroc.fm.R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(com.calteto.maroc.fm.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator, stores the
     * mode and shows the message; the options menu passes null, so menu changes show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener is attached to OK and Cancel, so callers tell the buttons apart by the
     * which argument; the cancel listener covers back presses and touches outside the dialog.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playback runs and the service plays this playlist;
     * otherwise play is shown, so exactly one of the two is visible.
     */
    private void updatePlayControls(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.calteto.maroc.fm.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.calteto.maroc.fm.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The file path comes from the cache service; also called from CacheSyncTask's background
     * thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getLocalPath(uri)).exists();
    }

    /**
     * With lastHtml still null, any non-null URI counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * First step of the ringtone flow on devices that restrict system settings: after the user
     * agrees, the system screen for this package's write-settings access opens with request code
     * 50, and onActivityResult continues with handleStoragePermission.
     */
    private void requestWriteSettingsPermission(int request, int track) {
        this.pendingRingtoneRequest = request;
        this.pendingTrack = track;
        showChoiceDialog(getString(com.calteto.maroc.fm.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneRequest = -1;
                        pendingTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.calteto.maroc.fm"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    default:
                        pendingRingtoneRequest = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneRequest = -1;
                pendingTrack = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the current track if the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new playlist to the playlist field first, so the equality test
        // compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                // Makes sure Playlist's shared data is loaded before playlists are compared.
                Playlist.ensureLoaded();
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    // A different playlist in the service is left alone and the new list is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused if the new list holds the same track there;
                    // otherwise the current track is searched, first as an item, then by URI. E.g.
                    // the service plays item B at index 3 and the reloaded list has B at 5, so
                    // index 5 is chosen.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still at -1 leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached both when the service had no playlist and after matching, so the service
            // always ends up with the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text; later calls only change the text.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 derives the accent from the toolbar theme's primary text color, and if no
     * toolbar theme exists the previous accent stays; the muted tint is then the theme's secondary
     * text color for that accent, or the accent itself.
     */
    private void applyTintColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, com.calteto.maroc.fm.R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.accentColor = color;
        }
        tintColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.calteto.maroc.fm.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        // Play, pause, previous, next, the title and both times use the accent color; shuffle and
        // repeat use the tint color until their indicators mark an active mode.
        ImageView play = (ImageView) findViewById(com.calteto.maroc.fm.R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(com.calteto.maroc.fm.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(com.calteto.maroc.fm.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(com.calteto.maroc.fm.R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }
        ImageView previous = (ImageView) findViewById(com.calteto.maroc.fm.R.id.prev);
        if (previous != null) {
            previous.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(com.calteto.maroc.fm.R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(com.calteto.maroc.fm.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(com.calteto.maroc.fm.R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(com.calteto.maroc.fm.R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    /**
     * Sends a track to SetRingtoneService with its folder and ringtone type (1 ringtone, 2
     * notification, 4 alarm); it refuses when external storage is not mounted, when there is no
     * playlist or item, for live streams, and for ringtones on devices without telephony.
     */
    private void setAsRingtone(int track, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file to store, so each ringtone type is refused with
                    // the type's name in the message.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(com.calteto.maroc.fm.R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, com.calteto.maroc.fm.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service reports back through RINGTONE_SET or ERROR broadcasts
                        // received by SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.calteto.maroc.fm.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.calteto.maroc.fm.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.calteto.maroc.fm.R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    protected void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.calteto.maroc.fm.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts playback of one track: it marks the index on the playlist, then only if the adapter
     * holds an item there and the service is known, hands over the playlist and sends the play
     * action with the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", index);
            startService(intent);
            // updateSeekBar only reads the now-playing text when trackTitleView is null, so
            // clearing it makes the title refresh for the new track.
            trackTitleView = null;
            // When no connection exists yet, binding here lets the connection callback update the
            // controls; otherwise they are refreshed at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    protected void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.calteto.maroc.fm.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three ringtone types 1, 2 and 4 have names; any other value throws
     * IllegalArgumentException, so callers must map request codes to these types first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = getString(com.calteto.maroc.fm.R.string.ringtone);
                break;
            case 2:
                name = getString(com.calteto.maroc.fm.R.string.notification_sound);
                break;
            case 4:
                name = getString(com.calteto.maroc.fm.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void setTrackTitle(String text) {
        // Stored before the view lookup, so the text is kept and saved even when the view is
        // missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.calteto.maroc.fm.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result; the descriptor set as current carries the id, source, stored modes and activity
     * class, and the refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calteto.maroc.fm.Audio71056.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71056_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio71056/playlist_495210_522836_71056";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // Must be set before the intent is sent, since the manager service reads the current
        // playlist when it handles the request.
        Audio71056_PlaylistManager.setCurrentPlaylist(builder.getPlaylist());
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILES_RES_ID",
                com.calteto.maroc.fm.R.array.Audio71056_track_files);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TITLES_RES_ID",
                com.calteto.maroc.fm.R.array.Audio71056_track_titles);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.calteto.maroc.fm.R.array.Audio71056_track_descriptions);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.calteto.maroc.fm.R.array.Audio71056_track_types);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", PLAYLIST_BASENAME);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the position saved by saveListState (0 if none).
     */
    public void updatePlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        com.calteto.maroc.fm.R.layout.audio_list_row_audio71056));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only if the player is stopped, or paused on another
            // playlist; && binds tighter than ||, so a stopped player qualifies with any playlist.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The stored preference wins, with OFF as the default name; the playlist, then the service,
     * then OFF are only consulted when no preferences object is returned, and an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored name, with SEQUENTIAL as default, then playlist,
     * service and SEQUENTIAL when no preferences object exists.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder order = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            order = Playlist.PlaybackOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible), the playback state name
     * and current track to this activity's own preferences; updatePlaylistView reads listIndex
     * back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before expandPlaylist
                    // replaces the list.
                    editor.commit();
                }
            }
        }
    }

    // True when the service is playing this activity's playlist.
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M apps need no special access to write system settings, so the check
        // passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            // The view is forced visible after stopping, so a blink cannot leave the time hidden.
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager is treated as having
        // telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startRefreshProgress() {
        // Expanding the refresh item's action view shows progress; without the item the request
        // waits for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, so a deferred request does not show progress later.
        startProgressWhenReady = false;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.calteto.maroc.fm.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time resets to 0:00 even when no seek bar is found.
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up on each call; it is enabled only while the service plays this
     * playlist, and then shows duration, position and the title (if no title view is cached),
     * starts the one-second updater while playing and installs a seek listener.
     */
    public void updateSeekBar() {
        seekBar = (SeekBar) findViewById(com.calteto.maroc.fm.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 means no position yet, shown as 0:00; the same holds for a duration of
                    // -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Repeated calls each post another updater run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser excludes the programmatic setProgress calls, so only drags
                        // seek; while another playlist plays only the label follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed to the manager before the SAVE intent is sent, since the manager
     * service saves its current playlist; the PLAYLIST_SAVED reply needs no action here.
     */
    public void savePlaylist() {
        Intent intent = new Intent("com.calteto.maroc.fm.Audio71056.PlaylistManager.action.SAVE", null, this,
                Audio71056_PlaylistManager.class);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", PLAYLIST_BASENAME);
        Audio71056_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void updateModeIndicators() {
        // Redraws both indicators from the stored modes, for example after a playlist load or
        // service connection.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onPlaylistItemSelected(int index) {
        // Negative indexes, such as a row without a valid position, are ignored.
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and
     * item ids the track index; onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; its title also heads the
                // menu.
                menu.add(6, index, 0, com.calteto.maroc.fm.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.calteto.maroc.fm.R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, com.calteto.maroc.fm.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, com.calteto.maroc.fm.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, com.calteto.maroc.fm.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, com.calteto.maroc.fm.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.calteto.maroc.fm.R.string.Audio71056_activity_title);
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
        return getResources().getStringArray(com.calteto.maroc.fm.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen; the pending ringtone request
     * continues only if access was granted and both pending values are set, and is dropped
     * otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneRequest != -1 && pendingTrack != -1) {
                    handleStoragePermission(pendingRingtoneRequest, pendingTrack);
                }
            } else {
                pendingRingtoneRequest = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current index (0 without playlist) to the service after handing it this
     * playlist; previous and next go through the service when it plays this playlist, and
     * otherwise only move the local selection and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.calteto.maroc.fm.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // PLAYER_TYPE 0 is sent with play, as in onStart's start intent.
                    intent.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.calteto.maroc.fm.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.calteto.maroc.fm.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.calteto.maroc.fm.R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.calteto.maroc.fm.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.calteto.maroc.fm.R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.calteto.maroc.fm.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.calteto.maroc.fm.R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                // indicator.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(com.calteto.maroc.fm.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(com.calteto.maroc.fm.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.calteto.maroc.fm.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
                // toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.calteto.maroc.fm.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.calteto.maroc.fm.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.calteto.maroc.fm.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set by the context menu; -1 and unknown groups go to the base
     * class, and every known group reports handled even if its feature switch is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int track = menuItem.getItemId();
        boolean handled;
        if (track != -1) {
            switch (menuItem.getGroupId()) {
                // Ringtone, notification and alarm first check write-settings access, then storage
                // permission; request codes 1, 2 and 3 travel through both steps.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, track);
                        } else {
                            requestWriteSettingsPermission(1, track);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, track);
                        } else {
                            requestWriteSettingsPermission(2, track);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, track);
                        } else {
                            requestWriteSettingsPermission(3, track);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(track);
                            if (item != null) {
                                String shareText = getShareText(item);
                                // An empty share text falls back to the listening_to string with
                                // the app's display name.
                                String text = shareText.length() == 0
                                        ? getString(com.calteto.maroc.fm.R.string.listening_to,
                                        AppInfo.getDisplayName(this, appNameId)) : shareText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, com.calteto.maroc.fm.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, com.calteto.maroc.fm.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info: the item is stored and the progress dialog shown; onPrepareDialog
                // for that dialog starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            item.trackType.isLiveStream();
                            pendingInfoItem = item;
                            showDialog(DIALOG_DOWNLOAD_PROGRESS);
                        }
                    }
                    break;
                // Groups 11 and 12 download a track, with autoplay on and off; the bound cache
                // service is called directly, otherwise a DOWNLOAD intent starts it.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        // Live streams and items not marked downloadable are ignored.
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", item.uri);
                                intent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", item.uri);
                                intent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected track.
                case 14:
                    playTrack(track);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(track);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only when the service plays this playlist and the
                // track is its current one; resumePosition and continue-playback are reset first.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Group 18 rewinds a track: the current track seeks to 0 and has its cached
                // progress reset; another track only has its cached progress reset, which needs
                // the cache service; the list is redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(track), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(track), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file through the bound service, or through a DELETE
                // intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.calteto.maroc.fm.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Builds the controls, list and saved state, then picks the playlist source: if the manager is
     * not busy, expandable playlists are loaded through it and others are built from resources at
     * once; if it is busy, only the refresh state is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.calteto.maroc.fm.R.string.Audio71056_activity_title);
        ViewStub stub = (ViewStub) findViewById(com.calteto.maroc.fm.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.calteto.maroc.fm.R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their layout, which
            // onToolbarSwatchReady looks up as music_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.calteto.maroc.fm.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.calteto.maroc.fm.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(com.calteto.maroc.fm.R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.calteto.maroc.fm.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.calteto.maroc.fm.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.calteto.maroc.fm.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(com.calteto.maroc.fm.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A pending fetch or an open info dialog both count as restoring track info.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        pendingRefresh = false;
        // While the manager is busy, its broadcasts will deliver the playlist, so no new request
        // is sent.
        if (!Audio71056_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, com.calteto.maroc.fm.R.array.Audio71056_track_types,
                    com.calteto.maroc.fm.R.array.Audio71056_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a stored playlist up to 86400000 ms (24 hours) old is accepted; with
                // track info being restored the max age is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio71056/playlist_495210_522836_71056";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, com.calteto.maroc.fm.R.array.Audio71056_track_files,
                        com.calteto.maroc.fm.R.array.Audio71056_track_titles,
                        com.calteto.maroc.fm.R.array.Audio71056_track_descriptions,
                        com.calteto.maroc.fm.R.array.Audio71056_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                // Non-expandable playlists are built directly from the resource arrays with the
                // stored modes and shown at once.
                playlist = resourceBuilder.getPlaylist();
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start, since saved state already restored both flags.
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this,
                        com.calteto.maroc.fm.R.array.Audio71056_track_types,
                        com.calteto.maroc.fm.R.array.Audio71056_track_files);
            }
            // A running expansion gets its refresh progress back; PLAYLIST_EXPANDED will stop it.
            if (Audio71056_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // music stream
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.calteto.maroc.fm.R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyTintColor(-1);
    }

    /**
     * Creates the managed dialogs once; their contents are filled or their work started in
     * onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(com.calteto.maroc.fm.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_DOWNLOAD_PROGRESS:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(com.calteto.maroc.fm.R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling while a fetch runs stops the task and removes the dialog,
                            // so the next request creates a fresh one.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(DIALOG_DOWNLOAD_PROGRESS);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item becomes a permanent toolbar action when sharing is on and is removed
     * otherwise; the refresh item is kept only when needRefreshAction is set, and a deferred
     * progress request is replayed once it is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.calteto.maroc.fm.R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(com.calteto.maroc.fm.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.calteto.maroc.fm.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.calteto.maroc.fm.R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(com.calteto.maroc.fm.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.calteto.maroc.fm.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    /**
     * Refresh saves the list position before expanding; repeat items need a playlist; the shuffle
     * items return false so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case com.calteto.maroc.fm.R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, com.calteto.maroc.fm.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.calteto.maroc.fm.R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.calteto.maroc.fm.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.calteto.maroc.fm.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.calteto.maroc.fm.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.calteto.maroc.fm.R.id.share:
                {
                    String shareText = "";
                    // With a service track, the share text is the listening_to text for its
                    // now-playing text (unless it is the no_track text) plus any shareable URI;
                    // otherwise the playlist's current item is used.
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(com.calteto.maroc.fm.R.string.no_track))) {
                            shareText = getString(com.calteto.maroc.fm.R.string.listening_to, nowPlaying);
                        }
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null && track.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + track.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getShareText(playlist.getCurrentItem());
                    }
                    // Empty text falls back to listening_to with the app's display name.
                    String text = shareText.length() == 0
                            ? getString(com.calteto.maroc.fm.R.string.listening_to, AppInfo.getDisplayName(this, appNameId)) : shareText;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case com.calteto.maroc.fm.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case com.calteto.maroc.fm.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case com.calteto.maroc.fm.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog: the info dialog gets its fields, each section
     * hidden when empty; the progress dialog starts the fetch matching the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(com.calteto.maroc.fm.R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(com.calteto.maroc.fm.R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(com.calteto.maroc.fm.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.calteto.maroc.fm.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.calteto.maroc.fm.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(com.calteto.maroc.fm.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.calteto.maroc.fm.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.calteto.maroc.fm.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(com.calteto.maroc.fm.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.calteto.maroc.fm.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.calteto.maroc.fm.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(com.calteto.maroc.fm.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.calteto.maroc.fm.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.calteto.maroc.fm.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(com.calteto.maroc.fm.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.calteto.maroc.fm.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.calteto.maroc.fm.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.calteto.maroc.fm.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout has measured the new text;
                            // scrolling earlier would be limited by the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_DOWNLOAD_PROGRESS) {
            final AudioItem item = this.pendingInfoItem;
            if (item != null) {
                // Live streams use the Shoutcast task only for a URI other than lastHtml;
                // otherwise empty metadata is shown at once through showTrackInfo.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingInfoItem = item;
                        TrackInfoTask.TrackInfoResultListener listener = new Audio71056MetadataListener(this, item);
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.pendingInfoItem = item;
                    TrackInfoTask.TrackInfoResultListener listener = new Audio71056TrackInfoListener(this, item);
                    // Bundled assets are read through a file descriptor, other items fetched
                    // remotely; both report to the same listener.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        infoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder + "/" + uri, or the uri alone for a null or
                            // empty folder; e.g. folder "audio" and "a.mp3" give "audio/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            this.pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio71056ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio71056ErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.calteto.maroc.fm.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? com.calteto.maroc.fm.R.id.shuffle_mode_off : com.calteto.maroc.fm.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.calteto.maroc.fm.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = com.calteto.maroc.fm.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = com.calteto.maroc.fm.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.calteto.maroc.fm.R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = com.calteto.maroc.fm.R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4 for the pending track; grant
     * result 0 is PERMISSION_GRANTED; the pending request is cleared for every code, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneRequest = -1;
        pendingTrack = -1;
    }

    /**
     * For expandable playlists, a playlist the manager reports as expanded is expanded again and a
     * saved one is loaded with the 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio71056_PlaylistManager.getStatus(this);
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
        // Marks that a configuration change is keeping state; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate; the dialog's scroll offset is captured only while
     * the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.calteto.maroc.fm.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START action unless a connection exists or is pending, binds
     * the cache service, registers the player, ringtone and playlist receivers if not yet
     * registered, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.calteto.maroc.fm.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a flag, matching the unconditional
        // unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.calteto.maroc.fm.broadcast.STATE_CHANGED");
            filter.addAction("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calteto.maroc.fm.broadcast.POSITION_CHANGED");
            filter.addAction("com.calteto.maroc.fm.broadcast.TRACK_CHANGED");
            filter.addAction("com.calteto.maroc.fm.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calteto.maroc.fm.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.calteto.maroc.fm.Audio71056.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calteto.maroc.fm.Audio71056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calteto.maroc.fm.Audio71056.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calteto.maroc.fm.Audio71056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calteto.maroc.fm.Audio71056.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views so the next start
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio71056_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds a live or pending connection and clears both flags, so the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // updateSeekBar sets the title only when this view is null, so clearing it refreshes the
        // title on the next start.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls bar as it is; a text color of -1 makes applyTintColor
     * use the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(com.calteto.maroc.fm.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(com.calteto.maroc.fm.R.layout.audio_main);
    }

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
     * Receives playlist manager results: a loaded or expanded playlist replaces the local one with
     * the stored modes and is synced to the service; not loaded triggers an expansion; an
     * ERROR_EXPANDING status stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.calteto.maroc.fm.Audio71056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is not updated when it is missing or holds a different non-null
                // playlist; the null case keeps the later setPlaylist call from reaching a null
                // service.
                if (audioService == null
                        || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder order = getShuffleMode();
                Playlist loadedPlaylist = Audio71056_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes override those in the loaded file, so the user's last
                    // choice wins.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is saved back, with the modes it now carries.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    // A player paused on this playlist makes the time blink again after the
                    // reload.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.calteto.maroc.fm.Audio71056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.calteto.maroc.fm.Audio71056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder order = getShuffleMode();
                Playlist expandedPlaylist = Audio71056_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Progress stops whether or not an expanded playlist was delivered.
                stopRefreshProgress();
            } else if (!"com.calteto.maroc.fm.Audio71056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.calteto.maroc.fm.Audio71056.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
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
     * Player broadcasts are ignored unless the service plays this playlist; state changes adjust
     * title, controls and blinking and then redraw the list, position changes move the seek bar,
     * and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.calteto.maroc.fm.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.calteto.maroc.fm.extra.STATE");
                    intent.getIntExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState name; valueOf throws for null or
                    // unknown names.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button and resets the time to 0:00 while the
                        // title follows the service.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayControls(false);
                            stopBlinking();
                            // After a stop the title is cleared unless it already reads no_track.
                            if (statusText != null
                                    && !statusText.equals(getString(com.calteto.maroc.fm.R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayControls(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayControls(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calteto.maroc.fm.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.calteto.maroc.fm.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                } else if ("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.calteto.maroc.fm.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; non-empty text becomes blank while the player is
                    // stopped and the title is not no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(com.calteto.maroc.fm.R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(com.calteto.maroc.fm.R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.calteto.maroc.fm.broadcast.TRACK_CHANGED".equals(action)
                        && "com.calteto.maroc.fm.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.calteto.maroc.fm.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reaches the playlist and both services only through
         * it.
         */
        Audio71056 activity;

        /**
         * Runs off the main thread: for each track it clears the downloaded flag when storage or
         * the file is missing, starts queued downloads when auto-download is allowed, and resets
         * playing or streaming states of tracks that are not current; the current track of an
         * active playlist then takes its state from the player.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            Playlist list = activity.playlist;
            if (list != null && activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean active = list.isSamePlaylist(activity.audioService.getCurrentPlaylist());
                    // With another playlist active, AudioItem.empty() stands in as the current
                    // item; the state checks below also require active, so no track is treated as
                    // current.
                    AudioItem current = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    changed = false;
                    // Cancellation is checked on each iteration, so onStop's cancel ends the loop
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = list.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded item counts as missing when storage is unavailable
                                // or its local file does not exist.
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!active || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped player adds nothing here.
                            if (active && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are corrected.
                    int count = list.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = list.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list is redrawn only when some cache state changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
