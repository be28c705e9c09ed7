/*
 * Holds one immutable set of SHOUTcast status values as parsed by ShoutcastMetadataTask, plus one
 * shared empty instance that callers recognise by identity.
 */
package com.calteto.maroc.fm;

/**
 * A SHOUTcast v1 server's status, as read from its 7.html page.
 */
public class StreamMetadata {

    /**
     * All counts are zero and the title is empty, so the empty instance also reads as offline.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** 0 = offline. */
    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String currentSong;

    /**
     * Package-private, so instances come from parsing in this package or from empty().
     */
    StreamMetadata(int streamStatus, int currentListeners, int uniqueListeners, int peakListeners,
                   int maxListeners, int bitrate, String currentSong) {
        this.streamStatus = streamStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null song is stored as "", so getCurrentSong never returns null.
        this.currentSong = currentSong != null ? currentSong : "";
    }

    /** The one "no status" result; callers compare with ==. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getCurrentSong() {
        return currentSong;
    }
}
