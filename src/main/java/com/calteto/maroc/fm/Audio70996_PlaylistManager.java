/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the step by intent action, and reports each outcome as a broadcast carrying the
 * filename, playlist id or status name. The loaded or expanded playlist is kept in a static field
 * that other components read and replace through the static accessors. The status of the latest
 * step is written to a private preferences file, so getStatus and the status helpers can answer
 * from any component. A cancel request is handled on the main thread in onStartCommand: it marks
 * the running loader or expander cancelled and sets a flag the worker checks once its step
 * returns, then stops the service.
 */
package com.calteto.maroc.fm;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves the current {@link Playlist} and reports the outcome through broadcasts.
 * The last status is kept in shared preferences.
 */
public class Audio70996_PlaylistManager extends IntentService {
	/**
	 * Actions handled by onHandleIntent; ACTION_CANCEL takes effect in onStartCommand so it can
	 * reach a step the worker is still running.
	 */
	static final String ACTION_LOAD = "com.calteto.maroc.fm.Audio70996.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.calteto.maroc.fm.Audio70996.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.calteto.maroc.fm.Audio70996.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.calteto.maroc.fm.Audio70996.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.calteto.maroc.fm.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.calteto.maroc.fm.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.calteto.maroc.fm.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.calteto.maroc.fm.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.calteto.maroc.fm.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calteto.maroc.fm.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.calteto.maroc.fm.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.calteto.maroc.fm.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calteto.maroc.fm.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcasts go out with CATEGORY_DEFAULT; LOADED and SAVED carry EXTRA_FILENAME, EXPANDED
	 * carries EXTRA_PLAYLIST_ID, and NOT_LOADED and ERROR also carry EXTRA_STATUS.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.calteto.maroc.fm.Audio70996.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calteto.maroc.fm.Audio70996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.calteto.maroc.fm.Audio70996.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.calteto.maroc.fm.Audio70996.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_ERROR = "com.calteto.maroc.fm.Audio70996.PlaylistManager.broadcast.ERROR";

	/**
	 * Private preferences file whose STATUS key is written by setStatus and read by getStatus.
	 */
	static final String PLAYLIST_MANAGER_PREFERENCE_FILE = "com.calteto.maroc.fm.Audio70996.PlaylistManager";

	static final String PLAYLIST_MANAGER_STATUS = "STATUS";

	/**
	 * Loader and expander of the current step; volatile because onStartCommand and onDestroy on
	 * the main thread cancel them while the worker uses them.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and not cleared in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status set; it supplies the status extra of broadcasts and guides
	 * onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Playlist shared by all callers in the process; besides setCurrentPlaylist it is replaced
	 * only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Reads the persisted status, so it answers even when the service is not running; with no
	 * stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PLAYLIST_MANAGER_STATUS)) {
				// valueOf accepts the stored text because setStatus writes only enum names.
				status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN
						.name()));
			}
		}
		return status;
	}

	/**
	 * These helpers reflect only the last stored status, not whether a service instance is alive.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public Audio70996_PlaylistManager() {
		super("Audio70996_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; any other read or write still running is marked
		// cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isReading() || store.isWriting()))
			store.loadState = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Only an expander still fetching or merging is cancelled.
		if (expander != null && (expander.isFetching() || expander.isMerging())) expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while the worker may be busy in onHandleIntent, so these
				// volatile writes are how the running step learns of the cancel.
				cancelled = true;
				if (store != null) store.loadState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist result = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before any check so getStatus reports LOADING while the file is read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist up to 86,400,000 ms (24 hours) old is accepted;
				// zero or a negative value turns the age check off in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename != null && !"".equals(filename)) {
					result = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result: a playlist read before the cancel took
					// effect is dropped and an error is broadcast instead.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status stays FRESH, as set by loadPlaylist.
							currentPlaylist = result;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);

						}
					} else {
						// No playlist and no cancel: the status extra gives the reason, such as
						// STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the header read
						// failed without throwing.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename is reported as a load error without reading
					// anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so a setCurrentPlaylist call from another thread
				// during expansion does not change which playlist is expanded.
				final Playlist current = currentPlaylist;
				if (current != null) {
					final String currentPlaylistId = current.playlistId;

					// A missing resource extra leaves id 0, which is passed unchecked to
					// getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename with the save extra true
					// still reaches savePlaylist, which reports ERROR_SAVING.
					final boolean toSave = "".equals(filename) ? false : intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

					// Catches only a cancel that arrived before expansion starts, and returns
					// without building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.playlistId);
						return;
					} else {
						result = current != null ? expandPlaylist(current, filesResId, titlesResId,
								descriptionsResId, trackTypesResId) : null;
					}
					// A cancel during expansion reaches the expander through onStartCommand; any
					// result it produced is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (result != null) {
						// The shared playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the expanded one.
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.playlistId);
							sendBroadcast(broadcast);
						}

						// Runs after the EXPANDED broadcast, so receivers get that first and then
						// SAVED or ERROR.
						if (toSave) savePlaylist(result, filename);
					} else {
						// Reached when expansion returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// No current playlist: the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current right now; a null playlist or missing
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Reads the header, then builds the playlist only if its timestamp passes the age check.
	 * Example: a header stamped 10 hours ago gives an age of 36,000,000 ms, under the default
	 * 86,400,000, so FRESH; a future timestamp gives a negative age and STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Kept in the field so a cancel or onDestroy can reach this loader.
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Taken before the read, so the read's own duration does not add to the age.
				final long now = System.currentTimeMillis();
				store.readHeader(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					// A non-positive maximum age accepts a playlist of any age.
					final long age = now - store.timestampMillis;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, apart from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Builds an expanded copy of the given playlist from the tracks listed in the given string-array resources.
	 */
	private Playlist expandPlaylist(Playlist current, int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId) {
		Playlist result = null;
		final Resources res = getResources();
		if (res != null) {
			// Kept in the field so a cancel or onDestroy can stop it.
			expander = new Playlist.PlaylistExpander(current.playlistId, current.playlistName);
			if (expander != null) {
				// Each id is resolved here; the expander gets the four arrays plus the source
				// playlist's artist, year, album and description.
				final String[] assetFilenames = res.getStringArray(filesResId);
				final String[] titles = res.getStringArray(titlesResId);
				final String[] descriptions = res.getStringArray(descriptionsResId);
				final String[] trackTypes = res.getStringArray(trackTypesResId);
				expander.artist = current.artist;
				expander.year = current.year;
				expander.album = current.album;
				expander.description = current.description;
				result = expander.expand(assetFilenames, titles, descriptions, trackTypes).getPlaylist();
			}
		}
		return result;
	}

	/**
	 * A successful write broadcasts SAVED and returns; invalid input or an IOException falls
	 * through to an ERROR broadcast with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			// SAVING here also keeps onDestroy from cancelling this write.
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null) return;
			try {
				store.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so a
	 * getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the field's value at send time, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
}
