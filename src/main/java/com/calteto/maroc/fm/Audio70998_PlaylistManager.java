/*
 * Runs playlist load, expand and save jobs as an IntentService: each LOAD, EXPAND or SAVE intent
 * is handled in turn by onHandleIntent on the worker thread, while a CANCEL is acted on at once in
 * onStartCommand by setting flags that the worker checks. Progress is kept in the status field and
 * mirrored into a private SharedPreferences entry by setStatus, so other components can read it
 * through getStatus, isLoading, isExpanding and isSaving. The resulting playlist is held in the
 * static currentPlaylist, which EXPAND uses as its template and SAVE writes out, and results and
 * errors are announced by broadcasts.
 */
package com.calteto.maroc.fm;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio70998_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by other classes through getCurrentPlaylist and
     * setCurrentPlaylist; a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so later LOAD and EXPAND intents
     * handled by this instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The expander and loader are created on the worker thread but read by onStartCommand and
     * onDestroy on the main thread to cancel them, which is why these fields are volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * In-memory copy of the latest status; broadcastError reads this copy, while other components
     * read the SharedPreferences copy through getStatus.
     */
    private volatile PlaylistStatus status;
    
    /**
     * The name goes to the IntentService worker thread; the UNKNOWN status is not persisted, so
     * getStatus keeps returning whatever an earlier run stored.
     */
    public Audio70998_PlaylistManager() {
        super("Audio70998_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio70998_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Returns null unless the loader finished without cancel or failure and the file is young
     * enough. With maxAgeMillis = 86400000 and a file modified 25 hours ago, age = 90000000 >
     * maxAgeMillis, so the status is STALE. maxAgeMillis <= 0 turns the age check off. On cancel or
     * failure the status is left unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistStorage = new Playlist.PlaylistLoader();
        if (this.playlistStorage != null) {
            try {
                // The clock is read before the header, so the time spent reading does not count
                // toward the age.
                final long currentTimeMillis = System.currentTimeMillis();
                // readHeader fills timestampMillis; its cancel and failure flags are checked
                // before that timestamp is used.
                this.playlistStorage.readHeader(this, filename);
                if (!this.playlistStorage.isCancelled() && !this.playlistStorage.hasFailed()) {
                    final long age = currentTimeMillis - this.playlistStorage.timestampMillis;
                    // a stored playlist older than the maximum age (or dated in the future) is not used
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The full playlist is built only here, so a stale file is never parsed
                        // beyond its header.
                        playlist = this.playlistStorage.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the status stored by setStatus; an absent key gives UNKNOWN, and a stored name that is
     * no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.calteto.maroc.fm.Audio70998.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final String statusKey = "STATUS";
            playlistStatus = PlaylistStatus.UNKNOWN;
            if (sharedPreferences.contains(statusKey)) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio70998_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
     * or empty filename, or an IOException leads to ERROR_SAVING and an ERROR broadcast carrying
     * the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            this.playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStorage == null) {
                return;
            }
            
            try {
                this.playlistStorage.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                
                final Intent intent = new Intent();
                intent.setAction("com.calteto.maroc.fm.Audio70998.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);
                // Returning here skips the shared error tail, which is reached only by invalid
                // arguments or a failed write.
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * The field is updated first because broadcastError reads it; commit writes synchronously, so
     * a getStatus call made right afterwards sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.calteto.maroc.fm.Audio70998.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Each ERROR broadcast carries the current status name, so receivers can tell, for example,
     * ERROR_SAVING from CANCELLED_EXPANDING; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.calteto.maroc.fm.Audio70998.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts here too, so during an expand isLoading, isSaving and isExpanding all
     * return true.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A loader still reading or writing is flagged cancelled unless the status is SAVING, so
        // an unfinished save is not marked cancelled; a busy expander is cancelled outright.
        if (this.status != PlaylistStatus.SAVING && this.playlistStorage != null && (this.playlistStorage.isWriting() || this.playlistStorage.isReading())) {
            this.playlistStorage.loadState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isMerging() || this.playlistExpander.isFetching())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // Becomes 1 only for an EXPAND that asks to save afterwards.
        int saveAfterExpanding = 0;
        if ("com.calteto.maroc.fm.Audio70998.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before any work, so isLoading reports true for the whole load.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age is 86400000 ms, that is 24 hours.
            final long maxAgeMillis = intent.getLongExtra("com.calteto.maroc.fm.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename == null || "".equals(filename)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
               return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // The load counts as cancelled if a CANCEL arrived meanwhile, seen through the service
            // flag, the loader's state or an expander left from an earlier EXPAND on this
            // instance.
            if (!this.cancelled && (this.playlistStorage == null || !this.playlistStorage.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                if(playlist != null) {
                   Intent broadcastIntent = new Intent();
                   broadcastIntent.setAction("com.calteto.maroc.fm.Audio70998.PlaylistManager.broadcast.PLAYLIST_LOADED");
                   broadcastIntent.addCategory("android.intent.category.DEFAULT");
                   // currentPlaylist is replaced before the broadcast is sent, so a receiver
                   // calling getCurrentPlaylist sees the loaded playlist.
                   currentPlaylist = playlist;
                   broadcastIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", filename);
                   sendBroadcast(broadcastIntent);
                   return;
                } else {
                   Intent broadcastIntent = new Intent();
                   broadcastIntent.setAction("com.calteto.maroc.fm.Audio70998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                   broadcastIntent.addCategory("android.intent.category.DEFAULT");
                   // The status says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING as set
                   // by loadPlaylist, or still LOADING if the loader failed without an exception;
                   // a 25-hour-old file under the default limit gives STALE.
                   broadcastIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS", status.name());
                   broadcastIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", filename);
                   sendBroadcast(broadcastIntent);
                   return;
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
        }
        else if ("com.calteto.maroc.fm.Audio70998.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // The template must come from an earlier LOAD or from setCurrentPlaylist; without one,
            // the intent ends in ERROR_EXPANDING with no playlist id.
            final Playlist template = Audio70998_PlaylistManager.currentPlaylist;
            if(template != null) {
               final String playlistId = template.playlistId;
               // Each extra names a string array resource; a missing extra gives id 0.
               final int filesResId = intent.getIntExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titlesResId = intent.getIntExtra("com.calteto.maroc.fm.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptionsResId = intent.getIntExtra("com.calteto.maroc.fm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int trackTypesResId = intent.getIntExtra("com.calteto.maroc.fm.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String filename = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME");
               // A null filename also passes this test, since "".equals(null) is false;
               // savePlaylist then rejects it with ERROR_SAVING.
               if (!"".equals(filename) && intent.getBooleanExtra("com.calteto.maroc.fm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = 1;
               }
               Playlist expandedPlaylist;
               // A CANCEL that already arrived stops the expand before any resource is read.
               if (this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, template.playlistId);
                  return;
               }
               else if (template != null) {
                  final Resources resources = this.getResources();
                  if (resources != null) {
                     // The expander is stored in the field before it runs, so onStartCommand and
                     // onDestroy can cancel it mid-run.
                     this.playlistExpander = new Playlist.PlaylistExpander(template.playlistId, template.playlistName);
                     if (this.playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                        // The expanded playlist takes the template's directory, root, extension
                        // and mode; its id and name went to the constructor.
                        playlistExpander.playlistDir = template.playlistDir;
                        playlistExpander.playlistRoot = template.playlistRoot;
                        playlistExpander.playlistExt = template.playlistExt;
                        playlistExpander.playlistMode = template.playlistMode;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                     }
                     else {
                        expandedPlaylist = null;
                     }
                  }
                  else {
                     expandedPlaylist = null;
                  }
               }
               else {
                  expandedPlaylist = null;
               }
               // A cancel during the expand overrides its result: whatever expand returned is
               // dropped.
               if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }
               else if (expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.calteto.maroc.fm.Audio70998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  broadcastIntent.addCategory("android.intent.category.DEFAULT");
                  // As with LOAD, currentPlaylist is replaced before the broadcast goes out.
                  Audio70998_PlaylistManager.currentPlaylist = expandedPlaylist;
                  broadcastIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                  this.sendBroadcast(broadcastIntent);

                  // Saving starts after the EXPANDED broadcast, so the status then moves to SAVING
                  // and then SAVED or ERROR_SAVING, with its own PLAYLIST_SAVED or ERROR
                  // broadcast.
                  if (saveAfterExpanding != 0) {
                     this.savePlaylist(expandedPlaylist, filename);
                  }

                  return;
               }
               else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
        }
        else if ("com.calteto.maroc.fm.Audio70998.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is set even when savePlaylist rejects its arguments, which then moves
            // straight to ERROR_SAVING; a null currentPlaylist ends that way.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio70998_PlaylistManager.currentPlaylist, intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME"));
            return;
        }
        else if ("com.calteto.maroc.fm.Audio70998.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // a job already running in onHandleIntent instead of waiting behind it.
        if (intent != null && "com.calteto.maroc.fm.Audio70998.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStorage != null) {
                this.playlistStorage.loadState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // The CANCEL intent is still passed to super, which queues it for onHandleIntent,
            // where it has no effect.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
