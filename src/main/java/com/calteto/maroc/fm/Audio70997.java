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

public class Audio70997 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	
	// Instance variables.
	int appNameId = -1;
	/**
	 * -1 means no request is pending. The request code and track index are always set together and
	 * cleared together.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private CacheSyncTask cacheSyncTask;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Set when a bind starts and cleared in onStop after unbinding, so onStart and playTrack do
	 * not bind twice while the connection is pending.
	 */
	private boolean bindRequested = false;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean cacheBound = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that constructed it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Saved and restored under the key LastBad7Html. isNewHtml skips a new metadata fetch for this
	 * uri.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	private static AndromoActivity.NavigationHelper sParentChecker;

	// Android Views used in multiple methods or complex methods.
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the refresh menu item exists; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean showProgressWhenReady;
	private boolean needRefreshAction;

	// Dialog views.
	private View trackInfoView;

	// Class variables.
	private static boolean sAutoPlay = true;

	// Instance variables.
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean serviceBound = false;
	private String statusText;
	private int toolbarColor;

	// Broadcast receivers.
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheLoader cacheLoader;

	// Widgets.
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// UI members that may be used in callbacks.
	private Blinker blinker;
	private boolean blinkOn;
	private Runnable progressUpdater;

	// Connection to the audio service.
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Get the audio service from the binder.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			// audioService is assigned before the flag, so updateSeekBar and everything below
			// already see the connected service.
			serviceBound = true;
			updateSeekBar();

			// If the audio service is paused on this playlist, start blinking the current time.
			if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// If there is a playlist and an audio service...
			if (playlist != null && audioService != null)
			{
				// Get the playlist of the audio service.
				Playlist servicePlaylist = audioService.getCurrentPlaylist();

				// If the audio service has a playlist with tracks...
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// If the service is playing this playlist, use the service's copy of it.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's own instance makes the isSameInstance check in
						// setShuffleMode true. One shuffle then affects both, and the list shows
						// the service's current index.
						playlist = servicePlaylist;
						// Each hand-over here resets startIndex to 0 and turns play-when-ready
						// off, so attaching a playlist does not itself start playback.
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The audio service has no playlist, so give it this one.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
				}

				// If playback should start once the service is ready, play the first track.
				if (pendingAutoPlay)
				{
					// pendingAutoPlay is cleared right after the first play, so a later reconnect
					// does not start the first track again.
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Update the shuffle and repeat indicators.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	// Connection to the audio cache service.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Get the cache service from the binder and load this activity's cache.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.requestFile("Audio70997_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio70997.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheLoader = null;
		}
	};
	
	static
	{
		sParentChecker = new AndromoActivity.NavigationHelper();
	}

	public Audio70997()
	{
		// Create the blinker.
		blinker = new Blinker(new Runnable()
		{
			// Each run flips visibility once. Because blinkOn starts false, the first tick hides
			// the current time and the next one shows it again.
			@Override
			public final void run()
			{
				// If the text view is defined, blink the text view, otherwise do nothing.
				if (currentTimeView != null)
				{
					// If the text view should be on...
					if (blinkOn)
					{
						// Turn the text view on.
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						// Turn the text view off.
						currentTimeView.setVisibility(View.INVISIBLE);
					}

					// Invert the on field.
					blinkOn = !blinkOn;
				}
				else
				{
					// The text view is not yet defined, so don't bother with the blink effect.
				}
			}
		});

		// Set the initial blink state.
		blinkOn = false;

		// Create the progress updater.
		progressUpdater = new Runnable()
		{
			// The updater reschedules itself every 1000 ms only while the service reports playing.
			// A null service or seek bar ends the loop because nothing posts it again; onStop
			// nulls seekBar and onDestroy nulls audioService.
			@Override
			public final void run()
			{
				// If the audio service is not null...
				if (audioService != null)
				{
					// If the seek bar is not null...
					if (seekBar != null)
					{
						// Get the current position in the playing track, which could be -1 if the track is not yet loaded.
						int currentPosition = audioService.getCurrentPosition();

						// If the current position is not -1...
						if (currentPosition != -1)
						{
							// Update the seek bar progress.
							seekBar.setProgress(currentPosition);

							// Update the current time text with the position converted to a string.
							setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
						}
						else
						{
							// The track is not loaded, so set the progress to the returned position (which is -1).
							seekBar.setProgress(currentPosition);

							// Set the current time text to 0:00.
							setCurrentTimeText("0:00");
						}

						// If the audio service is playing a track...
						if (audioService.isPlaying())
						{
							// Send the progress updater to be run again in a second.
							int delayMillis = 1000;
							seekBar.postDelayed(progressUpdater, delayMillis);
						}
					}
					else
					{
						// The seek bar is null, so kill the progress updater.
					}
				}
				else
				{
					// The audio service is null, so kill the progress updater.
				}
			}
		};
	}

	/**
	 * Applies a new playlist to the audio service.
	 *
	 * @param newPlaylist - the playlist to apply.  Nothing is done if it is null.
	 */
	private void applyPlaylist(Playlist newPlaylist)
	{
		// If the audio service is defined and a playlist is provided...
		if (audioService != null && newPlaylist != null)
		{
			// Get the audio service playlist.
			Playlist serviceList = audioService.getCurrentPlaylist();

			// If the audio service playlist is not null...
			if (serviceList != null)
			{
				// Ensure the playlist is loaded.
				Playlist.ensureLoaded();

				// If the service playlist is not the same as the activity playlist...
				if (!serviceList.equalsPlaylist(playlist))
				{
					// If the new playlist is the same as the service playlist...
					if (serviceList.isSamePlaylist(newPlaylist))
					{
						// Get the index to the current track in the service playlist.
						int serviceTrackIndex = serviceList.getCurrentIndex();

						// If the new playlist's track at that index does not match the current track in the service...
						if (serviceTrackIndex == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
						{
							// Get the current track played in the audio service.
							AudioItem trackInService = audioService.getCurrentItem();

							// If the service track is not null...
							if (trackInService != null)
							{
								// Get the index of the service track in the new playlist using the item.
								serviceTrackIndex = newPlaylist.indexOf(trackInService);

								// If the service track could not be found in the new playlist by the full value...
								if (serviceTrackIndex == -1)
								{
									// Get the index of the track by the uri.
									serviceTrackIndex = newPlaylist.indexOfUri(trackInService.uri);
								}
								else
								{
									// We already know where the track is in the new playlist.
								}
							}
							else
							{
								// There is no current track in the audio service, so set the track index to -1.
								serviceTrackIndex = -1;
							}
						}
						else
						{
							// The current track in the playlist that is being updated is the same as the currently playing track, so the service index is already known.
						}

						// If the service track index is valid in the new playlist...
						if (newPlaylist.isValidIndex(serviceTrackIndex))
						{
							// Update the current track index in the playlist to match the track in the service.
							newPlaylist.setCurrentIndex(serviceTrackIndex);
						}
						else
						{
							// The service track index is not valid in the new playlist (so the track no longer exists in the playlist), so do not change the playlist.
						}
					}
					else
					{
						// The service is playing another playlist, so leave it alone.
						return;
					}
				}
				else
				{
				}

				// Store the service playback state in the playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Set the playlist on the audio service.
			audioService.setPlaylist(newPlaylist);

			// Reset the start index of the service.
			audioService.resumePosition = 0;
		}
		else
		{
			// The service is not running or no playlist was provided.
		}
	}

	/**
	 * Builds the string used in now-playing text in status display or used in sharing.
	 *
	 * @param audioItem - the audio item to get the title, artist, album, etc. from.
	 * @return A string containing the formatted text to display or share.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		// Initialize the result to a zero-length string.
		String result = "";

		// If the audio item is not null...
		if (audioItem != null)
		{
			// Get the audio item component values, guarding against null values.
			String title = audioItem.title;

			// If the title is defined...
			if (title != null && title.length() > 0)
			{
				// Get the audio item component values, guarding against null values.
				String artist = audioItem.artist;
				// Worked example: title "Song", artist "Band", no album and year "1999" give "Song
				// (Band, 1999)". Only a year gives "Song (1999)", and with none of the three no
				// parentheses are added. When showsUrl is true the uri follows after one space.
				String album = audioItem.album;
				String year = audioItem.year;

				// Indicate that the string should not yet be filled in for artist and album.
				boolean fillInArtist = false;
				boolean fillInAlbum = false;
				boolean fillInYear = false;

				// Copy the title into the result.
				result = title;

				// If the artist is defined...
				if (artist != null && artist.length() > 0)
				{
					// Indicate that the string should be filled in with the artist value.
					fillInArtist = true;
				}

				// If the album is defined...
				if (album != null && album.length() > 0)
				{
					// Indicate that the string should be filled in with the album value.
					fillInAlbum = true;
				}

				// If the year is defined...
				if (year != null && year.length() > 0)
				{
					// Indicate that the string should be filled in with the year value.
					fillInYear = true;
				}

				// If any of the artist, album, or year are defined...
				if (fillInArtist || fillInAlbum || fillInYear)
				{
					// Get the opening part of the string.
					result += " (";

					// If the string should be filled in with artist...
					if (fillInArtist)
					{
						// Add the artist value to the result.
						result += artist;

						// If the string should be filled in with album...
						if (fillInAlbum)
						{
							// Add the album value to the result.
							result += ", " + album;
						}
						else
						{
							// The album value is not defined, so it should not be added.
						}

						// If the string should be filled in with year...
						if (fillInYear)
						{
							// Add the year value to the result.
							result += ", " + year;
						}
						else
						{
							// The year value is not defined, so it should not be added.
						}
					}
					else
					{
						// If the string should be filled in with album....
						if (fillInAlbum)
						{
							// Add the album value to the result.
							result += album;

							// If the string should be filled in with year...
							if (fillInYear)
							{
								// Add the year value to the result.
								result += ", " + year;
							}
							else
							{
								// The year value is not defined, so it should not be added.
							}
						}
						else
						{
							// If the string should be filled in with year...
							if (fillInYear)
							{
								// Add the year value to the result.
								result += year;
							}
							else
							{
								// The year value is not defined, so it should not be added.
							}
						}
					}

					// Add the closing part of the string.
					result += ")";
				}
				else
				{
					// Neither the artist, album or year are defined, so they shouldn't be filled in.
				}

				// If the uri should be shown...
				if (audioItem.hasShareableUri())
				{
					// If there is already a string...
					if (result.length() > 0)
					{
						// Insert a space between the string and the uri.
						result += " ";
					}
					else
					{
						// The string is empty, so the uri can be added immediately.
					}

					// Add the uri to the string.
					result += audioItem.uri;
				}
				else
				{
					// The uri should not be shown.
				}
			}
			else
			{
				// The title is not defined in the audio item, so see if we can use the uri instead.
				String uri = audioItem.uri;

				// If the uri is defined...
				if (uri != null && uri.length() > 0)
				{
					// Use the uri for the status text.
					result = audioItem.uri;
				}
				else
				{
					// There is no title or uri in the audio track.
				}
			}
		}
		else
		{
			// The audio item is null.
		}

		// Form the final result and return it. With neither title nor uri, including a null item,
		// it is empty, and callers share the app name instead.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Sets a track as a sound, first requesting the storage permission if it is not granted.
	 *
	 * @param requestCode - 1 for ringtone, 2 for notification sound, 3 for alarm sound.
	 * @param trackIndex - the index of the track in the playlist.
	 */
	private void setTrackAsSoundWithPermission(int requestCode, int trackIndex)
	{
		// Remember the request so it can be completed once the permission is granted.
		pendingPermissionRequest = requestCode;
		// Stored before the permission check because the answer arrives later in
		// onRequestPermissionsResult, which reads pendingTrackIndex instead of a parameter.
		pendingTrackIndex = trackIndex;

		// If the storage permission has not been granted...
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// If the user should be told why the permission is needed...
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							// The stored request code doubles as the permission request code, so
							// onRequestPermissionsResult can tell ringtone (1), notification (2)
							// and alarm (3) apart.
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Request the permission.
								ActivityCompat.requestPermissions(Audio70997.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
								break;
							}
							default:
							{
								// The request was declined, so forget it.
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// The request was cancelled, so forget it.
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// Request the permission.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		}
		else
		{
			// The permission is granted, so set the sound now.
			switch (requestCode)
			{
				// This switch turns request codes (1 ringtone, 2 notification, 3 alarm) into sound
				// types (1, 2, 4). onRequestPermissionsResult repeats the same translation, and
				// the two must stay in step.
				case 1:
				{
					setTrackAsSound(trackIndex, 1);
					break;
				}
				case 2:
				{
					setTrackAsSound(trackIndex, 2);
					break;
				}
				case 3:
				{
					// Request code 3 (alarm) becomes sound type 4, not 3. setTrackAsSound passes
					// the type to getSoundTypeName, which accepts only 1, 2 and 4 and throws
					// IllegalArgumentException for anything else, so the two numbering schemes
					// must never be mixed.
					setTrackAsSound(trackIndex, 4);
					break;
				}
				default:
				{
					break;
				}
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 * @param maxAgeMilliseconds - the maximum age of the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.calteto.maroc.fm.Audio70997.PlaylistManager.action.LOAD", null, this, Audio70997_PlaylistManager.class);
		// The file name must be the same in loadPlaylist, expandPlaylist and savePlaylist,
		// otherwise a load will not find what a save or expand wrote.
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70997_playlist.json");
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Fills in the track info fields from a track and its stream metadata.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata result)
	{
		// If there is stream metadata...
		if (result != null && result != StreamMetadata.empty())
		{
			// On Android the line separator is a single newline. Two of them leave a blank line
			// between the item title and the streamed song title.
			String lineSeparator = System.getProperty("line.separator");

			// Add the song title from the stream to the track title.
			if (result.getCurrentSong().length() > 0)
			{
				// Worked example: item title "Station" and song title "Band - Song" produce
				// "Station", an empty line, then "Band - Song".
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getCurrentSong();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// Build the stream status text.
			trackInfoShoutcast = new StringBuilder()
					.append(result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, result.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, result.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, result.bitrate))
					.toString();
		}
		else
		{
			// Reached for null or for the exact DownloadResult.empty() instance. That instance is
			// what onPrepareDialog passes when the uri is the last one known to have no metadata.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are blanked, so onPrepareDialog hides those rows for a stream. The
		// file and asset tags go through Audio70997TrackInfoListener instead.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows the track info dialog for a track once its metadata has been retrieved.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata result)
	{
		// Indicate that we are no longer retrieving the metadata.
		trackInfoTask = null;
		// Cleared first so that onSaveInstanceState no longer records a pending fetch for this
		// item.
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			// The dialog swap is posted through the handler created with the activity, so it runs
			// on that handler's thread, whichever thread the listener was called from.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Replace the progress dialog with the track info dialog.
					removeDialog(3);
					// removeDialog discards the progress dialog instance, so the next
					// showDialog(3) creates it again and onPrepareDialog starts a fresh fetch.
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) runs onPrepareDialog, which reads the trackInfo fields, so
					// fillTrackInfo must run first.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Updates the shuffle indicator to show the shuffle mode.
	 */
	private void updateShuffleIcon(Playlist.PlaybackOrder mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the shuffle mode, stores it in the preferences and optionally shows a message.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String message)
	{
		// Update the activity playlist.
		if (playlist != null)
		{
			// Only the switch to SHUFFLE calls shuffle(); switching back to SEQUENTIAL changes
			// just the mode field here.
			playlist.shuffleMode = mode;
			if (mode == Playlist.PlaybackOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Update the playlist of the audio service.
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getCurrentPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// When the service holds the same instance as the activity, that instance was already
			// shuffled above and is not shuffled a second time.
			if (mode == Playlist.PlaybackOrder.SHUFFLE && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		// Store the shuffle mode.
		SharedPreferences sharedPreferences = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				// The stored name must be a ShuffleMode constant, because getShuffleMode reads it
				// back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getShuffleMode call already sees the
				// new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Updates the repeat indicator to show the repeat mode.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case OFF:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the repeat mode, stores it in the preferences and optionally shows a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			// The service gets the repeat mode through its setter even when it holds another
			// playlist. The activity playlist field is updated separately.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Store the repeat mode.
		SharedPreferences sharedPreferences = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Shows a dialog explaining why a permission is needed.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows either the play or the pause button.
	 *
	 * @param playing - true if this playlist is playing, so the pause button should be shown.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button needs both a playing state and the service holding this playlist. While
		// another playlist plays, this screen still shows play.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns whether a track's file exists in the cache.
	 */
	private static boolean isCachedFile(Audio70997 activity, String uri)
	{
		// Takes the activity explicitly because CacheSyncTask calls it with its own activity field
		// from doInBackground. A null or empty uri counts as not cached without touching the file
		// system.
		return activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getLocalPath(uri)).exists();
	}

	/**
	 * Returns whether the uri differs from the last one without usable metadata.
	 */
	private boolean isNewHtml(String uri)
	{
		// A null uri counts as not new. lastBadHtml is saved and restored under LastBad7Html, so
		// the check survives recreation.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Asks the user to allow this application to write the system settings.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Open the system screen to allow writing the settings.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package uri names this application, so the settings screen opens on
						// its own entry.
						intent.setData(Uri.parse("package:com.calteto.maroc.fm"));
						// The pending request code and track index live only in fields until
						// onActivityResult sees request code 50 and checks canWriteSettings again.
						startActivityForResult(intent, 50);
						break;
					}
					default:
					{
						// The request was declined, so forget it.
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				// The request was cancelled, so forget it.
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Shows a message in a toast, reusing the same toast.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				// One toast is created lazily and reused, so repeated toggles replace the visible
				// text instead of queueing several toasts.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the colors to the music controls.
	 *
	 * @param color - the primary color, or -1 to take it from the toolbar theme.
	 */
	private void applyColorScheme(int color)
	{
		// -1 means "take the colour from the toolbar theme". Because -1 is also opaque white as an
		// ARGB int, white cannot be passed as an explicit colour. Without a theme attribute,
		// primaryColor keeps its previous value.
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			primaryColor = color;
		}

		// secondaryColor is derived from primaryColor, so it must be computed after primaryColor
		// is settled. Without a toolbar theme the two are equal.
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(primaryColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Asks the ringtone service to set a track as a sound.
	 *
	 * @param trackIndex - the index of the track in the playlist.
	 * @param soundType - 1 for ringtone, 2 for notification sound, 4 for alarm sound.
	 */
	private void setTrackAsSound(int trackIndex, int soundType)
	{
		// If the external storage is available...
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem;
				// An invalid index, including -1 from a cleared pending index, gives a null item
				// and the could-not-get-item toast instead of an exception.
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				else
				{
					audioItem = null;
				}

				// Live streams are refused before anything else. The phone check that follows
				// applies only to sound type 1.
				if (audioItem != null)
				{
					// Live streams cannot be set as sounds.
					if (audioItem.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhone() && soundType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service receives the item, the playlist folder and the sound type.
						// Its outcome comes back as the RINGTONE_SET or ERROR broadcast that
						// SetRingtoneReceiver is registered for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.calteto.maroc.fm.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Starts playing a track of the playlist in the audio service.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		// Playback is requested only when the adapter has an item at index and a service is
		// connected. Otherwise only the playlist index changes.
		if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setContinuePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes updateSeekBar fetch the title from the service again, since
			// it sets the title only while titleView is null.
			titleView = null;

			// Bind to the service if it is not bound yet.
			if (!serviceBound)
			{
				bindRequested = true;
				// Binding with the play intent reaches the same service class. bindRequested keeps
				// onStart from binding a second time before the connection callback arrives.
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private static String getEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns the display name of a sound type.
	 */
	private String getSoundTypeName(int soundType)
	{
		String name;
		switch (soundType)
		{
			case 1:
			{
				name = getString(R.string.ringtone);
				break;
			}
			case 2:
			{
				name = getString(R.string.notification_sound);
				break;
			}
			case 4:
			{
				name = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				// Only 1, 2 and 4 are valid here. Request codes (1, 2, 3) must be translated
				// before they reach this method.
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return name;
	}

	private void setTitleText(String text)
	{
		// statusText is stored even when the view is not found, so onSaveInstanceState still keeps
		// the text for recreation.
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist from its sources.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.calteto.maroc.fm.Audio70997.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio70997_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// This is the same key literal as the playlist built in onCreate, and the two must stay
		// equal.
		expander.playlistId = "Audio70997/playlist_495210_522836_70997";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		// The playlist reaches the manager through a static setter before the intent is sent. The
		// intent itself carries only resource ids and the file name.
		Audio70997_PlaylistManager.setCurrentPlaylist(expander.getPlaylist());
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILES_RES_ID", R.array.Audio70997_track_files);
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio70997_track_titles);
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio70997_track_descriptions);
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio70997_track_types);
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70997_playlist.json");
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress is shown now or, when the menu item does not exist yet, once
		// onCreateOptionsMenu runs. The EXPANDED or ERROR broadcast hides it again.
		showRefreshAction();
	}

	/**
	 * Shows the playlist in the track list and restores the scroll position.
	 */
	private void refreshTrackList()
	{
		if (trackList != null)
		{
			if (trackList.getAdapter() == null)
			{
				// The adapter is created once. Later refreshes swap its playlist, so the
				// RecyclerView keeps the same adapter.
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio70997));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the list position.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// listIndex is written by savePlaybackPosition in onPause and before a refresh; it
				// is 0 when nothing was saved.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// If playback should start once the playlist is ready...
			if (pendingAutoPlay && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist. A paused copy of this playlist stays
				// paused.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Returns the stored repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
			// constant, and a missing key falls back to OFF. valueOf never returns null, so the
			// branch below runs only when no preferences object is returned.
			mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Returns the stored shuffle mode.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		Playlist.PlaybackOrder mode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.calteto.maroc.fm.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			// Same rule as the repeat mode: an unknown stored name throws, and a missing key gives
			// SEQUENTIAL.
			mode = Playlist.PlaybackOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the list position, the player state and the current track.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list. 0 is stored instead,
			// so scrollToPosition later receives a valid index.
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						// These values are written only while a playlist exists. Without one, the
						// previous playerState and currentTrack stay in the file.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
	}

	/**
	 * Returns whether or not the ringtone/sound can be set.
	 *
	 * @return true if the system allows the program to change the ringtone/sound, otherwise false.  The method will always return true on systems below Marshmallow.
	 */
	private boolean canWriteSettings()
	{
		// Assume the application can write settings.
		boolean result = true;

		// If the system is Marshmallow or above...
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Get whether or not the settings can be written.
			result = Settings.System.canWrite(this);
		}
		else
		{
			// Since the system is not Marshmallow or above, the settings can be written.
		}

		return result;
	}

	/**
	 * Returns whether the device is a phone, which is assumed when the telephony service is not available.
	 */
	private boolean isPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service is treated as a phone. Only PHONE_TYPE_NONE marks a device
		// without calling, which then cannot set a ringtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows the refresh progress, or remembers to show it once the menu item exists.
	 */
	private void showRefreshAction()
	{
		// refreshMenuItem exists only after onCreateOptionsMenu ran with needRefreshAction set.
		// Until then the request is kept in showProgressWhenReady and replayed there.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			showProgressWhenReady = false;
		}
		else
		{
			showProgressWhenReady = true;
		}
	}

	void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared in both branches, so a menu created later does not start the progress again.
		showProgressWhenReady = false;
	}

	// The track-info helpers (Audio70997TrackInfoListener, Audio70997ShowInfoRunnable) call these
	// around filling the fields.
	void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	void updateTrackInfoFields()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Updates the seek bar, the times and the title from the audio service.
	 */
	private void updateSeekBar()
	{
		// Looked up on every call because onStop clears seekBar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack())
				{
					// The maximum comes from the service duration, so setProgress, the position
					// and seekTo all use the same scale.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.formatTime(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call. It seeks only while the service plays
				// this playlist, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// If the user moved the seek bar, seek the track.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// The seek bar is disabled while no service exists or another playlist is playing,
				// so this list cannot seek a track it does not own.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the playlist manager to save the playlist.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.calteto.maroc.fm.Audio70997.PlaylistManager.action.SAVE", null, this, Audio70997_PlaylistManager.class);
		intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", "Audio70997_playlist.json");
		// The manager gets the playlist through the static slot, not the intent, so it must be set
		// before startService.
		Audio70997_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onPlaylistItemSelected(int position)
	{
		// RecyclerView reports -1 for a row no longer in the adapter, and such clicks are dropped.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// The item id carries the track position and the group id the action, so
				// onContextItemSelected can recover both from the MenuItem alone.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only where isPhone is true, matching the refusal for sound type
			// 1 in setTrackAsSound.
			if (ringtoneEnabled && isPhone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio70997_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sParentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// If the user returned from the write settings screen...
		if (requestCode == 50)
		{
			// 50 is the request code that requestWriteSettings passes to startActivityForResult,
			// and the two must match. The result code is ignored; only canWriteSettings decides
			// whether the user allowed the change.
			if (canWriteSettings())
			{
				// Both values were stored by requestWriteSettings. Replaying through
				// setTrackAsSoundWithPermission may still show the storage permission request
				// before the sound is set.
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
				{
					setTrackAsSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// If the view is not null...
		if (view != null)
		{
			// Get the view id.
			int id = view.getId();

			// If the view is a play button...
			if (id == R.id.play)
			{
				// If the audio service is not null...
				if (audioService != null)
				{
					// Pass the playlist to the service and start it in a play state.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio70997.this, audioService.getClass());

					// If there is a playlist and a current item in the playlist...
					int musicPlayerIndex = 0;
					if (playlist != null)
					{
						musicPlayerIndex = playlist.getCurrentIndex();
					}

					// Start the service play action.
					intent.putExtra("com.calteto.maroc.fm.extra.TRACK_INDEX", musicPlayerIndex);
					intent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				else
				{
					// The audio service is not running in this activity, so don't bother sending the request.
				}
			}
			else
			{
				// If the view is a pause button...
				if (id == R.id.pause)
				{
					// If the audio service is not null...
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio70997.this, audioService.getClass());
						startService(intent);
					}
					else
					{
						// The audio service is not running in this activity, so don't bother sending the request.
					}
				}
				else
				{
					// If the view is the stop button...
					if (id == R.id.stop)
					{
						// If the audio service is not null...
						if (audioService != null)
						{
							Intent intent = new Intent(audioService.getStopAction(), null, Audio70997.this, audioService.getClass());
							startService(intent);
						}
						else
						{
							// The audio service is not running in this activity, so don't bother sending the request.
						}
					}
					else
					{
						// If the view is the previous button...
						if (id == R.id.prev)
						{
							// If the audio service is supporting this playlist...
							if (isPlayingThisPlaylist())
							{
								// Request the audio service move to the previous track.
								Intent intent = new Intent(audioService.getPreviousAction(), null, Audio70997.this, audioService.getClass());
								startService(intent);
							}
							else
							{
								// If the current playlist is not null...
								if (playlist != null)
								{
									// Move the current track index to the previous track.
									playlist.moveToPrevious();

									// Notify the adapter that the list has changed.
									RecyclerView.Adapter adapter = trackList.getAdapter();
									// While the service is not playing this playlist, prev only
									// moves the current index and redraws the list; nothing is
									// played.
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
								else
								{
									// There is no current playlist, so show an error to let the user know.
									Toast.makeText(Audio70997.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							// If the view is the next button...
							if (id == R.id.next)
							{
								// If the audio service is supporting this playlist...
								if (isPlayingThisPlaylist())
								{
									// Request the audio service move to the next track.
									Intent intent = new Intent(audioService.getNextAction(), null, Audio70997.this, audioService.getClass());
									startService(intent);
								}
								else
								{
									// If the current playlist is not null...
									if (playlist != null)
									{
										// Move the current track index to the next track.
										playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

										// Notify the adapter that the list has changed.
										RecyclerView.Adapter adapter = trackList.getAdapter();
										// Same as prev: next only advances the playlist index and
										// redraws the list without starting playback.
										if (adapter != null)
										{
											adapter.notifyDataSetChanged();
										}
									}
									else
									{
										// There is no current playlist, so show an error to let the user know.
										Toast.makeText(Audio70997.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							}
							else
							{
								// If the view is the shuffle button...
								if (id == R.id.indicator_shuffle)
								{
									// Get the current shuffle mode.
									Playlist.PlaybackOrder mode = getShuffleMode();

									// If shuffle is currently sequential...
									if (mode == Playlist.PlaybackOrder.SEQUENTIAL)
									{
										// Set shuffle to random.
										setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									}
									else
									{
										// Set shuffle to sequential.
										setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								}
								else
								{
									// If the view is the repeat button...
									if (id == R.id.indicator_repeat)
									{
										// Get the current repeat mode.
										Playlist.RepeatMode mode = getRepeatMode();

										// Switch on the repeat mode.
										switch (mode)
										{
											// If we are repeating off...
											case OFF:
											{
												// Set the repeat mode to repeat one track and show a toast about it.
												setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
												break;
											}

											// If we are repeating one track...
											case ONE_TRACK:
											{
												// Set the repeat mode to repeat all tracks and show a toast indicating that.
												setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
												break;
											}

											// If we are repeating all tracks...
											case ALL_TRACKS:
											{
												// Set the repeat mode to repeat off and show a toast indicating that repeating has been turned off.
												setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
												break;
											}
										}
									}
									else
									{
										// The view is an unhandled view.
									}
								}
							}
						}
					}
				}
			}
		}
		else
		{
			// The view parameter is null, so do nothing.
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the index of the track.
		int itemId = item.getItemId();
		boolean handled;

		// An item id of -1 carries no track index, so the item goes to the superclass unchanged.
		if (itemId != -1)
		{
			// The group id selects the action and the item id is the track position. Groups 1 to 4
			// and 6 are the ones onCreateItemContextMenu adds; groups 11 to 19 act on downloads,
			// cached positions or playback of the same track index.
			switch (item.getGroupId())
			{
				// Set the track as the ringtone.
				case 1:
				{
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							setTrackAsSoundWithPermission(1, itemId);
						}
						else
						{
							requestWriteSettings(1, itemId);
						}
					}
					break;
				}

				// Set the track as the notification sound.
				case 2:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setTrackAsSoundWithPermission(2, itemId);
						}
						else
						{
							requestWriteSettings(2, itemId);
						}
					}
					break;
				}

				// Set the track as the alarm sound.
				case 3:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setTrackAsSoundWithPermission(3, itemId);
						}
						else
						{
							requestWriteSettings(3, itemId);
						}
					}
					break;
				}

				// Share the track.
				case 4:
				{
					if (shareEnabled)
					{
						Intent intent;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								String text = buildNowPlayingText(audioItem);
								String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getDisplayName(this, appNameId)) : text;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}

				// Show the track info.
				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioItem.trackType.isLiveStream();
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}

				// Download the track and play it.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
						{
							if (cacheService != null)
							{
								// The third argument matches the AUTOPLAY extra of the fallback
								// intent below: true for this group, false for group 12.
								cacheService.download(audioItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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

				// Download the track.
				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, false);
								// This break leaves the whole switch, so the service intent below
								// is sent only when no cache service is bound, and handled is
								// still set to true after the switch.
								break;
							}

							Intent intent = new Intent("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				}

				// Cancel the download of the track.
				case 13:
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				// Play the track.
				case 14:
				{
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15:
				{
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Pause the track if it is the current one.
				case 16:
				{
					// Pause and stop act only when the chosen row is the track the service is
					// playing from this playlist. For any other row the choice is ignored.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}

				// Stop the track if it is the current one.
				case 17:
				{
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}

				// Move the track back to its start.
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean changed;
						// For the playing track the service also seeks to 0. For any other track
						// only the cached position is reset, and without a cache service nothing
						// changes and the list is not redrawn.
						if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.resumePosition = 0;
							audioService.setContinuePlayback(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
							}
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Delete the cached file of the track.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
								// As in the download case, a bound cache service deletes directly
								// and the intent fallback is skipped.
								break;
							}

							Intent intent = new Intent("com.calteto.maroc.fm.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
					break;
				}
				default:
				{
					// Unknown groups return the superclass result directly and skip handled =
					// true.
					return super.onContextItemSelected(item);
				}
			}

			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Call the superclass to ensure that the activity initializes first.
		super.onCreate(savedInstanceState);

		// Set the activity title.
		setToolbarTitle(R.string.Audio70997_activity_title);        

    	// Inflate the audio controls view stub.
    	ViewStub audioControls = (ViewStub)findViewById(R.id.music_controls);
    	if (audioControls != null)
    	{
    		// Set the audio controls view stub to the music controls layout.
    		int controlLayoutID = R.layout.music_controls;
    		audioControls.setLayoutResource(controlLayoutID);
    		int viewStubId = -1;
    		// -1 is View.NO_ID, so the inflated root keeps whatever id it has in the
    		// music_controls layout.
    		audioControls.setInflatedId(viewStubId);

    		// Inflate the music controls layout from the layout resource.
    	    View inflatedView = audioControls.inflate();
    	    if (inflatedView != null)
    	    {
    	    	// We successfully inflated the music controls, so do nothing.
    	    }
    	    else
    	    {
    	    	// The music controls couldn't be inflated, so hide it.
    	    	audioControls.setVisibility(View.GONE);
    	    }
    	}
    	else
    	{
    		// The music controls view stub cannot be found, so the music controls cannot be inflated.
    	} 
    	
		// Get a reference to the play button and set  the click listener.
		if (playButton == null)
		{
			int viewId = R.id.play;
			View view = findViewById(viewId);
			playButton = (ImageButton)view;
		}
		else
		{
			// The play button is already defined, so don't bother refetching it.
		}

    	// If the play button is defined...
    	if (playButton != null)
    	{
    		// Set its click listener.
    		playButton.setOnClickListener(this);
    	}

		// Get a reference to the pause button and set  the click listener.
		if (pauseButton == null)
		{
			int viewId = R.id.pause;
			View view = findViewById(viewId);
			pauseButton = (ImageButton)view;
		}
		else
		{
			// The pause button is already defined, so don't bother refetching it.
		}

		// If the pause button is defined...
    	if (pauseButton != null)
    	{
    		// Set its click listener.
    		pauseButton.setOnClickListener(this);
    	}
    	
		// Get a reference to the previous button and set  the click listener.
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		// Get a reference to the next button and set  the click listener.
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		// Get a reference to the shuffle button and set the click listener.
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		
		// Get a reference to the repeat button and set  the click listener.
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// Get a reference to the list and set the recycler view layout manager.
		int listId = R.id.recycler;
		trackList = (RecyclerView)findViewById(listId);
		// From here on trackList is used without a null check, so the audio_main layout must
		// contain R.id.recycler.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Get the application id.
		if (appNameId == -1)
		{
			appNameId = AppInfo.getNameId(this);
		}

		// If a bundle object was provided...
		boolean gettingMetadata = false;
		if (savedInstanceState != null)
		{
			// Restore possible track info.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A showing track info dialog or a restored pending item both count as metadata work.
			// In that case the playlist is loaded with a maximum age of 0 instead of one day.
			gettingMetadata = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Restore any pending track info item from the saved state.
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// If the track info item is defined, then we are getting track info.
			if (pendingTrackInfoItem != null)
			{
				gettingMetadata = true;
			}
			else
			{
				// The track info item is not defined, so keep the value restored above.
			}

			// Restore the fields to persist any track info state.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the progress control settings.
			showProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

			// Restore the status text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			else
			{
				// The status text was never saved, so do nothing.
			}
		}
		else
		{
			// There is no bundle object provided, so do nothing.
		}

		// Indicate that any pending operations that start playback should not start playback when done.
		pendingAutoPlay = false;

		// If the playlist manager is not already expanding or loading a playlist...
		if (!Audio70997_PlaylistManager.isLoadingOrExpanding(this))
		{
			// See if the playlist can be expanded.
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio70997_track_types, R.array.Audio70997_track_files);
			// hasSavedPlaylist chooses between the asynchronous playlist manager path and building
			// the playlist synchronously from the track resource arrays.
			if (playlistExpandable)
			{
				// Load the playlist, accepting a saved one of any age while track info is involved.
				needRefreshAction = true;
				if (!showingTrackInfo && !gettingMetadata)
				{
					// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. The int product stays far
					// below Integer.MAX_VALUE before it is widened to long.
					long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
					loadPlaylist(maxAgeMilliseconds);
				}
				else
				{
					long maxAgeMilliseconds = 0;
					loadPlaylist(maxAgeMilliseconds);
				}
			}
			else
			{
				// Build the playlist from the track resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio70997/playlist_495210_522836_70997";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio70997_track_files, R.array.Audio70997_track_titles, R.array.Audio70997_track_descriptions, R.array.Audio70997_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.activityClassName = getClass().getName();
				// The synchronous path sets no refresh action, so needRefreshAction keeps its
				// restored or default value.
				playlist = trackExpander.getPlaylist();
				refreshTrackList();
			}
		}
		else
		{
			// The playlist manager is busy with the playlist, so do not reload it in this activity.
			if (savedInstanceState == null)
			{
				// Set the playlist expandable flag.
				playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio70997_track_types, R.array.Audio70997_track_files);
				// Set only on a fresh start. After recreation the restored flags are kept, so the
				// menu matches the operation still running.
				needRefreshAction = playlistExpandable;
			}
			else
			{
				// The saved instance state already has the values defined to restore the state on rotate.
			}
			
			// If the playlist manager is expanding the playlist...
			if (Audio70997_PlaylistManager.isExpanding(this))
			{
				// Show the refresh action.
				showRefreshAction();
			}
		}

		// Set the stream type to music.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the ad.
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(Audio70997.this, layout);

		// Cache the display rotation.
		Context context = Audio70997.this;
		Object service = context.getSystemService(Context.WINDOW_SERVICE);
		WindowManager windowManager = (WindowManager)service;
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		else
		{
			// The display is not available.
		}

		// Apply the color scheme from the toolbar theme.
		applyColorScheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		// Initialize the created dialog to null, so we know that nothing has been created yet.
		Dialog dialog = null;

		// Switch on the dialog id.
		switch (dialogId)
		{
			// If the dialog is the track info dialog...
			case 2:
			{
				// Load the dialog view from the layout XML file.
				int layoutId = R.layout.audio_track_info;
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(layoutId, null);

				// Create the dialog.
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						// Set the field to hold the track info state to false.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Set the field to hold the track info state to false.
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3:
			{
				// Dialog 3 only shows progress. The fetch itself starts in onPrepareDialog, which
				// runs on every showDialog(3).
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				String message = getString(R.string.getting_track_info);
				progress.setMessage(message);
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// If the track info task is not null...
						if (trackInfoTask != null)
						{
							// Cancel the task.
							trackInfoTask.cancel(true);
							// Cancelling also removes the dialog, so the next request builds a
							// fresh one and starts a new fetch. A null task means the result
							// already arrived, and showTrackInfo removes the dialog itself.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
						else
						{
							// The track info task is null, so do nothing.
						}
					}
				});
				break;
			}
		}

		// If the dialog hasn't been created yet...
		if (dialog == null)
		{
			// Delegate creation of the dialog to the superclass.
			dialog = super.onCreateDialog(dialogId);
		}
		else
		{
			// The dialog was created, so do nothing.
		}

		// Return the created dialog.
		return dialog;
	}

	/**
	 * Creates the options menu for the activity.
	 *
	 * @param menu the options menu to create.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Get the menu inflater so that the menu xml can be inflated into an object.
		MenuInflater menuInflater = getMenuInflater();

		// Inflate the options menu XML.
		int menuResourceId = R.menu.audio_list_options_menu;
		menuInflater.inflate(menuResourceId, menu);

		// If the share action is supported in the options...
		if (showShareAction)
		{
			// Get a reference to the share action using the id.
			int shareActionId = R.id.share;
			MenuItem shareAction = menu.findItem(shareActionId);

			// If the share action is defined...
			if (shareAction != null)
			{
				// Always show the share action in the toolbar.
				int showAsActionOptions = MenuItem.SHOW_AS_ACTION_ALWAYS;
				shareAction.setShowAsAction(showAsActionOptions);

				// If the share action is defined...
				if (shareAction != null)
				{
					// Always show the share action in the toolbar.
					showAsActionOptions = MenuItem.SHOW_AS_ACTION_ALWAYS;
					shareAction.setShowAsAction(showAsActionOptions);

					// Set the icon programmatically.
					int resId = R.drawable.ic_share_black_24dp;
					shareAction.setIcon(resId);
				}
			}
			else
			{
				// The share action was not found, so do nothing.
			}
		}
		else
		{
			// The share action should not be shown, so remove it.
			int shareId = R.id.share;
			menu.removeItem(shareId);
		}

		// If the menu should have a refresh action...
		if (needRefreshAction)
		{
			// Get a reference to the refresh menu item.
			int menuId = R.id.refresh;
			// Kept so that showRefreshAction and hideRefreshAction can reach the item later.
			refreshMenuItem = menu.findItem(menuId);

			// If the show progress flag is set...
			if (showProgressWhenReady)
			{
				// Start the animation.
				showRefreshAction();
			}
			else
			{
				// The refresh action should not show the progress animation.
			}
		}
		else
		{
			// Remove the refresh action, since the menu template may describe it, but it may not be used.
			refreshMenuItem = null;
			// Cleared so that the progress helpers fall back to the deferred flag.
			int menuId = R.id.refresh;
			menu.removeItem(menuId);
		}

		// Delegate to the superclass, and return the result.
		boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
		return result;
	}

	@Override
	protected void onDestroy()
	{
    	// Allow the superclass to destroy itself.
    	super.onDestroy();
    	
		// Cancel any track info task.
		if (trackInfoTask != null)
		{
			// Cancelled so that a late result does not try to show a dialog for this destroyed
			// activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		else
		{
			// The track info task is not running, so do nothing.
		}

		// Null out the pending track info item so there is no possibility of leaking.
		pendingTrackInfoItem = null;
		
		// Null out the audio service so there is no possibility of leaking.
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Get the selected item ID.
		int id = item.getItemId();

		// Indicate that no command was handled yet.
		boolean handled = false;

		// Switch using the action id so we can perform the corresponding action.
		switch (id)
		{
			// If the repeat one track option was selected, play the current track over and over...
			case R.id.repeat_mode_single:
			{
				// If there is a playlist...
				if (playlist != null)
				{
					// Set the repeat mode.
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					// There is no playlist.
				}

				break;
			}

			// If the repeat off option was selected, don't repeat any tracks...
			case R.id.repeat_mode_off:
			{
				// If there is a playlist...
				if (playlist != null)
				{
					// Set the repeat mode.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					// There is no playlist.
				}

				break;
			}

			// If the repeat all option was selected, play the playlist over and over...
			case R.id.repeat_mode_all:
			{
				// If there is a playlist...
				if (playlist != null)
				{
					// Set the repeat mode.
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					// There is no playlist.
				}

				break;
			}

			// If the shuffle mode off was selected...
			case R.id.shuffle_mode_off:
			{
				// Set the shuffle mode.
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			}

			// If the shuffle mode on was selected...
			case R.id.shuffle_mode_on:
			{
				// Set the shuffle mode.
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			}

			// If the go to current track option was selected...
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// If the stop icon was selected, stop the playback of the current track.
			case R.id.stop:
			{
				// If the audio service is not null...
				if (audioService != null)
				{
					// Send the audio service intent to stop the current track.
					Intent intent = new Intent(audioService.getStopAction(), null, Audio70997.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// The audio service is not running in this activity, so don't bother sending the request.
				}

				handled = true;
				break;
			}

			// If the refresh icon was selected, refresh the track list of the activity.
			case R.id.refresh:
			{
				// Save the playback position so it can be restored after the refresh.
				savePlaybackPosition();

				// Refresh the playlist.
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// If the share icon was selected, show the share dialog.
			case R.id.share:
			{
				// Get the status text from the label.
				String shareText = "";

				// If the audio service is not null, show the status text.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					// Get and use the current track title.
					String trackTitle = audioService.getNowPlayingText();
					// The service's "no track" placeholder is not shared as a title, but the uri
					// may still be appended below.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}
					else
					{
						// There is no track playing (or no track title), so leave the share text alone.
					}

					// Get the current item.
					AudioItem currentItem = audioService.getCurrentItem();

					// If the url can be shown...
					if (currentItem != null && currentItem.hasShareableUri())
					{
						// If the share text is already started...
						if (shareText.length() > 0)
						{
							// Append a space to separate the url from the title.
							shareText += " ";
						}
						else
						{
							// The share text is empty, so there is no space to add before the url.
						}

						// Worked example: a title "Song" with a shown uri gives the listening_to
						// text for "Song", one space, then the uri.
						shareText += currentItem.uri;
					}
					else
					{
						// The url cannot be shown.
					}
				}
				else
				{
					// If there is a playlist, and a current track in the playlist, get the text for it to share.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						// Get the audio item from the current track in the playlist.
						AudioItem audioItem = playlist.getCurrentItem();

						// Get the string to share.
						shareText = buildNowPlayingText(audioItem);
					}
					else
					{
						// The player is stopped and there is no track in the current activity.
					}
				}

				// If the share text length is 0, then there wasn't anything to share from a track, so get the default string.
				if (shareText.length() == 0)
				{
					// Share the application name instead.
					shareText = getString(R.string.listening_to, AppInfo.getDisplayName(this, appNameId));
				}
				else
				{
					// The share text was defined, so do nothing.
				}

				// Create a share intent.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				// Set the MIME type to text.
				shareIntent.setType("text/plain");

				// Add the status text string as the extra text instance.
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

				// Start the activity.
				startActivity(shareIntent);
				handled = true;
				break;
			}
		}

		// If the action wasn't handled, delegate to the superclass to handle it.
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		// Return whether the item was handled.
		return handled;
	}

	@Override
	protected void onPause()
	{
		// Allow the superclass to pause.
		super.onPause();

		// Save the playback position.
		savePlaybackPosition();

		// The instance is not being retained.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		// Call the superclass to prepare the dialog too.
		super.onPrepareDialog(dialogId, dialog);

		// Switch on the dialog id.
		switch (dialogId)
		{
			// If the dialog is the track info dialog...
			case 2:
			{
				// If track info is being shown and its view exists...
				if (showingTrackInfo && trackInfoView != null)
				{
					// Update the information in the dialog.
					int viewId = R.id.title_text;
					// Each section below hides its heading, line and text together when its field
					// is empty, so a missing value leaves no blank row.
					TextView textView = (TextView)trackInfoView.findViewById(viewId);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							String text = getString(R.string.track_has_no_title);
							textView.setText(text);
						}
					}
					else
					{
						// The track info does not have a title field.
					}

					// Update the artist in the dialog.
					viewId = R.id.artist_heading;
					View heading = trackInfoView.findViewById(viewId);
					viewId = R.id.artist_line;
					View line = trackInfoView.findViewById(viewId);
					viewId = R.id.artist_text;
					TextView sectionText = (TextView)trackInfoView.findViewById(viewId);                    
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						
						if (sectionText != null)
						{
							sectionText.setText(trackInfoArtist);
							sectionText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}                    

						if (sectionText != null)
						{
							sectionText.setVisibility(View.GONE);
						}
					}

					// Update the album in the dialog.
					viewId = R.id.album_heading;
					heading = trackInfoView.findViewById(viewId);
					viewId = R.id.album_line;
					line = trackInfoView.findViewById(viewId);
					viewId = R.id.album_text;
					sectionText = (TextView)trackInfoView.findViewById(viewId);                    
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						
						if (sectionText != null)
						{
							sectionText.setText(trackInfoAlbum);
							sectionText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}                    

						if (sectionText != null)
						{
							sectionText.setVisibility(View.GONE);
						}
					}
					
					// Update the year in the dialog.
					viewId = R.id.year_heading;
					heading = trackInfoView.findViewById(viewId);
					viewId = R.id.year_line;
					line = trackInfoView.findViewById(viewId);
					viewId = R.id.year_text;
					sectionText = (TextView)trackInfoView.findViewById(viewId);                    
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						
						if (sectionText != null)
						{
							sectionText.setText(trackInfoYear);
							sectionText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}                    

						if (sectionText != null)
						{
							sectionText.setVisibility(View.GONE);
						}
					}                    
					
					// Update the shoutcast metadata in the dialog.
					viewId = R.id.shoutcast_heading;
					heading = trackInfoView.findViewById(viewId);
					viewId = R.id.shoutcast_line;
					line = trackInfoView.findViewById(viewId);
					viewId = R.id.shoutcast_text;
					sectionText = (TextView)trackInfoView.findViewById(viewId);                    
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						
						if (sectionText != null)
						{
							sectionText.setText(trackInfoShoutcast);
							sectionText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}                    

						if (sectionText != null)
						{
							sectionText.setVisibility(View.GONE);
						}
					}                    
					
					// Update the description in the dialog.
					viewId = R.id.description_heading;
					heading = trackInfoView.findViewById(viewId);
					viewId = R.id.description_line;
					line = trackInfoView.findViewById(viewId);
					viewId = R.id.description_text;
					sectionText = (TextView)trackInfoView.findViewById(viewId);                    
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						
						if (sectionText != null)
						{
							sectionText.setText(trackInfoDescription);
							sectionText.setVisibility(View.VISIBLE);
							
							// Restore the scroll position of the dialog.
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Post the scroll so that it happens after layout.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										// The scroll is posted so that it happens after the new
										// text is laid out. It is restored only when a description
										// is shown, using trackInfoScrollY from saved state, or 0
										// for a fresh dialog.
										scrollView.scrollTo(0, trackInfoScrollY);
									}                    
								});
							}
							else
							{
								// The scroll view is not defined, so do nothing.
							}
						}
						else
						{
							// The text view for the description is not defined, so do nothing.
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}                    

						if (sectionText != null)
						{
							sectionText.setVisibility(View.GONE);
						}
					}
				}
				else
				{
					// The dialog is not currently showing track info, so do nothing.
				}

				break;
			}
			case 3:
			{
				// If the track info item is defined...
				if (pendingTrackInfoItem != null)
				{
					// Get the item.
					AudioItem item = pendingTrackInfoItem;

					// If the item is live...
					if (item.trackType.isLiveStream())
					{
						// If the uri is new...
						if (isNewHtml(item.uri))
						{
							pendingTrackInfoItem = item;

							// Create a listener for the metadata task.
							TrackInfoTask.TrackInfoResultListener listener = new Audio70997MetadataListener(this, item);

							// Create the metadata task and set the track info task to it.
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
							// trackInfoTask is kept so that cancelling the progress dialog or
							// onDestroy can cancel the fetch. showTrackInfo clears it when the
							// result arrives.
							trackInfoTask = task;
							String[] params = new String[1];
							params[0] = item.uri;
							task.execute(params);
						}
						else
						{
							// The uri had no usable metadata before, so show the track info without it.
							StreamMetadata result = StreamMetadata.empty();
							AudioItem trackInfoTrack = item;
							showTrackInfo(trackInfoTrack, result);
						}
					}
					else
					{
						// If the item is an asset...
						if (item.isAsset())
						{
							// Create a listener for the metadata task.
							TrackInfoTask.TrackInfoResultListener listener = new Audio70997TrackInfoListener(this, item);

							// Create the metadata task and set the track info task to it.
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;

							try
							{
								// Open the asset descriptor of the track item, being sure to include the subfolder of the playlist in the path.
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								String filePath;
								if (folder != null && !"".equals(folder))
								{
									// Worked example: folder "audio" and uri "a.mp3" open
									// "audio/a.mp3". With a null or empty folder the uri is opened
									// as is.
									filePath = folder + "/" + uri;
								}
								else
								{
									filePath = uri;
								}

								AssetFileDescriptor descriptor = getAssets().openFd(filePath);

								// Start the task using the asset argument.
								AssetFileDescriptor[] params = new AssetFileDescriptor[1];
								params[0] = descriptor;
								task.execute(params);
							}
							catch (IOException e)
							{
								// On failure the state is cleared before the post, so the progress
								// dialog is removed and a later request starts afresh.
								e.printStackTrace();

								// Indicate that we are no longer retrieving the metadata.
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								// Show the track info without metadata.
								if (handler != null)
								{
									handler.post(new Audio70997ShowInfoRunnable(this, item));
								}
								else
								{
									// The handler is not available.
								} 
							}
						}
						else
						{
							// Create a listener for the metadata task.
							TrackInfoTask.TrackInfoResultListener listener = new Audio70997TrackInfoListener(this, item);

							// Create the metadata task and set the track info task to it.
							RemoteMetadataTask task = new RemoteMetadataTask(listener);
							trackInfoTask = task;

							// Start the task using the remote file name as an argument.
							String[] params = new String[1];
							params[0] = item.uri;
							task.execute(params);
						}
					}
				}
				else
				{
					// Show an error indicating we couldn't get metadata.
					if (handler != null)
					{
						// Without a pending item, for example after recreation with nothing saved,
						// the progress dialog closes with the generic message.
						handler.post(new Audio70997ErrorRunnable(this));
					}
					else
					{
						// The handler is not available.
					} 
				}

				break;
			}
		}
	}

	/**
	 * Checks the current shuffle and repeat modes in the options menu.
	 *
	 * @param menu - the menu to prepare.
	 * @return the result of the superclass.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Prepare the shuffle mode menu.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				// Get the current shuffle mode.
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				int shuffleId;
				if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL)
				{
					shuffleId = R.id.shuffle_mode_off;
				}
				else
				{
					shuffleId = R.id.shuffle_mode_on;
				}

				// Search for the shuffle menu item, and set it to be checked.
				shuffleItem = shuffleMenu.findItem(shuffleId);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}

		// Prepare the repeat mode menu.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				// Get the current repeat mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId;

				// Switch on the repeat mode.
				switch (repeatMode)
				{
					// If the repeat mode is off...
					case OFF:
					{
						repeatId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						repeatId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						repeatId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						repeatId = R.id.repeat_mode_off;
						break;
					}
				}

				// Search for the repeat menu item, and set it to be checked.
				repeatItem = repeatMenu.findItem(repeatId);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}

		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// If the permission request was for the notification sound...
			case 2:
			{
				// If the grant results contain a result and the permission was granted...
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Set the track as the notification sound.
					int trackIndex = pendingTrackIndex;
					int soundSelectionResult = 2;
					setTrackAsSound(trackIndex, soundSelectionResult);
				}
				else
				{
					// The permission was denied, so do nothing.
				}

				break;
			}
			case 1:
			{
				// If the grant results contain a result and the permission was granted...
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Set the track as the ringtone.
					int trackIndex = pendingTrackIndex;
					int soundSelectionResult = 1;
					setTrackAsSound(trackIndex, soundSelectionResult);
				}
				else
				{
					// The permission was denied, so do nothing.
				}

				break;
			}
			case 3:
			{
				// If the grant results for the permission contains a result and the permission was granted...
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Set the track as a sound using the alarm sound option.
					int trackIndex = pendingTrackIndex;
					// The alarm uses sound type 4 although its request code is 3, the same mapping
					// as in setTrackAsSoundWithPermission.
					int soundSelectionResult = 4;
					setTrackAsSound(trackIndex, soundSelectionResult);
				}
				else
				{
					// The permission was denied, so do nothing.
				}

				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Clear the pending permission request and the pending track index.
		pendingPermissionRequest = -1;
		// Both pending values are cleared after every result, whether granted, denied or
		// unrelated. A later return from the write settings screen therefore cannot replay a stale
		// request.
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		// Allow the superclass to restart.
		super.onRestart();

		// If the playlist is expandable...
		if (playlistExpandable)
		{
			// Refresh the ads.
			AdManager.refreshAds();
			// Only EXPANDED and SAVED trigger work here. Other states are reported later through
			// PlaylistManagerReceiver.
			PlaylistStatus status = Audio70997_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				// If the playlist was saved...
				if (status == PlaylistStatus.SAVED)
				{
					// 86,400,000 ms, the same one-day limit used in onCreate.
					long maxAge24Hours = 24 * 60 * 60 * 1000;
					loadPlaylist(maxAge24Hours);
				}
				else
				{
					// The playlist is either in the process of saving or expanding. Nothing to do in here, since the broadcast receiver will let us know when the playlist is available.
				}
			}
		}
		else
		{
			// The playlist is not expandable.
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Allow the superclass to restore the instance.
		super.onRestoreInstanceState(savedInstanceState);

		// Nothing to restore here, since the state is restored in onCreate.
	}

	@Override
	protected void onResume()
	{
		// Let the superclass resume.
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set the field indicating that the instance is being retained.
		retainingInstance = true;

		// Return the object.
		Object result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle saveState)
	{
		// Allow the superclass to save the instance state.
		super.onSaveInstanceState(saveState);

		// Save any track info state.
		if (pendingTrackInfoItem != null)
		{
			// Every key written here is read back with the same literal in onCreate, LastBad7Html
			// included. Renaming one side loses that value after recreation.
			saveState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		else
		{
			// Nothing to save, since we don't have a pending track.
		}

		saveState.putString("LastBad7Html", lastBadHtml);
		saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// If we are showing track info...
		if (showingTrackInfo && trackInfoView != null)
		{
			// Get the scroll y state and store it.
			int viewId = R.id.scrollview;
			View scrollView = trackInfoView.findViewById(viewId);
			if (scrollView != null)
			{
				// The scroll position is captured only while the dialog is showing. Otherwise no
				// value is written and onCreate restores 0.
				trackInfoScrollY = scrollView.getScrollY();
				saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
			else
			{
				// The scroll view is not defined, so do nothing.
			}
		}
		else
		{
			// We're not showing track info.
		}

		saveState.putString("TrackInfoTitle", trackInfoTitle);
		saveState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveState.putString("TrackInfoArtist", trackInfoArtist);
		saveState.putString("TrackInfoYear", trackInfoYear);
		saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the progress control settings.
		saveState.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
		saveState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text.
		saveState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Reinitialize the player type, so any updates made in preference are applied.
		Context context = this;
		playerType = PodcastPreferences.getPlayerType(context);

		// If the service is not bound...
		if (!serviceBound && !bindRequested)
		{
			// Set before bindService, so a second onStart before onServiceConnected does not bind
			// twice. onStop resets it after unbinding.
			bindRequested = true;

			// Start the service.
			Intent startIntent = new Intent("com.calteto.maroc.fm.audio.action.START", null, this, AudioService.class);

			// Add the player type to the start intent.
			startIntent.putExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);

			// Bind using the start intent so that the service is started if necessary.
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// If the audio service receiver is not registered...
		if (audioServiceReceiver == null)
		{
			// Register the audio service receiver.
			String action = "com.calteto.maroc.fm.broadcast.STATE_CHANGED";
			IntentFilter filter = new IntentFilter(action);
			filter.addAction("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calteto.maroc.fm.broadcast.POSITION_CHANGED");
			filter.addAction("com.calteto.maroc.fm.broadcast.TRACK_CHANGED");
			filter.addAction("com.calteto.maroc.fm.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				// Receivers are created and registered here, then unregistered and nulled in
				// onStop. The null field is what lets the next onStart register them again.
				registerReceiver(audioServiceReceiver, filter);
			}
			else
			{
				// Couldn't create receiver.
			}
		}
		else
		{
			// The audio service receiver is already registered.
		}

		// If the ringtone receiver is not registered...
		if (ringtoneReceiver == null)
		{
			// Register the ringtone service receiver.
			String action = "com.calteto.maroc.fm.SetRingtoneService.RINGTONE_SET";
			IntentFilter filter = new IntentFilter(action);
			filter.addAction("com.calteto.maroc.fm.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
			else
			{
				// Couldn't create receiver.
			}
		}
		else
		{
			// The ringtone receiver is already registered.
		}

		// If the playlist receiver is not registered...
		if (playlistReceiver == null)
		{
			// Register the playlist receiver for all of the actions that the playlist manager will report.
			String action = "com.calteto.maroc.fm.Audio70997.PlaylistManager.broadcast.PLAYLIST_LOADED";
			IntentFilter filter = new IntentFilter(action);
			filter.addAction("com.calteto.maroc.fm.Audio70997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calteto.maroc.fm.Audio70997.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calteto.maroc.fm.Audio70997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calteto.maroc.fm.Audio70997.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
			else
			{
				// Couldn't create receiver.
			}
		}
		else
		{
			// The playlist receiver is already registered.
		}

		// Update the seekbar and associated indicators.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		// Allow the superclass to stop the activity.
		super.onStop();

		// If the playlist is expandable and we aren't saving or expanding a playlist...
		if (playlistExpandable && !Audio70997_PlaylistManager.isSavingOrExpanding(this))
		{
			// Tell the playlist manager to save the playlist.
			savePlaylist();
		}

		// Cancel the cache sync task and set the reference to null.
		if (cacheSyncTask != null)
		{
			// Cancelled so that the task stops reading activity fields at its next per-track
			// check.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		else
		{
			// The task is already null, so do nothing.
		}

		// If the service is bound or a bind is still pending...
		if (serviceBound || bindRequested)
		{
			// Unbind from the service.
			unbindService(playerConnection);
			// Both flags are reset, so the next onStart binds again.
			serviceBound = false;
			bindRequested = false;
		}
		else
		{
			// The service is already unbound.
		}
		unbindService(cacheConnection);

		// If the audio service receiver is defined...
		if (audioServiceReceiver != null)
		{
			// Unregister the audio service receiver.
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		else
		{
			// The audio service receiver has already been unregistered.
		}

		// If the ringtone receiver is defined...
		if (ringtoneReceiver != null)
		{
			// Unregister the ringtone receiver.
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		else
		{
			// The ringtone receiver has already been unregistered.
		}

		// If the playlist receiver is defined...
		if (playlistReceiver != null)
		{
			// Unregister the playlist receiver.
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		else
		{
			// The playlist receiver has already been unregistered.
		}

		// Release our views so that there are no stale references.
		titleView = null;
		// Nulling seekBar ends the progressUpdater loop; updateSeekBar looks the view up again on
		// the next start.
		seekBar = null;

		// Stop blinking the time and leave it visible.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Hide the refresh action.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor)
	{
		// If the toolbar color is set...
		if (toolbarColor != -1)
		{
			// Apply the toolbar color to the play control background and save it.
			this.toolbarColor = toolbarColor;
			// The control bar is recoloured only for a real toolbar colour, where -1 means none.
			// applyColorScheme below receives the parameter primaryColor, which shadows the field
			// of the same name.
			int layoutId = R.id.music_controls;
			LinearLayout musicControlLayout = (LinearLayout)findViewById(layoutId);
			if (musicControlLayout != null)
			{
				musicControlLayout.setBackgroundColor(this.toolbarColor);
			}
			else
			{
				// The music control layout is not defined, so do nothing.
			}
		}
		else
		{
			// The toolbar color is not set, so do nothing.
		}

		// Apply the color scheme using the calculated primary color.
		applyColorScheme(primaryColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Set the content view from the layout.
		int layoutId = R.layout.audio_main;
		setContentView(layoutId);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Neither result of the ringtone service needs handling here.
			String action = intent.getAction();
			if (!"com.calteto.maroc.fm.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.calteto.maroc.fm.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the action from the intent so we can process it properly.
			String action = intent.getAction();

			// If the request was to load the playlist...
			if ("com.calteto.maroc.fm.Audio70997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// If the audio service has no playlist or is playing this activity's playlist...
				boolean audioSourceSame = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));

				// Get the current repeat/shuffle modes on the playlist so they can be reapplied.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes are read before playlist is replaced, so the fallbacks inside
				// getRepeatMode and getShuffleMode see the old playlist, and the stored
				// preferences override whatever modes the loaded file carried. audioSourceSame
				// above is computed against the old playlist for the same reason.
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();

				// Get the playlist from the playlist manager.
				Playlist newPlaylist = Audio70997_PlaylistManager.getCurrentPlaylist();

				// If the playlist is defined...
				if (newPlaylist != null)
				{
					// Set the playlist from the created list.
					playlist = newPlaylist;

					// Update the repeat and shuffle mode in the new list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The playlist field already holds the new list here, so applyPlaylist
					// compares the service playlist against it. When the service playlist neither
					// matches nor isSameAs the new one, applyPlaylist returns and the service is
					// left alone. Otherwise it moves the new list's current index onto the
					// service's track (by item, then by uri), copies the playback state and hands
					// the list over.
					applyPlaylist(playlist);

					// Refresh the track list.
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the playlist in this application.
					savePlaylist();

					// If the audio service was playing this playlist...
					if (audioSourceSame)
					{
						// Update the playlist in the audio service.
						audioService.setPlaylist(playlist);
						// The new instance goes to the service only when it held no playlist or
						// one equal to the old list. Another playlist keeps playing untouched.
						audioService.resumePosition = 0;
					}
					else
					{
						// The audio service was not playing this playlist, so don't set the state in the audio service.
					}

					updateSeekBar();

			        // If the audio service is defined, playing this playlist and paused...
			        if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			        {
		        		// If there is a blinker...
		        		if (blinker != null)
		        		{
		        			// Update the blink state so it will begin blinking.
		        			blinker.start();
		        		}
		        		else
		        		{
		        			// There is no blinker.
		        		}
			        }
			        else
			        {
			        	// Nothing is paused.
			        }
				}
				else
				{
					// null playlist.
				}
			}
			else
			{
				// If the playlist was not loaded previously...
				if ("com.calteto.maroc.fm.Audio70997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					// Expand the playlist.
					expandPlaylist();
				}
				else
				{
					// If we expanded the playlist...
					if ("com.calteto.maroc.fm.Audio70997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
					{
						// If the audio service has no playlist or is playing this activity's playlist...
						boolean audioSourceSame = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));

						// Get the current repeat/shuffle modes on the playlist so they can be reapplied.
						Playlist.RepeatMode repeatMode = getRepeatMode();
						Playlist.PlaybackOrder shuffleMode = getShuffleMode();

						// Get the newly expanded playlist from the playlist manager.
						Playlist newPlaylist = Audio70997_PlaylistManager.getCurrentPlaylist();

						// If the playlist is defined...
						if (newPlaylist != null)
						{
							// Set the playlist from the expanded list.
							playlist = newPlaylist;

							// Update the repeat and shuffle mode in the new list.
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;

							applyPlaylist(playlist);

							// Refresh the track list.
							refreshTrackList();
							updateShuffleIcon(getShuffleMode());
							updateRepeatIcon(getRepeatMode());

							// If the audio service was playing this playlist...
							if (audioSourceSame)
							{
								// Update the playlist in the audio service.
								audioService.setPlaylist(playlist);
								audioService.resumePosition = 0;
							}
							else
							{
								// The audio service was not playing this playlist, so don't set the state in the audio service.
							}
						}
						else
						{
							// null playlist.
						}

						// Hide any "refreshing with animation" indicator.
						hideRefreshAction();
					}
					else
					{
						// If the playlist was saved after being loaded or expanded...
						if ("com.calteto.maroc.fm.Audio70997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
						{
							// Do nothing for right now.
						}
						else
						{
							// If the action is error...
							if ("com.calteto.maroc.fm.Audio70997.PlaylistManager.broadcast.ERROR".equals(action))
							{
								// Get the status from the broadcast.
								String statusText = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS");

								// If the status is defined...
								if (statusText != null)
								{
									// Switch using the status text.
									PlaylistStatus status = PlaylistStatus.valueOf(statusText);
									// valueOf throws for an unknown status name. Only
									// ERROR_EXPANDING needs a reaction; every other status falls
									// through.
									switch (status)
									{
										// If there was an error while expanding...
										case ERROR_EXPANDING:
										{
											// Stop showing the "refreshing" action if it was showing.
											hideRefreshAction();
											break;
										}
									}
								}
								else
								{
									// There is no status in the broadcast.
								}
							}
							else
							{
								// This is an action we don't know how to handle.
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Cache broadcasts need no handling here.
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the action from the receiver.
			String action = intent.getAction();

			// If the player is presently playing this playlist...
			if (isPlayingThisPlaylist())
			{
				// If the action is state change...
				if ("com.calteto.maroc.fm.broadcast.STATE_CHANGED".equals(action))
				{
					// Get the new state of the player.
					String stateText = intent.getStringExtra("com.calteto.maroc.fm.extra.STATE");
					intent.getIntExtra("com.calteto.maroc.fm.extra.PLAYER_TYPE", 0);

					// Switch on the state text.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
					// The STATE extra must be present, because Enum.valueOf with a null name
					// throws NullPointerException.
					switch (state)
					{
						// If the player is preparing, show the new track.
						case Preparing:
						{
							// If the audio service is not null...
							if (audioService != null)
							{
								// Set the title now.
								String title = audioService.getNowPlayingText();
								setTitleText(title);
							}
							else
							{
								// The audio service is not yet available, so don't try to get the track title now.
							}

							// Show the pause button.
							updatePlayPauseButtons(true);

							// If there is a blinker and the text view is defined...
							if (blinker != null && currentTimeView != null)
							{
								// Update the blink state so it won't blink, and force the text view to be visible.
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							else
							{
								// Either the blinker or the current time text view is not defined, so do nothing.
							}

							// Reset the seek bar so that it is blank.
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							else
							{
								// The seek bar view might not exist.
							}

							// Set the current time back to 0:00.
							setCurrentTimeText("0:00");
							break;
						}

						// If the player has stopped, reset the controls.
						case Stopped:
						{
							if (seekBar == null)
							{
								int viewId = R.id.seekbar;
								View view = findViewById(viewId);
								seekBar = (SeekBar)view;
							}
							else
							{
								// The seek bar is defined, so we don't have to requery it.
							}

							if (seekBar != null)
							{
								// Set the progress on the seek bar to 0 since we're stopped.
								seekBar.setProgress(0);
							}
							else
							{
								// The seek bar view might not exist.
							}

							// Set the current time to 0:00.
							setCurrentTimeText("0:00");

							// Show the play button.
							updatePlayPauseButtons(false);

							// If there is a blinker and the text view is defined...
							if (blinker != null && currentTimeView != null)
							{
								// Update the blink state so it won't blink, and force the text view to be visible.
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							else
							{
								// Either the blinker or the current time text view is not defined, so do nothing.
							}

							// If the set status text is defined and not equal to "No track", clear it.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTitleText("");
							}
							break;
						}

						// If the player is playing, enable the pause button.
						case Playing:
						{
							// Update the seek bar whenever the playing state changes so that it doesn't get stuck.
							updateSeekBar();

							// Show the pause button.
							updatePlayPauseButtons(true);

							// If there is a blinker and the text view is defined...
							if (blinker != null && currentTimeView != null)
							{
								// Update the blink state so it won't blink, and force the text view to be visible.
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							else
							{
								// Either the blinker or the current time text view is not defined, so do nothing.
							}

							break;
						}

						// If the player is paused, show the play button.
						case Paused:
						{
							// Show the play button.
							updatePlayPauseButtons(false);

							// If there is a blinker...
							if (blinker != null)
							{
								// Update the blink state so it will begin blinking.
								blinker.start();
							}
							else
							{
								// There is no blinker.
							}

							break;
						}
					}

					// Update the status of the items being played.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						// Every state change redraws the whole list, so the row icons follow the
						// service.
						adapter.notifyDataSetChanged();
					}
					else
					{
						// Couldn't notify adapter.
					}
				}
				else
				{
					// If the action is position changed...
					if ("com.calteto.maroc.fm.broadcast.POSITION_CHANGED".equals(action))
					{
						// If the seek bar is not null, update the progress.
						if (seekBar != null)
						{
							// Get the position from the intent.
							int seekPosition = intent.getIntExtra("com.calteto.maroc.fm.extra.SEEK_POSITION", 0);

							// Update the seekbar position and the current time text.
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
						}
						else
						{
							// The progress can't be updated, because no seek bar exists.
						}
					}
					else
					{
						// If the action is for the now playing text...
						if ("com.calteto.maroc.fm.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
						{
							// Get the now playing text from the service and display it in the title.
							String text = intent.getStringExtra("com.calteto.maroc.fm.extra.NOW_PLAYING_TEXT");
							if (text != null && text.length() != 0)
							{
								// If the audio service is stopped and the status text is not "No track", clear the text.
								if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
								{
									// A stopped service with a custom status text blanks the title
									// instead of showing stale metadata.
									text = "";
								}
							}
							else
							{
								// Empty or missing text shows the "no track" string, which the
								// Stopped handling and the share action compare against.
								text = getString(R.string.no_track);
							}

							// Show the metadata in the title.
							setTitleText(text);
						}
						else
						{
							// If the track changed...
							if ("com.calteto.maroc.fm.broadcast.TRACK_CHANGED".equals(action))
							{
								// Nothing to do for a track change.
							}
							else
							{
								// If the action is error...
								if ("com.calteto.maroc.fm.broadcast.ERROR".equals(action))
								{
									// Get the error text from the audio service.
									String errorMessage = intent.getStringExtra("com.calteto.maroc.fm.extra.ERROR_MESSAGE");

									// If there is an error message...
									if (errorMessage != null)
									{
										// Show the error text on the status bar.
										setTitleText(errorMessage);
									}
									else
									{
										// For some reason there is no error message, so do nothing.
									}
								}
								else
								{
									// This is an unknown action, so just ignore it.
								}
							}
						}
					}
				}
			}
			else
			{
				// The audio service is not playing this playlist right now, so do nothing.
			}
		}
	}

	/**
	 * The activity field must be assigned before execute. doInBackground dereferences it and reads
	 * the activity's playlist and services off the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio70997 activity;
		
		@Override
		protected final void onCancelled()
		{
			// The cache sync task was cancelled, so do nothing.
		}

		@Override
		protected final Object doInBackground(Object[] unused)
		{
			// Indicate that the track list may have changed.
			boolean changed = false;
			Playlist playlist = activity.playlist;

			// If the playlist is set and the cache service is not null...
			if (playlist != null && activity.cacheService != null)
			{
				// Get the cache policies.
				boolean keepCached = CachePolicy.isStorageAvailable();
				boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();

				// If the audio service is not null...
				if (activity.audioService != null)
				{
					// Check to see if the service is playing this activity's playlist first.
					boolean playlistSame = playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());

					// If the audio service is playing this playlist, then get the current track being played in the service, otherwise use an empty audio item.
					AudioItem currentItem = AudioItem.empty();
					// While another playlist is in the service, currentItem stays the empty item
					// and playlistSame is false, so the playback-state branch below is skipped for
					// every track.
					if (playlistSame)
					{
						// Get the item from the service.
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						// Use an empty audio item for the current item of the playlist (since another playlist is playing in the service).
					}

					// Loop through the playlist, updating the cache state of each track.
					int trackCount = playlist.size();
					for (int position = 0; position < trackCount; position++)
					{
						// If we have not been asked to stop this operation...
						if (!isCancelled())
						{
							// Get the uri of the track from the item.
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								// Get the uri from the audio item.
								String uri = audioItem.uri;

								// See if the track is the same as the track being played.
								boolean sameTrack = audioItem.isSameTrack(currentItem);

								// If the cache contains the uri...
								if (activity.cacheService.containsItem(uri))
								{
									// Check to see if the cache should be deleted.
									CacheItem cacheItem = activity.cacheService.getItem(uri);
									// An auto-delete item keeps its flag only when keepCached is
									// on and its file still exists in the cache. Otherwise the
									// flag is cleared.
									if (cacheItem.downloaded && !(keepCached && isCachedFile(activity, uri)))
									{
										// Clear the flag of the item.
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
									else
									{
										// Leave the file cached.
									}

									// Get the current state of the item.
									CacheItem.CacheItemState state = cacheItem.state;

									// If downloads are allowed and the current state is enqueued...
									if (downloadQueued && state == CacheItem.CacheItemState.QUEUED)
									{
										// If the track can be downloaded and is not live...
										if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
										{
											// Start downloading the track.
											activity.cacheService.download(audioItem.uri, false, false);
										}
										else
										{
											// The track cannot be downloaded, so leave it alone.
										}
									}
									else
									{
										// If the audio item is playing or streaming...
										if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
										{
											// If the item is not the current track...
											if (!playlistSame || !sameTrack)
											{
												// Mark the item as stopped, since it doesn't match the current track.
												activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
												// Any row still marked playing or streaming that is
												// not the service's current track is reset to
												// STOPPED.
												changed = true;
											}
											else
											{
												// We're playing this track, so don't change the state.
											}
										}
										else
										{
											// We should not override this track state.
										}
									}
								}
								else
								{
									// The cache item cannot be found.
								}

								// If the playlist is the same as the one being played...
								if (playlistSame)
								{
									// If the track is the same as the current item...
									if (sameTrack)
									{
										// If the audio service is playing...
										if (activity.audioService.isPlaying())
										{
											// If the audio service is streaming...
											if (activity.audioService.isStreaming())
											{
												// Show the item as streaming.
												activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
												// The current track's row follows the service:
												// STREAMING or PLAYING while playing, PAUSED while
												// paused, and left unchanged when stopped.
												changed = true;
											}
											else
											{
												// Show the item as playing.
												activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
												changed = true;
											}
										}
										else
										{
											// If the audio service is paused...
											if (activity.audioService.isPaused())
											{
												// Show the item in the paused state.
												activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
												changed = true;
											}
											else
											{
												// Don't change the state of the item.
											}
										}
									}
									else
									{
										// The audio service's item is not the item being evaluated, so do nothing.
									}
								}
								else
								{
									// The audio service is not playing this playlist, so don't worry about it.
								}
							}
						}
						else
						{
							// The task was canceled.
							break;
						}
					}
				}
				else
				{
					// The audio service is not bound, so only clear the flags.
					int trackCount = playlist.size();
					// Without a service, only the auto-delete flags are reconciled and playback
					// states stay as stored.
					for (int position = 0; position < trackCount; position++)
					{
						// If we have not been asked to stop this operation...
						if (!isCancelled())
						{
							// Get the uri of the track from the item.
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								// Get the uri from the audio item.
								String uri = audioItem.uri;

								// If the cache contains the uri...
								if (activity.cacheService.containsItem(uri))
								{
									// Check to see if the cache should be deleted.
									CacheItem cacheItem = activity.cacheService.getItem(uri);
									if (cacheItem.downloaded && !(keepCached && isCachedFile(activity, uri)))
									{
										// Clear the flag of the item.
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
									else
									{
										// Leave the file cached.
									}
								}
								else
								{
									// The cache item cannot be found.
								}
							}
						}
						else
						{
							// The task was canceled.
							break;
						}
					}
				}
			}
			else
			{
				// If there is no playlist or no cache service, there is nothing to do.
			}

			// The Boolean result tells onPostExecute whether the list needs a redraw.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object resultObject)
		{
			// Get the result from the object.
			Boolean changedObject = (Boolean)resultObject;

			// If the task was not canceled and something changed...
			if (!isCancelled() && changedObject.booleanValue() && activity.trackList != null)
			{
				// Notify the adapter that it should refresh list.
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				// The cancelled check also covers a cancel that lands after doInBackground has
				// returned.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				else
				{
					// There is no adapter.
				}
			}
			else
			{
				// Either the task was cancelled or nothing changed.
			}
		}
	}
}
