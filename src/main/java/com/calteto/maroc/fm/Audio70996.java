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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio70996 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares one helper, which isParentReachable
	 * consults.
	 */
	private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance state, and the
	 * Stopped and now-playing handlers compare it with the no_track string to decide whether to
	 * blank the title.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * -1 means the name id has not been looked up yet; onCreate fills it once from AppInfo, and
	 * the share fallback text uses it.
	 */
	int appNameId = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when the track resources contain expandable tracks; the playlist then goes through the
	 * playlist manager service for loading, expanding and saving. Kept across recreation in the
	 * saved state.
	 */
	private boolean playlistExpandable;
	boolean showingTrackInfo;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu or is removed.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to expand the refresh action view made while refreshMenuItem did not exist
	 * yet; onCreateOptionsMenu fulfils it once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When true, the next service connection or updateList call starts track 0 and clears the
	 * flag. onCreate resets it to false.
	 */
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 means nothing pending. Otherwise holds the sound request code (1 ringtone, 2
	 * notification, 3 alarm) across the write-settings screen and the storage permission dialogs.
	 */
	private int pendingRequestCode = -1;
	/**
	 * List position of the track the pending sound request is for; -1 when nothing is pending.
	 * Both pending fields are cleared together on every cancel or finish path.
	 */
	private int pendingPosition = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * These four flags decide which context menu entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on the matching group.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	private Toast toast = null;
	private int iconColor = 0xdfffffff;
	private int dimmedIconColor = 0xdfffffff;
	/**
	 * Visibility the next blinker tick applies to the current time text; flipped on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that created the activity;
	 * used to post dialog work.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	// data for track info dialog that may be retained through rotation
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. Captured in onSaveInstanceState only while the
	 * dialog shows, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new
	 * info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Uri compared by isNewErrorHtml: a live stream whose uri equals it skips the metadata fetch
	 * and shows empty metadata. Volatile so a write from another thread is seen by the main
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending. It is parcelled into
	 * the saved state, so a recreated activity can restart the fetch in onPrepareDialog.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running metadata fetch, cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Set true only in onServiceConnected; cleared on disconnect and in onStop.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Set before each bindService call so onStart and playTrack do not bind a second time while a
	 * bind is in flight; onStop unbinds when either flag is set and clears both.
	 */
	private boolean audioServiceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheLoader cacheLoader;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * True between connection and disconnection of the cache service.
	 */
	private boolean cacheBound;
	/**
	 * Reconcile task started on each cache connection and cancelled in onStop.
	 */
	private UpdateCacheStateTask updateCacheTask;
	/**
	 * The activity's own playlist. It can differ from the service's current playlist;
	 * isPlayingCurrentPlaylist compares the two with isSamePlaylist.
	 */
	private Playlist playlist;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The binder carries a reference to the service; the cast assumes the bound service is
			// an AudioService.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			audioServiceBound = true;

			// The UI is refreshed before the playlists are reconciled, so it first shows whatever
			// the service is already playing.
			updatePlayerUi();

			// Reconnecting to a paused session of this playlist restarts the blinking time
			// display, since no Paused broadcast will arrive for a state the service is already
			// in.
			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}

			// If the service holds a non-empty playlist with the same identity, the activity
			// adopts the service's instance so both share one current index and order, and the
			// adapter is rebound to it. If the service has none or an empty one, it receives the
			// local playlist. A different non-empty service playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getCurrentPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
				}

				// A refresh that finished before the service connected starts track 0 now.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Indicators are redrawn from the preference values once the service is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * True when no TelephonyManager is available, and false only when the phone type is
	 * PHONE_TYPE_NONE. This gates the ringtone menu entry and the ringtone branch of setSound.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu has not been created yet, the request is deferred through
	 * startProgressWhenReady, which onCreateOptionsMenu reads.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the deferred flag as well stops a later onCreateOptionsMenu from reopening the
	 * spinner after the work has finished.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 means none was found, so the control bar keeps its layout colour;
		// textColor is still applied, and -1 there makes applyThemeColor fall back to the theme's
		// text colour.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlBar != null) {
				musicControlBar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	/**
	 * Off the main thread, reconciles the cache service's records for this playlist with the files
	 * on disk and with what the service is playing. doInBackground returns whether any record
	 * changed, and onPostExecute then redraws the list. The activity field must be set before
	 * execute.
	 */
	final class UpdateCacheStateTask extends AsyncTask {

		Audio70996 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			Playlist playlist = activity.playlist;

			if (playlist != null && activity.audioCacheService != null) {
				// When this flag is false, localExists is false for every item, so every
				// downloaded flag is cleared. Example: storage unavailable and three downloaded
				// items gives three setItemFlag(uri, false) calls and modified true.
				boolean cacheSmallPlaylistOnStartup = CachePolicy.isStorageAvailable();
				boolean downloadFullPlaylistOnStartup = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());
					// When the service plays another playlist, the empty item is used so no entry
					// matches as the current track.
					AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					// The loop checks isCancelled on each item, so cancel(true) from onStop ends
					// it early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean playingCurrentItem = item.isSameTrack(currentItem);

							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean localExists = cacheSmallPlaylistOnStartup && activity.isCachedFileAvailable(uri);
									if (!localExists) {
										activity.audioCacheService.setItemFlag(uri, false);
										modified = true;
									}
								}

								CacheItem.CacheItemState status = cacheItem.state;
								// Queued items are re-sent for download only when auto-download is
								// on, and only if they are downloadable and not live streams.
								if (downloadFullPlaylistOnStartup && status == CacheItem.CacheItemState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if (status == CacheItem.CacheItemState.PLAYING || status == CacheItem.CacheItemState.STREAMING) {
									if (!playingCurrentPlaylist || !playingCurrentItem) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
										modified = true;
									}
								}
							}

							// The current track's record gets its live state: STREAMING or PLAYING
							// while playing, PAUSED while paused. modified is set so the row
							// redraws.
							if (playingCurrentPlaylist && playingCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
									}
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the downloaded-file check runs.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean localExists = cacheSmallPlaylistOnStartup && activity.isCachedFileAvailable(uri);
									if (!localExists) {
										activity.audioCacheService.setItemFlag(uri, false);
										modified = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(modified);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean)result;
			// Runs on the main thread, where adapter notification belongs. A cancelled task leaves
			// the list as it is.
			if (!isCancelled()) {
				if (modified && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
			// no-op
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// On each connection the service is asked for this activity's cache data file, and
			// then a fresh reconcile task starts against it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.requestFile("Audio70996_cache.dat");
			updateCacheTask = new UpdateCacheStateTask();
			updateCacheTask.activity = Audio70996.this;
			updateCacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The loader is dropped with the connection.
			cacheLoader = null;
		}
	};

	// toggles the current time text on and off while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time text between visible and invisible. Because a tick can
			// leave it invisible, every caller that stops the blinker sets the view back to
			// VISIBLE.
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
	 * Returns "audio_event": the literal is lowercased and "_event" is appended.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings grant, so the answer is true there.
	 */
	private boolean canWriteSettings() {
		//noinspection SimplifiableConditionalExpression
		return (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Needs a bound cache service and a non-empty uri, then checks that the local path the cache
	 * service maps the uri to exists on disk.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getLocalPath(uri)).exists();
	}

	/**
	 * Stores the pending request and asks the user to confirm. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult resumes from there.
	 * Cancel, back or any other button clears the pending request.
	 */
	private void requestWriteSettingsFor(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingPosition = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingPosition = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.calteto.maroc.fm"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingRequestCode = -1;
					pendingPosition = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Second step of setting a sound. The request is stored first, so both permission paths can
	 * resume it. Without the storage permission it shows a rationale dialog or the system prompt;
	 * with it, it calls setSound and clears the pending request.
	 */
	private void setSoundWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show rationale dialog
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the request code stored on entry, so onRequestPermissionsResult
							// receives 1, 2 or 3.
							ActivityCompat.requestPermissions(Audio70996.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
			} else {
				// show system permission confirmation dialog
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
			// sets nothing but still clears the pending request.
			switch (requestCode) {
			case 1:
				setSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager constants,
	 * which are the only ones setSound receives in this file.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone); break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound); break;

		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound); break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Applies the mode to the local playlist, shuffling it when the mode is SHUFFLE, then to the
	 * service's playlist. The choice is stored under PLAYLIST_MODE so getShuffleMode returns it,
	 * and a toast is shown only for non-empty text.
	 */
	private void applyShuffleMode(Playlist.PlaybackOrder shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getCurrentPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
				// When the service playlist shares its order with the local one, which was just
				// shuffled, a second shuffle is skipped; it runs only when there is no local
				// playlist or the orders are separate.
				if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		// Same preference file and key that getShuffleMode reads; commit writes synchronously, so
		// a read right after sees the new value.
		SharedPreferences sharedPrefs = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator and stores it
	 * under REPEAT_MODE for getRepeatMode.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences sharedPrefs = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Reads PLAYLIST_MODE and defaults to SEQUENTIAL when the key is absent. valueOf throws
	 * IllegalArgumentException if a stored name is not a constant. The playlist and service
	 * fallbacks run only when the preferences object is null.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder shuffleMode = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			shuffleMode = Playlist.PlaybackOrder.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Same scheme as getShuffleMode, with key REPEAT_MODE and default OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * One click listener serves both buttons, so each caller switches on the button value it
	 * receives.
	 */
	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(messageText)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * One Toast is reused, so a quick run of toggles replaces the text shown instead of queuing
	 * one toast per tap.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * With -1, iconColor becomes the toolbar theme's primary text colour; if the theme attribute
	 * is 0, the previous iconColor stays. dimmedIconColor is derived from the theme's secondary
	 * text colour. Shuffle and repeat start dimmed, and their indicator methods later brighten the
	 * active ones.
	 */
	private void applyThemeColor(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			iconColor = swatchColor;
		}
		dimmedIconColor = iconColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			dimmedIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(iconColor);
		}
	}

	/**
	 * SHUFFLE only recolours to the full icon colour. Any other mode restores the shuffle drawable
	 * and dims it.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both in full
	 * colour; OFF and any other value show the repeat drawable dimmed.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Its onReceive does nothing with any broadcast it gets.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this activity's playlist, so a session
	 * of another playlist does not touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.calteto.maroc.fm.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.calteto.maroc.fm.extra.STATE");
					intent.getIntExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the exact name of a PlaybackState constant;
					// valueOf throws on a missing or unknown name.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
					switch (newState) {
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;

					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stop blanks the title unless it currently shows the no_track message,
						// which is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					default:
						break;
					}
					// The list is redrawn after every state change so row indicators follow
					// playback.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.calteto.maroc.fm.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra uses the same units as the seek bar maximum, which
						// updatePlayerUi sets from getDuration.
						int progress = intent.getIntExtra("com.calteto.maroc.fm.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatTime(progress));
					}
				} else if ("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.calteto.maroc.fm.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no_track message. Non-empty text that arrives while
					// the service is stopped is replaced by "" unless the title already shows
					// no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null &&
								audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.calteto.maroc.fm.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.calteto.maroc.fm.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.calteto.maroc.fm.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Sets the local current index, looks the item up through the adapter, and does nothing
	 * without both an item and a service. It then hands the playlist to the service and sends the
	 * play action with the track index.
	 */
	private void playTrack(int position) {
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setContinuePlayback(false);

			Intent i = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			i.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", position);
			startService(i);

			// Clearing the cached view makes updatePlayerUi call setTrackTitle with the service's
			// now-playing text.
			trackTitleView = null;
			// The same play intent is reused for the bind, and audioServiceBindRequested keeps
			// onStart from binding again.
			if (!audioServiceBound) {
				audioServiceBindRequested = true;
				bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	@Override
	public final void onPlaylistItemSelected(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio70996_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio70996_activity_title);

		// The stub is inflated with the music_controls layout and keeps no id of its own, so later
		// lookups find R.id.music_controls on the inflated bar's children; if inflation yields
		// nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// All control buttons send their clicks to onClick, which dispatches on the view id.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getNameId(this);
		}

		// True when the saved state shows the info dialog open or a fetch in progress; the
		// playlist load is then asked for a maximum age of 0 instead of one day.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			trackInfoPending = gettingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		refreshPending = false;
		// While the manager is already loading or expanding, its result will arrive through
		// PlaylistManagerReceiver, so no new request is sent.
		if (!Audio70996_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio70996_track_types, R.array.Audio70996_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally DAY_IN_MILLIS (86,400,000 ms) is passed; with track info pending, 0 is
				// passed.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A playlist without expandable tracks is built directly from the four resource
				// arrays, with the stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio70996/playlist_495210_522836_70996";
				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio70996_track_files,
						R.array.Audio70996_track_titles,
						R.array.Audio70996_track_descriptions,
						R.array.Audio70996_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.activityClassName = getClass().getName();
				playlist = loadedExpander.getPlaylist();
				updateList();
			}
		} else {
			// On a fresh start the flags are computed from the resources; after recreation the
			// restored values are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio70996_track_types,
						R.array.Audio70996_track_files);
			}
			// A running expansion shows the refresh spinner, deferred until the menu exists if
			// needed.
			if (Audio70996_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// Theme colours apply until onToolbarSwatchReady supplies a swatch.
		applyThemeColor(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is saved only while the info dialog shows; otherwise the key is
		// absent and restore reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * True only with a bound service, a local playlist and a service playlist of the same
	 * identity.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start, and skips the bind when playTrack already requested one.
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent i = new Intent("com.calteto.maroc.fm.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every onStart and unbound on every onStop, so each start is paired with one
		// unbind.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created and registered only when null; onStop unregisters it and sets
		// it to null, so each start registers it once.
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
			IntentFilter filter = new IntentFilter("com.calteto.maroc.fm.Audio70996.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calteto.maroc.fm.Audio70996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calteto.maroc.fm.Audio70996.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calteto.maroc.fm.Audio70996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calteto.maroc.fm.Audio70996.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	private void updatePlayerUi() {
		// The seek bar is looked up again on each call because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// With this playlist playing, the bar is enabled and filled from the service: max from
			// getDuration, a position of -1 shows 0 and "0:00", and a duration of -1 shows "0:00".
			// Otherwise the bar is disabled.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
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
					if (audioService.isPlaying()) {
						// Starts the one-second polling done by progressUpdater while the service
						// is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the service; setProgress calls from broadcasts and
						// polling report fromUser false and do not seek.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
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
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Re-posts itself every second while the service plays. It stops once playback stops, the
	 * service reference is null or seekBar is null, which onStop sets.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void updatePlayPauseButtons(boolean playing) {
		// A playing flag counts only when the service is playing this playlist; exactly one of the
		// play and pause buttons is left visible.
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (!playing) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the share text. Example: title "Song", artist "A" and composer "C" give "Song (A,
	 * C)", followed by a space and the uri when the item has a link. Without a title, the uri
	 * alone is used. The result is wrapped in the listening_to string, or is "" when the text is
	 * empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			nowPlayingText = item.title;
			String artistName = item.artist;
			String albumArtistName = item.albumArtist;
			String composerName = item.composer;
			boolean haveArtistName = artistName != null && artistName.length() > 0;
			boolean haveAlbumArtistName = albumArtistName != null && albumArtistName.length() > 0;
			boolean haveComposerName = composerName != null && composerName.length() > 0;
			if (haveArtistName || haveAlbumArtistName || haveComposerName) {
				nowPlayingText += " (";
				if (haveArtistName) {
					nowPlayingText += artistName;
					if (haveAlbumArtistName) nowPlayingText += ", " + albumArtistName;
					if (haveComposerName) nowPlayingText += ", " + composerName;
				} else if (haveAlbumArtistName) {
					nowPlayingText += albumArtistName;
					if (haveComposerName) nowPlayingText += ", " + composerName;
				} else if (haveComposerName) {
					nowPlayingText += composerName;
				}
				nowPlayingText += ")";
			}
			if (item.hasShareableUri()) {
				if (nowPlayingText.length() > 0) nowPlayingText += " ";
				nowPlayingText += item.uri;
			}
		} else {
			if (item != null && item.uri != null && item.uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	private void setTrackTitle(String showing) {
		// The text is recorded even when the view is missing, so it still reaches the saved state.
		statusText = showing;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(showing);
		}
	}

	private void setCurrentTimeText(String string) {
		// The view is looked up once and cached; onStop does not clear this field.
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(string);
		}
	}

	private void setTotalTimeText(String string) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(string);
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the playlist. Then it
	 * restores the scroll position saved by saveListPosition under listIndex.
	 */
	private void updateList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio70996));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean playingCurrent = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				// && binds tighter than ||: track 0 starts when the service is stopped, or when it
				// is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Builds a playlist shell with this activity's playlist id, stored modes and class name and
	 * places it in the manager's static slot. It then sends EXPAND with the resource array ids,
	 * the JSON file name and save-after-expanding set, and shows the spinner until
	 * PLAYLIST_EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.calteto.maroc.fm.Audio70996.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio70996_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio70996/playlist_495210_522836_70996";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio70996_PlaylistManager.setCurrentPlaylist(expander.getPlaylist());
		i.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILES_RES_ID", R.array.Audio70996_track_files);
		i.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio70996_track_titles);
		i.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio70996_track_descriptions);
		i.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio70996_track_types);
		i.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70996_playlist.json");
		i.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshAction();
	}

	private void savePlaylist() {
		// The manager reads the playlist from its static slot, so setCurrentPlaylist has to run
		// before startService.
		Intent i = new Intent("com.calteto.maroc.fm.Audio70996.PlaylistManager.action.SAVE", null, this, Audio70996_PlaylistManager.class);
		i.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70996_playlist.json");
		Audio70996_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * start an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent i = new Intent("com.calteto.maroc.fm.Audio70996.PlaylistManager.action.LOAD", null, this, Audio70996_PlaylistManager.class);
		i.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70996_playlist.json");
		i.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	// hands the new playlist to the service, keeping its current track if it is still there
	private void mergeWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getCurrentPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// When the service playlist equals the old local one, index mapping is skipped.
				// When it has another identity from the new one, the method returns without
				// touching the service. Otherwise the service's current track is located in the
				// new playlist.
				if (!servicePlaylist.equalsPlaylist(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int mergeIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept if the new playlist has the same track there;
					// otherwise the item is searched for, then its uri. Example: service at index
					// 4 playing X, new list with X at 2 gives index 2; not found gives -1 and the
					// index is left unchanged.
					if (mergeIndex == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(mergeIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							mergeIndex = newPlaylist.indexOf(currentItem);
							if (mergeIndex == -1) {
								mergeIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							mergeIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(mergeIndex)) newPlaylist.setCurrentIndex(mergeIndex);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is, and with a playlist also its playback
	 * state name and current index, in the activity's private preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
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
	 * The group id encodes the action and the item id carries the list position;
	 * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone (only with phone
	 * service), 2 notification, 3 alarm and 4 share.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (canSetRingtone && hasPhoneService()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (canSetNotification) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (canSetAlarm) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (canShare) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Id 2 builds the track info dialog and keeps its inflated view in trackInfoView for
	 * onPrepareDialog and the scroll save; both dismiss paths clear showingTrackInfo. Id 3 builds
	 * the indeterminate progress dialog shown during a fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling aborts the fetch and removes dialog 3, so the next showDialog(3)
					// builds a new dialog and onPrepareDialog starts a new fetch.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional section (artist, album, year, stream status, description) is shown with
		// its heading and rule when its text is non-empty, and hidden otherwise. The title always
		// shows, with track_has_no_title as the fallback.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description text is laid
						// out and the saved offset can be reached.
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
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// For a live stream, metadata is fetched unless its uri equals lastBadHtml; in
				// that case the dialog shows empty metadata at once.
				if (item.trackType.isLiveStream()) {
					if (isNewErrorHtml(item.uri)) {
						gettingTrackInfoItem = item;
						TrackInfoTask.TrackInfoResultListener listener = new Audio70996MetadataListener(this, item);
						ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					TrackInfoTask.TrackInfoResultListener listener = new Audio70996TrackInfoListener(this, item);
					// Asset tracks are opened from the app assets under the playlist folder when
					// there is one. Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". If
					// the file cannot be opened, the fetch state is cleared and the info runnable
					// is posted.
					if (item.isAsset()) {
						AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String filename = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								filename = audioFolder + "/" + filename;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException e1) {
							e1.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio70996ShowInfoRunnable(this, item));
							}
						}
					} else {
						RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// Without an item, for example when dialog 3 is prepared again with no fetch
				// pending, the error runnable is posted.
				if (handler != null) {
					handler.post(new Audio70996ErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch (repeatMode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;

				default:
					checkedId = R.id.repeat_mode_off;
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
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isNewErrorHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once, then on the handler removes the progress dialog, fills the
	 * info fields, resets the scroll and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata result) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, StreamMetadata result) {
		// Compared by identity, so only the shared empty instance counts as no metadata.
		if (result != null && result != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (result.getCurrentSong().length() > 0) {
				// A current song is added after a blank line. Example: title "Radio" and song
				// "Tune" give "Radio", two line separators, then "Tune".
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getCurrentSong();
			} else {
				trackInfoTitle = item.title;
			}
			// One line each for online or offline (online when streamStatus is non-zero), current
			// and unique listeners, peak listeners, max listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(result.streamStatus != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void updateShoutcastUI() {
	}

	void updateTrackInfoUI() {
		trackInfoScrollY = 0;
	}

	void scheduleNextUpdateOfTrackInfoUI() {
	}

	/**
	 * Both actions it is registered for are received without any effect.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.calteto.maroc.fm.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calteto.maroc.fm.Audio70996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced, against the old one; also true
				// when the service has no playlist.
				boolean playingCurrentPlaylist = audioService != null &&
						(audioService.getCurrentPlaylist() == null ||
						audioService.getCurrentPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				// The loaded playlist comes from the manager's static slot, and the stored modes
				// override those it carries.
				Playlist serializablePlaylist = Audio70996_PlaylistManager.getCurrentPlaylist();
				if (serializablePlaylist != null) {
					playlist = serializablePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					updateList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again; the expanded branch does not, because
					// expandPlaylist asked the manager to save after expanding.
					savePlaylist();
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updatePlayerUi();
					// A paused session of the reloaded playlist starts blinking again.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) blinker.start();
						}
					}
				}
			} else if ("com.calteto.maroc.fm.Audio70996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old saved playlist falls back to a full expansion.
				expandPlaylist();
			} else if ("com.calteto.maroc.fm.Audio70996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentPlaylist = audioService != null &&
						(audioService.getCurrentPlaylist() == null ||
						audioService.getCurrentPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				Playlist serializablePlaylist = Audio70996_PlaylistManager.getCurrentPlaylist();
				if (serializablePlaylist != null) {
					playlist = serializablePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					updateList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner is hidden after an expansion even when the manager slot held no
				// playlist.
				hideRefreshAction();
			} else if ("com.calteto.maroc.fm.Audio70996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.calteto.maroc.fm.Audio70996.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// hides the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code the write-settings screen was opened with. If the grant now holds
		// and a request is pending, the storage permission step resumes; otherwise the pending
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					setSoundWithPermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the local playlist to the service and plays its current index, or
					// 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					Intent i = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					i.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
					startService(i);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				// With the service playing this playlist, the service moves to the previous track.
				// Otherwise only the local cursor moves and the list redraws, and nothing starts
				// playing.
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Same rule as previous: the service moves only when it plays this playlist;
				// otherwise the local cursor advances with reason MANUAL.
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					applyShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// The item id is the list position set in onCreateTrackContextMenu. -1 and unknown groups
		// go to the superclass, and every known group counts as handled even when its action is
		// skipped.
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {

			case 1:
				// Sound groups check the capability flag, then the write-settings grant, then,
				// inside setSoundWithPermission, the storage permission.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettingsFor(1, position);
					}
				}
				break;

			case 2:
				if (canSetNotification) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettingsFor(2, position);
					}
				}
				break;

			case 3:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettingsFor(3, position);
					}
				}
				break;

			case 4:
				if (canShare) {
					Intent shareIntent;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlayingText = getNowPlayingText(audioItem);
							// An item with no title or uri gives an empty text, and the share
							// falls back to listening_to with the app's display name.
							String shareText = nowPlayingText.length() == 0
									? getString(R.string.listening_to, AppInfo.getDisplayName(this, appNameId))
									: nowPlayingText;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						// Storing the item before showDialog(3) is what lets onPrepareDialog start
						// the fetch.
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Groups 11 and 12 both download downloadable, non-live items; the third download
			// argument is true for 11 and false for 12, matching the AUTOPLAY extra of the
			// fallback intent used while the cache service is unbound.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent startIntent = new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", audioItem.uri);
							startIntent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", true);
							startService(startIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent startIntent = new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", audioItem.uri);
							startIntent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", false);
							startService(startIntent);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop act only when the position is the current track of the service's
				// playlist; any other row is ignored.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						Intent i = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(i);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						Intent i = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(i);
					}
				}
				break;

			// Rewinds to 0. For the current track the service seeks and the cached progress is
			// reset; for any other row only the cached progress is reset, which needs the bound
			// cache service. The list redraws only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean positionChanged = false;
					if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						}
						positionChanged = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
							positionChanged = true;
						}
					}
					if (positionChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Deletes through the bound cache service, or sends a DELETE intent to
							// start it when it is not bound.
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent startIntent = new Intent("com.calteto.maroc.fm.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", audioItem.uri);
							startService(startIntent);
						}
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With showShareAction the share item always shows as an action; otherwise it is removed.
		if (showShareAction) {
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
		// The refresh item is kept only when needRefreshAction is set, and a spinner request
		// deferred earlier is fulfilled now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			// Repeat choices need a local playlist to count as handled.
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			// Shuffle choices leave handled false, so the superclass also receives them.
			applyShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			applyShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
			break;

		case R.id.refresh:
			// The scroll position is saved before the expansion replaces the list.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(Audio70996.this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.share:
			String nowPlayingText = "";
			// With a current service track, the service's now-playing text is used unless it is
			// the no_track message, followed by the uri when shareable. Otherwise the local
			// current item is formatted by getNowPlayingText.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
				}
			}
			// If nothing was found, falls back to listening_to with the label for appNameId.
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppInfo.getDisplayName(this, appNameId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are those requested by setSoundWithPermission. On a grant, setSound uses
		// the stored pendingPosition; a denial does nothing. The pending request is cleared for
		// every code.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Needs mounted external storage, a playlist, an item at a valid index and a non-live track; a
	 * ringtone also needs phone service. Each failure shows a toast, and success hands the item,
	 * folder and type to SetRingtoneService.
	 */
	private void setSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(Audio70996.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio70996.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent i = new Intent(Audio70996.this, SetRingtoneService.class);
							i.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_TYPE", type);
							startService(i);
						}
					}
				} else {
					Toast.makeText(Audio70996.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio70996.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio70996.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh on restart: an EXPANDED status re-runs the expansion,
		// and a SAVED status reloads with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status = Audio70996_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position, playback state and current index each time the activity
		// leaves the foreground.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio70996_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling lets the reconcile loop stop at its next isCancelled check, and onPostExecute
		// is skipped.
		if (updateCacheTask != null) {
			updateCacheTask.cancel(true);
			updateCacheTask = null;
		}

		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}
		// Matches the unconditional bind in onStart.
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
		// Dropping the view references makes updatePlayerUi look them up again after restart.
		trackTitleView = null;
		seekBar = null;
		// The blinker may have left the time text invisible, so it is made visible again.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running is cancelled so its listener does not post into a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as retained across the configuration change; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
}
