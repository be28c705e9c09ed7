/*
 * Keeps an in-memory audio cache map, answers cache queries from it, and hands downloads,
 * deletions and saving or loading of the map to other components. Downloads, saves and loads run
 * in other services started with explicit intents, and their results come back as broadcasts to
 * three receivers registered in onCreate. Each receiver updates the map or the tracking fields and
 * re-broadcasts an AudioCache.* event. The fields loadingFileName, savingFileName, loadedFileName
 * and queuedFileName link these steps: requestFile saves the current map before it loads another,
 * and the saver receiver starts the queued load when the save finishes.
 */
package com.calteto.maroc.fm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.calteto.maroc.fm.CacheItem.CacheItemState;
import com.calteto.maroc.fm.DeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoader by passing each call to the cache field, and returns a neutral default
 * when that field is null, which happens after onDestroy.
 */
public class AudioCacheService extends Service implements CacheLoader {

    /**
     * True from the start of a load request until its LOADED, CANCELLED or ERROR broadcast for the
     * same name arrives.
     */
    private boolean loading;
    /**
     * True from the start of a save request until its SAVED, CANCELLED or ERROR broadcast for the
     * same name arrives.
     */
    private boolean saving;
    /**
     * Name of the load in progress. A new loadCache call for this name is dropped, and loader
     * results for any other name are ignored. It starts as null, which no file name equals.
     */
    private String loadingFileName;
    /**
     * Name of the save in progress. It is used the same way as loadingFileName, but for saver
     * results.
     */
    private String savingFileName;
    /**
     * Last file whose load finished. An empty value means nothing is loaded, so requestFile loads
     * directly and onDestroy's save does nothing.
     */
    private String loadedFileName = "";
    // The file that should be loaded after loadedFile has been saved.
    private String queuedFileName = "";

    /**
     * Replaced by a whole new map when a LOADED broadcast arrives, and set to null in onDestroy.
     */
    private CacheLoader cache = new AudioCacheMap();
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * External listener, told about each status change after the STATUS_CHANGE broadcast is sent.
     */
    private StatusListener listener;

    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that holds this instance, so bound clients can call
        // the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // Replaces a null cache or the AudioCacheMap.EMPTY instance with a new map before the
        // listener below is attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Sends every status change as a STATUS_CHANGE broadcast and then to the external
        // listener. The loader receiver attaches the same wrapper to each map it loads.
        cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheItemState status) {
                broadcastStatus(fileName, status);

                if (listener != null) {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });

        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and sets the field back to null.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.calteto.maroc.fm.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.calteto.maroc.fm.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.calteto.maroc.fm.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.calteto.maroc.fm.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.calteto.maroc.fm.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.calteto.maroc.fm.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.calteto.maroc.fm.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // A newly registered saver receiver starts with no save pending.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.calteto.maroc.fm.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.calteto.maroc.fm.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.calteto.maroc.fm.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                // A newly registered loader receiver starts with no load pending.
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) the receiver is registered as not exported, so only broadcasts from
     * this app reach it. Older versions have no such flag and use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters each receiver and clears the tracking state that belongs to it.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // savingFileName was cleared above, so the duplicate check in saveCache cannot skip this
        // last save. The saver receiver is already gone, so this instance never sees the save's
        // result.
        saveCache(loadedFileName);

        if (cache != null) {
            // Detaches the wrapper listener so the map no longer calls back into this service.
            cache.setListener(null);
        }

        // From here on, every delegating method returns its default and every request method
        // returns early.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action below ends with START_NOT_STICKY, so the system does not recreate the
        // service after killing it.
        final String action = intent.getAction();

        // Starting the service is enough: onCreate has already created the map and registered the
        // receivers.
        if (action.equals("com.calteto.maroc.fm.AudioCache.action.START")) {
            // Nothing to do for this action.
            return START_NOT_STICKY;
        }

        if (action.equals("com.calteto.maroc.fm.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.calteto.maroc.fm.extra.FILENAME");

            // A missing or empty FILENAME extra falls back to the default cache file name;
            // LOAD_CACHE below does the same.
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.calteto.maroc.fm_cache.dat";
            }

            saveCache(fileName);

            return START_NOT_STICKY;
        }

        if (action.equals("com.calteto.maroc.fm.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.calteto.maroc.fm.extra.FILENAME");

            if (fileName == null || fileName.length() == 0) {
                fileName = "com.calteto.maroc.fm_cache.dat";
            }

            loadCache(fileName);

            return START_NOT_STICKY;
        }

        if (action.equals("com.calteto.maroc.fm.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
            return START_NOT_STICKY;
        }

        // Both boolean extras default to false. OVERWRITE becomes download's force argument.
        if (action.equals("com.calteto.maroc.fm.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.calteto.maroc.fm.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.calteto.maroc.fm.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.calteto.maroc.fm.extra.AUTOPLAY", false);

            download(uri, overwrite, autoPlay);

            return START_NOT_STICKY;
        }

        // Only the URI is needed; deleteCachedFile finds the local path in the map.
        if (action.equals("com.calteto.maroc.fm.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.calteto.maroc.fm.extra.FROM_URI");

            deleteCachedFile(uri);

            return START_NOT_STICKY;
        }

        // Unknown actions are ignored.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again, rather than
        // onBind.
        return true;
    }

    @Override
    public final String getCacheDirPath() {
        // Each delegating method below returns "", false, CacheItem.empty() or NONE, or does
        // nothing, when cache is null.
        return (cache != null) ? cache.getCacheDirPath() : "";
    }

    @Override
    public final boolean isCached(String uri) {
        return (cache != null) ? cache.isCached(uri) : false;
    }

    @Override
    public final CacheItem getItem(String fileName) {
        return (cache != null) ? cache.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String fileName) {
        return (cache != null) ? cache.containsItem(fileName) : false;
    }

    @Override
    public final CacheItemState getStatus(String fileName) {
        return (cache != null) ? cache.getStatus(fileName) : CacheItemState.NONE;
    }

    @Override
    public final String getLocalPath(String fileName) {
        return (cache != null) ? cache.getLocalPath(fileName) : "";
    }

    @Override
    public final String getFileName(String fileName) {
        return (cache != null) ? cache.getFileName(fileName) : "";
    }

    @Override
    public final String generateFileName(String fileName) {
        return (cache != null) ? cache.generateFileName(fileName) : "";
    }

    @Override
    public final void setFilePath(String fileName, String filename) {
        if (cache != null) {
            cache.setFilePath(fileName, filename);
        }
    }

    @Override
    public final void setItemFlag(String fileName, boolean isReady) {
        if (cache != null) {
            cache.setItemFlag(fileName, isReady);
        }
    }

    @Override
    public final void setStatus(String fileName, CacheItemState status) {
        if (cache != null) {
            cache.setStatus(fileName, status);
        }
    }

    @Override
    public final void setItemStatusWithProgress(String fileName, int length, CacheItemState status) {
        if (cache != null) {
            cache.setItemStatusWithProgress(fileName, length, status);
        }
    }

    @Override
    public final void setItemProgress(String fileName, int length) {
        if (cache != null) {
            cache.setItemProgress(fileName, length);
        }
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Generic error broadcast with an empty FILE extra and no ERROR_MESSAGE. It is used for saver
     * and loader failures and for download errors that carry no message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.calteto.maroc.fm.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calteto.maroc.fm.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.calteto.maroc.fm.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calteto.maroc.fm.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastStatus(String fileName, CacheItemState status) {
        final Intent intent = new Intent();
        intent.setAction("com.calteto.maroc.fm.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, so a receiver can turn it back with
        // CacheItemState.valueOf.
        intent.putExtra("com.calteto.maroc.fm.extra.STATUS", status.name());
        intent.putExtra("com.calteto.maroc.fm.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * Ignores a null or empty name, a missing cache, or a name that is already being saved.
     * Otherwise it sends the whole map to AudioCacheSaver and marks the save as pending. Example:
     * two SAVE_CACHE requests for "a.dat" before SAVED arrives start only one save. A request for
     * "b.dat" meanwhile replaces savingFileName, so the receiver then ignores the result for
     * "a.dat".
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (fileName.equals(savingFileName)) {
                return;
            }

            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast needs cache to be an AudioCacheMap; any other CacheLoader would throw
            // ClassCastException here.
            intent.putExtra("com.calteto.maroc.fm.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.calteto.maroc.fm.extra.FILENAME", fileName);

            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Works the same way as saveCache, but only sends the file name. The loader returns the map
     * inside its LOADED broadcast.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (fileName.equals(loadingFileName)) {
                return;
            }

            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.calteto.maroc.fm.extra.FILENAME", fileName);

            loading = true;
            loadingFileName = fileName;
            startService(intent);

            // Once the queued file's load has started, the queue is cleared so the saver receiver
            // does not start it again.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Switches the active cache file; fileName must not be null. With nothing loaded, it loads at
     * once. For a different file, it queues the new name and saves the current one first. Example:
     * with "a.dat" loaded, requesting "b.dat" sets queuedFileName to "b.dat" and saves "a.dat",
     * and a SAVED, CANCELLED or ERROR result for "a.dat" then calls loadCache("b.dat"). Requesting
     * the loaded file only clears the queue.
     */
    public final void requestFile(String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else {
                if (!fileName.equals(loadedFileName)) {
                    queuedFileName = fileName;
                    saveCache(loadedFileName);
                } else {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Downloads a file from a URI.
     * 
     * @param uri The file url.
     * @param force Download even if the file is already cached.
     * @param autoPlay Whether should be auto played or not.
     * @return True if the file is already cached or its download was started, false otherwise.
     */
    public final boolean download(String uri, boolean force, boolean autoPlay) {
        // Returns false, with no status change, when there is no cache or the URI is null or
        // empty.
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        // Unless forced, an item the map lists as cached is set to READY and announced with
        // ALREADY_IN_CACHE, as long as its file still exists. If the file is gone, the method
        // falls through and downloads it again.
        if (!force && isCached(uri)) {
            final String path = getLocalPath(uri);
            final File file = new File(path);

            if (file.exists()) {
                setStatus(uri, CacheItemState.READY);

                final Intent intent = new Intent();
                intent.setAction("com.calteto.maroc.fm.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", uri);
                intent.putExtra("com.calteto.maroc.fm.extra.TO_PATH", path);
                intent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }

        // When CachePolicy refuses, the method returns false and leaves the item's status
        // unchanged.
        if (CachePolicy.isAllowed()) {
            // The status stays QUEUED until the downloader's DOWNLOADING broadcast arrives, and
            // cancelDownload leaves QUEUED items alone.
            setStatus(uri, CacheItemState.QUEUED);
            // mkdirs returns false when the directory already exists; its result is not needed
            // here.
            new File(getCacheDirPath()).mkdirs();

            // Stores the generated path in the map and then reads it back with getLocalPath, so
            // TO_PATH matches what the map holds.
            final String path = generateFileName(uri);
            setFilePath(uri, path);

            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", uri);
            intent.putExtra("com.calteto.maroc.fm.extra.TO_PATH", getLocalPath(uri));
            intent.putExtra("com.calteto.maroc.fm.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", autoPlay);
            // The downloader always gets false here, whatever force was.
            intent.putExtra("com.calteto.maroc.fm.extra.OVERWRITE", false);

            // Gives the downloader a list containing only text/html as an unacceptable MIME type.
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.calteto.maroc.fm.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);

            startService(intent);
            return true;
        }

        return false;
    }

    /**
     * Does nothing without a cache or a non-empty URI. Only a DOWNLOADING item gets a cancel
     * request; the downloader's CANCELLED broadcast then sets the item's status to CANCELLED.
     */
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }

        final CacheItemState status = getStatus(uri);

        if (status == CacheItemState.QUEUED) {
            // Queued downloads are not cancelled.
        } else if (status == CacheItemState.DOWNLOADING) {
            // Explicit intent carrying the CANCEL action. The downloader is told which download to
            // stop by its source URI.
            final Intent intent = new Intent("com.calteto.maroc.fm.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", uri);
            startService(intent);
        }
    }

    /**
     * Deletes a cached item.
     * 
     * @param uri The URI of the cached item.
     * @return False if the arguments are invalid, caching is not allowed or the item is not
     *         cached, true otherwise.
     */
    public final boolean deleteCachedFile(final String uri) {
        // Returns false without a cache, with a null or empty URI, when CachePolicy refuses, or
        // when the map does not list the URI as cached.
        if (cache == null || uri == null || uri.length() <= 0 || !CachePolicy.isAllowed()
                || !isCached(uri)) {
            return false;
        }

        final String path = getLocalPath(uri);

        // An empty local path leaves the item untouched, and the method still returns true.
        if (path != null && path.length() > 0) {
            final File file = new File(path);

            if (file.exists()) {
                // Runs when DeleteTask finishes, and reads the cache field at that moment. On
                // success the item is marked as not present, its status is set to READY and
                // DELETED is broadcast. On failure an ERROR broadcast carries a message built from
                // the path.
                final DeleteCallback callback = new DeleteCallback() {

                    @Override
                    public final void onResult(boolean success) {
                        if (success) {
                            cache.setItemFlag(uri, false);
                            cache.setStatus(uri, CacheItemState.READY);

                            final Intent intent = new Intent();
                            intent.setAction("com.calteto.maroc.fm.AudioCache.broadcast.DELETED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", uri);
                            intent.putExtra("com.calteto.maroc.fm.extra.TO_PATH", path);
                            sendBroadcast(intent);
                        } else {
                            final String error = getString(R.string.unable_to_delete_file, path);
                            final Intent intent = new Intent();
                            intent.setAction("com.calteto.maroc.fm.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.calteto.maroc.fm.extra.ERROR_MESSAGE", error);
                            intent.putExtra("com.calteto.maroc.fm.extra.FILE", uri);
                            sendBroadcast(intent);
                        }
                    }

                };
                final DeleteTask task = new DeleteTask(callback);
                task.execute(path);
                // Returns true once the task has started, before the deletion result is known.
                return true;
            } else {
                // The file is already gone, so the map is updated at once and no task is started.
                cache.setItemFlag(uri, false);
                cache.setStatus(uri, CacheItemState.READY);
            }
        }

        return true;
    }

    /**
     * Handles saver results only when FILENAME matches savingFileName; results from older saves
     * are ignored. SAVED, CANCELLED and ERROR all clear the pending save and start any queued
     * load, so a failed save does not block a file switch started by requestFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.calteto.maroc.fm.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.calteto.maroc.fm.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    final Intent broadcastSaved = new Intent();
                    broadcastSaved.setAction("com.calteto.maroc.fm.AudioCache.broadcast.SAVED");
                    broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastSaved.putExtra("com.calteto.maroc.fm.extra.FILENAME", fileName);
                    sendBroadcast(broadcastSaved);

                    saving = false;
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        // loadCache already clears a queued name equal to the one it loads; this
                        // also clears the queue when loadCache returns early.
                        queuedFileName = "";
                    }
                }
            } else if ("com.calteto.maroc.fm.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.calteto.maroc.fm.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.calteto.maroc.fm.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.calteto.maroc.fm.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results only when FILENAME matches loadingFileName. LOADED replaces the cache
     * with the map from the broadcast and records it as loaded. CANCELLED and ERROR leave both the
     * map and loadedFileName as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.calteto.maroc.fm.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.calteto.maroc.fm.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // getParcelableExtra builds a new map object, which replaces the previous map
                    // entirely.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.calteto.maroc.fm.extra.AUDIO_CACHE");

                    if (fileName.equals(queuedFileName)) {
                        queuedFileName = "";
                    }

                    // The new map object has no listener from this service, so the same wrapper as
                    // in onCreate is attached again.
                    cache.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String fileName, CacheItemState status) {
                            broadcastStatus(fileName, status);

                            if (listener != null) {
                                listener.onStatusChanged(fileName, status);
                            }
                        }
                    });

                    final Intent broadcastLoaded = new Intent();
                    broadcastLoaded.setAction("com.calteto.maroc.fm.AudioCache.broadcast.LOADED");
                    broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastLoaded.putExtra("com.calteto.maroc.fm.extra.FILENAME", fileName);
                    sendBroadcast(broadcastLoaded);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.calteto.maroc.fm.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.calteto.maroc.fm.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.calteto.maroc.fm.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.calteto.maroc.fm.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Ignores URIs that are null, empty or absent from the map. DOWNLOADING and DOWNLOADED update
     * the status and re-broadcast the event. CANCELLED and ERROR only set the status, and ERROR
     * also sends an error broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.calteto.maroc.fm.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.calteto.maroc.fm.extra.FROM_URI");

                if (uri == null || uri.length() <= 0 || !cache.containsItem(uri)) {
                    return;
                }

                final String path = intent.getStringExtra("com.calteto.maroc.fm.extra.TO_PATH");

                cache.setStatus(uri, CacheItemState.DOWNLOADING);

                final Intent broadcast = new Intent();
                broadcast.setAction("com.calteto.maroc.fm.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.calteto.maroc.fm.extra.FROM_URI", uri);
                broadcast.putExtra("com.calteto.maroc.fm.extra.TO_PATH", path);
                sendBroadcast(broadcast);
            }

            if ("com.calteto.maroc.fm.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.calteto.maroc.fm.extra.FROM_URI");

                if (uri == null || uri.length() <= 0 || !cache.containsItem(uri)) {
                    return;
                }

                final String path = intent.getStringExtra("com.calteto.maroc.fm.extra.TO_PATH");

                // The ready flag is set before the status change, so listeners told of DOWNLOADED
                // already see the item flagged.
                cache.setItemFlag(uri, true);
                cache.setStatus(uri, CacheItemState.DOWNLOADED);

                // Carries the autoPlay value from the original download request through to this
                // broadcast.
                final boolean autoPlay = intent.getBooleanExtra("com.calteto.maroc.fm.extra.AUTOPLAY",
                        false);
                final Intent itemIntent = new Intent();
                itemIntent.setAction("com.calteto.maroc.fm.AudioCache.broadcast.DOWNLOADED");
                itemIntent.addCategory(Intent.CATEGORY_DEFAULT);
                itemIntent.putExtra("com.calteto.maroc.fm.extra.FROM_URI", uri);
                itemIntent.putExtra("com.calteto.maroc.fm.extra.TO_PATH", path);
                itemIntent.putExtra("com.calteto.maroc.fm.extra.AUTOPLAY", autoPlay);
                sendBroadcast(itemIntent);

            } else if ("com.calteto.maroc.fm.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.calteto.maroc.fm.extra.FROM_URI");

                if (uri == null || uri.length() <= 0 || !cache.containsItem(uri)) {
                    return;
                }

                cache.setStatus(uri, CacheItemState.CANCELLED);

            } else if ("com.calteto.maroc.fm.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.calteto.maroc.fm.extra.FROM_URI");

                if (uri == null || uri.length() <= 0 || !cache.containsItem(uri)) {
                    return;
                }

                cache.setStatus(uri, CacheItemState.ERROR);

                final String error = intent.getStringExtra("com.calteto.maroc.fm.extra.ERROR_MESSAGE");

                // The downloader's message is forwarded together with the URI; without one, the
                // generic error with an empty FILE is sent instead.
                if (error != null && error.length() > 0) {
                    final Intent errorIntent = new Intent();
                    errorIntent.setAction("com.calteto.maroc.fm.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.calteto.maroc.fm.extra.ERROR_MESSAGE", error);
                    errorIntent.putExtra("com.calteto.maroc.fm.extra.FILE", uri);
                    sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
            }
        }
    }
}
