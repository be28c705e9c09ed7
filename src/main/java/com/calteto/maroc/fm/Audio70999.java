/*
 * Runs a screen that shows one playlist in a RecyclerView and drives playback through a bound
 * AudioService, sending start-service intents for play, pause, stop, previous and next. onStart
 * binds the audio and cache services and registers three broadcast receivers; onStop unbinds and
 * unregisters them, so each visible period has one set of connections. Audio70999_PlaylistManager
 * loads, expands and saves the playlist, then hands the result back through a static current
 * playlist and a broadcast that PlaylistManagerReceiver applies to this activity and the service.
 * Shuffle and repeat modes are stored in a shared preferences file and re-read when needed. The
 * seek bar, play/pause buttons and blinking time label follow the service's state broadcasts.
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
 * The activity is its own click listener for the transport buttons and its own context-menu and
 * item-click listener for PlaylistAdapter, which is why refreshListAdapter passes this three times
 * when it builds the adapter. Most state lives in fields shared by the lifecycle callbacks, the
 * two ServiceConnection objects, the receivers and the background cache task.
 */
public class Audio70999 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstLaunch = true;

    /**
     * Resource id of the app name. It is -1 until onCreate resolves it through AppInfo.getNameId,
     * and both share paths use it for the fallback listening_to text when no track text is
     * available.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Static, so every instance of this activity shares one NavigationHelper; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    /**
     * Set through the binder in audioConnection, and null before the first connection and after
     * onDestroy, so every use is null-checked.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * True from the moment a bind to the audio service is requested in onStart or requestPlay
     * until onStop unbinds. It keeps onStart from binding a second time and tells onStop whether
     * an unbind is owed.
     */
    private boolean serviceStarted = false;
    /**
     * The pending system-sound request: the type is 1 for ringtone, 2 for notification and 3 for
     * alarm, and the item is the playlist position. -1 in either field means nothing is pending.
     * The pair lasts through the asynchronous permission round trips and is reset after each
     * outcome.
     */
    private int requestedType = -1;
    private int requestedItem = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Background tasks
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * The playlist shown in the list. onCreate builds it for a non-expandable track list, and
     * PlaylistManagerReceiver replaces it after a load or expansion. It is swapped for the
     * service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    private PlayerType playerTypeSetting = PlayerType.STREAM;
    private Toast toast = null;
    // Active and inactive colors needed by more than one method
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    // Keep track of which context-menu items are allowed
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    // Keep track of whether the share item should be shown in the action bar
    private boolean shareMenuVisible = true;

    /**
     * Phase of the blinking time label. It flips on every Blinker tick, so the label alternates
     * between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. showTrackInfo and the metadata dialog paths post their UI work
     * through it.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before onCreateOptionsMenu has produced refreshMenuItem;
     * onCreateOptionsMenu then starts the animation. It is saved and restored across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the Refresh item. It becomes true only for a playlist whose
     * resources contain expandable tracks.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Result of Playlist.hasExpandableTracks for the track type and file arrays. It selects
     * loading through the playlist manager in onCreate, re-expansion or reload in onRestart, and
     * saving in onStop.
     */
    private boolean playlistExpandable;
    private int displayRotation = -1;
    private boolean refreshPending;

    private CacheLoader cacheServiceConnected;
    /**
     * Connection to AudioService. On connect it syncs the seek bar, resumes the paused-state blink
     * and reconciles the two playlists. An empty service gets this activity's playlist. A service
     * holding the same playlist gives its instance to the activity, so the list and the service
     * share state. A service holding a different playlist is left as it is.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // onStop stopped the blinker, so blinking restarts here when this playlist is the one
            // paused in the service.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // We're now ready to take queries, so get the current playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every time this activity hands a playlist to the service it also sets
                    // resumePosition to 0 and turns continue-playback off; requestPlay does the
                    // same.
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // It's the same playlist, so use the service's
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    // Gives the shared instance to the adapter, so the rows show the service's
                    // current index and state.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }

                }

                if (refreshPending) {
                    requestPlay(0);
                    refreshPending = false;
                }

            }
            // Update shuffle and repeat buttons
            updateShuffleIndicator(getShuffleMode());
            // The indicators are drawn from the stored preferences, because getShuffleMode and
            // getRepeatMode read preferences before asking the service.
            updateRepeatIndicator(getRepeatMode());
        }

        //Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes here; audioService keeps its last reference until the
            // next onServiceConnected or onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. Each connect asks the service for this activity's cache
     * file and starts a fresh PlaylistCacheSyncTask. The task's activity field is set before
     * execute because doInBackground reads the playlist and both services through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestFile("Audio70999_cache.dat");
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio70999.this;
            cacheSyncTask.execute();

        }

        //Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheServiceConnected = null;
        }
    };
    /**
     * Tick action for the blinker that flashes the current-time label while playback is paused.
     * The Paused broadcast and a reconnect start it; Playing, Stopped, Preparing and onStop stop
     * it, and each of those forces the label visible again.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Toggle the visibility of the current time label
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
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * State of the track-info dialog. showTrackInfo fills the strings, onPrepareDialog shows them
     * as sections, and onSaveInstanceState and onCreate carry them across recreation.
     * showingTrackInfo is true from showTrackInfo until the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured on save and reapplied after
     * layout in onPrepareDialog, and reset to 0 for each newly shown track.
     */
    int trackInfoScrollY;
    /**
     * The item whose metadata is being fetched, and the task doing the fetch; showTrackInfo and
     * cancellation clear both. pendingTrackItem is parcelled on save so onCreate knows a fetch was
     * in progress.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingInfoTask;
    /**
     * The uri that isNewHtml compares against. When it matches a live stream's uri,
     * onPrepareDialog skips the station query and shows playlist data only. It is volatile, so
     * reads see writes made from any thread.
     */
    volatile String lastBadHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and the service receiver compares it with the no_track string.
     */
    private String statusText;
    /**
     * Polls the service once a second while it plays. A position of -1 shows 0:00. The repost
     * happens only while isPlaying is true, so pausing or stopping ends the loop and updateSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repost the delayed handler
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Construct the text ("Listening to TRACK") that goes with the Share item
    private String buildNowPlayingText(AudioItem item) {
        // Starts empty, so a null item gives "". Example: title Intro with artist Band and no
        // album or year gives "Intro (Band)". Adding album Live gives "Intro (Band, Live)", and
        // album Live alone gives "Intro (Live)". A shareable uri is appended after a space, and
        // the whole text is wrapped in the listening_to string.
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                // Show the track title plus any available metadata (artist, album, year)
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // We have at least one item of metadata, so show it
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Now look for a URL to append
                if (item.hasShareableUri()) {
                    // This is a Shoutcast station
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // In case the title is empty
                String uri = item.uri;
                // Without a title the bare uri is used, with no metadata added. With neither a
                // title nor a uri the method returns "", and callers substitute the app name.
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }
        // An empty text is returned as "" instead of being formatted, so callers can test length()
        // == 0 to choose their fallback.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Second stage of setting a system sound, reached once write-settings access is confirmed. The
     * type doubles as the permission request code, so onRequestPermissionsResult can map codes 1,
     * 2 and 3 to the matching RingtoneManager type. The item is kept in requestedItem because the
     * permission callback does not carry it.
     */
    private void setSoundOrRequestPermission(int type, int itemIndex) {
        requestedType = type;
        requestedItem = itemIndex;
        // Check for permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check whether we should show a rationale for the permission request
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonClicked) {
                        switch (buttonClicked) {
                        // The listener runs after the dialog is answered, so it reads the stored
                        // requestedType rather than the method parameter.
                        case DialogInterface.BUTTON_POSITIVE:
                            // The user tapped "OK"
                            ActivityCompat.requestPermissions(Audio70999.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestedType);
                            break;
                        // Declining or any other button clears the pending request, so a later
                        // grant cannot act on it.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // The user tapped "Not now"
                            requestedType = -1;
                            requestedItem = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If the dialog is cancelled, don't request the permission
                        requestedType = -1;
                        requestedItem = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // No explanation needed, just request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
            // Codes 1, 2 and 3 are the same values onContextItemSelected uses as menu group ids.
            // Any other value sets nothing but still clears the pending request below.
            case 1:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            requestedType = -1;
            requestedItem = -1;
        }
    }

    /**
     * Asks Audio70999_PlaylistManager to load the saved playlist JSON, passing a maximum age for
     * the saved copy. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * PlaylistManagerReceiver answers PLAYLIST_NOT_LOADED by calling expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.calteto.maroc.fm.Audio70999.PlaylistManager.action.LOAD", null, this,
                Audio70999_PlaylistManager.class);
        loadIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70999_playlist.json");
        loadIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Receives the result of a metadata fetch. The pending fields are cleared at once on the
     * calling thread, and the dialog switch is posted to handler. The posted work removes the
     * progress dialog, fills the track-info fields and calls showDialog, which triggers
     * onPrepareDialog to copy the fields into the view.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        pendingInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_METADATA);
                    // StreamMetadata.empty() is compared by identity and means there is no station
                    // data, so the station section stays blank and onPrepareDialog hides it.
                    if (info != null && info != StreamMetadata.empty()) {
                        String br = System.getProperty("line.separator");
                        // If we have a song title, add it to the info
                        if (info.getCurrentSong().length() > 0) {
                            // With a current song, the title reads the playlist title, then a
                            // blank line, then the song name.
                            trackInfoTitle = item.title + br + br +
                                    info.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Station summary lines, one field per line, joined by the platform line
                        // separator. It reads online when streamStatus is non-zero, followed by
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = (info.streamStatus != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + br +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + br +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those rows and shows only the title, the station data and the playlist
                    // description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Newly shown info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The tag helpers call this before showing dialog 2, so it opens at the top.
    static void refreshTrackInfo(Audio70999 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Applies a playback order to the activity playlist and to the service's playlist, updates the
     * indicator and stores the mode name under PLAYLIST_MODE. Switching to SHUFFLE reshuffles;
     * switching to SEQUENTIAL only changes the mode field. A non-empty message is shown as a
     * toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getCurrentPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when sharesOrderWith reports that it does
            // not share its order with the activity playlist, so a shared order is not shuffled
            // twice. With no activity playlist it is always reshuffled.
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save it in the preferences
        SharedPreferences activityPrefs = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);
        if (activityPrefs != null) {
            SharedPreferences.Editor editor = activityPrefs.edit();
            if (editor != null) {
                // Same preferences file and key that getShuffleMode reads. commit writes
                // synchronously before the toast appears.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any other value restore the plain shuffle icon with the inactive tint.
     * SHUFFLE only changes the tint and keeps whatever drawable the view already holds.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffle) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffle) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF, ALL_TRACKS and unknown values use the plain
     * repeat icon. Only OFF and unknown values get the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeat) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its setRepeatMode instead of by editing
     * its playlist. The mode is then mirrored into the activity playlist, drawn, and stored under
     * REPEAT_MODE in the shared file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Save it in the preferences
        SharedPreferences activityPrefs = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);
        if (activityPrefs != null) {
            SharedPreferences.Editor editor = activityPrefs.edit();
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
     * Both buttons share one click listener, which tells them apart by the button constant.
     * Dismissing with back or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the permission request codes 1 to 3.
     */
    protected static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for managed dialogs used by showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_TRACK_INFO shows the gathered info; DIALOG_GETTING_METADATA is the progress dialog,
     * and preparing it starts the fetch.
     */
    protected final static int DIALOG_TRACK_INFO = 2;
    protected final static int DIALOG_GETTING_METADATA = 3;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event".
     */
    static private String getAnalyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio70999_activity_title);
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
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * When both buttons exist, exactly one of them is visible: Pause only while the service is
     * playing this activity's playlist, Play otherwise. The views are looked up on first use and
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Don't show Play when the current playlist is playing
        boolean hidePlay = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Only show Pause while playing
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as already failed.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    // Whether the cached file for the given uri exists
    private boolean hasCachedFile(String uri) {
        // Requires a bound cache service and a non-empty uri, then checks on disk for the file at
        // the service's local path for that uri.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getLocalPath(uri)).exists();
    }

    /**
     * First stage of setting a system sound when the app may not modify system settings. OK opens
     * the system screen for this package with REQUEST_WRITE_SETTINGS; onActivityResult then calls
     * setSoundOrRequestPermission again with the stored type and item.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        requestedType = type;
        requestedItem = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int buttonClicked) {
                switch (buttonClicked) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The user tapped "OK"
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.calteto.maroc.fm"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // The user tapped "Not now"
                    requestedType = -1;
                    requestedItem = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // If the dialog is cancelled, don't request the permission
                requestedType = -1;
                requestedItem = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. If the service holds an unequal
     * playlist that still represents the same playlist, the playing track's index is carried over
     * before the swap. If it represents a different playlist, the method returns and the service
     * keeps its own. If the service has no playlist, the new one is installed directly.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            // Compare the new playlist to the one the Service has
            Playlist servicePlaylist;
            servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Equal playlists skip the index reconciliation but still copy the playback state
                // and replace the service's instance.
                if (!servicePlaylist.equalsPlaylist(this.playlist)) {
                    // Make sure they represent the same playlist before proceeding
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the new playlist has the same track
                    // at that index. Example: the service is on index 3 and expansion inserted a
                    // track before it, so getItem(3) differs. indexOf then finds the playing track
                    // at 4; matching by uri is the second attempt.
                    if ( currentTrack == -1 || !AudioItem.areSameTrack(playlist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // If the current track isn't set, or isn't the one playing, find the track playing
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = playlist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                // Try matching by uri instead
                                currentTrack = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's own current index unchanged.
                    if (playlist.isValidIndex(currentTrack)) {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }

                // Copies the service's state, so the rows show the right play or pause status for
                // the new instance.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }

    }

    /**
     * Reuses one Toast, so repeated taps replace the message instead of queueing more toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the transport controls. -1 means no explicit color, so the active color is the toolbar
     * theme's primary text color, and it keeps its previous value if that theme attribute is
     * missing. The inactive color is the theme's secondary text color derived from the active one,
     * or equals the active color when there is no theme.
     */
    private void applyColorTheme(int primaryColor) {
        if (primaryColor == -1) {
            // Take the active color from the toolbar theme
            int styleResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleResourceId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, styleResourceId));
            }
        } else {
            activeColor = primaryColor;
        }

        // The inactive color is derived from the toolbar theme and the active color
        inactiveColor = activeColor;
        int styleResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleResourceId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleResourceId), activeColor);
        }

        // Update the colors of the playback controls
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // This is the previous-track button
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // This is the next-track button
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are reset to the inactive tint here. The next updateShuffleIndicator
        // or updateRepeatIndicator call restores the active tint for a mode that is on.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, that the device has telephony. Each failed
     * check shows its own toast. SetRingtoneService does the copying and receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioS = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioS = playlist.getItem(position);
                }
                if (audioS != null) {
                    if (audioS.trackType.isLiveStream()) {
                        // Can't set a live stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // This does the actual work in a background service
                        Intent collapseIntent = new Intent(this, SetRingtoneService.class);
                        collapseIntent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_ITEM", audioS);
                        collapseIntent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        collapseIntent.putExtra("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(collapseIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Start playing the given track of the current playlist
    private void requestPlay(int index) {
        // Moves the playlist cursor first so the adapter and the service agree on the index. The
        // row item comes from the adapter, so a missing adapter or null item stops here with only
        // the cursor moved. Otherwise the playlist goes to the service and a play intent carries
        // the index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar fetch and show the new
            // now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is stored even when the view is missing, so the saved state still carries the
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a full expansion from the resource arrays. Before the service starts, the manager's
     * static current playlist is set to one built with this activity's id, stored modes and class
     * name. The expanded result is saved to the same JSON file, and PlaylistManagerReceiver
     * handles the PLAYLIST_EXPANDED broadcast. The refresh spinner runs until that broadcast or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calteto.maroc.fm.Audio70999.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio70999_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio70999/playlist_495210_522836_70999";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio70999_PlaylistManager.setCurrentPlaylist(expander.getPlaylist());
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILES_RES_ID", R.array.Audio70999_track_files);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio70999_track_titles);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio70999_track_descriptions);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio70999_track_types);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70999_playlist.json");
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the row saved by saveListPosition under listIndex in the activity's own preferences, which
     * are separate from the shared file that stores the modes.
     */
    void refreshListAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio70999));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the saved list position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                // && binds tighter than ||, so playback starts from the first track when the
                // service is stopped, or when it is paused on a different playlist. A paused same
                // playlist, or any playing state, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    requestPlay(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Preferences are the first source, and the stored name defaults to OFF, so the fallbacks to
     * the playlist, the service and OFF run only when no preferences object is returned. A stored
     * name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences activityPrefs = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);
        if (activityPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(activityPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key with a SEQUENTIAL default.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder shuffleMode = null;
        SharedPreferences activityPrefs = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);
        if (activityPrefs != null) {
            shuffleMode = Playlist.PlaybackOrder.valueOf(activityPrefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in the activity's
     * private preferences, together with the playlist's playback state and current index. It is
     * called from onPause and before a refresh, so refreshListAdapter can restore the row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The single test for whether service state and broadcasts apply to this screen. It is false
     * while unbound or before a playlist exists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
    }

    /**
     * Write-settings permission is checked at runtime only from API 23; earlier versions are
     * treated as always allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a device reporting
     * PHONE_TYPE_NONE is treated as unable to take a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Before the menu exists it only
     * records the request, which onCreateOptionsMenu carries out later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu item doesn't exist yet, so start animating it when it does
            startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop drops the reference. The bar is
     * enabled only while the service plays this playlist; then max and progress come from the
     * service, -1 times show as 0:00, polling starts if playing, and a new change listener is
     * installed. A user drag seeks only for this playlist but always updates the time label.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist as the manager's static current playlist, then asks the
     * manager to write it to the JSON file. Completion arrives as PLAYLIST_SAVED, which the
     * receiver ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calteto.maroc.fm.Audio70999.PlaylistManager.action.SAVE", null, this,
                Audio70999_PlaylistManager.class);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70999_playlist.json");
        Audio70999_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A row tap plays the tapped track; negative positions are ignored.
     */
    @Override
    public final void onPlaylistItemSelected(int position) {
        if (position >= 0) {
            requestPlay(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id selects the action (6 track info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share), and its item id carries the playlist position, which onContextItemSelected
     * decodes. The ringtone entry also requires telephony, and nothing is added for an invalid
     * position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Result of the write-settings screen. If access is now granted and a request is pending, the
     * flow moves on to the storage-permission stage; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (requestedType != -1 && requestedItem != -1) {
                    setSoundOrRequestPermission(requestedType, requestedItem);
                }
            } else {
                requestedType = -1;
                requestedItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play, pause and stop need the service bound. Previous and next go to the service only
        // when it plays this playlist; otherwise they just move the playlist cursor and redraw the
        // list without starting playback.
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                // Start playing the current playlist
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Playback starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    intent.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null){
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null){
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                {
                    // Toggle the shuffle mode
                    Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                    // The current mode comes from preferences, so the toggle follows the last
                    // stored value rather than the service.
                    if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                        // Not shuffled, so turn it on
                        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        // It's shuffled, so turn it off
                        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
            case R.id.indicator_repeat:
                {
                    // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
                    // to OFF, with a toast for each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                    case OFF:
                        // Turn repeat on for the current track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Turn repeat on for the entire playlist
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Turn repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * The item id is the playlist position and the group id is the action. Groups 1 to 3 first
     * need write-settings access and then storage permission; 4 shares, 6 opens the track-info
     * flow, and 11 to 19 handle cache downloads, playback, rewind and deletion. An item id of -1
     * or an unknown group goes to the superclass; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String nowPlaying = buildNowPlayingText(trackItem);
                            // A track with neither a title nor a uri falls back to the app's
                            // display name.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getDisplayName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        trackItem.trackType.isLiveStream();
                        pendingTrackItem = trackItem;
                        // Showing the progress dialog starts the fetch: onPrepareDialog reads
                        // pendingTrackItem and launches the matching metadata task.
                        showDialog(DIALOG_GETTING_METADATA);
                    }
                }
                break;
            case 11:
                // Download the track and play it
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    // Download-and-play applies only to downloadable, non-live items. With a bound
                    // cache service the call is direct and passes true as its third argument;
                    // otherwise a DOWNLOAD intent starts the service with AUTOPLAY set to true.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    // Same as group 11, but with false in the direct call and AUTOPLAY false in
                    // the intent.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the request is ignored.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
                requestPlay(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                requestPlay(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause here, and stop in group 17, act only on the row that is the current track
                // of the playlist the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind the track to the beginning
                if (audioService != null && playlist != null) {
                    boolean updated;
                    // For the playing track this seeks to 0 and zeroes the stored progress. For
                    // any other row only the stored progress is zeroed, which needs the cache
                    // service. The list is redrawn only if something changed.
                    if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        updated = true;
                    } else {
                        updated = false;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    // Deletes through the bound cache service, or through a DELETE intent when it
                    // is not bound.
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.calteto.maroc.fm.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wires up the controls, restores saved dialog and menu state, then decides how the playlist
     * arrives. If the manager is already busy, the activity waits for its broadcast. Expandable
     * tracks start a load. Otherwise the playlist is built from the resource arrays at once and
     * the list is filled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio70999_activity_title);

        // Inflate the transport controls
        ViewStub stubView = (ViewStub)findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.music_controls);
            stubView.setInflatedId(View.NO_ID);
            // If the stub inflates nothing it is hidden, and the find calls below return null and
            // skip the listeners.
            if (stubView.inflate() == null) {
                stubView.setVisibility(View.GONE);
            }
        }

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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Used without a null check, so the content layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Init the color seed for use by share
        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        // Restore the saved track info and state
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState, LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open dialog at save time counts as getting info, which
            // changes the age value passed to loadPlaylist below.
            gettingInfo = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // Determine if a playlist load or expansion is already in progress
        if (Audio70999_PlaylistManager.isLoading(this)) {
            // While the manager is already loading, the flags are computed only on a fresh start,
            // because a restored state already carries them. The spinner resumes only for an
            // expansion.
            if (savedInstanceState == null) {
                // The chained assignment sets both fields to the same result.
                playlistExpandable = needRefreshAction = Playlist.hasExpandableTracks(this, R.array.Audio70999_track_types, R.array.Audio70999_track_files);
            }
            // Check if we actually need to show the Refresh progress wheel
            if (Audio70999_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio70999_track_types, R.array.Audio70999_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load it asynchronously, with no age limit if we already have track info to show
                long maxAgeMillis = (showingTrackInfo || gettingInfo ? 0L : 86400000L);
                loadPlaylist(maxAgeMillis);
            } else {
                // Create the playlist from the track list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable list needs no service round trip: the playlist is built
                // synchronously from the four resource arrays with the stored modes.
                expander.playlistId = "Audio70999/playlist_495210_522836_70999";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio70999_track_files,
                        R.array.Audio70999_track_titles, R.array.Audio70999_track_descriptions, R.array.Audio70999_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                playlist = loaded.getPlaylist();
                // Force the adapter to use the new playlist
                refreshListAdapter();
            }

        }

        // Enable the volume keys to control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Make a note of the original rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColorTheme take its colors from the theme; onToolbarSwatchReady calls it
        // again with a title text color.
        applyColorTheme(-1);
    }

    /**
     * Each managed dialog is created once per id and reused, and onPrepareDialog fills it on every
     * show. The inflated track-info view is kept in trackInfoView so it can be filled and its
     * scroll position saved; OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // For the track info dialog, we inflate a custom view
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_METADATA:
                // Create a "Getting metadata" progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request creates a fresh one. It does nothing once showTrackInfo has cleared
                // pendingInfoTask.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_METADATA);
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
     * Share is forced into the action bar while shareMenuVisible is true and removed otherwise.
     * The Refresh item is kept only when needRefreshAction is set; its reference lets
     * startRefreshAnimation work, and an animation requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // Animate it now, now that it exists
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata fetch and drops the service reference; the unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * consumed records whether an item was handled here. The shuffle items leave it false, so the
     * superclass also receives them, and the repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // This screen always reports that there is no current track to go to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // Unlike the transport buttons' previous and next, Stop goes to the service whichever
            // playlist it is playing.
            case R.id.stop:
                // Stop the music, regardless of whether it's the current playlist playing
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                // Set repeat mode to repeat the entire playlist
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                // Set repeat mode to no repeat
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                // Set repeat mode to repeat the current track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_on:
                // Set the playlist shuffle mode
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                // Set the playlist not-shuffle mode
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                // Save the current list position
                saveListPosition();
                // Re-expand the playlist
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share:
                // The share text comes first from the service's now-playing text, skipping the
                // no_track placeholder and appending a shareable uri. Without a service track it
                // is built from the playlist's current item, and an empty result falls back to the
                // app's display name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Show the current track info, if enough is available
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    } else {
                        nowPlaying = "";
                    }
                    // If we are playing a Shoutcast station, append a URL to it
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying +=" ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Fall back to just the app name if we don't have a current track
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getDisplayName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list row, playback state and current index every time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, station, description) shows its
     * heading, divider and text only when its string is non-empty, and is hidden otherwise; an
     * empty title shows track_has_no_title. For the progress dialog this is where the metadata
     * fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                        // Restore the scroll position once the view has been laid out
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // at once would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
        } else if (id == DIALOG_GETTING_METADATA) {
            // Get the metadata that's available for the selected track and show it in a dialog
            final AudioItem item = pendingTrackItem;
            // Live streams query the station unless their uri failed before, in which case
            // playlist data is shown with StreamMetadata.empty(). Files use an asset task for
            // bundled assets and a remote task otherwise. Each task is kept in pendingInfoTask so
            // cancel and onDestroy can stop it.
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // Only re-load the page if it hasn't failed before
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.TrackInfoResultListener listener = new Audio70999MetadataListener(this, item);
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                        pendingInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // No station metadata is available, so use what's in the playlist
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoTask.TrackInfoResultListener listener = new Audio70999TrackInfoListener(this, item);
                    // Extract any metadata from the audio file
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        pendingInfoTask = assetTask;
                        try {
                            // If we have a playlist with a base folder, prepend it
                            String uri = item.uri;
                            String baseFolder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed; for example, folder music
                            // and uri a.mp3 open music/a.mp3 from the assets.
                            if (baseFolder != null && !"".equals(baseFolder)) {
                                uri = baseFolder + "/" + uri;
                            }
                            assetTask.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio70999ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(listener);
                        pendingInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }

                }
            } else {
                // With no pending item, Audio70999ErrorRunnable is posted instead of starting a
                // fetch.
                if (handler != null) {
                    handler.post(new Audio70999ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Each time the menu is shown, checks the radio items that match the stored shuffle and repeat
     * modes; an unknown repeat value checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                int itemID = (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(itemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int itemID;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    itemID = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemID = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemID = R.id.repeat_mode_all;
                    break;
                default:
                    itemID = R.id.repeat_mode_off;
                    break;
                }
                MenuItem item = subMenu.findItem(itemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by setSoundOrRequestPermission. An empty
     * result array, from a cancelled request, or a denial sets nothing. The position comes from
     * requestedItem, and the pair is cleared afterwards in every case, including codes forwarded
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If the request was canceled, the result array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(requestedItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If the request was canceled, the result array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(requestedItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If the request was canceled, the result array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(requestedItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Reset the values regardless of what happened
        requestedType = -1;
        requestedItem = -1;
    }

    /**
     * Only an expandable playlist is refreshed on return. An EXPANDED status runs expansion again,
     * a SAVED status reloads the file with the 24-hour age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // If the playlist is expandable, check if it needs to be re-expanded or re-loaded
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio70999_PlaylistManager.getStatus(this);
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

    /**
     * Marks the configuration change in retainingInstance; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Note that a configuration change is in progress
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match the reads in onCreate. The dialog scroll position is captured only
     * while the dialog is showing; otherwise no value is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
     * Binds the audio service once per visible period, binds the cache service every time,
     * registers each receiver only if it is not already registered, then syncs the seek bar.
     * onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Connect to the music service
        playerTypeSetting = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent startIntent = new Intent("com.calteto.maroc.fm.audio.action.START",
                    null, this, AudioService.class);
            // This bind intent sends player type 0, the same value the Play button sends.
            startIntent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
            bindService(startIntent,
                    audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register the dynamic receivers
        IntentFilter audioFilter;
        if (audioServiceReceiver == null) {
            audioFilter = new IntentFilter(
                    "com.calteto.maroc.fm.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.calteto.maroc.fm.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.calteto.maroc.fm.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.calteto.maroc.fm.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            audioFilter = new IntentFilter("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.calteto.maroc.fm.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, audioFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            audioFilter = new IntentFilter("com.calteto.maroc.fm.Audio70999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.calteto.maroc.fm.Audio70999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.calteto.maroc.fm.Audio70999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.calteto.maroc.fm.Audio70999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.calteto.maroc.fm.Audio70999.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, audioFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync task, and unbinds and unregisters what onStart set up. It also drops view
     * references, so onStart and updateSeekBar look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // If playlist is expandable, save it unless it's already being saved or expanded
        if (playlistExpandable && !Audio70999_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task, if running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the music service
        if (serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // The cache service is unbound unconditionally because onStart binds it on every start.
        unbindService(cacheConnection);

        // Unregister the receivers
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

        // Clear the references that will have changed on re-connect
        trackTitleView = null;
        seekBar = null;
        // Leaves the time label visible once the blinker stops.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means no swatch, and the control bar background is left unchanged. The title
     * text color is always applied as the active control color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        int itemColor = titleTextColor;
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(itemColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles audio service broadcasts only while the service plays this activity's playlist, so
     * updates for another playlist are ignored. State changes drive the seek bar, buttons,
     * blinking label and title, and always redraw the list; position and text broadcasts update
     * only their own views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore calls if we aren't playing this playlist
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.calteto.maroc.fm.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.calteto.maroc.fm.extra.STATE");
                    intent.getIntExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Playing syncs the seek bar again, which also restarts the once-a-second
                    // polling.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        // Stop blinking the time label
                        if (blinkHelper != null  && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Show the Play button
                        updatePlayPauseButtons(false);
                        // Blink the current time label
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // Reset the seek bar and time
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        // Stop blinking the time label
                        if (blinkHelper != null  && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared, unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new now-playing text and the Pause button before
                    // playback begins, and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stop blinking the time label
                        if (blinkHelper != null  && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Reset the seek bar and time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                    }

                    // Update the display for the now-playing item's state
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calteto.maroc.fm.broadcast.POSITION_CHANGED".equals(action)) {
                    // Process the new audio position information
                    if (seekBar != null) {
                        // The position extra defaults to 0. The update applies only while the seek
                        // bar reference exists; onStop clears it and updateSeekBar restores it.
                        int seekPos = intent.getIntExtra("com.calteto.maroc.fm.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    }
                } else if ("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Update the track name text
                    String statusMessage = intent.getStringExtra("com.calteto.maroc.fm.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text is blanked while the
                    // service is stopped and the title is not no_track, so a stopped player keeps
                    // a blank title.
                    if (statusMessage == null || statusMessage.length() == 0) {
                        statusMessage = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            statusMessage = "";
                        }
                    }
                    // Update the display
                    setTrackTitle(statusMessage);
                } else if ("com.calteto.maroc.fm.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.calteto.maroc.fm.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.calteto.maroc.fm.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // Show the error in the title
                        setTrackTitle(message);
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
     * Applies results from the playlist manager. A load or expansion takes the manager's static
     * current playlist, applies the stored modes again, gives it to the service, and refreshes the
     * list and indicators. A load also saves the playlist again and syncs the seek bar, and a
     * failed load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calteto.maroc.fm.Audio70999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the previous activity playlist. It is true when the service has no playlist
                // or holds the same one, and false without a service, which skips the later
                // setPlaylist.
                boolean playlistChanged = audioService != null &&
                        (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
                // Re-apply the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                // This local shadows the field, so the code below writes to the field through
                // Audio70999.this.playlist.
                Playlist playlist = Audio70999_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio70999.this.playlist = playlist;
                    Audio70999.this.playlist.repeatMode = repeatMode;
                    Audio70999.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Audio70999.this.playlist);
                    refreshListAdapter();
                    // Update shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save the playlist
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(Audio70999.this.playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.calteto.maroc.fm.Audio70999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Kick off an expansion of the playlist
                expandPlaylist();
            } else if ("com.calteto.maroc.fm.Audio70999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistChanged = audioService != null &&
                        (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
                // Re-apply the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist playlist = Audio70999_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio70999.this.playlist = playlist;
                    Audio70999.this.playlist.repeatMode = repeatMode;
                    Audio70999.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Audio70999.this.playlist);
                    refreshListAdapter();
                    // Update shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistChanged) {
                        audioService.setPlaylist(Audio70999.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even if the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.calteto.maroc.fm.Audio70999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do for save
            } else if ("com.calteto.maroc.fm.Audio70999.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only ERROR_EXPANDING has a visible effect. valueOf requires the status extra
                    // to name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        // Stop the Refresh animation
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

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
     * Runs on a background thread after each cache-service connection and reads the playlist and
     * both services through activity. It clears stale downloaded flags, starts queued downloads
     * when auto-download is on, and sets each track's cache state to match the player. It returns
     * whether anything changed, so onPostExecute redraws only then, and it checks isCancelled
     * between tracks so onStop can stop it.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio70999 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Bring the cache info of the playlist's files in line with the files and the player state
            boolean cacheChanged;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                boolean neverExpire = CachePolicy.isStorageAvailable();
                // Check if we should download music that is queued
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(), and the isCurrentPlaylist checks below keep it from
                    // matching.
                    AudioItem audioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String from_uri = track.uri;
                            boolean isBeingStreamed = track.isSameTrack(audioItem);
                            if (activity.cacheService.containsItem(from_uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(from_uri);
                                // The downloaded flag is cleared unless storage is available and
                                // the file still exists. Example: downloaded, storage available,
                                // file deleted: cleared. Storage available and file present: kept.
                                // Storage unavailable: cleared whether or not the file exists.
                                if (cacheItem.downloaded && !(neverExpire && activity.hasCachedFile(from_uri))) {
                                    activity.cacheService.setItemFlag(from_uri, false);
                                    cacheChanged = true;
                                }
                                // Check the state
                                CacheItem.CacheItemState state = cacheItem.state;
                                // A queued item starts downloading only when auto-download is on
                                // and the track is downloadable and not live; false as the third
                                // argument matches the no-autoplay download in group 12.
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        activity.cacheService.download(track.uri, false,
                                                false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!isCurrentPlaylist || !isBeingStreamed)) {
                                    // A PLAYING or STREAMING state on a track that is not the
                                    // service's current item is reset to STOPPED.
                                    activity.cacheService.setStatus(from_uri,
                                            CacheItem.CacheItemState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // Update the current track's status
                            if (isCurrentPlaylist && isBeingStreamed) {
                                // The current item becomes STREAMING or PLAYING while playing,
                                // depending on isStreaming, or PAUSED while paused; other player
                                // states leave it unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(from_uri, CacheItem.CacheItemState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(from_uri, CacheItem.CacheItemState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(from_uri, CacheItem.CacheItemState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the stale downloaded flags are corrected;
                    // queued downloads and play states are not touched in this branch.
                    int count = playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String from_uri = track.uri;
                            if (activity.cacheService.containsItem(from_uri)
                                    && activity.cacheService.getItem(from_uri).downloaded
                                    && !(neverExpire && activity.hasCachedFile(from_uri))) {
                                activity.cacheService.setItemFlag(from_uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                // No playlist or no cache service yet, so there is nothing to update
                cacheChanged = false;
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and skips the redraw when the task was cancelled, when nothing
         * changed, or when the list is gone.
         */
        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
