/*
 * Loads, expands and saves playlists in the background, one queued intent at a time on the
 * IntentService worker thread, and reports each outcome by broadcast. LOAD reads a file and
 * rejects it when it is older than a maximum age. EXPAND builds a fuller playlist from four
 * string-array resources, and SAVE writes the current playlist out. The latest loaded or expanded
 * playlist lives in a static field shared by the whole process. Each setStatus call also stores
 * the status in private SharedPreferences, so the static is* queries can answer without a service
 * instance. CANCEL is acted on in onStartCommand, so it can reach work that is already running.
 */
package com.calteto.maroc.fm;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio70995_PlaylistManager extends IntentService
{
    /**
     * These fields are volatile because onStartCommand and onDestroy read and cancel them from the
     * main thread while a job may be running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a CANCEL sets this and nothing clears it, so once true it stays true for this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status;
    
    /**
     * Shared by the whole process: written by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    public Audio70995_PlaylistManager()
    {
        super("Audio70995_PlaylistManager");
        
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Reads the status last persisted by setStatus and falls back to UNKNOWN when the preferences
     * or the key are absent; a stored name that is not a PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("com.calteto.maroc.fm.Audio70995.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                String statusString = prefs.getString("STATUS",
                                                      PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so while an expansion runs
     * both queries return true.
     */
    static boolean isLoading(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the IntentService worker thread, one queued intent at a time.
        if (intent != null)
        {
            final String action = intent.getAction();
    
            if ("com.calteto.maroc.fm.Audio70995.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String source = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, that is 24 hours; a value of 0 or less
                // skips the age check in loadPlaylist.
                long max_age = intent.getLongExtra("com.calteto.maroc.fm.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                   86400000L);

                // A null or empty source is rejected before any file access; an empty source is
                // still sent back as the FILENAME extra.
                if ( (source == null) || "".equals(source) )
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(source,
                                   null);
                }
                else
                {
                    Playlist p = loadPlaylist(source,
                                              max_age);
                    // Cancellation wins over a result: a playlist read before the cancel was
                    // noticed is dropped and not stored.
                    if ( cancelled ||
                         ( (loader != null) && loader.isCancelled()) ||
                         ( (expander != null) && expander.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(source,
                                       null);
                    }
                    else if (p != null)
                    {
                        if (p != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.calteto.maroc.fm.Audio70995.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the new playlist; loadPlaylist has already
                            // set the status to FRESH.
                            currentPlaylist = p;
                            broadcast.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME",
                                               source);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // The STATUS extra carries whatever loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING; when the loader failed without throwing, it
                        // is still LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.calteto.maroc.fm.Audio70995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", source);
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if ("com.calteto.maroc.fm.Audio70995.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist result = null;
                // Expansion works on the playlist from the last successful LOAD, EXPAND or
                // setCurrentPlaylist; with none, the error broadcast carries neither a file name
                // nor a playlist id.
                Playlist p = currentPlaylist;
                if (p != null)
                {
                    final String playlist_id = p.playlistId;

                    // The four resource ids default to 0 when missing, and
                    // Resources.getStringArray throws NotFoundException for an id that does not
                    // exist, so callers must send all four.
                    final int references_res_id = intent.getIntExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_res_id = intent.getIntExtra("com.calteto.maroc.fm.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int metas_res_id = intent.getIntExtra("com.calteto.maroc.fm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int types_res_id = intent.getIntExtra("com.calteto.maroc.fm.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String save_to = intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs both the flag and a non-empty name; a null name
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean save_afterwards = (!"".equals(save_to)) &&
                            intent.getBooleanExtra("com.calteto.maroc.fm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    // A CANCEL that arrived earlier stops the job before any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                       p.playlistId);
                        return;
                    }
                    else if (p != null)
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
                            expander = new Playlist.PlaylistExpander(p.playlistId,
                                                                     p.playlistName);
                            if (expander != null)
                            {
                                String[] references = r.getStringArray(references_res_id);
                                String[] titles = r.getStringArray(titles_res_id);
                                String[] metas = r.getStringArray(metas_res_id);
                                String[] types = r.getStringArray(types_res_id);

                                // The current playlist's author, info, description and artwork are
                                // copied onto the expander; the four arrays supply references,
                                // titles, descriptions and track types.
                                Playlist.PlaylistExpander e = expander;
                                e.author = p.author;
                                e.info = p.info;
                                e.description = p.description;
                                e.artworkUrl = p.artworkUrl;
                                result = e.expand(references,
                                                  titles,
                                                  metas,
                                                  types).getPlaylist();
                            }
                        }
                    }
                    
                    // An expander cancelled from the main thread takes priority over any result it
                    // returned.
                    if ((expander != null) &&
                        expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                       playlist_id);
                    }
                    else if (result != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (result != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.calteto.maroc.fm.Audio70995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcast.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.PLAYLIST_ID",
                                               result.playlistId);
                            sendBroadcast(broadcast);
                        }
                        
                        // The optional save runs after the EXPANDED broadcast and moves the status
                        // on to SAVED or ERROR_SAVING.
                        if (save_afterwards)
                        {
                            savePlaylist(result,
                                         save_to);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                       playlist_id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                                   null);
                }
            }
            else if ("com.calteto.maroc.fm.Audio70995.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist is at this moment; a null playlist or a
                // missing name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist,
                             intent.getStringExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.calteto.maroc.fm.Audio70995.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancel requests are handled in onStartCommand().
            }
        }
    }
    
    /**
     * Reads the header first and builds the full playlist only when the loader is neither
     * cancelled nor failed and the file is young enough; otherwise it returns null and leaves the
     * reason in status.
     */
    private Playlist loadPlaylist(String file_path,
                                  long max_age_millisecs)
    {
        Playlist p = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null)
        {
	        try
	        {
	            // The clock is read before the header, and the age is that time minus the header
	            // timestamp: with a 24-hour limit, a file stamped 25 hours ago has an age of
	            // 90,000,000 ms, which is above 86,400,000, so it is STALE.
	            long current_millisecs = System.currentTimeMillis();
	            loader.readHeader(this,
	                        file_path);
	            if (!loader.isCancelled() &&
	                !loader.hasFailed())
	            {
	                long age = current_millisecs - loader.timestampMillis;
	                // A negative age means a timestamp in the future, and that is treated as stale
	                // too.
	                if ( (max_age_millisecs > 0L) &&
	                     ( (age < 0L) ||
	                       (age > max_age_millisecs) ) )
	                {
	                    // Playlist is too old.
	                    setStatus(PlaylistStatus.STALE);
	                }
	                else
	                {
	                    p = loader.createPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                }
	            }
	        }
	        catch (FileNotFoundException exc)
	        {
	            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch
	            // must stay before the IOException one because FileNotFoundException is its
	            // subclass.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException exc)
	        {
	            exc.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return p;
    }
    
    /**
     * Writes through a new loader that wraps the playlist; success sets SAVED and broadcasts
     * PLAYLIST_SAVED. A null playlist, a null or empty name, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String file_name)
    {
        if ( (playlist != null) &&
             (file_name != null) &&
             (!"".equals(file_name)) )
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy and a CANCEL see the writer; onDestroy
            // leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
		        try
		        {
	                loader.write(this,
	                            file_name);
	                setStatus(PlaylistStatus.SAVED);
	                Intent intent = new Intent();
	                intent.setAction("com.calteto.maroc.fm.Audio70995.PlaylistManager.broadcast.PLAYLIST_SAVED");
	                intent.addCategory(Intent.CATEGORY_DEFAULT);
	                intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME",
	                                file_name);
	                sendBroadcast(intent);
	                // Returning here keeps a successful save from reaching the error path below.
	                return;
		        }
		        catch (IOException exc)
		        {
		            exc.printStackTrace();
		        }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file_name,
                       null);
    }
    
    /**
     * The STATUS extra comes from the status field, so each caller must set its failure status
     * first; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String file_name, String playlist_id)
    {
        Intent intent = new Intent();
        intent.setAction("com.calteto.maroc.fm.Audio70995.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.STATUS", status.name());
        if (file_name != null)
        {
            intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.FILENAME", file_name);
        }
        if (playlist_id != null)
        {
            intent.putExtra("com.calteto.maroc.fm.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(intent);
    }
    
    private void setStatus(PlaylistStatus status)
    {
        // Updates the field for broadcasts and persists the name for the static getStatus readers;
        // commit writes synchronously, so the stored value is saved before the next step runs.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.calteto.maroc.fm.Audio70995.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // A loader that is still reading or writing is marked CANCELLED unless a save is under
        // way, so a running save is left to finish.
        if ( (status != PlaylistStatus.SAVING) &&
             (loader != null) &&
             (loader.isReading() ||
              loader.isWriting()) )
        {
            loader.loadState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( (expander != null) &&
             (expander.isFetching() ||
              expander.isMerging()) )
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, unlike onHandleIntent, so a CANCEL can flag the loader, the
        // expander and the cancelled field while a job is still running on the worker thread.
        if ( (intent != null) &&
             "com.calteto.maroc.fm.Audio70995.PlaylistManager.action.CANCEL".equals(intent.getAction()) )
        {
            cancelled = true;
            if (loader != null)
            {
                 loader.loadState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to super, which queues it; onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }
}
