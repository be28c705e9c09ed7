/*
 * Shows one audio playlist in a RecyclerView and drives AudioService for playback and
 * AudioCacheService for downloads, calling them once bound or sending them action intents. onStart
 * binds both services and registers the broadcast receivers, and onStop undoes this, so the
 * service fields and receivers are live mainly between those two calls. The playlist is either
 * built from the Audio71000 resource arrays or produced by Audio71000_PlaylistManager, whose
 * LOADED and EXPANDED broadcasts replace it and hand it to the service. Shuffle and repeat modes
 * persist as enum names in shared preferences. Track info runs from the context menu through a
 * progress dialog and a metadata task to showTrackInfo and the info dialog.
 */
package com.calteto.maroc.fm;

import android.Manifest;
import android.app.Activity;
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
 * Acts as the click listener for the transport buttons and as the item and context-menu listener
 * of the PlaylistAdapter that setupPlaylistView creates with this activity passed for all three
 * listener roles.
 */
public class Audio71000 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Prefix of the playlist id. onCreate and expandPlaylist both build
     * "Audio71000/playlist_495210_522836_71000" from it, so the statically built list and the
     * expanded list carry the same id.
     */
    final static String MEDIA_BASE_NAME = "Audio71000";

    /**
     * Remembers a set-as-sound request (RINGTONE_REQUEST, NOTIFICATION_SOUND_REQUEST or
     * ALARM_SOUND_REQUEST) and its track while the user is away on the write-settings screen or in
     * the storage permission dialog. Both fields use -1 for "no pending request". They are cleared
     * after a permission result, on a negative or cancelled confirm dialog, on an immediate grant,
     * and when write-settings is still refused on return.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Preference keys under which setRepeatMode and setShuffleMode store Playlist enum names;
     * getRepeatMode and getShuffleMode read them back with Enum.valueOf.
     */
    final static String REPEAT_MODE = "REPEAT_MODE";
    final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Codes 1 to 3 are passed to ActivityCompat.requestPermissions for the storage permission, and
     * onRequestPermissionsResult maps each back to a RingtoneManager sound type.
     */
    final static int RINGTONE_REQUEST = 1;
    final static int NOTIFICATION_SOUND_REQUEST = 2;
    final static int ALARM_SOUND_REQUEST = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it.
     */
    final static int WRITE_SETTINGS_REQUEST = 50;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a quick series of shuffle or repeat changes replaces the
     * text of a single toast instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Starting tints only; applyThemeColors overwrites both in onCreate and again from
     * onToolbarSwatchReady. activeColor marks shuffle or repeat as on and colours the transport
     * buttons and texts, inactiveColor marks the modes as off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private static boolean initialized = true;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    private boolean retainingInstance;

    /**
     * serviceBinding is set when bindService is requested and serviceBound when onServiceConnected
     * runs. onStart skips binding while either is true, and onStop unbinds when either is true and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * With the values set here, onCreateTrackContextMenu adds the share entry but not the
     * ringtone, notification or alarm entries, and onContextItemSelected checks the same flags
     * again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; when false it removes
     * the item.
     */
    private boolean showShareAction = true;

    /**
     * Set by showRefreshAction when the refresh progress was requested before the options menu
     * existed; onCreateOptionsMenu then expands the refresh item and showRefreshAction clears the
     * flag. Saved across recreation as "StartProgressWhenActionReady".
     */
    private boolean showRefreshProgress;
    /**
     * Whether the options menu keeps the refresh item. It is set whenever the playlist is
     * expandable from resources, since only that path goes through the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources hold expandable tracks; it selects the manager-based loading
     * in onCreate and the save, reload and expand steps in onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started as soon as both the playlist and the audio service are
     * available, either in onServiceConnected or in setupPlaylistView; each of those clears it
     * afterwards. onCreate resets it to false.
     */
    private boolean refreshPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Text shown in the track info dialog (id 2). onPrepareDialog reads these fields,
     * showTrackInfo fills them, and onSaveInstanceState keeps them so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is open; cleared by its OK button or by cancelling it. It
     * also limits when the dialog scroll offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and applied
     * again in onPrepareDialog through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The metadata task in flight and the item it describes. A non-null trackInfoItem is saved as
     * "GettingTrackInfo"; onCreate treats its presence as a fetch that was interrupted.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * isNewHtml compares a live stream's uri with this value; when they match, onPrepareDialog
     * skips the network fetch and shows empty metadata. It is kept across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Created in the constructor so they exist before onStart binds; the same connection object
     * must be passed to unbindService in onStop.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    private CacheLoader cacheSession;
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    /**
     * Current phase of the blinking elapsed-time text, flipped on every Blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so posted
     * runnables such as the one in showTrackInfo touch views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Found lazily with findViewById and re-found whenever the field is null. onStop nulls seekBar
     * and trackTitleView so the next start looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Root of the inflated track info layout; onCreateDialog sets it and onPrepareDialog and
     * onSaveInstanceState search it for the field views.
     */
    private View trackInfoView;

    /**
     * A non-null receiver field means the receiver is currently registered; onStart registers only
     * null fields and onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private int displayRotation = -1;

    private Runnable progressUpdater;

    /**
     * The playlist the list view shows. It may be a different instance from the service's list
     * until onServiceConnected or a manager broadcast replaces it with the shared one.
     */
    private Playlist playlist;

    /**
     * Started by the cache service connection and cancelled in onStop; it reads this activity's
     * fields from a background thread.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * The last text given to setTrackTitle. It is saved across recreation, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handling compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

    /**
     * Each tick toggles the elapsed-time text between visible and invisible. The receiver starts
     * the blinker on Paused; Playing, Preparing, Stopped and onStop stop it and force the text
     * back to visible so it cannot stay hidden.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipped after applying so the next tick shows the opposite phase.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * -1 until onCreate fills it from AppInfo.getNameId; the share fallback text "listening to
     * <app name>" depends on it.
     */
    int appNameId = -1;
    private int toolbarColor;

    /**
     * Builds the two service connections and the progress updater up front, so that bindService in
     * onStart and postDelayed in updatePlaybackControls can use them at any time.
     */
    public Audio71000() {
        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;

                // Runs before the playlist sync below, so the seek bar is drawn from the service
                // state even when the service is on another playlist.
                updatePlaybackControls();

                // A service that is already paused on this list when the activity binds gets the
                // blinking elapsed time without waiting for a state broadcast.
                if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }

                // Three cases: a service with no or an empty playlist receives ours; a service
                // already on the same playlist becomes the source, and its instance replaces ours
                // so the current index and state match; a service on a different playlist is left
                // alone.
                if (playlist != null && audioService != null) {
                    Playlist currentPlaylist = audioService.getCurrentPlaylist();

                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                    } else if (playlist.isSamePlaylist(currentPlaylist)) {
                        // From here on the activity and the service share one Playlist object, so
                        // index changes made by either are seen by both.
                        playlist = currentPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);

                        // The adapter holds its own playlist reference and must be repointed,
                        // otherwise the rows would keep showing the replaced instance.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }

                    // Finishes a start of the first track that was waiting for the service to
                    // connect.
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }

                // The persisted preferences decide the indicators, so they are redrawn only once
                // the service is available as a fallback source.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; onStart rebinds when neither serviceBound nor
                // serviceBinding is set.
                serviceBound = false;
            }
        };

        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder's serviceReference gives the service object itself, so the activity
                // can call its methods directly instead of sending intents.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                // Asks the cache service for the cache state file before the check task reads
                // cache entries.
                audioCacheService.requestFile("Audio71000_cache.dat");
                // The task's activity field is set before execute, because doInBackground reads
                // the playlist and both services through it.
                cacheCheckTask = new CacheCheckTask();
                cacheCheckTask.activity = Audio71000.this;
                cacheCheckTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheSession = null;
            }
        };

        // Keeps the seek bar and elapsed time current while a track plays: each run reads the
        // service position and reschedules itself one second later only if the service is still
        // playing, so a pause or stop ends the chain until updatePlaybackControls starts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPosition = audioService.getCurrentPosition();

                        // The service reports -1 when no position is known; the elapsed text then
                        // shows "0:00".
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                        } else {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText("0:00");
                        }

                        // seekBar.postDelayed runs the next tick on the main thread and only while
                        // the bar is attached.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onPlaylistItemSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The info entry is offered only when the index yields an item; otherwise only the
                // generic header is set.
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry also needs telephony; hasTelephony counts a missing
            // TelephonyManager as telephony present.
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationSoundEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int trackIndex = item.getItemId();

        // Items added with id -1 do not come from the per-track menu, so the superclass handles
        // them.
        if (trackIndex != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1: {
                    if (ringtoneEnabled) {
                        // canWriteSettings is true below API 23; from 23 on, the write-settings
                        // screen comes first and onActivityResult resumes with the storage
                        // permission step.
                        if (canWriteSettings()) {
                            setAsWithPermission(RINGTONE_REQUEST, trackIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST, trackIndex);
                        }
                    }

                    break;
                }

                case 2: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(NOTIFICATION_SOUND_REQUEST, trackIndex);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, trackIndex);
                        }
                    }

                    break;
                }

                case 3: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(ALARM_SOUND_REQUEST, trackIndex);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_REQUEST, trackIndex);
                        }
                    }

                    break;
                }

                case 4: {
                    if (shareEnabled) {
                        // The share text comes from describeItem; when that yields an empty string
                        // (no title and no uri), "listening to <app name>" is used instead.
                        // Missing playlist or item ends with a toast and no share.
                        Intent sentIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String audioItemText = describeItem(audioItem);

                                if (audioItemText.length() == 0) {
                                    audioItemText = getString(R.string.listening_to,
                                            AppInfo.getDisplayName(this, appNameId));
                                }

                                sentIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sentIntent.setType("text/plain");
                                sentIntent.putExtra(android.content.Intent.EXTRA_TEXT, audioItemText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sentIntent != null) {
                            startActivity(sentIntent);
                        }
                    }

                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // The item is stored before showDialog(3) because onPrepareDialog for
                            // the progress dialog reads trackInfoItem to decide which metadata
                            // task to start.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        // Live streams and items that are not downloadable are skipped. Groups 11
                        // and 12 differ only in the autoplay value, which is passed both as the
                        // third download argument and as the AUTOPLAY extra.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same request goes as a DOWNLOAD intent, so it works before the
                            // binding completes.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                case 13: {
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no intent route.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                case 14: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    // Pause (group 16) and stop (group 17) act only when the service is on this
                    // playlist and the selected row is its current track; a long press on any
                    // other row does nothing.
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getCurrentPlaylist();

                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.resumePosition = 0;
                                audioService.setContinuePlayback(false);
                                startService(new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass()));
                            }
                        }
                    }

                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getCurrentPlaylist();

                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.resumePosition = 0;
                                audioService.setContinuePlayback(false);
                                startService(new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass()));
                            }
                        }
                    }

                    break;
                }

                case 18: {
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getCurrentPlaylist();
                        boolean update = false;

                        // Restart: for the service's current track the playback is reset to
                        // position 0 and its saved cache progress cleared; for any other track
                        // only the saved cache progress is cleared, and only if the cache service
                        // is bound.
                        if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            }

                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            update = true;
                        }

                        // The rows are redrawn only when one of the branches above changed
                        // something.
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Same direct-call or DELETE-intent pattern as the download
                                // groups.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.calteto.maroc.fm.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Returns at once, so result is not set for groups the menu does not define.
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen. The outcome is judged by checking
        // canWriteSettings again, not by resultCode; on success a pending request continues to the
        // storage permission step, otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // The whole playlist is handed to the service first, so the TRACK_INDEX extra
                // refers to an index in this list; without a playlist index 0 is sent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist the service picks the previous track;
                // otherwise the local index moves and the adapter redraws the rows to show it.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaybackOrder mode = getShuffleMode();

                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
                if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, e.g. two taps from OFF
                // give ALL_TRACKS.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up the
                // field views in it after creation.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both the OK button and cancelling clear showingTrackInfo, so a
                                // later recreation does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                            }).create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the metadata task and removes the cached
                // dialog so the next request builds a fresh one; this happens only while a task is
                // recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        // refreshMenuItem is kept only while refresh is part of the menu; showRefreshAction and
        // hideRefreshAction do nothing to the menu while it is null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A refresh started before the menu existed is shown now, and showRefreshAction clears
            // the waiting flag.
            if (showRefreshProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores saved dialog and menu state, then builds or
        // requests the playlist. The playlist step needs the restored showingTrackInfo and
        // gettingTrackInfo values, so it comes after the restore.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio71000_activity_title);

        // The control bar is inflated from a ViewStub; if inflation yields nothing the stub is
        // hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id declared in their own layout.
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();

            if (controls == null) {
                 controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are stored in fields because updateControlButtons swaps their visibility;
        // the other buttons are only wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share text fallbacks use it.
        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a metadata fetch was under way when the activity was destroyed.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, so the info dialog opens at the top when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any pending first-track start from an earlier instance is dropped.
        refreshPending = false;

        // While the manager is already loading, a new request is not sent; the activity waits for
        // the manager's broadcast instead.
        if (!Audio71000_PlaylistManager.isLoading(this)) {
            // Expandable tracks are resolved by the playlist manager, which sends PLAYLIST_LOADED
            // or PLAYLIST_NOT_LOADED back to this activity.
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio71000_track_types,
                    R.array.Audio71000_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to 24 * 60 * 60 * 1000 = 86,400,000 ms (one day)
                // old. When a track info dialog was open or being fetched, 0 is passed as the
                // maximum age instead.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Without expandable tracks the playlist is built here from the file, title,
                // description and type arrays, with the persisted shuffle and repeat modes, and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.playlistId = MEDIA_BASE_NAME + "/" + "playlist_495210_522836_71000";
                expander = expander.fromResources(this, R.array.Audio71000_track_files, R.array.Audio71000_track_titles,
                        R.array.Audio71000_track_descriptions, R.array.Audio71000_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();

                // setupPlaylistView creates the adapter for this list and restores the saved
                // scroll position.
                playlist = expander.getPlaylist();
                setupPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag must still be
            // computed so the refresh item is kept; after recreation the restored values are used.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio71000_track_types,
                        R.array.Audio71000_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh progress right away, or once the menu exists.
            if (Audio71000_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner is placed in contentAdLayout.
        AdManager.loadBanner(this, adLayout);

        WindowManager windowManager =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colours from the toolbar theme;
        // onToolbarSwatchReady may apply other colours later.
        applyThemeColors(-1);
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

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared NavigationHelper for the "material" style.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The position is written before expanding because setupPlaylistView scrolls back
                // to the saved "listIndex" when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // These two leave handled false, so the superclass also receives the item after the
            // mode has changed.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }

            // The repeat items are handled only when a playlist exists; otherwise they go to the
            // superclass.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            // Only reports that there is no current track; it does not scroll the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            case R.id.share: {
                String audioText = "";
                AudioItem audioItem;

                // With a current track in the service, the text is "listening to <now playing>"
                // plus the item's uri when it is shareable. A now playing text equal to the
                // no_track string is left out.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        audioText = getString(R.string.listening_to, title);
                    }

                    audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (audioText.length() > 0) {
                            audioText = audioText + " ";
                        }

                        audioText = audioText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioText = describeItem(playlist.getCurrentItem());
                }

                // Every share ends up with some text: when all sources were empty the app name is
                // used.
                if (audioText.length() == 0) {
                    audioText = getString(R.string.listening_to, AppInfo.getDisplayName(this, appNameId));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, audioText);
                startActivity(intent);
                handled = true;

                break;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                // SEQUENTIAL maps to the "off" item and any other order to the "on" item.
                MenuItem modeItem = subMenu.findItem(
                        shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = 0;

                // resId stays 0 when the mode matches none of the three cases, and then the "off"
                // item is checked.
                switch (mode) {
                    case OFF: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                }

                if (resId == 0) {
                    resId = R.id.repeat_mode_off;
                }

                MenuItem repeatItem = subMenu.findItem(resId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            // The fields are filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each optional field (artist, album, year, shoutcast, description) shows its
                // heading, divider line and text together when non-empty and hides all three with
                // GONE otherwise, so the dialog closes up around missing fields.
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

                        // The saved scroll offset is applied only when a description is present,
                        // since otherwise the content is usually too short to scroll.
                        final ScrollView scrollView = (ScrollView)trackInfoView.
                                findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so that scrollTo runs after the dialog's views have been laid
                            // out; before layout the ScrollView has no content height to scroll
                            // within.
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
        } else if (dialogId == 3) {
            // Read into a local so that a later change of the field does not alter which item this
            // fetch describes.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                boolean directoryRequest = false;

                // Live streams take the stream metadata path; every other item goes through the
                // tag readers below.
                if (item.trackType.isLiveStream()) {
                    directoryRequest = true;

                    String url = item.uri;

                    // A uri equal to lastBadHtml is not fetched again; the dialog opens straight
                    // away with empty metadata.
                    if (isNewHtml(url)) {
                        this.trackInfoItem = item;
                        // Results go to showTrackInfo, which does its UI work through handler. A
                        // failure closes the progress dialog with a toast.
                        TrackInfoTask.TrackInfoResultListener listener = new Audio71000MetadataListener(this, item);

                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { url });
                    } else {
                        // showTrackInfo removes the progress dialog and opens the info dialog
                        // through the handler.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }

                // For non-live items, assets are read through an AssetFileDescriptor and other
                // uris through RemoteMetadataTask, both reporting to an
                // Audio71000TrackInfoListener.
                if (!directoryRequest) {
                    this.trackInfoItem = item;

                    TrackInfoTask.TrackInfoResultListener listener = new Audio71000TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;

                        try {
                            String fileName =  item.uri;
                            // Asset items are stored relative to the playlist folder, e.g. folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder
                            // uses the uri as is.
                            String path = playlist != null ? playlist.folder : null;

                            if (path != null && !"".equals(path)) {
                                fileName = path + "/" + fileName;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio71000ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // trackInfoTask is recorded in every branch so that cancelling the
                        // progress dialog or onDestroy can stop the running fetch.
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                // With no item to describe, the progress dialog is removed with a toast, posted so
                // that the removal runs after onPrepareDialog returns.
                handler.post(new Audio71000ErrorRunnable(this));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a non-null item is written, so onCreate reads a null item and treats no fetch as
        // pending.
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the last stored value is kept in the field but not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored in onCreate and passed to setTrackTitle, so the title line survives recreation.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
               String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST: {
                // An empty grantResults array, which the platform can deliver when the request is
                // interrupted, counts as a refusal.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case NOTIFICATION_SOUND_REQUEST: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case ALARM_SOUND_REQUEST: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio71000_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is requested once per start; the intent carries the START action and player type
        // 0 for the service to read.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.calteto.maroc.fm.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound on every start without a flag check; onStop unbinds it in
        // turn.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Playback broadcasts: state, now playing text, position, track change and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calteto.maroc.fm.broadcast.STATE_CHANGED");
            filter.addAction("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calteto.maroc.fm.broadcast.POSITION_CHANGED");
            filter.addAction("com.calteto.maroc.fm.broadcast.TRACK_CHANGED");
            filter.addAction("com.calteto.maroc.fm.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calteto.maroc.fm.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calteto.maroc.fm.Audio71000.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calteto.maroc.fm.Audio71000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calteto.maroc.fm.Audio71000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calteto.maroc.fm.Audio71000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calteto.maroc.fm.Audio71000.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects; the seek bar is disabled until onServiceConnected
        // calls this again with the service set, unless a service reference from an earlier start
        // is still held.
        updatePlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Not saved while the manager is already saving or expanding, since that work writes the
        // file itself.
        if (playlistExpandable) {
            if (!Audio71000_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before the cache service is unbound, so the background loop stops at its next
        // isCancelled check.
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbinding is also done when the binding was requested but not yet connected.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        unbindService(cacheServiceConnection);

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

        // Forces updatePlaybackControls and setTrackTitle to look the views up again after the
        // restart.
        trackTitleView = null;
        seekBar = null;
        // The blinker stops with the elapsed time left visible, so it is not frozen in the hidden
        // phase.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Collapses the refresh progress; onRestart starts a new expansion if the manager finished
        // one.
        hideRefreshAction();
    }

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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Recolours buttons, texts and indicators with the new text colour.
        applyThemeColors(textColor);
    }

    /**
     * Reconciles the cache service's records with the files on disk and the current playback, then
     * redraws the list if any record changed. It runs off the main thread and reads the activity's
     * fields through the activity reference.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio71000 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean handled;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // When storage is not available the file check cannot pass, so every record
                // flagged as downloaded has its flag cleared.
                boolean checkFilesExist = CachePolicy.isStorageAvailable();
                // With auto-download enabled, records left in QUEUED are downloaded again.
                boolean restart = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is on another playlist, no row of this list is treated as
                    // the track being played.
                    boolean playing = playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());
                    // The empty item is compared instead of the service's item when the service is
                    // on another list.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = playlist.size();
                    handled = false;

                    // isCancelled is checked on every item, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean currentlyPlaying = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A record marked downloaded whose file is gone, or whose storage
                                // is unavailable, is unflagged. E.g. downloaded=true, storage
                                // available and file missing gives true && !(true && false), so
                                // the flag is cleared.
                                if (cacheItem.downloaded && !(checkFilesExist && activity.cacheFileExists(url))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    handled = true;
                                }

                                CacheItem.CacheItemState status = cacheItem.state;

                                // QUEUED records are restarted only for downloadable items that
                                // are not live streams.
                                if (restart && status == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheItemState.PLAYING ||
                                        status == CacheItem.CacheItemState.STREAMING) &&
                                        (!playing || !currentlyPlaying)) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // track the service is on is set to STOPPED.
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheItemState.STOPPED);
                                    handled = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING when it plays
                            // and PAUSED when paused; other states leave its record unchanged.
                            if (playing && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheItemState.STREAMING);
                                        handled = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheItemState.PLAYING);
                                        handled = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheItemState.PAUSED);
                                    handled = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked; playback
                    // states are left as they are.
                    int count = playlist.size();
                    handled = false;

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            // Same rule as above: a downloaded record loses its flag when storage
                            // is unavailable or its file is missing.
                            if (activity.audioCacheService.containsItem(url) &&
                                    activity.audioCacheService.getItem(url).downloaded &&
                                    !(checkFilesExist && activity.cacheFileExists(url))) {
                                activity.audioCacheService.setItemFlag(url, false);
                                handled = true;
                            }
                        }
                    }
                }
            } else {
                handled = false;
            }

            return new Boolean(handled);
        }

        @Override
        protected final void onPostExecute(Object handled) {
            Boolean booleanHandled = (Boolean) handled;

            // Rows are redrawn only when the task was not cancelled and a record changed.
            if (!isCancelled() && booleanHandled &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.calteto.maroc.fm.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Receives playback broadcasts from the audio service and updates the control bar and rows.
     * Every broadcast is ignored while the service is on another playlist, so only this list's
     * playback changes the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.calteto.maroc.fm.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.calteto.maroc.fm.extra.STATE");
                intent.getIntExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Paused shows the play button and starts the blinking elapsed time.
                    case Paused: {
                        updateControlButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }

                        break;
                    }

                    // updatePlaybackControls reads duration and position again and restarts the
                    // one-second updater, since a new track may have begun.
                    case Playing: {
                        updatePlaybackControls();
                        updateControlButtons(true);

                         if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                         }

                        break;
                    }

                    // Preparing shows the new track's title and the pause button and resets
                    // position and elapsed time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControlButtons(true);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    // The seek bar may have been nulled by onStop, so it is looked up again before
                    // being reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updateControlButtons(false);

                         if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                         }

                        // A stopped player clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                // Every state change redraws the rows, which can show each row's playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calteto.maroc.fm.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Position updates are skipped while the seek bar is not known.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.calteto.maroc.fm.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                }
            } else if ("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String trackName = intent.getStringExtra("com.calteto.maroc.fm.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. A non-empty text is blanked while the
                // service is Stopped and the title shows something other than no_track, matching
                // the Stopped handling above.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                trackName = "";
                            }
                        }
                    }
                }

                setTrackTitle(trackName);
            } else if ("com.calteto.maroc.fm.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.calteto.maroc.fm.broadcast.ERROR".equals(intentAction)) {
                // Errors replace the title line with the service's message; a broadcast without a
                // message changes nothing.
                String message = intent.getStringExtra("com.calteto.maroc.fm.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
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
     * Receives the playlist manager's results: a loaded or expanded list replaces the shown one, a
     * missing saved list triggers an expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.calteto.maroc.fm.Audio71000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decided before the playlist field is replaced: the service gets the new list
                // only if it had none or was on the old one, so a service playing another list is
                // left alone.
                boolean updateAudioService =
                        (audioService != null && (audioService.getCurrentPlaylist() == null ||
                                audioService.getCurrentPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                // The manager hands the list over through its static current playlist, not through
                // the intent.
                Playlist currentPlaylist = Audio71000_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The persisted modes are applied to the new list before it reaches the
                    // service and the view.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through the manager.
                    savePlaylist();

                    // Redundant with syncServicePlaylist when the lists match, but it also covers
                    // a service with no playlist.
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackControls();

                    // Matches onServiceConnected: a paused service on this list gets the blinking
                    // time at once.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.calteto.maroc.fm.Audio71000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No usable saved list, so it is built again from the resources.
                expandPlaylist();
            } else if ("com.calteto.maroc.fm.Audio71000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same decision as for PLAYLIST_LOADED, again taken before the field changes.
                boolean updateAudioService =
                        (audioService != null && (audioService.getCurrentPlaylist() == null ||
                                audioService.getCurrentPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio71000_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save here: expandPlaylist asked the manager to save after expanding.
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The refresh progress ends when the expanded list arrives.
                hideRefreshAction();
            } else if ("com.calteto.maroc.fm.Audio71000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.calteto.maroc.fm.Audio71000.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING hides
                // the refresh progress; other errors are ignored.
                String statusString = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a playlist. A service without a playlist simply gets
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                // Callers assign the playlist field before calling, so this compares the service's
                // list with the new one; when they are equal the index is kept as is.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    // A service on a different playlist keeps its own list: the method returns
                    // without handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when the new list has the same track there.
                    // Otherwise the service's current item is searched for, first as an item and
                    // then by uri.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // E.g. the service is on index 3, and a refreshed list added one track at the
                    // top: getItem(3) is now a different track, indexOf finds it at 4, and 4
                    // becomes the new list's current index.
                    if (trackIndex == -1 ||
                            !AudioItem.areSameTrack(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();

                        if (serviceTrack != null) {
                            trackIndex = newPlaylist.indexOf(serviceTrack);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes over the service's playback state so that rows show the right
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // resumePosition is reset each time the service's playlist is replaced here.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Refreshes the control bar from the service: enables seeking only while the service is on
     * this playlist, loads duration and position, starts the progress updater while playing and
     * sets the play or pause button.
     */
    private void updatePlaybackControls() {
        // Looked up on every call, since onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    // The seek bar range is the track duration, so progress values are in the same
                    // units as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled only when the view is not yet known, i.e. after onStop
                    // or playTrack nulled it; otherwise the broadcasts keep it current.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means no position yet; both the bar and the text then show zero.
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress chain.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only while it is on this playlist;
                        // the elapsed text follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });

                // The play or pause choice also depends on isPlayingPlaylist inside
                // updateControlButtons.
                updateControlButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows pause while this playlist is playing and play in every other case, including while the
     * service is on another list.
     */
    private void updateControlButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * True only when both the service and the local playlist exist and the service's playlist is
     * the same playlist.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
    }

    /**
     * An empty or missing url, or an unbound cache service, counts as no cached file.
     */
    private boolean cacheFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0 &&
                new File(audioCacheService.getLocalPath(url)).exists();
    }

    /**
     * Draws the shuffle button for a mode: SHUFFLE tints the current icon with activeColor,
     * SEQUENTIAL and anything else reset the icon and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playlistMode) {
        ImageButton shuffleImageView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleImageView != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    shuffleImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Draws the repeat button: ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain icon, both
     * tinted active; OFF and other values use the plain icon tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Builds "listening to ..." text for sharing: the title, then album, artist and year in
     * parentheses, then the uri when shareable. E.g. title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)". Returns "" when the item has neither title nor uri.
     */
    private String describeItem(AudioItem audioItem) {
        String audioText = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // With a title but no album, artist or year, the bare title is used without
                // parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    audioText = title;
                    audioText = audioText + " (";

                    if (hasAlbum) {
                        audioText = audioText + album;

                        if (hasArtist) {
                            audioText = audioText + ", " + artist;
                        }

                        if (hasYear) {
                            audioText = audioText + ", " + year;
                        }
                    } else if (hasArtist) {
                        audioText = audioText + artist;

                        if (hasYear) {
                            audioText = audioText + ", " + year;
                        }
                    } else if (hasYear) {
                        audioText = audioText + year;
                    }

                    audioText = audioText + ")";
                } else {
                    audioText = title;
                }

                // The shareable uri follows the text after one space.
                if (audioItem.hasShareableUri()) {
                    if (audioText.length() > 0) {
                        audioText = audioText + " ";
                    }

                    audioText = audioText + audioItem.uri;
                }
            } else {
                // Without a title the uri alone is described, and it is used even when
                // hasShareableUri would be false.
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    audioText = audioItem.uri;
                }
            }
        }

        // The wrapping string is applied only to non-empty text, so callers can test for "" and
        // choose their own fallback.
        return (audioText.length() > 0) ? getString(R.string.listening_to, audioText) : "";
    }

    /**
     * False for a null uri and for the uri that matches lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Reads the persisted shuffle mode, defaulting to SEQUENTIAL. The playlist, the service and
     * SEQUENTIAL are consulted in turn only when no preferences object is returned.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            // The stored value must be a PlaybackOrder name; setShuffleMode writes it with name(),
            // which Enum.valueOf reads back.
            String modeName = prefs.getString(PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaybackOrder.valueOf(modeName);
        }

        // Because the preference default is SEQUENTIAL, this fallback is reached only without
        // preferences, so the stored preference outranks the playlist's own mode.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Applies a shuffle order to the local list and to the service's list, redraws the indicator,
     * stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String message) {
        Playlist currentPlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Choosing SHUFFLE reshuffles the list each time, even when shuffle was already on.
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            currentPlaylist = audioService.getCurrentPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                // The service's list is shuffled separately only when it does not share its order
                // with the local list, so a shared order is not shuffled twice.
                if (playlist == null || !currentPlaylist.sharesOrderWith(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode read sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and the local list, redraws the indicator, stores the
     * mode and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxLoadIntervalMillis) {
        Intent intent = new Intent("com.calteto.maroc.fm.Audio71000.PlaylistManager.action.LOAD", null, this,
                Audio71000_PlaylistManager.class);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio71000_playlist.json");
        // Maximum age of the saved file in milliseconds, e.g. 86,400,000 for one day from onCreate
        // and onRestart.
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxLoadIntervalMillis);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result, and shows the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calteto.maroc.fm.Audio71000.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71000_PlaylistManager.class);

        // Built with the id, modes and activity name but without the resource arrays; the manager
        // receives the array ids in the intent and fills the list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = MEDIA_BASE_NAME + "/" + "playlist_495210_522836_71000";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Playlist newPlaylist = expander.getPlaylist();
        // Set before the service starts, so the manager finds the expander's list as its current
        // playlist.
        Audio71000_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71000_track_files);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71000_track_titles);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71000_track_descriptions);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71000_track_types);

        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio71000_playlist.json");
        // The saved file is updated by the manager, which is why PLAYLIST_EXPANDED does not call
        // savePlaylist.
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Called after the request is sent; if the menu is not ready the progress appears once it
        // is.
        showRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through its static field and asks it to write the
     * playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calteto.maroc.fm.Audio71000.PlaylistManager.action.SAVE", null,
                this, Audio71000_PlaylistManager.class);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio71000_playlist.json");
        // A null playlist is handed over as is.
        Audio71000_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows a short toast; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and reused by later calls.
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
     * Starts playback of one row: selects it in the local list, hands the list to the service and
     * sends the play action with the index. Nothing is sent when the adapter has no item at that
     * index or the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is selected even when playback cannot start below.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, which holds the same playlist as long as
        // setupPlaylistView or onServiceConnected repointed it.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) :
                null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulled so that updatePlaybackControls fills the title for the new track.
            trackTitleView = null;

            // Without a bound service the play intent also binds it; otherwise the controls are
            // refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * Records the text in statusText even when the title view is missing, so it is saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the elapsed-time text, finding the view on first use.
     */
    private void setCurrentTimeText(String elapsedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(elapsedTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Below API 23 there is no write-settings permission to check, so true is returned.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Second step of setting a sound: checks the storage permission, asks for it with the set-as
     * code as request code (after a rationale dialog when the system advises one), and sets the
     * sound directly when already granted.
     */
    private void setAsWithPermission(final int setAsRequestCode, final int trackIndex) {
        pendingRequestCode = setAsRequestCode;
        pendingTrackIndex = trackIndex;

        // The request is recorded first so that onRequestPermissionsResult knows which track and
        // sound type to set.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK requests the permission with the recorded code; the result
            // arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio71000.this,
                                                new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    }

                                    // Falls through into default, so the negative button clears
                                    // the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the permission is requested directly.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        setAsRequestCode);
            }
        } else {
            // Granted already: the sound is set at once and the pending request cleared.
            switch (setAsRequestCode) {
                case RINGTONE_REQUEST: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_SOUND_REQUEST: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_SOUND_REQUEST: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setAsSound(int trackIndex, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and telephony for ringtones. Each failure ends with a toast naming the problem; success
        // starts SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only
                        // ringtones need it.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type, and reports through the RINGTONE_SET or ERROR
                            // broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First step for API 23 and later: records the request and asks the user to open the system
     * write-settings screen for this package; onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The package uri restricts the settings screen to this app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.calteto.maroc.fm"));
                                // WRITE_SETTINGS_REQUEST is matched in onActivityResult.
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart through whichButton; the
     * cancel listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Maps a RingtoneManager sound type to its display name for toasts.
     */
    private String getSoundTypeName(int type) {
        String soundType;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundType = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                soundType = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                soundType = getString(R.string.alarm_sound);
                break;
            }

            // Callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value
            // throws.
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return soundType;
    }

    /**
     * Stores the list scroll position and, with a playlist, its playback state and current index
     * in the activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first row fully on screen is the one setupPlaylistView scrolls back to.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, e.g. one row taller than the list; 0 is stored
            // instead.
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null) {
                        // The state is stored by enum name, the index as an int, and -1 when no
                        // track is selected.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Attaches the playlist to the RecyclerView, scrolls back to the saved position and finishes a
     * pending start of the first track.
     */
    private void setupPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as all three listeners; later calls
            // only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio71000));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);

            if (preferences != null) {
                // The saved position defaults to 0 (top) when nothing was stored.
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // The pending start needs both a playlist and the service; otherwise refreshPending
            // stays set for onServiceConnected.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

                // The first track starts only when the service is stopped, or paused on another
                // playlist; a service playing, or paused on this list, is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Expands the refresh item's action view, or sets showRefreshProgress so onCreateOptionsMenu
     * can do it once the menu exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    /**
     * Collapses the refresh item when the menu has one, and in all cases drops a waiting request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        showRefreshProgress = false;
    }

    /**
     * Receives a metadata result, possibly off the main thread. The task fields are cleared at
     * once, and the dialog work is posted to handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        // Cleared before posting so that cancelling the progress dialog no longer finds a task to
        // cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Runs on the main thread: removes the progress dialog, fills the trackInfo fields
            // from the item and the result, and opens the info dialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // StreamMetadata.empty() is compared by reference; that result and null both
                    // give the title alone and an empty shoutcast section.
                    if (result != null && result != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // A non-empty current song is added under the title after a blank line.
                        if (result.getCurrentSong().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A streamStatus of 0 is shown as offline and any other value as online,
                        // followed by listeners, peak, maximum and bitrate, one per line.
                        String connectionStatus = (result.streamStatus != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = connectionStatus +
                                newLine + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Only the title, shoutcast and description fields are filled here, so the
                    // artist, album and year rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first, as onPrepareDialog fills the fields only
                    // while it is true.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The tag helpers (Audio71000TrackInfoListener, Audio71000ShowInfoRunnable) call these around
    // filling the fields; only the scroll needs resetting, so the info dialog opens at the top.
    static void resetTrackInfoFields(Audio71000 activity) {
    }

    static void updateTrackInfoViews(Audio71000 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void showTrackInfoPanel(Audio71000 activity) {
    }

    /**
     * Picks the active and inactive colours and tints the control bar. A textColor of -1 takes the
     * active colour from the toolbar theme's primary text colour.
     */
    private void applyThemeColors(int textColor) {
        // When the theme attribute is missing (resId 0), activeColor keeps its earlier value.
        if (textColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            activeColor = textColor;
        }

        // The inactive colour starts equal to the active one and is replaced by the theme's
        // secondary text colour when the theme attribute exists.
        inactiveColor = activeColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            // The secondary colour is derived with activeColor as its second argument.
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);

        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);

        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);

        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);

        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        ImageView prevImageView = (ImageView)findViewById(R.id.prev);

        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView)findViewById(R.id.next);

        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat buttons start tinted as inactive; updateShuffleIndicator and
        // updateRepeatIndicator tint them active when a mode is on.
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);

        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
}
