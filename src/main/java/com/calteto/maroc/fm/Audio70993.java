/*
 * Drives one audio playlist screen: it lists tracks in a RecyclerView, shows play, pause, seek,
 * shuffle and repeat controls, and turns user actions into intents for a bound AudioService that
 * does the playback. The playlist is either built from resource arrays in onCreate or supplied by
 * Audio70993_PlaylistManager, which loads, expands and saves a JSON file and answers through
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers receivers, and onStop saves, unbinds and unregisters them. Shuffle and repeat choices
 * persist in shared preferences, and long-press menus run ringtone, share, track-info and cache
 * actions.
 */
package com.calteto.maroc.fm;

import android.app.AlertDialog;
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
import java.util.HashMap;

public class Audio70993 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean autoPlayEnabled = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    /**
     * Stays -1 until onCreate fills it from AppInfo.getNameId; the share actions pass it to
     * AppInfo.getDisplayName for the fallback text when no track text exists.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Pending sound request: the code (1 ringtone, 2 notification, 3 alarm) and, in
     * pendingRequestType, the playlist index of the chosen track. Both are -1 when nothing is
     * pending. They survive the rationale dialog, the system write-settings screen and the
     * permission prompt, and every outcome resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Set when the service connection completes and cleared in onDestroy, but not on disconnect or
     * in onStop, so it can outlive the binding; callers test it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * The list shown in the RecyclerView. Once onServiceConnected finds the service holding the
     * same playlist, this field points at the service's own object, so index and state changes are
     * shared between the two.
     */
    private Playlist playlist;
    /**
     * One Toast is reused so that a new message replaces the text on screen instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls until applyToolbarColors computes one from the toolbar theme
     * or a swatch.
     */
    private int primaryTint = -536870913;
    /**
     * Muted tint for the shuffle and repeat indicators when they are off; applyToolbarColors
     * derives it from the toolbar colour and primaryTint.
     */
    private int secondaryTint = -536870913;
    /**
     * True between a completed connection and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is issued. It is cleared in onStop together with serviceBound,
     * whether or not the connection has completed.
     */
    private boolean serviceBinding = false;
    /**
     * These four flags decide both which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; with the values set here only the share entry appears.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the next service connection or list refresh starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item, with its icon, or removes it.
     */
    private boolean showShareAction = true;
    /**
     * True after onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a request to show the refresh spinner made while refreshMenuItem was still null;
     * onCreateOptionsMenu replays it, and the saved instance state keeps it across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the track resources contain
     * expandable tracks.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Started on each cache-service connection and cancelled in onStop, so its loop stops touching
     * the cache once the screen is no longer visible.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the resource track list has expandable entries; only then does the screen load,
     * expand and save the playlist through Audio70993_PlaylistManager.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheLoader cacheSession;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Flipped on each blinker tick; the elapsed-time label is shown when the flag was true and
     * hidden when it was false.
     */
    private boolean blinkVisible = false;

    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on the thread that builds the activity, so posted runnables such as the track-info
     * display run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;

    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog and refilled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Track-info dialog state. onSaveInstanceState stores these fields and onCreate restores them,
     * so the dialog comes back with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as GettingTrackInfo, so a pending fetch marks
     * the state as restored, and it is cleared when the fetch ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch, kept so that the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track URI in isNewTrackInfo: a live stream whose URI equals it is shown
     * without fetching metadata. volatile makes the latest write from any thread visible here.
     */
    volatile String lastBadHtml;

    /**
     * Audio-service binding. On connect it records the service, refreshes the seek bar and, when
     * the service is paused on this playlist, blinks the elapsed time. It then reconciles
     * playlists: an empty service gets this screen's list, while a service already holding the
     * same playlist keeps its object and this screen adopts it. Finally a pending refresh starts
     * track 0, and the indicators are redrawn from the saved settings.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceReference; the cast assumes the binder is a
            // ServiceBinder that holds an AudioService.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Runs after audioService is set, because updateSeekBarState enables the bar only when
            // the service exists and plays this playlist.
            updateSeekBarState();
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getCurrentPlaylist();
                // An empty or missing service playlist takes this list, with resumePosition 0 and
                // continuous playback off, so the service does not resume at a stale offset.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                }
                else if (playlist.isSamePlaylist(serviceList))
                {
                    // Adopting the service's object makes later index changes, such as the playing
                    // track advancing, appear in this list and its adapter without copying.
                    playlist = serviceList;
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A refresh requested before the connection finished is carried out here, now that
                // the service can receive the play intent.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache-service binding. On connect it asks the service for the Audio70993_cache.dat file and
     * starts a CacheSyncTask that matches cache entries against this playlist and the playback
     * state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestFile("Audio70993_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            cacheTask.activity = Audio70993.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the flag and cacheSession; audioCacheService itself is left as it was.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Blinker drives the paused indicator: each tick toggles the elapsed-time label. It is started
     * when playback pauses, and stopped with the label forced visible on prepare, play, stop and
     * in onStop.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Seek-bar ticker: it reads the service position, updates bar and label, and reposts itself
     * every 1000 ms only while the service is playing. Once playback stops the chain ends, so
     * updateSeekBarState has to post it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)". A web link
     * then adds " " and the URI. An empty title falls back to the URI alone. The result is wrapped
     * in the listening_to string, or is "" when the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean artistOk = artist != null && artist.length() > 0;
                boolean albumOk = album != null && album.length() > 0;
                boolean yearOk = year != null && year.length() > 0;
                if (artistOk || albumOk || yearOk) {
                    title += " (";
                    if (artistOk) {
                        title += artist;
                        if (albumOk) {
                            title += ", " + album;
                        }
                        if (yearOk) {
                            title += ", " + year;
                        }
                    }
                    else if (albumOk) {
                        title += album;
                        if (yearOk) {
                            title += ", " + year;
                        }
                    }
                    else if (yearOk) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    nowPlaying = title + audioItem.uri;
                }
                else {
                    nowPlaying = title;
                }
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Second step of setting a track as a sound. It stores the request, then checks
     * WRITE_EXTERNAL_STORAGE (0 is PERMISSION_GRANTED). If the permission is missing, it shows a
     * rationale dialog when the system says one is due, or asks directly, and the answer arrives
     * in onRequestPermissionsResult under requestCode. If it is granted, the action runs at once.
     * Example: alarm on row 4 calls this with (3, 4), and a granted permission runs
     * setAsRingtoneOrSound(4, TYPE_ALARM).
     */
    private void requestStoragePermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button continues, asking with pendingRequestCode so
                        // that onRequestPermissionsResult maps it to the same sound type; the
                        // negative or any other button drops the request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio70993.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or an outside touch also drops the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else {
            // Codes outside 1 to 3 do nothing here, but the pending values are still reset.
            switch (requestCode){
                case 1:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks Audio70993_PlaylistManager to load the saved Audio70993_playlist.json if it is younger
     * than maxAge milliseconds. The reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. PlaylistManagerReceiver adopts the loaded list, or on the second reply expands
     * the playlist afresh.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.calteto.maroc.fm.Audio70993.PlaylistManager.action.LOAD", null, this, Audio70993_PlaylistManager.class);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70993_playlist.json");
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Displays fetched metadata for audioItem. The item and task references are cleared first, so
     * the progress dialog's cancel handler no longer cancels a finished fetch. The UI work is
     * posted to handler so that it runs on the UI thread: it removes progress dialog 3, fills the
     * track-info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata downloadResult) {
        trackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // StreamMetadata.empty() is compared by identity and, like null, means there
                    // is no stream data: the title stands alone and the stream section stays
                    // empty, which hides it in onPrepareDialog.
                    if (downloadResult != null && downloadResult != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A current song is appended after a blank line: title "Radio" and song
                        // "Tune" give "Radio", an empty line, then "Tune".
                        if (downloadResult.getCurrentSong().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + downloadResult.getCurrentSong();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero streamStatus selects the online text; the following lines add
                        // listener counts, peak, maximum and bitrate, each on its own line.
                        String shoutcastStatusText = getString(downloadResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        trackInfoShoutcast = shoutcastStatusText + getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + newLine + getString(R.string.metadata_max_listeners, downloadResult.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // This path never fills artist, album or year, so their sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The scroll goes back to the top, and showingTrackInfo lets onPrepareDialog
                    // fill dialog 2 and lets onSaveInstanceState keep it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the full tint; any other mode restores the
     * shuffle icon with the muted tint.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE for getShuffleModeSetting, and shows message
     * when it is non-empty. The service's list is shuffled separately only when there is no local
     * list or sharesOrderWith reports that the two lists do not share order.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getCurrentPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE && (playlist == null || !serviceList.sharesOrderWith(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so a getShuffleModeSetting call right after this
                // already sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both with the full tint;
     * OFF shows the repeat icon with the muted tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sends the mode to the service, stores it on this playlist and under REPEAT_MODE for
     * getRepeatModeSetting, and redraws the indicator. A null or empty message, as passed from the
     * options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Both buttons share clickListener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while the service is playing and its playlist is this screen's;
     * otherwise the play button shows. Where both views exist, exactly one is visible. The views
     * are looked up on first use and kept in fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPause) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPause) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null URL counts as not new, so onPrepareDialog shows empty stream metadata instead of
     * fetching.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of setting a track as a sound when the WRITE_SETTINGS grant is missing. It keeps
     * the request, explains it, and on OK opens the system screen for this package with request
     * code 50. onActivityResult then rechecks canWriteSettings and, when the grant is held,
     * continues with requestStoragePermission using the stored values. Cancel or back drops the
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.calteto.maroc.fm"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    // Hands a reloaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getCurrentPlaylist();
            if (serviceList != null) {
                Playlist.ensureLoaded();
                // When the service's list is not already this screen's object, the current track
                // is carried over only if it is the same playlist; for a different playlist the
                // method returns and the service keeps what it was given.
                if (!serviceList.equalsPlaylist(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the new list holds the same track there;
                    // otherwise the track is looked up by item and then by URI. Example: the
                    // service is at index 2 on b.mp3 and the new list has b.mp3 at 5, so item 2
                    // differs, indexOf finds 5, and 5 becomes current. If the track is not found,
                    // -1 remains and no index is set.
                    int position = serviceList.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes the service's playback state, so rows and controls show
                // playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no list; the new list is then handed over without
            // an index or state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use and its text
     * replaced after that.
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
     * Recolours the controls. A swatchPrimaryTint of -1 means no swatch: primaryTint becomes the
     * contrast colour of the toolbar theme's colour, or stays as it was when no toolbar theme is
     * set. secondaryTint starts as primaryTint and becomes a muted blend of toolbar colour and
     * primaryTint when a theme exists. Play, pause, previous, next, title and both times take
     * primaryTint; the shuffle and repeat indicators take secondaryTint until their own updates
     * retint them.
     */
    private void applyToolbarColors(int swatchPrimaryTint) {
        if (swatchPrimaryTint == -1) {
            int primary;
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primary = ThemeUtils.getToolbarColor(this, toolbarTheme);
                primaryTint = ThemeUtils.getContrastColor(primary);
            }
        }
        else {
            primaryTint = swatchPrimaryTint;
        }

        secondaryTint = primaryTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int primary = ThemeUtils.getToolbarColor(this, toolbarTheme);
            secondaryTint = ThemeUtils.getMutedColor(primary, primaryTint);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryTint);
        }
    }

    /**
     * Final step of setting a sound; the first parameter is the playlist index, not a request
     * type. It refuses with a toast when external storage is not mounted, when there is no
     * playlist or item, when the track is a live stream, or when a ringtone is requested on a
     * device without a cellular radio. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type, and answers with broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setAsRingtoneOrSound(int pendingRequestType, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(pendingRequestType)) {
                    audioItem = playlist.getItem(pendingRequestType);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setTotalTimeText(String timeText)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * Plays the row at index. It moves the playlist's cursor, hands the list to the service with
     * no resume offset and continuous playback off, and starts the service's play action with
     * TRACK_INDEX. The track is read from the adapter, so without an adapter, with no item at that
     * row, or without a service, only the cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentTrack = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (currentTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setContinuePlayback(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing the cached title view makes updateSeekBarState refill the title from
                // the service's now-playing text.
                trackTitleView = null;
                if (!serviceBound)
                {
                    serviceBinding = true;
                    // serviceBinding stops onStart from issuing a second bind while this one is
                    // pending.
                    bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
                }
                else {
                    // Already bound, so the controls are refreshed now; otherwise
                    // onServiceConnected refreshes them.
                    updateSeekBarState();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Last text put in the title view. It is saved across recreation, and the Stopped and
     * now-playing handlers compare it with the no_track placeholder.
     */
    private String statusText;

    /**
     * Records status even when the view is missing, so the text can be restored later.
     */
    private void setTrackTitleText(String status)
    {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays. A PlaylistExpander is set up with the fixed
     * playlist id, the saved shuffle and repeat modes and this class name, and its playlist goes
     * to Audio70993_PlaylistManager through the static setCurrentPlaylist before the EXPAND intent
     * starts. The manager saves after expanding and answers with PLAYLIST_EXPANDED or ERROR; the
     * refresh spinner shown here is hidden on either reply.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.calteto.maroc.fm.Audio70993.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio70993_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio70993/playlist_495210_522836_70993";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.activityClassName = getClass().getName();
        // The static hand-off must come before startService, because the intent carries only
        // resource ids and the file name.
        Audio70993_PlaylistManager.setCurrentPlaylist(expander.getPlaylist());
        expandIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILES_RES_ID", R.array.Audio70993_track_files);
        expandIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio70993_track_titles);
        expandIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio70993_track_descriptions);
        expandIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio70993_track_types);
        expandIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70993_playlist.json");
        expandIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist: it creates the adapter on the first call and otherwise swaps the
     * adapter's list, then scrolls to the row saved by savePlaylistState (0 when none is stored).
     * If a refresh is pending and the service is connected, track 0 starts when the service is
     * stopped, or when it is paused on a different playlist. && binds tighter than ||, so a
     * stopped service is enough on its own, whatever playlist it holds.
     */
    private void refreshList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist , R.layout.audio_list_row_audio70993));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences and defaults to OFF. The stored string must be
     * a RepeatMode name, since valueOf converts it directly. The fallbacks to the playlist, the
     * service and OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            result = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Shuffle counterpart of getRepeatModeSetting: PLAYLIST_MODE defaults to SEQUENTIAL, and the
     * playlist, service and SEQUENTIAL fallbacks apply only without a preferences object.
     */
    private Playlist.PlaybackOrder getShuffleModeSetting() {
        Playlist.PlaybackOrder result = null;
        SharedPreferences preferences = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            result = Playlist.PlaybackOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores in this activity's private preferences the first fully visible row, for refreshList
     * to scroll back to, plus the playlist's playback state name and current index. The row is 0
     * when none is fully visible, as with an empty list. Nothing is saved before layoutManager
     * exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Below Android 6.0 (API 23) there is no runtime grant and the result is true; from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True only when the service exists and holds a playlist that isSamePlaylist matches with this
     * screen's list; many controls act on the service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE, and phone type 0 is PHONE_TYPE_NONE. A missing
     * telephony service counts as having a radio.
     */
    private boolean hasCellularRadio() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            result = false;
        }
        return result;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Before the menu exists it sets
     * startProgressWhenReady instead, so that onCreateOptionsMenu shows the indicator later.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

   /**
    * Also clears the deferred flag, so a later menu rebuild does not show the spinner again.
    */
   void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    void resetTrackInfo() {
    }

    void refreshTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * Finds the seek bar again and enables it only when the service plays this playlist. With a
     * current track it sets the maximum to the duration, fills the title only when no title view
     * is cached, shows position and total (0:00 for -1), and starts the ticker while playing;
     * without a track the bar goes to 0. It then installs the seek listener and updates the play
     * and pause buttons.
     */
    private void updateSeekBarState()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int durationTotal = audioService.getDuration();
                    if (durationTotal != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(durationTotal));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The ticker's first update comes after 1000 ms, and it keeps reposting
                        // itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this playlist; otherwise
                // just the label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands this playlist to Audio70993_PlaylistManager through the static setter, then asks it to
     * write Audio70993_playlist.json; the PLAYLIST_SAVED reply is received but changes nothing.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.calteto.maroc.fm.Audio70993.PlaylistManager.action.SAVE", null, this, Audio70993_PlaylistManager.class);
        saveIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70993_playlist.json");
        Audio70993_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative positions are ignored; any other position starts playback of that row.
     */
    @Override
    public final void onPlaylistItemSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's long-press menu. Each entry's group id names the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share), and its item id is the row position, which
     * onContextItemSelected reads back. Example: sharing row 3 adds an item in group 4 with id 3.
     * The ringtone entry also needs a cellular radio, and an invalid position gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes); // get the class name(s) from string array
    }

    /**
     * Delegates to the shared navigation helper with the "material" style.
     */
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio70993_activity_title);
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now held and a request is pending, the flow
     * continues with the storage check; if not, the request is dropped. Every result is still
     * passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode controls. Play hands this playlist to the service and starts at its
     * current index (0 without a playlist). Previous and next go through the service when it plays
     * this playlist; otherwise they only move this list's cursor and redraw the rows. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.PlaybackOrder shuffleMode = getShuffleModeSetting();
                if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Example: a saved mode of ONE_TRACK moves to ALL_TRACKS and shows the
                // repeating_all_songs message.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles the row menu. The item id is the row index and the group id is the action; an id of
     * -1 or an unknown group goes to super. The three sound groups first check the WRITE_SETTINGS
     * grant, so the flow runs write settings, then storage permission, then setAsRingtoneOrSound.
     * Groups 11 to 19 act on the audio cache or on playback of the row.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result;
        int pendingIndex = menuItem.getItemId();
        if (pendingIndex != -1)
        {
            result = true;
            int group = menuItem.getGroupId();
            switch (group) {
                case 1:
                {
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                        {
                            // TYPE_RINGTONE serves as the request code; its value 1 is the code
                            // that requestStoragePermission and onRequestPermissionsResult map
                            // back to a ringtone.
                            requestStoragePermission(RingtoneManager.TYPE_RINGTONE, pendingIndex);
                        }
                        else {
                            requestWriteSettingsPermission(RingtoneManager.TYPE_RINGTONE, pendingIndex);
                        }
                    }
                    break;
                }

                case 2:
                {
                    if (notificationAllowed) {
                        if (canWriteSettings())
                        {
                            // TYPE_NOTIFICATION's value 2 is likewise the notification request
                            // code.
                            requestStoragePermission(RingtoneManager.TYPE_NOTIFICATION, pendingIndex);
                        }
                        else {
                            requestWriteSettingsPermission(RingtoneManager.TYPE_NOTIFICATION, pendingIndex);
                        }
                    }
                    break;
                }

                case 3:
                {
                    if (alarmAllowed) {
                        if (canWriteSettings())
                        {
                            // The literal 3 is the request code that those handlers map to
                            // TYPE_ALARM.
                            requestStoragePermission(3, pendingIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, pendingIndex);
                        }
                    }
                    break;
                }

                case 4:
                {
                    // Shares the row's now-playing text as plain text; when that text is empty,
                    // the listening_to line names the app instead.
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pendingIndex);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getDisplayName(this, appNameId));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                // Records the row and opens progress dialog 3; onPrepareDialog for that id starts
                // the matching metadata fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pendingIndex);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads the row's file through the bound cache service, or with a DOWNLOAD
                // intent carrying AUTOPLAY true when the service is not bound. Rows that are not
                // downloadable or are live streams are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pendingIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent autoPlayDownloadIntent = new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                autoPlayDownloadIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", audioItem.uri);
                                autoPlayDownloadIntent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", true);
                                startService(autoPlayDownloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as the previous group, except that the intent path sets AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pendingIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(pendingIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(pendingIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(pendingIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pauses only when the row is the current track of the playlist the service holds.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentTrack = playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(pendingIndex);
                        if (playingCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Stops under the same condition as the pause entry.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentTrack = playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(pendingIndex);
                        if (playingCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Rewinds the row. For the playing track it seeks to 0 and resets the stored cache
                // progress; for any other row it resets the cache progress when the cache service
                // is bound. The rows are redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        boolean playingCurrentTrack = playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(pendingIndex);
                        if (playingCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(pendingIndex), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(pendingIndex), 0);
                            refresh = true;
                        }
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the row's cached file through the bound service, or with a DELETE intent
                // when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pendingIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.calteto.maroc.fm.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                {
                    result = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Builds the screen: it inflates the control bar, wires the buttons to onClick, sets up the
     * list, restores saved state and picks the playlist source. Expandable playlists load
     * asynchronously through Audio70993_PlaylistManager and arrive by broadcast after onStart
     * registers the receiver; fixed ones are built from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio70993_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean savedPositionExists = false;
        if (appNameId == -1)
        {
            appNameId = AppInfo.getNameId(this);
        }

        boolean savedPlaylistExists;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending or shown track-info dialog counts as restored state, which forces maxAge 0
            // for the load below.
            savedPositionExists = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;

        if (!Audio70993_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio70993_track_types, R.array.Audio70993_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 when track-info state was restored, and otherwise 86400000
                // milliseconds, one day; the manager compares the saved file's age against it.
                long maxAge = showingTrackInfo || savedPositionExists ? 0 : 86400000L;
                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // Without expandable tracks the playlist comes straight from the four resource
                // arrays, with the saved shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio70993/playlist_495210_522836_70993";
                Playlist.PlaylistExpander fixedExpander = expander.fromResources(this, R.array.Audio70993_track_files,
                        R.array.Audio70993_track_titles, R.array.Audio70993_track_descriptions, R.array.Audio70993_track_types);
                fixedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                fixedExpander.shuffleMode = getShuffleModeSetting();
                fixedExpander.repeatMode = getRepeatModeSetting();
                fixedExpander.activityClassName = getClass().getName();
                playlist = fixedExpander.getPlaylist();
                refreshList();
            }
        }
        else
        {
            // The manager is already busy: on a fresh start the flags are recomputed from the
            // resources, a running expansion shows the spinner, and the result arrives later by
            // broadcast.
            if (savedInstanceState == null) {
                savedPlaylistExists = Playlist.hasExpandableTracks(this, R.array.Audio70993_track_types, R.array.Audio70993_track_files);
                needRefreshAction = savedPlaylistExists;
                playlistExpandable = savedPlaylistExists;
            }
            if (Audio70993_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch yet; onToolbarSwatchReady recolours the controls again once one
        // exists.
        applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs. Id 2 is the track-info dialog; OK and cancel both clear
     * showingTrackInfo, so it is not restored later. Id 3 is an indeterminate progress dialog;
     * cancelling it cancels the fetch and removes the dialog, so it is built anew next time. Other
     * ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2: {
                LayoutInflater inflater;
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            }

            case 3: {
                ProgressDialog dialog;
                dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Inflates the options menu and keeps or removes the share item. The refresh item is kept only
     * when needRefreshAction is set; it is then stored in refreshMenuItem, and a deferred spinner
     * request is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM); // Show Share option on Action Bar if there's room
                    shareItem.setIcon(R.drawable.ic_share_black_24dp); // Set Share icon
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running metadata fetch and drops the item and service references after super has
     * run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Returns result || super.onOptionsItemSelected, so super runs only for items this method
     * leaves at false. The shuffle items apply their mode and then still pass to super, and
     * unknown ids go to super as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean result = true;
        switch (menuItem.getItemId()) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the list position first, so refreshList can restore it after the expanded
            // playlist arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Repeat items need a playlist; without one they pass to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;

            // Text priority: the service's now-playing text, unless it is the no_track
            // placeholder, plus the URI for web links. Next comes the playlist's current item.
            // Finally, listening_to is filled from AppInfo.getDisplayName for appNameId.
            case R.id.share:
                String lastText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        lastText = getString(R.string.listening_to, status);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (lastText.length() > 0) {
                            lastText += " ";
                        }
                        lastText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    lastText = buildNowPlayingText(audioItem);
                }
                if (lastText.length() == 0) {
                    lastText = getString(R.string.listening_to, AppInfo.getDisplayName(this, appNameId));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, lastText);
                startActivity(sendIntent);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and playback index each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog before it shows. For id 2, each of artist, album, year, stream and
     * description shows its heading, divider and text only when its value is non-empty, and the
     * title falls back to track_has_no_title. For id 3 it starts the fetch for trackInfoItem:
     * Shoutcast metadata for live streams, tags from an asset file descriptor for assets, or a
     * remote read otherwise. The listeners are given this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView field = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoArtist);
                        field.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                field = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoAlbum);
                        field.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                field = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoYear);
                        field.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoShoutcast);
                        field.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                field = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoDescription);
                        field.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the text has been laid out,
                        // restoring the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml, or whose URI is null, skips the
                    // network read and shows the dialog with empty stream metadata.
                    boolean isNewTrackInfo = isNewTrackInfo(audioItem.uri);
                    if (isNewTrackInfo) {
                        trackInfoItem = audioItem;
                        ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(new Audio70993MetadataListener(this, audioItem));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = audioItem;
                    Audio70993TrackInfoListener listener = new Audio70993TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask extractTask = new AssetMetadataTask(listener);
                        trackInfoTask = extractTask;
                        AssetFileDescriptor afd = null;
                        try {
                            String assetName = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset name: folder "tracks"
                            // and URI "a.mp3" open "tracks/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            afd = getAssets().openFd(assetName);
                            extractTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio70993ShowInfoRunnable(this, audioItem));
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask extractTask = new RemoteMetadataTask(listener);
                        trackInfoTask = extractTask;
                        extractTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Audio70993ErrorRunnable(this));
            }
        }
    }

    /**
     * Each time the menu opens, checks the sub-menu entries that match the saved shuffle and
     * repeat modes; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder currentMode = getShuffleModeSetting();
                MenuItem subMenuItem = subMenu.findItem(currentMode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatModeSetting();
                MenuItem subMenuItem;
                switch (currentMode) {
                    case ONE_TRACK:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Maps request codes 1, 2 and 3 to ringtone, notification and alarm, and acts only when the
     * first result is granted; an empty result array does nothing. Other codes go to super. The
     * pending values are reset afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * When a stopped screen with an expandable playlist comes back, it refreshes ads and follows
     * the manager's last status: EXPANDED expands again, SAVED reloads a file up to one day old,
     * and any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio70993_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track-info and menu state under the keys onCreate reads back, so the keys must match
     * in both places. The scroll offset is read from the live dialog only while it shows, and
     * GettingTrackInfo is written only when a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
     * Connects each time the screen becomes visible. The audio service is bound unless a bind is
     * done or in flight; the cache service is bound every time, matching the unconditional unbind
     * in onStop. Receivers are registered only when their field is null, which onStop restores, so
     * each is registered once per visible period. The seek bar is refreshed last.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action with PLAYER_TYPE 0 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent startIntent = new Intent("com.calteto.maroc.fm.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calteto.maroc.fm.broadcast.STATE_CHANGED");
            filter.addAction("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calteto.maroc.fm.broadcast.POSITION_CHANGED");
            filter.addAction("com.calteto.maroc.fm.broadcast.TRACK_CHANGED");
            filter.addAction("com.calteto.maroc.fm.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calteto.maroc.fm.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calteto.maroc.fm.Audio70993.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calteto.maroc.fm.Audio70993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calteto.maroc.fm.Audio70993.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calteto.maroc.fm.Audio70993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calteto.maroc.fm.Audio70993.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBarState();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cache syncing, unbinds both services, unregisters the receivers, and
     * drops the cached title view and seek bar so the next start looks them up again. The blinker
     * stops with the time left visible, and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio70993_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still in flight, and both flags reset so that onStart binds
        // afresh.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With no cached title view, the next updateSeekBarState refills the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    /**
     * A swatchColor of -1 leaves the control bar's background unchanged; the tints are reapplied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchPrimaryTint) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchPrimaryTint);
    }

    /**
     * Set in onCreateOptionsMenu only when the refresh item is kept, and null otherwise; the
     * spinner helpers check it before use.
     */
    private MenuItem refreshMenuItem;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts from the service, but only while the service plays this screen's
     * playlist. STATE_CHANGED updates buttons, seek bar, blinker and title for each state and then
     * redraws the rows; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title;
     * ERROR shows the message; TRACK_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.calteto.maroc.fm.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.calteto.maroc.fm.extra.STATE");
                    intent.getIntExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name, since valueOf converts it
                    // directly.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the pause button early and resets the position to 0:00,
                        // while the title takes the service's text.
                        case Preparing: {
                            if (audioService != null)
                            {
                                String status = audioService.getNowPlayingText();
                                setTrackTitleText(status);
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // Playing refreshes the whole bar, which also restarts the ticker that
                            // ended when playback paused.
                            updateSeekBarState();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        }

                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        }
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.calteto.maroc.fm.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.calteto.maroc.fm.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                }
                else if ("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track placeholder. Non-empty text that arrives
                    // after a stop, while the title shows something other than the placeholder, is
                    // replaced by an empty title.
                    String text = intent.getStringExtra("com.calteto.maroc.fm.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitleText(text);
                }
                else if (!"com.calteto.maroc.fm.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.calteto.maroc.fm.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.calteto.maroc.fm.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitleText(errorMessage);
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.calteto.maroc.fm.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with files and playback. For each playlist
     * item with a cache entry, a downloaded flag is cleared when the local file is missing or
     * storage is unavailable; with auto-download on, a QUEUED entry starts downloading; a PLAYING
     * or STREAMING entry that is not the current track becomes STOPPED. The current track of the
     * playing playlist is marked STREAMING, PLAYING or PAUSED. Without the audio service only the
     * file check runs. The result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio70993 activity;

        protected final Object doInBackground(Object...params) {
            boolean result = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePolicy.isStorageAvailable();
                boolean autoCachingEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());
                    // AudioItem.empty() is the comparison target when the service plays another
                    // playlist.
                    AudioItem currentTrack = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    // The loop checks isCancelled on each item, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean currentItem = audioItem.isSameTrack(currentTrack);
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    // With storage unavailable fileExists stays false, so every
                                    // downloaded flag is cleared: three downloaded items give
                                    // three setItemFlag calls and a true result.
                                    if (cachingEnabled && activity.audioCacheService != null) {
                                        if (key != null && key.length() > 0) {
                                            File file = new File(activity.audioCacheService.getLocalPath(key));
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                if (autoCachingEnabled && state == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                    if (!playlistIsPlaying || !currentItem) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheItemState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            if (playlistIsPlaying && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheItemState.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheItemState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheItemState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cachingEnabled && activity.audioCacheService != null) {
                                        if (key != null && key.length() > 0) {
                                            File file = new File(activity.audioCacheService.getLocalPath(key));
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist == null || activity.audioCacheService == null) {
            }
            return new Boolean(result);
        }

        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        protected final void onPostExecute(Object param) {
            Boolean localResult = (Boolean)param;
            if (!isCancelled() && localResult && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies replies from Audio70993_PlaylistManager. LOADED and EXPANDED take the manager's
     * static playlist, apply the saved modes, sync it with the service, refresh the list and
     * indicators, and hand it to the service again when the service had no list or had the old
     * one. LOADED also saves, refreshes the seek bar and restarts the blinker when paused, while
     * EXPANDED hides the spinner. NOT_LOADED falls back to expanding, SAVED changes nothing, and
     * ERROR hides the spinner only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calteto.maroc.fm.Audio70993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the check compares against the list
                // shown until now.
                boolean playlistIsPlaying = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.PlaybackOrder shuffleMode = getShuffleModeSetting();
                Playlist createdList = Audio70993_PlaylistManager.getCurrentPlaylist();
                if (createdList != null) {
                    playlist = createdList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    // Saving right after loading writes the list back to Audio70993_playlist.json
                    // through the manager.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBarState();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.calteto.maroc.fm.Audio70993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.calteto.maroc.fm.Audio70993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistIsPlaying = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.PlaybackOrder shuffleMode = getShuffleModeSetting();
                Playlist createdList = Audio70993_PlaylistManager.getCurrentPlaylist();
                if (createdList != null) {
                    playlist = createdList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Hidden whether or not a playlist came back.
                hideRefreshAction();
            }
            else if ("com.calteto.maroc.fm.Audio70993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.calteto.maroc.fm.Audio70993.PlaylistManager.broadcast.ERROR".equals(action)) {
                boolean expanding = false;
                String statusKey = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING hides
                    // the spinner, since the spinner marks a running expansion.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status) {
                        case ERROR_EXPANDING:
                            expanding = true;
                    }
                }
                if (expanding) {
                    hideRefreshAction();
                }
            }
        }
    }
}
