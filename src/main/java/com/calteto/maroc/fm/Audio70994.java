/*
 * An activity that lists a playlist of audio tracks, drives playback through a bound AudioService
 * and tracks cached copies through a bound AudioCacheService. onCreate builds the playlist from
 * resource arrays, or asks Audio70994_PlaylistManager to load or expand it in the background.
 * onStart binds both services and registers three broadcast receivers, and onStop undoes all of
 * it. Results from the playlist manager and playback state from the service arrive as broadcasts,
 * and the receivers copy them into the shared playlist field and the controls. Setting a track as
 * a ringtone, notification or alarm sound passes through a fixed order: write-settings permission,
 * then storage permission, then setItemAsSound, which hands the work to SetRingtoneService.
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

public class Audio70994 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstLaunch = true;

	/**
	 * Created and started each time the cache service connects, and cancelled and dropped in
	 * onStop so a stopped activity is not updated from the background.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
	 * the instance state, and compared with the no_track string so that a "no current track"
	 * message survives a stop.
	 */
	private String statusText;

	/**
	 * Static, so one helper is shared by every instance of this activity; only isParentReachable
	 * uses it here.
	 */
	private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

	// Track info
	private View trackInfoView;
	/**
	 * The track-info fields hold the dialog's contents between showTrackInfo, which fills them,
	 * and onPrepareDialog, which shows them. They are saved and restored so the dialog can be
	 * rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Item whose details are being fetched. While it is non-null it is saved in the instance
	 * state, and onCreate treats a restored one as a request still in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Background metadata task for pendingItem. Cancelling the progress dialog or destroying the
	 * activity cancels it; showTrackInfo clears it when results arrive.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Volatile because it is read from callbacks that may run on other threads. hasNewHtml
	 * compares a stream uri with it, and it is saved and restored with the instance state.
	 */
	volatile String lastHtml;

	/**
	 * True when the track arrays hold expandable entries. It selects the background load path in
	 * onCreate and enables saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList or the service connection starts track 0. onCreate resets it to false.
	 */
	private boolean pendingScroll;

	/**
	 * -1 means not yet looked up; onCreate fills it from AppInfo, and the share actions use it for
	 * the fallback text.
	 */
	int appNameId = -1;
	private int toolbarColor;
	/**
	 * pendingRequestCode and pendingItemIndex carry a sound-setting request across permission
	 * dialogs and the system Settings screen. -1 in either means nothing is pending, and each end
	 * path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Default tint colours until applyToolbarTheme replaces them. themeColor marks controls and
	 * active modes, and tintColor marks inactive shuffle and repeat indicators.
	 */
	private int themeColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	/**
	 * serviceBound becomes true only when the connection callback fires, while bindRequested is
	 * set as soon as bindService is called. Checking both in onStart stops a second bind while the
	 * first is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Toggled by the blinker on every tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * Remembers a request to show refresh progress made before the options menu existed.
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu entry is kept. It is set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * True from the moment showTrackInfo opens the dialog until OK or cancel closes it. It is
	 * saved so a recreated activity can show the dialog again.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's own copy of the playlist. It can be replaced by a loaded or expanded list, or
	 * by the service's instance when both describe the same playlist.
	 */
	private Playlist playlist;
	private CacheLoader pendingCacheLoader;

	/**
	 * These views are looked up lazily and cached; onStop clears titleView and seekBar so they are
	 * looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Builds "Title (Artist, Album, Year)", skipping missing parts and adding the file name for
	 * local items, and wraps it in the listening_to string. For example, title "Song" with album
	 * "A" and year "1999" gives "Song (A, 1999)". Without a title only the file name is used, with
	 * no details. A null item or an empty text gives "".
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
		String nowPlaying = "";

		if ((currentItem != null)) {
			nowPlaying = currentItem.title;

			// With no title, the uri stands in for the whole text and the artist, album and year
			// details are not added.
			if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
				if ((currentItem.uri != null) && (currentItem.uri.length() > 0))
					nowPlaying = currentItem.uri;
				else
					nowPlaying = "";
			} else {
				String trackArtist = currentItem.artist;
				String trackAlbum = currentItem.album;
				String trackYear = currentItem.year;

				boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

				// For example, artist "B", no album and year "2001" give "Song (B, 2001)"; with no
				// details at all, no parentheses are added.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += trackArtist;
						if (hasAlbum)
							nowPlaying += ", " + trackAlbum;
						if (hasYear)
							nowPlaying += ", " + trackYear;
					} else if (hasAlbum) {
						nowPlaying += trackAlbum;
						if (hasYear)
							nowPlaying += ", " + trackYear;
					} else if (hasYear) {
						nowPlaying += trackYear;
					}
					nowPlaying += ")";
				}

				// Append the file name if the current item is local
				if (currentItem.isLocal()) {
					// The space separates the local uri from the details; nowPlaying is never
					// empty here because the title was non-empty.
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += currentItem.uri;
				}
			}
		}
		// The text is passed as the argument of the listening_to format string, so an empty result
		// stays "" and callers can substitute their own fallback.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Stores the request code and item index first so that the asynchronous paths (the rationale
	 * dialog and onRequestPermissionsResult) can find them again. The action runs at once only
	 * when storage permission is already held; otherwise it resumes from
	 * onRequestPermissionsResult.
	 */
	private void ensureStoragePermissionThenSet(final int requestCode, final int dialogResult) {
		pendingRequestCode = requestCode;
		pendingItemIndex = dialogResult;

		// WRITE_EXTERNAL_STORAGE is needed because SetRingtoneService is handed the item's file to
		// install as a system sound.
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write files and settings
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int id) {
								// Reads the field rather than the parameter, so the request code
								// stored on entry is the one passed to the system prompt.
								if (id == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat.requestPermissions(Audio70994.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
								} else if (id == DialogInterface.BUTTON_NEGATIVE) {
									pendingRequestCode = -1;
									pendingItemIndex = -1;
								} else {
									pendingRequestCode = -1;
									pendingItemIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// Each request code maps to one RingtoneManager type. An unknown code runs
				// nothing, but the pending values below are still cleared.
				case Audio70994.REQUEST_SET_RINGTONE:
					setItemAsSound(dialogResult, RingtoneManager.TYPE_RINGTONE);
					break;
				case Audio70994.REQUEST_SET_NOTIFICATION_SOUND:
					setItemAsSound(dialogResult, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case Audio70994.REQUEST_SET_ALARM_SOUND:
					setItemAsSound(dialogResult, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, treating files older than
	 * maxAgeInMillis as too old. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeInMillis) {
		// Kick off a background task to load the playlist
		Intent loadIntent = new Intent("com.calteto.maroc.fm.Audio70994.PlaylistManager.action.LOAD", null,
			this, Audio70994_PlaylistManager.class);
		loadIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		loadIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(loadIntent);
	}

	// Updates the track info
	void showTrackInfo(final AudioItem item, final StreamMetadata details) {
		// Clearing these first means a later onSaveInstanceState no longer records the request as
		// still in progress.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			// Result listeners may call this from a background task, so the dialog and field
			// updates are posted to the main thread's handler.
			handler.post(new Runnable() {
				public void run() {
					// removeDialog destroys the progress dialog rather than hiding it, so the
					// activity does not rebuild it on recreation.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String newLine = System.getProperty("line.separator");
					// Compared by reference with the shared empty instance. Empty metadata means a
					// live stream was not queried again, and only the title is shown.
					if ((details != null) && (details != StreamMetadata.empty())) {
						if (details.getCurrentSong().length() > 0) {
							// For example, item title "Radio" and current song "Tune" give
							// "Radio", two line separators, then "Tune".
							trackInfoTitle = item.title + newLine + newLine + details.getCurrentSong();
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines: online or offline from streamStatus (any non-zero value
						// counts as online), then current and unique listeners, peak listeners,
						// maximum listeners and bitrate, each through its own format string.
						trackInfoShoutcast = (details.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
							getString(R.string.metadata_current_listeners, Integer.valueOf(details.currentListeners), Integer.valueOf(details.uniqueListeners)) + newLine +
							getString(R.string.metadata_peak_listeners, Integer.valueOf(details.peakListeners)) + newLine +
							getString(R.string.metadata_max_listeners, Integer.valueOf(details.maxListeners)) + newLine +
							getString(R.string.metadata_bitrate, Integer.valueOf(details.bitrate));
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked here, so onPrepareDialog hides those
					// three sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog creates the dialog through onCreateDialog on first use and then
					// fills it through onPrepareDialog from the fields set above.
					showDialog(DIALOG_SHOWING_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(final Playlist.PlaybackOrder shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			// SHUFFLE only recolours the existing icon with the theme colour; the other cases
			// reset the drawable and use the dimmer tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's list and the service's list, refreshes the indicator,
	 * persists the choice and shows an optional toast. The options menu passes null for no toast.
	 */
	private void setShuffleMode(final Playlist.PlaybackOrder shuffleMode, String message) {
		if (playlist != null) {
			// The activity's copy is reshuffled each time SHUFFLE is chosen.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE)
				playlist.shuffle();
		}

		// The service's list may be a different instance from the activity's, so it gets the mode
		// separately.
		Playlist serviceList = null;
		if (audioService != null)
			serviceList = audioService.getCurrentPlaylist();

		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
				// The service's list is reshuffled only when sharesOrderWith reports it does not
				// share an order with the activity's list, or when the activity has no list at
				// all.
				boolean differentTracks = (playlist != null ? !serviceList.sharesOrderWith(playlist) : true);
				if (differentTracks)
					serviceList.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Stored in the named preferences file under PREF_SHUFFLE_MODE as the enum name;
		// getShuffleMode reads it back with valueOf.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				// commit writes synchronously, so getShuffleMode on the next click already sees
				// the new value.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use the theme colour to
	 * show repeat is active, while OFF uses the dimmer tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the activity's list, redraws the indicator and persists
	 * the enum name under PREF_REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Both buttons report to the same click listener, which tells them apart by the button id.
	 * Back or tapping outside reaches only cancelListener.
	 */
	private void showConfirmDialog(String message,
									DialogInterface.OnClickListener okListener,
									DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is offered only when the service is playing and the list it plays is this
		// activity's playlist; otherwise Play shows even if another playlist is playing.
		boolean playing = isPlaying && isPlayingCurrentPlaylist();

		// Exactly one of the two buttons is visible after this method, whichever state applies.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true for any non-null string that differs from lastHtml. A null lastHtml makes every
	 * non-null uri count as new, and a null argument is never new.
	 */
	private boolean hasNewHtml(String html) {
		return ((html != null) && !html.equals(lastHtml));
	}

	/**
	 * Used when the app cannot modify system settings. OK opens the system screen for this
	 * package, and the answer returns to onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int dialogResult) {
		pendingRequestCode = requestCode;
		pendingItemIndex = dialogResult;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int id) {
					if (id == DialogInterface.BUTTON_POSITIVE) {
						// Direct the user to the Settings screen to manually grant permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: scheme opens the settings screen for this one app instead
						// of the full list.
						Uri uri = Uri.parse("package:com.calteto.maroc.fm");
						intent.setData(uri);
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
					}  else if (id == DialogInterface.BUTTON_NEGATIVE) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					} else {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	// Hands the loaded playlist over to the audio service, keeping the current track if both lists match
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service, or no new list, nothing changes. With a service that has no list, the
		// new list is handed over directly.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getCurrentPlaylist();
			if (serviceList != null) {
				Playlist.ensureLoaded();
				// The index matching below runs only when the service's list differs from the
				// activity's current copy; if they are equal, the new list keeps its own index.
				if (!serviceList.equalsPlaylist(playlist)) {
					// The service is playing an unrelated playlist, so it keeps that list and
					// nothing is handed over.
					if (!serviceList.isSamePlaylist(newPlaylist))
						return;
					// The service's index is trusted only if the new list holds the same track at
					// that position. Otherwise the track is searched first by item and then by
					// uri; for example, a track at index 3 that moved to 4 after expansion is
					// found at 4.
					int index = serviceList.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copying the state lets the list adapter draw the current row as playing or
				// paused.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// resumePosition is reset to 0 so the handover does not carry an old position.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the one on screen rather than queueing behind
	 * it. Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(Audio70994.this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no swatch colour: themeColor then comes from the toolbar theme's primary text
	 * colour, or keeps its previous value if there is no toolbar theme. tintColor is always
	 * recomputed from themeColor as the theme's secondary text colour.
	 */
	private void applyToolbarTheme(int swatchColor) {
		if (swatchColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			themeColor = swatchColor;
		}
		tintColor = themeColor;

		// Get the theme in use
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context themeContext = ThemeUtils.getThemedContext(this, themeId);
			tintColor = ThemeUtils.getSecondaryTextColor(themeContext, themeColor);
		}

		// Modify the color accordingly
		ImageView playImage = (ImageView)findViewById(R.id.play);
		// Transport buttons and time texts take themeColor, while the shuffle and repeat
		// indicators take tintColor until their mode setters recolour them.
		if (playImage != null)
			playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(themeColor);

		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(themeColor);

		ImageView img = (ImageView)findViewById(R.id.prev);
		if (img != null)
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		img = (ImageView)findViewById(R.id.next);
		if (img != null)
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		img = (ImageView)findViewById(R.id.indicator_shuffle);
		if (img != null)
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null)
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(themeColor);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and for ringtones a phone-capable device. Each failure shows its own toast, and the work
	 * succeeds only when all pass.
	 */
	private void setItemAsSound(int itemIndex, int soundType) {
		String state = Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					boolean isLiveStream = item.trackType.isLiveStream();
					if (!isLiveStream) {
						boolean isPhone = isPhoneDevice();
						// Notification and alarm sounds are allowed on devices without telephony;
						// only the ringtone is refused there.
						if (!isPhone && (soundType == RingtoneManager.TYPE_RINGTONE)) {
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						} else {
							// Set the item's file as the ringtone
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							// The service gets the item, the playlist folder and the
							// RingtoneManager type. Its result arrives as a RINGTONE_SET or ERROR
							// broadcast, which SetRingtoneReceiver listens for.
							serviceIntent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(serviceIntent);
						}
					} else {
						// getSoundTypeName throws for types other than the three RingtoneManager
						// ones, which are the only ones the callers pass.
						String soundTypeName = getSoundTypeName(soundType);
						String unableToSetFormat = getString(R.string.unable_to_set_live_stream, soundTypeName);
						Toast toast = Toast.makeText(this, unableToSetFormat, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Toast toast = Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String soundTypeName = getSoundTypeName(soundType);
			String unableToSetFormat = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast toast = Toast.makeText(this, unableToSetFormat, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * The track comes from the adapter at index, so nothing plays when there is no adapter or no
	 * item there; the playlist's index is moved first either way.
	 */
	private void playTrackAt(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if (item != null) {
			if (audioService != null) {
				// The service is given the activity's playlist before the play intent so
				// TRACK_INDEX refers to this list.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setContinuePlayback(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", index);
				startService(playIntent);

				// Clearing titleView makes the next updateSeekBar read the now-playing text from
				// the service.
				titleView = null;
				// When not bound yet, binding with the play intent defers the seek bar update to
				// the connection callback.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String buildAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String sound;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE :
				sound = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				sound = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM :
				sound = getString(R.string.alarm_sound);
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return sound;
	}

	private void setTrackTitle(String title) {
		// Recorded even when the view is missing, so the text is still saved in
		// onSaveInstanceState.
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Starts a background expansion of the playlist from the track resource arrays. The expander's
	 * playlist is published to the manager's static slot before the service starts, because the
	 * intent carries only resource ids and the file name. The result comes back as
	 * PLAYLIST_EXPANDED, which hides the refresh progress shown here.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.calteto.maroc.fm.Audio70994.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio70994_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio70994/playlist_495210_522836_70994";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio70994_PlaylistManager.setCurrentPlaylist(expander.getPlaylist());
		// Four parallel arrays: files, titles, descriptions and track types, presumably indexed
		// alike per track.
		loadIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio70994_track_files);
		loadIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio70994_track_titles);
		loadIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio70994_track_descriptions);
		loadIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio70994_track_types);
		loadIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		// Asks the manager to write the expanded list to PLAYLIST_FILE_NAME so a later load can
		// skip expansion.
		loadIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);

		showRefreshAction();
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once with this activity as its click, context menu and third
			// listener; later calls only swap in the current playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this, playlist, R.layout.audio_list_row_audio70994));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// getPreferences is the activity's private file, separate from PREFERENCES_FILE, and
			// holds the first visible row written by saveListPosition.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int firstVisibleItem = prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(firstVisibleItem);
			}

			// A pending start plays track 0 only if the service is stopped, or paused on a
			// different playlist, so a paused track from this playlist is left alone.
			if (pendingScroll && (playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getCurrentPlaylist();
				boolean matches = playlist.isSamePlaylist(serviceList);

				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrackAt(0);
				}

				pendingScroll = false;
			}
		}
	}

	/**
	 * The stored preference wins; if prefs are unavailable, the playlist's mode, then the
	 * service's, then OFF are tried in that order. A stored name that is not an enum constant
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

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
	 * Same lookup as getRepeatMode: preference first, then playlist, service and SEQUENTIAL as
	 * fallbacks.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
			shuffleMode = Playlist.PlaybackOrder.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name()));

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

	private void saveListPosition() {
		// Get the first completely visible row
		if (layoutManager != null) {
			// NO_POSITION (an empty or not yet laid out list) is stored as row 0.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
				firstVisibleItem = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, firstVisibleItem);
					// Player state and current track are stored only when a playlist exists; the
					// row index is stored either way.
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both are present and isSamePlaylist reports that the service's list is this
	 * activity's playlist. Most controls and every playback broadcast depend on this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playingCurrentPlaylist = false;
		if ((audioService != null) && (playlist != null)) {
			Playlist serviceList = audioService.getCurrentPlaylist();
			playingCurrentPlaylist = playlist.isSamePlaylist(serviceList);
		}
		return playingCurrentPlaylist;
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Below API 23 no runtime check exists, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; any phone type other than PHONE_TYPE_NONE
		// does too.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expanding the refresh item's action view shows the progress state. If the menu has not been
	 * created yet, the request is remembered and replayed in onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void updateSeekBar() {
		// Looked up on each call, because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this activity's playlist; otherwise
			// it stays disabled and untouched.
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					// The maximum is the track duration, so progress and seekTo positions share
					// the service's time units.
					seekBar.setMax(audioService.getDuration());
					// Reads the title from the service only when titleView was cleared, as
					// playTrackAt and onStop do.
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int seekPosition = audioService.getCurrentPosition();
					// May be -1 when there is no position
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					// May be -1 when there is no duration
					if (duration != -1)
						setTotalTimeText(TimeFormatter.formatTime(duration));
					else
						setTotalTimeText("0:00");
					// Starts the once-per-second refresh loop; progressRunnable keeps posting
					// itself while playback continues.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags act. Seeking happens only for this activity's playlist,
						// but the time text follows the thumb either way.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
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

				// The buttons are refreshed here as well, because this method also runs after
				// binding and on Playing broadcasts.
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist() {
		// Kick off a background task to save the playlist
		Intent saveIntent = new Intent("com.calteto.maroc.fm.Audio70994.PlaylistManager.action.SAVE", null,
				this, Audio70994_PlaylistManager.class);
		saveIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		// The manager reads the playlist from its static slot, so it is set before the service
		// starts; the intent itself carries only the file name.
		Audio70994_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public void onPlaylistItemSelected(int position) {
		// Negative positions, such as a row no longer bound to an item, are ignored.
		if (position >= 0) {
			playTrackAt(position);

			buildAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, final int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The menu item id is the row position. onContextItemSelected reads it back with
				// getItemId, and the group id picks the action.
				menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on phone-capable devices, matching the check in
			// setItemAsSound.
			if (canSetRingtone && isPhoneDevice())
				menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (canSetNotificationSound)
				menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (canSetAlarmSound)
				menu.add(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (canShare) {
				menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio70994_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings request is handled here; every result is still passed to the
		// base class below.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
			// Verify that "modify system settings" was granted
			if (canWriteSettings()) {
				// After returning from Settings with permission granted, the stored request
				// continues to the storage permission step, provided both pending values are set.
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
					ensureStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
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
		if (view != null) {
			int controlId = view.getId();
			// Play hands the activity's playlist to the service and starts from its current index,
			// or 0 without a playlist; PLAYER_TYPE 0 goes along.
			if (controlId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
					startService(startIntent);

					buildAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (controlId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (controlId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (controlId == R.id.prev) {
				// Previous and next go to the service only while it plays this playlist; otherwise
				// they just move the activity's current index and redraw the rows without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast toast = Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (controlId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast toast = Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (controlId == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between the two orders; the repeat indicator below
				// cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (controlId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = true;

		// The item id carries the row position set in onCreateTrackContextMenu; -1 means no row,
		// so the item is left to the base class.
		int itemIndex = menuItem.getItemId();
		if (itemIndex != -1) {
			switch (menuItem.getGroupId()) {
				case CONTEXT_MENU_GROUP_ID_RINGTONE:
					// Each sound type goes through write-settings permission first and storage
					// permission second. A missing write-settings permission starts the chain at
					// the Settings screen instead.
					if (canSetRingtone) {
						// Make it the default ringtone
						if (canWriteSettings())
							ensureStoragePermissionThenSet(REQUEST_SET_RINGTONE, itemIndex);
						else
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemIndex);
					}
					break;
				case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
					if (canSetNotificationSound) {
						// Make it the default notification sound
						if (canWriteSettings())
							ensureStoragePermissionThenSet(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
						else
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
					}
					break;
				case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
					if (canSetAlarmSound) {
						// Make it the default alarm sound
						if (canWriteSettings())
							ensureStoragePermissionThenSet(REQUEST_SET_ALARM_SOUND, itemIndex);
						else
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemIndex);
					}
					break;
				case CONTEXT_MENU_GROUP_ID_SHARE:
					if (canShare) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemIndex);
							if (item != null) {
								String message = buildNowPlayingText(item);
								// With no usable text for the item, the share message names the
								// app instead.
								if (message.length() == 0)
									message = getString(R.string.listening_to, AppInfo.getDisplayName(this, appNameId));

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast toast = Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								toast.show();
							}
						} else {
							Toast toast = Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}
						if (sendIntent != null)
							startActivity(sendIntent);
					}
					break;
				case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							item.trackType.isLiveStream();

							// The fetch starts in onPrepareDialog for the progress dialog, which
							// reads pendingItem, so it must be set before showDialog.
							pendingItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_QUEUE_AND_LISTEN:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							// Add to the download queue
							boolean isLiveStream = item.trackType.isLiveStream();
							// Only downloadable, non-live items are queued. A bound cache service
							// is called directly, and otherwise the same request goes as an intent
							// to AudioCacheService.
							if (item.isDownloadable() && !isLiveStream) {
								// The third argument is true here and false for the plain queue
								// case below, matching the AUTOPLAY extra used when the service is
								// not bound.
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, true);
								} else {
									// Kick off a background service to cache the audio
									Intent downloadIntent = new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}

								buildAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_QUEUE:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							// Add to the download queue
							boolean isLiveStream = item.trackType.isLiveStream();
							if (item.isDownloadable() && !isLiveStream) {
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, false);
								} else {
									// Kick off a background service to cache the audio
									Intent downloadIntent = new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_STOP:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem item = playlist.getItem(itemIndex);
							if (item != null) {
								audioCacheService.cancelDownload(item.uri);
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_LISTEN:
					playTrackAt(itemIndex);

					buildAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_GROUP_ID_PLAY:
					playTrackAt(itemIndex);

					buildAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_GROUP_ID_PAUSE:
					if ((audioService != null) && (playlist != null)) {
						Playlist serviceList = audioService.getCurrentPlaylist();
						boolean sameList = playlist.isSamePlaylist(serviceList);
						// Pause and stop act only when the chosen row is the current track of the
						// list the service is playing.
						boolean lastItemSelected = sameList && playlist.isCurrentIndex(itemIndex);

						if (lastItemSelected) {
							audioService.resumePosition = 0;
							audioService.setContinuePlayback(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_STOP_PLAYING:
					if ((audioService != null) && (playlist != null)) {
						Playlist serviceList = audioService.getCurrentPlaylist();
						boolean sameList = playlist.isSamePlaylist(serviceList);
						boolean lastItemSelected = sameList && playlist.isCurrentIndex(itemIndex);
						if (lastItemSelected) {
							audioService.resumePosition = 0;
							audioService.setContinuePlayback(false);

							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				// For the current track the player also seeks to 0. For other rows only the
				// cache's stored progress is reset, which needs a bound cache service; the rows
				// are redrawn only if something changed.
				case CONTEXT_MENU_GROUP_ID_SEEK_TO_START:
					if ((audioService != null) && (playlist != null)) {
						Playlist serviceList = audioService.getCurrentPlaylist();
						boolean sameList = playlist.isSamePlaylist(serviceList);
						boolean lastItemSelected = sameList && playlist.isCurrentIndex(itemIndex);
						boolean reset = false;

						if (lastItemSelected) {
							audioService.resumePosition = 0;
							audioService.setContinuePlayback(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
							reset = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
								reset = true;
							}
						}

						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Removes the item's cached file, directly when the cache service is bound or by a
				// DELETE intent otherwise.
				case CONTEXT_MENU_GROUP_ID_DELETE:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.uri);
							} else {
								Intent deleteIntent = new Intent("com.calteto.maroc.fm.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Builds the controls and list, restores saved state, then either builds the playlist from
	 * resources right away or leaves it to the playlist manager. The playlist manager's result
	 * arrives later as a broadcast, once onStart has registered the receiver.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		setToolbarTitle(R.string.Audio70994_activity_title);

		// The controls come from a ViewStub. If inflation yields nothing, the stub itself is
		// hidden.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id from its own layout rather than taking a
			// new one.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				view = viewStub;
				view.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

        // Looked up without a null check, so the layout must contain R.id.recycler; playTrackAt
        // and other methods also rely on recyclerView being set.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Set the accent color for this activity
		if (appNameId == -1) {
			// Looked up once; the -1 check skips it when it is already known.
			appNameId = AppInfo.getNameId(this);
		}

		boolean pendingTrackInfo = false;
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastHtml = savedState.getString(KEY_LAST_HTML);
			// A restored pendingItem means a track-info fetch was running; onCreate then uses a
			// zero maximum age for the playlist load.
			pendingItem = (AudioItem)savedState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingItem != null)
				pendingTrackInfo = true;
			trackInfoTitle = savedState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedState.getString(KEY_STATUS_TEXT);
			// Restores the last title text into the controls right away, before any service
			// connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		// Cleared here so no saved value or earlier state triggers an automatic start.
		pendingScroll = false;
		// If the manager is already loading or expanding (for example, started before a rotation),
		// no new request is made and only the refresh flags and progress are restored.
		if (!Audio70994_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if the playlist needs to be loaded (from local file and/or expanded from web URLs)
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio70994_track_types, R.array.Audio70994_track_files);
			if (playlistExpandable) {
				// The playlist can be loaded from the saved file if it exists and is younger than 24 hrs
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, the 24-hour limit; 0 is passed instead while
				// the track-info dialog is showing or pending.
				long expiryTime = ((showingTrackInfo || pendingTrackInfo) ? 0L : 86400000L);
				startPlaylistLoad(expiryTime);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// with stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio70994/playlist_495210_522836_70994";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio70994_track_files,
						R.array.Audio70994_track_titles,
						R.array.Audio70994_track_descriptions,
						R.array.Audio70994_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();
				playlist = resourceExpander.getPlaylist();

				refreshList();
			}
		} else {
			// The playlist is already being loaded or expanded
			if (savedState == null) {
				// With no saved state, the flags are recomputed; after recreation the restored
				// values are kept.
				playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio70994_track_types, R.array.Audio70994_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Expansion still running means PLAYLIST_EXPANDED is still expected, so the refresh
			// progress is shown until it arrives.
			if (Audio70994_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Modify the volume control stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation is kept in displayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

        // Set the default colors of the music controls
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			// Indeterminate progress while metadata loads. Cancelling it cancels the running task
			// and removes the dialog, but only when a task exists.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							// Get rid of the waiting dialog
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			case DIALOG_SHOWING_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// Both OK and cancel clear the flag, so the dialog is not reopened after
						// recreation.
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon; when sharing is off it is
		// removed from the menu.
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

		// refreshMenuItem stays null when refresh is not needed, which makes showRefreshAction
		// store its request instead.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument base method gets the inflater, the menu and false.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stop background threads
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		// Cleared whether or not a task was running, so a late result has no item to record.
		pendingItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;

		// Handle item selection
		switch (menuItem.getItemId()) {
			// Only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				handled = true;
				break;
			// The list position is saved first so refreshList can restore the scroll after the
			// expanded list arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.share:
				String nowPlaying = "";
				// Prefers the service's now-playing text, skipping it when it is the no_track
				// placeholder, and appends the uri for local items. Without a current service
				// track, the text is built from the activity's current item.
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, title);
					AudioItem item = audioService.getCurrentItem();
					if ((item != null) && item.isLocal()) {
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += item.uri;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						AudioItem item = playlist.getCurrentItem();
						nowPlaying = buildNowPlayingText(item);
					}
				}
				// When no text could be built, the app's display name is shared instead.
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, AppInfo.getDisplayName(this, appNameId));

				// Share the currently playing track
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			// These items leave handled false, so the base class also gets them after the mode is
			// applied.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				handled = false;
				break;
			// Repeat items apply only with a playlist; without one, nothing is set and the base
			// class gets the item.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(menuItem);
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving on every pause keeps the scroll row and current track in preferences for
		// refreshList and later launches.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each of the five sections (artist, album, year, stream details, description) shows its
		// heading, separator and text only when the value is non-empty, and hides all three
		// otherwise.
		if (id == DIALOG_SHOWING_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// An empty title falls back to the track_has_no_title string rather than
					// leaving the line blank.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						text.setText(trackInfoTitle);
					else
						text.setText(getString(R.string.track_has_no_title));
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View headerLine = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (headerLine != null)
						headerLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (headerLine != null)
						headerLine.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				headerLine = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (headerLine != null)
						headerLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (headerLine != null)
						headerLine.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				headerLine = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (headerLine != null)
						headerLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (headerLine != null)
						headerLine.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (headerLine != null)
						headerLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (headerLine != null)
						headerLine.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				headerLine = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (headerLine != null)
						headerLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// If the dialog is being recreated, restore the vertical scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout; scrolling earlier would be
							// clamped to a view that has no height yet.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (headerLine != null)
						headerLine.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The metadata fetch starts here, because onPrepareDialog runs each time the progress
			// dialog is shown, including after recreation.
			final AudioItem item = pendingItem;
			if (item != null) {
				boolean isLive = item.trackType.isLiveStream();
				if (isLive) {
					// A live stream is queried only when its uri counts as new for hasNewHtml;
					// otherwise the dialog opens at once with empty metadata, showing just title
					// and description.
					if (hasNewHtml(item.uri)) {
						pendingItem = item; // For persistence in onSaveInstanceState()
						TrackInfoTask.TrackInfoResultListener listener = new MetadataListener(this, item);

						// Get the audio details from the stream
						ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item; // For persistence in onSaveInstanceState()
					TrackInfoTask.TrackInfoResultListener listener = new TrackInfoCallback(this, item);

					// Get the audio info from the file/asset
					if (item.isAsset()) {
						// Asset items are opened under the playlist folder when one is set; for
						// example folder "audio" and uri "a.mp3" open "audio/a.mp3".
						AssetMetadataTask task = new AssetMetadataTask(listener);
						pendingTask = task;
						try {
							String assetFileName = item.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							if ((playlistFolder != null) && (!"".equals(playlistFolder)))
								assetFileName = playlistFolder + "/" + assetFileName;
							AssetFileDescriptor descriptor = getAssets().openFd(assetFileName);
							task.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException e) {
							e.printStackTrace();

							// When the asset cannot be opened, the request is dropped and only the
							// title and description are shown, posted to run after this prepare call.
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ShowInfoRunnable(this, item));
							}
						}
					} else {
						// Items that are neither live nor assets are read by RemoteMetadataTask
						// from their uri.
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so a runnable reporting the
				// failure is posted.
				if (handler != null) {
					handler.post(new UnableToGetInfoRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				// Checks the submenu entry that matches the stored mode, so the menu reflects the
				// mode set from the indicators too.
				MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null)
					shuffleModeItem.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				// Any repeat mode other than the three named ones shows as off.
				switch(repeatMode) {
					case OFF :
						id = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS :
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK :
						id = R.id.repeat_mode_single;
						break;
					default :
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(id);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		// Uses pendingItemIndex rather than anything in the result, so the index stored before the
		// prompt picks the track. An empty grantResults (a cancelled prompt) does nothing.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				// If the request was cancelled, the result arrays are empty and it is ignored
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted; repeat the action
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case REQUEST_SET_NOTIFICATION_SOUND: {
				// If the request was cancelled, the result arrays are empty and it is ignored
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted; repeat the action
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case REQUEST_SET_ALARM_SOUND: {
				// If the request was cancelled, the result arrays are empty and it is ignored
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted; repeat the action
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Cleared on every outcome, including codes passed to the base class.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart, according to the status the manager
		// last wrote.
		if (playlistExpandable) {
			AdManager.refreshAds();

			// Reload or expand the playlist, whichever the case may be
			PlaylistStatus status = Audio70994_PlaylistManager.readStatus(this);
			// EXPANDED expands again and SAVED reloads with the 24-hour limit; any other status
			// does nothing.
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set only during a configuration change and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);

		// Written only when a fetch is in progress, so onCreate can tell a running fetch from
		// none.
		if (pendingItem != null)
			saveState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		saveState.putString(KEY_LAST_HTML, lastHtml);
		saveState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is read from the live dialog only while it is shown; otherwise it is
		// not saved and is restored as 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				saveState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		saveState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		saveState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		saveState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		saveState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		saveState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		saveState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		saveState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		saveState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		saveState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		saveState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The preference is read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound once per start cycle with a START action and PLAYER_TYPE 0;
		// the connection callback sets serviceBound.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.calteto.maroc.fm.audio.action.START", null,
				this, AudioService.class);
			startIntent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Prepare to receive playback broadcasts
		if (audioServiceReceiver == null) {
			// Each receiver is registered only while its field is null; onStop unregisters and
			// nulls them, so each start registers them again.
			final IntentFilter playbackFilter = new IntentFilter("com.calteto.maroc.fm.broadcast.STATE_CHANGED");
			playbackFilter.addAction("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("com.calteto.maroc.fm.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("com.calteto.maroc.fm.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("com.calteto.maroc.fm.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, playbackFilter);
		}

		// Prepare to receive ringtone changed broadcasts
		if (setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.calteto.maroc.fm.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}

		// Prepare to receive playlist-loaded/expanded broadcasts
		if (playlistManagerReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.calteto.maroc.fm.Audio70994.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.calteto.maroc.fm.Audio70994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.calteto.maroc.fm.Audio70994.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.calteto.maroc.fm.Audio70994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.calteto.maroc.fm.Audio70994.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, playlistFilter);
		}

		// May run before the audio service connects; the connection callback calls it again once
		// it does.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saved only when no save or expansion is already running, so two writes of the same file
		// do not overlap.
		if (playlistExpandable && !Audio70994_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds if the bind is connected or still pending, and resets both flags so the next
		// onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheServiceConnection);

		// Stop receiving playback broadcasts
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop receiving ringtone changed broadcasts
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Stop receiving playlist loaded broadcasts
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

        // Cached views are dropped and looked up again after restart.
        titleView = null;
		seekBar = null;
		// The blinker is stopped and the time made visible, so a stopped activity does not keep
		// the time hidden.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int primarySwatchColor, int titleSwatchColor) {
		// -1 means no primary swatch, so the controls keep their background; the title swatch
		// still goes to applyToolbarTheme, which treats -1 as no colour.
		if (primarySwatchColor != -1) {
			toolbarColor = primarySwatchColor;

			LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
			if (container != null)
				container.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(titleSwatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	static void lockScreenOrientation(Audio70994 activity) {
	}

	static void unlockScreenOrientation(Audio70994 activity) {
	}

	void calculateOptimumDimensions() {
		trackInfoScrollY = 0;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Used both as permission request codes and as keys in the switches that pick the sound type;
	 * WRITE_SETTINGS_PERMISSION_REQUEST is 50, apart from these three.
	 */
	final private static int REQUEST_SET_RINGTONE = 1;
	final private static int REQUEST_SET_NOTIFICATION_SOUND = 2;
	final private static int REQUEST_SET_ALARM_SOUND = 3;
	final private static int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Bundle keys for the instance state written in onSaveInstanceState and read in onCreate.
	 */
	private static final String KEY_LAST_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Keys in the activity's private preferences: the first visible row, player state and current
	 * track.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Named preferences file for the shuffle and repeat modes, shared by every method that reads
	 * or writes them.
	 */
	private static final String PREFERENCES_FILE = "com.calteto.maroc.fm.AudioActivity";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_SHOWING_TRACK_INFO = 2;

	/**
	 * Group ids select the context menu action; the item id in the same entry holds the row
	 * position.
	 */
	private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_ID_QUEUE_AND_LISTEN = 11;
	private static final int CONTEXT_MENU_GROUP_ID_QUEUE = 12;
	private static final int CONTEXT_MENU_GROUP_ID_STOP = 13;
	private static final int CONTEXT_MENU_GROUP_ID_LISTEN = 14;
	private static final int CONTEXT_MENU_GROUP_ID_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_ID_STOP_PLAYING = 17;
	private static final int CONTEXT_MENU_GROUP_ID_SEEK_TO_START = 18;
	private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;

	// The filename for the playlist file
	private static final String PLAYLIST_FILE_NAME = "Audio70994_playlist.json";

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.calteto.maroc.fm.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.calteto.maroc.fm.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED replace the activity's playlist,
	 * NOT_LOADED starts an expansion, and ERROR hides progress when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calteto.maroc.fm.Audio70994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked before the playlist is replaced: if the service has no list or is
				// playing the old copy, it is moved to the new one below.
				boolean serviceShuffleChanged = false;
				if (audioService != null) {
					// Get the service list. It may be null
					Playlist serviceList = audioService.getCurrentPlaylist();

					// The Audio Service needs to be synced with the loaded playlist if they are currently the same
					serviceShuffleChanged = ((serviceList == null) || serviceList.isSamePlaylist(playlist));
				}

				// Modes come from preferences and override whatever the loaded file held, so the
				// user's last choice stays in effect.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();

				// Replace our cached copy of the playlist with the loaded one
				Playlist newPlaylist = Audio70994_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync comes before refreshList, so a pending start in refreshList already
					// sees the service holding the new list.
					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Write the newly loaded file
					savePlaylist();

					// If the same, sync the queues again
					if (serviceShuffleChanged) {
						// serviceShuffleChanged can only be true when audioService was non-null
						// above, so this dereference is guarded.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					// After a load, the seek bar and the pause blink are restored to match the
					// service's state.
					updateSeekBar();

					// The Play/Pause icon needs to be updated
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null)
							blinker.start();
					}
				}
			} else if ("com.calteto.maroc.fm.Audio70994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Load does not automatically expand, it simply loads the playlist from disk
				expandPlaylist();
			} else if ("com.calteto.maroc.fm.Audio70994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as LOADED, except the list is not saved again here and the refresh
				// progress is hidden afterwards.
				boolean serviceShuffleChanged = false;
				if (audioService != null) {
					// Get the service list. It may be null
					Playlist serviceList = audioService.getCurrentPlaylist();

					// The Audio Service needs to be synced with the expanded playlist if they are currently the same
					serviceShuffleChanged = ((serviceList == null) || serviceList.isSamePlaylist(playlist));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();

				// Replace our cached copy of the playlist with the expanded one
				Playlist newPlaylist = Audio70994_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// If the same, sync the queues again
					if (serviceShuffleChanged) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.calteto.maroc.fm.Audio70994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.calteto.maroc.fm.Audio70994.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string is turned into a PlaylistStatus by valueOf; only
				// ERROR_EXPANDING hides the progress.
				String statusText = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every playback broadcast is ignored unless the service is playing this activity's
			// playlist.
			if (isPlayingCurrentPlaylist()) {
				if ("com.calteto.maroc.fm.broadcast.STATE_CHANGED".equals(action)) {
					String playbackName = intent.getStringExtra("com.calteto.maroc.fm.extra.STATE");
					intent.getIntExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
					// The STATE extra is the enum name; a missing or unknown name makes valueOf
					// throw.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackName);
					switch (playbackState) {
						// Preparing shows the new title and Pause, stops the blink and resets the
						// bar and time to zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if ((blinker != null) && (currentTimeView != null)) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;

						// Stopped resets the bar and time, shows Play and clears the title, unless
						// the title is the no_track message.
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);

							if ((blinker != null) && (currentTimeView != null)) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// Keep a "no current track" message, if present
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
								setTrackTitle("");
							break;

						// Playing reloads the seek bar, which also restarts the once-per-second
						// progress loop.
						case Playing:
							updateSeekBar();

							updatePlayPauseButtons(true);

							if ((blinker != null) && (currentTimeView != null)) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// Paused starts the blink on the current time.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null)
								blinker.start();
							break;

						default:
							break;
					}

					// Update the item's state in the list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// Redraws every row so the playing or paused marker follows the new state.
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.calteto.maroc.fm.broadcast.POSITION_CHANGED".equals(action)) {
					// Ignored until updateSeekBar has found the bar.
					if (seekBar != null) {
						int progress = intent.getIntExtra("com.calteto.maroc.fm.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatTime(progress));
					}
				} else if ("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.calteto.maroc.fm.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While stopped, other text is blanked unless
					// no_track is already showing, so a stopped player keeps that message.
					if ((text == null) || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
								text = "";
						}
					}
					setTrackTitle(text);
				} else if (!"com.calteto.maroc.fm.broadcast.TRACK_CHANGED".equals(action)
						&& "com.calteto.maroc.fm.broadcast.ERROR".equals(action)) {
					// Errors show their message in the title line, in place of the track name.
					String text = intent.getStringExtra("com.calteto.maroc.fm.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}

	/**
	 * Each tick flips the current time between visible and invisible. The blinker runs while
	 * paused, and is stopped on preparing, playing or stopped.
	 */
	private Blinker blinker = new Blinker(
		new Runnable() {
			@Override
			public void run() {
				// Each tick inverts the current state, so two ticks make one visible-invisible
				// cycle.
				if (currentTimeView != null) {
					if (blinkOn)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
	});

	/**
	 * Refreshes the bar and time from the service, and posts itself again after 1000 ms while
	 * playing; once playback stops, the loop ends.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 (no position) leaves the bar at -1 and the time at "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					boolean playing = audioService.isPlaying();
					if (playing)
						seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service object, which is read directly and cast.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Brings the controls up to date as soon as the service is known.
			updateSeekBar();

			// The Play/Pause icon needs to be updated
			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getCurrentPlaylist();
				// A service with no list, or an empty one, gets the activity's playlist; one
				// already playing the same playlist is adopted instead.
				if ((serviceList == null) || (serviceList.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					// Ensure the current track index carries over
					playlist = serviceList;
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}

				// A pending start plays the first track once the service is connected.
				if (pendingScroll) {
					playTrackAt(0);
					pendingScroll = false;
				}
			}

			// Show the indicators
			updateShuffleIndicator(getShuffleMode());
			// Redraws both indicators from the stored modes.
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs on a background thread to reconcile cache records with the playlist. It checks that
	 * downloaded files still exist, starts queued downloads, and sets each track's playback
	 * status. It returns true when any record changed, so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the task reads the activity's playlist and both services through it.
		 */
		Audio70994 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needUpdate = false;

			// Update the synchronization and issue new download requests
			Playlist playlist = activity.playlist;
			// Without a cache service there is nothing to reconcile, and the result is false.
			if ((playlist != null) && (activity.audioCacheService != null)) {
				// Without storage access, existing stays false below, so every downloaded flag is
				// cleared.
				boolean hasPermission = CachePolicy.isStorageAvailable();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());

					// When the service plays another list, items are compared with an empty item
					// instead of the service's current track.
					AudioItem currentItem = (playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					// Stops early once the task is cancelled, for example by onStop.
					for (int i = 0, size = playlist.size(); (i < size) && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							boolean currentTrack = item.isSameTrack(currentItem);

							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A flagged item is checked against its local file. A missing file
								// clears the flag, so the row no longer claims a download.
								boolean flagged = cacheItem.downloaded;
								if (flagged) {
									// The cached item has been flagged and will now be verified
									boolean existing = hasPermission;
									if (hasPermission) {
										existing = (activity.audioCacheService != null &&
											url != null && url.length() >  0 &&
											new File(activity.audioCacheService.getLocalPath(url)).exists());
									}
									if (!existing) {
										activity.audioCacheService.setItemFlag(url, false);
										needUpdate = true;
									}
								}
								CacheItem.CacheItemState downloadStatus = cacheItem.state;
								// Items left QUEUED from the context menu are downloaded only when
								// auto-download is on, and only if downloadable and not a live
								// stream.
								if (autoDownload && (downloadStatus == CacheItem.CacheItemState.QUEUED)) {
									// The item was queued for download from the select track context menu
									boolean downloadable = item.isDownloadable();
									boolean isLiveStream = item.trackType.isLiveStream();
									if (downloadable && !isLiveStream)
										activity.audioCacheService.download(item.uri, false, false);
								} else {
									// Clears PLAYING or STREAMING on any item that is not the
									// service's current track, for example after playback moved to
									// another track.
									if ((downloadStatus == CacheItem.CacheItemState.PLAYING) ||
										(downloadStatus == CacheItem.CacheItemState.STREAMING)) {
										// Clear the PLAYING/STREAMING state unless this is the current track
										if (!playingCurrentPlaylist || !currentTrack) {
											activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
											needUpdate = true;
										}
									}
								}
							}
							// The current track gets STREAMING or PLAYING while playing, or PAUSED
							// while paused; a stopped player leaves its status as is.
							if (playingCurrentPlaylist && currentTrack) {
								boolean isPlaying = activity.audioService.isPlaying();
								if (isPlaying) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
										needUpdate = true;
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
										needUpdate = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				} else {
					// With no audio service, only the downloaded flags are verified; playback
					// statuses are left as they are.
					for (int i = 0, size = playlist.size(); (i < size) && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								boolean flagged = cacheItem.downloaded;
								if (flagged) {
									// The cached item has been flagged and will now be verified
									boolean existing = hasPermission;
									if (hasPermission) {
										existing = (activity.audioCacheService != null &&
											url != null && url.length() >  0 &&
											new File(activity.audioCacheService.getLocalPath(url)).exists());
									}
									if (!existing) {
										activity.audioCacheService.setItemFlag(url, false);
										needUpdate = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
				needUpdate = false;
			}

			// Wrapped as Boolean for the untyped AsyncTask result that onPostExecute unboxes.
			return new Boolean(needUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needUpdate = (Boolean) result;
			// Skipped when cancelled, so a stopped activity's list is not redrawn.
			if (!isCancelled() && needUpdate && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service object is read from the binder's reference, as for the audio service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Request the cache file
			audioCacheService.requestFile("Audio70994_cache.dat");
			// The sync task starts right after the cache file request, on every connection; onStop
			// cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio70994.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;

			pendingCacheLoader = null;
		}
	};
}
