/*
 * Holds the cache records of one cache file in a uri-keyed map and implements CacheLoader over it.
 * Readers get a fresh empty record for an unknown uri, while every setter creates and stores the
 * record through obtain. Status changes go through setItemStatusWithProgress, which updates the
 * record under the lock and then calls the listener. The map travels between components as a
 * Parcelable and is stored on disk by write and read, and each of these two field orders must
 * match its reader.
 */
package com.calteto.maroc.fm;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.calteto.maroc.fm.CacheItem.CacheItemState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by track uri. Sync tasks read it off the main
 * thread, so access is synchronized; the listener is called outside the lock. The listener is not
 * parcelled or saved.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Guarded by this object's lock: every method that touches it is synchronized or runs inside
     * synchronized(this).
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private final String cacheDirPath;
    /**
     * Volatile, so a listener set on one thread is seen by the thread that reports a status. The
     * parcel and file formats skip it, so a read or unparcelled map starts without one.
     */
    private transient volatile StatusListener listener;

    public AudioCacheMap() {
        // Fixed at construction from the external storage root, so every map, including a read or
        // unparcelled one, uses the same folder.
        cacheDirPath = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.calteto.maroc.fm/cache/audio").getPath();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDirPath;
    }

    @Override
    public synchronized boolean isCached(String uri) {
        final CacheItem item = items.get(uri);
        // Only the flag is consulted: a record whose state is DOWNLOADED but whose flag is unset
        // still counts as not cached.
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // The empty record is not stored, so changing it does not reach the map; records change
        // only through the setters.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean containsItem(String uri) {
        // True even for a record whose state is NONE, unlike isCached.
        return items.containsKey(uri);
    }

    @Override
    public synchronized CacheItemState getStatus(String uri) {
        // Calls the synchronized getItem while holding the same lock, which works because Java
        // locks are reentrant.
        return getItem(uri).state;
    }

    @Override
    public synchronized String getLocalPath(String uri) {
        return getItem(uri).localPath;
    }

    @Override
    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * The uri's last path segment made file-safe, behind the uri's hash so that two uris with the
     * same name do not share a file.
     */
    @Override
    public String generateFileName(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(cacheDirPath, Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    @Override
    public synchronized void setFilePath(String uri, String path) {
        final CacheItem item = obtain(uri);
        // A null path is stored as "", so write never gets a null here; the file name then becomes
        // "" too.
        item.localPath = (path != null) ? path : "";
        item.fileName = new File(item.localPath).getName();
    }

    @Override
    public synchronized void setItemFlag(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    @Override
    public void setStatus(String uri, CacheItemState status) {
        setItemStatusWithProgress(uri, -1, status);
    }

    /**
     * A negative progress leaves the stored one as it is.
     */
    @Override
    public void setItemStatusWithProgress(String uri, int progress, CacheItemState status) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = obtain(uri);
            if (progress >= 0) {
                item.progress = progress;
            }
            // Setting the same state again, for example DOWNLOADING with new progress, updates the
            // progress but does not notify the listener.
            changed = item.state != status;
            item.state = status;
        }
        // Read once into a local, so a setListener(null) on another thread between the check and
        // the call cannot make the call go to null.
        final StatusListener l = listener;
        if (changed && l != null) {
            l.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setItemProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    private CacheItem obtain(String uri) {
        // Not synchronized itself: callers either hold the lock or, like read and
        // createFromParcel, work on a map no other thread has yet.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * File format (DataOutputStream): int count, then per record the uri (UTF),
     * state name (UTF), downloaded (boolean), local path (UTF), file name (UTF), progress (int).
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // The count comes first so read knows how many records follow; a count of 0 or less reads
        // back as an empty map.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.localPath);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // A uri repeated in the stream reuses its record, so the later values win.
        for (int i = in.readInt(); i > 0; i--) {
            final CacheItem item = map.obtain(in.readUTF());
            try {
                // An unknown state name is turned into an IOException, so callers handle a bad
                // file as a failed read.
                item.state = CacheItemState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache item state", e);
            }
            item.downloaded = in.readBoolean();
            item.localPath = in.readUTF();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Same field order as write; createFromParcel must read the fields in exactly this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            // The flag is written as the int 1 or 0 and read back as != 0.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.localPath);
            dest.writeString(item.fileName);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; i--) {
                final CacheItem item = map.obtain(in.readString());
                item.state = CacheItemState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.localPath = in.readString();
                item.fileName = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
