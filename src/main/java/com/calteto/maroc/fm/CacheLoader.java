package com.calteto.maroc.fm;

import com.calteto.maroc.fm.CacheItem.CacheItemState;

/**
 * Access to the cache records, keyed by track uri. The setters create a missing record, and every
 * status change is reported to the listener.
 */
public interface CacheLoader {
    String getCacheDirPath();

    /** A record exists and its file was downloaded. */
    boolean isCached(String uri);

    /** Never null: an empty record when there is none. */
    CacheItem getItem(String uri);

    boolean containsItem(String uri);

    /** NONE when there is no record. */
    CacheItemState getStatus(String uri);

    /** "" when unknown. */
    String getLocalPath(String uri);

    String getFileName(String uri);

    /** A full path in the cache dir for the uri's file. */
    String generateFileName(String uri);

    void setFilePath(String uri, String path);

    void setItemFlag(String uri, boolean downloaded);

    void setStatus(String uri, CacheItemState status);

    void setItemStatusWithProgress(String uri, int progress, CacheItemState status);

    void setItemProgress(String uri, int progress);

    void setListener(StatusListener listener);
}
