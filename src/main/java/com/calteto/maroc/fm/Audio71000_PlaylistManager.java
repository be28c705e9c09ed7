/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result by broadcast. A load reads a file's header, rejects it when it is older
 * than the allowed age, and otherwise builds the playlist. An expand builds a new playlist from
 * the current one plus string-array resources and can then save it. The result sits in a static
 * currentPlaylist shared by every instance. Each step stores its PlaylistStatus in a field and in
 * private SharedPreferences for the static queries, while onStartCommand acts on a cancel intent
 * before it is queued.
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

public class Audio71000_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.calteto.maroc.fm.Audio71000.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.calteto.maroc.fm.Audio71000.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.calteto.maroc.fm.Audio71000.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.calteto.maroc.fm.Audio71000.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ERROR = "com.calteto.maroc.fm.Audio71000.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.calteto.maroc.fm.Audio71000.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calteto.maroc.fm.Audio71000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.calteto.maroc.fm.Audio71000.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.calteto.maroc.fm.Audio71000.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = "com.calteto.maroc.fm.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.calteto.maroc.fm.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.calteto.maroc.fm.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.calteto.maroc.fm.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calteto.maroc.fm.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calteto.maroc.fm.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calteto.maroc.fm.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.calteto.maroc.fm.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.calteto.maroc.fm.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Name of the private preferences file that holds the persisted status under the
	 * PLAYLIST_STATUS key.
	 */
	private static final String PLAYLIST_SETTINGS = "com.calteto.maroc.fm.Audio71000.PlaylistManager";
	private static final String PLAYLIST_STATUS = "STATUS";
	/**
	 * Shared by all instances through the static accessors; it changes only after a successful
	 * load or expand, so a failed request keeps the previous playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so the status must be set before either is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * loader and expander expose the worker's current jobs to onStartCommand and onDestroy on the
	 * main thread so they can be cancelled; volatile makes those writes visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Raised only by a cancel intent and never cleared in this class, so each later load or expand
	 * in the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio71000_PlaylistManager() {
		super("Audio71000_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the header reads without failure and is within maxAgeMillis.
	 * Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves the
	 * caller's LOADING status when the loader itself reports cancellation or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return p;

		try {
			// The clock is read before the header, so reading time does not add to the age.
			long now = System.currentTimeMillis();
			loader.readHeader(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
				return p;
			long age = now - loader.timestampMillis;
			// A maxAgeMillis of zero or less disables the check. Otherwise a future timestamp is
			// stale, as is one past the limit: with the one-day default, a header written
			// 90,000,000 ms ago has an age above 86,400,000 and gives STALE.
			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return p;
			} else {
				p = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				return p;
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	/**
	 * Reads the status persisted by setStatus, so any context of the app can ask without a
	 * reference to the service; it is UNKNOWN when nothing is stored. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistSettings = context
				.getSharedPreferences(PLAYLIST_SETTINGS, Context.MODE_PRIVATE);
		if ((playlistSettings != null)
				&& playlistSettings.contains(PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(playlistSettings.getString(
					PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to filename through a PlaylistLoader wrapping it, with PLAYLIST_SAVED on
	 * success and an error broadcast otherwise; a null playlist or a null or empty name gives
	 * ERROR_SAVING before any write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Keeping the writer in loader lets a cancel intent reach it, though onDestroy leaves it
		// running while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(i);

		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() is synchronous, so the value is stored before the next step and static readers such
	 * as isLoading see it immediately.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences playlistSettings = getSharedPreferences(
				PLAYLIST_SETTINGS, Context.MODE_PRIVATE);
		if (playlistSettings == null)
			return;
		SharedPreferences.Editor editor = playlistSettings.edit();
		if (editor != null) {
			editor.putString(PLAYLIST_STATUS, status.name());
			editor.commit();
		}
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name; filename and playlistId are included
	 * only when non-null, so both extras are optional for receivers.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading, so callers waiting on a load keep waiting through an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isReading() || loader.isWriting())) {
				loader.loadState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isFetching() || expander.isMerging())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation overrides any result: the flag, a cancelled loader, or a
					// cancelled expander left from an earlier expand in this instance each give
					// CANCELLED_LOADING even if a playlist was built.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast goes out, so receivers
							// that call getCurrentPlaylist get the new one.
							setCurrentPlaylist(newPlaylist);
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						// A null result without cancellation carries STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader failed on its own, in
						// EXTRA_STATUS.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from a playlist already loaded or expanded; its id, name and
				// metadata seed the new one.
				final Playlist template = getCurrentPlaylist();
				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;

					String playlistId = template.playlistId;
					// Every resource-id extra defaults to 0 when absent, and each must name a
					// string-array resource for the getStringArray calls below to succeed.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so a save requested without a name ends
					// with savePlaylist reporting ERROR_SAVING; an empty name skips the save.
					boolean saveAfterExpanding = ("".equals(filename) == false)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel received before expansion began is reported here and the method
					// returns, so the checks after this block see only cancels that happened
					// during expand().
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.playlistId);
						return;
					} else if (template != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									template.playlistId, template.playlistName);
							if (expander != null) {
								String[] filesA = resources
										.getStringArray(filesResId);
								String[] titlesA = resources
										.getStringArray(titlesResId);
								String[] descriptionsA = resources
										.getStringArray(descriptionsResId);
								String[] trackTypesA = resources
										.getStringArray(trackTypesResId);

								// The expander's constructor takes only the template's id and
								// name, so the other metadata is copied across field by field.
								expander.description = template.description;
								expander.artworkUrl = template.artworkUrl;
								expander.author = template.author;
								expander.link = template.link;

								expandedPlaylist = expander.expand(filesA,
										titlesA, descriptionsA, trackTypesA)
										.getPlaylist();
							}
						}
					}

					// A cancel that arrives while expand() runs shows up only on the expander,
					// since the flag was checked before it started.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							i.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.playlistId);
							sendBroadcast(i);
						}
						// The optional save runs after PLAYLIST_EXPANDED is sent, so its
						// broadcasts come after that one.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Reached when resources or the expander were unavailable or expand()
						// produced no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is recorded before savePlaylist checks its inputs, and it then replaces
				// it with the outcome; the static currentPlaylist is what gets written.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.loadState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
