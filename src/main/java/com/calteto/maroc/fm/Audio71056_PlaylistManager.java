/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a saved playlist
 * file and rejects it when it is older than a maximum age. EXPAND rebuilds the current playlist
 * from four string-array resources and can then save it, and SAVE writes the current playlist to a
 * file. Results go out as broadcasts that carry the filename or playlist id, while the loaded or
 * expanded playlist is kept in a static field for getCurrentPlaylist. Each job records its
 * progress as a status in shared preferences, which the static helpers read back. A CANCEL intent
 * is acted on in onStartCommand so it can stop a job the worker is still running.
 */
package com.calteto.maroc.fm;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71056_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance of the service and by callers of the static accessors; set after a
   * successful LOAD or EXPAND and read as the input to EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Loader for the read or write in progress, kept so onStartCommand and onDestroy on the main
   * thread can mark it cancelled; volatile because the worker thread replaces it.
   */
  private volatile Playlist.PlaylistLoader store;
  /**
   * Expander for the EXPAND in progress, kept for the same cross-thread cancellation as store.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared, so it holds for the rest of this service
   * instance and makes later LOAD and EXPAND jobs report cancellation.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status written by setStatus, used for the STATUS extra of
   * broadcasts and by onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio71056_PlaylistManager()
  {
    super("Audio71056_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish, while any other read or write is marked cancelled; the
    // expander is cancelled only while it is fetching or merging.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isReading()) || (this.store.isWriting())))
      this.store.loadState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isFetching()) || (this.expander.isMerging())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // Handled here rather than in onHandleIntent because onStartCommand runs on the main thread
      // as soon as the intent arrives, while the worker may still be busy with an earlier job.
      if ("com.calteto.maroc.fm.Audio71056.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.store != null)
          this.store.loadState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (this.expander != null)
          this.expander.cancel();
        stopSelf();
      }
    }
    // The superclass still queues every intent, CANCEL included, for onHandleIntent, which does
    // nothing with CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.calteto.maroc.fm.Audio71056.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before reading; if the header read reports failure without throwing,
        // loadPlaylist leaves this status in place and it is what the not-loaded broadcast
        // carries.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME");
        // The default of 86400000 ms is 24 hours; a value of 0 or less turns the age check in
        // loadPlaylist off.
        long maxAge = intent.getLongExtra("com.calteto.maroc.fm.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked after loading and wins over a result, so a playlist read
          // before CANCEL arrived is dropped rather than published.
          if ((this.cancelled) || ((this.store != null) && (this.store.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent newIntent = new Intent();
              newIntent.setAction("com.calteto.maroc.fm.Audio71056.PlaylistManager.broadcast.PLAYLIST_LOADED");
              newIntent.addCategory("android.intent.category.DEFAULT");
              // The static playlist is set before the broadcast is sent, so a receiver can fetch
              // it through getCurrentPlaylist; the status stays FRESH.
              currentPlaylist = playlist;
              newIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(newIntent);
            }
          }
          else
          {
            // Reached when loadPlaylist returned null without cancellation; the STATUS extra then
            // tells STALE, NOT_FOUND, ERROR_LOADING or a still-LOADING failed read apart.
            Intent newIntent = new Intent();
            newIntent.setAction("com.calteto.maroc.fm.Audio71056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            newIntent.addCategory("android.intent.category.DEFAULT");
            newIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS", this.status.name());
            newIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(newIntent);
          }
        }
        else
        {
          // A null or empty filename fails before any file access, and the error broadcast has no
          // FILENAME extra when it was null and an empty one when it was empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else
      {
        if ("com.calteto.maroc.fm.Audio71056.PlaylistManager.action.EXPAND".equals(action))
        {
          setStatus(PlaylistStatus.EXPANDING);
          // EXPAND works on whatever LOAD or setCurrentPlaylist last stored; with none, it ends in
          // ERROR_EXPANDING with neither filename nor id.
          Playlist oldPlaylist = currentPlaylist;
          Playlist newPlaylist = null;
          boolean modified = false;
          if (oldPlaylist != null)
          {
            String playlistId = oldPlaylist.playlistId;
            // Each of the four ids must name a string-array resource; the default 0 names none,
            // and Resources.getStringArray throws for an unknown id.
            int filesResId = intent.getIntExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.calteto.maroc.fm.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.calteto.maroc.fm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.calteto.maroc.fm.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME");
            // Saving after expansion is requested only when the filename is not empty; a null
            // filename still reads the flag, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename))
              modified = intent.getBooleanExtra("com.calteto.maroc.fm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if (this.cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, oldPlaylist.playlistId);
              return;
            }
            else if (oldPlaylist != null)
            {
              Resources res = getResources();
              if (res != null)
              {
                // Author, version, description and creation time are copied from the old playlist
                // into the expander before expand runs.
                this.expander = new Playlist.PlaylistExpander(oldPlaylist.playlistId, oldPlaylist.playlistName);
                if (this.expander != null)
                {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  this.expander.author = oldPlaylist.author;
                  this.expander.version = oldPlaylist.version;
                  this.expander.description = oldPlaylist.description;
                  this.expander.created = oldPlaylist.created;
                  newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                }
              }
            }

            // A cancel that arrives during expand is checked first, so its result is not
            // published.
            if ((this.expander != null) && (this.expander.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            }
            else if (newPlaylist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              if (newPlaylist != null)
              {
                Intent newIntent = new Intent();
                newIntent.setAction("com.calteto.maroc.fm.Audio71056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                newIntent.addCategory("android.intent.category.DEFAULT");
                // The new playlist replaces the static one before the broadcast; the save, if
                // requested, runs only afterwards, moving status from EXPANDED through SAVING to
                // SAVED or ERROR_SAVING.
                currentPlaylist = newPlaylist;
                newIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
                sendBroadcast(newIntent);
              }
              if (modified)
                savePlaylist(newPlaylist, filename);
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        }
        else if ("com.calteto.maroc.fm.Audio71056.PlaylistManager.action.SAVE".equals(action))
        {
          setStatus(PlaylistStatus.SAVING);
          // SAVE always writes the static current playlist; a null playlist or a missing filename
          // ends in ERROR_SAVING.
          savePlaylist(currentPlaylist, intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME"));
        }
        else
        {
          "com.calteto.maroc.fm.Audio71056.PlaylistManager.action.CANCEL".equals(action);
        }
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // SAVING is set before the loader exists so onDestroy will not cancel the write that follows.
    setStatus(PlaylistStatus.SAVING);
    this.store = new Playlist.PlaylistLoader(playlist);
    if (this.store == null)
      return;

    try
    {
      // On success SAVED is stored before PLAYLIST_SAVED goes out; an IOException instead leads to
      // ERROR_SAVING and an error broadcast.
      this.store.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.calteto.maroc.fm.Audio71056.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(intent);
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    this.store = new Playlist.PlaylistLoader();
    if (this.store != null)
    {
      try
      {
        // The clock is read before the header, so time spent reading does not count toward the
        // playlist's age.
        long currentTime = System.currentTimeMillis();
        this.store.readHeader(this, filename);
        if ((!this.store.isCancelled()) && (!this.store.hasFailed()))
        {
          // Age of the saved header in milliseconds, e.g. now 100,000,000 and stored timestamp
          // 20,000,000 give 80,000,000, within the 86,400,000 default, so the playlist is FRESH.
          long lastModified = currentTime - this.store.timestampMillis;
          // A negative age, meaning a timestamp after now, counts as STALE just like one older
          // than maxAge; a stale file yields no playlist.
          if ((maxAge > 0L) && ((lastModified < 0L) || (lastModified > maxAge)))
            setStatus(PlaylistStatus.STALE);
          else
          {
            playlist = this.store.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException ex)
      {
        // Caught before IOException because FileNotFoundException is its subclass; a missing file
        // is reported as NOT_FOUND instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    // Status is persisted so other components can read it through getStatus without binding to the
    // service; commit writes synchronously on the calling thread.
    SharedPreferences settings = getSharedPreferences("com.calteto.maroc.fm.Audio71056.PlaylistManager", MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.calteto.maroc.fm.Audio71056.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Every error broadcast carries the current status name so receivers can tell which job failed
    // and why; filename and id are added only when non-null.
    intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(intent);
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences("com.calteto.maroc.fm.Audio71056.PlaylistManager", MODE_PRIVATE);
    if ((settings != null) && (settings.contains("STATUS")))
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving, so a caller sees an expansion as
    // both.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    // Replaces the shared playlist that EXPAND and SAVE read next, without any broadcast.
    currentPlaylist = playlist;
  }
}
