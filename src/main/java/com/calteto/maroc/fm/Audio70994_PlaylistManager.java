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
 * Allow other components to perform background operations on playlists
 * asynchronously.<br>
 * The background operations are:
 * <ul>
 * <li>Loading a playlist from a file</li>
 * <li>Expanding the current playlist with the tracks given by string array
 * resources</li>
 * <li>Saving a playlist to a file</li>
 * </ul>
 * Operations are requested to the service by sending intents to the service
 * using<br>
 * <code>Context.startService(Intent)</code><br>
 * The results are reported by broadcasts.
 * 
 */
public class Audio70994_PlaylistManager extends IntentService {

	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared with every caller of
	 * getCurrentPlaylist in the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save, so CANCEL and onDestroy always reach the most recent
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file opened cleanly and is fresh. A maxAgeMillis of zero or less
	 * turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.readHeader(this, filename);
				// If open leaves the loader cancelled or in error, p stays null and the LOADING
				// status set by onHandleIntent is kept.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With the default 86400000 ms (24 h), a file modified 25 h earlier gives
					// 90000000 ms, which is over the limit.
					long timeSince = currentTime - loader.timestampMillis;
					// A playlist older than the maximum age, or dated in the
					// future, is stale
					if (maxAgeMillis > 0
							&& (timeSince < 0 || timeSince > maxAgeMillis))
						this.setStatus(PlaylistStatus.STALE);
					else {
						p = loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is its subclass and
				// would otherwise be reported as ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}// endif (loader != null)
		return p;
	}

	/**
	 * Get the latest status of the Playlist Manager without starting the Service
	 * 
	 * @param wrapper
	 *            Reference to a context wrapper (usually an Activity or
	 *            Service)
	 * @return The latest status of the Playlist Manager
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// Stays UNKNOWN until setStatus has stored a value.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// File name and key must match those written by setStatus.
		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.calteto.maroc.fm.Audio70994.PlaylistManager",
				Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
		// constant.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from write all end in
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a CANCEL arriving during the write reaches this loader.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null)
				return;
			try {
				loader.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				// Broadcast the save
				Intent broadCastIntent = new Intent();
				broadCastIntent.setAction("com.calteto.maroc.fm.Audio70994.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadCastIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(broadCastIntent);
				// Skips the error path below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}// endtry-catch
		}// endif (p != null)
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}// end savePlaylist(Playlist, String)

	/**
	 * Set the status of the Playlist Manager service
	 * 
	 * @param status
	 *            Status to update the Playlist Manager to
	 */
	private void setStatus(PlaylistStatus status) {
		// Kept in memory for onDestroy and broadcastError, and persisted so other components can
		// read it through readStatus.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.calteto.maroc.fm.Audio70994.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				edit.commit();
			}// endif (edit != null)
		}// endif (prefs != null)
	}// end setStatus(PlaylistStatus)

	/**
	 * Sends the current status, so callers set it first; the filename and playlist id extras are
	 * left out when null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast the error together with the current status
		Intent broadCastIntent = new Intent();
		broadCastIntent.setAction("com.calteto.maroc.fm.Audio70994.PlaylistManager.broadcast.ERROR");
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadCastIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadCastIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadCastIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(broadCastIntent);
	}

	/**
	 * Check whether the latest status of the Playlist Manager is currently
	 * {@link PlaylistStatus#EXPANDING} without starting the Service.
	 * 
	 * @param wrapper
	 *            Reference to a context wrapper (usually an Activity or
	 *            Service)
	 * @return true if the Playlist Manager is expanding
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Audio70994_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}// end isExpanding(ContextWrapper)

	/**
	 * Check whether the latest status of the Playlist Manager is currently
	 * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING} without
	 * starting the Service.
	 * 
	 * @param wrapper
	 *            Reference to a context wrapper (usually an Activity or
	 *            Service)
	 * @return true if the Playlist Manager is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Audio70994_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}// end isLoadingOrExpanding(ContextWrapper)

	/**
	 * Check whether the latest status of the Playlist Manager is currently
	 * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING} without
	 * starting the Service.
	 * 
	 * @param wrapper
	 *            Reference to a context wrapper (usually an Activity or
	 *            Service)
	 * @return true if the Playlist Manager is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Audio70994_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}// end isSavingOrExpanding(ContextWrapper)

	/**
	 * Create the object
	 */
	public Audio70994_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio70994_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Interrupt the loader unless a playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			// A loader that is neither reading nor writing is left untouched.
			if (loader != null)
				if (loader.isReading() || loader.isWriting())
					loader.loadState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}// endif (NOT SAVING)
			// Interrupt the expander
		if (expander != null)
			if (expander.isFetching() || expander.isMerging())
				expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the single IntentService worker thread, one queued intent at a time, so LOAD, EXPAND
	 * and SAVE never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.calteto.maroc.fm.Audio70994.PlaylistManager.action.LOAD".equals(action)) {
				// Start the playlist loading operation
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day.
				long maxAgeMillis = intent.getLongExtra(
						"com.calteto.maroc.fm.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Nothing in this class clears the cancelled flag, so after a CANCEL every
					// later operation of this instance reports cancellation.
					if (this.cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (p != null) {
						Intent broadCastIntent = new Intent();
						broadCastIntent.setAction("com.calteto.maroc.fm.Audio70994.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast so receivers calling getCurrentPlaylist
						// see the loaded playlist.
						currentPlaylist = p;
						broadCastIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(broadCastIntent);
					} else {
						// The status extra, such as STALE or NOT_FOUND, tells receivers why no
						// playlist was loaded.
						Intent broadCastIntent = new Intent();
						broadCastIntent
								.setAction("com.calteto.maroc.fm.Audio70994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadCastIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS",
								this.status.name());
						broadCastIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(broadCastIntent);
					}// endif (p != null)
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}// end if (filename != null && !"".equals(filename))
			}// endif (LOAD)
			else if ("com.calteto.maroc.fm.Audio70994.PlaylistManager.action.EXPAND".equals(action)) {
				// Start the playlist expansion operation
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				if (current != null) {
					Playlist p = null;
					// Captured before expansion so error broadcasts name the original playlist.
					String playlistId = current.playlistId;
					Resources res = getResources();
					// All four ids are required; a missing extra yields 0, which getStringArray
					// rejects with Resources.NotFoundException.
					int filesArrayId = intent.getIntExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesArrayId = intent.getIntExtra(
							"com.calteto.maroc.fm.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrArrayId = intent.getIntExtra(
							"com.calteto.maroc.fm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trTypesArrayId = intent.getIntExtra(
							"com.calteto.maroc.fm.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.calteto.maroc.fm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.playlistId);
						return;
					} else if (current != null && res != null) {
						// Kept in the field so CANCEL and onDestroy can interrupt the expansion.
						expander = new Playlist.PlaylistExpander(
								current.playlistId, current.playlistName);
						if (expander != null) {
							String[] files = res.getStringArray(filesArrayId);
							String[] titles = res.getStringArray(titlesArrayId);
							String[] descr = res.getStringArray(descrArrayId);
							String[] trTypes = res
									.getStringArray(trTypesArrayId);
							expander.description = current.description;
							expander.author = current.author;
							expander.genre = current.genre;
							expander.language = current.language;
							p = expander.expand(files, titles, descr, trTypes).getPlaylist();
						}// endif (expander != null)
					}// endif (current != null && res != null)
					// Checked before p so a cancelled expansion is reported as cancelled even if a
					// playlist came back.
					if (expander != null && expander.isCancelled()) {
						// Cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (p == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
						// Returning here skips the save.
						return;
					} else {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent broadCastIntent = new Intent();
							broadCastIntent
									.setAction("com.calteto.maroc.fm.Audio70994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = p;
							broadCastIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.PLAYLIST_ID", p.playlistId);
							this.sendBroadcast(broadCastIntent);
						}
						// Saving happens only after a successful, uncancelled expansion.
						if (save)
							this.savePlaylist(p, filename);
					}// endif (p != null)
				}// endif (current != null)
				else {
					// No playlist
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}// endif (current == null)
			}// endif (EXPAND)
			else if ("com.calteto.maroc.fm.Audio70994.PlaylistManager.action.SAVE".equals(action)) {
				// Start the playlist saving operation
				this.setStatus(PlaylistStatus.SAVING);
				// SAVING is already set here, so onDestroy leaves the loader writing.
				this.savePlaylist(currentPlaylist,
						intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME"));
			}// endif (SAVE)
			else if ("com.calteto.maroc.fm.Audio70994.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}// endif (CANCEL)
		}// endif (intent != null)
	}// end onHandleIntent(Intent)

	/**
	 * Runs on the main thread as the intent arrives, so CANCEL takes effect at once instead of
	 * waiting behind the running operation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.calteto.maroc.fm.Audio70994.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (loader != null)
					loader.loadState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
