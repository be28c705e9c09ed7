/*
 * Loads, expands and saves a playlist on the IntentService worker thread in answer to LOAD, EXPAND
 * and SAVE intents, and reports each outcome as a broadcast. Every step's status is kept in a
 * volatile field and also committed to a private preferences file, so other components read it
 * through the static getStatus, isLoading, isExpanding and isSaving without reaching the service.
 * A loaded or expanded playlist goes into a static field read by getPlaylist, and EXPAND works on
 * that field, so it needs an earlier LOAD or setCurrentPlaylist. CANCEL is handled on arrival in
 * onStartCommand, which flags the instance, cancels the current loader and expander, and stops the
 * service.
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

public class Audio70992_PlaylistManager extends IntentService 
{
    /**
     * Static, so it outlives each service instance and stays readable through getPlaylist after
     * the service stops; LOAD and EXPAND replace it through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the latest loader, from either a load or a save, so CANCEL and onDestroy can reach the
     * one still running.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Never cleared, so after a CANCEL this instance reports any later LOAD as cancelled and skips
     * any later expansion.
     */
    private volatile boolean cancelled = false;    
    
    
    public Audio70992_PlaylistManager() 
    {
        super("Audio70992_PlaylistManager");
    }

    
    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns the playlist only when the header reads without cancel or failure and the file is
     * young enough; every other outcome returns null, with the status saying why. A cancelled or
     * failed header read sets no status, so it stays LOADING as set by onHandleIntent.
     */
    private Playlist loadPlaylist(final String filename, final long maxFileAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null)
        {
            try 
            {
                // Time is taken before reading, so the age is measured from when this load
                // started.
                long currentTime = System.currentTimeMillis();
                
                loader.readHeader(this, filename);
                
               if (!loader.isCancelled() && !loader.hasFailed())
               {
                   // A timestamp later than the current time gives a negative age, which counts as
                   // stale below.
                   long age = currentTime - loader.timestampMillis;
                   
                   // A maxFileAge of zero or less turns the age check off. Example: with the
                   // default 86400000 ms, a file written 90000000 ms ago is over the limit, so the
                   // status becomes STALE and null is returned.
                   if ((maxFileAge <= 0) || ((age >= 0) && (age <= maxFileAge)))
                   {
                       playlist = loader.createPlaylist(this);
                       setStatus(PlaylistStatus.FRESH);
                   }
                   else
                   {
                       setStatus(PlaylistStatus.STALE);
                   }
               }
            }
            catch(final FileNotFoundException fnfe) 
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(final IOException e) 
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        // Finished normally...
        return playlist;
    }
    
    
    /**
     * Reads the status from the preferences file, so it works from any component and still returns
     * the last stored value after the service is gone. valueOf throws IllegalArgumentException for
     * a name that is no PlaylistStatus constant; setStatus only stores name() values.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        // Default is UNKNOWN when nothing has been stored in the preferences file yet...
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = context.getSharedPreferences("com.calteto.maroc.fm.Audio70992.PlaylistManager", Context.MODE_PRIVATE);
        
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            // Retrieve the status previously persisted to the preferences file...
            final String sstatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sstatus);
        }
        
        // Finished normally...
        return status;
    }
    
    
    /**
     * onHandleIntent calls this before broadcasting, so receivers that call getPlaylist already
     * get the new playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when write throws
     * IOException, it sets ERROR_SAVING and broadcasts an error with the filename. Success returns
     * early after broadcasting PLAYLIST_SAVED, so the error path below runs only on failure.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try 
                {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Broadcast success message here...
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.calteto.maroc.fm.Audio70992.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                    return;
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                } 
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field is set first, then the name is committed; commit() writes synchronously, so a
     * getStatus call made after this returns reads the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        // Set the step that we're on and/or, simply the status...
        this.status = status;
        
        final SharedPreferences prefs = getSharedPreferences("com.calteto.maroc.fm.Audio70992.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Carries the current status name so receivers can tell the kind of error; load and save paths
     * pass the filename, expand paths pass the playlist id, and either is left out when null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        // Broadcast an error message here...
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.calteto.maroc.fm.Audio70992.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS", status.name());
        
        if (null != filename)
            errorIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", filename);
        
        if (null != playlistId)
            errorIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        
        sendBroadcast(errorIntent);
    }
    
    
    static boolean isExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here and in isSaving too, so during an expansion both isLoading and
     * isSaving return true.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    
    @Override
    public void onCreate() 
    {
        super.onCreate();
    }
    
    /**
     * Runs on the main thread and may overlap a worker still inside onHandleIntent. During SAVING
     * the loader is left alone so its write goes on; otherwise a reading or writing loader is
     * marked CANCELLED, and a merging or fetching expander is cancelled.
     */
    @Override
    public void onDestroy() 
    {
        // Unless we are saving, cancel any load still in progress, 
        // and cancel any expansion still in progress...
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isReading() || loader.isWriting())
                {
                    loader.loadState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        
        if (expander != null)
        {
            if (expander.isMerging() || expander.isFetching())
                expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so
     * CANCEL takes effect while a long LOAD or EXPAND is still running rather than after it. The
     * CANCEL intent is still passed to super and later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if ("com.calteto.maroc.fm.Audio70992.PlaylistManager.action.CANCEL".equals(action))
            {
                // Call cancel() on platlist loader and squirrel away a value, to be 
                // checked periodically at key points while processing is in progress...
                cancelled = true;
                
                if (loader != null)
                    loader.loadState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                
                if (expander != null)
                    expander.cancel();
                
                // stopSelf() leads to onDestroy, which runs the cancel checks again.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }    

    /**
     * IntentService calls this on its single worker thread, one intent at a time, in arrival
     * order.
     */
    @Override
    protected void onHandleIntent(final Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if ("com.calteto.maroc.fm.Audio70992.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME");
                final long maxFileAge = intent.getLongExtra("com.calteto.maroc.fm.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 86400000); // 24h
                
                // A missing or empty filename fails at once with ERROR_LOADING, and no load is
                // tried.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxFileAge);
                    
                    // The load counts as cancelled if the flag is set, the loader was
                    // cancelled, or the expander from an earlier EXPAND was cancelled.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
                    {
                        // Successfully loaded...
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                // setCurrentPlaylist runs before sendBroadcast so a receiver
                                // calling getPlaylist already gets the new playlist.
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.calteto.maroc.fm.Audio70992.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                loadedIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedIntent);
                            }
                        }
                        else
                        {
                            // The status sent here may be STALE, NOT_FOUND or ERROR_LOADING, or
                            // still LOADING when the loader reported a failure without throwing.
                            final Intent notLoadedIntent = new Intent();
                            // When the playlist couldn't be loaded, the status tells
                            // the receiver why...
                            notLoadedIntent.setAction("com.calteto.maroc.fm.Audio70992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                    else
                    {
                        // Any of the three cancel signals ends here with CANCELLED_LOADING, even
                        // when a playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }   
            }
            else if ("com.calteto.maroc.fm.Audio70992.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the shared playlist; with none loaded it ends with
                // ERROR_EXPANDING and an error carrying neither filename nor id.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;
                boolean saveAfterExpanding = false;
                
                if (playlist != null)
                {
                    playlistId = playlist.playlistId;
                    // Get the IDs of the string arrays used to expand the playlist.
                    // If expanding is successful, the playlist can be saved off if requested.
                    final int filesId = intent.getIntExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.calteto.maroc.fm.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.calteto.maroc.fm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.calteto.maroc.fm.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME");
                    
                    // Saving is only requested for a non-empty filename; a null filename passes
                    // this check, and savePlaylist later turns it into ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra("com.calteto.maroc.fm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    
                    // A CANCEL that already arrived stops the expansion before any resources are
                    // read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                    }
                    else if (playlist != null)
                    {
                        final Resources res = getResources();
    
                        if (res != null)
                        {
                            // Kept in the field so CANCEL and onDestroy can cancel it; it gets the
                            // source playlist's id and folder, and then its mode, limit, offset
                            // and extra.
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);
                            
                            if (expander != null)
                            {
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);
                                expander.playlistMode = playlist.playlistMode;
                                expander.limit = playlist.limit;
                                expander.offset = playlist.offset;
                                expander.extra = playlist.extra;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    
                    // The status check stops a second CANCELLED_EXPANDING broadcast when the early
                    // cancel path already sent one; otherwise a cancelled expander wins over any
                    // playlist it returned.
                    if ((status != PlaylistStatus.CANCELLED_EXPANDING) && (expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        // The expanded broadcast goes out before any save, so receivers see
                        // PLAYLIST_EXPANDED first; savePlaylist then moves the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (newPlaylist != null)
                        {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.calteto.maroc.fm.Audio70992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            loadedIntent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
                            sendBroadcast(loadedIntent);
                        }
                        
                        // Save unless we failed to expand the playlist, or the user didn't request it...
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    }
                    else if (status != PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // A null result that did not come from cancelling is reported as an
                        // expansion error.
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
            else if ("com.calteto.maroc.fm.Audio70992.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE writes the shared playlist; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.calteto.maroc.fm.Audio70992.PlaylistManager.action.CANCEL".equals(action))
            {
                // We handle this directly in onStartCommand() when the intent arrives...
                if (true)
                    return;
            }
        }
    }
}
