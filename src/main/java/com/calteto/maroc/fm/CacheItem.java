package com.calteto.maroc.fm;

/**
 * Cache record of one track uri: its status, whether its file is downloaded, where the file is,
 * and the stored playback position.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheItemState state = CacheItemState.NONE;
    public boolean downloaded;
    public String localPath = "";
    public String fileName = "";
    public int progress;

    /**
     * A new record each time, so a caller changing it never changes another's.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
