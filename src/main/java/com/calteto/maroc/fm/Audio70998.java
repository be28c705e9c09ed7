/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a control bar for play/pause, previous/next, shuffle, repeat and a seek bar. onCreate builds the
 * playlist in one of two ways: synchronously from resource arrays, or, when the tracks need
 * expanding, by asking Audio70998_PlaylistManager to load or expand it. The manager's broadcasts
 * reach PlaylistManagerReceiver, which adopts the result and hands it to the service through
 * syncServicePlaylist. onStart binds the audio and cache services and registers three receivers,
 * and onStop saves, cancels the cache sync task, unbinds and unregisters, so the two must stay
 * paired. Shuffle and repeat modes are persisted in shared preferences and mirrored to both the
 * local and the service playlist. Context-menu actions cover track info dialogs, sharing, cache
 * downloads and setting a track as a ringtone, notification or alarm sound after permission
 * checks.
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
 * Audio - Playlist
 */
public class Audio70998 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean isFirstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one helper; only isParentReachable uses it
	 * here.
	 */
	private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

	// View.
	protected RecyclerView recyclerView;
	/**
	 * Used by savePlaylistState to record the first fully visible row and by refreshAdapter to
	 * scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;

	// Music controls.
	private SeekBar seekBar;
	/**
	 * Views cached lazily by the setText helpers; onStop nulls trackTitleText and seekBar so they
	 * are looked up again after a restart.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Refresh menu item.
	private MenuItem refreshMenuItem;

	// Playlist.
	private Playlist playlist;
	/**
	 * True when the resource track list needs expanding by the playlist manager; it selects the
	 * asynchronous load path and enables the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; it is saved in the instance state so a recreated
	 * activity shows the same menu.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the next service connection or adapter refresh starts playing track 0 and then
	 * clears the flag.
	 */
	private boolean pendingPlaylistRefresh;

	// The app name's string id.
	int appNameId = -1;
	/**
	 * Palette colour from onToolbarSwatchReady, applied as the control bar background.
	 */
	private int toolbarColor;
	/**
	 * Initial value only; applyToolbarColors, called at the end of onCreate, replaces both this
	 * and secondaryColor.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	// Activity state.
	private boolean retainingInstance;
	/**
	 * Remembers a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu consumes it, and it survives recreation through the saved bundle.
	 */
	private boolean startProgressWhenReady;

	// Audio service and cache client.
	private AudioService audioService;
	/**
	 * Receiver for service state, position, now-playing text and error broadcasts; registered in
	 * onStart, unregistered and nulled in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * bindService is asynchronous, so serviceBindRequested marks a bind in flight; it stops
	 * onStart from binding twice and lets onStop unbind before the connection callback has
	 * arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioCacheService audioCacheService;
	/**
	 * Set by cacheServiceConnection; cacheClient is cleared when that service disconnects.
	 */
	private boolean cacheServiceBound;
	private CacheLoader cacheClient;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// Lifecycle.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the control views must exist before the listeners are attached and
		// before restored state calls setTrackTitle.
		super.onCreate(savedInstanceState);

		// Set title.
		setToolbarTitle(R.string.Audio70998_activity_title);

		// Inflates the music controls into the stub; setInflatedId(-1) leaves the inflated root
		// with the id from its own layout, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up input listeners.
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

		// One local variable is reused for the previous, next, shuffle and repeat buttons, since
		// only the listener needs to be attached.
		ImageButton radioButton = (ImageButton)findViewById(R.id.prev);
		if (radioButton != null) {
			radioButton.setOnClickListener(this);
		}
		radioButton = (ImageButton)findViewById(R.id.next);
		if (radioButton != null) {
			radioButton.setOnClickListener(this);
		}
		radioButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (radioButton != null) {
			radioButton.setOnClickListener(this);
		}
		radioButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (radioButton != null) {
			radioButton.setOnClickListener(this);
		}

		// A fixed-size RecyclerView with a vertical LinearLayoutManager; the adapter is attached
		// later by refreshAdapter.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks that the name id has not been resolved yet, so AppInfo is consulted only once
		// per instance.
		if (appNameId == -1) {
			appNameId = AppInfo.getNameId(this);
		}

		// Becomes true if the info dialog was open or a track info fetch was pending at save time;
		// this later forces a fresh playlist load.
		boolean isShowingTrackInfo = false;
		// Restores exactly the keys written by onSaveInstanceState; a pending info item also
		// counts as showing info, because its dialog is reopened.
		if (savedInstanceState != null) {
			isShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				isShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restored status text is pushed back to the title view so the bar shows the last
			// message before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingPlaylistRefresh = false;
		// If the manager is already loading, its broadcast will deliver the playlist, so no new
		// request is started here.
		if (!Audio70998_PlaylistManager.isLoading(this)) {

			// Determine if we need to expand this playlist, or build it from the resources.
			playlistExpandable =
				Playlist.hasExpandableTracks(this,
								   R.array.Audio70998_track_types,
								   R.array.Audio70998_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Asks the manager for the saved playlist and accepts a copy up to 86400000 ms (24
				// hours) old; while track info is involved, 0 is passed as the maximum age.
				loadPlaylist((!showingTrackInfo && !isShowingTrackInfo) ? 86400000L : 0L);
			}
			else {
				// Non-expandable tracks are built synchronously from four parallel resource arrays
				// (files, titles, descriptions, types) with the persisted shuffle and repeat
				// modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = PLAYLIST_KEY;
				Playlist.PlaylistExpander trackExpander =
					expander.fromResources(this,
										R.array.Audio70998_track_files,
										R.array.Audio70998_track_titles,
										R.array.Audio70998_track_descriptions,
										R.array.Audio70998_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.activityClassName = getClass().getName();
				playlist = trackExpander.getPlaylist();

				// refreshAdapter attaches or updates the list adapter and restores the saved
				// scroll position.
				refreshAdapter();
			}
		}
		else {
			// The flags are only computed on a fresh start; after recreation the bundle has
			// already restored them.
			if (savedInstanceState == null) {
				needRefreshAction =
				playlistExpandable =
					Playlist.hasExpandableTracks(this,
									   R.array.Audio70998_track_types,
									   R.array.Audio70998_track_files);
			}

			// Shows refresh progress while an expansion runs; if the menu is not created yet this
			// only sets startProgressWhenReady.
			if (Audio70998_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Set up volume control key to adjust media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load page banner ad.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the current screen rotation in displayRotation.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no palette swatch yet, so the colours come from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the options menu: share and refresh are removed when disabled, and the refresh item
	 * is kept so progress can be shown on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar as an action with its own icon.
		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is the handle used by showRefreshItem and hideRefreshItem; it is nulled
		// when the item is removed so those calls become no-ops.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Applies a progress request that arrived before the menu existed.
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				Playlist.PlaybackOrder currentMode = getShuffleMode();
				item = subMenu.findItem(currentMode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off
																					   : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				int resId;
				// OFF and any unexpected value both check the repeat-off entry.
				switch (currentMode) {
					case OFF:
					default:
						resId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles toolbar actions; an item left with processed set to false is passed on to the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
			// Saves the scroll position and current track first, then re-expands the playlist from
			// resources through the manager.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Repeat changes need a playlist; without one the item goes to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					processed = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					processed = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					processed = false;
				}
				break;

			// The mode is changed and persisted, but processed stays false, so the base class also
			// receives the item and decides the return value.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				processed = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				processed = false;
				break;

			// Builds the share text. The service's now-playing text is used first, with a
			// shareable URI appended; if the service has no track, describeTrack of the local
			// current item is used; failing both, the app name is used. Example: now playing "X"
			// with a shareable uri u gives listening_to("X") followed by " u".
			case R.id.share:
				String statusMessage = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						statusMessage = getString(R.string.listening_to, trackTitle);
					}

					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.hasShareableUri()) {
						if (statusMessage.length() > 0) {
							statusMessage += " ";
						}
						statusMessage += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					statusMessage = describeTrack(playlist.getCurrentItem());
				}

				if (statusMessage.length() == 0) {
					statusMessage =
						getString(R.string.listening_to, AppInfo.getDisplayName(this, appNameId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, statusMessage);
				startActivity(shareIntent);
				break;

			// This item only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Stop is sent as a start-service intent carrying the service's own stop action.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			default:
				processed = false;
				break;
		}

		// Only items this switch left unprocessed reach the base class.
		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * When coming back to a stopped activity, an expandable playlist is refreshed according to
	 * what the manager last did.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// A status of EXPANDED re-expands from resources, SAVED reloads the saved file with the
		// 24-hour maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refreshAds();

			PlaylistStatus status = Audio70998_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds the services and registers the receivers; every step here has a matching step in
	 * onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Reads the player type from the podcast preferences into cacheMode.
		cacheMode = PodcastPreferences.getPlayerType(this);

		// The audio service is bound at most once per start; the intent carries the START action
		// and player type 0.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.calteto.maroc.fm.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matching the unbind in onStop; its connection
		// callback starts CacheSyncTask.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only when its field is null, and onStop nulls
		// the fields, so each start registers exactly one of each.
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
			IntentFilter intentFilter =
				new IntentFilter("com.calteto.maroc.fm.Audio70998.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.calteto.maroc.fm.Audio70998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.calteto.maroc.fm.Audio70998.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.calteto.maroc.fm.Audio70998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.calteto.maroc.fm.Audio70998.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes the controls; before the service connects this only disables the seek bar.
		updateSeekBar();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets retainingInstance, which onPause clears.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Screen rotation recorded in onCreate; -1 until the display is known.
	 */
	private int displayRotation = -1;

	/**
	 * Connection to AudioService; onServiceConnected reconciles the service playlist with the
	 * local one and refreshes the controls.
	 */
	private ServiceConnection audioServiceConnection =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				// The binder holds a reference to the service object, so calls go straight to the
				// service instance.
				ServiceBinder binder = (ServiceBinder)iBinder;
				audioService = (AudioService)binder.serviceReference.get();
				serviceBound = true;

				updateSeekBar();

				// A paused track of this playlist resumes the blinking time display.
				if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}

				// If the service has no playlist, ours is installed without resuming; if it
				// already plays the same playlist, its instance is adopted so indices and state
				// match what is playing; a different non-empty playlist is left alone.
				if (playlist != null && audioService != null) {
					Playlist currentPlaylist = audioService.getCurrentPlaylist();
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
					}
					else if (playlist.isSamePlaylist(currentPlaylist)) {
						// The adapter is repointed so that rows reflect the service's current
						// index and state.
						playlist = currentPlaylist;
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}

					// Consumes a refresh request that was waiting for the service connection.
					if (pendingPlaylistRefresh) {
						playTrackAt(0);
						pendingPlaylistRefresh = false;
					}
				}
				// Indicators are refreshed from the persisted modes once the service can report
				// them.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				// Only the flag is cleared; the audioService reference stays until onDestroy.
				serviceBound = false;
			}
		};

	/**
	 * Connection to AudioCacheService; on connect it requests the cache file and starts
	 * reconciling cache entries with the playlist.
	 */
	private ServiceConnection cacheServiceConnection =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				ServiceBinder binder = (ServiceBinder)iBinder;
				audioCacheService = (AudioCacheService)binder.serviceReference.get();
				cacheServiceBound = true;

				// The sync task reads activity fields from its background thread, so activity must
				// be set before execute.
				audioCacheService.requestFile("Audio70998_cache.dat");
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio70998.this;
				cacheSyncTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				// Clears the flag and drops cacheClient.
				cacheServiceBound = false;
				cacheClient = null;
			}
		};

	/**
	 * Undoes onStart; the playlist is saved first, then the background task, bindings and
	 * receivers are released.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Persists an expandable playlist unless the manager is already saving one.
		if (playlistExpandable && !Audio70998_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancels the sync task before unbinding so its loop, which checks isCancelled on each
		// track, stops using the cache service.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds if bound or if a bind is in flight, and resets both flags so the next onStart
		// binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		unbindService(cacheServiceConnection);

		// Unregister broadcast receivers.
		if (audioServiceReceiver != null) {
			// Each receiver is unregistered and nulled so onStart registers a fresh one.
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

		// Nulling the cached views makes the setters and progressUpdater look them up again;
		// progressUpdater stops rescheduling while seekBar is null.
		trackTitleText = null;
		seekBar = null;

		// Stops the blinker and forces the time text visible so it is not left hidden mid-blink.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeText != null) {
			currentTimeText.setVisibility(View.VISIBLE);
		}

		// Collapses the refresh progress; a later expansion shows it again.
		hideRefreshItem();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and playback state each time the activity pauses.
		savePlaylistState();
		// Clears the flag set in onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any track info fetch and drops the pending item and the service reference so
		// late callbacks find nothing to update.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Keys written here are read back in onCreate; track info fields are saved even when the
	 * dialog is closed.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A pending info item is saved so onCreate can treat the fetch as still showing.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is not written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Handles the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is REQUEST_CODE_WRITE_SETTINGS; if access was granted and a request is remembered,
		// the flow continues with the storage permission check.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingRequestType, pendingItemIndex);
				}
			}
			else {
				// Denied: the remembered request is dropped.
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio70998_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Stores the first fully visible row as listIndex and, when there is a playlist, its playback
	 * state name and current index; refreshAdapter reads listIndex back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (for example an empty or unlaid list) is stored as 0 so the restore
			// scroll is always valid.
			if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompletelyVisibleItem);
					if (playlist != null) {
						AudioService.PlaybackState playbackState = playlist.playbackState;
						editor.putString("playerState", playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					// commit writes synchronously, so the values exist before the activity can be
					// killed after onPause.
					editor.commit();
				}
			}
		}
	}

	//region ItemClickListener methods
	@Override
	public void onPlaylistItemSelected(int itemId) {
		// Negative ids do not name a row and are ignored.
		if (itemId >= 0) {
			playTrackAt(itemId);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	//endregion

	//region ContextMenuListener methods
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int itemIndex) {
		// Each added entry uses the track index as its item id and the action as its group id;
		// onContextItemSelected decodes both.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(GROUP_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio; by default only the share entry is
			// enabled.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				contextMenu.add(GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(GROUP_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(GROUP_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Item id carries the track index and group id the action; an id of -1 belongs to some other
	 * menu and goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = true;
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Sound actions first need write-settings access (Android 6.0 and later), then the
				// storage permission, and only then is setItemAsSound called.
				case GROUP_RINGTONE:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(SOUND_TYPE_RINGTONE, itemIndex);
						}
						else {
							requestWriteSettingsPermission(SOUND_TYPE_RINGTONE, itemIndex);
						}
					}
					break;

				case GROUP_NOTIFICATION_SOUND:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(SOUND_TYPE_NOTIFICATION, itemIndex);
						}
						else {
							requestWriteSettingsPermission(SOUND_TYPE_NOTIFICATION, itemIndex);
						}
					}
					break;

				case GROUP_ALARM_SOUND:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(SOUND_TYPE_ALARM, itemIndex);
						}
						else {
							requestWriteSettingsPermission(SOUND_TYPE_ALARM, itemIndex);
						}
					}
					break;

				// Shares describeTrack of the chosen item, falling back to the app name when the
				// description is empty, or shows a toast when the item or playlist is missing.
				case GROUP_SHARE:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem current = playlist.getItem(itemIndex);
							if (current != null) {
								String message = describeTrack(current);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppInfo.getDisplayName(this, appNameId));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				// Marks the item as pending and shows the progress dialog; onPrepareDialog starts
				// the actual metadata fetch.
				case GROUP_INFO:
					if (playlist != null) {
						AudioItem current = playlist.getItem(itemIndex);
						if (current != null) {
							current.trackType.isLiveStream();
							pendingTrackInfoItem = current;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;

				// Play and resume both restart the chosen index through playTrackAt.
				case GROUP_PLAY:
				case GROUP_RESUME:
					playTrackAt(itemIndex);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case GROUP_PAUSE:
					// Pause and stop act only if this row is the current track of the playlist the
					// service is playing.
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case GROUP_STOP:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				// Reset on the playing track seeks to 0 and clears cached progress; on any other
				// track it only clears cached progress, which needs the cache service. The list is
				// redrawn only if something changed.
				case GROUP_RESET:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							audioService.resumePosition = 0;
							audioService.setContinuePlayback(false);
							audioService.seekTo(0);
							changed = true;

							if (audioCacheService != null) {
								String urlAtIndex = playlist.getItemUri(itemIndex);
								audioCacheService.setItemProgress(urlAtIndex, 0);
							}
						}
						else if (audioCacheService != null) {
							String urlAtIndex = playlist.getItemUri(itemIndex);
							audioCacheService.setItemProgress(urlAtIndex, 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Download-and-play excludes live streams; it uses the bound cache service if
				// present, otherwise it starts the service with a DOWNLOAD intent whose AUTOPLAY
				// extra is true.
				case GROUP_DOWNLOAD_PLAY:
					if (playlist != null) {
						AudioItem current = playlist.getItem(itemIndex);
						if (current != null && current.isDownloadable() && !current.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(current.uri, false, true);
							}
							else {
								Intent downloadIntent =
									new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", current.uri);
								downloadIntent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				// Same as download-and-play but with autoplay false, and without an analytics
				// call.
				case GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem current = playlist.getItem(itemIndex);
						if (current != null && current.isDownloadable() && !current.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(current.uri, false, false);
							}
							else {
								Intent downloadIntent =
									new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", current.uri);
								downloadIntent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;

				// Cancelling a download needs the bound cache service; there is no intent
				// fallback.
				case GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem current = playlist.getItem(itemIndex);
						if (current != null) {
							audioCacheService.cancelDownload(current.uri);
						}
					}
					break;

				// Delete uses the bound service or, failing that, a DELETE intent to the cache
				// service.
				case GROUP_DELETE:
					if (playlist != null) {
						AudioItem current = playlist.getItem(itemIndex);
						if (current != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(current.uri);
							}
							else {
								Intent deleteIntent =
									new Intent("com.calteto.maroc.fm.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", current.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				// Unknown groups return the base class's answer directly.
				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}
	//endregion

	@Override
	public void onClick(View view) {
		// Control bar clicks; previous and next drive the service when it plays this playlist and
		// otherwise only move the local cursor.
		if (view != null) {
			int id = view.getId();
			// Play installs the local playlist in the service and starts at its current index, or
			// 0 without a playlist; nothing happens before the service connects.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// Without the service playing this playlist, only the local cursor moves and the
				// list is redrawn so the highlighted row follows.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					if (playlist != null) {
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
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent advanceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(advanceIntent);
				}
				else {
					if (playlist != null) {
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
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(
								Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Delegates to the shared helper with the "material" style name.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A palette swatch of -1 means no colour; otherwise it becomes the control bar background. The
	 * text colours are recomputed either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteSwatch, int textSwatch) {
		if (paletteSwatch != -1) {
			toolbarColor = paletteSwatch;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textSwatch);
	}

	//region Dialog methods
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds dialogs 2 and 3; their contents are filled in onPrepareDialog each time they are
		// shown.
		Dialog dialog;
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset; OK and cancel both clear
			// showingTrackInfo.
			case DIALOG_SHOW_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog =
					new android.support.v7.app.AlertDialog.Builder(this).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int button) {
									showingTrackInfo = false;
								}
							}).
						setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialogInterface) {
									showingTrackInfo = false;
								}
							}).
						create();
				break;
			}

			// An indeterminate progress dialog shown while metadata is fetched.
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Cancelling aborts the fetch and removes the dialog so the next
							// showDialog builds a new one and runs onPrepareDialog again; with no
							// task running, cancel changes nothing here.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_GET_TRACK_INFO);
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
	 * For dialog 2, copies the stored track info fields into the view; for dialog 3, starts the
	 * fetch that will later open dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOW_TRACK_INFO) {
			// The title falls back to a "no title" string; every other section hides its heading,
			// divider and text when its value is null or empty. Example: an empty artist sets all
			// three artist views to GONE.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll restore is posted so it runs after the new text has
								// been laid out, when the offset can take effect.
								scrollView.post(
									new Runnable() {
										@Override
										public void run() {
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO) {
			// Snapshot of the requested item; callbacks compare it with pendingTrackInfoItem and
			// ignore results for a request that has been replaced or cancelled.
			final AudioItem wantedPodcast = pendingTrackInfoItem;
			if (wantedPodcast != null) {
				// Live streams get stream metadata unless their URI equals lastErrorHtml, in which
				// case the info is shown with empty metadata instead of fetching again.
				if (wantedPodcast.trackType.isLiveStream()) {
					if (isNewHtml(wantedPodcast.uri)) {
						pendingTrackInfoItem = wantedPodcast;
						TrackInfoTask.TrackInfoResultListener listener =
							new TrackInfoTask.TrackInfoResultListener() {
								@Override
								public void onTrackInfoResultReady(StreamMetadata downloadResult) {
									// A result for a superseded request is dropped.
									if (AudioItem.areSameTrack(wantedPodcast, pendingTrackInfoItem)) {
										showTrackInfo(wantedPodcast, downloadResult);
									}
								}

								@Override
								public void onFailure(String uri, int code) {
									// On failure the progress dialog is removed at once; the error
									// runnable is posted only if this is still the current
									// request.
									removeDialog(DIALOG_GET_TRACK_INFO);
									if (AudioItem.areSameTrack(wantedPodcast, pendingTrackInfoItem)) {
										trackInfoTask = null;
										pendingTrackInfoItem = null;

										// On error the progress closes with a toast.
										if (handler != null) {
											handler.post(new Audio70998ErrorRunnable(Audio70998.this));
										}
									}
								}
							};

						ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(wantedPodcast.uri);
					}
					else {
						showTrackInfo(wantedPodcast, StreamMetadata.empty());
					}
				}
				else {
					// Non-live tracks use ID3-style metadata: an AssetMetadataTask for bundled
					// assets, otherwise a RemoteMetadataTask on the URI.
					pendingTrackInfoItem = wantedPodcast;
					TrackInfoTask.TrackInfoResultListener localListener =
						new TrackInfoTask.TrackInfoResultListener() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								AudioItem item = wantedPodcast;
								if (AudioItem.areSameTrack(item, pendingTrackInfoItem)) {
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(DIALOG_GET_TRACK_INFO);
									// With usable info, the title gets the description on a second
									// line and the artist, album and year are filled; otherwise
									// only the title is kept and the rest set to "".
									if (trackInfo != null && trackInfo != TrackInfo.empty()) {
										if (trackInfo.getDescription().length() > 0) {
											trackInfoTitle = item.title + System.getProperty("line.separator") + trackInfo.getDescription();
										}
										else {
											trackInfoTitle = item.title;
										}
										trackInfoArtist = trackInfo.getArtist();
										trackInfoAlbum = trackInfo.getAlbum();
										trackInfoYear = trackInfo.getYear();
									}
									else {
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
									}
									// The stream section is cleared and the scroll reset so the
									// dialog opens at the top showing this track's data.
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_SHOW_TRACK_INFO);
								}
							}
						};

					if (wantedPodcast.isAsset()) {
						AssetMetadataTask assetInfoTask = new AssetMetadataTask(localListener);
						trackInfoTask = assetInfoTask;

						try {
							String mediaFilePath = wantedPodcast.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder. Example: folder
							// "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder
							// uses the uri as is.
							if (folder != null && !"".equals(folder)) {
								mediaFilePath = folder + '/' + mediaFilePath;
							}
							AssetFileDescriptor afd = getAssets().openFd(mediaFilePath);
							assetInfoTask.execute(afd);
						}
						catch (IOException e) {
							// If the asset cannot be opened, the request is cleared and a runnable
							// shows info for the item without metadata.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(
									new Audio70998ShowInfoRunnable(this, wantedPodcast));
							}
						}
					}
					else {
						RemoteMetadataTask task = new RemoteMetadataTask(localListener);
						trackInfoTask = task;
						task.execute(wantedPodcast.uri);
					}
				}
			}
			else {
				// Dialog 3 was shown with nothing pending, so the error runnable is posted.
				if (handler != null) {
					handler.post(
						new Audio70998ErrorRunnable(this));
				}
			}
		}
	}
	//endregion

	//region Inner classes

	//region Broadcast receivers
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service is playing this activity's playlist, so
		 * another playlist's playback does not move these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.calteto.maroc.fm.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.calteto.maroc.fm.extra.STATE");
					intent.getIntExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws for a
					// null or unknown name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					switch (playbackState) {
						// Preparing shows the pause button, stops blinking and resets the bar and
						// time to 0:00 while the new track loads.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeText != null) {
								blinker.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						// Playing refreshes the seek bar, which also restarts the once-per-second
						// progress updates.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeText != null) {
								blinker.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}
							break;

						// Paused shows play and flashes the time text through the blinker.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;

						// Stopped re-fetches the seek bar if onStop cleared it, resets it to 0:00
						// and blanks the title unless it already shows the no-track text.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeText != null) {
								blinker.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						default:
							break;
					}
					// Rows are redrawn after every state change so the per-track state icons
					// follow.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.calteto.maroc.fm.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Position updates arrive from the service; they are skipped while the
						// seek bar is not cached.
						int seekPosition = intent.getIntExtra("com.calteto.maroc.fm.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
				}
				else if ("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String playingText = intent.getStringExtra("com.calteto.maroc.fm.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string; while stopped, a real title already
					// on screen is replaced by "".
					if (playingText == null || playingText.length() == 0) {
						playingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							playingText = "";
						}
					}
					setTrackTitle(playingText);
				}
				else if ("com.calteto.maroc.fm.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.calteto.maroc.fm.broadcast.ERROR".equals(action)) {
					// Errors are shown in the title area instead of a toast.
					String errorMessage = intent.getStringExtra("com.calteto.maroc.fm.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// previousPlayerIsStale becomes true when the service has no playlist or has the same
			// one; in that case, after syncing, the service is given the new instance.
			boolean previousPlayerIsStale = false;
			String action = intent.getAction();

			if ("com.calteto.maroc.fm.Audio70998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked against the old local playlist, before it is replaced below.
				if (audioService != null) {
					if (audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist)) {
						// Don't sync with service if its playlist differs from the one loaded.
						previousPlayerIsStale = false;
					}
					else {
						previousPlayerIsStale = true;
					}
				}

				// Persisted shuffle and repeat modes override whatever the loaded playlist
				// carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio70998_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The freshly loaded playlist is saved back so the manager's file matches what
					// is on screen.
					savePlaylist();

					if (previousPlayerIsStale) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.calteto.maroc.fm.Audio70998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}

			else if ("com.calteto.maroc.fm.Audio70998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					if (audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist)) {
						// Don't sync with service if its playlist differs from the one loaded.
						previousPlayerIsStale = false;
					}
					else {
						previousPlayerIsStale = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio70998_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Expansion already saved the playlist (SAVE_AFTER_EXPANDING), so only the
					// service is updated here, and then the refresh progress is hidden.
					if (previousPlayerIsStale) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshItem();
			}

			else if ("com.calteto.maroc.fm.Audio70998.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

			else if ("com.calteto.maroc.fm.Audio70998.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts,
				// by hiding the refresh progress.
				String statusName = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the loaded playlist to the audio service, keeping the current track where possible.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Requires both a service and a playlist. If the service holds a different playlist by
		// identity, it is left untouched; otherwise the loaded playlist takes over the service's
		// current track and state and is installed.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getCurrentPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();

				// The comparison is with the local field, which callers set to loadedPlaylist just
				// before, so matching contents skip the index search.
				if (!servicePlaylist.equalsPlaylist(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service's index is trusted only if the loaded playlist holds the same
					// track there; otherwise the track is searched by item, then by URI. Example:
					// service at index 3 playing T, loaded list has T at 5, so index 3 fails the
					// check and indexOf returns 5.
					int playlistIndex = servicePlaylist.getCurrentIndex();
					if (playlistIndex == -1 || !AudioItem.areSameTrack(loadedPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playlistIndex = loadedPlaylist.indexOf(currentItem);
							if (playlistIndex == -1) {
								playlistIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							playlistIndex = -1;
						}
					}

					// An index that is not found (-1) or out of range leaves the loaded playlist's
					// cursor unchanged.
					if (loadedPlaylist.isValidIndex(playlistIndex)) {
						loadedPlaylist.setCurrentIndex(playlistIndex);
					}
				}

				// Copies playing, paused or stopped state so rows draw correctly.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist or shares identity with the loaded one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * The persisted mode wins, defaulting to OFF; the playlist, the service and finally OFF are
	 * consulted only when the preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences =
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			String mode =
					preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			// The stored string comes from setRepeatMode's name(), so it round-trips; any other
			// stored value would make valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle order, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder shuffleMode = null;
		SharedPreferences preferences =
			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			String mode =
				preferences.getString(PREF_PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name());
			shuffleMode = Playlist.PlaybackOrder.valueOf(mode);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, persists it, and
	 * shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Persisted in the named preferences file shared by the getters, not in the per-activity
		// preferences used for the list position.
		SharedPreferences preferences =
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in the secondary colour; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the repeat icon, both tinted with the accent colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				default:
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				}
				break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shuffling reorders the local playlist; the service's playlist gets the same mode and is only
	 * reshuffled when it does not already share order with the local one.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Also set the audio service's playlist to be randomized the same.
		Playlist currentPlaylist;
		if (audioService != null) {
			currentPlaylist = audioService.getCurrentPlaylist();
		}
		else {
			currentPlaylist = null;
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
				// When both are the same playlist instance or share order, a second shuffle is
				// skipped so playback order and the list order stay the same.
				if (playlist == null || !currentPlaylist.sharesOrderWith(playlist)) {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Persisted so getShuffleMode and the next launch see the new mode.
		SharedPreferences preferences =
			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the secondary colour; SHUFFLE keeps the drawable and
	 * only tints it with the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				default:
				case SEQUENTIAL: {
					imageButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageButton.setColorFilter(accentColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	//endregion

	//region Cache task
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Set by cacheServiceConnection before execute; the background loop reads the activity's
		 * service fields through it.
		 */
		Audio70998 activity; // the enclosing activity
		/**
		 * Snapshot taken in onPreExecute on the UI thread so the loop works on one playlist even
		 * if the field is replaced meanwhile.
		 */
		Playlist playlist;

		@Override
		protected void onPreExecute() {
			playlist = activity.playlist;
		}

		/**
		 * For each track the cache knows: clears the downloaded flag if the file is missing,
		 * resumes queued downloads when auto-download is on, and stops PLAYING or STREAMING
		 * entries that are not the service's current track. The current track then gets STREAMING,
		 * PLAYING or PAUSED from the service. Returns whether anything changed.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			if (playlist != null && activity.audioCacheService != null) {
				// With storage unavailable, isCached stays false, so every downloaded entry has
				// its flag cleared.
				boolean keepFiles = CachePolicy.isStorageAvailable();
				boolean resumeCacheOps = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());
					// When the service plays another playlist, an empty item is used so no track
					// matches as current.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// isCancelled is checked each iteration so cancel(true) from onStop ends the
					// loop early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String trackUrl = item.uri;
						boolean isCurrentTrack = item.isSameTrack(currentItem);
						boolean isCached = false;

						if (activity.audioCacheService.containsItem(trackUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
							if (keepFiles) {
								isCached = activity.localFileExists(trackUrl);
							}
							// A cache entry marked downloaded whose local file is gone is flagged
							// back as not downloaded.
							if (cacheItem.downloaded && !isCached) {
								activity.audioCacheService.setItemFlag(trackUrl, false);
								changed = true;
							}
							CacheItem.CacheItemState cacheItemState = cacheItem.state;
							// Only queued, downloadable, non-live items are restarted, without
							// autoplay.
							if (resumeCacheOps && cacheItemState == CacheItem.CacheItemState.QUEUED) {
								if (item.isDownloadable() && !item.trackType.isLiveStream()) {
									activity.audioCacheService.download(item.uri, false, false);
								}
							}
							else if (cacheItemState == CacheItem.CacheItemState.PLAYING ||
									cacheItemState == CacheItem.CacheItemState.STREAMING) {
								if (!isCurrentPlaylist || !isCurrentTrack) {
									activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}
						}

						// The rest of the loop body only updates the service's current track of
						// the current playlist.
						if (isCurrentPlaylist == false || isCurrentTrack == false) {
							continue;
						}

						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheItemState.STREAMING);
								changed = true;
							}
							else {
								activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheItemState.PLAYING);
								changed = true;
							}

							continue;
						}

						// Stopped tracks get no status update in this pass.
						if (activity.audioService.isPaused()) {
							activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheItemState.PAUSED);
							changed = true;
							continue;
						}
					}
				}
				else {
					// Without an audio service only the downloaded flags are reconciled.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String trackUrl = item.uri;
						boolean isCached = false;

						if (activity.audioCacheService.containsItem(trackUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
							if (keepFiles) {
								isCached = activity.localFileExists(trackUrl);
							}
							if (cacheItem.downloaded && !isCached) {
								activity.audioCacheService.setItemFlag(trackUrl, false);
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object resultAsObject) {
			Boolean changed = (Boolean)resultAsObject;
			// The list is redrawn only if entries changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
	private CacheSyncTask cacheSyncTask;

	/**
	 * Checks the cache service's local path for the URL; false when the cache service is unbound
	 * or the URL is null or empty.
	 */
	private boolean localFileExists(String trackUrl) {
		boolean exists = false;
		if (audioCacheService != null) {
			if (trackUrl != null && trackUrl.length() > 0) {
				File file = new File(audioCacheService.getLocalPath(trackUrl));
				exists = file.exists();
			}
		}
		return exists;
	}
	//endregion

	//region Track info task
	void showTrackInfo(AudioItem item, StreamMetadata downResult) {
		// Clears the request at once so a late second result is ignored; the dialog work is posted
		// to the handler, which was created with the activity.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			final AudioItem _item = item;
			final StreamMetadata _downResult = downResult;
			handler.post(
				new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GET_TRACK_INFO);
						if (_downResult != null && _downResult != StreamMetadata.empty()) {
							String lineSep = System.getProperty("line.separator");
							// Title plus a blank line plus the current song. Example: title
							// "Radio" and song "S" give "Radio", an empty line, then "S".
							if (_downResult.getCurrentSong().length() > 0) {
								trackInfoTitle = _item.title + lineSep + lineSep + _downResult.getCurrentSong();
							}
							else {
								trackInfoTitle = _item.title;
							}
							// A nonzero streamStatus reads as online; the stream section then
							// lists listeners (current and unique), peak, maximum and bitrate, one
							// per line.
							String online = _downResult.streamStatus != 0 ? getString(R.string.metadata_status_online) :
																	  getString(R.string.metadata_status_offline);
							trackInfoShoutcast =
								online + lineSep +
								getString(R.string.metadata_current_listeners,
										  _downResult.currentListeners,
										  _downResult.uniqueListeners) + lineSep +
								getString(R.string.metadata_peak_listeners,
										  _downResult.peakListeners) + lineSep +
								getString(R.string.metadata_max_listeners,
										  _downResult.maxListeners) + lineSep +
								getString(R.string.metadata_bitrate,
										  _downResult.bitrate);
						}
						else {
							// Without metadata only the title is shown and the stream section is
							// empty.
							trackInfoTitle = _item.title;
							trackInfoShoutcast = "";
						}
						// Artist, album and year do not apply to streams, so they are cleared
						// before the dialog opens.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = _item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_SHOW_TRACK_INFO);

						isNewHtml(_item.uri);
					}
				}
			);
		}
	}

	/**
	 * True for a non-null string that differs from lastErrorHtml; while lastErrorHtml is null,
	 * every non-null string counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastErrorHtml);
	}

	// Called by the track-info helpers before dialog 2 opens; the new info starts at the top.
	static void refreshTrackInfo(Audio70998 activity) {
		activity.trackInfoScrollY = 0;
	}
	//endregion

	//region Setters and getters
	private void setTrackTitle(String text) {
		// statusText is also saved in the bundle and compared by the receiver against the no-track
		// string, so it must always match what the title view shows.
		statusText = text;
		if (trackTitleText == null) {
			trackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	//endregion

	//region Private methods
	private static String analyticsEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to read the saved playlist file; a file older than maxAgeMillis is
		// treated as not loaded, and the reply comes back as a LOADED or NOT_LOADED broadcast.
		Intent intent = new Intent("com.calteto.maroc.fm.Audio70998.PlaylistManager.action.LOAD", null, this, Audio70998_PlaylistManager.class);
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70998_playlist.json");
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		// Sent with the application context so the request does not hold this activity.
		Intent intent = new Intent("com.calteto.maroc.fm.Audio70998.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio70998_PlaylistManager.class);

		// Seeds the manager's current playlist with this playlist's id, source, modes and activity
		// class before the service fills it from the resource arrays.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = PLAYLIST_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		Audio70998_PlaylistManager.setCurrentPlaylist(builder.getPlaylist());
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILES_RES_ID", R.array.Audio70998_track_files);
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio70998_track_titles);
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio70998_track_descriptions);
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio70998_track_types);
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70998_playlist.json");
		// The expanded result is saved to the same file loadPlaylist reads, so a later start can
		// load it.
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Progress stays visible until an EXPANDED or ERROR_EXPANDING broadcast hides it.
		showRefreshItem();
	}

	private void savePlaylist() {
		// The playlist is handed over through the manager's static current playlist, so that is
		// set before the service starts.
		Intent intent = new Intent("com.calteto.maroc.fm.Audio70998.PlaylistManager.action.SAVE", null, this, Audio70998_PlaylistManager.class);
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70998_playlist.json");
		Audio70998_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void refreshAdapter() {
		// Creates the adapter the first time and afterwards only swaps its playlist, then scrolls
		// to the saved row.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter =
					new PlaylistAdapter(this, this, this, playlist,
										R.layout.audio_list_row_audio70998);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// listIndex is written by savePlaylistState; 0 scrolls to the top.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int currentItemIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(currentItemIndex);
				}
			}

			if (pendingPlaylistRefresh && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getCurrentPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				// Evaluated as hasPreparing() or (isPaused() and not the same playlist); in either
				// case track 0 starts, and the pending flag is cleared whatever happens.
				if (audioService.hasPreparing() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop clears the cached field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				// Max and progress are in the service's time units; a position or duration of -1
				// shows 0:00.
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleText == null) {
						setTrackTitle(audioService.getNowPlayingText());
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

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.formatTime(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					// Starts the once-per-second progressUpdater loop while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call; user drags seek the service only for
				// this playlist, while the time text follows the thumb regardless.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
							if (fromUser) {
								if (audioService != null) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(seekPosition);
									}
									setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					}
				);

				// Matches the play/pause buttons to the service's current state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Disabled when no service is bound or it plays another playlist.
				seekBar.setEnabled(false);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when a bound service's current playlist is the same playlist as the local one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 writing settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasPhoneService() {
		boolean phoneService = false;

		TelephonyManager manager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			// A device whose phone type is PHONE_TYPE_NONE has no phone; when the manager itself
			// is missing, a phone is assumed.
			phoneService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else {
			phoneService = true;
		}

		return phoneService;
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused so rapid taps replace its text rather than queueing many
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showRefreshItem() {
		// Expanding the action view shows the progress; before the menu exists the request is kept
		// in startProgressWhenReady.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	void hideRefreshItem() {
		// Collapses the progress and also drops any deferred request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void playTrackAt(int itemIndex) {
		// The local cursor is set first so the adapter and the service see the same current index.
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		// The item comes from the adapter; with no adapter, no item at that index, or no service,
		// nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setContinuePlayback(false);

			Intent startIntent =
				new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", itemIndex);
			startService(startIntent);

			// Cleared so the title view is looked up again on the next update.
			trackTitleText = null; // reset

			// Not yet bound: the play intent is reused to bind, and the connection callback later
			// refreshes the controls; when bound, the seek bar is refreshed at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	private String describeTrack(AudioItem item) {
		// Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". Without a title
		// the URL is used instead, and with neither the result is "".
		String playingText = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			playingText = item.title;

			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			// Artist, album and year go in parentheses, in that order and separated by commas.
			// Example: only album "B" and year "2001" give "Song (B, 2001)".
			if (hasArtist || hasAlbum || hasYear) {
				playingText += " (";
				if (hasArtist) {
					playingText += artist;
					if (hasAlbum) {
						playingText += ", " + album;
					}
					if (hasYear) {
						playingText += ", " + year;
					}
				}
				else if (hasAlbum) {
					playingText += album;
					if (hasYear) {
						playingText += ", " + year;
					}
				}
				else if (hasYear) {
					playingText += year;
				}
				playingText += ")";
			}

			// A shareable URI is appended after a space.
			if (item.hasShareableUri()) {
				if (playingText.length() > 0) {
					playingText += " ";
				}
				playingText += item.uri;
			}
		}
		else if (item != null && item.uri != null && item.uri.length() > 0) {
			playingText = item.uri;
		}
		else {
			playingText = "";
		}

		// Any non-empty text is wrapped in the listening_to string; empty stays "" so callers can
		// fall back to the app name.
		return playingText.length() > 0 ? getString(R.string.listening_to, playingText) : "";
	}

	private void applyToolbarColors(int textSwatch) {
		// -1 takes the accent from the primary text colour of the toolbar theme, when the theme
		// attribute exists; otherwise the palette text swatch is used.
		if (textSwatch == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else {
			accentColor = textSwatch;
		}

		// The secondary colour starts as the accent and is replaced by the theme's secondary text
		// colour when a toolbar theme exists.
		secondaryColor = accentColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
		}

		// Playback buttons and time and title texts use the accent colour.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Indicators start in the secondary colour; updateShuffleIndicator and
		// updateRepeatIndicator switch active modes to the accent colour.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}
	//endregion

	//region Set ringtone or notification sound
	private void requestStoragePermission(int soundType, int itemIndex) {
		// The request is remembered so the rationale dialog, the permission callback and the
		// settings screen result can finish it later.
		pendingRequestType = soundType;
		pendingItemIndex = itemIndex;

		// Writing to external storage needs this runtime permission.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When Android suggests a rationale, a confirm dialog is shown first; OK requests the
			// permission, while cancel or dismiss drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio70998.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else {
				// The sound type doubles as the request code, which onRequestPermissionsResult
				// decodes.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												  soundType);
			}
		}
		else {
			// Permission already held: the sound is set at once and the pending request is
			// cleared.
			switch (soundType) {
				case SOUND_TYPE_RINGTONE:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case SOUND_TYPE_NOTIFICATION:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SOUND_TYPE_ALARM:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types passed to requestPermissions; on a grant the
		// item index stored earlier is used.
		switch (requestCode) {
			case SOUND_TYPE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SOUND_TYPE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SOUND_TYPE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, including codes handled by the base
		// class.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	private void requestWriteSettingsPermission(final int soundType, final int itemIndex) {
		pendingRequestType = soundType;
		pendingItemIndex = itemIndex;

		// Explains the need for write-settings access, then opens the system screen; the result
		// returns to onActivityResult with code 50.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								//noinspection InlinedApi
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// The package URI makes the settings screen open on this app's own
								// entry.
								intent.setData(Uri.parse("package:com.calteto.maroc.fm"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private void setItemAsSound(int itemIndex, int soundType) {
		// Needs mounted external storage and a valid item; live streams and ringtones on phoneless
		// devices are refused with a toast.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The work happens in SetRingtoneService, which receives the item, the
						// playlist folder and the RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String soundTypeName(int soundType) {
		// Maps a RingtoneManager type to its display name for the toasts.
		String typeString = "";
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeString = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeString = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeString = getString(R.string.alarm_sound);
				break;

			default:
				// Only the three RingtoneManager types used by setItemAsSound are expected; any
				// other value throws.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return typeString;
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument;
		// cancelListener handles back or outside taps.
		new android.support.v7.app.AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, buttonListener).
			setNegativeButton(android.R.string.cancel, buttonListener).
			setOnCancelListener(cancelListener).
			create().
			show();
	}
	//endregion

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play or pause is visible; pause shows only while playing this activity's
		// playlist.
		boolean isCurrentPlaylistPlaying = isPlaying && isPlayingCurrentPlaylist();

		// Buttons are looked up lazily in case onCreate did not find them.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	//endregion

	//region Fields
	private Runnable progressUpdater =
		new Runnable() {
			// Reschedules itself every 1000 ms while the service is playing; it stops when
			// playback pauses or stops, or when onStop has cleared seekBar.
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getCurrentPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatTime(position));
						}
						else {
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};

	/**
	 * Created along with the activity; used to post dialog and error work from the track info
	 * callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run flips the current time text between visible and invisible, so a paused position
	 * flashes; blinkVisible holds the next state to apply.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The track whose info is being fetched; callbacks compare their item with it and drop results
	 * that no longer match.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task, kept so it can be cancelled from the dialog, onDestroy or a new
	 * request.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while the track info dialog is open; saved in the bundle so it reopens after
	 * recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, saved on rotation and restored by a post in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared by isNewHtml; volatile so a write made on one thread is seen by reads on another.
	 */
	volatile String lastErrorHtml;

	/**
	 * View of dialog 2, filled by onPrepareDialog and read for its scroll offset on save.
	 */
	private View trackInfoView;
	/**
	 * Last text put in the title view; saved in the bundle and compared against the no-track
	 * string.
	 */
	private String statusText;

	/**
	 * Set from the podcast preferences in onStart.
	 */
	private PlayerType cacheMode = PlayerType.STREAM;
	/**
	 * Reused by showToast.
	 */
	private Toast toast = null;
	/* package */ static final String PLAYLIST_KEY = "Audio70998/playlist_495210_522836_70998";
	/**
	 * Preferences file holding the shuffle and repeat modes.
	 */
	private static final String PREFERENCES_NAME = "com.calteto.maroc.fm.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Ids passed to showDialog, onCreateDialog and onPrepareDialog; 2 shows info and 3 fetches it.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	// Permission request codes.
	private static final int SOUND_TYPE_RINGTONE = 1;
	/**
	 * Sound types also used as permission request codes, so they must not clash with the base
	 * class's codes.
	 */
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Context menu groups.
	private static final int GROUP_RINGTONE = 1;
	/**
	 * Context menu group ids name the action, while each item's id holds the track index.
	 */
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_INFO = 6;
	private static final int GROUP_DOWNLOAD_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_RESUME = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * -1 means no permission request is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Only sharing is enabled by default; the three sound menus stay hidden while these flags are
	 * false.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	//endregion
}
